/*
 * Holds the constant settings that BaseActivity reads: the package's default resource version, the
 * platform number, and the version list, game page and patch zip URLs.
 */
package sh.game;

import android.Manifest;

public class GameVars {
    protected static String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
    };
    protected static String DEFAULT_VERSION = "3.9553.6";
    public static int platform = 65;
    protected static String versionUrl = "https://version.game.example/h5/version.json";
    /**
     * The platform number is built into both the game page name and the patch folder path.
     */
    protected static String gameUrl = "https://cdn.game.example/20221216/ndIndex" + platform + ".html";
    protected static String zipUrl = "https://cdn.game.example/20221216/" + platform + "/";

}
