package top.zalviria.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class MainActivity extends Activity {
    private static final String HOME_URL = "https://app.example/m/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // The chat is a web page and needs JavaScript.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // True consumes an image save link; any other link is left to the WebView.
                return PhotoDownload.handle(MainActivity.this, request.getUrl().toString());
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                // A failed image or script leaves the page usable; only a failed page is offline.
                if (request.isForMainFrame()) showOffline(view);
            }
        });
        setContentView(webView);
        webView.loadUrl(HOME_URL);
    }

    private void showOffline(WebView webView) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.offline_title)
                .setMessage(R.string.offline_message)
                .setPositiveButton(R.string.retry, (dialog, which) -> webView.reload())
                .show();
    }
}
