package it.alvovan.attsa.travelpuz.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.alvovan.lib.repository.Repository;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import it.alvovan.attsa.travelpuz.MainActivity;

/** Starts the program as a device does: the Application (made by Robolectric from the manifest) and its launcher. */
final class Launcher {

    /**
     * The limit for every waitFor call, including nextStarted.
     */
    static final long TIMEOUT_MS = 30000;

    private Launcher() {
    }

    /** A new process: no repository in memory, the Application created again (files and preferences stay). */
    static void restartProcess() {
        // The same Application object gets onCreate again, with the repository dropped first.
        Repository.finilize();
        RuntimeEnvironment.getApplication().onCreate();
    }

    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent names the activity from the manifest, which is the splash.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Idles the main looper (background tasks and timers run on real threads) until the condition holds. */
    static <T> T waitFor(String what, Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        T result;
        // Null or false keeps waiting. Any other value ends the wait and is returned, such as the
        // Intent of nextStarted.
        while ((result = condition.call()) == null || Boolean.FALSE.equals(result)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Runs what the real threads have posted to the main looper, then sleeps 20 ms before
            // checking again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result;
    }

    static Intent nextStarted(final Activity from) throws Exception {
        return waitFor("an activity started by " + from, () -> shadowOf(from).getNextStartedActivity());
    }

    /** Launcher -> splash -> the intent the splash starts -> main screen. */
    static MainActivity startToMainScreen() throws Exception {
        // The splash's next intent is built by hand, because Robolectric does not start it.
        Intent main = nextStarted(launch());
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }
}
