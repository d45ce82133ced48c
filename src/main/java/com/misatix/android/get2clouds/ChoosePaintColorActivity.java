/*
 * Lets the user pick a paint color from a fan of colored bands drawn on a SurfaceView and hands it
 * back to the caller. onResume reads the record id, the starting color and whether the color is
 * for text from the intent extras. The surface callbacks store the surface size and draw the whole
 * picture. onTouch maps a touch back to the band and fan position the draw loop used, rebuilds the
 * same HSV color and redraws on a change. On release, and from the Up item, the color becomes the
 * result code with EXTRA_ID attached before finish.
 */
package com.misatix.android.get2clouds;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

public class ChoosePaintColorActivity extends AppCompatActivity implements View.OnTouchListener, SurfaceHolder.Callback {
	public SurfaceHolder holder;
	/**
	 * Surface size kept by surfaceCreated and surfaceChanged, since onTouch gets no canvas size;
	 * both stay 0 until the surface exists.
	 */
	public int width = 0;
	public int height = 0;
	/**
	 * Band count across the fan; draw and onTouch both use it, so a touch lands in the band drawn
	 * there.
	 */
	public final int N = 5; // number of rings

	public long idFromIntent = 0;	
	/**
	 * Current packed ARGB color; it fills the preview and the small sector and is returned as the
	 * result code.
	 */
	public int color = 0;
	public boolean colorIsForText = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.choose_color);
		
		SurfaceView surfaceView = findViewById(R.id.colorView);
		surfaceView.setOnTouchListener(this);
		holder = surfaceView.getHolder();
		holder.addCallback(this);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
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
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	// return the current color to the caller, with id from EXTRA_ID as extra
			Intent intent = new Intent(this, ChoosePaintColorActivity.class);
			intent.putExtra("EXTRA_ID", idFromIntent);
			// The color travels as the result code, not as an extra.
			setResult(color, intent);
			finish();
			return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}	
	
	
	@Override
	public void onResume() {

		super.onResume();
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			idFromIntent = extras.getLong("EXTRA_ID", -1);
			color = extras.getInt("EXTRA_COLOR", 0);
			colorIsForText = extras.getBoolean("EXTRA_FOR_TEXT", false);
		}
	}
	
	public boolean onTouch(View v, MotionEvent event) {

		final float x = event.getX();
		final float y = event.getY();
		// Same centered square as draw, so the fan's corner is the square's lower-left point (x0,
		// y0 + size).
		final int size = Math.min(height, width);
		int x0 = (width - size) / 2;
		int y0 = (height - size) / 2;
		
		// xa runs right and ya runs up from that corner, so the fan's diagonal is xa == ya and
		// dist is the perpendicular distance from it.
		float xa = x - x0;
		float ya = size + y0 - y;
		float xMinusY = (xa - ya);
		float dist = (float) (Math.abs(xMinusY) / Math.sqrt(2));
		
		// if outside the drawn area, we don't care
		if (dist > Math.sqrt(2) * size / 8.0)
			return true;
		
		// The dist check above keeps xMinusY within plus or minus size/4, so temp runs from 0 to
		// 5. On the diagonal temp is 2.5, so h = 2, the middle band. h = 0 is the upper-left side,
		// like n = 0 in draw.
		float temp = N * (1 + 8 * xMinusY / 2.0f / size) / 2;
		
		int h = (int) temp;

		
		float xDrawn = (float) (xa > ya ? xa - dist / Math.sqrt(2) : xa + dist / Math.sqrt(2));
		float s = (float) (size * (Math.sqrt(2)) * 2 / 8.0 / Math.cos(Math.atan(1.0 / 2.0)));
		float y2 = (float) (s * s - dist * dist);
		// Solves for the draw loop's shift w. The sector of radius s through the touch has its
		// center sqrt(y2) back along the diagonal from the foot point (xa + ya) / 2, which is
		// sqrt(y2) / sqrt(2) in x.
		float h2 = (float) (xDrawn - (float) Math.sqrt(y2) / Math.sqrt(2));

		// Inverts w = h * ringsWidth / 440 from draw. With size 800, ringsWidth is 500, so h2 =
		// 250 gives hue 220, which is HSV hue 140.
		float hue = h2 * 440 / (size - 3 * size / 8);

		// return if outside drawn range, tap would result in no color change anyway
		if (hue < 0 || hue > 440)
			return true;
		
		int color0;
		// Same ranges as the draw loop, with h in place of n, so the value falls by 30 per band
		// exactly as drawn.
		if (hue < 40) { // A: Gray
			color0 = ChooseSheetColorActivity.getColorFromHSV(0, 0, 120 - (h * 30), 255);
		}
		else if (hue < 80) { // B: Gray
			color0 = ChooseSheetColorActivity.getColorFromHSV(0, 0, 255 - h * 30, 255);
		} else { // C: Colors
			color0 = ChooseSheetColorActivity.getColorFromHSV((int) hue - 80, 255, 255 - h * 30, 255);
		}
		if (color != color0) {
			color = color0;
			Canvas canvas = holder.lockCanvas();
			if(canvas!=null) {
				draw(canvas, true);
				holder.unlockCanvasAndPost(canvas);
			}
		}
		if (event.getAction()==MotionEvent.ACTION_UP) {
			// return immediately on user action
			Intent intent = new Intent(this, ChoosePaintColorActivity.class);
			intent.putExtra("EXTRA_ID", idFromIntent);
			setResult(color0, intent);
			finish();
		}
		
		return true;
	}

	public void draw(Canvas canvas, boolean all) {
		
		if (all) canvas.drawColor(Color.BLACK);
		int size = Math.min(canvas.getHeight(), canvas.getWidth());
		int x0 = (canvas.getWidth() - size) / 2;
		int y0 = (canvas.getHeight() - size) / 2;

		Paint myPaint = new Paint();
		myPaint.setAntiAlias(true);
		myPaint.setStyle(Paint.Style.FILL);
		myPaint.setStrokeWidth(0);
		myPaint.setColor(Color.LTGRAY);
		if (!colorIsForText)
		{
			// A light gray disc with the color disc one pixel smaller on top leaves a thin outline
			// around the preview.
			int xh = (int) (size / 12);
			canvas.drawCircle(xh, xh, xh, myPaint); // selected color area
			myPaint.setColor(color);
			canvas.drawCircle(xh, xh, xh - 1, myPaint);
			
		} else {
			// color is for text
			myPaint.setTextSize(63);
			// Gray text at size 63 under colored text at size 62 gives a gray rim.
			canvas.drawText("ABC", 2, 63, myPaint); // gray outline
			myPaint.setColor(color);
			myPaint.setTextSize(62);
			canvas.drawText("ABC", 2, 63, myPaint);
		}
		
		if (all) {
		
			// draw the color fan in the lower left corner, pointing to the upper right
			float s;
			float s1;
			
			// s1 is twice s, and degs is atan(1/2) in degrees. Each sector spans 2 * degs,
			// centered on 315, the upper-right direction in canvas angles.
			s = (float) (size * (Math.sqrt(2)) / 8.0 / Math.cos(Math.atan(1.0 / 2.0))); // (smaller circle)
			s1 = (float) (size * (Math.sqrt(2)) * 2 / 8.0 / Math.cos(Math.atan(1.0 / 2.0))); // 1:2 (bigger circle)
			
			int width = (int) (3 * size / 8);
			float ringsWidth = size - width; // radial width of the colored rings
			float widthStep = ringsWidth / 110.0f;
			int lineWidth = (int) (widthStep);
			int overflow = (int) (widthStep / Math.sqrt(2));
			float degs = (float) (Math.atan(1.0 / 2.0) * 180 / Math.PI);
			
			// gray background, shifted outwards along the diagonal
			RectF oval = new RectF((int) (x0 - s1 + ringsWidth + overflow), (int) (y0 + size - s1 - ringsWidth - overflow),
					(int) (x0 + s1 + ringsWidth + overflow), (int) (y0 + size + s1 - ringsWidth - overflow));
			
			myPaint.setColor(Color.LTGRAY);
			canvas.drawArc(oval, 315 - degs, 2 * degs, true , myPaint);
		
			// Sectors go from the largest shift down to the smallest, 110 steps of 4. Each nearer
			// sector covers all of the previous one but an outer sliver, which becomes that step's
			// ring.
			for (int h = 440; h > 0; h -= 4)
			{
				float w = h * ringsWidth / 440.0f;
				oval = new RectF(x0 - s1 + w, y0 + size - s1 - w,
						x0 + s1 + w, y0 + size + s1 - w);
				for (int n = 0; n < N; n++)
				{
					if (h < 40) { // Gray
						myPaint.setColor(ChooseSheetColorActivity.getColorFromHSV(0, 0, 120 - n * 30, 255));
					}
					else if (h < 80) { // Gray
						myPaint.setColor(ChooseSheetColorActivity.getColorFromHSV(0, 0, 255 - n * 30, 255));
					}
					else {
						myPaint.setColor(ChooseSheetColorActivity.getColorFromHSV(h - 80, 255, 255 - n * 30, 255));
					}
					canvas.drawArc(oval, 315 - degs + 2 * n * degs / N, 2 * degs / N, true , myPaint);
				}
			}
			
			// The unshifted gray sector of radius s1 hides the rings' inner parts, and the
			// radius-s sector on top shows the current color.
			RectF temp = new RectF(x0 - s1, y0 + size - s1,
					x0 + s1, y0 + size + s1);
			
			// draw the gray sector and the selected color sector
			myPaint.setColor(Color.LTGRAY);
			degs = (float) (Math.atan(1.0 / 2.0) * 180 / Math.PI);
			canvas.drawArc(temp, 315 - degs, 2 * degs, true , myPaint);
			
			myPaint.setColor(color);
			oval = new RectF(x0 - s, y0 + size - s, x0 + s, y0 + size + s);
			canvas.drawArc(oval, 315 - degs, 2 * degs, true , myPaint);

			// Bars
			myPaint.setColor(Color.LTGRAY);
			
			// thin lines from the corner
			canvas.drawLine(x0, y0 + size, x0 + width / 2, y0 + size - size / 8 / 2, myPaint);
			
			canvas.drawLine(x0, y0 + size, x0 + size / 8 / 2, y0 + size - width / 2, myPaint);
			
			// The thick lines start where the two hairlines end and run outward. They are stroked
			// with the ring step width, and lineWidthForShift moves each end by part of that
			// width.
			myPaint.setStrokeWidth(lineWidth);
			int lineWidthForShift = lineWidth - 1;
			canvas.drawLine(x0 + width / 2 - lineWidthForShift / 4, y0 + size - size / 8 / 2 - lineWidthForShift / 4,
					x0 + width - lineWidthForShift / 2, y0 + size - size / 8 - lineWidthForShift / 2, myPaint);
			
			canvas.drawLine(x0 + width - lineWidthForShift / 2, y0 + size - size / 8 - lineWidthForShift / 2,
					x0 + size + overflow - lineWidthForShift / 2, y0 + size * 2 / 8 - overflow - lineWidthForShift / 2,
					myPaint);
			
			canvas.drawLine(x0 + size / 8 / 2 + lineWidthForShift / 4, y0 + size - width / 2 - lineWidthForShift / 4,
					x0 + size / 8 + lineWidthForShift / 2, y0 + size - width + lineWidthForShift / 2,
					myPaint);
			
			canvas.drawLine(x0 + size / 8 + lineWidthForShift / 2, y0 + size - width + lineWidthForShift / 2,
					x0 + size - size * 2 / 8 + overflow + lineWidthForShift / 2, y0 - overflow + lineWidthForShift / 2,
					myPaint);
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
	
		// The first locked canvas supplies the size. A following surfaceChanged with the same size
		// then skips redrawing.
		Canvas canvas = holder.lockCanvas();
		if(canvas!=null) {
			width = canvas.getWidth();
			height = canvas.getHeight();
			
			draw(canvas, true);
			holder.unlockCanvasAndPost(canvas);
		}
	}
	
	public void surfaceDestroyed(SurfaceHolder holder) {
	
	}
}
