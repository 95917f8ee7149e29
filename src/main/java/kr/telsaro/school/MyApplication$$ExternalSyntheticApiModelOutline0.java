/*
 * Declares an empty public final class in the package with no declared members.
 */
package kr.telsaro.school;

public final class MyApplication$$ExternalSyntheticApiModelOutline0 {}
