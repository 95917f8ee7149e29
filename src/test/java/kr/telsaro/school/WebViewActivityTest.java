/*
 * Tests the in-app browser WebViewActivity as MyUtils.goSite starts it. open starts MainActivity,
 * lets goSite issue its intent, builds WebViewActivity from that captured intent and keeps its
 * WebView. The tests then call the WebViewClient, WebChromeClient and DownloadListener registered
 * on the shadow directly, playing the engine's part. EngineWebView and newWindowMessage supply
 * what onCreateWindow receives: a source view with a handler and a focused href, and a message
 * carrying a WebViewTransport. failLoad builds a refused-connection error for either the main
 * frame or a subresource. toasts, started intents and DownloadManager requests are read back
 * through Robolectric shadows.
 */
package kr.telsaro.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.Map;

/** The in-app browser: page bar, progress, close, link schemes, downloads and new windows. */
public class WebViewActivityTest extends AppTest {

    /**
     * Its host is what the page bar is expected to show, and failLoad derives both its request
     * urls from it.
     */
    private static final String PAGE = "https://www.app-service.example/support/faq/main/vm/app";

    private ActivityController<WebViewActivity> controller;
    private WebViewActivity activity;
    private WebView webView;

    private void open(String url) {
        MainActivity main = start();
        MyUtils.goSite(main, url, true);
        // Under Robolectric, goSite only records the started intent, so the test builds
        // WebViewActivity itself from that intent. This also keeps the controller for recreate.
        controller = Robolectric.buildActivity(WebViewActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
    }

    /**
     * Each call removes the next recorded intent, so a second call returns the one after it, or
     * null when none is left.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The engine's view in onCreateWindow: it has a handler and reports the focused link. */
    private static class EngineWebView extends WebView {
        String href;

        EngineWebView(Context context) {
            super(context);
        }

        /**
         * A detached view has no handler of its own. This one returns a main-looper handler for
         * code that posts through getHandler.
         */
        @Override
        public Handler getHandler() {
            return new Handler(Looper.getMainLooper());
        }

        /**
         * Answers the href request at once by filling the message's data. While href is null, the
         * url entry is null, as with no focused link.
         */
        @Override
        public void requestFocusNodeHref(Message hrefMsg) {
            hrefMsg.getData().putString("url", href);
        }
    }

    /**
     * The target handler on the main looper lets the code under test deliver the message with
     * sendToTarget. obj holds a transport of the test's WebView, which receives the new window's
     * view.
     */
    private Message newWindowMessage() {
        return Message.obtain(new Handler(Looper.getMainLooper()), 0, webView.new WebViewTransport());
    }

    /** Reports a refused connection for the page itself or, if not mainFrame, for an image in it. */
    private static void failLoad(WebViewClient client, WebView view, boolean mainFrame) {
        // Implements only what the client can read from the request. The url is the page itself
        // for the main frame, or an image path under it.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(mainFrame ? PAGE : PAGE + "/logo.png"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        // -6 here is WebViewClient.ERROR_CONNECT, which the main-frame toast later shows in
        // parentheses.
        client.onReceivedError(view, request, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        });
    }

