/*
 * Drives ArtistActivity under Robolectric on a 1024x768 landscape configuration with native
 * graphics, against a server that StandInServerRule sets up anew for each test. Each test starts
 * the screen either as the game creator does (startFromCreator, with the guide already marked
 * seen) or from the intent a deep link produces (deepLink, then start). It then works the screen
 * through view clicks, touch events sent to the topmost child of mStickerView, and results handed
 * back with receiveResult. waitFor waits for background work by polling a condition while draining
 * the main looper. setUp resets the singletons before every test, so packs loaded by an earlier
 * test do not carry over.
 */
package com.alvovan.lib.artist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.ImageFromWebActivity;
import com.alvovan.lib.common.Params;
import com.alvovan.lib.managers.DeepLinksManager;
import com.alvovan.lib.server.OnlineTestBase;
import com.alvovan.lib.server.StandInServerRule;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.viewpagerindicator.GuideActivity;

import it.alvovan.attsa.travelpuz.ArtistActivity;
import it.alvovan.attsa.travelpuz.GameCreatorActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The artist screen's jobs, each from the screen as the game creator or a deep link starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArtistScreenTest {

	/**
	 * Each test gets its own server; addPack, setReachable and the request checks all reach it
	 * through server.get().
	 */
	@Rule
	public StandInServerRule server = new StandInServerRule();

	private Context app;

	@Before
	public void setUp() {
		// The application context whose preferences and strings the helpers and assertions read.
		app = RuntimeEnvironment.getApplication();
		// a new process: no sticker packs in memory yet, none opened
		OnlineTestBase.resetSingletons();
	}

	// ------------------------------------------------------------------ helpers

	private void guideSeen(boolean seen) {
		// commit writes synchronously, so the flag is stored before the activity is built right
		// after. With true the guide does not open by itself, which leaves getNextStartedActivity
		// free for the intents the tests look for.
		app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
				.putBoolean("isArtistGuideOpened", seen).commit();
	}

	/** As GameCreatorActivity.openArtistActivity starts it: for a result, not a new game. */
	private ArtistActivity startFromCreator() {
		// EXTRA_NEW_GAME false makes Done hand the picture back as the activity result instead of
		// starting GameCreatorActivity, as doneSendsThePictureToTheCreatorAndBackAsksToDiscard
		// checks both ways.
		guideSeen(true);
		return start(new Intent(app, ArtistActivity.class).putExtra(ArtistActivity.EXTRA_NEW_GAME, false));
	}

	private ArtistActivity start(Intent intent) {
		// setup runs create, start, post-create, resume and visible, so the layout and its buttons
		// exist before the first click.
		ArtistActivity activity = Robolectric.buildActivity(ArtistActivity.class, intent).setup().get();
		// Runs what the start-up posted to the main looper before the test looks at the views.
		idle();
		return activity;
	}

	/** Hands a deep link to the program from a screen of it and starts what it starts. */
	private Intent deepLink(String url) {
		// A bare FragmentActivity receives the link; the assertion fails the test if handleLink
		// returns false, meaning the link was not recognised.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		assertTrue(DeepLinksManager.getInstance().handleLink(host, url));
		// The caller builds the next screen from this intent, e.g. ArtistActivity for a web_search
		// or creation_pack link.
		return shadowOf(host).getNextStartedActivity();
	}

	private static void idle() {
		// Callbacks posted from background threads wait on the main looper and only run when a
		// test idles it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// The limit is 30 seconds of wall clock rather than looper time, because the awaited work
		// runs on real background threads.
		long end = System.currentTimeMillis() + 30000;
		// Each round sleeps 20 ms so those threads can progress, then idles the main looper so
		// their posted callbacks run before the condition is checked again; an exception from the
		// condition ends the test.
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
	}

	/**
	 * Keeps only StickerImage children, in drawing order, so the sensor view is skipped; index 0
	 * is the lowest sticker.
	 */
	private static List<StickerImage> stickers(ViewGroup group) {
		List<StickerImage> list = new ArrayList<StickerImage>();
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof StickerImage) {
				list.add((StickerImage) group.getChildAt(i));
			}
		}
		return list;
	}

	private static View sensor(ArtistActivity a) {
		// The last child lies above every sticker and receives the touches; touch and twoFingers
		// dispatch to it rather than to a sticker.
		return a.mStickerView.getChildAt(a.mStickerView.getChildCount() - 1);
	}

	/**
	 * One down time is shared by every event of a gesture. touch sets it on ACTION_DOWN, and later
	 * touch and twoFingers calls reuse it, so a gesture must begin with a touch DOWN.
	 */
	private long downTime;

	private void touch(ArtistActivity a, int action, float x, float y) {
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = SystemClock.uptimeMillis();
		}
		// A single-pointer event stamped with the current uptime, with no meta state.
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		sensor(a).dispatchTouchEvent(e);
		e.recycle();
	}

	private void twoFingers(ArtistActivity a, int action, float x0, float y0, float x1, float y1) {
		// The first pointer keeps the default id 0, the same id as the single-finger DOWN that
		// came before it, and the second gets id 1.
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		props[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[0].x = x0;
		coords[0].y = y0;
		coords[1].x = x1;
		coords[1].y = y1;
		// Callers put the pointer index into the action for POINTER_DOWN and POINTER_UP, e.g.
		// index 1 shifted by ACTION_POINTER_INDEX_SHIFT. The precisions are 1 and the remaining
		// fields are 0.
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		sensor(a).dispatchTouchEvent(e);
		e.recycle();
	}

	/** A tap well after the last one, so that it is no double tap. */
	private void tap(ArtistActivity a, float x, float y) {
		// Moves the looper clock 400 ms ahead before the down, so the previous tap's window is
		// over.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		quickTap(a, x, y);
	}

	private void quickTap(ArtistActivity a, float x, float y) {
		touch(a, MotionEvent.ACTION_DOWN, x, y);
		// The 20 ms between down and up keeps this a short press rather than a long press or a
		// drag.
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		touch(a, MotionEvent.ACTION_UP, x, y);
	}

	private static File picture(String name, int width, int height) throws Exception {
		// A solid red JPEG of the requested size in the cache directory; the size sets the
		// sticker's shape, e.g. 300x200 for a wide one and 40x40 for a small square.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(Color.RED);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** A photo picked from the gallery becomes a movable sticker. */
	private StickerImage addPhoto(ArtistActivity a, int width, int height) throws Exception {
		// The gallery button must start an ACTION_PICK intent. The result goes back against that
		// same intent, so its request code matches the one the activity expects.
		a.findViewById(R.id.artist_gallery).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		int before = stickers(a.mStickerView).size();
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture("photo" + before + ".jpg", width, height))));
		List<StickerImage> list = stickers(a.mStickerView);
		// Exactly one sticker must be added; the last StickerImage child is the new, topmost one.
		assertEquals(before + 1, list.size());
		return list.get(list.size() - 1);
	}

	/** A pack of the stand-in server with one sticker of each given type. */
	private void addPack(int pk, int... types) {
		// Builds one pack's JSON: pk, thumbnail, and a stickers array whose entries each carry a
		// thumbnail, an image and a type. For example, addPack(9, 0, 1) makes two stickers, of
		// types 0 and 1.
		JsonObject pack = new JsonObject();
		pack.addProperty("pk", pk);
		pack.addProperty("thumbnail", "http://www.kidsapp.example/store/stickers/" + pk + "/thumb.png");
		JsonArray list = new JsonArray();
		for (int type : types) {
			JsonObject sticker = new JsonObject();
			sticker.addProperty("thumbnail", "http://www.kidsapp.example/store/stickers/" + pk + "/t" + type + ".png");
			sticker.addProperty("image", "http://www.kidsapp.example/store/stickers/" + pk + "/" + type + ".png");
			sticker.addProperty("type", type);
			list.add(sticker);
		}
		pack.add("stickers", list);
		// Inserted at index 0 so this pack is listed first, which is why the tests pick position
		// 0.
		server.get().stickerPacks.add(0, pack);
	}

	/** Adds a text sticker, taps Done and says yes to the question. */
	private void doneWithAText(ArtistActivity a) {
		// Done on a screen that holds a sticker asks a question in a dialog. The first idle lets
		// the dialog show; the second lets the work after the answer run.
		a.findViewById(R.id.artist_text).performClick();
		a.findViewById(R.id.artist_done).performClick();
		idle();
		latestDialog().findViewById(R.id.positiveBtn).performClick();
		idle();
	}

	private static Dialog latestDialog() {
		// Robolectric's record of the dialog shown last; each new dialog replaces it, so callers
		// read it right after the click that opens one.
		return ShadowDialog.getLatestDialog();
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void stickerPacksComeFromTheServerAndAStickerIsAddedAsItsTypeSays() throws Exception {
		// Pack 9 has one sticker of type 0 and one of type 1. The list then holds two packs: this
		// one and the one the server already lists.
		addPack(9, 0, 1);

		final ArtistActivity a = startFromCreator();
		a.findViewById(R.id.artist_stickers).performClick();
		idle();
		final ListView packs = (ListView) a.findViewById(R.id.stickerPackList);
		// The packs arrive from a background request, so the test polls until the adapter holds
		// both.
		waitFor(() -> packs.getAdapter() != null && packs.getAdapter().getCount() == 2);

		// Position 0 is pack 9, because addPack inserts at the front.
		packs.performItemClick(null, 0, 0);
		idle();
		final GridView grid = (GridView) a.findViewById(R.id.stickerPackGridView);
		// One grid cell for each of pack 9's two stickers.
		assertEquals(2, grid.getAdapter().getCount());

		grid.performItemClick(null, 0, 0);
		// The type 0 sticker is added to mStickerView as a sprite once its image has downloaded.
		waitFor(() -> stickers(a.mStickerView).size() == 1);
		assertEquals(StickerImage.TYPE_SPRITE, stickers(a.mStickerView).get(0).getStickerType());

		grid.performItemClick(null, 1, 1);
		// The type 1 sticker is placed in mArtistView as a background instead.
		waitFor(() -> stickers(a.mArtistView).size() == 1);
		assertEquals(StickerImage.TYPE_BACKGROUND, stickers(a.mArtistView).get(0).getStickerType());

		// the panel closes and opens again on the last pack
		a.findViewById(R.id.artist_stickers).performClick();
		// The second click closes the panel, so its grid is gone.
		idle();
		assertNull(a.findViewById(R.id.stickerPackGridView));
		a.findViewById(R.id.artist_stickers).performClick();
		// The third click reopens the panel, and the test waits for the grid rather than the pack
		// list, because the panel comes back on the pack opened last.
		waitFor(() -> a.findViewById(R.id.stickerPackGridView) != null);
	}

	@Test
	public void stickerPanelClosesWithTheConnectionError() throws Exception {
		final ArtistActivity a = startFromCreator();
		// The server is made unreachable only after the screen starts, so only the pack request
		// fails.
		server.get().setReachable(false);
		a.findViewById(R.id.artist_stickers).performClick();
		waitFor(() -> app.getString(R.string.connectionError).equals(ShadowToast.getTextOfLatestToast()));
		idle();
		// After the connectionError toast and an idle, the pack list is gone, meaning the panel
		// has closed.
		assertNull(a.findViewById(R.id.stickerPackList));
	}

	@Test
	public void stickerPacksThatArriveAfterTheScreenIsLeftAreDropped() throws Exception {
		guideSeen(true);
		ActivityController<ArtistActivity> controller = Robolectric.buildActivity(ArtistActivity.class,
				new Intent(app, ArtistActivity.class).putExtra(ArtistActivity.EXTRA_NEW_GAME, false)).setup();
		controller.get().findViewById(R.id.artist_stickers).performClick();
		controller.get().getSupportFragmentManager().executePendingTransactions();   // the panel asks for the packs
		// The screen is destroyed before the pack request has been answered.
		controller.pause().stop().destroy();
		// Waits until the request has reached the server, then 500 ms and an idle so the answer is
		// delivered after the destroy. No assertion follows; the test passes as long as that
		// delivery throws nothing.
		waitFor(() -> !server.get().requests("www.kidsapp.example/store/api/stickers").isEmpty());
		Thread.sleep(500);
		idle();
	}

	@Test
	public void stickerGesturesMoveZoomBringToFrontMenuAndFlingAway() throws Exception {
		ArtistActivity a = startFromCreator();
		// The second photo, added last, lies above the first. It sits at childCount - 2 because
		// the sensor view always stays last.
		StickerImage big = addPhoto(a, 300, 200);
		StickerImage small = addPhoto(a, 40, 40);
		assertSame(small, a.mStickerView.getChildAt(a.mStickerView.getChildCount() - 2));

		// drag
		RectF r = new RectF(big.getmRectF());
		// A point inside big, 15 px in from its left edge and at its vertical centre.
		float x = r.left + 15, y = r.centerY();
		touch(a, MotionEvent.ACTION_DOWN, x, y);
		touch(a, MotionEvent.ACTION_MOVE, x + 10, y + 5);
		touch(a, MotionEvent.ACTION_MOVE, x + 40, y + 20);
		// Time passes before the up, so the drag ends with no speed and is not taken as a fling
		// like the one at the end of this test.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		touch(a, MotionEvent.ACTION_UP, x + 40, y + 20);
		idle();
		RectF moved = big.getmRectF();
		// The centre follows the finger: +40 in x and +20 in y, within 2 px.
		assertEquals(r.centerX() + 40, moved.centerX(), 2);
		assertEquals(r.centerY() + 20, moved.centerY(), 2);

		// pinch: both fingers on the sticker, spread apart: it grows
		float w = moved.width();
		float cx = moved.centerX(), cy = moved.centerY();
		// The first finger goes down 30 px right of the centre and the second 90 px right of it.
		// They move to 10 and 130, so the gap grows from 60 to 120, and the width must end up
		// above 1.5 times its old value.
		touch(a, MotionEvent.ACTION_DOWN, cx + 30, cy);
		twoFingers(a, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx + 30, cy, cx + 90, cy);
		twoFingers(a, MotionEvent.ACTION_MOVE, cx + 10, cy, cx + 130, cy);
		twoFingers(a, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx + 10, cy, cx + 130, cy);
		touch(a, MotionEvent.ACTION_UP, cx + 10, cy);
		idle();
		assertTrue(big.getmRectF().width() > w * 1.5);

		// a tap on the lower sticker brings it to the front
		RectF b = big.getmRectF();
		// big is now the lower sticker; it is tapped near its left edge.
		tap(a, b.left + 10, b.centerY());
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		// After the wait, big sits at childCount - 2, directly under the sensor view and above
		// small.
		assertSame(big, a.mStickerView.getChildAt(a.mStickerView.getChildCount() - 2));

		// double tap opens its menu; Remove takes it away
		b = big.getmRectF();
		// This tap and the quickTap 80 ms later form a double tap, because tap's 400 ms idle comes
		// before the first tap, not between the two.
		tap(a, b.left + 10, b.centerY());
		ShadowLooper.idleMainLooper(80, TimeUnit.MILLISECONDS);
		quickTap(a, b.left + 10, b.centerY());
		idle();
		Dialog menu = latestDialog();
		// The image menu is recognised by its flip button.
		assertNotNull(menu.findViewById(R.id.dialog_image_menu_btnFlip));
		menu.findViewById(R.id.dialog_image_menu_btnRemove).performClick();
		assertFalse(stickers(a.mStickerView).contains(big));

		// a fast fling throws the other one away
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		RectF s = small.getmRectF();
		touch(a, MotionEvent.ACTION_DOWN, s.centerX(), s.centerY());
		// Four moves of 100 px, 5 ms apart, cover 400 px in about 20 ms. The up at that speed
		// throws small off the screen.
		for (int i = 1; i <= 4; i++) {
			ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);
			touch(a, MotionEvent.ACTION_MOVE, s.centerX() + 100 * i, s.centerY());
		}
		touch(a, MotionEvent.ACTION_UP, s.centerX() + 400, s.centerY());
		assertTrue(stickers(a.mStickerView).isEmpty());
	}

	@Test
	public void textStickerIsEditedColouredGivenAFontAndThrownAway() throws Exception {
		ArtistActivity a = startFromCreator();
		a.findViewById(R.id.artist_text).performClick();
		StickerImage text = stickers(a.mStickerView).get(0);
		assertEquals(StickerImage.TYPE_TEXT, text.getStickerType());
		// The bitmap width while the text is empty, kept to compare with once the text is set.
		int emptyWidth = text.getmBitmap().getWidth();

		RectF r = text.getmRectF();
		// A single tap on the text sticker opens its text dialog, whose field starts empty.
		tap(a, r.centerX(), r.centerY());
		idle();
		Dialog dialog = latestDialog();
		EditText edit = (EditText) dialog.findViewById(R.id.dialog_text_editText);
		assertEquals("", edit.getText().toString());
		edit.setText("Hello there, artists of the world");
		dialog.findViewById(R.id.dialog_text_btn_color).performClick();
		idle();
		Dialog colors = latestDialog();
		// Choosing red applies the text set above, so the bitmap widens, and the colour dialog
		// closes.
		colors.findViewById(R.id.dialog_text_color_red).performClick();
		idle();
		assertTrue(text.getmBitmap().getWidth() > emptyWidth);
		assertFalse(colors.isShowing());

		tap(a, text.getmRectF().centerX(), text.getmRectF().centerY());
		idle();
		latestDialog().findViewById(R.id.dialog_text_btn_font).performClick();
		idle();
		ListView fonts = (ListView) latestDialog().findViewById(R.id.dialog_text_font_list_view);
		// Six fonts are listed. Choosing position 2 redraws the sticker into a new bitmap object
		// rather than reusing the old one.
		assertEquals(6, fonts.getAdapter().getCount());
		Bitmap before = text.getmBitmap();
		fonts.performItemClick(null, 2, 2);
		assertNotSame(before, text.getmBitmap());
		latestDialog().dismiss();

		tap(a, text.getmRectF().centerX(), text.getmRectF().centerY());
		idle();
		// The text dialog's trash button removes the sticker.
		latestDialog().findViewById(R.id.dialog_text_btn_trash).performClick();
		assertTrue(stickers(a.mStickerView).isEmpty());
	}

	@Test
	public void cameraAndGalleryPicturesBecomeStickersAndAnUnreadableOneGivesTheToast() throws Exception {
		ArtistActivity a = startFromCreator();
		a.findViewById(R.id.artist_camera).performClick();
		Intent camera = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The capture intent names its output file in EXTRA_OUTPUT. The test moves a real JPEG
		// there and returns RESULT_OK with no data, so the screen must read the file itself.
		File output = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertTrue(picture("shot.jpg", 320, 240).renameTo(output));
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(1, stickers(a.mStickerView).size());

		a.findViewById(R.id.artist_camera).performClick();
		camera = shadowOf(a).getNextStartedActivity();
		// The same output path now holds bytes that are not an image. Loading fails with the
		// toast, and the sticker count stays at 1.
		FileOutputStream out = new FileOutputStream(output);
		out.write("not a picture".getBytes());
		out.close();
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals("Some error was occurred while loading image", ShadowToast.getTextOfLatestToast());
		assertEquals(1, stickers(a.mStickerView).size());

		// addPhoto checks the gallery path itself, raising the count to 2.
		addPhoto(a, 200, 150);
	}

	@Test
	public void webSearchFromADeepLinkPagesThroughResultsAndThePickBecomesASticker() throws Exception {
		// The web_search link carries the search term. It leads to ArtistActivity, which starts
		// the web search on its own, passing the term as ARTIST_SEARCH_KEY.
		Intent artistIntent = deepLink("it.alvovan://web_search/cats");
		assertEquals(ArtistActivity.class.getName(), artistIntent.getComponent().getClassName());
		guideSeen(true);
		ArtistActivity a = start(artistIntent);
		Intent searchIntent = shadowOf(a).getNextStartedActivity();
		assertEquals("cats", searchIntent.getStringExtra("ARTIST_SEARCH_KEY"));

		final ImageFromWebActivity search = Robolectric.buildActivity(ImageFromWebActivity.class, searchIntent).setup().get();
		final GridView grid = (GridView) search.findViewById(R.id.gridview);
		// At least 40 results means two pages of 20. The request with offset=20 shows that the
		// second page was fetched after the first.
		waitFor(() -> grid.getAdapter().getCount() >= 40);
		assertTrue(server.get().requests.toString().contains("/images/search?q=cats&offset=20"));

		// Picking a result finishes the search screen with RESULT_OK. The path in the extra "data"
		// is a file that decodes as a bitmap.
		shadowOf(grid).performItemClick(3);
		waitFor(() -> search.isFinishing());
		Intent result = shadowOf(search).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		String path = result.getStringExtra("data");
		assertNotNull(BitmapFactory.decodeFile(path));

		// Handing that intent back to the artist screen adds one sticker.
		shadowOf(a).receiveResult(searchIntent, Activity.RESULT_OK, result);
		assertEquals(1, stickers(a.mStickerView).size());

		// typed text, then back: nothing returned
		ImageFromWebActivity again = Robolectric.buildActivity(ImageFromWebActivity.class,
				new Intent(app, ImageFromWebActivity.class)).setup().get();
		EditText text = (EditText) again.findViewById(R.id.search_edit_text);
		text.setText("dogs");
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		final GridView grid2 = (GridView) again.findViewById(R.id.gridview);
		waitFor(() -> grid2.getAdapter().getCount() >= 20);
		// Back after results finishes the screen with RESULT_CANCELED, so nothing is returned.
		again.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
	}

	@Test
	public void shareSendsAScreenshotOfTheDrawingToTheChooser() throws Exception {
		// Gives any media the screen's players load a 100 ms duration and no preparation delay.
		// ShadowMediaPlayer needs media info for a source before it can prepare it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ArtistActivity a = startFromCreator();
		a.findViewById(R.id.artist_text).performClick();
		a.findViewById(R.id.artist_share_picture).performClick();
		// 1100 ms of looper time lets the delayed share step run before the chooser intent is
		// read.
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
		Bitmap shot = BitmapFactory.decodeFile(image.getPath());
		// The decoded screenshot is exactly as wide as mPicFrame.
		assertEquals(a.mPicFrame.getWidth(), shot.getWidth());
	}

	@Test
	public void guideShowsOnceByItselfAndHelpOpensIt() throws Exception {
		// With the flag false, the guide opens by itself within 1.6 s of the start, with type
		// TYPE_ARTIST.
		guideSeen(false);
		Intent creator = new Intent(app, ArtistActivity.class).putExtra(ArtistActivity.EXTRA_NEW_GAME, false);
		ArtistActivity first = start(creator);
		ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
		Intent guide = shadowOf(first).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
		assertEquals(GuideActivity.GuideType.TYPE_ARTIST, guide.getSerializableExtra("guideType"));
		GuideActivity shown = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
		shown.findViewById(R.id.doneButton).performClick();
		// The guide's Done button finishes it.
		assertTrue(shown.isFinishing());

		ArtistActivity second = start(creator);
		ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
		// On the second start nothing has been started after the same wait, so the first showing
		// left the flag set.
		assertNull(shadowOf(second).getNextStartedActivity());
		// Help opens the guide even when it has already been seen.
		second.findViewById(R.id.artist_help).performClick();
		idle();
		assertEquals(GuideActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void doneSendsThePictureToTheCreatorAndBackAsksToDiscard() throws Exception {
		ArtistActivity a = startFromCreator();
		doneWithAText(a);
		// Done from the creator finishes with RESULT_OK. The result's data is a file path, and
		// decoding only its bounds gives 2048 x 1536.
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(shadowOf(a).getResultIntent().getData().getPath(), bounds);
		assertEquals(2048, bounds.outWidth);
		assertEquals(1536, bounds.outHeight);

		// a new game from a creation pack link: the pack opens, and the picture starts the game creator
		addPack(11, 0);
		Intent link = deepLink("it.alvovan://creation_pack/11");
		// The creation_pack link for pack 11 starts the screen with EXTRA_NEW_GAME true.
		assertTrue(link.getBooleanExtra(ArtistActivity.EXTRA_NEW_GAME, false));
		final ArtistActivity n = start(link);
		// The screen opens the link's pack by itself, and its grid appears once the packs arrive.
		waitFor(() -> n.findViewById(R.id.stickerPackGridView) != null);
		((GridView) n.findViewById(R.id.stickerPackGridView)).performItemClick(null, 0, 0);
		waitFor(() -> stickers(n.mStickerView).size() == 1);
		doneWithAText(n);
		// With EXTRA_NEW_GAME true, Done starts GameCreatorActivity with the saved picture's file
		// as its data, then finishes.
		Intent creator = shadowOf(n).getNextStartedActivity();
		assertEquals(GameCreatorActivity.class.getName(), creator.getComponent().getClassName());
		assertTrue(new File(creator.getData().getPath()).exists());
		assertTrue(n.isFinishing());

		ArtistActivity b = startFromCreator();
		b.findViewById(R.id.artist_text).performClick();
		// Back with a sticker on screen asks first instead of finishing; answering yes then
		// finishes with RESULT_CANCELED.
		b.onBackPressed();
		idle();
		assertFalse(b.isFinishing());
		latestDialog().findViewById(R.id.positiveBtn).performClick();
		assertTrue(b.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
	}

	@Test
	public void aPictureThatCannotBeSavedStaysOnTheScreen() throws Exception {
		// a folder where the picture's file goes, as on a full or read-only card: the save fails
		assertTrue(new File(Environment.getExternalStorageDirectory(), Params.ALVOVAN_TEMP_FOLDER_NAME + "/artist.jpg").mkdirs());
		// The save at Done fails because a folder stands where the file should go.
		ArtistActivity a = startFromCreator();
		doneWithAText(a);
		// The screen stays open, mStickerView is still inside artist_pic_frame with its sticker,
		// and the progress cover is hidden again.
		assertFalse(a.isFinishing());
		assertSame(a.findViewById(R.id.artist_pic_frame), a.mStickerView.getParent());
		assertEquals(1, stickers(a.mStickerView).size());
		assertEquals(View.GONE, a.findViewById(R.id.artistProgressCoverLayout).getVisibility());
	}
}
