/*
 * Checks what the app keeps between starts by restarting it inside one Robolectric process. Before
 * each test, both reset calls run on the repository and server singletons. The two version tests
 * start the app to the main screen, put an empty marker file into the installed game's folder,
 * restart, and then check whether the marker survived. The third test makes the files directory
 * unusable before launch, then follows the error dialog's positive button.
 */
package it.alvovan.attsa.travelpuz.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alvovan.lib.repository.Repository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import it.alvovan.attsa.travelpuz.AlvoVanPlayer;
import it.alvovan.attsa.travelpuz.MainActivity;
import it.alvovan.attsa.travelpuz.SplashScreenActivity;

/** Rules the start rests on: the bundle is installed once per app version; a failed install shows the error dialog. */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {

    @Before
    public void newProcess() {
        Repository.finilize();
        com.alvovan.lib.server.OnlineTestBase.resetSingletons();
    }

    /** Starts to the main screen and leaves a mark in the installed game's folder. */
    private File startAndMarkInstalledGame() throws Exception {
        Launcher.startToMainScreen();
        File mark = new File(AlvoVanPlayer.getInstance().getGame().getPath(), "mark");
        // createNewFile returns false when the file already exists, so this also proves the fresh
        // install left no mark there. It throws if the game folder is missing.
        assertTrue(mark.createNewFile());
        return mark;
    }

    @Test
    public void secondStartWithTheSameVersionKeepsTheInstalledGame() throws Exception {
        File mark = startAndMarkInstalledGame();
        Launcher.restartProcess();
        Launcher.startToMainScreen();
        // With the same versionName the folder was not rewritten: the mark is still there, the
        // repository holds one game rather than two, and the game sits at the same path.
        assertTrue(mark.exists());
        assertEquals(1, Repository.getInstance().getItems().size());
        assertEquals(mark.getParent(), AlvoVanPlayer.getInstance().getGame().getPath());
    }

    @Test
    public void startWithAnotherVersionReinstallsTheBundle() throws Exception {
        File mark = startAndMarkInstalledGame();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Changes the versionName that the Robolectric package manager reports, before the restart
        // and the next start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg).versionName = "2.0";
        Launcher.restartProcess();
        MainActivity main = Launcher.startToMainScreen();
        // A changed version clears the folder (the mark is gone) and refills it from the bundle at
        // the same path (albumModal.plist is present).
        assertFalse(mark.exists());
        assertTrue(new File(mark.getParent(), "albumModal.plist").exists());
        assertEquals(1, Repository.getInstance().getItems().size());
        assertEquals("2.0", ((TextView) main.findViewById(com.dorviren.mp3.R.id.version_text_view)).getText());
    }

    @Test
    public void failedInstallShowsErrorDialogWhoseRetryStartsSplashAgain() throws Exception {
        // The games folder cannot be made: a plain file stands where the app's files directory should be.
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // delete only succeeds on an empty directory, and createNewFile runs only if it did,
        // because && short-circuits. Both must hold for this setup to be valid.
        assertTrue(files.delete() && files.createNewFile());
        final Activity splash = Launcher.launch();
        AlertDialog dialog = Launcher.waitFor("the error dialog", () -> (AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
        assertEquals("Can't start app: unknown error. Please contact the vendor.",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before the finishing and
        // started-activity checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        // The next activity started from the splash must be SplashScreenActivity, so Retry
        // relaunches the splash.
        Intent again = shadowOf(splash).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), again.getComponent().getClassName());
    }
}