    @Test
    public void showsPageWithTitleHostAndProgressAndCloses() {
        open(PAGE);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        ProgressBar progress = activity.findViewById(R.id.pro);

        // On page start, the bar shows only the url's host, not the full url, and the progress bar
        // becomes visible.
        client.onPageStarted(webView, PAGE, null);
        assertEquals("www.app-service.example", text(activity.getWindow().getDecorView(), R.id.action_bar_url));
        assertEquals(View.VISIBLE, progress.getVisibility());
        chrome.onProgressChanged(webView, 40);
        assertEquals(40, progress.getProgress());
        chrome.onReceivedTitle(webView, "자주 묻는 질문");
        // The empty title is ignored, so the bar keeps the previous title.
        chrome.onReceivedTitle(webView, "");
        assertEquals("자주 묻는 질문", text(activity.getWindow().getDecorView(), R.id.action_bar_title));
        client.onPageFinished(webView, PAGE);
        // On page finish, the bar is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, progress.getVisibility());

        // A subresource error leaves the WebView in place and not destroyed.
        failLoad(client, webView, false);
        assertSame(webView, activity.findViewById(R.id.webView));
        assertFalse(shadowOf(webView).wasDestroyCalled());
        // A main-frame error shows a toast ending in the error code -6, detaches the WebView from
        // its parent and destroys it.
        failLoad(client, webView, true);
        assertEquals("접속 오류 : 서버에 연결하지 못했습니다.(-6)", ShadowToast.getTextOfLatestToast());
        assertNull(webView.getParent());
        assertTrue(shadowOf(webView).wasDestroyCalled());

        activity.findViewById(R.id.btn_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksStayInViewOrStartTheirAppsAndBackGoesBackInPage() {
        open(PAGE);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String next = "https://www.app-service.example/support/faq/view/3";
        // An https link loads in the same view, and returning true tells the engine it was
        // handled.
        assertTrue(client.shouldOverrideUrlLoading(webView, next));
        assertEquals(next, shadowOf(webView).getLastLoadedUrl());
        // After recreate, the new WebView loads the last url again, so the current page survives a
        // configuration change.
        activity = controller.recreate().get();
        webView = activity.findViewById(R.id.webView);
        assertEquals(next, shadowOf(webView).getLastLoadedUrl());
        client = shadowOf(webView).getWebViewClient();
        // A mailto link leaves the page url unchanged and starts ACTION_SENDTO with the same uri.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:office@school.example"));
        assertEquals(next, shadowOf(webView).getLastLoadedUrl());
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:office@school.example", mail.getDataString());

        // tel links go to ACTION_DIAL with the uri unchanged. sms links are sent with
        // ACTION_SENDTO, like mail.
        client.shouldOverrideUrlLoading(webView, "tel:0212345678");
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0212345678", dial.getDataString());
        client.shouldOverrideUrlLoading(webView, "sms:01012345678");
        assertEquals(Intent.ACTION_SENDTO, started().getAction());
        // An intent: link is reported as handled, but nothing is started and the browser stays
        // open.
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://scan#Intent;scheme=zxing;end"));
        assertNull(started());
        assertFalse(activity.isFinishing());
        // From here, Robolectric refuses intents that no activity resolves, so the tel link fails
        // into the no-app toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(webView, "tel:0212345678");
        assertEquals("연결할 앱을 찾을 수 없습니다.", ShadowToast.getTextOfLatestToast());

        // When the page has history, back goes back once in the page and onKeyDown reports the key
        // as handled.
        shadowOf(webView).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // The app's own scheme ends the browser with RESULT_OK and the part after the scheme as
        // rtn_type.
        client.shouldOverrideUrlLoading(webView, "dbdbschoolapp://member_modify");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("member_modify", shadowOf(activity).getResultIntent().getStringExtra("rtn_type"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadIsEnqueuedOrAsksForStoragePermission() {
        open(PAGE);
        DownloadListener listener = shadowOf(webView).getDownloadListener();
        String file = "https://www.app-service.example/files/download?num=7";
        // The Content-Disposition filename is percent-encoded. The request title is the decoded
        // name, the url and mime type pass through unchanged, and a toast confirms the download.
        listener.onDownloadStart(file, "UA", "attachment; filename=\"%EA%B0%80%EC%A0%95%ED%86%B5%EC%8B%A0%EB%AC%B8.pdf\"; size=3", "application/pdf", 3);
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals("파일을 다운로드합니다.", ShadowToast.getTextOfLatestToast());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals(file, shadowOf(request).getUri().toString());
        assertEquals("가정통신문.pdf", shadowOf(request).getTitle().toString());
        assertEquals("application/pdf", shadowOf(request).getMimeType().toString());

        // Without trailing parameters after the filename, the name is still decoded.
        listener.onDownloadStart(file, "UA", "attachment; filename=\"%EC%8B%9D%EB%8B%A8.hwp\"", "application/x-hwp", 3);
        assertEquals("식단.hwp", shadowOf(shadowOf(dm).getRequest(1)).getTitle().toString());
        // With no filename at all, a request is still enqueued, which makes the count 3.
        listener.onDownloadStart(file, "UA", "attachment", "application/pdf", 3);
        assertEquals(3, shadowOf(dm).getRequestCount());

        // A blob: url is not enqueued. It gives the permission toast and requests
        // WRITE_EXTERNAL_STORAGE instead.
        listener.onDownloadStart("blob:" + file, "UA", "attachment", "application/pdf", 3);
        assertEquals(3, shadowOf(dm).getRequestCount());
        assertEquals("첨부파일 다운로드 권한이 없습니다.\n앱 권한 변경 후 이용하세요.", ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void fileInputOpensChooserAndGetsItsAnswer() {
        open(PAGE);
        // Starts as a non-null array, so the final assert proves the callback set it to null.
        Uri[][] picked = {{}};
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        // onShowFileChooser returns true and starts the intent from the params' createIntent
        // unchanged, the same object.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> picked[0] = uris, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return chooser; }
        }));
        Intent started = started();
        assertSame(chooser, started);
        // A cancelled result reaches the page's callback as null, not an empty array.
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);
    }

    @Test
    public void newWindowOpensInDialogOrInPlaceOrInAnotherApp() {
        open(PAGE);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        EngineWebView engine = new EngineWebView(activity);
        Message message = newWindowMessage();
        // While href is null, the new window opens in a WebViewDialog, and the dialog's WebView is
        // handed back through the transport.
        assertTrue(chrome.onCreateWindow(engine, false, true, message));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WebViewDialog);
        assertTrue(dialog.isShowing());
        WebView popup = ((WebViewDialog) dialog).getWebView();
        assertSame(popup, ((WebView.WebViewTransport) message.obj).getWebView());
        // As in the main view, a subresource error leaves the popup attached and not destroyed.
        failLoad(shadowOf(popup).getWebViewClient(), popup, false);
        assertSame(popup, dialog.findViewById(R.id.dialog_webView));
        assertFalse(shadowOf(popup).wasDestroyCalled());
        assertEquals("새창", text(dialog.getWindow().getDecorView(), R.id.dialog_action_bar_title));

        WebViewClient popupClient = shadowOf(popup).getWebViewClient();
        String portal = "https://www.campus-portal.example/notice/1";
        // https links inside the popup load in the popup, and the dialog stays open.
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, portal));
        assertEquals(portal, shadowOf(popup).getLastLoadedUrl());
        assertTrue(dialog.isShowing());
        // An app link from the popup starts the dialer and dismisses the dialog.
        popupClient.shouldOverrideUrlLoading(popup, "tel:0212345678");
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0212345678", dial.getDataString());
        assertFalse(dialog.isShowing());

        // Each new window gets its own dialog, and its close button dismisses it.
        assertTrue(chrome.onCreateWindow(engine, false, true, newWindowMessage()));
        Dialog second = ShadowDialog.getLatestDialog();
        second.findViewById(R.id.btn_dialog_close).performClick();
        assertFalse(second.isShowing());

        // An href on this first host loads in the source view, and onCreateWindow returns false.
        // The href on the other host opens outside the app with ACTION_VIEW.
        engine.href = "https://www.telsaro.kr/board/view/5";
        assertFalse(chrome.onCreateWindow(engine, false, true, newWindowMessage()));
        assertEquals(engine.href, shadowOf(engine).getLastLoadedUrl());
        engine.href = "https://www.other-site.example/page";
        assertTrue(chrome.onCreateWindow(engine, false, true, newWindowMessage()));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(engine.href, view.getDataString());
        // With an sms anchor in the hit-test result, the window starts ACTION_SENDTO. No new
        // dialog is created, so the latest dialog is still the second.
        shadowOf(engine).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "sms:01012345678"));
        assertTrue(chrome.onCreateWindow(engine, false, true, newWindowMessage()));
        assertEquals(Intent.ACTION_SENDTO, started().getAction());
        assertSame(second, ShadowDialog.getLatestDialog());
    }
}
