/*
 * Checks that a Data URL holds a base64 image, decodes it and inserts it into MediaStore's
 * external images collection, then writes the bytes through the content resolver. The MIME type
 * taken from the URL is used both as the stored type and as the file extension. On Android Q and
 * later the image is placed under Pictures.
 */
package com.cymetia.internal;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.OutputStream;

/**
 * 把 H5 传来的 Data URL 图片（data:image/png;base64,...）存入系统相册。
 */
public class ImageSaver {

    /** 保存成功返回 true；不是 Base64 图片的 Data URL 或写入失败返回 false */
    public static boolean saveDataUrl(Context ctx, String dataUrl) {
        if (dataUrl == null || !dataUrl.startsWith("data:image/")) return false;
        int comma = dataUrl.indexOf(',');
        // Only base64 payloads are accepted: the header before the first comma must end with
        // ";base64".
        if (comma < 0 || !dataUrl.substring(0, comma).endsWith(";base64")) return false;
        byte[] bytes;
        try {
            bytes = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return false;
        }
        // An empty payload, as in "data:image/png;base64,", is rejected.
        if (bytes.length == 0) return false;
        // A ';' is certain to exist because the header ends with ";base64";
        // "data:image/png;base64,..." gives the mime "image/png".
        String mime = dataUrl.substring("data:".length(), dataUrl.indexOf(';'));

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME,
                "IMG_" + System.currentTimeMillis() + "." + mime.substring("image/".length()));
        values.put(MediaStore.Images.Media.MIME_TYPE, mime);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        }
        ContentResolver resolver = ctx.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // When insert returns null, no row was created, so there is nothing to clean up.
        if (uri == null) return false;
        try (OutputStream os = resolver.openOutputStream(uri)) {
            if (os == null) return false;
            os.write(bytes);
            return true;
        } catch (Exception e) {
            // Removes the row inserted above so a failed write leaves no empty entry behind.
            resolver.delete(uri, null, null);
            return false;
        }
    }
}
