/*
 * Lets the user draw freehand strokes and stock shapes on a note's sheet, erase whole strokes, and
 * move, scale and rotate the newest stroke, then saves the note in the background. Strokes are
 * kept in the paths list in master-sheet units, while touch input and the multi-touch transform
 * work in screen pixels; the scale field, set by draw(), converts between them. The newest stroke
 * in paths is a transformed copy (currentRotPath) that calcRotPath rebuilds from currentOrigPath
 * whenever that stroke grows or its transform changes. The background bitmap in photo comes either
 * from a pre-rendered result file or from the sheet template, and after the first edit
 * recalcBackground rebuilds it from the template. Saving runs generateNote on a CommitChangesTask,
 * which writes the note record, drawing file, preview and sheet file and then closes the screen
 * with a result.
 */
package com.misatix.android.get2clouds;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import org.metalev.multitouch.controller.MultiTouchController;

/**
 * Acts as touch listener of the drawing surface, as its surface callback, and as the canvas that
 * the multi-touch controller queries and updates while the newest stroke is transformed.
 */
public class DrawNoteActivity extends AppCompatActivity implements View.OnTouchListener, SurfaceHolder.Callback, MultiTouchController.MultiTouchObjectCanvas<DrawingHelpers.DrawingPath> {

	/**
	 * Time of the last redraw during a multi-touch transform, in server-adjusted milliseconds; it
	 * is static, so every instance of this screen shares it.
	 */
	public static long lastDrawn = 0;

	public ImageButton saveButton;

	public float surfaceViewWidth;
	public float surfaceViewHeight;
	public SurfaceView surfaceView;
	public SurfaceHolder holder;

	/**
	 * Set once the color picker was opened, so onResume neither opens it again nor replaces the
	 * picked color with the last stroke's color.
	 */
	public boolean alreadyAskedForPaintColor = false;
	/**
	 * Once true, renewBackground ignores the pre-rendered result file and recalcBackground does
	 * nothing more, because the background now comes from the template.
	 */
	public boolean alreadyUndone = false;
	/**
	 * Starts as true so that the first onResume loads the note; onResume clears it and onPause
	 * sets it, so the extra onResume calls from surfaceChanged and onTouch do nothing while the
	 * screen is running.
	 */
	public boolean isPaused = true;

	/**
	 * Raw list of DrawingHelpers.DrawingPath strokes in master-sheet units; while a stroke is
	 * being edited, its last element is the transformed copy currentRotPath.
	 */
	public ArrayList paths;

	public Context context;

	public int operationMode = 0; // 0 = draw, 1 = erase, 2 = resize and rotate
	/**
	 * Stroke width; -1 means not chosen yet, and onResume then takes it from the last stroke or
	 * from the defaultLineWidth preference.
	 */
	public int lineWidth = -1;
	/**
	 * Sheet template; -1 means unset until onResume fills it from the note or from the
	 * defaultSheetType preference.
	 */
	public int sheetType = -1;

	/**
	 * Untransformed newest stroke that new touch points are appended to; once calcRotPath(true)
	 * has put its copy into paths, this object itself is not in the list.
	 */
	public DrawingHelpers.DrawingPath currentOrigPath;
	/**
	 * Center of currentOrigPath in screen pixels; calcRotPath rotates and scales the stroke around
	 * this pivot.
	 */
	public float origPathPosX;
	public float origPathPosY;
	public DrawingHelpers.DrawingPath currentRotPath;
	/**
	 * Transform of the newest stroke: offset in screen pixels, scale factor and angle in radians;
	 * calcRotPath(true) resets it to the pivot with scale 1 and angle 0.
	 */
	public MultiTouchController.PositionAndScale rotPathPosAndScale;

	/**
	 * Sheet hue; -1 means unset until it is loaded from the note or the template.
	 */
	public int hue = -1;
	public boolean hasSolidColor = false;
	public int targetSaturation = 130;
	public boolean hasPhoto = false;
	public boolean hasScaledPhoto = false;
	/**
	 * Age of the note in days, handed to the coloring and stroke drawing helpers.
	 */
	public float ageInDays;
	/**
	 * Background bitmap drawn under the strokes; it stays null until onResume or a background
	 * rebuild fills it.
	 */
	public Bitmap photo = null;
	/**
	 * Screen pixels per master-sheet unit, recomputed by draw(); touch coordinates are divided by
	 * it and pivots multiplied by it.
	 */
	public float scale = 1.0f;
	/**
	 * True after any edit; it enables the save button and makes Back save instead of leaving.
	 */
	public boolean modified = false;

	public long idFromIntent;
	public boolean alwaysOnTop;

	/**
	 * Handles mode 2 (resize and rotate) through the MultiTouchObjectCanvas methods at the end of
	 * this class.
	 */
	public MultiTouchController<DrawingHelpers.DrawingPath> multiTouchController = new MultiTouchController<>(this);

	/**
	 * Text shown in the failure toast after a save; each failing step of generateNote overwrites
	 * it.
	 */
	public String errorMsg = null;
	public ProgressDialog progressDialog;



