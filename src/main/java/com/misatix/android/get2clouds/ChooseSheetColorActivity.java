/*
 * Lets the user pick a sheet hue and saturation from a ring color wheel. When a record id is
 * passed, it saves them to that note and re-renders the note's sheet image. The wheel has five
 * saturation rings in 24 hue steps, or 72 in solid mode. The mode lives in the intent extra
 * EXTRA_SOLID_COLORS, which the button and the Up item change before calling recreate. onTouch
 * turns a touch into a ring and hue the way draw lays them out, then redraws. On release it sets
 * hue as the result code, with id, mode and saturation as extras.
 */
package com.misatix.android.get2clouds;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileOutputStream;
import java.io.IOException;

public class ChooseSheetColorActivity extends AppCompatActivity implements View.OnTouchListener, SurfaceHolder.Callback {
	public SurfaceHolder holder;
	public Context context;
	
	public int width = 0;
	public int height = 0;
	
	public long idFromIntent = -1;
	/**
	 * Hue in degrees and saturation on getColorFromHSV's 0 to 255 scale; touches set s to 90, 120,
	 * 150, 180 or 210.
	 */
	public int hue = 0;
	public int s = 224;
	public boolean solidColors = false;
	
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.choose_color);
		
		SurfaceView surfaceView = findViewById( R.id.colorView);
		surfaceView.setOnTouchListener(this);
		holder = surfaceView.getHolder();
		holder.addCallback(this);
		
		solidColors = getIntent().getBooleanExtra("EXTRA_SOLID_COLORS", false);
		Button solidColorsButton = findViewById( R.id.solidColorsButton);
		// The button text names the mode it switches to; only solid mode shows Up, which returns
		// to tinted mode.
		if (solidColors) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			solidColorsButton.setVisibility(Button.VISIBLE);
			solidColorsButton.setText(R.string.tinted_colors);
			
		} else { 			
			solidColorsButton.setVisibility(Button.VISIBLE);
			solidColorsButton.setText(R.string.solid_colors);
		}
		context = this;
	}

	
	@Override
	public void onStart() {
		super.onStart();
		
		App.setCurrentActivity(this);
		fixEdge2Edge();
	}

	
	public void fixEdge2Edge() {
		// check new window insets API for edge to edge to avoid overlapping status bars or navigation bars
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			final LinearLayout top = findViewById(R.id.top); // R.id.top is the top LinearLayout in choose_color.xml
			if (top != null) {
				top.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
					@Override
					public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
						// set padding for system bars
				        Insets systemBarInsets = insets.getInsets(WindowInsets.Type.systemBars());
				        top.setPadding(systemBarInsets.left, systemBarInsets.top, systemBarInsets.right, systemBarInsets.bottom);
						return insets;
					}
				});
			}
		}
		
	}	

	
	@Override
	public void onResume() {

		super.onResume();
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			idFromIntent = extras.getLong("EXTRA_ID", -1);
			hue = extras.getInt("EXTRA_HUE", 0);
		}
	}
	


	/**
	 * The mode is kept in the intent because recreate builds a new instance that reads it again in
	 * onCreate.
	 */
	public void onSolidColorsButtonClick(View v){ //onClick
		// toggle between solid and tinted colors
		if (solidColors) {
			getIntent().removeExtra("EXTRA_SOLID_COLORS");
		}
		else {
			getIntent().putExtra("EXTRA_SOLID_COLORS", true);	
		}
		
		recreate();
		return;
	}	
	
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction()==MotionEvent.ACTION_UP)
			v.performClick();
		final float x = event.getX();
		final float y = event.getY();
		final int size = Math.min(height, width);
		int x0 = width / 2; 
		int y0 = height / 2;
		int r = (int) Math.sqrt((x - x0) * (x - x0) + (y - y0) * (y - y0));
		
		if (r < (int) (size / 8)) {
			// the center is not selectable
			return true;
		}
		else if (r < (int) (size / 2)) {
			// saturation, ranges from 210 (near the center) down to 90
			int h = (int) (4 - (r - size / 8) * 5 / (size * 3 / 8)) * 30 + 90;
			// The integer division above picks one of five bands of width 3*size/40 outward from
			// the center hole, 4 down to 0, matching ring n. With size 800 and r 300, (300 - 100)
			// * 5 / 300 = 3, so h = 120, the ring drawn with n = 1.
			int h2;
			if (solidColors) {
				// Adding 362.5 makes the atan2 angle positive before % 360, then it is rounded
				// down to a multiple of 5. Straight up: -90 + 362.5 = 272.5, cast to 272, step
				// 270.
				h2 = ((int) ((Math.atan2(y - y0, x - x0) * 180 / Math.PI) + 362.5) % 360);
				h2 = h2 / 5 * 5; // 72 steps of 5 degrees
			}
			else {
				// Same with 15-degree steps: straight up gives 277.5, then 277, then 270.
				h2 = ((int) ((Math.atan2(y - y0, x - x0) * 180 / Math.PI) + 367.5) % 360);
				h2 = h2 / 15 * 15; // 24 steps of 15 degrees
			}

			// if changed redraw 
			if (hue != h2 || s != h) {
				hue = h2;
				s = h;
				Canvas canvas = holder.lockCanvas();
				if(canvas!=null) {
					draw(canvas, true);
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}
		// outside the circle only the selected color area in the top left corner confirms
		if (r > size / 2 && !(x < size / 6 && y < size / 6))
			return true;
		// Only releases on the rings or on the preview square get here; the center hole has
		// already returned.
		if (event.getAction()==MotionEvent.ACTION_UP) {
			// return immediately on user action
			Intent intent = new Intent(this, ChooseSheetColorActivity.class);
			intent.putExtra("EXTRA_ID", idFromIntent);
			intent.putExtra("EXTRA_SOLID_COLORS", solidColors);
			intent.putExtra("EXTRA_TARGET_SATURATION", s);
			// With an id, the background task saves the choice and finishes later; otherwise the
			// activity finishes at once.
			setResult(hue, intent);
			if (idFromIntent >= 0)
			{
				/* save the change and redraw the sheet picture */
				App.startAsyncTask(new CommitChangesTask());
			}
			else
				finish();
		}
		
		return true;
	}	
	
	
	/**
	 * Integer HSV to packed ARGB, with h in degrees and s, v and alpha from 0 to 255. h / 60 picks
	 * the sector and ff is the position in it. p is the lowest channel, and q and t fall and rise
	 * across the sector. Any sector outside 1 to 5, as with h of 360 or more, takes the last
	 * branch. Example, h 90, s 255, v 255: i 1, ff 30, p 0, q 128, giving 0xFF80FF00.
	 */
	public static int getColorFromHSV(int h, int s, int v, int alpha) {
	
		int p, q, t, ff;
		int i;
		int r, g, b;

		i = h / 60;
		ff = h % 60;

		p = (255 - s) * v / 255;
		q = v - (v - p) * ff / 60; // falling within the sector
		t = (v - p) * ff / 60 + p; // rising within the sector


		if (i==1) {
			r = q;
			g = v;
			b = p;
		} else if (i==2) {
			r=p;
			g=v;
			b=t;
		} else if (i==3) {
			r=p;
			g=q;
			b=v;
		} else if (i==4) {
			r=t;
			g=p;
			b=v;
		} else if (i==5) {
			r=v;
			g=p;
			b=q;
		} else { 
			r = v; 
			g = t;
			b = p;
		}
		
		return (alpha << 24) | (r << 16) | (g << 8) | (b);
	}
	


	
	public void draw(Canvas canvas, boolean all) {

		if (all) canvas.drawColor(Color.BLACK);
		int size = Math.min(canvas.getHeight(), canvas.getWidth());
		int x0 = (canvas.getWidth() - size) / 2;
		int y0 = (canvas.getHeight() - size) / 2;
		int strokeWidth0 = 0;

		Paint myPaint = new Paint();
		myPaint.setAntiAlias(true);
		myPaint.setStyle(Paint.Style.FILL);
		myPaint.setStrokeWidth(strokeWidth0);
		myPaint.setColor(getColorFromHSV(hue%360, s, 255, 255));
		
		
		// selected color area
		canvas.drawRect(1, 1, size / 6, size / 6, myPaint); 
		
		if (all) {
			// draw a color circle
			for (int n = 0; n < 5; n++) {
				// Each ring is inset 3*size/40 more than the last, outermost first. Every smaller
				// oval overdraws the middle of the previous one, leaving a band of saturation n *
				// 30 + 90.
				int xh = size * n * 3 / 40;
				RectF oval = new RectF(x0 + xh, y0 + xh, x0 + size - xh, y0 + size - xh);
				// The slice width, 5 or 15 degrees, matches the step onTouch rounds to.
				if (solidColors) {
					for (int h = 0; h < 360; h += 5) {
						myPaint.setColor(getColorFromHSV(h,  (n * 30) + 90,  255, 255));
						canvas.drawArc(oval, h, 5, true , myPaint);
					}
										
				}
				else
				{
					for (int h = 0; h < 360; h+=15) {
						myPaint.setColor(getColorFromHSV(h,  (n * 30) + 90,  255, 255));
						canvas.drawArc(oval, h, 15, true , myPaint);
					}
				}

			}
		
			// draw black circle in the center
			myPaint.setColor(Color.BLACK);
			// A black disc of radius size/8 covers the center area that onTouch ignores.
			int xh = size * 3 / 8;
			int xh2 = size / 4;
			RectF oval = new RectF(x0 + xh , y0 + xh, x0 + xh + xh2 , y0 + xh + xh2);
			canvas.drawArc(oval, 0, 360, true , myPaint);
		}
	}
	
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	
		if(this.width != width || this.height != height) {
			this.width = width;
			this.height = height;
			
			Canvas canvas = holder.lockCanvas();
			if(canvas!=null) {
				draw(canvas, true);
				holder.unlockCanvasAndPost(canvas);
			}
		}
	}

	public void surfaceCreated(SurfaceHolder holder) { 
	
		Canvas canvas = holder.lockCanvas();
		if(canvas!=null) {
			width = canvas.getWidth();
			height = canvas.getHeight();
			
			// The mode button grows to at least size/6, the side of the preview square.
			Button solidColorsButton = findViewById( R.id.solidColorsButton);
			int size = Math.min(height, width);
			int currentHeight = solidColorsButton.getHeight();
			if (currentHeight < size / 6)
			{
				solidColorsButton.setMinimumHeight(size / 6);
			}
			
			draw(canvas, true);
			holder.unlockCanvasAndPost(canvas);
		}
	}
	
	
	public void surfaceDestroyed(SurfaceHolder holder) {
	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
			// Up leaves solid mode by rebuilding in tinted mode instead of closing.
			solidColors = false;
			getIntent().removeExtra("EXTRA_SOLID_COLORS");
			recreate();
			return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	

    /**
     * Saves hue, mode and saturation to note idFromIntent and rewrites its sheet PNG off the main
     * thread, under a progress dialog. The activity finishes at the end whatever the result.
     */
    public class CommitChangesTask extends AsyncTask<Void, Long, Boolean> {
    	
    	public ProgressDialog progressDialog;
    	
    	@Override
    	public void onPreExecute() {
    		progressDialog = ProgressDialog.show(ChooseSheetColorActivity.this, null, ChooseSheetColorActivity.this.getString(R.string.saving), true);
    	}
    	

		@Override
        public Boolean doInBackground(Void... params) {
			// write to db first
			DataAdapter dAdapter = new DataAdapter();
			dAdapter.open(false);
			
			// A missing note or a failed update returns false before any image work.
			DataAdapter.BotherMeNoteInfo note = dAdapter.fetchBotherMeNote(idFromIntent);
			if (note == null) {
				dAdapter.close();
				return false;
			}
			note.setHueValue(hue);
			note.setSolidColor(solidColors);
			note.setTargetSaturation(s);
			// Time in milliseconds; the factor 1000 treats App.mDiffNosServerTimeVsLocalTime as
			// seconds.
			long currTime = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
			note.setCreationTime(currTime);
			
			if (!dAdapter.updateBotherMeNote(note)) {
				dAdapter.close();
				return false;
			}
			
			dAdapter.updateBotherMeNote(note);
			dAdapter.close();

			int sheetType = note.getSheetType();
			
			Bitmap templateBitmap  = TemplateManager.getSheetBitmap(context, sheetType);
			if (templateBitmap == null)
				return false;
			
			Bitmap maskBitmap = TemplateManager.getMaskBitmap(context, sheetType);
			
			final Bitmap sheetBitmap = DrawingHelpers.getSheetBitmap(dAdapter, templateBitmap, maskBitmap, note);
			
			Bitmap scaledSheetBitmap;
			try
			{
				// The sheet is copied into a fresh ARGB_8888 bitmap so paths can be drawn on it; a
				// failed allocation returns false.
				scaledSheetBitmap = Bitmap
						.createBitmap(sheetBitmap.getWidth(), sheetBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			}
			catch(Throwable e)
			{
				// e.g. OutOfMemoryError
				return false;
			}
			Canvas canvas = new Canvas(scaledSheetBitmap); // create canvas with bitmap
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			canvas.drawBitmap(sheetBitmap, new Matrix(), paint);
			
			FileOutputStream imgOut = null;
			// A failure while drawing paths still saves the sheet, without them.
			if (note.hasDrawing())
			{
				try
				{
					DrawingHelpers.drawPaths(canvas, dAdapter.getPathsFromDrawingFile(idFromIntent), note.getAgeInDays(), true);
				}
				catch(Exception ex)
				{ ex.toString(); }
			}
			try
			{
				// The stream is closed in finally even if compress fails, and write errors still
				// leave the result true.
				imgOut = dAdapter.openSheetFileOutput(idFromIntent);
				scaledSheetBitmap.compress(Bitmap.CompressFormat.PNG, 100, imgOut); // quality (0-100) is ignored for PNG
				
			}
			catch (Exception e) { e.toString(); }
			finally
			{
				if (imgOut != null) try
				{ imgOut.close(); }
				catch (IOException e)
				{ }
			}				
			return true;
		}
		    	
    	@Override
    	public void onPostExecute(Boolean result) {         	

    		// Any failure while dismissing is ignored, so finish still runs.
    		try {
    			progressDialog.dismiss();
    			progressDialog = null;
    		}
    		catch (Exception e) { }
    		finish(); // close activity
    	}
    }

}
