/*
 * Holds web content in a dialog that has a title bar, a progress bar and a close button. onCreate
 * sets up the layout and the WebView: JavaScript is on, extra windows are off and zoom controls
 * are shown. It then wires the close button, the back key and the two inner clients, which later
 * update the views that onCreate stored in fields. Links under the fixed portal prefix load inside
 * the dialog. Any other link goes to an external app through an Intent, and the dialog closes. A
 * main-frame load error shows a toast, then detaches and destroys the WebView.
 */
package kr.telsaro.school;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class WebViewDialog extends Dialog {

    private static final String TAG = "WebViewDialog";  //디버깅 TAG

    private TextView actionBarTitle;
    private WebView webView;
    private ProgressBar progressBar;
    private Context context;
    /**
     * Set to this in the constructor so the inner listeners and clients can dismiss the dialog
     * through one reference; inside onKey the parameter of the same name hides it.
     */
    private DialogInterface dialog;

    public WebViewDialog(Context context) {
        super(context);
        // Kept for the toasts shown by the inner WebViewClient, which reads this outer field
        // rather than its own copy.
        this.context = context;
        this.dialog = this;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set first, or every findViewById below returns null and the setText
        // and getSettings calls fail.
        setContentView(R.layout.dialog_webview);


        progressBar = findViewById(R.id.dialog_pro);

        actionBarTitle = findViewById(R.id.dialog_action_bar_title);
        // Placeholder title, replaced by MyDialogWebChromeClient.onReceivedTitle once a page
        // reports a non-empty title.
        actionBarTitle.setText("새창");

        webView = findViewById(R.id.dialog_webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);                 // For my js
        // With multiple windows off and automatic window opening blocked, window.open and
        // new-window links are not handed out as separate windows.
        settings.setSupportMultipleWindows(false);          // No multiple windows.
        settings.setJavaScriptCanOpenWindowsAutomatically(false); // JS can't open windows automatically.
        settings.setSupportZoom(true);                      // Support Zoom control
        settings.setBuiltInZoomControls(true);              // Support Zoom Build-in control
        settings.setDisplayZoomControls(true);              // If that doesn't works, display it.


        //Dialog 닫기 버튼
        ImageButton btn_close = findViewById(R.id.btn_dialog_close);
        // Closes the dialog and also runs self.close() in the page, the same two steps used by the
        // back key and by each exit path in shouldOverrideUrlLoading.
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                webView.loadUrl("javascript:self.close();");
            }
        });

        //Dialog 닫기 키
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // onKey is called for both the key-down and the key-up event, so this block can
                // run twice per press; returning true consumes the key so the default Dialog back
                // handling does not also run.
                if(keyCode == KeyEvent.KEYCODE_BACK) {	//BACK KEY
                    dialog.dismiss();
                    webView.loadUrl("javascript:self.close();");
                    return true;
                }
                return false;
            }
        });

        //-----------------------------------------------------------------------------------------
        //웹뷰 핸들러 지정
        webView.setWebViewClient(new MyDialogWebViewClient(context));
        //-----------------------------------------------------------------------------------------
        //웹뷰 크롬 핸들러(창닫기, 타이틀변경 처리)
        webView.setWebChromeClient(new MyDialogWebChromeClient(){
            // This anonymous subclass replaces the base onCloseWindow (hide and destroy) with
            // dismissing the dialog and destroying the WebView, so a page that closes itself also
            // closes the dialog.
            @Override
            public void onCloseWindow(final WebView mywebview) {
                dialog.dismiss();
                mywebview.destroy();
            }
        });

    }

    //-----------------------------------------------------------------------------------------------------------------
    public WebView getWebView(){
        // Null until onCreate has run, because the WebView is looked up only there.
        return this.webView;
    }

    public void println(String data) {
        MyUtils.println(TAG, data);
    }

    //-----------------------------------------------------------------------------------------------------------------
    private class MyDialogWebViewClient extends WebViewClient {
        /**
         * Stores the constructor argument, but the methods below show toasts with the outer
         * class's context field instead.
         */
        private Context mApplicationContext;
        /**
         * Log lines from this class go through the outer println, which tags them with the outer
         * TAG, not this one.
         */
        private String TAG = "MyDialogWebViewClient";

        public MyDialogWebViewClient(Context context) {
            mApplicationContext = context;
        }

        //-------------------------------------------------------------------------------------------------
        @Override //webView 내부에서 링크 이동 처리 루틴
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            println("shouldOverrideUrlLoading() : " + url);
            try {
                // A URL that starts with the portal prefix stays in this WebView; a null URL fails
                // this test and falls through to the hit-test lookup below.
                if ((url != null) && (url.startsWith("https://www.campus-portal.example/")) ) {
                    //처음 열린화면은 특정 루팅으로 보내지않고 view로 보내기져 html 내부에 적혀있는 내용을 보여주기 위함이다.
                    view.loadUrl(url);
                } else { //초기 페이지 이외의 링크 처리
                    String targetUrl = null;
                    final Intent intent;

                    // Uses the requested url first. When there is none, the URL of the touched
                    // element is used instead.
                    targetUrl = url;
                    // Only reached when url is null; getExtra can also be null, which leads to the
                    // "link address cannot be confirmed" toast.
                    if (targetUrl == null)
                        targetUrl = view.getHitTestResult().getExtra();

                    if (targetUrl != null) {
                        // The action is chosen by scheme: "sms:..." opens a composer (SENDTO),
                        // "tel:..." opens the dialer without calling (DIAL), and anything else,
                        // such as an http link outside the prefix, is opened with VIEW.
                        if (targetUrl.startsWith("sms:")) {
                            intent = new Intent(Intent.ACTION_SENDTO);
                        } else if (targetUrl.startsWith("tel:")) {
                            intent = new Intent(Intent.ACTION_DIAL);
                        } else {
                            intent = new Intent(Intent.ACTION_VIEW);
                        }
                        println("shouldOverrideUrlLoading().targetUrl : " + intent.getAction()
                                + "," + targetUrl);
                        // The external app is started with the chosen action on the target URI, and
                        // then the dialog closes. If no app handles the URI, the exception falls
                        // through to the catch below.
                        view.getContext().startActivity(
                                intent.setData(Uri.parse(targetUrl)));
                        dialog.dismiss();
                        webView.loadUrl("javascript:self.close();");

                    } else {
                        // No usable URL: the user gets a toast and the dialog closes anyway.
                        MyUtils.showToast(context, "링크 주소를 확인할 수 없습니다.", Toast.LENGTH_SHORT);
                        dialog.dismiss();
                        webView.loadUrl("javascript:self.close();");
                    }
                }
            } catch (Exception ex) {
                // Any failure in the branches above, such as no app to handle the Intent, ends
                // here: a toast about the popup failing, then the dialog closes.
                println("WebViewDialog : " + ex.getMessage());
                MyUtils.showToast(context, "팝업 생성 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT);
                dialog.dismiss();
                webView.loadUrl("javascript:self.close();");
            }
            return true;
        }

        //특정주소에대한 특별한 처리가 필요할시 여기서 작성
        @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Shows the bar when loading starts; onProgressChanged fills it, and onPageFinished
            // hides it again.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // INVISIBLE hides the bar but keeps its layout space, so the page does not shift when
            // loading ends.
            progressBar.setVisibility(View.INVISIBLE);
        }

        //url 이동시 에러 코드값 처리
        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            // Known WebView error codes get a fixed message. Any other code uses the description
            // that WebView supplies. A failed sub-resource, such as an image, leaves the page as it is.
            super.onReceivedError(view, request, error);
            // Errors for images, scripts and other sub-resources are ignored so a partly loaded
            // page stays on screen.
            if (!request.isForMainFrame()) {
                return;
            }

            String errTitle;
            int errCode = error.getErrorCode();

            //WebView Error Codes
            switch(errCode){
                case WebViewClient.ERROR_AUTHENTICATION		     : errTitle = "서버에서 사용자 인증 실패";break;
                case WebViewClient.ERROR_BAD_URL  	      	 : errTitle = "잘못된 URL";break;
                case WebViewClient.ERROR_CONNECT  	      	 : errTitle = "서버에 연결하지 못했습니다.";break;
                case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE	 : errTitle = "SSL 핸드셰이크를 수행하지 못했습니다.";break;
                case WebViewClient.ERROR_FILE     	      	 : errTitle = "일반 파일 오류";break;
                case WebViewClient.ERROR_FILE_NOT_FOUND  	     : errTitle = "파일을 찾을 수 없음";break;
                case WebViewClient.ERROR_HOST_LOOKUP       	 : errTitle = "서버 또는 프록시 호스트 이름 조회 실패";break;
                case WebViewClient.ERROR_IO	 	             : errTitle = "서버에서 읽거나 쓰지 못했습니다.";break;
                case WebViewClient.ERROR_PROXY_AUTHENTICATION  : errTitle = "프록시에서 사용자 인증 실패";break;
                case WebViewClient.ERROR_REDIRECT_LOOP   	     : errTitle = "리디렉션이 너무 많습니다.";break;
                case WebViewClient.ERROR_TIMEOUT 	         	 : errTitle = "연결 시간이 초과되었습니다";break;
                case WebViewClient.ERROR_TOO_MANY_REQUESTS    : errTitle = "이 로드 중 요청이 너무 많습니다.";break;
                case WebViewClient.ERROR_UNKNOWN  	         	 : errTitle = "일반 오류";break;
                case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME  : errTitle = "지원되지 않는 인증 체계";break;
                case WebViewClient.ERROR_UNSUPPORTED_SCHEME    : errTitle = "URI가 지원되지 않는 방식";break;
                default:
                    // Any code not listed above falls back to the description text from WebView.
                    errTitle = error.getDescription().toString();
            }
            // Shown with LENGTH_LONG so the error text and code stay readable longer than the
            // other toasts in this class.
            MyUtils.showToast(context, "접속 오류 : " + errTitle + "(" + errCode + ")", Toast.LENGTH_LONG);
            println("webView.onReceivedError : " + errCode );

            // The page itself failed: the WebView is detached and destroyed, and cannot be used
            // again afterwards.
            ViewGroup vg = (ViewGroup)(view.getParent());
            // The parent can already be null if the view was removed before; the null check avoids
            // a crash in that case.
            if(vg != null){
                vg.removeView(view);
            }
            view.destroy();
        }

    }

    //---------------------------------------------------------------------------------------------------------------------
    public class MyDialogWebChromeClient extends WebChromeClient {
        /**
         * Not used by any method in this class; logging goes through the outer println.
         */
        private final String TAG = "MyDialogWebChromeClient";

        public MyDialogWebChromeClient() {
        }

        // For Loading Status
        @Override public void onProgressChanged(WebView view, int newProgress) {
            // newProgress runs from 0 to 100 and is written straight into the progress bar.
            progressBar.setProgress(newProgress);
        }

        // For Title
        @Override public void onReceivedTitle(WebView webView, String title) {
            super.onReceivedTitle(webView, title);

            // A null or empty title keeps the current one, so the placeholder "새창" stays until a
            // page sends a real title.
            if ( !TextUtils.isEmpty( title ) ) {
                actionBarTitle.setText(title);
            }
        }

        // For Quit Window
        @Override public void onCloseWindow(final WebView window) {
            // Base behaviour: hide and destroy the window. The subclass created in onCreate
            // overrides this to dismiss the dialog instead.
            window.setVisibility(View.GONE);
            window.destroy();
            super.onCloseWindow(window);
        }

        //JS-> Alert
        @Override public boolean onJsAlert(WebView webview, String url, String message, final JsResult result) {
            // Delegates to the default handling, so JavaScript alerts behave as in a plain
            // WebView.
            return super.onJsAlert(webview, url, message, result);
        }
    }
}
