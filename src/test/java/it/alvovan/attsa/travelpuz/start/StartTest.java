/*
 * Drives a full start under Robolectric with native graphics, so views draw into real bitmaps.
 * Before the test, the server rule's server gets one album whose pk, name and description the
 * assertions later look for in the repository. The test follows the intents from launcher to
 * splash to main screen to play, building the main screen itself from the splash's intent. It then
 * dumps the screen's visible views as text through print and as an image through writePng.
 */
package it.alvovan.attsa.travelpuz.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.server.StandInServerRule;
import com.dorviren.mp3.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import it.alvovan.attsa.travelpuz.AlvoVanPlayer;
import it.alvovan.attsa.travelpuz.MainActivity;
import it.alvovan.attsa.travelpuz.SplashScreenActivity;
import it.alvovan.attsa.travelpuz.StandalonePlayGameActivity;

/**
 * The program's start (also the README's start command): Application and launcher, splash, bundled game installed,
 * main screen. Prints what the main screen shows and writes it to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Before
    public void newProcess() {
        Repository.finilize();
        server.get().addAlbum("1", "Travel Puzzle", "Picture puzzles from around the world", null, false, false, null);
    }

    @Test
    public void launcherGoesFromSplashToMainScreenWithTheBundledGame() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AlvoVanPlayer);
        Activity splash = Launcher.launch();
        assertTrue(splash instanceof SplashScreenActivity);

        Intent next = Launcher.nextStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        List<Game> games = Repository.getInstance().getItems();
        assertEquals(1, games.size());
        assertEquals("Travel Puzzle", games.get(0).getName());
        // storePk "1" ties the installed game to the album added in newProcess.
        assertEquals("1", games.get(0).metaInfo.storePk);
        // assertSame requires the player's current game to be the very object the repository
        // holds, not an equal copy.
        assertSame(games.get(0), AlvoVanPlayer.getInstance().getGame());
        assertEquals("Picture puzzles from around the world",
                Launcher.waitFor("the album description", () -> games.get(0).getFullDescription()));
        assertFalse(AlvoVanPlayer.getInstance().shouldShowInGameAd);

        // setup() takes the activity through create, start, resume and visible before its views
        // are read, printed or drawn.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ImageView cover = main.findViewById(R.id.travelpuz);
        // The cast throws ClassCastException if the cover holds any other kind of drawable, which
        // also fails the test.
        assertNotNull(((BitmapDrawable) cover.getDrawable()).getBitmap());
        assertEquals(AlvoVanPlayer.version, ((TextView) main.findViewById(R.id.version_text_view)).getText());
        System.out.println("Main screen of " + main.getString(R.string.app_name) + " (game: " + games.get(0).getName()
                + " - " + games.get(0).getFullDescription() + "):");
        print(main, main.getWindow().getDecorView(), "  ");
        System.out.println("Picture: " + writePng(main, new File("target/main-screen.png")).getAbsolutePath());

        main.findViewById(R.id.play_button).performClick();
        Intent play = Launcher.nextStarted(main);
        assertEquals(StandalonePlayGameActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(games.get(0).getPath(), play.getStringExtra("GAME_PATH"));
    }

    private static void print(Activity a, View v, String indent) {
        // An invisible or gone view returns before the child loop, so its whole subtree is left
        // out of the dump.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids above zero whose top byte is 0x7f, the app package's resource range, are looked
        // up and named. For 0x7f0a0012, shifting right by 24 gives 0x7f. NO_ID (-1), framework ids
        // (top byte 0x01) and generated ids (top byte 0) get no name.
        String id = v.getId() > 0 && v.getId() >>> 24 == 0x7f ? " #" + a.getResources().getResourceEntryName(v.getId()) : "";
        // Button is tested before TextView because Button extends TextView and would otherwise
        // print as plain text.
        if (v instanceof Button) {
            System.out.println(indent + "[button" + id + "] " + ((Button) v).getText());
        } else if (v instanceof TextView) {
            System.out.println(indent + "[text" + id + "] " + ((TextView) v).getText());
        } else if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
            System.out.println(indent + "[image" + id + "] " + b.getWidth() + "x" + b.getHeight()
                    + (v.hasOnClickListeners() ? " (clickable)" : ""));
        } else if (!id.isEmpty()) {
            System.out.println(indent + "[" + v.getClass().getSimpleName() + id + "]");
        }
        if (v instanceof ViewGroup) {
            // Children get the same indent, so the output is a flat list in child order rather
            // than a nested tree.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(a, ((ViewGroup) v).getChildAt(i), indent);
            }
        }
    }

    /** Draws the screen's own view tree (the window's title bar left out). */
    private static File writePng(MainActivity a, File file) throws Exception {
        View root = a.parentView();
        // The bitmap takes the root's laid-out size. createBitmap throws IllegalArgumentException
        // when the width or height is 0, so the view must be laid out first.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The result of mkdirs is ignored. If target cannot be made, the FileOutputStream below
        // throws FileNotFoundException.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
