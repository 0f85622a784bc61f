/*
 * Checks the photo save path end to end. A tap on a save link goes to the activity's WebView
 * client, the image comes from a local HTTPS ChatServer, and the result is read back from the
 * shadow gallery or the public Pictures folder and from the last toast. Each test starts a fresh
 * server holding one image, 42.jpg, that accepts only the sid=chat cookie, which setUp also stores
 * for the site.
 */
package top.zalviria.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.MediaColumns;
import android.webkit.CookieManager;
import android.webkit.WebView;

import app.example.ChatServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PhotoDownloadTest {
    private static final String SAVE = "https://app.example/m/chat/api.php?action=download&id=";
    private static final byte[] JPEG = {(byte) 0xff, (byte) 0xd8, 1, 2, (byte) 0xff, (byte) 0xd9};

    private HttpsServer server;
    private MainActivity activity;
    private ShadowContentResolver gallery;

    @Before
    public void setUp() throws Exception {
        Path images = Files.createTempDirectory("images");
        Files.write(images.resolve("42.jpg"), JPEG);
        // The server answers 403 without this cookie and 404 for an id with no file, so id 42
        // gives a served image and id 43 a missing one.
        server = ChatServer.start(images, "sid=chat");
        activity = Robolectric.setupActivity(MainActivity.class);
        gallery = shadowOf(activity.getContentResolver());
        CookieManager.getInstance().setCookie("https://app.example", "sid=chat");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void signedInTapSavesTheServedImageInTheGallery() throws Exception {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The shadow numbers inserted items from 1.
        gallery.registerOutputStream(
                ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, 1), written);
        assertEquals("已保存到相册", tap(SAVE + 42));
        assertEquals(1, gallery.getInsertStatements().size());
        ContentValues item = gallery.getInsertStatements().get(0).getContentValues();
        assertTrue(item.getAsString(MediaColumns.DISPLAY_NAME).matches("YGKS-42-[0-9]+\\.jpg"));
        assertEquals("Pictures/YGKS", item.getAsString(MediaColumns.RELATIVE_PATH));
        assertArrayEquals(JPEG, written.toByteArray());
        // The first update must set IS_PENDING back to 0, which marks the written item as
        // finished.
        assertEquals(0, (int) gallery.getUpdateStatements().get(0).getContentValues()
                .getAsInteger(MediaColumns.IS_PENDING));
    }

    @Test
    public void refusedTapsSaveNothing() throws Exception {
        assertEquals("图片保存失败，请检查网络或存储权限后重试", tap(SAVE + 43));
        // Clearing the toasts means a null result shows that the next tap raised no toast at all,
        // rather than returning the failure text from before.
        ShadowToast.reset();
        assertNull(tap(SAVE + "042")); // a malformed id is consumed silently
        // Without the session cookie the save is refused with the sign-in message, and across all
        // three taps nothing reaches the gallery.
        CookieManager.getInstance().removeAllCookies(null);
        assertEquals("登录后才能保存聊天图片", tap(SAVE + 42));
        assertEquals(0, gallery.getInsertStatements().size());
    }

    @Test
    public void belowAndroid10SavesToPicturesOnlyWithStoragePermission() throws Exception {
        // SDK_INT 28 sends the save down the pre-Android-10 path, which writes a file under the
        // public Pictures folder and needs storage permission.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        File album = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "YGKS");
        assertEquals("允许存储权限后，再点一次保存", tap(SAVE + 42));
        assertEquals(4701, shadowOf(activity).getLastRequestedPermission().requestCode);
        // list returns null because the refused tap never created the album folder.
        assertNull(album.list());

        shadowOf(activity.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(SAVE + 42);
        File[] saved = album.listFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(JPEG, Files.readAllBytes(saved[0].toPath()));
    }

    /** Taps a link as the WebView hands it over, then waits for the save and its toast. */
    private String tap(String url) throws InterruptedException {
        WebView webView = MainActivityTest.webView(activity);
        assertTrue(shadowOf(webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, MainActivityTest.request(url, true)));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Each save runs on a thread of this name, and joining it for at most 30 seconds waits
            // until the download and write are over. A thread that has already finished is no
            // longer listed and is skipped.
            if (thread.getName().equals("ygks-photo-save")) thread.join(30_000);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }
}
