/*
 * Runs one in-app browser screen. It loads the URL passed in the launching intent, shows the page
 * title, host and load progress in a top bar, and finishes when the close button is pressed. Two
 * inner clients share the activity's views and fields. The chrome client sends file picks through
 * startActivityForResult and back through mFilePathCallback in onActivityResult, and serves each
 * new-window request as an in-place load, an external app launch or a full-screen dialog. The view
 * client dispatches links by scheme, and the download listener hands files to the system
 * DownloadManager; the last URL survives recreation through the saved instance state.
 */
package kr.telsaro.school;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WebViewActivity
        extends AppCompatActivity {

    private final static String TAG = "WebViewActivity";

    /**
     * Set to this activity in onCreate; the inner clients and the download listener use it for
     * toasts and the permission check, so it is null until onCreate runs.
     */
    public Context context;

    /***
     * 상단 액션바 정의
     */
    private TextView actionBarTitle, actionBarUrl;
    /***
     * 웹뷰
     */
    private WebView webView;
    /***
     * 프로그레스바
     */
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        println("onCreate()");

        MyApplication.checkOnCreate(TAG, this, savedInstanceState);

        context = this;

        setContentView(R.layout.activity_webview);

        // View 에 paddingTop, paddingBottom 자동 추가
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.activity_webview), (v, insets) -> {
            // Top padding comes from the status bar inset and bottom padding from the navigation
            // bar inset, so the content sits between the system bars; the insets are returned
            // unconsumed so child views still receive them.
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            Insets systemBarsBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            v.setPadding(0,systemBars.top,0,systemBarsBottom.bottom); // ※ 좌,우 값은 제외
            return insets;
        });

        // 닫기버튼 이벤트 처리
        Button btn_close = findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");

        actionBarUrl = findViewById(R.id.action_bar_url);
        // Cleared here because onPageStarted fills in the host and onReceivedTitle fills in the
        // title once a page loads.
        actionBarUrl.setText("");

        actionBarTitle = findViewById(R.id.action_bar_title);
        actionBarTitle.setText("");

        progressBar = findViewById(R.id.pro);

        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Enabling multiple windows makes the WebView call onCreateWindow for new-window links
        // instead of loading them in place, which is where MyWebChromeClient decides how to serve
        // them.
        webSettings.setSupportMultipleWindows(true);  //멀티윈도우 사용 여부
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false); //자바스크립트의 자동 창 열기 허용 여부

        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(true);

        // Every load goes to the network, so content is never served from the WebView cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // 캐시 미사용

        // The clients are inner classes that write to progressBar, actionBarTitle, actionBarUrl
        // and mFilePathCallback, so they are attached only after those views are looked up above.
        webView.setWebChromeClient(new MyWebChromeClient());
        webView.setWebViewClient(new MyWebViewClient(getApplicationContext()));
        webView.setDownloadListener(new MyDownloadListener());

        // After recreation (for example a rotation), the saved URL wins over the intent's "url"
        // extra; if it was saved as null or empty, the intent URL is kept.
        if (savedInstanceState != null){ //저장된 상태가 있으면 마지막으로 보던 url 을 복원
            if ( savedInstanceState.containsKey("chkWebViewUrl") ) {
                String chkWebViewUrl = savedInstanceState.getString("chkWebViewUrl"); //상태 저장 시점의 webview url
                if ( chkWebViewUrl == null || chkWebViewUrl.isEmpty() ) {
                    chkWebViewUrl = url;
                }
                url = chkWebViewUrl;
            }
        }

        // With no intent URL and nothing saved, nothing is loaded and the WebView stays blank.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webView.getUrl() can be null before the first load, and onCreate then falls back to the
        // intent URL.
        outState.putString("chkWebViewUrl", webView.getUrl()); //Bundle에 webView의 url을 저장. 저장된 bundle은 onCreate 함수의 매개변수로 넘어옵니다.
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        println("onKeyDown() : " + keyCode + "," + webView.canGoBack());

        // 안드로이드 디바이스의 백버튼 클릭 시 웹뷰 뒤로가기
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            println("webView.canGoBack() : " + webView.canGoBack());
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Request code shared by onShowFileChooser and onActivityResult; results with any other code
     * are passed straight to super.
     */
    private static final int FILECHOOSER_NORMAL_REQ_CODE = 0;
    /**
     * Holds the page's pending file chooser callback between onShowFileChooser and
     * onActivityResult; it is cleared after each answer so one callback is never answered twice.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        println("onActivityResult()");

        if (requestCode == FILECHOOSER_NORMAL_REQ_CODE) {
            if (resultCode == RESULT_OK) {
                if (mFilePathCallback != null) {
                    // parseResult turns the picker's returned intent into the Uri array the page's
                    // file input expects.
                    final Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                    mFilePathCallback.onReceiveValue(results);
                    mFilePathCallback = null;
                }
            } else {
                // On cancel or failure the callback is still answered with null, so the page
                // learns that no file was chosen and its file input is released.
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                    mFilePathCallback = null;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Feeds load progress and the page title to the top bar, runs the file picker, and decides how
     * each new-window request is served.
     */
    public class MyWebChromeClient extends WebChromeClient {

        private final String TAG = MyWebChromeClient.class.getSimpleName();

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress arrives as 0 to 100 and is passed straight to the bar; showing and hiding
            // the bar is left to MyWebViewClient.
            progressBar.setProgress(newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            // Empty titles are ignored, so the previous title stays on screen.
            if (!TextUtils.isEmpty(title)) {
                actionBarTitle.setText(title);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Stored before the picker is launched and answered later in onActivityResult;
            // returning true tells the WebView the chooser is being handled.
            mFilePathCallback = filePathCallback;
            startActivityForResult(fileChooserParams.createIntent(), FILECHOOSER_NORMAL_REQ_CODE);
            return true;
        }

        @Override
        public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            println("onCreateWindow() : " + isDialog);

            if (!isDialog) { //다이얼로그가 아닌 새창을 열어야 하는 상황일 때
                // requestFocusNodeHref fills the message's data bundle, and the link address is
                // read from its "url" key.
                Message href = webView.getHandler().obtainMessage();
                webView.requestFocusNodeHref(href);
                String url = href.getData().getString("url");
                println("WebViewActivity.url : " + url);

                // 기존 호스트일 경우 새 창으로 열지 않고 기존 웹뷰에서 처리해준다.
                if (url!=null && (url.startsWith("https://www.telsaro.kr/"))) {

                    // Links under the site's own prefix load in the current WebView; returning
                    // false creates no new window, so resultMsg is left unused.
                    webView.loadUrl(url);

                    return false;
                }

                // When the hit test result carries an extra value, it replaces the href read
                // above.
                String targetUrl = webView.getHitTestResult().getExtra();
                if (targetUrl != null) {
                    url = targetUrl;
                }

                // 외부 앱 딥링크(sms:, tel: 및 그 외 링크) 연결
                if (url != null) {
                    // 외부 호출 앱을 찾을 수 없는 경우 예외처리
                    try {
                        // Action by scheme: sms: uses SENDTO, tel: uses DIAL, and anything else
                        // uses VIEW, so an http link outside the own prefix opens in an external
                        // app.
                        String action = Intent.ACTION_VIEW;
                        if (url.startsWith("sms:")) {
                            action = Intent.ACTION_SENDTO;
                        } else if (url.startsWith("tel:")) {
                            action = Intent.ACTION_DIAL;
                        }
                        println("WebViewActivity.targetUrl : " + action + "," + url);
                        webView.getContext().startActivity( new Intent(action, Uri.parse( url )) );
                        return true;
                    } catch (Exception e) {
                        MyUtils.showToast(context, "외부 브라우저 앱을 호출할 수 없습니다.", Toast.LENGTH_SHORT);
                        return false;
                    }
                }
            }

            // Reached for dialog requests, or when no URL could be read from the link; the popup
            // is served in a full-screen WebViewDialog.
            try {
                final WebViewDialog dialog = new WebViewDialog(webView.getContext()); //Dialog생성
                // 생성된 다이얼로그의 레이아웃 설정
                dialog.setContentView(R.layout.dialog_webview);

                Window window = dialog.getWindow(); //윈도우 객체 핸들 얻기
                if (window != null) {
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }

                dialog.show();  //다이얼로그 보여주기

                final WebView newWebView = dialog.getWebView();

                ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);  //새로 생긴 웹뷰와 현재 웹뷰를 연결시킴
                resultMsg.sendToTarget(); //새로운 웹뷰에 응답 메세지 전송
                return true;
            } catch (Exception e){
                println("WebViewActivity.Exception2 : " + e.getMessage());
                return false;
            }
        }

        @Override
        public void onCloseWindow (WebView window){
            println("onCloseWindow()");
            // Called when the popup page closes itself; the WebView passed here is the popup's,
            // which is hidden and destroyed.
            window.setVisibility(View.GONE);
            window.destroy();
            super.onCloseWindow(window);
        }
    }

    /**
     * Routes every navigation by scheme and reflects page start, finish and main-frame errors in
     * the top bar, progress bar and toasts.
     */
    private class MyWebViewClient extends WebViewClient {
        private String TAG = MyWebViewClient.class.getSimpleName();

        private Context mApplicationContext;

        public MyWebViewClient(Context applicationContext) {
            this.mApplicationContext = applicationContext;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            println("shouldOverrideUrlLoading() : " + url);

            // http and https URLs are reloaded in the same view; since the method always returns
            // true, the WebView never handles a navigation by itself, and other schemes not listed
            // here are not loaded.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                view.loadUrl(url);  // webView 에 url 을 재요청해서 로드해준다.
            }
            else if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("mailto:") || url.startsWith("geo:")) {
                // tel: keeps DIAL, sms: and mailto: use SENDTO, and geo: uses VIEW; only
                // ActivityNotFoundException is caught and turned into a toast.
                String action = Intent.ACTION_DIAL;
                if (url.startsWith("sms:") || url.startsWith("mailto:")) {
                    action = Intent.ACTION_SENDTO;
                } else if (url.startsWith("geo:")) {
                    action = Intent.ACTION_VIEW;
                }

                try {
                    view.getContext().startActivity(new Intent(action, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    MyUtils.showToast(context, "연결할 앱을 찾을 수 없습니다.", Toast.LENGTH_SHORT);
                }
            }
            else if (url.startsWith("dbdbschoolapp:")) {
                // 앱 스킴 호출 시 회원정보 수정 결과를 돌려주고 종료
                Intent resultIntent = new Intent();
                // The app scheme ends this screen with RESULT_OK and rtn_type "member_modify",
                // which the launching activity can read from its activity result.
                resultIntent.putExtra("rtn_type", "member_modify");
                setResult(RESULT_OK, resultIntent);
                finish();
            }

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The bar is shown on each page start and hidden again in onPageFinished.
            progressBar.setVisibility(View.VISIBLE);

            Uri uri = Uri.parse(url);
            actionBarUrl.setText(uri.getHost()); // URL 호스트 도메인만 표시
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift
            // between loads.
            progressBar.setVisibility(View.INVISIBLE);
        }

        // 페이지 자체의 오류일 때 오류 코드별 메시지를 표시하고 웹뷰를 제거한다.
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Errors in sub-resources such as images or scripts leave the page as it is; only
            // main-frame failures are handled below.
            if (!request.isForMainFrame()) {
                return; // 이미지, 스크립트 등 하위 리소스 오류는 페이지를 그대로 둔다.
            }

            int errorCode = error.getErrorCode();

            String errorMsg = "";
            // Known WebViewClient codes map to fixed messages, and any other code falls back to
            // the error's own description; the toast reads "message(code)".
            switch (errorCode) {
                case WebViewClient.ERROR_AUTHENTICATION            : errorMsg = "서버에서 사용자 인증 실패"; break;
                case WebViewClient.ERROR_BAD_URL                   : errorMsg = "잘못된 URL"; break;
                case WebViewClient.ERROR_CONNECT                   : errorMsg = "서버에 연결하지 못했습니다."; break;
                case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE      : errorMsg = "SSL 핸드셰이크를 수행하지 못했습니다."; break;
                case WebViewClient.ERROR_FILE                      : errorMsg = "일반 파일 오류"; break;
                case WebViewClient.ERROR_FILE_NOT_FOUND            : errorMsg = "파일을 찾을 수 없음"; break;
                case WebViewClient.ERROR_HOST_LOOKUP               : errorMsg = "서버 또는 프록시 호스트 이름 조회 실패"; break;
                case WebViewClient.ERROR_IO                        : errorMsg = "서버에서 읽거나 쓰지 못했습니다."; break;
                case WebViewClient.ERROR_PROXY_AUTHENTICATION      : errorMsg = "프록시에서 사용자 인증 실패"; break;
                case WebViewClient.ERROR_REDIRECT_LOOP             : errorMsg = "리디렉션이 너무 많습니다."; break;
                case WebViewClient.ERROR_TIMEOUT                   : errorMsg = "연결 시간이 초과되었습니다"; break;
                case WebViewClient.ERROR_TOO_MANY_REQUESTS         : errorMsg = "이 로드 중 요청이 너무 많습니다."; break;
                case WebViewClient.ERROR_UNKNOWN                   : errorMsg = "일반 오류"; break;
                case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME   : errorMsg = "지원되지 않는 인증 체계"; break;
                case WebViewClient.ERROR_UNSUPPORTED_SCHEME        : errorMsg = "URI가 지원되지 않는 방식"; break;
                default                                            : errorMsg = error.getDescription().toString();
            }
            MyUtils.showToast(context, "접속 오류 : " + errorMsg + "(" + errorCode + ")", Toast.LENGTH_LONG);
            println("webView.onReceivedError : " + errorCode);

            // After a main-frame error, the WebView is detached from its parent and destroyed, so
            // the screen shows no page until it is closed.
            ViewGroup parentVg = (ViewGroup) view.getParent();
            if (parentVg != null) {
                parentVg.removeView(view);
            }
            view.destroy();
        }
    }

    /**
     * Receives the WebView's download requests and queues them with the system DownloadManager
     * under the public Downloads folder.
     */
    private class MyDownloadListener extends WebViewClient implements DownloadListener {
        private String TAG = MyDownloadListener.class.getSimpleName();

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {
            println("onDownloadStart()");
            try {
                // Content-Disposition 을 URL 디코딩하여 파일명 추정에 사용
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                String decodedFilename = "";
                try {
                    // Example: "attachment; filename=a%20b.pdf; size=10" decodes to "attachment;
                    // filename=a b.pdf; size=10" and is cut at the first ";" after "filename",
                    // leaving "attachment; filename=a b.pdf" for guessFileName; if "filename" is
                    // absent, the cut falls at the first ";" in the string.
                    decodedFilename = URLDecoder.decode(contentDisposition, "UTF-8");
                    int filenameEnd = decodedFilename.indexOf(";", decodedFilename.indexOf("filename"));
                    if (filenameEnd != -1) { // filename 뒤에 붙은 값은 잘라낸다.
                        decodedFilename = decodedFilename.substring(0, filenameEnd);
                    }
                } catch (UnsupportedEncodingException e) {
                    println("URLDecoder.decode() 오류 : " + e);
                }

                request.setMimeType(mimetype);
                // The page's cookies and user agent are copied onto the request, because
                // DownloadManager fetches the file separately from the WebView and needs the same
                // session.
                String cookies = CookieManager.getInstance().getCookie(url);
                request.addRequestHeader("cookie", cookies);
                request.addRequestHeader("User-Agent", userAgent);
                request.setDescription("Downloading file...");
                // The same guessed name is used both as the notification title and as the saved
                // file's name.
                request.setTitle(URLUtil.guessFileName(url, decodedFilename, mimetype));
                request.allowScanningByMediaScanner();
                // The system notification stays visible during the download and after it
                // completes.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, decodedFilename, mimetype));

                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

                dm.enqueue(request);
                MyUtils.showToast(context, "파일을 다운로드합니다.", Toast.LENGTH_SHORT);
            } catch (Exception e) {
                // On any failure while building or queueing the request, a missing storage write
                // permission is requested with code 110; if the permission is already granted, a
                // generic failure toast is shown instead.
                println("onDownloadStart() 오류 : " + e);
                // 다운로드 실패 시 저장소 쓰기 권한 확인 후 요청
                if(ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED){
                    if (ActivityCompat.shouldShowRequestPermissionRationale( WebViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE )) {
                        MyUtils.showToast(context, "첨부파일 다운로드 권한이 없습니다.\n앱 권한 변경 후 이용하세요.", Toast.LENGTH_LONG);
                        ActivityCompat.requestPermissions(WebViewActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 110);
                    } else {
                        MyUtils.showToast(context, "첨부파일 다운로드 권한이 없습니다.\n앱 권한 변경 후 이용하세요.", Toast.LENGTH_LONG);
                        ActivityCompat.requestPermissions(WebViewActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 110);
                    }
                } else {
                    MyUtils.showToast(context, "파일을 다운로드할 수 없습니다.", Toast.LENGTH_SHORT);
                }
            }
        }
    }

    /**
     * Log helper shared by the activity and its inner classes; it sends each line through MyUtils
     * tagged with the activity's TAG.
     */
    public void println(String data){
        MyUtils.println(TAG, data);
    }
}
