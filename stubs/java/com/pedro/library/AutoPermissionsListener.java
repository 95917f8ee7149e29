package com.pedro.library;

/**
 * Stand-in for the AutoPermissions library's listener, which no registry here serves: just the two
 * callbacks that MainActivity implements.
 */
public interface AutoPermissionsListener {
    void onDenied(int requestCode, String[] permissions);

    void onGranted(int requestCode, String[] permissions);
}
