/*
 * Catches a tapped chat-image download link that matches one fixed HTTPS endpoint, fetches the
 * JPEG with the page's cookies on a background thread, and saves it to the shared pictures
 * collection. handle checks the link, the storage permission and the login cookie. It then starts
 * a thread that calls download, followed by saveToMediaStore on Android 10 and later or
 * saveToPictures before that. A static flag lets only one save run at a time, and toast posts each
 * outcome to the UI thread.
 */
package top.zalviria.app;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

public final class PhotoDownload {
    /**
     * Limit of 16 MiB (16,777,216 bytes) on the response body, checked before each chunk is added.
     */
    private static final int MAX_IMAGE_SIZE = 16 * 1024 * 1024;
    /**
     * Process-wide busy flag that handle claims and the worker's finally block clears, so a tap
     * made during a save is ignored.
     */
    private static final AtomicBoolean saving = new AtomicBoolean();

    private PhotoDownload() {
    }

    /**
     * Returns false only when the URL is not the download endpoint; every matching URL returns
     * true and is consumed, even when nothing is saved.
     */
    public static boolean handle(Activity activity, String url) {
        Uri uri = Uri.parse(url);
        // Scheme, host, path and action must match exactly, with no user info and only the default
        // port or 443.
        if (!"https".equals(uri.getScheme())
                || !"app.example".equals(uri.getHost())
                || uri.getUserInfo() != null
                || (uri.getPort() != -1 && uri.getPort() != 443)
                || !"/m/chat/api.php".equals(uri.getPath())
                || !"download".equals(uri.getQueryParameter("action"))) {
            return false;
        }
        String imageId = uri.getQueryParameter("id");
        // The id must be 1 to 19 digits with no leading zero, so "42" passes while "042" and ""
        // are consumed silently.
        if (imageId == null || !imageId.matches("[1-9][0-9]{0,18}")) {
            return true;
        }
        // Before Android 10, writing to the public pictures folder needs this runtime permission,
        // so the user must tap again after granting it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            toast(activity, "允许存储权限后，再点一次保存");
            activity.requestPermissions(
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    4701);
            return true;
        }
        // The cookie is read on the calling thread and handed to the worker, and no request is
        // made without one.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie == null || cookie.isEmpty()) {
            toast(activity, "登录后才能保存聊天图片");
            return true;
        }
        // compareAndSet checks and claims the flag in one atomic step, so two quick taps cannot
        // both start a worker.
        if (!saving.compareAndSet(false, true)) return true;
        new Thread(() -> {
            try {
                byte[] bytes = download(url, cookie);
                // The timestamp keeps file names distinct when the same image is saved twice.
                String name = "YGKS-" + imageId + "-"
                        + System.currentTimeMillis() + ".jpg";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    saveToMediaStore(activity.getContentResolver(), bytes, name);
                    toast(activity, "已保存到相册");
                } else {
                    saveToPictures(activity, bytes, name);
                }
            } catch (IOException | RuntimeException ignored) {
                toast(activity, "图片保存失败，请检查网络或存储权限后重试");
            } finally {
                saving.set(false);
            }
        }, "ygks-photo-save").start();
        return true;
    }

    private static byte[] download(String url, String cookie) throws IOException {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
        try {
            // Redirects are not followed, so the cookie goes only to the checked URL and a 3xx
            // response fails the status test.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(15_000);
            conn.setRequestProperty("Cookie", cookie);
            conn.setRequestProperty("Accept", "image/jpeg");
            // The content type must equal "image/jpeg" exactly, so a value carrying parameters is
            // rejected.
            if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK
                    || !"image/jpeg".equals(conn.getContentType())) {
                throw new IOException("Expected an authorized JPEG response");
            }
            try (InputStream input = conn.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The check runs before the write: with 16,770,000 bytes held, a 16,384-byte
                    // read exceeds the limit and the download stops.
                    if (output.size() + read > MAX_IMAGE_SIZE) {
                        throw new IOException("Image too large");
                    }
                    output.write(buffer, 0, read);
                }
                byte[] bytes = output.toByteArray();
                // getContentLength returns -1 when the length is unknown, and the length
                // comparison is then skipped.
                int expectedSize = conn.getContentLength();
                // A complete JPEG starts with the 0xFFD8 start-of-image marker.
                if (bytes.length < 4
                        || (expectedSize > 0 && bytes.length != expectedSize)
                        || bytes[0] != (byte) 0xff
                        || bytes[1] != (byte) 0xd8) {
                    throw new IOException("Incomplete JPEG");
                }
                return bytes;
            }
        } finally {
            conn.disconnect();
        }
    }

    private static void saveToMediaStore(ContentResolver resolver, byte[] bytes,
            String name) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/YGKS");
        // The pending mark hides the item from other apps until all its bytes are written.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri itemUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (itemUri == null) {
            throw new IOException("Could not create gallery item");
        }
        boolean published = false;
        try {
            try (OutputStream output = resolver.openOutputStream(itemUri)) {
                if (output == null) {
                    throw new IOException("Could not open gallery item");
                }
                output.write(bytes);
            }
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Clearing the pending mark publishes the item, and success requires exactly one
            // updated row.
            published = resolver.update(itemUri, values, null, null) == 1;
            if (!published) {
                throw new IOException("Could not publish gallery item");
            }
        } finally {
            // Any failure after the insert, including an exception, deletes the half-made gallery
            // entry.
            if (!published) resolver.delete(itemUri, null, null);
        }
    }

    private static void saveToPictures(Activity activity, byte[] bytes,
            String name) throws IOException {
        File directory = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "YGKS");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Could not create album");
        }
        // Writing to a temp file in the same folder means the final name appears only after a
        // complete rename.
        File temporary = File.createTempFile(".photo-", ".tmp", directory);
        File target = new File(directory, name);
        try {
            try (OutputStream output = new FileOutputStream(temporary)) {
                output.write(bytes);
            }
            if (!temporary.renameTo(target)) throw new IOException("Could not finish saving image");
        } finally {
            // After a successful rename the temp file no longer exists; otherwise the leftover
            // file is removed.
            if (temporary.exists()) temporary.delete();
        }
        // The scan registers the file with the media store, and the callback picks the toast based
        // on whether a URI came back.
        MediaScannerConnection.scanFile(activity,
                new String[] {target.getPath()},
                new String[] {"image/jpeg"},
                (path, uri) -> toast(activity, uri == null ? "图片已写入图片目录" : "已保存到相册"));
    }

    private static void toast(Activity activity, String message) {
        // The worker thread calls this method, and Toast must be shown on the UI thread.
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
    }
}
