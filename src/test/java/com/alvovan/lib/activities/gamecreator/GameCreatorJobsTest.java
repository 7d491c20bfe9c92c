/*
 * Robolectric tests that drive the game creator through touches sent to its window and check the
 * model behind its views. They use the tap, touch, settle and traceLoop helpers from
 * CreatorTestSupport. Each test starts a new game from a picture. It walks through the creator's
 * panels and asserts on the MutablePhoto, MutableActivityType, MutableQuestion and MutableShape
 * objects it reaches through the grid cells' tags, on files written to disk, and on the result or
 * started intents. setUp must run before each test: it rebuilds the repository and login state and
 * gives every media player a fixed duration.
 */
package com.alvovan.lib.activities.gamecreator;

import static com.alvovan.lib.activities.gamecreator.CreatorTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.alvovan.lib.R;
import com.alvovan.lib.adapters.QuestionArrayAdapter;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.SettingsWrapper;
import com.alvovan.lib.repository.model.ActivityType;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.mutable.MutableActivityType;
import com.alvovan.lib.repository.model.mutable.MutablePhoto;
import com.alvovan.lib.repository.model.mutable.MutableQuestion;
import com.alvovan.lib.repository.model.mutable.MutableShape;
import com.alvovan.lib.shelf.GameCreatorGridAdapter;
import com.alvovan.lib.views.TraceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The qualifiers pick the landscape layouts for a 960x600dp screen; at mdpi one dp is one pixel,
 * so view sizes read in the tests are in the same units the layouts use.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
public class GameCreatorJobsTest {

