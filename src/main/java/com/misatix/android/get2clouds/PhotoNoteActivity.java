/*
 * Lets the user place a note's photo on a sheet template drawn on a SurfaceView, then saves that
 * placement and renders the result. The activity reads the note through DataAdapter and keeps one
 * Img holding the photo bitmap with its center, scale and angle. It redraws that Img over or under
 * the sheet bitmap that renewBackground builds for the current mode. MultiTouchController drives
 * dragging, pinching and rotating through getDraggableObjectAtPoint, getPositionAndScale,
 * setPositionAndScale and selectObject, except in mode 1, where touches are not consumed.
 * Positions are stored in units of a 458-wide area, so they survive surface size changes, restarts
 * and saving. Saving runs CommitChangesTask, whose background generateNote writes the placement
 * and the rendered files before the activity finishes with a result.
 */
package com.misatix.android.get2clouds;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.metalev.multitouch.controller.MultiTouchController;

public class PhotoNoteActivity extends AppCompatActivity
    implements View.OnTouchListener, MultiTouchController.MultiTouchObjectCanvas<PhotoNoteActivity.Img>,
               SurfaceHolder.Callback {

  /**
   * Cleared in onResume and set in onPause; autoMenu only acts while it is false.
   */
  public boolean isPaused = true;

  /**
   * Note ID from the EXTRA_ID intent extra, -1 when absent; every database read and photo or sheet
   * file access here is keyed by it.
   */
  public long idFromIntent = -1L;

  /**
   * -1 means not yet resolved; onCreate fills it from the note or the defaultSheetType preference,
   * and onActivityResult replaces it after a sheet change.
   */
  public int sheetType = -1;

  /**
   * Written by the CommitChangesTask constructor, possibly forced true by generateNote, and
   * returned in the EXTRA_ALWAYS_ONTOP result extra.
   */
  public boolean alwaysOnTop;

  /**
   * Blocks a second save or discard while one is running; reset in onResume.
   */
  public boolean finishing;

  public static Handler myHandler = new Handler();

  /**
   * Only the back key reads this: when true, back commits changes instead of leaving.
   */
  public boolean modified = false;

  public SurfaceView surfaceView;

  public SurfaceHolder holder;

  /**
   * Draw order: later entries are painted on top and hit-tested first. Only surfaceCreated adds an
   * Img, and only when the list is empty, so it holds at most one.
   */
  public ArrayList<Img> mImages = new ArrayList();

  /**
   * Plain or composed sheet image from renewBackground; Img.draw scales it to fit the drawing
   * area.
   */
  public Bitmap sheetBitmap;

  public short scaleAndRotateMode = 0; // 0=free placement,1=auto frame,2=wrap around

  public MultiTouchController<Img> multiTouchController = new MultiTouchController(this);
  /**
   * Last touch state, copied in setPositionAndScale and selectObject and read by Img.draw to paint
   * touch markers.
   */
  public MultiTouchController.PointInfo mCurrTouchPoint = new MultiTouchController.PointInfo();

  @Override public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    idFromIntent = getIntent().getLongExtra("EXTRA_ID", -1L);

    // The note is read only to resolve sheetType; when no note exists for the ID, sheetType stays
    // -1.
    DataAdapter db = new DataAdapter();
    db.open(true);
    DataAdapter.BotherMeNoteInfo note = db.fetchBotherMeNote(idFromIntent);
    if(sheetType == -1) {
      if(note != null) {
        sheetType = note.getSheetType();
        // A note without its own sheet type falls back to the user's default, or 0 if none is
        // stored.
        if(sheetType == -1) {
          SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(this);
          sheetType = shPrefs.getInt("defaultSheetType", 0);
        }
      }
    }
    db.close();

    // Restores what onSaveInstanceState stored in 458-width units; Img's constructor rescales it
    // once the surface width is known.
    if(savedInstanceState != null) {
      scaleAndRotateMode = savedInstanceState.getShort("ImgScaleMode");
      initialImgCenterX = savedInstanceState.getFloat("ImgCenterX");
      initialImgCenterY = savedInstanceState.getFloat("ImgCenterY");
      initialImgScale = savedInstanceState.getFloat("ImgScale");
      initialImgAngle = savedInstanceState.getFloat("ImgAngle");
    }

    // Builds the layout through the same path as a real configuration change; the null argument
    // skips the super call.
    onConfigurationChanged(null);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  @Override public void onStart() {
    super.onStart();
    App.setCurrentActivity(this);
    fixEdge2Edge();
  }

  /**
   * From API 30 (Build.VERSION_CODES.R) on, pads the top layout by the system bar insets so
   * content is not drawn under the bars; older versions are left unchanged.
   */
  public void fixEdge2Edge() {
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      final LinearLayout top = findViewById(R.id.top);
      if(top != null) {
        top.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
          @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets windowInsets) {
            Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars());
            top.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            // Returns the insets unconsumed so child views still receive them.
            return windowInsets;
          }
        });
      }
    }
  }

  /**
   * Re-inflates the layout on each configuration change, so the touch listener, close button and
   * surface callback are rebound; the new surface then calls surfaceCreated and surfaceChanged,
   * which recompute sizes and redraw.
   */
  @Override public void onConfigurationChanged(Configuration newConfiguration) {

    if(newConfiguration != null) super.onConfigurationChanged(newConfiguration);

    setContentView(R.layout.note_edit_photo);

    LinearLayout shapeBar = findViewById(R.id.shapeBar);
    shapeBar.setVisibility(View.GONE);

    surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
    surfaceView.setOnTouchListener(this);

    closeButton = (ImageView)findViewById(R.id.closeButton);
    closeButton.setImageResource(R.drawable.close);
    closeButton.setVisibility(View.VISIBLE);

    holder = surfaceView.getHolder();
    holder.addCallback(this);
  }

  public ImageView closeButton;

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // mImages.get(0) throws while no Img exists; the catch keeps the state save going with only
    // the keys already written. Positions and scale are multiplied by 458 over surfaceViewWidth,
    // e.g. centerX 527 on a 1054-wide area is saved as 229.
    try {
      outState.putShort("ImgScaleMode", scaleAndRotateMode);
      outState.putFloat("ImgCenterX", mImages.get(0).centerX * 458f / surfaceViewWidth);
      outState.putFloat("ImgCenterY", mImages.get(0).centerY * 458f / surfaceViewWidth);
      outState.putFloat("ImgScale", mImages.get(0).scale * 458f / surfaceViewWidth);
      // The snapped angle goes back to radians, the unit Img.setPos and the controller use; e.g.
      // 45° is saved as about 0.785.
      outState.putFloat("ImgAngle", (float) (mImages.get(0).getSnappedAngle() * Math.PI / 180.0));
    } catch(RuntimeException e) {
      e.printStackTrace();
    }
  }

  /**
   * Updates the three mode buttons, rebuilds sheetBitmap for the current mode and redraws. The
   * active mode's button is disabled and dimmed to alpha 0x6f; the other two are enabled at full
   * alpha.
   */
  public void renewBackground() {
    ImageButton drawModePlaceOntop = ((ImageButton)findViewById(R.id.drawModePlaceOntop));
    drawModePlaceOntop.setEnabled(scaleAndRotateMode != 0);
    int imageAlpha = scaleAndRotateMode != 0 ? 0xff : 0x6f;
    drawModePlaceOntop.setImageAlpha(imageAlpha);

    ImageButton drawModeAutoFrame = ((ImageButton)findViewById(R.id.drawModeAutoFrame));
    drawModeAutoFrame.setEnabled(scaleAndRotateMode != 1);
    imageAlpha = scaleAndRotateMode != 1 ? 0xff : 0x6f;
    drawModeAutoFrame.setImageAlpha(imageAlpha);

    ImageButton drawModeFaceInHole = ((ImageButton)findViewById(R.id.drawModeFaceInHole));
    drawModeFaceInHole.setEnabled(scaleAndRotateMode != 2);
    imageAlpha = scaleAndRotateMode != 2 ? 0xff : 0x6f;
    drawModeFaceInHole.setImageAlpha(imageAlpha);

    DataAdapter dbAdapter = new DataAdapter();
    // Modes 0 and 2 use the plain template; mode 1 composes the template, its mask and the note's
    // photo into one bitmap through DrawingHelpers.
    if(this.scaleAndRotateMode != 1) {
      sheetBitmap = TemplateManager.getSheetBitmap(this, sheetType);
    } else {
      try {
        dbAdapter.open(true);
        DataAdapter.BotherMeNoteInfo note = dbAdapter.fetchBotherMeNote(idFromIntent);
        Bitmap sheetBackgroundBitmap = TemplateManager.getSheetBitmap(this, sheetType);
        Bitmap maskBitmap = TemplateManager.getMaskBitmap(this, sheetType);
        // Clears scaling on the fetched object only, so the composed image uses the automatic
        // frame; this method makes no update call for the note.
        note.setPhotoNoScaling();
        sheetBitmap = DrawingHelpers.getSheetBitmap(dbAdapter,
                                      sheetBackgroundBitmap,
                                      maskBitmap,
                                      note);
      } catch(Exception e) {
      } finally {
        // Runs whether or not composing failed; on failure sheetBitmap keeps its previous value
        // and the redraw below still happens.
        dbAdapter.close();
      }
    }

    draw();
  }

  @Override public void onResume() {
    super.onResume();
    isPaused = false;
    finishing = false;
    // Re-reads the ID from the activity's intent before renewBackground queries the note.
    idFromIntent = getIntent().getLongExtra("EXTRA_ID", -1L);

    renewBackground();
  }

  /**
   * Dismisses a save dialog still showing so it does not outlive the activity; errors from
   * dismissing are ignored.
   */
  @Override public void onDestroy() {
    try {
      if(progressDialog != null) {
        progressDialog.dismiss();
        progressDialog = null;
      }
    } catch (Exception e){} // IllegalArgumentException etc.
    super.onDestroy();
  }

  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Delays autoMenu by 100 ms so the window is attached before the options menu may be opened.
    myHandler.postDelayed(autoMenu, 100);
  }

  @Override public void onPause() {
    super.onPause();
    if(!isPaused) isPaused = true;
  }

  /**
   * Handles the return from ChooseSheetActivity, request 1900 from onOptionsItemSelected; other
   * requests and a null result intent are ignored. The ID comes from this activity's own intent,
   * the new sheet type from the stored note.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if(intent != null) {
      idFromIntent = getIntent().getLongExtra("EXTRA_ID", -1L);
      if(requestCode == 1900) {
        DataAdapter db = new DataAdapter();
        db.open(true);
        DataAdapter.BotherMeNoteInfo note = db.fetchBotherMeNote(idFromIntent);
        db.close();
        if(note != null) {
          sheetType = note.getSheetType();
          // A sheet with a mask bitmap offers wrap-around mode, one without offers place-on-top,
          // and only the matching button is visible.
          boolean sheetHasBlindFolds = TemplateManager.getMaskBitmap(this, sheetType) != null;
          ((ImageButton)findViewById(R.id.drawModePlaceOntop)).setVisibility(sheetHasBlindFolds ? View.INVISIBLE : View.VISIBLE);
          ((ImageButton)findViewById(R.id.drawModeFaceInHole)).setVisibility(sheetHasBlindFolds ? View.VISIBLE : View.INVISIBLE);
          // Same rule as Img's constructor: a note with a scaled photo gets mode 2 on a masked
          // sheet and 0 otherwise; without a scaled photo it gets 1. E.g. scaled photo, no mask
          // gives 0.
          scaleAndRotateMode = (short) (note.hasScaledPhoto() ? (sheetHasBlindFolds ? 2 : 0) : 1); // 1: autoframe
        }
        renewBackground();
      }
    }
  }


  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.photo_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {

    // Request code 1900 is matched in onActivityResult to reload the sheet.
    if(item.getItemId() == R.id.photo_changeSheet) {
      startActivityForResult(new Intent(this, ChooseSheetActivity.class).putExtra("EXTRA_ID", idFromIntent), 1900);
      return true;
    }
    switch(item.getItemId()) {
      case android.R.id.home:
        // Up navigation discards, like the discard button.
        onDiscardButtonClick(null);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * While the autoOpenPhotoOptions preference is true, opens the options menu on displays narrower
   * than 500 dp (1080 px at density 3 is 360 dp, so it opens), then clears the preference even on
   * wide displays so later runs skip it. While paused nothing changes.
   */
  public Runnable autoMenu = new Runnable() {
    @Override public void run() {
      if(!isPaused) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PhotoNoteActivity.this);
        if (prefs.getBoolean("autoOpenPhotoOptions", true)) {
          int width = getWindowManager().getDefaultDisplay().getWidth();
          if (width < 500 * getResources().getDisplayMetrics().density)
            openOptionsMenu();
          prefs.edit().putBoolean("autoOpenPhotoOptions", false).apply();
        }
      }
    }
  };

  public String errorMsg = null;

  /**
   * Saves with alwaysOnTop requested; finishing ignores repeated taps.
   */
  public void onAlwaysOnTopClick(View view) {
    if (!finishing) {
      finishing = true;
      new CommitChangesTask(true).execute();
    }
  }

  /**
   * Clears the photo flag on the stored note before saving through onSaveButtonClick, so the save
   * sees the updated note.
   */
  public void onRemoveImageClick(View view) {
    DataAdapter db = new DataAdapter();
    db.open(false);
    DataAdapter.BotherMeNoteInfo note = db.fetchBotherMeNote(idFromIntent);
    if(note != null) {
      note.setHasPhoto(false, 0);
      db.updateBotherMeNote(note);
    }
    db.close();
    onSaveButtonClick(view);
  }

  public void onSaveButtonClick(View view) {
    if (!finishing) {
      finishing = true;
      App.startAsyncTask(new CommitChangesTask(false));
    }
  }

  /**
   * Back saves only when modified is true; otherwise the default back handling runs.
   */
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if(modified) {
        if (!finishing) {
          finishing = true;
          new CommitChangesTask(false).execute();
        }
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Leaves with RESULT_CANCELED unless a save is already running.
   */
  public void onDiscardButtonClick(View view) {
    if (!finishing) {
      setResult(RESULT_CANCELED);
      finish();
    }
  }

  /**
   * Paints a whole frame: black background, then each Img in list order, which draws the sheet and
   * photo itself. lockCanvas returns null when the surface is unavailable, and then nothing is
   * drawn or posted.
   */
  private void draw() {
    Canvas c = holder.lockCanvas();
    if (c != null) {
      // clear the screen
      c.drawColor(0xff000000);

      int imgCount = mImages.size();
      for(int i = 0; i < imgCount; i++) {
        Img img = mImages.get(i);
        if(img != null) img.draw(c);
      }
    holder.unlockCanvasAndPost(c);
    }
  }

  /**
   * In auto frame (1) touches are not consumed, so the photo cannot be moved; in modes 0 and 2 the
   * controller handles them. performClick on release keeps click handling for accessibility
   * services.
   */
  @Override public boolean onTouch(View v, MotionEvent event) {

    if(event.getAction() == MotionEvent.ACTION_UP) v.performClick();
    if(scaleAndRotateMode != 1) {
      return multiTouchController.onTouchEvent(event);
    }
    return false;
  }

  /**
   * Drawing area cut from the view size to a 458:407 aspect ratio; all Img positions are in these
   * pixels.
   */
  public float surfaceViewWidth;
  public float surfaceViewHeight;
  /**
   * Width before the latest surface change, used to rescale the Img proportionally.
   */
  public float lastSurfaceViewWidth;

  /**
   * Recomputes the drawing area like surfaceCreated, but caps each side at the sheet bitmap's size
   * only when that side exceeds 458 or 407. E.g. a 1200×800 view: 800 is under 1200·407/458 ≈
   * 1066, so the width becomes 800·458/407 ≈ 900.
   */
  @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    surfaceViewWidth = surfaceView.getWidth();
    surfaceViewHeight = surfaceView.getHeight();
    if(surfaceViewHeight > surfaceViewWidth * 407 / 458) { // not too high
      surfaceViewHeight = surfaceViewWidth * 407 / 458;
    } else {
      surfaceViewWidth = surfaceViewHeight * 458 / 407;
    }
    if(sheetBitmap != null && sheetBitmap.getWidth() > 458 && surfaceViewWidth > sheetBitmap.getWidth()) surfaceViewWidth = sheetBitmap.getWidth();
    if(sheetBitmap != null && sheetBitmap.getHeight() > 407 && surfaceViewHeight > sheetBitmap.getHeight()) surfaceViewHeight = sheetBitmap.getHeight();

    // Skipped on the first change and when the width is unchanged.
    if(!mImages.isEmpty() && lastSurfaceViewWidth > 0 && lastSurfaceViewWidth != surfaceViewWidth) {
      // keep the photo frame proportional to the new surface size
      mImages.get(0).adjustScaling(lastSurfaceViewWidth, surfaceViewWidth);
    }
    lastSurfaceViewWidth = surfaceViewWidth;

    boolean sheetHasBlindFolds = TemplateManager.getMaskBitmap(this, sheetType) != null;
    ((ImageButton)findViewById(R.id.drawModePlaceOntop)).setVisibility(sheetHasBlindFolds ? View.INVISIBLE : View.VISIBLE);
    ((ImageButton)findViewById(R.id.drawModeFaceInHole)).setVisibility(sheetHasBlindFolds ? View.VISIBLE : View.INVISIBLE);

    renewBackground();
  }

  /**
   * E.g. a 1080×1920 view is taller than 1080·407/458 ≈ 960, so the height becomes about 960, and
   * the caps give 1054×937. The Img is created here because its constructor places the photo
   * relative to these sizes.
   */
  @Override public void surfaceCreated(SurfaceHolder holder) {

    surfaceViewWidth = surfaceView.getWidth();
    surfaceViewHeight = surfaceView.getHeight();
    if(surfaceViewHeight > surfaceViewWidth * 407 / 458) { // not too high
      surfaceViewHeight = surfaceViewWidth * 407 / 458;
    } else {
      surfaceViewWidth = surfaceViewHeight * 458 / 407;
    }
    if(surfaceViewWidth > 1054) surfaceViewWidth = 1054;
    if(surfaceViewHeight > 937) surfaceViewHeight = 937;
    lastSurfaceViewWidth = surfaceViewWidth;

    if(this.mImages.isEmpty()) this.mImages.add(new Img());

    renewBackground();
  }

  @Override public void surfaceDestroyed(SurfaceHolder holder) {
  }

  public ProgressDialog progressDialog;

  /**
   * Shows a progress dialog, runs generateNote off the UI thread, then returns RESULT_OK or
   * RESULT_CANCELED with the ID and alwaysOnTop extras and finishes.
   */
  public class CommitChangesTask extends AsyncTask<Void, Long, Boolean> {

    public CommitChangesTask(boolean alwaysOnTop) {
      // Writes the flag on the activity, not the task, so generateNote can still override it.
      PhotoNoteActivity.this.alwaysOnTop = alwaysOnTop;
    }

    @Override public void onPreExecute() {
      progressDialog = ProgressDialog.show(PhotoNoteActivity.this, null, getString(R.string.saving), true);
    }

    @Override public Boolean doInBackground(Void... voids) {
      return generateNote();
    }

    @Override public void onPostExecute(Boolean aBoolean) {

      try {
        if(progressDialog != null) {
          progressDialog.dismiss();
          progressDialog = null;
        }
      } catch (Exception e){} // IllegalArgumentException etc.
      Intent intent = new Intent(App.getContext(), PhotoNoteActivity.class);
      intent.putExtra("EXTRA_ALWAYS_ONTOP", alwaysOnTop);
      intent.putExtra("EXTRA_ID", idFromIntent);
      // The result intent carries the ID and flag whether or not saving succeeded.
      setResult(aBoolean ? RESULT_OK : RESULT_CANCELED, intent);
      finish();
    }
  }

  /**
   * Runs on the background thread: writes placement and sheet type to the note, renders the note
   * and preview, then writes the composed sheet as PNG to the note's sheet file. Returns false if
   * the note is missing, rendering returned null or composing or writing threw.
   */
  public boolean generateNote() {

    DisplayMetrics displaymetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

    SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
    Intent intent = getIntent();
    boolean isFromChat = intent.getBooleanExtra("EXTRA_IS_FROM_CHAT", false);
    // The first save not coming from chat forces alwaysOnTop on and records forcedAlwaysOnTopOnce,
    // so it happens once.
    if(!mainPrefs.getBoolean("forcedAlwaysOnTopOnce", false) && !isFromChat) {
      alwaysOnTop = true;
      mainPrefs.edit().putBoolean("forcedAlwaysOnTopOnce", true).apply();
    }

    DataAdapter db = new DataAdapter();
    db.open(false);
    DataAdapter.BotherMeNoteInfo note = db.fetchBotherMeNote(idFromIntent);
    if(note != null && note.hasPhoto()) {
      // Stored in 458-width units with the angle in degrees from getSnappedAngle; e.g. on a
      // 1054-wide area, centerX 527 and scale 0.5 become 229 and about 0.217.
      if (scaleAndRotateMode != 1) {
        note.setPhotoScaling((int) (mImages.get(0).getCenterX() * 458f / surfaceViewWidth),
                (int) (mImages.get(0).getCenterY() * 458f / surfaceViewWidth),
                mImages.get(0).getScale() * 458f / surfaceViewWidth,
                mImages.get(0).getSnappedAngle());
      } else {
        // Auto frame stores no scaling, matching renewBackground's mode 1 composition.
        note.setPhotoNoScaling();
      }
      note.setSheetType(sheetType);
      db.updateBotherMeNote(note);
    }
    boolean error = note == null || DrawingHelpers.renderAndSaveNoteAndPreview(this, db, note) == null;

    FileOutputStream fileOutputStream = null;
    try {
      Bitmap sheetBitmap = DrawingHelpers.getSheetBitmap(db,
              TemplateManager.getSheetBitmap(this, sheetType),
              TemplateManager.getMaskBitmap(this, sheetType),
              note);

      fileOutputStream = db.openSheetFileOutput(idFromIntent);
      // The quality argument has no effect for lossless PNG.
      sheetBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);

    } catch(Throwable e) {
      // Any throwable while composing or writing marks the save failed; the stream is still closed
      // below.
      error = true;
    } finally {
      if(fileOutputStream != null) {
        try {
          fileOutputStream.close();
        } catch(IOException e) {
        }
      }
    }
    db.close();

    return !error;
  }

  /**
   * Searches from the end of mImages so the topmost image is found first; returns null when the
   * touch is outside every box.
   */
  @Override public Img getDraggableObjectAtPoint(MultiTouchController.PointInfo touchPoint) {
    float x = touchPoint.getX(), y = touchPoint.getY();

    // hit test with last image first
    int imgCount = mImages.size();
    for(int i = imgCount - 1; i >= 0; i--) {
      Img im = mImages.get(i);
      if(im.containsPoint(x, y))
        return im;
    }
    return null;
  }

  /**
   * Gives the controller the current center, scale and unsnapped angle as the gesture's starting
   * point.
   */
  @Override public void getPositionAndScale(Img obj, MultiTouchController.PositionAndScale objPosAndScaleOut) {
    objPosAndScaleOut.set(obj.getCenterX(), obj.getCenterY(), obj.getScale(), obj.getAngle());
  }

  /**
   * Time of the last redraw during a gesture, on the same offset clock as setPositionAndScale.
   */
  public static long lastDrawn = 0;

  /**
   * Applies each gesture update but redraws at most every 33 ms. The server time offset is added
   * to both now and lastDrawn, so it does not change the interval while the offset stays the same.
   */
  @Override public boolean setPositionAndScale(Img obj, MultiTouchController.PositionAndScale newObjPosAndScale, MultiTouchController.PointInfo touchPoint) {
    boolean ok = obj.setPos(newObjPosAndScale);
    mCurrTouchPoint.set(touchPoint);
    long now = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
    if(now - 33 >= lastDrawn) {
      draw();
      lastDrawn = now;
    }
    return ok;
  }

  /**
   * Moves the selected image to the end of mImages so it draws on top and is hit first; a null obj
   * only records the touch and redraws.
   */
  @Override public void selectObject(Img obj, MultiTouchController.PointInfo touchPoint) {
    if(obj != null) {
      mImages.remove(obj);
      mImages.add(obj);
    }
    mCurrTouchPoint.set(touchPoint);
    draw();
  }

  /**
   * Placement restored from saved state, in 458-width units with the angle in radians;
   * initialImgScale 0 means nothing was restored.
   */
  public float initialImgCenterX;
  public float initialImgCenterY;
  public float initialImgScale;
  public float initialImgAngle;

  /**
   * Photo bitmap and its placement: center and scale in drawing-area pixels, angle in radians, and
   * the unrotated box minX..maxY that setPos derives. Img.draw also paints the sheet, touch
   * markers and handles, so it renders the whole scene.
   */
  public class Img {
    public Bitmap bitmap;
    public int width, height;
    public float centerX, centerY;
    public float scale;
    public float angle;
    public float minX, minY, maxX, maxY;

    /**
     * Loads the photo, then takes its starting placement from restored state, else the note's
     * stored placement, else a fit-to-area default. Nothing is placed when the note or bitmap is
     * missing.
     */
    public Img() {
      load();

      DataAdapter db = new DataAdapter();
      db.open(true);
      DataAdapter.BotherMeNoteInfo note = db.fetchBotherMeNote(idFromIntent);
      db.close();
      if(note != null && bitmap != null) {
        // initial frame:
        if(initialImgScale != 0) {
          scale = initialImgScale * surfaceViewWidth / 458f;
          setPos(initialImgCenterX * surfaceViewWidth / 458f, initialImgCenterY * surfaceViewWidth / 458f,
              scale, initialImgAngle);
        } else {
          // first initialization:
          boolean sheetHasBlindFolds = TemplateManager.getMaskBitmap(PhotoNoteActivity.this, sheetType) != null;
          ((ImageButton)findViewById(R.id.drawModePlaceOntop)).setVisibility(sheetHasBlindFolds ? View.INVISIBLE : View.VISIBLE);
          ((ImageButton)findViewById(R.id.drawModeFaceInHole)).setVisibility(sheetHasBlindFolds ? View.VISIBLE : View.INVISIBLE);
          scaleAndRotateMode = (short) (note.hasScaledPhoto() ? (sheetHasBlindFolds ? 2 : 0) : 1); // 1: autoframe
          // A stored center of 0 counts as no stored placement; the stored angle is in degrees and
          // is converted to radians.
          if(note.getPhotoCenterX() != 0) {
            scale = note.getPhotoScale() * surfaceViewWidth / 458f;
            setPos(note.getPhotoCenterX() * surfaceViewWidth / 458f, note.getPhotoCenterY() * surfaceViewWidth / 458f,
                    scale, note.getPhotoAngle() * (float) Math.PI / 180f);
          } else {
            // first note editing: fit the photo into the surface
            scale = Math.min(surfaceViewWidth / bitmap.getWidth(), surfaceViewHeight / bitmap.getHeight());
            // E.g. a 2000×1500 photo on a 1054×937 area gets scale min(0.527, 0.625) = 0.527,
            // centered at (527, 468.5).
            setPos(surfaceViewWidth / 2, surfaceViewHeight / 2, scale, 0);
          }
        }
        if(scaleAndRotateMode != 1) {
          // perform 2 fake finger presses at correct locations
          float[] x = new float[]{centerX - ((centerX - minX) * 3f / 4), centerX + ((centerX - minX) * 3f / 4)};
          float[] y = new float[]{centerY, centerY};
          float[] s = new float[]{1, 1};
          int[] ids = new int[]{0, 0};
          // Passed as not down, so Img.draw paints two outlined markers joined by a line until a
          // real touch overwrites them.
          mCurrTouchPoint.set(2, x, y, s, ids, 0, false, 0L);
        }
      }
    }

    /**
     * Reads the whole photo file into a buffer sized by the file length and decodes it. On any
     * failure bitmap stays null and width and height stay 0; setPos then moves the placement to
     * the origin.
     */
    public void load() {
      DataAdapter db = new DataAdapter();
      int size;
      FileInputStream fileInputStream = null;
      try {
        size = (int) db.getPhotoFile(idFromIntent).length();
        byte[] bytes = new byte[size];
        fileInputStream = db.openPhotoFileInput(idFromIntent);
        fileInputStream.read(bytes);
        bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bytes));
      } catch(Throwable e) {
        e.toString();
      } finally {
        if(fileInputStream != null) {
          try {
            fileInputStream.close();
          } catch(IOException e) {
          }
        }
      }

      if(bitmap != null) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
      }
      setPos(0, 0, 1, 0);
    }

    public boolean setPos(MultiTouchController.PositionAndScale newObjPosAndScale) {
      return setPos(newObjPosAndScale.getXOff(), newObjPosAndScale.getYOff(),
                    newObjPosAndScale.getScale(), newObjPosAndScale.getAngle());
    }

    /**
     * Multiplies center and scale by the width ratio and keeps the angle; e.g. going from 1054 to
     * 527 moves centerX 527 to 263.5 and halves the scale.
     */
    public void adjustScaling(float lastSurfaceViewWidth, float surfaceViewWidth) {
      float xOff = centerX * surfaceViewWidth / lastSurfaceViewWidth;
      float yOff = centerY * surfaceViewWidth / lastSurfaceViewWidth;
      float scale = this.scale * surfaceViewWidth / lastSurfaceViewWidth;
      float angle = this.angle;
      setPos(xOff, yOff, scale, angle);
    }

    /**
     * Raises scale so the photo is at least 20 dp in each dimension, then stores the placement and
     * its unrotated box. E.g. at density 2 (40 px), a 4000×100 photo needs scale 0.4 from its
     * height, giving a box 1600 wide. Always returns true.
     */
    public final boolean setPos(float centerX, float centerY, float scale, float angle) {
      final float maxMinScale = 20f * getResources().getDisplayMetrics().density; // keep the image at least 20dp in each dimension
      if(scale < maxMinScale / height)
        scale = maxMinScale / height;
      if(scale < maxMinScale / width)
        scale = maxMinScale / width;
      float minX = centerX - width / 2 * scale;
      float minY = centerY - height / 2 * scale;
      float maxX = centerX + width / 2 * scale;
      float maxY = centerY + height / 2 * scale;

      this.centerX = centerX;
      this.centerY = centerY;
      this.scale = scale;
      this.angle = angle;
      this.minX = minX;
      this.minY = minY;
      this.maxX = maxX;
      this.maxY = maxY;
      return true;
    }

    public float getCenterX() {
      return centerX;
    }

    public float getCenterY() {
      return centerY;
    }

    public float getScale() {
      return scale;
    }

    public float getAngle() {
      return angle;
    }

    /**
     * Rounds the radian angle to the nearest 5° and returns degrees 0..355: angle·36/π counts 5°
     * steps, and adding 360.5 before truncating rounds and keeps angles above -1800° positive.
     * E.g. -15°: -3 + 360.5 = 357.5 → 357, ×5 = 1785, mod 360 = 345.
     */
    public int getSnappedAngle() {
      return ((((int)(angle * 36 / (float) Math.PI + 360.5f))  * 5) % 360);
    }

    /**
     * Tests the unrotated box, so a rotated photo is hit by its unrotated extent.
     */
    public boolean containsPoint(float x, float y) {
      return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    /**
     * The sheet is fitted by the smaller axis ratio (a 916×814 sheet on 458×407 gets 0.5) and
     * drawn under the photo in modes 0 and 1, over it in mode 2. The close button follows the
     * drawing area or the photo box.
     */
    public void draw(Canvas c) {
      Matrix m = new Matrix();
      if(sheetBitmap != null && scaleAndRotateMode != 2) { // auto-frame or free-placement
        float scaleX = surfaceViewWidth / sheetBitmap.getWidth();
        float scaleY = surfaceViewHeight / sheetBitmap.getHeight();
        float scale = Math.min(scaleX, scaleY);
        m.postScale(scale, scale);
        c.drawBitmap(sheetBitmap, m, null);
        m.reset();
      }
      // Only the sheet is shown; the close button's right margin is how much narrower the drawing
      // area is than the surrounding frame.
      if(scaleAndRotateMode == 1 || bitmap == null) { // auto-frame or no photo yet
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)closeButton.getLayoutParams();
        layoutParams.topMargin = 0;
        layoutParams.rightMargin = (int) (((FrameLayout)findViewById(R.id.surfaceFrame)).getWidth() - surfaceViewWidth);
        closeButton.setLayoutParams(layoutParams);
      } else { // has photo and free-placement or wrap-around mode
        // Recomputed from the box so the drawn center matches what containsPoint tests.
        this.centerX = (this.minX + this.maxX) / 2;
        this.centerY = (this.minY + this.maxY) / 2;
        // Moves the bitmap's center to the origin, rotates by the snapped angle, moves to the
        // center and scales around it, so the photo turns about its own center.
        m.setTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2); // shift to origin for rotation and scaling
        final int angle = getSnappedAngle();
        m.postRotate(angle);
        m.postTranslate(this.centerX, this.centerY);
        m.postScale(this.scale, this.scale, this.centerX, this.centerY);
        c.drawBitmap(this.bitmap, m, null);

        Paint p = new Paint();
        int pointCount = mCurrTouchPoint.getNumTouchPoints();
        float[] pointX = mCurrTouchPoint.getXs();
        float[] pointY = mCurrTouchPoint.getYs();
        p.setStrokeWidth(4);
        p.setColor(0x7fffffff);
        // While touching, filled translucent circles come first with light grey outlines on top;
        // otherwise only translucent outlines. At most 6 points are drawn.
        if(mCurrTouchPoint.isDown()) {
          p.setStyle(Paint.Style.FILL);
          for(int i = 0; i < pointCount && i < 6; i++) {
            c.drawCircle(pointX[i], pointY[i], 30 + 25 * getResources().getDisplayMetrics().density, p);
          }
          p.setColor(0xffdddddd);
        }
        p.setStyle(Paint.Style.STROKE);
        for(int i = 0; i < pointCount && i < 6; i++) {
          c.drawCircle(pointX[i], pointY[i], 30 + 25 * getResources().getDisplayMetrics().density, p);
        }
        if(pointCount >= 2)
          c.drawLine(pointX[0], pointY[0], pointX[1], pointY[1], p);

        // Black strokes at width 9 under white ones at width 5 give an outlined crosshair and 30
        // px corner brackets on the box.
        p.setColor(0xff000000);
        p.setStrokeWidth(9);
        c.drawLine(this.centerX -40 -1, this.centerY, this.centerX + 40 +1, this.centerY, p);
        c.drawLine(this.centerX, this.centerY -40 -1, this.centerX, this.centerY + 40 +1, p);
        c.drawLine(this.minX-0-2, this.minY, this.minX+30+1, this.minY, p);
        c.drawLine(this.minX, this.minY-0-2, this.minX, this.minY+30+1, p);
        c.drawLine(this.maxX+0+2, this.minY, this.maxX-30-1, this.minY, p);
        c.drawLine(this.maxX, this.minY-0-2, this.maxX, this.minY+30+1, p);
        c.drawLine(this.minX-0-2, this.maxY, this.minX+30+1, this.maxY, p);
        c.drawLine(this.minX, this.maxY+2, this.minX, this.maxY-30-1, p);
        c.drawLine(this.maxX+0+2, this.maxY, this.maxX-30-1, this.maxY, p);
        c.drawLine(this.maxX, this.maxY+2, this.maxX, this.maxY-30-1, p);

        p.setColor(0xffffffff);
        p.setStrokeWidth(5);
        c.drawLine(this.centerX -40, this.centerY, this.centerX + 40, this.centerY, p);
        c.drawLine(this.centerX, this.centerY -40, this.centerX, this.centerY + 40, p);
        c.drawLine(this.minX-0-1, this.minY, this.minX+30, this.minY, p);
        c.drawLine(this.minX, this.minY-0-1, this.minX, this.minY+30, p);
        c.drawLine(this.maxX+0+1, this.minY, this.maxX-30, this.minY, p);
        c.drawLine(this.maxX, this.minY-0-1, this.maxX, this.minY+30, p);
        c.drawLine(this.minX-0-1, this.maxY, this.minX+30, this.maxY, p);
        c.drawLine(this.minX, this.maxY+1, this.minX, this.maxY-30, p);
        c.drawLine(this.maxX+0+1, this.maxY, this.maxX-30, this.maxY, p);
        c.drawLine(this.maxX, this.maxY+1, this.maxX, this.maxY-30, p);

        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(2);
        p.setTextSize(28);
        p.setColor(0xffffffff);
        // Labels the crosshair with the snapped angle in degrees.
        String degrees = angle + "\u00b0";
        c.drawText(degrees, this.centerX + 11, this.centerY - 9, p);


        // Pins the close button to the photo box's top right, with the right margin taken from the
        // view's full width.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)closeButton.getLayoutParams();
        layoutParams.topMargin = (int) this.minY;
        layoutParams.rightMargin = surfaceView.getWidth() - (int) this.maxX;
        closeButton.setLayoutParams(layoutParams);

        if(sheetBitmap != null && scaleAndRotateMode == 2) { // wrap-around: sheet drawn over the photo
          m.reset();
          float scaleX = surfaceViewWidth / sheetBitmap.getWidth();
          float scaleY = surfaceViewHeight / sheetBitmap.getHeight();
          float scale = Math.min(scaleX, scaleY);
          m.postScale(scale, scale);
          c.drawBitmap(sheetBitmap, m, null);
        }
      }
    }
  }

  // 0=free placement,1=auto frame,2=wrap around
  public void onMode0(View view) {
    // Each mode handler sets the mode and rebuilds the background; renewBackground then disables
    // the button just pressed.
    scaleAndRotateMode = 0;
    renewBackground();
  }

  public void onMode1(View view) {
    scaleAndRotateMode = 1;
    renewBackground();
  }

  public void onMode2(View view) {
    scaleAndRotateMode = 2;
    renewBackground();
  }
}
