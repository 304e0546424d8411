package sh.game;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

    /** The app's own folder for preloaded game files, absolute and ending in "/". */
    public static String getAPP_gameDir(Context context) {
        return new File(context.getFilesDir(), "egretGame").getAbsolutePath() + "/";
    }

    /**
     * True when the dotted version a is not older than b, compared number by number, so
     * "3.9553.10" is newer than "3.9553.9". A missing part counts as 0.
     */
    public static boolean compareVersion(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long va = i < pa.length ? Long.parseLong(pa[i].trim()) : 0;
            long vb = i < pb.length ? Long.parseLong(pb[i].trim()) : 0;
            if (va != vb) return va > vb;
        }
        return true;
    }

    /** Deletes the folder and all below it; true when it is gone afterwards. */
    public static boolean deleteDirectory(String path) {
        File dir = new File(path);
        deleteRecursively(dir);
        return !dir.exists();
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        file.delete();
    }

    /** Copies everything below from into to, overwriting files of the same name. */
    public static boolean copyFolder(String from, String to) {
        File source = new File(from);
        File target = new File(to);
        File[] children = source.listFiles();
        if (children == null || (!target.isDirectory() && !target.mkdirs())) return false;
        for (File child : children) {
            File dest = new File(target, child.getName());
            if (child.isDirectory()) {
                if (!copyFolder(child.getPath(), dest.getPath())) return false;
            } else {
                try (InputStream in = new FileInputStream(child); OutputStream out = new FileOutputStream(dest)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                } catch (IOException e) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Egret's preload folder for a game URL: the URL up to its last "/", with "://" turned into
     * "/" and each other ":" into "#0A", so "http://game.com/game/index.html" gives
     * "http/game.com/game/".
     */
    public static String getFileDirByUrl(String url) {
        String dir = url.substring(0, url.lastIndexOf('/') + 1);
        return dir.replaceFirst("://", "/").replace(":", "#0A");
    }
}
