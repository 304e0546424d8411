/*
 * Application subclass that only runs the platform's default onCreate.
 */
package sh.game;

import android.app.Application;

public class SYApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
