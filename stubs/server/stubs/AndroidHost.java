/*
 * Android's part, played on Robolectric for a test or the start: it launches the app's launcher
 * activity from the manifest, builds each activity that the app starts (pausing the one below),
 * takes a finished one away and resumes the one below, and lets time pass on the main looper while
 * the app's own threads (network, files) run for real.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public class AndroidHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** Told of each activity the host brings up, and of each intent that leaves the app. */
    public Consumer<String> onScreen = s -> { };

    /** Starts the app as the launcher would: the activity that the manifest marks MAIN/LAUNCHER. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(intent);
        Activity launched = top();
        pump();
        return launched;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Runs what is due on the main looper and follows the activities started and finished. */
    public void pump() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                if (next.getComponent() == null) {
                    onScreen.accept("intent out of the app: " + next);
                    continue;
                }
                if (!stack.isEmpty()) stack.peek().pause();
                open(next);
                continue;
            }
            ActivityController<? extends Activity> top = stack.peek();
            if (top != null && top.get().isFinishing()) {
                top.pause();
                stack.pop();
                if (!stack.isEmpty()) stack.peek().resume();
                top.stop().destroy();
                if (top() != null) onScreen.accept("back to " + top().getClass().getName());
                continue;
            }
            return;
        }
    }

    /** Lets ms of the app's time pass, in steps of 100 ms, giving its threads time to run. */
    public void advance(long ms) {
        for (long passed = 0; passed < ms; passed += 100) {
            pump();
            sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms - passed)));
        }
        pump();
    }

    /** Pumps until the condition holds, at most seconds of real time; the app's clock stands still. */
    public boolean waitFor(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            sleep(10);
        }
    }

    public boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 10);
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        try {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            stack.push(Robolectric.buildActivity(type, intent).setup());
            onScreen.accept("activity " + type.getName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
