/*
 * Checks publishing the user's own game to the store from the end popup. saveGamePopupFromEndPopup
 * builds such a game by copying the bundled game's folder under a random name and giving its plist
 * its own id and a modification date. It then registers the copy with Repository, plays it to the
 * end and taps like twice: the first tap starts loading the publish options, and the second opens
 * the SaveGamePopup. Tests fill in the description and save, then check the toast, the album the
 * server stores under id 1000, and the storePk written back into the game.
 */
package com.alvovan.lib.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.alvovan.lib.R;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.UploadCenter;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.views.popups.SaveGamePopup;
import com.alvovan.standin.StandInServer;

import it.alvovan.attsa.travelpuz.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.stream.Stream;

/** Uploading a game without a store id from its end popup. */
public class UploadTest extends OnlineTestBase {

	/**
	 * The copied game; its storePk stays null unless an upload succeeds.
	 */
	private Game game;
	/**
	 * The end popup's like button, kept so a test can tap it again after an upload.
	 */
	private View like;

	/** a game of the user's own (a copy of the bundled one saved as the creator saves), played to its end while logged in */
	private SaveGamePopup saveGamePopupFromEndPopup() throws IOException {
		MainActivity main = startApp();
		keptLogin("tester");
		// The first repository item is the folder used as the template.
		File source = new File(Repository.getInstance().getItems().get(0).getPath());
		// A random sibling name keeps each copy apart from the source and from other copies.
		File copy = new File(source.getParentFile(), UUID.randomUUID().toString());
		// Files.walk lists a folder before its contents, so each directory is copied (as an empty
		// one) before the files inside it; the stream is closed by the try.
		try (Stream<Path> files = Files.walk(source.toPath())) {
			for (Path p : (Iterable<Path>) files::iterator) {
				// relativize gives the path inside the game; for the root it is empty and resolves
				// to the copy folder itself.
				Files.copy(p, copy.toPath().resolve(source.toPath().relativize(p).toString()));
			}
		}
		// saved by the creator: its own unique id and a modification date
		Path plist = copy.toPath().resolve("albumModal.plist");
		// replaceFirst puts the date key into the first dict only; replace swaps the bundled id
		// for one built from the folder name, so each copy has its own id.
		Files.writeString(plist, Files.readString(plist).replaceFirst("<dict>", "<dict><key>modifedDate</key><date>2015-01-01T00:00:00Z</date>")
				.replace("travelpuz-bundled-1", "own-" + copy.getName()));
		assertTrue(Repository.getInstance().createOrUpdateGame(copy.getPath()));
		game = Repository.getInstance().getItem(copy.getPath());
		waitFor(() -> game.isReadyToPlay());
		// No store id yet, which is what sends the like tap to publishing instead of to the
		// server.
		assertNull(game.metaInfo.storePk);
		// Robolectric does not launch the started activity, so the player is built from the intent
		// that goPlay started.
		main.goPlay(copy.getPath());
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		player = org.robolectric.Robolectric.buildActivity(it.alvovan.attsa.travelpuz.StandalonePlayGameActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		idle(500);
		like = endGame().findViewById(R.id.likeButton);
		// the first try loads the publish options
		like.performClick();
		assertEquals("Publish options are not loaded. Please try again later...", ShadowToast.getTextOfLatestToast());
		// The second tap can only open the popup after the options have loaded.
		waitFor(() -> UploadCenter.getInstance().isPublishOptionsLoaded());
		like.performClick();
		// The popup is searched for in the player's parent view tree.
		SaveGamePopup popup = find(player.parentView(), SaveGamePopup.class);
		assertNotNull(popup);
		idle(500);
		return popup;
	}

	/**
	 * Sets the description, then taps save; an empty text is rejected locally, as
	 * emptyDescriptionSendsNothing shows.
	 */
	private void save(SaveGamePopup popup, String description) {
		((EditText) popup.findViewById(R.id.description_edit_text)).setText(description);
		popup.findViewById(R.id.save_button).performClick();
	}

	@Test
	public void publishOptionsFillThePickers() throws IOException {
		SaveGamePopup popup = saveGamePopupFromEndPopup();
		// Each picker starts on a value from the loaded options: Travel, 3-5 and English here.
		Button skills = (Button) popup.findViewById(R.id.skills_button);
		assertEquals("Travel", skills.getText().toString());
		assertEquals("3-5", ((Button) popup.findViewById(R.id.age_button)).getText().toString());
		assertEquals("English", ((Button) popup.findViewById(R.id.language_button)).getText().toString());
		skills.performClick();
		idle(300);
		// The picker list is added to the player's parent view, not inside the popup.
		ListView list = (ListView) player.parentView().findViewById(R.id.list_view);
		assertEquals(2, list.getCount());
		// Row 1 of the two skills is Math, and choosing it relabels the button.
		shadowOf(list).performItemClick(1);
		idle(300);
		assertEquals("Math", skills.getText().toString());
	}

	@Test
	public void saveUploadsSubmitsAndKeepsStoreId() throws IOException {
		SaveGamePopup popup = saveGamePopupFromEndPopup();
		save(popup, "My trip");
		waitFor(() -> "Upload successful".equals(ShadowToast.getTextOfLatestToast()));

		// The game takes the store id the server gave the new album.
		assertEquals("1000", game.metaInfo.storePk);
		StandInServer.Album album = server.albums.get("1000");
		assertEquals("My trip", album.description);
		assertEquals("1", album.params.get("category"));
		assertNotNull("the .ttb reached the S3 stand-in", album.archive);
		// The archive lies under the directory named by the s3.stub.dir system property, with
		// preview0.jpg beside it.
		assertTrue(album.archive.getPath().startsWith(System.getProperty("s3.stub.dir")));
		File folder = album.archive.getParentFile();
		assertTrue(new File(folder, "preview0.jpg").exists());
		// kept by the repository, and the game is now a store game: like goes to the server
		assertEquals("1000", Repository.getInstance().getItem(game.getPath()).metaInfo.storePk);
		// With a store id set, like now goes to the server as a store game's like.
		like.performClick();
		waitFor(() -> server.account("tester").liked.contains("1000"));
	}

	@Test
	public void emptyDescriptionSendsNothing() throws IOException {
		SaveGamePopup popup = saveGamePopupFromEndPopup();
		save(popup, "");
		assertEquals("Please provide a short description for your game", ShadowToast.getTextOfLatestToast());
		// Waits so that a request sent late would still show up before the check.
		idle(500);
		assertTrue(server.requests("www.server.example/store/api/uploaded/").isEmpty());
		assertNull(game.metaInfo.storePk);
	}

	@Test
	public void refusalIsShownAndNothingStored() throws IOException {
		SaveGamePopup popup = saveGamePopupFromEndPopup();
		// The server's refusal text, "refused", is what the toast must show.
		server.setMode(StandInServer.Mode.REFUSE);
		save(popup, "My trip");
		waitFor(() -> "refused".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(game.metaInfo.storePk);
	}

	@Test
	public void unreachableServerGivesUnknownError() throws Exception {
		SaveGamePopup popup = saveGamePopupFromEndPopup();
		// An unreachable server gives a generic message and leaves the game without a store id.
		server.setReachable(false);
		save(popup, "My trip");
		waitFor(() -> "Unknown error".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(game.metaInfo.storePk);
	}

	@Test
	public void updateOfUploadedGameSendsDetailsOnly() throws IOException {
		SaveGamePopup popup = saveGamePopupFromEndPopup();
		save(popup, "My trip");
		waitFor(() -> "Upload successful".equals(ShadowToast.getTextOfLatestToast()));
		File archive = server.albums.get("1000").archive;
		// Its modification time shows whether the archive was written again.
		long uploadedAt = archive.lastModified();

		// the author shares the game: the share dialog offers an update
		game.metaInfo.authorId = "7";
		player.findViewById(R.id.shareButton).performClick();
		waitFor(() -> player.getFragmentManager().findFragmentByTag("Share") != null);
		android.app.DialogFragment share = (android.app.DialogFragment) player.getFragmentManager().findFragmentByTag("Share");
		share.getDialog().findViewById(R.id.updateBtn).performClick();
		idle(500);
		SaveGamePopup update = find(player.parentView(), SaveGamePopup.class);
		// A new popup instance in update mode, with the save button labelled update_game.
		assertTrue(update != popup);
		assertEquals(player.getString(R.string.update_game), ((Button) update.findViewById(R.id.save_button)).getText().toString());
		save(update, "My trip, updated");
		waitFor(() -> server.requests("www.server.example/store/api/uploaded/").size() == 2);
		waitFor(() -> "My trip, updated".equals(server.albums.get("1000").description));
		assertTrue(server.requests("www.server.example/store/api/uploaded/").get(1).contains("album_store_id=1000"));
		// The server still holds two albums, so the update created none.
		assertEquals(1, server.albums.size() - 1);
		assertEquals(uploadedAt, archive.lastModified());
	}

	@Test
	public void laterClosesWithNothingSent() throws IOException {
		// Later closes the popup with no upload request sent.
		SaveGamePopup popup = saveGamePopupFromEndPopup();
		popup.findViewById(R.id.laterButton).performClick();
		idle(1000);
		assertNull(find(player.parentView(), SaveGamePopup.class));
		assertTrue(server.requests("www.server.example/store/api/uploaded/").isEmpty());
	}
}