	@Before
	public void setUp() throws Exception {
		// Resets singletons and initialises Repository and LoginManager as the splash screen
		// would; every creator started later depends on this.
		initApp();
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				// Every data source reports a 60000 ms duration and a preparation delay of 0, so
				// the creator's media players prepare at once without Robolectric reading real
				// audio.
				return new ShadowMediaPlayer.MediaInfo(60000, 0);
			}
		});
	}

	/** The grid's cells in order: slides, then "Add slide". */
	static List<View> cells(Activity activity) {
		// Collects cells depth-first in child order, so index 0 is the first slide and the last
		// entry is the Add slide cell.
		List<View> cells = new ArrayList<View>();
		collect(activity.findViewById(R.id.movable_grid), cells);
		return cells;
	}

	private static void collect(View view, List<View> out) {
		// A view tagged with a PhotoViewWrapper is taken whole and its children are not searched,
		// so nothing inside a cell is counted as a separate cell.
		if (view.getTag() instanceof GameCreatorGridAdapter.PhotoViewWrapper) {
			out.add(view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	static MutablePhoto photoOf(View cell) {
		// Callers pass only slide cells; the wrapper's tag field holds the slide's model.
		return (MutablePhoto) ((GameCreatorGridAdapter.PhotoViewWrapper) cell.getTag()).tag;
	}

	static View in(Activity activity, int layoutId, int id) {
		// Scoping the lookup to one layout is needed because several panels reuse the same ids,
		// for example settings_label in the reading, puzzle and soundboard layouts.
		return activity.findViewById(layoutId).findViewById(id);
	}

	static void back(Activity activity) {
		// settle afterwards lets the closing panel's animations finish before the next lookup.
		activity.onBackPressed();
		settle(activity);
	}

	/** Records by tapping the record button twice, a second apart. */
	static void record(Activity activity, View recordButton) {
		// Each tap settles. The idle between the taps advances the main looper clock by 1100 ms,
		// so the recording spans more than a second.
		tap(activity, recordButton);
		idle(1100);
		tap(activity, recordButton);
	}

	/** Answers the latest confirm dialog with its positive button. */
	static void confirm(Activity activity) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull("a confirm dialog is shown", dialog);
		// The creator's confirm dialogs carry their own positiveBtn view, unlike the shape
		// editor's AlertDialog, which is answered through getButton.
		dialog.findViewById(R.id.positiveBtn).performClick();
		settle(activity);
	}

	/** The slide's page made a reading page with a recorded narration. */
	static MutableActivityType makeReadingPage(Activity activity) {
		// Precondition: the engine choice is open for the first slide, since the recorded activity
		// is read from cell 0's photo.
		tap(activity, activity.findViewById(R.id.reading_view));
		record(activity, in(activity, R.id.reading_layout, R.id.read_record_button));
		MutableActivityType reading = photoOf(cells(activity).get(0)).getActivities().get(0);
		back(activity);
		return reading;
	}

	/** The artist screen returning a picture for "Add slide". */
	static void addSlide(GameCreatorActivity activity, int color) throws Exception {
		List<View> cells = cells(activity);
		// When a test has already tapped Add slide, its pending start-for-result is reused instead
		// of tapping again, which would queue a second artist intent.
		if (shadowOf(activity).peekNextStartedActivityForResult() == null) {
			tap(activity, cells.get(cells.size() - 1));
		}
		// getNext consumes the pending start, while peek in the check above leaves it in place.
		Intent artist = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(it.alvovan.attsa.travelpuz.ArtistActivity.class.getName(), artist.getComponent().getClassName());
		// The default true makes a missing extra fail too.
		assertFalse(artist.getBooleanExtra("newGame", true));
		// The file name counts cells before the new slide, e.g. one slide plus Add slide gives
		// slide2.png, so each added slide has its own file.
		Intent result = new Intent().setData(Uri.fromFile(picture("slide" + cells.size(), color)));
		// Delivers RESULT_OK and the picture Uri to the creator as the artist screen's answer.
		shadowOf(activity).receiveResult(artist, Activity.RESULT_OK, result);
		settle(activity);
	}

	/** Long press on a slide, drag it onto another cell and let go. */
	static void drag(Activity activity, View from, View to) {
		// The finger goes down on the slide's image, not on the whole cell, and is held for 1000
		// ms of looper time before moving so the long press starts the drag.
		int[] a = center(from.findViewById(R.id.photo_image_view));
		int[] b = center(to);
		touch(activity, MotionEvent.ACTION_DOWN, a[0], a[1]);
		idle(1000);
		// Moving through the midpoint first gives the drag two steps before it ends over the
		// target cell's centre.
		touch(activity, MotionEvent.ACTION_MOVE, (a[0] + b[0]) / 2, (a[1] + b[1]) / 2);
		touch(activity, MotionEvent.ACTION_MOVE, b[0], b[1]);
		touch(activity, MotionEvent.ACTION_UP, b[0], b[1]);
		settle(activity);
	}

	@Test
	public void newGameFromPictureOpensWithOneSlideAndOffersEngines() throws Exception {
		GameCreatorActivity activity = startNewGame();

		List<View> cells = cells(activity);
		// One slide plus the Add slide cell.
		assertEquals(2, cells.size());
		MutablePhoto photo = photoOf(cells.get(0));
		File image = new File(photo.getImagePath());
		assertTrue(image.isFile());
		assertTrue(new File(photo.getThumbImagePath()).isFile());
		assertEquals(image.getParentFile(), new File(photo.getThumbImagePath()).getParentFile());
		// The picture is stored three folders below the destination folder, with its thumbnail in
		// the same folder as the image.
		assertEquals(new File(SettingsWrapper.DESTINATION_FOLDER), image.getParentFile().getParentFile().getParentFile());
		assertTrue(((GameCreatorGridAdapter.PhotoViewWrapper) cells.get(1).getTag()).isAddPhotoView());
		// A new game opens the engine choice on its own.
		assertTrue(activity.findViewById(R.id.question_view).isShown());
	}

	@Test
	public void addSlideFromArtistThenReorderAndDelete() throws Exception {
		GameCreatorActivity activity = startNewGame();
		// Closes the engine choice so the grid receives taps.
		back(activity); // closes the engine choice
		MutablePhoto first = photoOf(cells(activity).get(0));

		tap(activity, cells(activity).get(1));
		// Peeked and not consumed, so addSlide below finds it pending and does not tap Add slide
		// again.
		Intent artist = shadowOf(activity).peekNextStartedActivityForResult().intent;
		// Builds the artist screen from the creator's intent to check it stays open with those
		// extras.
		Activity artistScreen = Robolectric.buildActivity(it.alvovan.attsa.travelpuz.ArtistActivity.class, artist).setup().get();
		assertFalse(artistScreen.isFinishing());
		addSlide(activity, Color.RED);
		assertEquals(3, cells(activity).size());
		MutablePhoto second = photoOf(cells(activity).get(1));
		// A new slide opens the engine choice too.
		assertTrue(activity.findViewById(R.id.question_view).isShown());
		back(activity);

		// Dropping the second slide on the first moves it to the front; the next drag moves the
		// first slide back.
		drag(activity, cells(activity).get(1), cells(activity).get(0));
		assertSame(second, photoOf(cells(activity).get(0)));
		assertSame(first, photoOf(cells(activity).get(1)));
		// and onto a later cell
		drag(activity, cells(activity).get(0), cells(activity).get(1));
		assertSame(first, photoOf(cells(activity).get(0)));
		assertSame(second, photoOf(cells(activity).get(1)));

		// Edit mode shows each cell's delete button.
		tap(activity, in(activity, R.id.normal_side_layout, R.id.edit_button));
		tap(activity, cells(activity).get(1).findViewById(R.id.delete_button));
		confirm(activity);
		assertEquals(2, cells(activity).size());
		assertSame(first, photoOf(cells(activity).get(0)));
	}

	@Test
	public void nameCoverAndMusicAreSaved() throws Exception {
		GameCreatorActivity activity = startNewGame();
		// Gives the slide a page with content; a game without one asks to discard on home instead
		// of saving (see homeOnUnplayableGameAsksToDiscard).
		makeReadingPage(activity);

		// The game name field is the first EditText found depth-first in the grid.
		EditText name = findEditText(activity.findViewById(R.id.movable_grid));
		name.setText("Rome");

		// The root view's background colour shows the cover, so a changed colour shows that
		// tapping the cover button chose a new cover.
		int colorBefore = ((ColorDrawable) activity.parentView().getBackground()).getColor();
		View cover = in(activity, R.id.normal_side_layout, R.id.cover_button);
		tap(activity, cover);
		int colorAfter = ((ColorDrawable) activity.parentView().getBackground()).getColor();
		assertNotEquals(colorBefore, colorAfter);
		assertNotNull("the cover button shows the new cover", ((ImageView) cover).getDrawable());

		tap(activity, in(activity, R.id.normal_side_layout, R.id.music_button));
		ListView songs = (ListView) activity.findViewById(R.id.music_list_view);
		assertEquals(2, songs.getCount());
		// Picks the second of the two songs; the saved plist must then name that song's file.
		songs.performItemClick(songs.getChildAt(1), 1, 1);
		tap(activity, activity.findViewById(R.id.done_text_view));

		tap(activity, in(activity, R.id.normal_side_layout, R.id.home_button));
		// waitForResult returns the folder of the saved game.
		String path = waitForResult(activity);
		String plist = read(new File(path, "albumModal.plist"));
		assertTrue(plist.contains("<string>Rome</string>"));
		assertTrue(plist.contains("MediaResources/Sounds/c_w_sounds/intro/intro.mp3"));
	}

	@Test
	public void questionPageRecordTraceAndQuestionList() throws Exception {
		GameCreatorActivity activity = startNewGame();
		MutablePhoto photo = photoOf(cells(activity).get(0));
		tap(activity, activity.findViewById(R.id.question_view));
		// Tapping the question engine goes straight to recording the question's audio.
		assertEquals(GameCreatorActivity.State.QUESTION_AUDIO, activity.getCurrentState());

		record(activity, in(activity, R.id.question_audio_layout, R.id.record_question_button));
		MutableQuestion question = photo.getQuestions().get(0);
		assertTrue(new File(question.getQuestionsRecordingPath()).isFile());
		// Finishing the recording moves on to tracing the answer shape.
		assertEquals(GameCreatorActivity.State.QUESTION_SHAPE, activity.getCurrentState());

		traceLoop(activity, activity.findViewById(R.id.background_player_layout));
		View done = in(activity, R.id.trace_answer_side_layout, R.id.trace_done_text_view);
		// Done is enabled once a closed loop has been traced.
		assertTrue(done.isEnabled());
		tap(activity, done);
		assertEquals(GameCreatorActivity.State.PHOTO, activity.getCurrentState());
		// traceLoop sends 40 moves, so a stored shape with more than 10 points shows that the
		// trace was kept.
		assertTrue(question.getPoints().size() > 10);
		assertTrue(new File(question.getShapeImagePath()).isFile());

		ListView list = (ListView) activity.findViewById(R.id.photo_list_of_question);
		assertEquals(1, list.getCount());
		// Tapping a question's row reopens its audio panel.
		tap(activity, list.getChildAt(0));
		assertEquals(GameCreatorActivity.State.QUESTION_AUDIO, activity.getCurrentState());
		// the question's shape shows while its sounds are recorded
		assertEquals(question.getPoints().size(), ((TraceView) activity.findViewById(R.id.background_player_layout)).getShapePoints().size());
		record(activity, in(activity, R.id.question_audio_layout, R.id.full_record_answer_button));
		record(activity, in(activity, R.id.question_audio_layout, R.id.full_record_wrong_button));
		assertTrue(new File(question.getAnswerRecordingPath()).isFile());
		assertTrue(new File(question.getWrongRecordingPath()).isFile());
		View playAnswer = in(activity, R.id.question_audio_layout, R.id.full_play_answer_button);
		assertTrue(playAnswer.isEnabled());
		// The first tap plays the answer; the second tap stops it, and the play type returns to
		// UNDEFINED.
		tap(activity, playAnswer);
		assertEquals(GameCreatorActivity.AudioType.ANSWER, activity.currentPlayType());
		tap(activity, playAnswer);
		assertEquals(GameCreatorActivity.AudioType.UNDEFINED, activity.currentPlayType());
		tap(activity, in(activity, R.id.question_audio_layout, R.id.question_audio_done_text_view));
		assertEquals(GameCreatorActivity.State.PHOTO, activity.getCurrentState());

		tap(activity, in(activity, R.id.photo_side_layout, R.id.photo_add_question_button));
		record(activity, in(activity, R.id.question_audio_layout, R.id.record_question_button));
		traceLoop(activity, activity.findViewById(R.id.background_player_layout));
		// Reuses the Done view found earlier; the trace panel is the same view for the second
		// question.
		tap(activity, done);
		MutableQuestion second = photo.getQuestions().get(1);
		assertEquals(2, list.getCount());

		tap(activity, in(activity, R.id.photo_side_layout, R.id.photo_edit_button));
		// The handle is pressed and moved straight to the second row's height with no wait, so
		// reordering here needs no long press, unlike the grid drag.
		int[] handle = center(list.getChildAt(0).findViewById(R.id.drag_handle));
		int[] below = center(list.getChildAt(1));
		touch(activity, MotionEvent.ACTION_DOWN, handle[0], handle[1]);
		touch(activity, MotionEvent.ACTION_MOVE, handle[0], below[1]);
		touch(activity, MotionEvent.ACTION_UP, handle[0], below[1]);
		settle(activity);
		assertSame(second, photo.getQuestions().get(0));

		// Each removal asks to confirm. After removing the first row twice the list is empty, and
		// removing the last question returns the creator to NORMAL.
		tap(activity, list.getChildAt(0).findViewById(R.id.click_remove));
		confirm(activity);
		tap(activity, list.getChildAt(0).findViewById(R.id.click_remove));
		confirm(activity);
		assertTrue(photo.getQuestions().isEmpty());
		assertEquals(GameCreatorActivity.State.NORMAL, activity.getCurrentState());
	}

	/** A finger tap through the window at a player's pace; the panels' animations then run to their end. */
	static void press(Activity activity, View view) {
		// Unlike tap, this never calls settle: the view animations are not stepped by the helper,
		// and only the main looper runs for 1500 ms after the finger lifts.
		int[] xy = center(view);
		touch(activity, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
		idle(48);
		touch(activity, MotionEvent.ACTION_UP, xy[0], xy[1]);
		idle(1500);
	}

	@Test
	public void slidOutTracePanelLeavesTouchesToTheQuestionPanels() throws Exception {
		GameCreatorActivity activity = startNewGame();
		MutablePhoto photo = photoOf(cells(activity).get(0));
		tap(activity, activity.findViewById(R.id.question_view));
		record(activity, in(activity, R.id.question_audio_layout, R.id.record_question_button));
		traceLoop(activity, activity.findViewById(R.id.background_player_layout));
		// After Done the trace panel slides out; each press below must reach the question panel's
		// views rather than the panel that left.
		press(activity, in(activity, R.id.trace_answer_side_layout, R.id.trace_done_text_view));
		assertEquals(GameCreatorActivity.State.PHOTO, activity.getCurrentState());

		ListView list = (ListView) activity.findViewById(R.id.photo_list_of_question);
		View edit = in(activity, R.id.photo_side_layout, R.id.photo_edit_button);
		press(activity, edit);
		// Edit toggles the question adapter's edit mode on, and the second press turns it off.
		assertTrue("edit reached the question list", ((QuestionArrayAdapter) list.getAdapter()).isEditMode());
		press(activity, edit);
		assertFalse(((QuestionArrayAdapter) list.getAdapter()).isEditMode());

		press(activity, list.getChildAt(0));
		assertEquals(GameCreatorActivity.State.QUESTION_AUDIO, activity.getCurrentState());
		press(activity, in(activity, R.id.question_audio_layout, R.id.question_audio_done_text_view));
		assertEquals("Done reached the question panel", GameCreatorActivity.State.PHOTO, activity.getCurrentState());
		press(activity, in(activity, R.id.photo_side_layout, R.id.photo_add_question_button));
		assertEquals("add question reached its button", 2, photo.getQuestions().size());
		assertEquals(GameCreatorActivity.State.QUESTION_AUDIO, activity.getCurrentState());
	}

	@Test
	public void readingPageNarrationAndSettings() throws Exception {
		GameCreatorActivity activity = startNewGame();
		// Closes the engine choice; the added slide gives the jump-to-page list two entries.
		back(activity);
		addSlide(activity, Color.RED);
		back(activity);
		// Tapping the first slide's image reopens its engine choice.
		tap(activity, cells(activity).get(0).findViewById(R.id.photo_image_view));
		tap(activity, activity.findViewById(R.id.reading_view));
		assertEquals(GameCreatorActivity.State.READING, activity.getCurrentState());
		MutableActivityType reading = photoOf(cells(activity).get(0)).getActivities().get(0);

		record(activity, in(activity, R.id.reading_layout, R.id.read_record_button));
		String first = reading.getQuestionsRecordingPath();
		assertTrue(new File(first).isFile());
		// recording again and leaving mid-way keeps the saved narration
		tap(activity, in(activity, R.id.reading_layout, R.id.read_record_button));
		back(activity);
		assertEquals(GameCreatorActivity.State.NORMAL, activity.getCurrentState());
		assertTrue(new File(first).isFile());
		assertEquals(first, reading.getQuestionsRecordingPath());
		// With the engine chosen, tapping the slide now opens the reading panel directly.
		tap(activity, cells(activity).get(0).findViewById(R.id.photo_image_view));
		assertEquals(GameCreatorActivity.State.READING, activity.getCurrentState());

		tap(activity, in(activity, R.id.reading_layout, R.id.settings_label));
		tap(activity, activity.findViewById(R.id.tap_to_continue_view));
		// The tap on the row toggles the check box; checked, the page no longer moves on by itself
		// after its narration, as asserted below.
		assertTrue(((CheckBox) activity.findViewById(R.id.tap_to_continue_check_box)).isChecked());
		tap(activity, activity.findViewById(R.id.jump_to_page_layout));
		ListView pages = (ListView) activity.findViewById(R.id.pagesListView);
		assertEquals(2, pages.getCount());
		// Choosing the second page stores link index 1.
		tap(activity, pages.getChildAt(1));
		back(activity);
		assertFalse(reading.shouldGoNextAfterQuestionFinishPlaying());
		assertEquals(1, reading.getLinkToPhoto());
	}

	/** Traces a loop on the page and taps the "+" that appears at the shape's top right. */
	static void traceAndAddShape(Activity activity) {
		View trace = activity.findViewById(R.id.background_player_layout);
		traceLoop(activity, trace);
		int[] c = center(trace);
		int r = Math.min(trace.getWidth(), trace.getHeight()) / 4;
		// The plus sits on the traced circle at 45 degrees up and to the right: d = r times the
		// square root of 0.5. E.g. a 600x400 view gives r = 100, d of about 70.7, and a tap at (cx
		// + 70.7, cy - 70.7); screen y grows downwards, so minus is up.
		float d = (float) (r * Math.sqrt(0.5));
		touch(activity, MotionEvent.ACTION_DOWN, c[0] + d, c[1] - d);
		touch(activity, MotionEvent.ACTION_UP, c[0] + d, c[1] - d);
		settle(activity);
	}

	@Test
	public void puzzlePageShapesIntroAndSettings() throws Exception {
		GameCreatorActivity activity = startNewGame();
		tap(activity, activity.findViewById(R.id.puzzle_view));
		assertEquals(GameCreatorActivity.State.PUZZLE, activity.getCurrentState());
		MutableActivityType puzzle = photoOf(cells(activity).get(0)).getActivities().get(0);
		assertTrue(puzzle.isPuzzleMode());

		traceAndAddShape(activity);
		assertEquals(1, puzzle.getShapes().size());
		assertTrue(puzzle.getShapes().get(0).getPoints().size() > 10);

		// drag the piece to where it starts in the game
		MutableShape piece = (MutableShape) puzzle.getShapes().get(0);
		TraceView trace = (TraceView) activity.findViewById(R.id.background_player_layout);
		float scale = trace.getPathScale();
		int[] c = center(trace);
		// The finger is placed at the trace view's centre offset by the piece's translate times
		// the path scale, which is how the test converts model units to pixels.
		float x = c[0] + piece.getTranslate().first * scale, y = c[1] + piece.getTranslate().second * scale;
		float startX = piece.getTranslate().first;
		touch(activity, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 10; i++) {
			// Ten moves of 6 px each carry the piece 60 px to the right.
			touch(activity, MotionEvent.ACTION_MOVE, x + 6 * i, y);
		}
		touch(activity, MotionEvent.ACTION_UP, x + 60, y);
		settle(activity);
		// The translate must grow by 60 px in model units, within 2. E.g. a scale of 1.5 gives an
		// increase of 40.
		assertEquals(startX + 60 / scale, piece.getTranslate().first, 2f);

		record(activity, in(activity, R.id.puzzle_layout, R.id.puzzle_record_button));
		assertTrue(puzzle.hasRecording());

		tap(activity, in(activity, R.id.puzzle_layout, R.id.settings_label));
		tap(activity, activity.findViewById(R.id.free_play_view));
		tap(activity, activity.findViewById(R.id.easy_mode_view));
		tap(activity, activity.findViewById(R.id.radio_button_2d));
		back(activity);
		assertTrue(puzzle.isFunMode());
		assertTrue(puzzle.isEasyMode());
		assertEquals(ActivityType.PuzzleStyle.STYLE_FLAT, puzzle.getPuzzleStyle());
		// With a shape, a recording and settings chosen, the slide counts as ready.
		assertTrue(photoOf(cells(activity).get(0)).isReady());

		// the piece's button at its top right opens its editor: delete it
		float d = (float) (Math.min(trace.getWidth(), trace.getHeight()) / 4 * Math.sqrt(0.5));
		x = c[0] + d + piece.getTranslate().first * scale;
		y = c[1] - d + piece.getTranslate().second * scale;
		touch(activity, MotionEvent.ACTION_DOWN, x, y);
		touch(activity, MotionEvent.ACTION_UP, x, y);
		settle(activity);
		tap(activity, activity.findViewById(R.id.delete_shape_button));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(activity);
		assertTrue(puzzle.getShapes().isEmpty());
	}

	@Test
	public void soundboardPageShapeSoundAndSettings() throws Exception {
		GameCreatorActivity activity = startNewGame();
		tap(activity, activity.findViewById(R.id.soundboard_view));
		assertEquals(GameCreatorActivity.State.SOUNDBOARD, activity.getCurrentState());
		MutableActivityType board = photoOf(cells(activity).get(0)).getActivities().get(0);

		traceAndAddShape(activity);
		assertEquals(1, board.getShapes().size());
		View recordShape = activity.findViewById(R.id.record_button);
		// Adding a shape opens its popover with a record button.
		assertTrue("the new shape's popover opens", recordShape.isShown());
		tap(activity, activity.findViewById(R.id.jump_to_page_layout));
		// Links the shape to page 0, the only page. The note dialog is dismissed, and the link is
		// still stored.
		tap(activity, ((ListView) activity.findViewById(R.id.pagesListView)).getChildAt(0));
		ShadowDialog.getLatestDialog().dismiss(); // the note: the linked page has no activity yet
		assertEquals(0, board.getShapes().get(0).getLinkedPhoto());
		record(activity, recordShape);
		assertTrue(new File(board.getShapes().get(0).getFilePathFirstRecording()).isFile());
		// A shape with a recorded sound is enough for the board to count as completed.
		assertTrue(board.isCompleted());

		tap(activity, in(activity, R.id.soundboard_layout, R.id.settings_label));
		tap(activity, activity.findViewById(R.id.sound_fun_mode_view));
		back(activity);
		// After toggling fun mode the two sound modes must differ, so they are never both set or
		// both clear.
		assertNotEquals(board.isSoundFunMode(), board.isSoundFlatMode());
	}

	@Test
	public void playButtonSavesAndOpensThePreview() throws Exception {
		GameCreatorActivity activity = startNewGame();
		makeReadingPage(activity);
		View play = in(activity, R.id.normal_side_layout, R.id.play_button);
		assertTrue(play.isEnabled());
		tap(activity, play);

		Intent started = null;
		// Saving runs before the preview starts; settle waits for background work, and up to 50
		// rounds are allowed for the start to appear.
		for (int i = 0; i < 50 && started == null; i++) {
			settle(activity);
			started = shadowOf(activity).getNextStartedActivity();
		}
		assertNotNull(started);
		assertEquals(it.alvovan.attsa.travelpuz.StandalonePlayGameActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("PREVIEW_MODE", false));
		String path = started.getStringExtra("GAME_PATH");
		assertTrue(new File(path, "albumModal.plist").isFile());
		// The saved game must already be loaded in the repository when the preview opens.
		assertTrue(Repository.getInstance().getItem(path).isLoaded());

		Activity preview = Robolectric.buildActivity(it.alvovan.attsa.travelpuz.StandalonePlayGameActivity.class, started).setup().get();
		// The page counter may appear after setup; "1/1" shows that the preview opened the game's
		// one page.
		for (int i = 0; i < 20 && !"1/1".equals(pageText(preview)); i++) {
			settle(preview);
		}
		assertEquals("1/1", pageText(preview));
	}

	static String pageText(Activity player) {
		android.widget.TextView counter = (android.widget.TextView) player.findViewById(R.id.page_text_view);
		// Returns null while the counter is not in the layout, so the waiting loop keeps settling
		// instead of throwing.
		return counter == null ? null : counter.getText().toString();
	}

	@Test
	public void homeOnUnplayableGameAsksToDiscard() throws Exception {
		GameCreatorActivity activity = startNewGame();
		back(activity);
		// The slide has no page content, so home asks to discard and the creator does not finish
		// until that is confirmed.
		tap(activity, in(activity, R.id.normal_side_layout, R.id.home_button));
		assertFalse(activity.isFinishing());
		confirm(activity);
		assertTrue(activity.isFinishing());
		// Discarding finishes with RESULT_CANCELED and no saved game path.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void savedGameLoadsBackForEditingWithSamePagesShapesAndLinks() throws Exception {
		GameCreatorActivity activity = startNewGame();
		back(activity);
		// The new second slide opens its engine choice, and the puzzle engine is chosen on it
		// directly.
		addSlide(activity, Color.RED);
		tap(activity, activity.findViewById(R.id.puzzle_view));
		traceAndAddShape(activity);
		back(activity);
		tap(activity, cells(activity).get(0).findViewById(R.id.photo_image_view));
		MutableActivityType reading = makeReadingPage(activity);
		// The link is set on the model directly, pointing the reading page at the puzzle slide.
		reading.setLinkToOtherPhoto(1);
		// Shape points are kept as plain numbers so they can be compared after the game is loaded
		// again.
		List<Float> shapePoints = coordinates(photoOf(cells(activity).get(1)).getActivities().get(0).getShapes().get(0).getPoints());
		int cover = ((ColorDrawable) activity.parentView().getBackground()).getColor();
		tap(activity, in(activity, R.id.normal_side_layout, R.id.home_button));
		String path = waitForResult(activity);

		Intent edit = new Intent(app(), it.alvovan.attsa.travelpuz.GameCreatorActivity.class);
		// An edit intent carries the saved folder in GAME_TO_EDIT and has no picture Uri.
		edit.putExtra(GameCreatorActivity.GAME_TO_EDIT, path);
		GameCreatorActivity editor = start(edit);
		// Loading may finish after setup, so the test settles until all three cells, two slides
		// plus Add slide, appear, for up to 50 rounds.
		for (int i = 0; i < 50 && cells(editor).size() < 3; i++) {
			settle(editor);
		}
		List<View> cells = cells(editor);
		assertEquals(3, cells.size());
		assertEquals(cover, ((ColorDrawable) editor.parentView().getBackground()).getColor());
		MutablePhoto first = photoOf(cells.get(0));
		MutablePhoto second = photoOf(cells.get(1));
		assertEquals(Photo.EngineType.READING_ENGINE, first.getEngineType());
		assertEquals(1, first.getActivities().get(0).getLinkToPhoto());
		assertEquals(Photo.EngineType.PUZZLE_ENGINE, second.getEngineType());
		assertEquals(1, second.getActivities().get(0).getShapes().size());
		assertEquals(shapePoints, coordinates(second.getActivities().get(0).getShapes().get(0).getPoints()));

		findEditText(editor.findViewById(R.id.movable_grid)).setText("Edited");
		tap(editor, in(editor, R.id.normal_side_layout, R.id.home_button));
		// Saving an edited game answers with the same folder, and its plist is rewritten with the
		// new name.
		assertEquals(path, waitForResult(editor));
		assertTrue(read(new File(path, "albumModal.plist")).contains("<string>Edited</string>"));
	}

	static List<Float> coordinates(List<com.alvovan.lib.repository.model.Point> points) {
		// Flattens the points to x0, y0, x1, y1, and so on, so List.equals compares them by value
		// without relying on Point's own equality.
		List<Float> out = new ArrayList<Float>();
		for (com.alvovan.lib.repository.model.Point p : points) {
			out.add(p.getX());
			out.add(p.getY());
		}
		return out;
	}

	@Test
	public void movingAndDeletingSlidesKeepsPageLinks() throws Exception {
		GameCreatorActivity activity = startNewGame();
		back(activity);
		addSlide(activity, Color.RED);
		back(activity);
		addSlide(activity, Color.GREEN);
		back(activity);
		// The third slide is the link target; the reading page on the first slide points at it.
		MutablePhoto target = photoOf(cells(activity).get(2));
		tap(activity, cells(activity).get(0).findViewById(R.id.photo_image_view));
		MutableActivityType reading = makeReadingPage(activity);
		reading.setLinkToOtherPhoto(2);

		// Moving the target to the front changes its index from 2 to 0, and the reading page's
		// link follows it.
		drag(activity, cells(activity).get(2), cells(activity).get(0));
		assertSame(target, photoOf(cells(activity).get(0)));
		assertEquals(0, reading.getLinkToPhoto());

		tap(activity, in(activity, R.id.normal_side_layout, R.id.edit_button));
		// After the drag the order is target, reading slide, red slide; deleting the red slide at
		// index 2 leaves the link at 0.
		tap(activity, cells(activity).get(2).findViewById(R.id.delete_button));
		confirm(activity);
		assertEquals(0, reading.getLinkToPhoto());
		// Deleting the target itself clears the link to -1.
		tap(activity, cells(activity).get(0).findViewById(R.id.delete_button));
		confirm(activity);
		assertEquals(-1, reading.getLinkToPhoto());
	}

	static EditText findEditText(View view) {
		// Depth-first, returning the first EditText in child order, or null if the subtree has
		// none.
		if (view instanceof EditText) return (EditText) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText e = findEditText(((ViewGroup) view).getChildAt(i));
				if (e != null) return e;
			}
		}
		return null;
	}

	static String waitForResult(Activity activity) {
		// Settles up to 100 rounds until the creator finishes, since saving may take several
		// rounds.
		for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
			settle(activity);
		}
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// A successful save answers RESULT_OK with the game folder under POPULATE_GAME_KEY.
		return shadowOf(activity).getResultIntent().getStringExtra("POPULATE_GAME_KEY");
	}

	static String read(File file) throws Exception {
		// Reads the whole file as UTF-8 text, used here for the saved plist.
		return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
