/*
 * Drives MainActivity under Robolectric and checks it through the shadow of its WebView. It checks
 * the home page the activity loads, that an ordinary link is not consumed, and that only a
 * main-frame load error raises the offline dialog, whose retry button reloads. The two static
 * helpers also serve the photo save tests.
 */
package top.zalviria.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void opensHomeAndLeavesOtherLinksToTheWebView() {
        WebView webView = webView(Robolectric.setupActivity(MainActivity.class));
        assertEquals("https://app.example/m/", shadowOf(webView).getLastLoadedUrl());
        // A chat page link is not a save link, so the client returns false and the WebView loads
        // it itself.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                request("https://app.example/m/chat/", true)));
    }

    @Test
    public void mainFrameErrorShowsOfflineDialogWhoseRetryReloads() {
        WebView webView = webView(Robolectric.setupActivity(MainActivity.class));
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A null error is enough because the client decides from the request alone, and an image
        // failure must leave no dialog.
        client.onReceivedError(webView, request("https://app.example/a.png", false), null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        client.onReceivedError(webView, request("https://app.example/m/", true), null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("网络连接失败", shadowOf(dialog).getTitle().toString());
        assertEquals("页面无法加载，请检查网络后重试。", shadowOf(dialog).getMessage().toString());
        assertEquals("重试", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog delivers the button click as a message on the main looper, so the looper is
        // idled before the reload is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    static WebView webView(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** A request as the WebView hands it to its client, which reads only these two members. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        Class<?> type = WebResourceRequest.class;
        // Every method other than getUrl answers with the main-frame flag, which is what
        // isForMainFrame reads.
        return (WebResourceRequest) Proxy.newProxyInstance(type.getClassLoader(),
                new Class<?>[] {type}, (proxy, method, args) ->
                        method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }
}
