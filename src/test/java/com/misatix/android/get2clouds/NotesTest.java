package com.misatix.android.get2clouds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** The notes: text, drawing and photo notes on their sheets, made from home and from a chat. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotesTest {

	FunctionChoiceActivity home;

	@Before
	public void start() {
		TemplateManager.reInit(); // the app's start: a fresh process reads the template lists anew
		home = Robolectric.buildActivity(FunctionChoiceActivity.class).setup().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the activity finishes (its save runs on a background thread). */
	static void waitFinished(Activity activity) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 60000; !activity.isFinishing(); Thread.sleep(20)) {
			assertTrue("still running: " + activity, System.currentTimeMillis() < end);
			idle();
		}
	}

	/** Starts the activity the caller started for a result. */
	static <T extends Activity> T next(Activity caller, Class<T> cls, IntentForResult[] started) {
		started[0] = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(cls.getName(), started[0].intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, started[0].intent).setup().get();
	}

	/** Hands the finished activity's result back to its caller. */
	static void giveBack(Activity caller, IntentForResult started, Activity done) {
		shadowOf(caller).receiveResult(started.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		idle();
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static void surface(SurfaceView view, int width, int height) {
		for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(view.getHolder());
			c.surfaceChanged(view.getHolder(), 0, width, height);
		}
	}

	static int pickPaintColour(Activity caller) {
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
		touch(fan, MotionEvent.ACTION_UP, x, 400 - x);
		assertTrue(chooser.isFinishing());
		giveBack(caller, started[0], chooser);
		return shadowOf(chooser).getResultCode();
	}

	static DataAdapter.BotherMeNoteInfo fetch(long id) {
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(true);
		DataAdapter.BotherMeNoteInfo note = dataAdapter.fetchBotherMeNote(id);
		dataAdapter.close();
		return note;
	}

	static void clickText(Activity activity, String text) {
		java.util.ArrayList<View> found = new java.util.ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(text, 1, found.size());
		found.get(0).performClick();
	}

	static Bitmap decode(File f) {
		return BitmapFactory.decodeFile(f.getPath());
	}

	static boolean near(int a, int b) {
		return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) < 40;
	}

	static float hue(int colour) {
		float[] hsv = new float[3];
		Color.colorToHSV(colour, hsv);
		return hsv[0];
	}

	@Test
	public void textNoteWithFontSizeAlignmentColourAndSheetIsSavedWithItsPictures() throws Exception {
		home.findViewById(R.id.home_text).performClick();
		IntentForResult[] textStart = new IntentForResult[1];
		TextNoteActivity text = next(home, TextNoteActivity.class, textStart);
		long id = textStart[0].intent.getLongExtra("EXTRA_ID", -1);
		assertNotNull(fetch(id));
		int paint = pickPaintColour(text); // a new note asks for its text colour first
		assertEquals(paint, ((EditText) text.findViewById(R.id.editTextField)).getCurrentTextColor());

		// the font: the user's own TTF file, size 42, right aligned
		File ttf = new File(text.getFilesDir(), "MyFont.ttf");
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/Arvo-Bold.ttf");
			 FileOutputStream out = new FileOutputStream(ttf)) {
			in.transferTo(out);
		}
		Intent getFont = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/x-font-ttf");
		ResolveInfo fileManager = new ResolveInfo();
		fileManager.activityInfo = new android.content.pm.ActivityInfo();
		fileManager.activityInfo.packageName = "com.example.files";
		fileManager.activityInfo.name = "Pick";
		shadowOf(text.getPackageManager()).addResolveInfoForIntent(getFont, fileManager);
		assertTrue(shadowOf(text).clickMenuItem(R.id.text_changeFont));
		IntentForResult[] fontStart = new IntentForResult[1];
		ChooseFontActivity font = next(text, ChooseFontActivity.class, fontStart);
		((Spinner) font.findViewById(R.id.fontsize)).setSelection(java.util.Arrays.binarySearch(ChooseFontActivity.fontSizes, 42));
		font.findViewById(R.id.alignRight).performClick();
		((Spinner) font.findViewById(R.id.fontface)).setSelection(DrawingHelpers.fontName.length); // "choose your own"
		idle();
		IntentForResult pick = shadowOf(font).getNextStartedActivityForResult();
		assertNotNull("no file chooser", pick);
		shadowOf(font).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(ttf)));
		font.onSaveButtonClick(null);
		giveBack(text, fontStart[0], font);

		// the sheet colour
		assertTrue(shadowOf(text).clickMenuItem(R.id.text_changeColor));
		IntentForResult[] sheetStart = new IntentForResult[1];
		ChooseSheetColorActivity sheetColour = next(text, ChooseSheetColorActivity.class, sheetStart);
		SurfaceView rings = sheetColour.findViewById(R.id.colorView);
		surface(rings, 400, 400);
		touch(rings, MotionEvent.ACTION_UP, 200, 320); // straight down: hue 90
		waitFinished(sheetColour);
		giveBack(text, sheetStart[0], sheetColour);

		((EditText) text.findViewById(R.id.editTextField)).setText("Buy milk");
		text.findViewById(R.id.saveButton).performClick();
		waitFinished(text);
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
		assertEquals(DrawingHelpers.masterSize[0], result.getWidth()); // the sheet as this screen size takes it
		assertEquals(96, preview.getWidth()); // 96 x 85 dp
		assertEquals(85, preview.getHeight());
		assertEquals(90, hue(result.getPixel(40, 300)), 8); // the sheet in the chosen colour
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
		int green = pickPaintColour(draw); // a new drawing asks for its colour first
		SurfaceView sheet = draw.findViewById(R.id.surfaceView);
		surface(sheet, sheet.getWidth(), sheet.getHeight());

		clickText(draw, "Circle");
		assertTrue(shadowOf(draw).clickMenuItem(R.id.draw_paintColor));
		int red = pickPaintColour(draw, 160);
		clickText(draw, "Star");
		clickText(draw, "Arrow");
		draw.findViewById(R.id.drawEraseMode).performClick(); // resize -> draw
		touch(sheet, MotionEvent.ACTION_DOWN, 20, 20);
		touch(sheet, MotionEvent.ACTION_MOVE, 60, 30);
		touch(sheet, MotionEvent.ACTION_UP, 100, 40);
		assertEquals(4, draw.paths.size());
		draw.findViewById(R.id.drawEraseMode).performClick(); // draw -> erase
		touch(sheet, MotionEvent.ACTION_UP, 40, 26); // rubs out the stroke
		assertEquals(3, draw.paths.size());
		assertTrue(shadowOf(draw).clickMenuItem(R.id.draw_undo)); // takes back the arrow
		draw.findViewById(R.id.saveButton).performClick();
		waitFinished(draw);
		assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());

		DataAdapter dataAdapter = new DataAdapter();
		java.util.ArrayList<DrawingHelpers.DrawingPath> saved = dataAdapter.getPathsFromDrawingFile(id);
		assertEquals(2, saved.size());
		assertEquals(green, saved.get(0).paintColor);
		assertEquals(90, saved.get(0).lines.size()); // the circle
		assertEquals(red, saved.get(1).paintColor);
		assertEquals(10, saved.get(1).lines.size()); // the star
		assertTrue(fetch(id).hasDrawing());
		Bitmap result = decode(dataAdapter.getResultFile(id));
		assertTrue(near(result.getPixel(229, 203 + 101), green)); // the circle's bottom
		assertTrue(near(result.getPixel(229, 229 - 113), red)); // the star's top
		assertNotNull(BitmapFactory.decodeStream(dataAdapter.openPreviewFileInput(id)));
	}
}
