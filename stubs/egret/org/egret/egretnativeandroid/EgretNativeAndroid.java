/*
 * Stand-in for Egret Native's runtime (a game engine that no registry serves). It renders nothing
 * and runs no JavaScript: it keeps the config, the game URL and the interfaces that the app sets,
 * and what the app sends to the page, so that a test or the start can play the game page's part.
 */
package org.egret.egretnativeandroid;

import android.content.Context;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EgretNativeAndroid {

    public static class Config {
        public boolean showFPS = true;
        public int fpsLogTime = -1;
        public boolean disableNativeRender = false;
        public boolean clearCache = false;
        public long loadingTimeout = 0;
        public boolean immersiveMode = false;
        public boolean useCutout = false;
        public String preloadPath;
    }

    public final Config config = new Config();

    private final FrameLayout rootLayout;
    private final Map<String, INativePlayer.INativeInterface> interfaces = new HashMap<>();
    private final Map<String, List<String>> sent = new HashMap<>();
    private String gameUrl;

    public EgretNativeAndroid(Context context) {
        rootLayout = new FrameLayout(context);
    }

    /** Nothing is rendered, so no OpenGL ES version is needed. */
    public boolean checkGlEsVersion() {
        return true;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface callback) {
        interfaces.put(name, callback);
    }

    /** What the app sends to the page is kept by interface name. */
    public void callExternalInterface(String name, String message) {
        sent.computeIfAbsent(name, k -> new ArrayList<>()).add(message);
    }

    public boolean initialize(String url) {
        gameUrl = url;
        return url != null && !url.isEmpty();
    }

    public FrameLayout getRootFrameLayout() {
        return rootLayout;
    }

    // The page's side, for a test or the start.

    public String getGameUrl() {
        return gameUrl;
    }

    /** The page calls an interface that the app set; false when none is set under that name. */
    public boolean callFromPage(String name, String message) {
        INativePlayer.INativeInterface callback = interfaces.get(name);
        if (callback == null) return false;
        callback.callback(message);
        return true;
    }

    public List<String> getSentMessages(String name) {
        return sent.getOrDefault(name, new ArrayList<>());
    }
}
