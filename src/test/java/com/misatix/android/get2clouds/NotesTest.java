/*
 * Robolectric tests that drive the note editors the way a user does and then check what they save.
 * Text, drawing, photo and event notes are opened from the home screen, and text notes also from a
 * chat. The static helpers chain the screens together. next takes the activity a caller started
 * for a result and builds it from the same intent, and giveBack hands the finished screen's result
 * code and intent back to the caller. waitFinished spins the main looper while a save runs on its
 * own thread. After each save the stored row is read back through DataAdapter, together with the
 * rendered result and preview images, and checked by pixel colour and hue.
 */
package com.misatix.android.get2clouds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The notes: text, drawing and photo notes on their sheets, made from home and from a chat. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotesTest {

	/**
	 * Home screen built fresh by start before every test; most tests begin by clicking one of its
	 * buttons.
	 */
	FunctionChoiceActivity home;

	@Before
	public void start() {
		// the app's start: a fresh process reads the template lists anew and shows no overlay yet
		TemplateManager.reInit();
		// These statics outlive a test in the same JVM, so an overlay window shown by an earlier
		// test would otherwise still be counted by overlays().
		NotificationService.wm = null;
		NotificationService.overlay = null;
		home = Robolectric.buildActivity(FunctionChoiceActivity.class).setup().get();
	}

	/**
	 * Runs every task queued on the paused main looper, so posted callbacks and results take
	 * effect before the next assertion.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the activity finishes (its save runs on a background thread). */
	static void waitFinished(Activity activity) throws InterruptedException {
		// Polls every 20 ms for at most 60 s. Each round idles the looper so that work the save
		// thread posts back to the main thread can run and call finish. The assertion fails with
		// the activity's name once the deadline passes.
		for (long end = System.currentTimeMillis() + 60000; !activity.isFinishing(); Thread.sleep(20)) {
			assertTrue("still running: " + activity, System.currentTimeMillis() < end);
			idle();
		}
	}

	/** Starts the activity the caller started for a result. */
	static <T extends Activity> T next(Activity caller, Class<T> cls, IntentForResult[] started) {
		// Takes the next started-for-result intent off the caller's queue, so each call consumes
		// one entry. The entry is stored in started[0] so giveBack can later answer that exact
		// request.
		started[0] = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(cls.getName(), started[0].intent.getComponent().getClassName());
		// The screen is built from the caller's own intent, so its extras, such as EXTRA_ID, reach
		// it as they would on a device.
		return Robolectric.buildActivity(cls, started[0].intent).setup().get();
	}

	/** Hands the finished activity's result back to its caller. */
	static void giveBack(Activity caller, IntentForResult started, Activity done) {
		// Delivers the done screen's result to the caller's onActivityResult, matched to the
		// request by the original intent, then idles so the caller's reaction runs.
		shadowOf(caller).receiveResult(started.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		idle();
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both now, and meta state is 0. The event is recycled once
		// dispatched because obtain takes it from a pool.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static void surface(SurfaceView view, int width, int height) {
		// Robolectric never creates a real surface, so every registered callback gets
		// surfaceCreated and then surfaceChanged with the given size. Drawing code that waits for
		// those calls only runs after this.
		for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(view.getHolder());
			c.surfaceChanged(view.getHolder(), 0, width, height);
		}
	}

	static int pickPaintColour(Activity caller) {
		// Uses x 225, which the chooser maps to green according to the comment below.
		return pickPaintColour(caller, 225);
	}

	/**
	 * Picks a colour in the paint colour chooser the caller opened, on the fan's diagonal in its
	 * middle ring (x 225: green, x 160: red); returns it.
	 */
	static int pickPaintColour(Activity caller, int x) {
		IntentForResult[] started = new IntentForResult[1];
		ChoosePaintColorActivity chooser = next(caller, ChoosePaintColorActivity.class, started);
		SurfaceView fan = chooser.findViewById(R.id.colorView);
		surface(fan, 400, 400);
		// One ACTION_UP on the diagonal picks the colour: x 225 touches (225, 175) and x 160
		// touches (160, 240) on the 400 x 400 fan.
		touch(fan, MotionEvent.ACTION_UP, x, 400 - x);
		assertTrue(chooser.isFinishing());
		giveBack(caller, started[0], chooser);
		// The chooser returns the picked colour as its result code, which is why the code itself
		// is compared with text and path colours.
		return shadowOf(chooser).getResultCode();
	}

	static DataAdapter.BotherMeNoteInfo fetch(long id) {
		// Opens its own adapter and closes it again, so every read sees what the save thread
		// wrote, whatever the screens still hold open.
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(true);
		DataAdapter.BotherMeNoteInfo note = dataAdapter.fetchBotherMeNote(id);
		dataAdapter.close();
		return note;
	}

	static void clickText(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Fails unless exactly one view in the window matches, so an ambiguous label cannot click
		// the wrong button.
		assertEquals(text, 1, found.size());
		found.get(0).performClick();
	}

	static Bitmap decode(File f) {
		return BitmapFactory.decodeFile(f.getPath());
	}

	static boolean near(int a, int b) {
		// Colours count as near when the summed red, green and blue differences stay under 40. For
		// example, 0xFF0000 against 0xF01010 differs by 15 + 16 + 16 = 47 and is not near. Alpha
		// is ignored.
		return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) < 40;
	}

	static float hue(int colour) {
		float[] hsv = new float[3];
		Color.colorToHSV(colour, hsv);
		// Hue in degrees, 0 to 360; callers compare it with a tolerance, for example 58 ± 8.
		return hsv[0];
	}

	@Test
	public void textNoteWithFontSizeAlignmentColourAndSheetIsSavedWithItsPictures() throws Exception {
		home.findViewById(R.id.home_text).performClick();
		IntentForResult[] textStart = new IntentForResult[1];
		TextNoteActivity text = next(home, TextNoteActivity.class, textStart);
		// -1 is returned only if the extra is missing; the note row already exists before the
		// editor opens, as the next assertion checks.
		long id = textStart[0].intent.getLongExtra("EXTRA_ID", -1);
		assertNotNull(fetch(id));
		int paint = pickPaintColour(text); // a new note asks for its text colour first
		assertEquals(paint, ((EditText) text.findViewById(R.id.editTextField)).getCurrentTextColor());
		// the text field fills the default sheet, shown in its own yellow, and Save has room
		EditText field = text.findViewById(R.id.editTextField);
		// The field's background must be a BitmapDrawable, or the cast throws; its bitmap is the
		// sheet as drawn on screen.
		Bitmap sheet = ((BitmapDrawable) field.getBackground()).getBitmap();
		assertEquals(58, hue(sheet.getPixel(sheet.getWidth() / 10, sheet.getHeight() / 2)), 8);
		assertEquals(sheet.getWidth(), field.getWidth());
		assertEquals(sheet.getHeight(), field.getHeight());
		assertTrue(text.findViewById(R.id.saveButton).getWidth() > 0);

		// the font: the user's own TTF file, size 42, right aligned
		File ttf = new File(text.getFilesDir(), "MyFont.ttf"); // one of Robolectric's fonts
		// Copies a font from the test class path into the app's files dir, giving the chooser a
		// real TTF path. A missing resource would make in null and fail here.
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/Arvo-Bold.ttf");
			 FileOutputStream out = new FileOutputStream(ttf)) {
			in.transferTo(out);
		}
		Intent getFont = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/x-font-ttf");
		ResolveInfo fileManager = new ResolveInfo();
		fileManager.activityInfo = new ActivityInfo();
		fileManager.activityInfo.packageName = "com.example.files";
		fileManager.activityInfo.name = "Pick";
		// Makes a GET_CONTENT intent for TTF files resolvable in the shadow package manager, so
		// the font chooser finds an app to start when own font is selected.
		shadowOf(text.getPackageManager()).addResolveInfoForIntent(getFont, fileManager);
		assertTrue(shadowOf(text).clickMenuItem(R.id.text_changeFont));
		IntentForResult[] fontStart = new IntentForResult[1];
		ChooseFontActivity font = next(text, ChooseFontActivity.class, fontStart);
		((Spinner) font.findViewById(R.id.fontsize)).setSelection(Arrays.binarySearch(ChooseFontActivity.fontSizes, 42));
		font.findViewById(R.id.alignRight).performClick();
		((Spinner) font.findViewById(R.id.fontface)).setSelection(DrawingHelpers.fontName.length); // "choose your own"
		idle();
		IntentForResult pick = shadowOf(font).getNextStartedActivityForResult();
		assertNotNull("no file chooser", pick);
		// Answers the file picker with the copied font's file URI, as a file manager would.
		shadowOf(font).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(ttf)));
		clickText(font, font.getString(R.string.save));
		giveBack(text, fontStart[0], font);

		// the sheet colour
		assertTrue(shadowOf(text).clickMenuItem(R.id.text_changeColor));
		IntentForResult[] sheetStart = new IntentForResult[1];
		ChooseSheetColorActivity sheetColour = next(text, ChooseSheetColorActivity.class, sheetStart);
		SurfaceView rings = sheetColour.findViewById(R.id.colorView);
		surface(rings, 400, 400);
		// On the 400 x 400 rings the centre is (200, 200), so (200, 320) lies 120 pixels straight
		// below it.
		touch(rings, MotionEvent.ACTION_UP, 200, 320); // straight down: hue 90
		waitFinished(sheetColour);
		giveBack(text, sheetStart[0], sheetColour);

		((EditText) text.findViewById(R.id.editTextField)).setText("Buy milk");
		text.findViewById(R.id.saveButton).performClick();
		waitFinished(text);
		// A finished save reports RESULT_OK and returns the same note id it was opened with.
		assertEquals(Activity.RESULT_OK, shadowOf(text).getResultCode());
		assertEquals(id, shadowOf(text).getResultIntent().getLongExtra("EXTRA_ID", -1));

		DataAdapter.BotherMeNoteInfo note = fetch(id);
		assertEquals("Buy milk", note.getText());
		assertEquals(paint, note.getPaintColor());
		assertEquals(42, note.getFontSize());
		assertEquals(Gravity.RIGHT, note.getFontAlign());
		assertEquals(DrawingHelpers.typeFace.length, note.getFontType());
		assertEquals(ttf.getPath(), note.getFontPath());
		assertEquals(90, note.getHueValue());
		DataAdapter dataAdapter = new DataAdapter();
		Bitmap result = decode(dataAdapter.getResultFile(id));
		Bitmap preview = BitmapFactory.decodeStream(dataAdapter.openPreviewFileInput(id));
		// The rendered result is as wide as the master sheet size for this screen, whatever the
		// size of the editor view.
		assertEquals(DrawingHelpers.masterSize[0], result.getWidth()); // the sheet as this screen size takes it
		assertEquals(96, preview.getWidth()); // 96 x 85 dp
		assertEquals(85, preview.getHeight());
		assertEquals(90, hue(result.getPixel(40, 300)), 8); // the sheet in the chosen colour
		// Counts pixels close to the text colour in each half of the result. With right alignment
		// none may fall left of the middle, and more than 500 must lie right of it.
		int left = 0, right = 0;
		for (int x = 0; x < result.getWidth(); x++)
			for (int y = 0; y < result.getHeight(); y++)
				if (near(result.getPixel(x, y), paint)) {
					if (x < result.getWidth() / 2) left++;
					else right++;
				}
		assertEquals(0, left); // "Buy milk" in 42 right aligned: all in the right half
		assertTrue(right > 500);
	}

	@Test
	public void drawingWithShapesColoursEraseAndUndoIsSaved() throws Exception {
		home.findViewById(R.id.home_draw).performClick();
		IntentForResult[] drawStart = new IntentForResult[1];
		DrawNoteActivity draw = next(home, DrawNoteActivity.class, drawStart);
		long id = drawStart[0].intent.getLongExtra("EXTRA_ID", -1);
		// The drawing colour chosen first is green, used for the circle; red is picked later for
		// the star.
		int green = pickPaintColour(draw); // a new drawing asks for its colour first
		SurfaceView sheet = draw.findViewById(R.id.surfaceView);
		surface(sheet, sheet.getWidth(), sheet.getHeight());

		clickText(draw, "Circle");
		assertTrue(shadowOf(draw).clickMenuItem(R.id.draw_paintColor));
		int red = pickPaintColour(draw, 160);
		clickText(draw, "Star");
		// Down at (200, 200) and a move to (220, 200) shift the just-added star 20 to the right,
		// which is what the saved x0 below expects.
		touch(sheet, MotionEvent.ACTION_DOWN, 200, 200); // a new shape can be moved at once
		touch(sheet, MotionEvent.ACTION_MOVE, 220, 200);
		touch(sheet, MotionEvent.ACTION_UP, 220, 200);
		clickText(draw, "Arrow");
		draw.findViewById(R.id.drawEraseMode).performClick(); // resize -> draw
		touch(sheet, MotionEvent.ACTION_DOWN, 20, 20);
		touch(sheet, MotionEvent.ACTION_MOVE, 60, 30);
		touch(sheet, MotionEvent.ACTION_UP, 100, 40);
		// Four paths at this point: circle, star, arrow and the free stroke just drawn.
		assertEquals(4, draw.paths.size());
		draw.findViewById(R.id.drawEraseMode).performClick(); // draw -> erase
		// An ACTION_UP at (40, 26) lies on the stroke from (20, 20) through (60, 30), so erase
		// mode removes that path alone.
		touch(sheet, MotionEvent.ACTION_UP, 40, 26); // rubs out the stroke
		assertEquals(3, draw.paths.size());
		assertTrue(shadowOf(draw).clickMenuItem(R.id.draw_undo)); // takes back the arrow
		((CheckBox) draw.findViewById(R.id.agingEffectCheckBox)).setChecked(true);
		draw.findViewById(R.id.saveButton).performClick();
		waitFinished(draw);
		assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());

		DataAdapter dataAdapter = new DataAdapter();
		ArrayList<DrawingHelpers.DrawingPath> saved = dataAdapter.getPathsFromDrawingFile(id);
		// Only circle and star remain after erase and undo, in the order they were added.
		assertEquals(2, saved.size());
		assertEquals(green, saved.get(0).paintColor);
		assertEquals(90, saved.get(0).lines.size()); // the circle
		assertEquals(red, saved.get(1).paintColor);
		assertEquals(10, saved.get(1).lines.size()); // the star, moved 20 to the right
		// Tolerance 0.5 allows for float rounding; the expected x is the star's first point after
		// the 20-pixel move.
		assertEquals(229 + 20, saved.get(1).lines.get(0).x0, 0.5);
		assertEquals(229 - 114.5, saved.get(1).lines.get(0).y0, 0.5);
		DataAdapter.BotherMeNoteInfo note = fetch(id);
		assertTrue(note.hasDrawing());
		// aging: it expires a week after it was saved
		assertEquals(7 * 24 * 3600000L, note.getExpirationTime() - note.getCreationTime(), 3600000L + 60000L);
		Bitmap result = decode(dataAdapter.getResultFile(id));
		// Result pixels are checked only by near, since scaling and antialiasing can shift exact
		// colours.
		assertTrue(near(result.getPixel(229, 203 + 101), green)); // the circle's bottom
		assertTrue(near(result.getPixel(229 + 20, 229 - 113), red)); // the star's top
		assertNotNull(BitmapFactory.decodeStream(dataAdapter.openPreviewFileInput(id)));
	}

	@Test
	public void sheetTemplateOfACategoryComesFromTheServerAndShows() throws Exception {
		home.findViewById(R.id.home_text).performClick();
		IntentForResult[] textStart = new IntentForResult[1];
		TextNoteActivity text = next(home, TextNoteActivity.class, textStart);
		long id = textStart[0].intent.getLongExtra("EXTRA_ID", -1);
		pickPaintColour(text);
		// The template file is downloaded only when chosen, so it must not exist yet.
		File downloaded = new File(TemplateManager.templatePath, "T1.png");
		assertFalse(downloaded.exists());

		assertTrue(shadowOf(text).clickMenuItem(R.id.text_changeSheet));
		IntentForResult[] sheetStart = new IntentForResult[1];
		ChooseSheetActivity chooser = next(text, ChooseSheetActivity.class, sheetStart);
		assertEquals("Plain Paper", chooser.names.getItem(0));
		assertEquals("Picture frames", chooser.names.getItem(1));
		// Clicking the first category replaces the list with its two templates; the second, Blue
		// sky, is then picked.
		shadowOf(chooser.list).performItemClick(0);
		assertEquals(2, chooser.names.getCount());
		assertEquals("Blue sky", chooser.names.getItem(1));
		shadowOf(chooser.list).performItemClick(1);
		waitFinished(chooser);
		// The chooser returns the chosen sheet type as its result code; the same value, 1, is
		// later stored as the note's sheet type.
		assertEquals(1, shadowOf(chooser).getResultCode());
		// The downloaded file must equal the server's copy byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/cardtemplates/details/bluesky.png").toPath()),
				Files.readAllBytes(downloaded.toPath()));
		giveBack(text, sheetStart[0], chooser);

		// the editor shows the new sheet behind the text
		Bitmap shown = ((BitmapDrawable) text.findViewById(R.id.editTextField).getBackground()).getBitmap();
		assertEquals(210, hue(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)), 5);
		text.findViewById(R.id.saveButton).performClick();
		waitFinished(text);
		assertEquals(1, fetch(id).getSheetType());
		Bitmap result = decode(new DataAdapter().getResultFile(id));
		assertEquals(210, hue(result.getPixel(229, 203)), 5);
	}

	@Test
	public void aSheetTheServerLacksIsNotTaken() throws Exception {
		// a newer list names a template the server does not have
		try (FileWriter pics = new FileWriter(new File(TemplateManager.templatePath, "pics.txt"), true)) {
			// Appends entries to the local template lists; the fields are written exactly as the
			// list format expects and are not interpreted here.
			pics.write("3,gone.png,0,11,14,418,364,Gone\n");
		}
		try (FileWriter cat = new FileWriter(new File(TemplateManager.templatePath, "cat.txt"), true)) {
			cat.write("70,Gone,,3\n");
		}
		// Re-reads the lists so the appended category shows up as the third entry in the chooser.
		TemplateManager.reInit();
		home.findViewById(R.id.home_draw).performClick();
		IntentForResult[] drawStart = new IntentForResult[1];
		DrawNoteActivity draw = next(home, DrawNoteActivity.class, drawStart);
		pickPaintColour(draw);
		assertTrue(shadowOf(draw).clickMenuItem(R.id.draw_changeSheet));
		ChooseSheetActivity chooser = next(draw, ChooseSheetActivity.class, new IntentForResult[1]);
		shadowOf(chooser.list).performItemClick(2);
		shadowOf(chooser.list).performItemClick(0);
		// The list stays disabled while the chooser tries to fetch the template; the loop waits up
		// to 20 s for it to come back.
		for (long end = System.currentTimeMillis() + 20000; !chooser.list.isEnabled(); Thread.sleep(20)) {
			assertTrue(System.currentTimeMillis() < end);
			idle();
		}
		// A failed download leaves the chooser open with a toast, and the note keeps sheet type 0.
		assertFalse(chooser.isFinishing());
		assertEquals(chooser.getString(R.string.sheetNotAvailable), ShadowToast.getTextOfLatestToast());
		assertEquals(0, fetch(drawStart[0].intent.getLongExtra("EXTRA_ID", -1)).getSheetType());
	}

	/** Picks the picture in home's picture chooser and opens the photo note screen on it. */
	PhotoNoteActivity photoNote(Uri picture, IntentForResult[] started) {
		home.findViewById(R.id.home_photo).performClick();
		// Home asks for the picture through ACTION_GET_CONTENT; answering with the URI makes it
		// start the photo note screen.
		IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
		PhotoNoteActivity photo = next(home, PhotoNoteActivity.class, started);
		SurfaceView view = photo.findViewById(R.id.surfaceView);
		// The surface gets the view's own laid-out size, so surfaceViewWidth and surfaceViewHeight
		// match the screen.
		surface(view, view.getWidth(), view.getHeight());
		return photo;
	}

	@Test
	public void photoNoteInItsThreeModesIsSaved() throws Exception {
		// the picture: magenta
		Bitmap picture = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.MAGENTA);
		File pictureFile = new File(home.getCacheDir(), "picture.png");
		try (FileOutputStream out = new FileOutputStream(pictureFile)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Uri pictureUri = Uri.fromFile(pictureFile);
		DataAdapter dataAdapter = new DataAdapter();

		// 1. placed on top of the sheet and dragged to the right
		IntentForResult[] started = new IntentForResult[1];
		PhotoNoteActivity photo = photoNote(pictureUri, started);
		long id = started[0].intent.getLongExtra("EXTRA_ID", -1);
		// Mode 0 places the photo on top, mode 1 frames it automatically, and mode 2 shows it
		// through the sheet's holes.
		assertEquals(0, photo.scaleAndRotateMode); // a new photo on a sheet without mask is placed on top
		SurfaceView view = photo.findViewById(R.id.surfaceView);
		float x = photo.surfaceViewWidth / 2, y = photo.surfaceViewHeight / 2;
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_MOVE, x + 40, y);
		touch(view, MotionEvent.ACTION_UP, x + 40, y);
		clickText(photo, photo.getString(R.string.save));
		waitFinished(photo);
		DataAdapter.BotherMeNoteInfo note = fetch(id);
		assertTrue(note.hasScaledPhoto());
		// The 40-pixel drag is scaled by 458 / surfaceViewWidth into sheet units and added to the
		// centre x 229, half of 458. On a view 229 wide, for example, the centre would move 80
		// sheet units. A tolerance of 2 covers rounding.
		assertEquals(229 + 40 * 458 / photo.surfaceViewWidth, note.getPhotoCenterX(), 2); // moved right by 40 of the screen's pixels
		assertEquals(203, note.getPhotoCenterY(), 2);
		Bitmap result = decode(dataAdapter.getResultFile(id));
		assertTrue(near(result.getPixel(440, 203), Color.MAGENTA));
		assertEquals(58, hue(result.getPixel(40, 203)), 8); // the yellow sheet where the photo moved away

		// 2. behind the holes of a frame from the server, where the photo shows through
		photo = photoNote(pictureUri, started);
		id = started[0].intent.getLongExtra("EXTRA_ID", -1);
		assertTrue(shadowOf(photo).clickMenuItem(R.id.photo_changeSheet));
		IntentForResult[] sheetStart = new IntentForResult[1];
		ChooseSheetActivity chooser = next(photo, ChooseSheetActivity.class, sheetStart);
		// Picks the first template of the second category, whose mask switches the screen to mode
		// 2 and swaps the visible mode buttons.
		shadowOf(chooser.list).performItemClick(1);
		shadowOf(chooser.list).performItemClick(0);
		waitFinished(chooser);
		giveBack(photo, sheetStart[0], chooser);
		assertEquals(2, photo.scaleAndRotateMode); // the frame's mask makes it wrap around
		assertEquals(View.VISIBLE, photo.findViewById(R.id.drawModeFaceInHole).getVisibility());
		assertEquals(View.INVISIBLE, photo.findViewById(R.id.drawModePlaceOntop).getVisibility());
		clickText(photo, photo.getString(R.string.save));
		waitFinished(photo);
		note = fetch(id);
		assertEquals(2, note.getSheetType());
		assertTrue(note.hasScaledPhoto());
		result = decode(dataAdapter.getResultFile(id));
		assertTrue(near(result.getPixel(229, 203), Color.MAGENTA)); // in the hole
		// The alpha byte is masked off, so only the frame's RGB value is compared exactly.
		assertEquals(0xC89A5A, result.getPixel(20, 203) & 0xFFFFFF); // the frame

		// 3. framed automatically: the sheet takes the photo's colours
		photo = photoNote(pictureUri, started);
		id = started[0].intent.getLongExtra("EXTRA_ID", -1);
		photo.findViewById(R.id.drawModeAutoFrame).performClick();
		assertEquals(1, photo.scaleAndRotateMode);
		clickText(photo, photo.getString(R.string.save));
		waitFinished(photo);
		note = fetch(id);
		assertTrue(note.hasPhoto());
		// In auto-frame mode a photo is stored but no scaled photo, unlike the two modes before
		// it.
		assertFalse(note.hasScaledPhoto());
		result = decode(dataAdapter.getResultFile(id));
		// Both sides of the sheet must carry the picture's hue, 300 for magenta, within 10.
		assertEquals(300, hue(result.getPixel(40, 203)), 10); // magenta all over the sheet
		assertEquals(300, hue(result.getPixel(420, 203)), 10);
	}

	@Test
	public void noteMadeInAChatComesBackAndIsSentThere() throws Exception {
		String partner = "0123456789abcdef0123456789abcdef";
		ChatViewActivity chat = Robolectric.buildActivity(ChatViewActivity.class,
				new Intent(home, ChatViewActivity.class).putExtra("EXTRA_CHAT_WITH", partner)).setup().get();
		// Sending a note is recorded in shared state, so it must not be set before the chat sends
		// one.
		assertFalse(XMPPTransfer.hasANoteEverBeenSentOrReceived());
		clickText(chat, chat.getString(R.string.chatAttach));
		// The first item of the attach dialog opens a text note.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // text note
		idle();
		IntentForResult[] textStart = new IntentForResult[1];
		TextNoteActivity text = next(chat, TextNoteActivity.class, textStart);
		// The editor is told it was opened from a chat, which changes how it saves.
		assertTrue(textStart[0].intent.getBooleanExtra("EXTRA_IS_FROM_CHAT", false));
		long id = textStart[0].intent.getLongExtra("EXTRA_ID", -1);
		// Before any sheet is chosen the note carries the hue of template 0.
		assertEquals(TemplateManager.getHueValue(0), fetch(id).getHueValue()); // the default sheet's own colour
		pickPaintColour(text);
		((EditText) text.findViewById(R.id.editTextField)).setText("See you at 8");
		text.findViewById(R.id.saveButton).performClick();
		waitFinished(text);
		assertEquals(id, shadowOf(text).getResultIntent().getLongExtra("EXTRA_ID", -1));
		// The default of true makes this fail if the extra is missing as well as when it is set.
		assertFalse(shadowOf(text).getResultIntent().getBooleanExtra("EXTRA_ALWAYS_ONTOP", true)); // never forced on top from a chat
		giveBack(chat, textStart[0], text);

		DataAdapter.BotherMeNoteInfo note = fetch(id);
		assertEquals(partner, note.getMsgTo());
		assertEquals(partner, note.getMsgGroup());
		// The note is addressed to the partner both as recipient and as group, and the chat list
		// gains it.
		assertTrue(XMPPTransfer.hasANoteEverBeenSentOrReceived()); // handed to XMPPTransfer.SendNote
		assertEquals(1, chat.mNotes.size());
		assertTrue(chat.mNoteTexts.getItem(0).toString().endsWith("See you at 8"));

		// a note saved "On top" from the chat shows over other apps
		ShadowSettings.setCanDrawOverlays(true);
		clickText(chat, chat.getString(R.string.chatAttach));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		text = next(chat, TextNoteActivity.class, textStart);
		((EditText) text.findViewById(R.id.editTextField)).setText("Bring the tickets");
		// On top saves and closes the editor by itself, so no Save click follows.
		clickText(text, "On top");
		waitFinished(text);
		giveBack(chat, textStart[0], text);
		assertEquals(1, overlays().size());
	}

	@Test
	public void eventFromHomeTakesTheTypedDuration() throws Exception {
		// Calendar permissions and the provider under CalendarContract.AUTHORITY let the event
		// screen insert rows, which the provider keeps in its static list.
		shadowOf(home.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		// That list outlives a test, so it is cleared to keep the index 0 and 1 lookups below
		// valid.
		ChatTest.Calendar.events.clear();
		Robolectric.buildContentProvider(ChatTest.Calendar.class).create(CalendarContract.AUTHORITY);
		home.findViewById(R.id.home_event).performClick();
		CalendarEventActivity event = Robolectric.buildActivity(CalendarEventActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		View duration = event.findViewById(R.id.eventDuration);
		// A tap at the right end of the duration field puts the cursor after its text. Two deletes
		// then remove the last two characters before 4 and 5 are typed.
		touch(duration, MotionEvent.ACTION_DOWN, duration.getWidth() - 1, 1); // a tap at its end
		touch(duration, MotionEvent.ACTION_UP, duration.getWidth() - 1, 1);
		for (int key : new int[] {KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5}) {
			event.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			event.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
		clickText(event, event.getString(R.string.save));
		// The insert is read right after the click, with no looper idle, so the save must write
		// synchronously.
		ContentValues stored = ChatTest.Calendar.events.get(0);
		// The stored span is DTEND minus DTSTART in milliseconds: 45 minutes is 2,700,000.
		assertEquals(45 * 60000L, stored.getAsLong(CalendarContract.Events.DTEND) - stored.getAsLong(CalendarContract.Events.DTSTART));

		// a cleared duration saves the default half hour
		home.findViewById(R.id.home_event).performClick();
		CalendarEventActivity cleared = Robolectric.buildActivity(CalendarEventActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		((EditText) cleared.findViewById(R.id.eventDuration)).setText("");
		clickText(cleared, cleared.getString(R.string.save));
		stored = ChatTest.Calendar.events.get(1);
		assertEquals(30 * 60000L, stored.getAsLong(CalendarContract.Events.DTEND) - stored.getAsLong(CalendarContract.Events.DTSTART));
	}

	/** Opens a new text note from home and writes the text. */
	TextNoteActivity textNote(String words, IntentForResult[] started) {
		home.findViewById(R.id.home_text).performClick();
		TextNoteActivity text = next(home, TextNoteActivity.class, started);
		// Only a pending colour chooser is answered. A second note opened in the same test starts
		// none, and calling pickPaintColour then would fail inside next.
		if (shadowOf(text).peekNextStartedActivityForResult() != null)
			pickPaintColour(text); // only the first note asks, later ones take that colour
		((EditText) text.findViewById(R.id.editTextField)).setText(words);
		return text;
	}

	/** The windows shown over other apps. */
	static List<View> overlays() {
		List<View> overlays = new ArrayList<>();
		// Collects the views added through the app context's window manager whose layout type is
		// TYPE_APPLICATION_OVERLAY, leaving out ordinary activity windows.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(
				App.getContext().getSystemService(Context.WINDOW_SERVICE))).getViews())
			if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
				overlays.add(v);
		return overlays;
	}

	@Test
	public void noteSavedAlwaysOnTopIsShownOverOtherApps() throws Exception {
		// the first note saved outside a chat goes on top once, but may not be drawn over other apps
		ShadowSettings.setCanDrawOverlays(false);
		IntentForResult[] started = new IntentForResult[1];
		TextNoteActivity text = textNote("Call mum", started);
		text.findViewById(R.id.saveButton).performClick();
		waitFinished(text);
		// The first note saved from home asks to go on top. Without the overlay permission nothing
		// is drawn, which the count of 0 shows.
		assertTrue(shadowOf(text).getResultIntent().getBooleanExtra("EXTRA_ALWAYS_ONTOP", false));
		giveBack(home, started[0], text);
		assertEquals(0, overlays().size());

		ShadowSettings.setCanDrawOverlays(true);
		text = textNote("Water the plants", started);
		long id = started[0].intent.getLongExtra("EXTRA_ID", -1);
		clickText(text, "On top");
		waitFinished(text);
		giveBack(home, started[0], text);
		assertEquals(1, overlays().size());
		Bitmap shown = ((BitmapDrawable) ((ImageView) overlays().get(0)).getDrawable()).getBitmap();
		// The overlay shows exactly the saved preview image, compared pixel for pixel with sameAs.
		assertTrue(shown.sameAs(BitmapFactory.decodeStream(new DataAdapter().openPreviewFileInput(id))));

		// a note screen takes it away; a note saved plainly does not go on top
		text = textNote("Pay the rent", started);
		// Opening a note screen removes the overlay once the looper runs.
		idle();
		assertEquals(0, overlays().size());
		text.findViewById(R.id.saveButton).performClick();
		waitFinished(text);
		// A plain save of a later note no longer asks to go on top.
		assertFalse(shadowOf(text).getResultIntent().getBooleanExtra("EXTRA_ALWAYS_ONTOP", true));
		giveBack(home, started[0], text);
		assertEquals(0, overlays().size());
	}

	@Test
	public void renderingAndSendingKeepWhatTheNoteHolds() {
		// a drawing put on a sheet twice the master size is drawn scaled, the note's lines stay
		DrawingHelpers.DrawingPath path = new DrawingHelpers.DrawingPath();
		path.lines.add(new DrawingHelpers.Line(10, 20, 100, 200));
		ArrayList<DrawingHelpers.DrawingPath> paths = new ArrayList<>();
		paths.add(path);
		Bitmap hd = Bitmap.createBitmap(916, 814, Bitmap.Config.ARGB_8888);
		// With the last argument true the line (10, 20)-(100, 200) is drawn doubled, as (20,
		// 40)-(200, 400), whose midpoint is (110, 220).
		DrawingHelpers.drawPaths(new Canvas(hd), paths, 0, true);
		assertEquals(Color.BLACK, hd.getPixel(110, 220)); // midway on (20,40)-(200,400)
		// Drawing must not rewrite the note's own coordinates: the end point stays at (100, 200).
		assertEquals(100, path.lines.get(0).x1, 0);
		assertEquals(200, path.lines.get(0).y1, 0);

		// a frame mask twice as wide as the sheet still shows the photo in its hole
		Bitmap sheet = Bitmap.createBitmap(458, 407, Bitmap.Config.ARGB_8888);
		sheet.eraseColor(Color.WHITE);
		Bitmap mask = Bitmap.createBitmap(916, 814, Bitmap.Config.ARGB_8888);
		// The rectangle is filled with a default Paint, opaque black, and marks the hole. Brought
		// to the 458 x 407 sheet it covers (150, 150)-(308, 257), which holds (229, 203) but not
		// (100, 100).
		new Canvas(mask).drawRect(300, 300, 616, 514, new Paint());
		Bitmap photo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.MAGENTA);
		Bitmap framed = DrawingHelpers.getFramedBitmap(sheet, mask, photo);
		assertTrue(near(framed.getPixel(229, 203), Color.MAGENTA));
		assertEquals(Color.WHITE, framed.getPixel(100, 100));

		// a note sent to a chat keeps its sheet's saturation where it arrives
		DataAdapter.BotherMeNoteInfo sent = new DataAdapter.BotherMeNoteInfo(0, 0, 0, 1);
		sent.setTargetSaturation(200);
		DataAdapter.BotherMeNoteInfo received = new DataAdapter.BotherMeNoteInfo();
		// A buffer round trip, as used when sending to a chat, must carry the target saturation of
		// 200 across.
		received.ReadFromBuffer(sent.WriteToBuffer());
		assertEquals(200, received.getTargetSaturation());
	}
}