	/**
	 * Restores the editing state from a saved bundle, using the keys written by
	 * onSaveInstanceState, then builds the layout through onConfigurationChanged.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		// The bundle is only present after a recreation; on a fresh start these fields keep their
		// defaults and onResume loads the note.
		if (savedInstanceState != null) {
			paths = savedInstanceState.getParcelableArrayList("PathArray");
			alreadyAskedForPaintColor = savedInstanceState.getBoolean("AskedColor");
			paintColor = savedInstanceState.getInt("Color");
			hue = savedInstanceState.getInt("Hue");
			hasSolidColor = savedInstanceState.getBoolean("HasSolidColor");
			sheetType = savedInstanceState.getInt("Sheet");
			modified = savedInstanceState.getBoolean("Modified");
			lineWidth = savedInstanceState.getInt("LineWidth");
			operationMode = savedInstanceState.getInt("OperrationMode");

			// The restored last stroke gets a fresh copy with an identity transform so it can be
			// erased or moved again, and the background is rebuilt from the template so it no
			// longer comes from the pre-rendered result.
			if (paths != null && paths.size() > 0) {
				currentOrigPath = (DrawingHelpers.DrawingPath) paths.get(paths.size() - 1);
				calcOrigCenter();
				calcRotPath(true);
				paths.set(paths.size() - 1, currentRotPath);
				recalcBackground();
			}
		}
		// Passing null builds the layout without calling the superclass, which only a real
		// configuration change needs.
		onConfigurationChanged(null);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}




	@Override
	public void onStart() {
		super.onStart();
		App.setCurrentActivity(this);
		fixEdge2Edge();
	}




	/**
	 * Only on API level 30 and higher, the top layout's padding is reset to the system bar insets
	 * each time insets are dispatched, so the controls stay clear of the bars; older levels keep
	 * the layout padding as it is.
	 */
	public void fixEdge2Edge() {
		// apply the system bar insets as padding of the top layout
		if ( Build.VERSION.SDK_INT >= 30 ) {
			LinearLayout top = findViewById(R.id.top);
			if ( top != null )
				top.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
					@Override
					public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
						Insets insetters = insets.getInsets(WindowInsets.Type.systemBars());
						top.setPadding(	insetters.left, insetters.top, insetters.right, insetters.bottom);
						return insets;
					}
				});
		}
	}




	/**
	 * Rebuilds the whole screen from the layout, so it also runs from onCreate; views are looked
	 * up again, and the mode icon and save button are set from the current fields, which survive
	 * here because the activity is not recreated.
	 */
	@Override
	public void onConfigurationChanged(@Nullable Configuration newConfig) {
		if ( newConfig != null ) {
			super.onConfigurationChanged(newConfig);
		}

		// The note id comes from the EXTRA_ID extra; -1 means no id and skips the lookup.
		Intent intent = getIntent();
		idFromIntent = intent.getLongExtra("EXTRA_ID", -1);
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(true);
		if (idFromIntent != -1) {
			DataAdapter.BotherMeNoteInfo botherMeNote = dataAdapter.fetchBotherMeNote(idFromIntent);
			if ( botherMeNote != null ) {
				long receiveTime = botherMeNote.getReceiveTime();
				long autoDeleteTime = botherMeNote.getAutoDeleteTime();
				// A note with both a receive time and an auto-delete time above zero gets
				// FLAG_SECURE, which keeps the window out of screenshots and non-secure displays.
				if ((receiveTime > 0) && (autoDeleteTime > 0)) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
				}
			}
		}
		dataAdapter.close();

		setContentView(R.layout.note_edit_draw);

		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		surfaceView.setOnTouchListener(this);
		holder = surfaceView.getHolder();
		// The surface callbacks report the surface size, which draw() needs to compute scale.
		holder.addCallback(this);

		ImageButton drawEraseMode = findViewById(R.id.drawEraseMode);
		drawEraseMode.setImageResource(operationMode == 1 ? R.drawable.eraser : (operationMode == 0 ? R.drawable.draw : R.drawable.resize));

		saveButton = (ImageButton) findViewById(R.id.saveButton);
		updateSaveButton();
	}




	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);

		try {
			outState.putParcelableArrayList("PathArray", paths);
			outState.putBoolean("AskedColor", alreadyAskedForPaintColor);
			outState.putInt("Color", paintColor);
			outState.putInt("Hue", hue);
			outState.putBoolean("HasSolidColor", hasSolidColor);
			outState.putInt("Sheet", sheetType);
			outState.putBoolean("Modified", modified);
			outState.putInt("LineWidth", lineWidth);
			outState.putInt("OperrationMode", operationMode);
		} catch ( RuntimeException ex ) {
			ex.printStackTrace();
		}
	}




	/**
	 * Loads photo: from the note's pre-rendered result file while alreadyUndone is false,
	 * otherwise from the sheet template colored for the note, with the note text drawn on a
	 * mutable copy. Any failure is swallowed, leaving photo as it was before the failing step.
	 */
	public void renewBackground() {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inTargetDensity = 240;

		FileInputStream fis = null;
		DataAdapter dataAdapter = new DataAdapter();

		try {
			File f = dataAdapter.getResultFile(idFromIntent);
			if (f.exists() && !alreadyUndone) { // we have a pre-rendered result
				// The whole file is read into one buffer with a single read call and decoded from
				// that buffer.
				byte[] buffer = new byte[(int) f.length()];
				fis = dataAdapter.openResultFileInput(idFromIntent);
				fis.read(buffer);
				InputStream is = new ByteArrayInputStream(buffer);
				photo = BitmapFactory.decodeStream(is);
			} else { // render the background from the sheet template
				Bitmap sheetBitmap = TemplateManager.getSheetBitmap(context, sheetType);
				if (sheetBitmap != null) {
					Bitmap maskBitmap = TemplateManager.getMaskBitmap(context, sheetType);
					DataAdapter.BotherMeNoteInfo botherMeNote = null;
					dataAdapter.open(true);
					botherMeNote = dataAdapter.fetchBotherMeNote(idFromIntent);
					dataAdapter.close();

					photo = DrawingHelpers.getSheetBitmap(dataAdapter, sheetBitmap, maskBitmap, botherMeNote);

					// Text is drawn only if the note has some; the copy gives a mutable ARGB_8888
					// bitmap because a Canvas can only draw into a mutable bitmap.
					if ((photo != null) && (botherMeNote != null) && (botherMeNote.getText() != null) && (botherMeNote.getText().length() > 0)) {
						photo = photo.copy(Bitmap.Config.ARGB_8888, true);
						DrawingHelpers.renderTextOnIt(new Canvas(photo), botherMeNote, new Matrix());
					}

				}
			}
		} catch (Throwable t) {
			t.toString();
		} finally {
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {}
		}
	}




	/**
	 * Runs its body once per pause: loads strokes, color, line width, sheet settings and
	 * background for the note named by the EXTRA_ID extra. It is also called from surfaceChanged
	 * and onTouch, where isPaused is already false, so those calls do nothing.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (isPaused) {
			isPaused = false;
			// Clearing finishing lets a save start again after the screen comes back.
			finishing = false;

			Intent intent = getIntent();
			idFromIntent = intent.getLongExtra("EXTRA_ID", -1);

			// paths is only null on a fresh start, so a list restored in onCreate is kept; a
			// failing read of the drawing file leaves an empty list.
			if (paths == null) { // load the stored drawing of this note
				paths = new ArrayList();
				DataAdapter dataAdapter = new DataAdapter();
				dataAdapter.open(true);
				DataAdapter.BotherMeNoteInfo botherMeNote = dataAdapter.fetchBotherMeNote(idFromIntent);
				if (botherMeNote != null) {
					hasPhoto = botherMeNote.hasPhoto();
					hasScaledPhoto = botherMeNote.hasScaledPhoto();
					ageInDays = botherMeNote.getAgeInDays();

					// A note without an expiration time was saved without the aging effect, so the
					// checkbox is unchecked to match; generateNote reads it back when saving.
					if (botherMeNote.getExpirationTime() == 0) {
						CheckBox ageCheckBox = findViewById(R.id.agingEffectCheckBox);
						if ( ageCheckBox != null )
							ageCheckBox.setChecked(false);
					}
					try {
						paths = dataAdapter.getPathsFromDrawingFile(idFromIntent);
					} catch (Exception ex) {
						ex.toString();
						paths.clear();
					}
				}
				dataAdapter.close();
			}
			// getPathsFromDrawingFile may return null, and every later step here needs a list.
			if (paths == null) {
				paths = new ArrayList();
			}

			// An empty drawing asks for a color first; the picker's result in onActivityResult
			// then switches to draw mode.
			if ((paths.isEmpty()) && (!alreadyAskedForPaintColor)) {
				AskPaintColor();
			} else
				if (!alreadyAskedForPaintColor) {
					// take the color of the last path
					paintColor = ((DrawingHelpers.DrawingPath) paths.get(paths.size() - 1)).paintColor;
				}


			if ((!paths.isEmpty()) && (lineWidth == -1)) {
				// take the line width of the last path
				lineWidth = (int) ((DrawingHelpers.DrawingPath) paths.get(paths.size() - 1)).paintStrokeWidth;
			}
			// With no strokes and no saved choice, the width comes from the defaultLineWidth
			// preference, falling back to 5.
			if ( lineWidth == -1 )
				lineWidth = PreferenceManager.getDefaultSharedPreferences(context).getInt("defaultLineWidth", 5);
			setLineWidthImage();


			// Sheet settings are taken from the note only while sheetType is still -1, so values
			// restored in onCreate keep priority; a note without its own sheet type falls back to
			// the defaultSheetType preference and that template's hue.
			if (photo == null) {
				DataAdapter dataAdapter = new DataAdapter();
				dataAdapter.open(true);
				DataAdapter.BotherMeNoteInfo botherMeNote = dataAdapter.fetchBotherMeNote(idFromIntent);
				if ( (sheetType == -1) && (botherMeNote != null) ) {
					sheetType = botherMeNote.getSheetType();
					hue = botherMeNote.getHueValue();
					hasSolidColor = botherMeNote.hasSolidColor();
					targetSaturation = botherMeNote.getTargetSaturation();

					if ( sheetType == -1 ) {
						sheetType = PreferenceManager.getDefaultSharedPreferences(this).getInt("defaultSheetType", 0);
						hue = TemplateManager.getHueValue(sheetType);
						hasSolidColor = false;
					}
				}
				dataAdapter.close();
				renewBackground();
			} else if (sheetType == -1) {
				sheetType = 0; // ensure we have a default sheet type
				hue = TemplateManager.getHueValue(sheetType);
				hasSolidColor = false;
			}

			// Last fallback when no background could be made: the plain template is tinted.
			// Without a solid color the hue is applied as a shift from the template's own hue,
			// e.g. hue 200 on a template of hue 180 shifts by 20; with a solid color the hue is
			// used directly.
			if (photo == null) {
				photo = TemplateManager.getSheetBitmap(this, sheetType);
				if (photo != null)
					photo = DrawingHelpers.getColoredBitmap(photo, hasSolidColor ? hue : hue - TemplateManager.getHueValue(sheetType), hasSolidColor, targetSaturation, ageInDays);
			}
		}
	}




	/**
	 * Drops the references to the context and background bitmap and dismisses a progress dialog
	 * still showing; a failure while dismissing is ignored.
	 */
	@Override
	public void onDestroy() {
		context = null;
		photo = null;

		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception ex) {}
		super.onDestroy();
	}


	/**
	 * Color for new strokes; restored in onCreate, set by the color picker, or taken from the last
	 * stroke in onResume.
	 */
	public int paintColor = Color.BLACK;


	/**
	 * Opens the color picker with the current color under request code 1801, handled in
	 * onActivityResult; the flag is set right away so onResume does not ask a second time.
	 */
	public void AskPaintColor() {
		Intent i = new Intent(this, ChoosePaintColorActivity.class);
		i.putExtra("EXTRA_COLOR", paintColor);
		startActivityForResult(i, 1801);
		alreadyAskedForPaintColor = true;
	}




	/**
	 * Marks the screen as paused so the next onResume runs its body again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if ( !isPaused )
			isPaused = true;
	}




	/**
	 * Applies the results of the pickers started with request codes 1801 to 1804. For 1801, 1802
	 * and 1803 the picked color, hue or sheet type arrives as the result code itself, not inside
	 * the intent.
	 */
	@Override
	public void onActivityResult(int RequestCode, int ResultCode, Intent data) {
		Intent intent = getIntent();
		idFromIntent = intent.getLongExtra("EXTRA_ID", -1);

		switch (RequestCode) {
			case 1801: { // choose paint color
				if (ResultCode != RESULT_CANCELED) {
					// Any result other than RESULT_CANCELED is taken as the color; a cancel keeps
					// the old color unless it is fully transparent, in which case black is used.
					paintColor = ResultCode;
				} else {
					if (paintColor == Color.TRANSPARENT) {
						paintColor = Color.BLACK;
					}
				}
				changeModeTo(0);
			}
			break;

			case 1802: { // choose sheet color
				if (data != null) {
					hue = ResultCode;
					hasSolidColor = data.getExtras().getBoolean("EXTRA_SOLID_COLORS", false);
					// recalcBackground sets alreadyUndone before renewBackground runs, so
					// renewBackground builds from the template with the new hue instead of
					// reloading the result file; on later changes recalcBackground does nothing
					// and renewBackground alone rebuilds the background.
					recalcBackground();
					renewBackground();
					modified = true;
				}
			}
			break;

			case 1803: {
				if (data != null) {
					sheetType = ResultCode;
					// A new sheet starts with the template's own hue and no solid color.
					hue = TemplateManager.getHueValue(sheetType);
					hasSolidColor = false;
					recalcBackground();
					renewBackground();
					modified = true;
				}
			}
			break;

			case 1804: {
				if (ResultCode == RESULT_OK) {
					if (data != null) {
						modified = true;
						// A positive EXTRA_TILES value stores a fixed value in the ourWallPaperPix
						// preference; the extra's own value is not stored.
						int ourWallPaperPix = data.getExtras().getInt("EXTRA_TILES", 0);
						if (ourWallPaperPix > 0) {
							PreferenceManager.getDefaultSharedPreferences(App.getContext()).
									edit().putInt("ourWallPaperPix", 16777215).apply();
						}
					}
				}
			}
			break;
		}
	}




	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.draw_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}




	/**
	 * The change-color item is shown only when the note has no photo, has a scaled photo or the
	 * sheet has a mask, and the hue is not 360; for example a note with an unscaled photo on a
	 * sheet without mask hides it.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		PreferenceManager.getDefaultSharedPreferences(this);
		MenuItem khmVisibleMenuItem = (MenuItem) menu.findItem(R.id.draw_changeColor);
		Bitmap maskBitmap = TemplateManager.getMaskBitmap(this, sheetType);
		if ( khmVisibleMenuItem != null ) {
			boolean b = ((!hasPhoto) || hasScaledPhoto || (maskBitmap != null)) && (hue != 360);
			khmVisibleMenuItem.setVisible(b);
		}
		return super.onPrepareOptionsMenu(menu);
	}




	/**
	 * Handles the sheet, undo, paint color, change color and up items; up behaves like the discard
	 * button and is ignored while a save runs.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if ( id == R.id.draw_changeSheet ) {
			startActivityForResult(new Intent(this, ChooseSheetActivity.class).putExtra("EXTRA_ID", idFromIntent), 1803);
			return true;
		}
		if ( id == R.id.draw_undo ) {
			if ( (paths != null) && (!paths.isEmpty()) ) {
				paths.remove(paths.size() - 1);
				// When the last path is undone, the mode returns to drawing. The drawing file is
				// removed only when the note is saved.
				if ( paths.isEmpty() ) {
					changeModeTo(0);
				} else {
					// The new last stroke becomes the editable one: it gets a fresh copy with an
					// identity transform that replaces its list entry.
					if ( paths.size() > 0 ) {
						currentOrigPath = (DrawingHelpers.DrawingPath) paths.get(paths.size() - 1);
						calcOrigCenter();
						calcRotPath(true);
						paths.set(paths.size() - 1, currentRotPath);
					}
				}
				modified = true;
				// The background is rebuilt from the template so it no longer comes from the
				// pre-rendered result file, then the surface is redrawn.
				recalcBackground();
				draw();
				updateSaveButton();
			}
			return true;


		} else
			if ( id == R.id.draw_paintColor ) {
				AskPaintColor();
				return true;


			} else
				if ( id == R.id.draw_changeColor ) {
					Intent intent = new Intent(this, ChooseSheetColorActivity.class);
					intent.putExtra("EXTRA_HUE", hue);
					intent.putExtra("EXTRA_ID", idFromIntent);
					startActivityForResult(intent, 1802);
					return true;


				} else
					if ( id == android.R.id.home ) {
						onDiscardButtonClick(null);
						return true;
					}
		return super.onOptionsItemSelected(item);
	}




	/**
	 * Set while a save is running; it blocks further saves and the discard button until onResume
	 * clears it.
	 */
	public boolean finishing;


	/**
	 * Saves the note with alwaysOnTop set, running generateNote off the UI thread; a second click
	 * during the save is ignored.
	 */
	public void onAlwaysOnTopClick(View v) {
		if ( finishing )
			return;
		finishing = true;
		App.startAsyncTask(new CommitChangesTask(true));
	}




	/**
	 * Saves without always-on-top and counts the click in a long preference kept through
	 * FileTransferActivity.
	 */
	public void onSaveButtonClick(View v) {
		if ( finishing )
			return;
		finishing = true;
		App.startAsyncTask(new CommitChangesTask(false));

		FileTransferActivity.putSharedPreferencesLong("NumSaveButtonClick", FileTransferActivity.getSharedPreferencesLong("NumSaveButtonClick") + 1L);
	}




	/**
	 * Shows the icon for widths 3, 5 and 8; any other width leaves the icon unchanged.
	 */
	public void setLineWidthImage() {
		ImageButton lineWidth = findViewById(R.id.lineWidth);
		switch (this.lineWidth) {
			case 3:
				lineWidth.setImageResource(R.drawable.line3black);
				break;
			case 5:
				lineWidth.setImageResource(R.drawable.line5black);
				break;
			case 8:
				lineWidth.setImageResource(R.drawable.line8black);
				break;
		}
	}




	/**
	 * Cycles the width 3, 5, 8, 3 and stores it as the default for later sessions; a width outside
	 * these three stays as it is but is still stored.
	 */
	public void onLineWidthClick(View v) {
		switch (lineWidth) {
			case 3:
				lineWidth = 5;
				break;
			case 5:
				lineWidth = 8;
				break;
			case 8:
				lineWidth = 3;
				break;
		}
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("defaultLineWidth", lineWidth).apply();
		setLineWidthImage();
	}




	/**
	 * Sets the mode and its icon: eraser for 1, draw for 0, resize for anything else.
	 */
	public void changeModeTo(int operationMode) {
		this.operationMode = operationMode;
		ImageButton drawEraseMode = findViewById(R.id.drawEraseMode);
		drawEraseMode.setImageResource(this.operationMode == 1 ? R.drawable.eraser : (this.operationMode == 0 ? R.drawable.draw : R.drawable.resize));

		// when the eraser is enabled, take the last drawing path as the current one
		if ( (this.operationMode == 1/*eraser*/) && (paths.size() > 0) ) {
			// The fresh copy with an identity transform makes a later move in mode 2 start from
			// the stroke as it looks now.
			currentOrigPath = (DrawingHelpers.DrawingPath) paths.get(paths.size() - 1);
			calcOrigCenter();
			calcRotPath(true);
			paths.set(paths.size() - 1, currentRotPath);
		}
	}




	/**
	 * Cycles draw (0), erase (1), resize and rotate (2), then back to draw.
	 */
	public void onChangeModeClick(View v) {
		changeModeTo((operationMode + 1) % 3);
	}




	/**
	 * Unmodified Back and all other keys fall through to the default handling; while a save runs,
	 * further Back presses are swallowed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back saves in the background only when something changed; the save then
				// closes the screen with its result.
				if (modified) { // autosave
					if (!finishing) {
						finishing = true;
						App.startAsyncTask(new CommitChangesTask(false));
					}
					return true;
				}
			}
		return super.onKeyDown(keyCode, event);
	}




	/**
	 * Leaves without saving and reports RESULT_CANCELED; it is ignored while a save runs, since
	 * that save sets its own result and finishes the screen.
	 */
	public void onDiscardButtonClick(View v) {
		if ( finishing )
			return;
		setResult(RESULT_CANCELED);
		finish();
	}




	/**
	 * Sets the pivot to the mean of all line end points, in screen pixels. Example: a single line
	 * (0,0)-(4,2) sums to x 4 and y 2, divided by 2 gives (2,1), and scale 1.5 gives (3,1.5). With
	 * no lines the pivot is (0,0).
	 */
	public void calcOrigCenter() {
		float x = 0, y = 0;
		for (int i = 0; i < currentOrigPath.lines.size(); i++) {
			x += (currentOrigPath.lines.get(i).x0 + currentOrigPath.lines.get(i).x1);
			y += (currentOrigPath.lines.get(i).y0 + currentOrigPath.lines.get(i).y1);
		}
		if ( currentOrigPath.lines.size() > 0 ) {
			x /= 2 * currentOrigPath.lines.size();
			y /= 2 * currentOrigPath.lines.size();
		}
		origPathPosX = x * scale;
		origPathPosY = y * scale;
	}




	/** amountOfLines == true starts a new rotated path from the original one,
	 * else only the transformation of the existing one is updated... */
	public void calcRotPath(boolean amountOfLines) {
		// A new copy gets the original's color and width and a transform placed on the pivot with
		// scale 1 and angle 0, which makes the copy match the original.
		if (amountOfLines) {
			currentRotPath = new DrawingHelpers.DrawingPath();
			currentRotPath.paintColor = currentOrigPath.paintColor;
			currentRotPath.paintStrokeWidth = currentOrigPath.paintStrokeWidth;

			rotPathPosAndScale = new MultiTouchController.PositionAndScale();
			rotPathPosAndScale.set(origPathPosX, origPathPosY, 1.0f, 0.0f);
		}

		// The copy's line count is trimmed or padded to the original's; padded lines are
		// placeholders that the loop below overwrites.
		while (currentRotPath.lines.size() > currentOrigPath.lines.size()) {
			currentRotPath.lines.remove(currentRotPath.lines.size() - 1);
		}
		while (currentRotPath.lines.size() < currentOrigPath.lines.size()) {
			currentRotPath.lines.add(new DrawingHelpers.Line(0.0f, 0.0f, 1.0f, 1.0f));
		}

		for (int i = 0; i < currentOrigPath.lines.size(); i++) {
			// transform every line from the original path with the changed dragable handlers
			DrawingHelpers.Line oline = currentOrigPath.lines.get(i); // original line
			DrawingHelpers.Line rline = currentRotPath.lines.get(i); // line to rotate and resize from the original line

			// Each end point is turned into an angle and distance around the pivot in screen
			// pixels, rotated by the transform angle, scaled, moved to the transform offset and
			// divided by scale back into master units. Example: scale 2, pivot (0,0), end point
			// (10,0) gives distance 20 and angle 0; with angle π/2, scale 1 and offset (0,0) it
			// lands at (0,20) on screen, which is (0,10) in master units.
			double angle0 = Math.atan2(oline.y0 * scale - origPathPosY, oline.x0 * scale - origPathPosX) + rotPathPosAndScale.getAngle();
			float dist0 = (float) Math.sqrt((oline.x0 * scale - origPathPosX) * (oline.x0 * scale - origPathPosX)
					+ (oline.y0 * scale - origPathPosY) * (oline.y0 * scale - origPathPosY));
			double angle1 = Math.atan2(oline.y1 * scale - origPathPosY, oline.x1 * scale - origPathPosX) + rotPathPosAndScale.getAngle();
			float dist1 = (float) Math.sqrt((oline.x1 * scale - origPathPosX) * (oline.x1 * scale - origPathPosX)
					+ (oline.y1 * scale - origPathPosY) * (oline.y1 * scale - origPathPosY));

			rline.x0 = (rotPathPosAndScale.getXOff() + rotPathPosAndScale.getScale() * (float) Math.cos(angle0) * dist0) / scale;
			rline.y0 = (rotPathPosAndScale.getYOff() + rotPathPosAndScale.getScale() * (float) Math.sin(angle0) * dist0) / scale;
			rline.x1 = (rotPathPosAndScale.getXOff() + rotPathPosAndScale.getScale() * (float) Math.cos(angle1) * dist1) / scale;
			rline.y1 = (rotPathPosAndScale.getYOff() + rotPathPosAndScale.getScale() * (float) Math.sin(angle1) * dist1) / scale;
		}
	}




	/**
	 * Counts shape buttons pressed in the order line, heart, arrow, star, square, circle; any
	 * out-of-order press resets it to 0, and line only starts it from 0. It is static, so the
	 * count survives across instances, and at 6 surfaceChanged skips its size caps.
	 */
	public static int easterEggLevel = 0;




	/**
	 * Like the other shape buttons, builds the original path in master units around the sheet
	 * center, sets the pivot to that center in screen pixels, adds the fresh copy to paths and
	 * switches to mode 2 so the shape can be moved, scaled and rotated right away. The circle has
	 * radius center_y/2 and is made of 90 lines of 4 degrees (π/45) each.
	 */
	public void onCircleButtonClick(View view) {
		if (easterEggLevel == 5)
			easterEggLevel = 6;
		else
			easterEggLevel = 0;

		currentOrigPath = new DrawingHelpers.DrawingPath();
		currentOrigPath.paintColor = paintColor;
		currentOrigPath.paintStrokeWidth = lineWidth;

		// Example: if masterSize were 600 by 400, the center would be (300,200) and the circle
		// radius 100.
		int center_x = DrawingHelpers.masterSize[0] / 2;
		int center_y = DrawingHelpers.masterSize[1] / 2;
		for (int a = 0; a < 90; a++)
			currentOrigPath.lines.add(new DrawingHelpers.Line((float) (center_x + Math.cos((double) a * Math.PI / 45.0) * center_y / 2.0), (float) (center_y + Math.sin((double) a * Math.PI / 45.0) * center_y / 2.0),
					(float) (center_x + Math.cos((double) (a + 1) * Math.PI / 45.0) * center_y / 2.0), (float) (center_y + Math.sin((double) (a + 1) * Math.PI / 45.0) * center_y / 2.0)));
		origPathPosX = center_x * scale;
		origPathPosY = center_y * scale;

		calcRotPath(true);
		paths.add(currentRotPath);
		modified = true;
		updateSaveButton();
		draw();
		changeModeTo(2);
	}




	/**
	 * Places the four corners on a circle of radius center_y/2 at 45, 135, 225 and 315 degrees, so
	 * the sides are axis-aligned with length center_y/√2.
	 */
	public void onSquareButtonClick(View view) {
		if (easterEggLevel == 4)
			easterEggLevel = 5;
		else
			easterEggLevel = 0;

		currentOrigPath = new DrawingHelpers.DrawingPath();
		currentOrigPath.paintColor = paintColor;
		currentOrigPath.paintStrokeWidth = lineWidth;

		int center_x = DrawingHelpers.masterSize[0] / 2;
		int center_y = DrawingHelpers.masterSize[1] / 2;
		for (int a = 0; a < 4; a++)
			currentOrigPath.lines.add(new DrawingHelpers.Line((float) (center_x + Math.cos((double) a * Math.PI / 2 + Math.PI / 4.0) * center_y / 2.0), (float) (center_y + Math.sin((double) a * Math.PI / 2 + Math.PI / 4.0) * center_y / 2.0),
					(float) (center_x + Math.cos((double) (a + 1) * Math.PI / 2 + Math.PI / 4.0) * center_y / 2.0), (float) (center_y + Math.sin((double) (a + 1) * Math.PI / 2 + Math.PI / 4.0) * center_y / 2.0)));
		origPathPosX = center_x * scale;
		origPathPosY = center_y * scale;

		calcRotPath(true);
		paths.add(currentRotPath);
		modified = true;
		updateSaveButton();
		draw();
		changeModeTo(2);
	}




	/**
	 * Builds a five-point star as 10 lines zigzagging between tips on radius center_y/2 and inner
	 * corners on radius center_y/4, stepping 36 degrees (π/5) and starting at the top (-90
	 * degrees).
	 */
	public void onStarButtonClick(View view) {
		if (easterEggLevel == 3)
			easterEggLevel = 4;
		else
			easterEggLevel = 0;

		currentOrigPath = new DrawingHelpers.DrawingPath();
		currentOrigPath.paintColor = paintColor;
		currentOrigPath.paintStrokeWidth = lineWidth;

		int center_x = DrawingHelpers.masterSize[0] / 2;
		int center_y = DrawingHelpers.masterSize[0] / 2; // the width is used for both axes
		for (int a = 0; a < 5 * 2; a += 2) { // outer tip -> inner corner -> next outer tip
			currentOrigPath.lines.add(new DrawingHelpers.Line((float) (center_x + Math.cos((double) a * Math.PI / 5.0 - Math.PI / 2.0) * center_y / 2.0), (float) (center_y + Math.sin((double) a * Math.PI / 5.0 - Math.PI / 2.0) * center_y / 2.0),
					(float) (center_x + Math.cos((double) (a + 1) * Math.PI / 5.0 - Math.PI / 2.0) * center_y / 4.0), (float) (center_y + Math.sin((double) (a + 1) * Math.PI / 5.0 - Math.PI / 2.0) * center_y / 4.0)));
			currentOrigPath.lines.add(new DrawingHelpers.Line((float) (center_x + Math.cos((double) (a + 1) * Math.PI / 5.0 - Math.PI / 2.0) * center_y / 4.0), (float) (center_y + Math.sin((double) (a + 1) * Math.PI / 5.0 - Math.PI / 2.0) * center_y / 4.0),
					(float) (center_x + Math.cos((double) (a + 2) * Math.PI / 5.0 - Math.PI / 2.0) * center_y / 2.0), (float) (center_y + Math.sin((double) (a + 2) * Math.PI / 5.0 - Math.PI / 2.0) * center_y / 2.0)));
		}
		origPathPosX = center_x * scale;
		origPathPosY = center_y * scale;

		calcRotPath(true);
		paths.add(currentRotPath);
		modified = true;
		updateSaveButton();
		draw();
		changeModeTo(2);
	}




	/**
	 * Builds an arrow pointing right by chaining the end of each line into the next through the
	 * assignments to x and y; the divisions are integer divisions. Example with center (300,200):
	 * (200,175), (312,175), (300,125), (400,200), (300,275), (312,225), (200,225), back to
	 * (200,175).
	 */
	public void onArrowButtonClick(View view) {
		if (easterEggLevel == 2)
			easterEggLevel = 3;
		else
			easterEggLevel = 0;

		currentOrigPath = new DrawingHelpers.DrawingPath();
		currentOrigPath.paintColor = paintColor;
		currentOrigPath.paintStrokeWidth = lineWidth;

		int center_x = DrawingHelpers.masterSize[0] / 2;
		int center_y = DrawingHelpers.masterSize[1] / 2;
		float x = center_x - center_y / 2, y = center_y - center_y / 8;
		currentOrigPath.lines.add(new DrawingHelpers.Line(x, y, x = center_x + center_y / 8 / 2, y));
		currentOrigPath.lines.add(new DrawingHelpers.Line(x, y, x = center_x, y = center_y - center_y * 3 / 8));
		currentOrigPath.lines.add(new DrawingHelpers.Line(x, y, x = center_x + center_y / 2, y = center_y));
		currentOrigPath.lines.add(new DrawingHelpers.Line(x, y, x = center_x, y = center_y + center_y * 3 / 8));
		currentOrigPath.lines.add(new DrawingHelpers.Line(x, y, x = center_x + center_y / 8 / 2, y = center_y + center_y / 8));
		currentOrigPath.lines.add(new DrawingHelpers.Line(x, y, x = center_x - center_y / 2, y));
		currentOrigPath.lines.add(new DrawingHelpers.Line(x, y, x, y = center_y - center_y / 8));
		origPathPosX = center_x * scale;
		origPathPosY = center_y * scale;

		calcRotPath(true);
		paths.add(currentRotPath);
		modified = true;
		updateSaveButton();
		draw();
		changeModeTo(2);
	}




	/**
	 * Builds a heart from two 30-line arcs of radius center_y/3, each spanning 180 degrees,
	 * centered center_y/(3√2) left and right of and above the middle (y is flipped by subtracting
	 * the sine), plus two lines from the outer arc ends down to the tip center_y·√2/3 below the
	 * middle.
	 */
	public void onHeartButtonClick(View view) {
		if (easterEggLevel == 1)
			easterEggLevel = 2;
		else
			easterEggLevel = 0;

		currentOrigPath = new DrawingHelpers.DrawingPath();
		currentOrigPath.paintColor = paintColor;
		currentOrigPath.paintStrokeWidth = lineWidth;

		int center_x = DrawingHelpers.masterSize[0] / 2;
		int center_y = DrawingHelpers.masterSize[1] / 2;
		for (int a = 0; a < 30; a++)
			currentOrigPath.lines.add(new DrawingHelpers.Line((float) (center_x + center_y / Math.sqrt(2) / 3 + Math.cos((double) a * Math.PI / 30.0 - Math.PI / 4.0) * center_y / 3), (float) (center_y - center_y / Math.sqrt(2) / 3 - Math.sin((double) a * Math.PI / 30.0 - Math.PI / 4.0) * center_y / 3),
					(float) (center_x + center_y / Math.sqrt(2) / 3 + Math.cos((double) (a + 1) * Math.PI / 30.0 - Math.PI / 4.0) * center_y / 3), (float) (center_y - center_y / Math.sqrt(2) / 3 - Math.sin((double) (a + 1) * Math.PI / 30.0 - Math.PI / 4.0) * center_y / 3)));
		for (int a = 0; a < 30; a++)
			currentOrigPath.lines.add(new DrawingHelpers.Line((float) (center_x - center_y / Math.sqrt(2) / 3 + Math.cos((double) a * Math.PI / 30.0 + Math.PI / 4.0) * center_y / 3), (float) (center_y - center_y / Math.sqrt(2) / 3 - Math.sin((double) a * Math.PI / 30.0 + Math.PI / 4.0) * center_y / 3),
					(float) (center_x - center_y / Math.sqrt(2) / 3 + Math.cos((double) (a + 1) * Math.PI / 30.0 + Math.PI / 4.0) * center_y / 3), (float) (center_y - center_y / Math.sqrt(2) / 3 - Math.sin((double) (a + 1) * Math.PI / 30.0 + Math.PI / 4.0) * center_y / 3)));
		currentOrigPath.lines.add(new DrawingHelpers.Line((float) (center_x - center_y * Math.sqrt(2) / 3), center_y, center_x, (float) (center_y + center_y * Math.sqrt(2) / 3)));
		currentOrigPath.lines.add(new DrawingHelpers.Line(center_x, (float) (center_y + center_y * Math.sqrt(2) / 3), (float) (center_x + center_y * Math.sqrt(2) / 3), center_y));
		origPathPosX = center_x * scale;
		origPathPosY = center_y * scale;

		calcRotPath(true);
		paths.add(currentRotPath);
		modified = true;
		updateSaveButton();
		draw();
		changeModeTo(2);
	}




	/**
	 * Builds one line of length center_y through the middle at 30 degrees, rising to the right on
	 * screen because y grows downward.
	 */
	public void onLineButtonClick(View view) {
		if (easterEggLevel == 0)
			easterEggLevel = 1;
		else
			easterEggLevel = 0;

		currentOrigPath = new DrawingHelpers.DrawingPath();
		currentOrigPath.paintColor = paintColor;
		currentOrigPath.paintStrokeWidth = lineWidth;

		int center_x = DrawingHelpers.masterSize[0] / 2;
		int center_y = DrawingHelpers.masterSize[1] / 2;
		currentOrigPath.lines.add(new DrawingHelpers.Line((float) (center_x + Math.cos(Math.PI / 6) * center_y / 2.0), (float) (center_y - Math.sin(Math.PI / 6) * center_y / 2.0),
					(float) (center_x - Math.cos(Math.PI / 6) * center_y / 2.0), (float) (center_y + Math.sin(Math.PI / 6) * center_y / 2.0)));
		origPathPosX = center_x * scale;
		origPathPosY = center_y * scale;

		calcRotPath(true);
		paths.add(currentRotPath);
		modified = true;
		updateSaveButton();
		draw();
		changeModeTo(2);
	}




	/**
	 * Enabled exactly while there are unsaved changes.
	 */
	public final void updateSaveButton() {
		saveButton.setEnabled(modified);
	}




	/**
	 * Draws the background and strokes onto the surface; the first scale fits the photo into the
	 * surface while keeping its aspect ratio. Example: a 500×400 surface and a 1000×1000 photo
	 * give scale 0.4.
	 */
	public final void draw() {
		Canvas canvas = holder.lockCanvas();
		if (canvas != null && photo != null) {
			canvas.drawColor(Color.BLACK);
			Matrix cMatrix = new Matrix();
			scale = Math.min(surfaceViewWidth / photo.getWidth(), surfaceViewHeight / photo.getHeight());
			cMatrix.postScale(scale, scale);
			canvas.setMatrix(cMatrix);
			canvas.drawBitmap(photo, 0, 0, null);
			// For a background not in master size, the strokes get a scale fitted to the master
			// size instead, and that value stays in scale for touch conversion.
			if ( photo.getWidth() != DrawingHelpers.masterSize[0] ) {
				Matrix smat = new Matrix();
				scale = Math.min(surfaceViewWidth / DrawingHelpers.masterSize[0], surfaceViewHeight / DrawingHelpers.masterSize[1]);
				smat.postScale(scale, scale);
				canvas.setMatrix(smat);
			}
			DrawingHelpers.drawPaths(canvas, paths, ageInDays, false);
			holder.unlockCanvasAndPost(canvas);
		} else if (canvas != null) {
			holder.unlockCanvasAndPost(canvas);
		}
	}




	/**
	 * In mode 2 every event goes to the multi-touch controller. Otherwise positions are divided by
	 * scale into master units: draw mode starts a stroke on down and extends it on move and up,
	 * erase mode removes strokes near the finger on move and up.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent touchEvent) {
		if ( operationMode == 2 ) {
			return multiTouchController.onTouchEvent(touchEvent);
		}

		// Local flag, separate from the field of the same name, telling whether this event changed
		// anything; the field is set from it at the end.
		boolean modified = false;
		switch (touchEvent.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				if (operationMode == 0) // draw mode
				{ // for only seeing a Point instantly without moving far
					// Starting with a zero-length line shows a dot on touch down and gives the
					// next point a previous end point to connect from.
					currentOrigPath = new DrawingHelpers.DrawingPath();
					currentOrigPath.paintColor = paintColor;
					currentOrigPath.paintStrokeWidth = lineWidth;

					currentOrigPath.lines.add(new DrawingHelpers.Line(touchEvent.getX() / scale, touchEvent.getY() / scale, touchEvent.getX() / scale, touchEvent.getY() / scale));
					calcOrigCenter();
					calcRotPath(true);
					paths.add(currentRotPath);
				}
				modified = true;
			}
			break;

			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP: {
				if (operationMode == 1) // eraser mode
				{
					// For each stroke the squared distance starts as that to the end of its last
					// line; every other line adds its start point, or the closest point on it when
					// the touch projects inside it. A stroke within 10 master units is removed and
					// p stepped back so the next stroke is not skipped. Example: line
					// (0,0)-(10,0), touch (5,4): s_dot 50, s_sq 100, closest point (5,0), distance
					// squared 16 ≤ 100, so the stroke is erased.
					for (int p = 0; p < paths.size(); p++) {
						DrawingHelpers.DrawingPath c_p = (DrawingHelpers.DrawingPath) paths.get(p);
						float min_dist_sq = (touchEvent.getX() / scale - c_p.lines.get(c_p.lines.size() - 1).x1) * (touchEvent.getX() / scale - c_p.lines.get(c_p.lines.size() - 1).x1)
								+ (touchEvent.getY() / scale - c_p.lines.get(c_p.lines.size() - 1).y1) * (touchEvent.getY() / scale - c_p.lines.get(c_p.lines.size() - 1).y1);
						for (int l = 0; l < c_p.lines.size() - 1; l++)
						{
							float dist_sq = (touchEvent.getX() / scale - c_p.lines.get(l).x0) * (touchEvent.getX() / scale - c_p.lines.get(l).x0)
									+ (touchEvent.getY() / scale - c_p.lines.get(l).y0) * (touchEvent.getY() / scale - c_p.lines.get(l).y0);
							float s_x = c_p.lines.get(l).x1 - c_p.lines.get(l).x0, s_y = c_p.lines.get(l).y1 - c_p.lines.get(l).y0, s_sq = s_x * s_x + s_y * s_y;
							float s_dot = (touchEvent.getX() / scale - c_p.lines.get(l).x0) * s_x + (touchEvent.getY() / scale - c_p.lines.get(l).y0) * s_y;
							if (s_dot > 0 && s_dot < s_sq) { // touch point projects onto the segment
								dist_sq = (touchEvent.getX() / scale - (c_p.lines.get(l).x0 + s_x * (s_dot / s_sq))) * (touchEvent.getX() / scale - (c_p.lines.get(l).x0 + s_x * (s_dot / s_sq)))
										+ (touchEvent.getY() / scale - (c_p.lines.get(l).y0 + s_y * (s_dot / s_sq))) * (touchEvent.getY() / scale - (c_p.lines.get(l).y0 + s_y * (s_dot / s_sq)));
							}
							if (dist_sq < min_dist_sq)
								min_dist_sq = dist_sq;
						}
						if (min_dist_sq <= 10*10) {
							paths.remove(p);
							p--;
							modified = true;
						}
					}
					// After erasing, the new last stroke is wrapped in a fresh copy so move, undo
					// and erase work on it.
					if ( modified && paths.size() > 0 ) {
						currentOrigPath = (DrawingHelpers.DrawingPath) paths.get(paths.size() - 1);
						calcOrigCenter();
						calcRotPath(true);
						paths.set(paths.size() - 1, currentRotPath);
					}
				} else {
					// In draw mode each point adds a line from the previous end point, and
					// calcRotPath(false) carries it into the stroke in paths under the current
					// transform.
					if (currentOrigPath != null) {
						currentOrigPath.lines.add(new DrawingHelpers.Line(
								currentOrigPath.lines.get(currentOrigPath.lines.size() - 1).x1,
								currentOrigPath.lines.get(currentOrigPath.lines.size() - 1).y1,
								touchEvent.getX() / scale, touchEvent.getY() / scale));
						calcRotPath(false);
					}
					modified = true;
				}
			}
			break;
		}
		// Erasing rebuilds the background from the template before the redraw; the onResume call
		// does nothing unless the screen is paused.
		if ( modified ) {
			this.modified = true;
			if (operationMode == 1) {
				recalcBackground();
			}
			onResume();
			updateSaveButton();
			draw();
		}
		return true;
	}




	/**
	 * Records the surface size and, unless easterEggLevel is 6, caps it at the photo size for
	 * photos wider than 458 or taller than 407, which keeps scale at most 1 in the capped
	 * direction; then redraws with the new size.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		surfaceViewWidth = surfaceView.getWidth();
		surfaceViewHeight = surfaceView.getHeight();
		if ( easterEggLevel != 6 )
			if ( photo != null ) {
				if ( photo.getWidth() > 458 ) {
					if (surfaceViewWidth > photo.getWidth())
						surfaceViewWidth = photo.getWidth();
				}
				if ( photo.getHeight() > 407 ) {
					if (surfaceViewHeight > photo.getHeight())
						surfaceViewHeight = photo.getHeight();
				}
			}

		// Runs onResume's body in case it has not run yet; with isPaused false this does nothing.
		onResume();
		setLineWidthImage();

		draw();

		updateSaveButton();
	}




	/**
	 * Stores the size early; the system follows with surfaceChanged, which caps the size and
	 * draws.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceViewWidth = surfaceView.getWidth();
		surfaceViewHeight = surfaceView.getHeight();
	}




	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}




	/**
	 * Writes the edited note on the task's background thread and returns true only if the database
	 * update, the drawing file and the preview all succeed. The pre-rendered sheet file is written
	 * too, but its failure only sets errorMsg.
	 */
	public boolean generateNote() {
		Context context = App.getContext();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		Intent givenIntent = getIntent();
		boolean isFromChat = givenIntent.getBooleanExtra("EXTRA_IS_FROM_CHAT", false);

		// Outside a chat, the first save ever forces always-on-top, and the preference records
		// that this has happened.
		if ((!prefs.getBoolean("forcedAlwaysOnTopOnce", false)) && !isFromChat) {
			// force the note on top once
			alwaysOnTop = true;
			prefs.edit().putBoolean("forcedAlwaysOnTopOnce", true).apply();
		}

		// Times are shifted by the server-minus-local offset, kept in seconds, so stored times
		// follow server time.
		long now_millis = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
		long exp_millis = 0;
		CheckBox ageCheckBox = findViewById(R.id.agingEffectCheckBox);
		// With aging checked, the note expires seven days from now; unchecked stores 0, which
		// onResume later reads back to uncheck the box.
		if (ageCheckBox != null && ageCheckBox.isChecked()) {
			Calendar now = Calendar.getInstance();
			now.add(Calendar.DAY_OF_YEAR, 7);
			exp_millis = now.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
		}

		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(false);
		DataAdapter.BotherMeNoteInfo botherMeNote = dataAdapter.fetchBotherMeNote(idFromIntent);
		boolean error = true;
		if (botherMeNote != null) {
			botherMeNote.setHasDrawing(paths != null && paths.size() > 0);
			botherMeNote.setCreationTime(now_millis);
			botherMeNote.setExpirationTime(exp_millis);
			botherMeNote.setSheetType(sheetType);
			botherMeNote.setHueValue(hue);
			botherMeNote.setSolidColor(hasSolidColor);

			boolean updated = dataAdapter.updateBotherMeNote(botherMeNote);
			error = !updated;
			if (error)
				errorMsg = "Updating note in database failed.";
			try {
				// Strokes, or an always-on-top save, write the drawing file; otherwise an existing
				// drawing file is deleted.
				if ( (paths != null && paths.size() > 0) || alwaysOnTop )
					dataAdapter.putPathsToDrawingFile(botherMeNote.getId(), paths);
				else {
					java.io.File f = dataAdapter.getFileStreamPath(DataAdapter.getDrawingFileName(botherMeNote.getId()));
					f.delete();
				}
			} catch ( Exception ex ) {
				ex.toString();
				errorMsg = " " + ex + DataAdapter.getDrawingFileName(botherMeNote.getId());
				error = true;
			}

			// The preview is rendered only after a successful update; its failure adds to any
			// earlier error.
			if (updated) {
				// The preview is only rendered after a successful database update; a null bitmap
				// marks the save as failed.
				Bitmap bm = DrawingHelpers.renderAndSaveNoteAndPreview(this, dataAdapter, botherMeNote);
				error = error || (bm == null);
				if (bm == null)
					errorMsg = "renderAndSaveNoteAndPreview failed.";
			}

			// pre-render the sheet background together with the drawing into the sheet file
			Bitmap sheetBitmap = TemplateManager.getSheetBitmap(App.getContext(), sheetType);
			if (sheetBitmap != null) {
				Bitmap maskBitmap = TemplateManager.getMaskBitmap(App.getContext(), sheetType);
				sheetBitmap = DrawingHelpers.getSheetBitmap(dataAdapter, sheetBitmap, maskBitmap, botherMeNote);
				FileOutputStream fos = null;
				try {
					// The template is copied into a new ARGB_8888 bitmap with bitmap filtering,
					// the strokes are drawn over it, and the result is written as PNG to this
					// note's sheet file.
					Bitmap tmpbm = Bitmap.createBitmap(sheetBitmap.getWidth(), sheetBitmap.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas tcanvas = new Canvas(tmpbm);
					Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
					tcanvas.drawBitmap(sheetBitmap, new Matrix(), paint);
					DrawingHelpers.drawPaths(tcanvas, paths, botherMeNote.getAgeInDays(), true);
					fos = dataAdapter.openSheetFileOutput(idFromIntent);
					tmpbm.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, fos);
				} catch (Throwable t) { // only the message is set, the result stays as it is
					errorMsg = "saving pre-rendered sheet background failed: " + t;
					t.toString();
				} finally {
					try {
						if (fos != null)
							fos.close();
					} catch (IOException ex) {
					}
				}
			}
		}
		else
			errorMsg = "Getting note to modify from database failed.";
		dataAdapter.close();

		return !error;
	}




	/**
	 * Runs generateNote off the UI thread behind a progress dialog and then closes the screen; the
	 * constructor's flag goes to the outer alwaysOnTop, which generateNote and onPostExecute read.
	 */
	public class CommitChangesTask extends AsyncTask<Void, Long, Boolean> {

		public CommitChangesTask(boolean alwaysOnTop) {
			DrawNoteActivity.this.alwaysOnTop = alwaysOnTop;
		}




		@Override
		public void onPreExecute() {
			progressDialog = ProgressDialog.show(DrawNoteActivity.this, null, getString(R.string.saving), true);
		}




		@Override
		public Boolean doInBackground(Void... arg0) {
			return generateNote();
		}




		/**
		 * Reports a failure with a toast, then hands the note id and the always-on-top flag back
		 * with RESULT_OK or RESULT_CANCELED and finishes, so the screen closes whether or not the
		 * save worked.
		 */
		@Override
		public void onPostExecute(Boolean result) {
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (Exception ex) {
			}
			if ( !result.booleanValue() )
				Toast.makeText(App.getContext(), App.getContext().getResources().getString(android.R.string.dialog_alert_title) + ": " + errorMsg, Toast.LENGTH_LONG).show();

			Intent intent = new Intent(App.getContext(), DrawNoteActivity.class);
			intent.putExtra("EXTRA_ALWAYS_ONTOP", alwaysOnTop);
			intent.putExtra("EXTRA_ID", idFromIntent);
			setResult(result.booleanValue() ? RESULT_OK : RESULT_CANCELED, intent);
			finish();
		}
	}




	/**
	 * Hands back currentOrigPath whatever the touch point, so a gesture anywhere on the surface
	 * acts on the newest stroke.
	 */
	@Override
	public DrawingHelpers.DrawingPath getDraggableObjectAtPoint(MultiTouchController.PointInfo touchPoint) {
		return currentOrigPath;
	}




	/**
	 * Reports the stored transform so each gesture continues from where the previous one left the
	 * stroke.
	 */
	@Override
	public void getPositionAndScale(DrawingHelpers.DrawingPath obj, MultiTouchController.PositionAndScale objPosAndScaleOut) {
		objPosAndScaleOut.set(rotPathPosAndScale.getXOff(), rotPathPosAndScale.getYOff(), rotPathPosAndScale.getScale(), rotPathPosAndScale.getAngle());
	}




	/**
	 * Nothing is marked when a gesture starts.
	 */
	@Override
	public void selectObject(DrawingHelpers.DrawingPath obj, MultiTouchController.PointInfo touchPoint) {
	}




	/**
	 * Rebuilds photo from the template with the note's colors and text the first time it is
	 * called; every later call does nothing because alreadyUndone stays true.
	 */
	public void recalcBackground() {
		// rebuild the background once from the sheet template instead of the pre-rendered result
		if ( !alreadyUndone ) {
			alreadyUndone = true;
			Bitmap sheetBitmap = TemplateManager.getSheetBitmap(context, sheetType);
			if (sheetBitmap != null) {
				Bitmap maskBitmap = TemplateManager.getMaskBitmap(context, sheetType);
				DataAdapter.BotherMeNoteInfo botherMeNote = null;
				DataAdapter dataAdapter = new DataAdapter();
				dataAdapter.open(true);
				botherMeNote = dataAdapter.fetchBotherMeNote(idFromIntent);
				dataAdapter.close();
				// photo is replaced by the template image even when the note has no text, and
				// stays unchanged when the note or the image is missing; text goes onto a mutable
				// copy, and a failure while copying or drawing it is swallowed.
				if ( (botherMeNote != null) && ((photo = DrawingHelpers.getSheetBitmap(dataAdapter, sheetBitmap, maskBitmap, botherMeNote)) != null)
						&& ((botherMeNote.getText() != null) && (botherMeNote.getText().length() > 0)) ) {
					try {
						photo = photo.copy(Bitmap.Config.ARGB_8888, true/*mutable*/);
						DrawingHelpers.renderTextOnIt(new Canvas(photo), botherMeNote, new Matrix());
					} catch (Throwable t) {
						t.toString();
					}
				}
			}
		}
	}




	/**
	 * Stores the new transform on every call, but recomputes the stroke, rebuilds the background,
	 * redraws and marks the note modified only when enough time has passed since lastDrawn;
	 * skipped transforms show on the next redraw.
	 */
	@Override
	public boolean setPositionAndScale(DrawingHelpers.DrawingPath obj, MultiTouchController.PositionAndScale newObjPosAndScale, MultiTouchController.PointInfo touchPoint) {
		rotPathPosAndScale.set(newObjPosAndScale.getXOff(), newObjPosAndScale.getYOff(), newObjPosAndScale.getScale(), newObjPosAndScale.getAngle());

		long now_millis = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
		if ( (now_millis - lastDrawn) >= 33 ) { // limits drawing to about 30 fps
			calcRotPath(false);
			recalcBackground();
			lastDrawn = now_millis;
			draw();

			updateSaveButton();
			modified = true;
		}

		return false;
	}




}
