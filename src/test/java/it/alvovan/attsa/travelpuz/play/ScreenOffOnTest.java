/*
 * Sends screen-off and screen-on broadcasts to the application and checks the game's pause cycle.
 * Screen off stops the background music and sets the player's state to PAUSED. Screen on shows a
 * "Game paused" dialog, whose positive button resumes the music and the STARTED state.
 */
package it.alvovan.attsa.travelpuz.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.alvovan.lib.audio.AudioPlayer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ScreenOffOnTest extends PlayTestBase {

	boolean musicPlaying() {
		return ((AudioPlayer) field(player(), "backgroundMusicPlayer")).isPlaying();
	}

	@Test
	public void screenOffPausesScreenOnAsksToResume() {
		startGame();
		assertTrue(musicPlaying());

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Sending the broadcast only queues it; idling the main looper lets the receivers run
		// before the checks.
		idle(50);
		assertFalse(musicPlaying());
		assertEquals("PAUSED", field(player(), "gameState").toString());

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle(50);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Game paused", shadowOf(dialog).getTitle().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertFalse(dialog.isShowing());
		assertTrue(musicPlaying());
		assertEquals("STARTED", field(player(), "gameState").toString());
	}
}
