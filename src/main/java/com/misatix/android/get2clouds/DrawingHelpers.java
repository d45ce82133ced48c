/*
 * Renders notes into bitmaps: a sheet template is recolored by hue, saturation and age, optionally
 * combined with a photo or a frame mask, and the top card's freehand drawing and text are painted
 * over it. renderBotherMeNote is the main path: it loads templates through TemplateManager, builds
 * each card's background with getSheetBitmap (which picks among the coloring, photo and frame
 * methods), stacks up to three cards, then draws paths and text. renderAndSaveNoteAndPreview calls
 * it and writes the full-size result and a small preview through DataAdapter. Stored coordinates,
 * sizes and font sizes live in master sheet space (masterSize) and are scaled by canvas width /
 * 458 when drawn. The static font tables are parallel arrays indexed by a note's font type.
 */
package com.misatix.android.get2clouds;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class DrawingHelpers {
	
	/**
	 * One freehand segment in master sheet coordinates; Serializable so whole paths can be written
	 * to and read back from a drawing file.
	 */
	public static class Line implements Serializable {
		public float x0;
		public float y0;
		public float x1;
		public float y1;
		public Line(float x0, float y0, float x1, float y1) {
			this.x0 = x0;
			this.y0 = y0;
			this.x1 = x1;
			this.y1 = y1;
		}
	}
	
	/**
	 * A run of segments drawn with one color and stroke width; new paths start as opaque black
	 * with width 8, the same as getDefaultPaint.
	 */
	public static class DrawingPath implements Serializable {
		public ArrayList<Line> lines;
		public int paintColor;
		public float paintStrokeWidth;
		public DrawingPath() {
			lines = new ArrayList<Line>();
			paintColor = 0xff000000;
			paintStrokeWidth = 8;
		}
	}	
	
	/**
	 * One row per built-in sheet type; in this file only the row count is read, through
	 * numOfSheetTypes.
	 */
	public static final int[][] templates = new int[][] {
		{R.drawable.note, 0, 58, 11, 14, 418, 364},
	};	
	
	public static final int numOfSheetTypes = templates.length;
	
	// Sheet template width and height
	public static final int[] masterSize = new int[] { 458, 407 };
	
	/**
	 * Asset path per built-in font type; null means the system default typeface is kept. typeFace,
	 * fontName, lineSpaceMult and lineSpaceAdd are indexed by the same font type and must stay the
	 * same length.
	 */
	public static final String[] typeFace = new String[] { null };
	
	public static final String[] fontName = new String[] { "system default" };	
	
	/**
	 * Line spacing multiplier handed to StaticLayout; font types past the end of this table use
	 * 1.0.
	 */
	public static final float[] lineSpaceMult = new float[] { 0.95f };
	
	/**
	 * Upward text shift in units of charSize / 30: with 6 and 60 px text the text moves up 12 px.
	 */
	public static final int[] lineSpaceAdd = new int[] { 6 };
	
	/**
	 * Each path gets a fresh default paint so color and width never leak between paths. Scaling to
	 * the canvas happens only when antialiasing is on and the width differs: on a 916 wide canvas
	 * the factor is 2, so width 8 becomes 16 and a point (10, 20) becomes (20, 40). Without
	 * antialiasing lines are drawn in master coordinates as they are. An age of 0 keeps the stored
	 * color exactly.
	 */
	public static void drawPaths(Canvas canvas, ArrayList<DrawingHelpers.DrawingPath> paths, float ageInDays, boolean useAntialiasing) {
		for (DrawingHelpers.DrawingPath p : paths) {
			Paint paint = DrawingHelpers.getDefaultPaint();
			float uncorrectedWidth = p.paintStrokeWidth;
			if (canvas.getWidth() != DrawingHelpers.masterSize[0] && useAntialiasing) { // we maybe can get away with growing the lines a bit :)
				paint.setStrokeWidth(uncorrectedWidth * ((float)canvas.getWidth() / (float)DrawingHelpers.masterSize[0]));
			} else { // but not always
				paint.setStrokeWidth(uncorrectedWidth);
			}
			if (useAntialiasing) {
				paint.setAntiAlias(true);
			}
			if (ageInDays != 0) {
				paint.setColor(DrawingHelpers.getAgedColor(p.paintColor, ageInDays));
			} else {
				paint.setColor(p.paintColor);
			}
			for (DrawingHelpers.Line l : p.lines) {
				if (canvas.getWidth() != DrawingHelpers.masterSize[0] && useAntialiasing) {
					float f = (float)canvas.getWidth() / (float)DrawingHelpers.masterSize[0];
					l = new DrawingHelpers.Line(l.x0 * f, l.y0 * f, l.x1 * f, l.y1 * f); // a scaled copy: the caller's lines stay as they are
				}
				// Segments shorter than one pixel are drawn as a point, so a tap without movement
				// still leaves a round dot under the round stroke cap.
				float distance = (float)Math.sqrt((l.x0 - l.x1) * (l.x0 - l.x1) + (l.y0 - l.y1) * (l.y0 - l.y1));
				if (distance < 1.0f) {
					canvas.drawPoint(l.x0, l.y0, paint);
				} else {
					canvas.drawLine(l.x0, l.y0, l.x1, l.y1, paint);
				}
			}
		}
	}	
	
	/**
	 * Stroke style with round joins and caps so consecutive short segments join smoothly; callers
	 * override width and color.
	 */
	public static Paint getDefaultPaint() {
		Paint drawPaint = new Paint();
		drawPaint.setDither(true);
		drawPaint.setColor(0xFF000000);
		drawPaint.setStyle(Paint.Style.STROKE);
		drawPaint.setStrokeWidth(8);
		drawPaint.setStrokeJoin(Paint.Join.ROUND);
		drawPaint.setStrokeCap(Paint.Cap.ROUND);
		return drawPaint;
	}
	
	/**
	 * Three cases. A photo note without a template gets the photo saved as preview (decoded with
	 * limit 500) and as result (decoded with limit 96), returning the small one. A video note gets
	 * a JPEG thumbnail as preview only while no non-empty preview exists, and returns null
	 * otherwise. Any other note with a template is rendered once, saved full size as result, and
	 * scaled to 96 x 85 dp for the preview, which is returned. A note with sheet type -1 and no
	 * photo or video returns null.
	 */
	public static Bitmap renderAndSaveNoteAndPreview(Context context, DataAdapter dataAdapter, DataAdapter.BotherMeNoteInfo note) {	
		DataAdapter.BotherMeNoteInfo[] notesForStack = new DataAdapter.BotherMeNoteInfo[1];
		notesForStack[0] = note;
		if (note.getSheetType() == -1 && note.hasPhoto()) {
			// photo without a template: save the photo itself as preview and a small copy of it as result
			Bitmap photoShot = null;
			// The file opened under the photo name is decoded twice, once per output size, rather
			// than scaling one decoded bitmap down.
			photoShot = App.decodeFile(dataAdapter.getDataPath() + File.separator + DataAdapter.getPhotoFileName(note.getId()), 500); // limit the photo's size
			FileOutputStream zeroout = null;
			try {
				zeroout = dataAdapter.openPreviewFileOutput(note.getId());
				photoShot.compress(Bitmap.CompressFormat.PNG, 100, zeroout);
			} catch (Exception e) {
				e.toString();
			} finally {
				if (zeroout != null) {
					try {
						zeroout.close();
					} catch (IOException ioe) {
						
					}
				}
			}
			photoShot = App.decodeFile(dataAdapter.getDataPath() + File.separator + DataAdapter.getPhotoFileName(note.getId()), 96);
			FileOutputStream firstout = null;
			try {
				firstout = dataAdapter.openResultFileOutput(note.getId());
				photoShot.compress(Bitmap.CompressFormat.PNG, 100, firstout);
			} catch (Exception e) {
				e.toString();
			} finally {
				if (firstout != null) {
					try {
						firstout.close();
					} catch (IOException ioe) {
						
					}
				}
			}
			return photoShot;
		}
		if (note.hasVideo()) {
			// video: save a thumbnail of it as preview unless a preview exists already
			String previewFileName = DataAdapter.getPreviewFileName(note.getId());
			File previewFile = new File(dataAdapter.getDataPath() + File.separator + previewFileName);
			if (!previewFile.exists() || previewFile.length() == 0) {
				// A video is stored under the photo file name of the note.
				String filePath = dataAdapter.getDataPath() + File.separator + DataAdapter.getPhotoFileName(note.getId());
				File videoFile = new File(filePath);
				if (videoFile.exists()) {
					Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
					FileOutputStream videoout = null;
					try {
						videoout = new FileOutputStream(previewFile);
						// 240 matches the density value set up in renderBotherMeNote.
						bmThumbnail.setDensity(240);
						bmThumbnail.compress(Bitmap.CompressFormat.JPEG, 90, videoout);
						videoout.flush();
						videoout.close();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (videoout != null) {
							try {
								videoout.close();
							} catch (IOException ioe) {
								
							}
						}
					}
					return bmThumbnail;
				}
			}
			return null;
		}
		if (note.getSheetType() == -1) { // nothing to render without a template
			return null;
		}
		Bitmap preview = DrawingHelpers.renderBotherMeNote(context, dataAdapter, notesForStack, false); // render preview not on white background
		if (preview == null) {
			return null;
		}
		FileOutputStream firstout = null;
		try {
			firstout = dataAdapter.openResultFileOutput(note.getId());
			preview.compress(Bitmap.CompressFormat.PNG, 100, firstout);
		} catch (Exception e) {
			e.toString();
		} finally {
			if (firstout != null) {
				try {
					firstout.close();
				} catch (IOException ioe) {
					
				}
			}
		}
		// 96 x 85 dp keeps roughly the 458 x 407 master aspect ratio; at density 2.0 the preview
		// is 192 x 170 pixels.
		float wd = 96.0f;
		float ht = 85.0f;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		wd *= metrics.density;
		ht *= metrics.density;
		Bitmap stackPreview = Bitmap.createScaledBitmap(preview, (int)wd, (int)ht, false);
		FileOutputStream secondout = null;
		try {
			secondout = dataAdapter.openPreviewFileOutput(note.getId());
			stackPreview.compress(Bitmap.CompressFormat.PNG, 100, secondout);
		} catch (Exception e) {
			e.toString();
		} finally {
			if (secondout != null) {
				try {
					secondout.close();
				} catch (IOException ioe) {
					
				}
			}
		}
		return stackPreview;
		
	}
	
	/**
	 * Converts each pixel to integer hue (0..360), saturation (0..255) and value (largest
	 * channel), picks a new hue and saturation, applies aging and converts back with
	 * getColorFromHSV, keeping the pixel's alpha. With a zero hue offset and no solid color the
	 * original is returned untouched. If the output bitmap cannot be allocated the original is
	 * returned; if a pixel fails, the partly filled result is returned.
	 */
	public static Bitmap getColoredBitmap(Bitmap original, int coloredBackgroundHueValue, boolean hasSolidColor, int targetSaturation, float ageInDays) {
		if (original == null || (coloredBackgroundHueValue == 0 && !hasSolidColor)) {
			return original;
		}
		int h = 0;
		int s = 0;
		int r1 = 0;
		int r2 = 0;
		int newh = 0;
		int news = 0;
		int a1 = 0;
		int width = original.getWidth();
		int height = original.getHeight();
		Bitmap colored = null;
		try {
			colored = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} catch (Throwable t) {
			t.toString();
			return original;
		}
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				try {
					int pixel = original.getPixel(i, j);
					a1 = (pixel >> 24) & 0xFF;
					r1 = (pixel >> 16) & 0xFF;
					int g1 = (pixel >> 8) & 0xFF;
					int b1 = pixel & 0xFF;
					// The +1 in each hue denominator keeps grey pixels (all channels equal) from
					// dividing by zero. Example: r 200, g 100, b 0 gives h = 6000 / 201 = 29, s =
					// 255 and value 200.
					if (r1 >= g1 && r1 >= b1) {
						if (b1 <= g1) {
							h = 60 * (g1 - b1) / (r1 - b1 + 1);
							// A black maximum channel would divide by zero, so saturation is
							// forced to 0.
							if (r1 == 0) {
								s = 0;
							} else {
								s = 255 - b1 * 255 / r1;
							}
						} else {
							h = 300 + 60 * (r1 - b1) / (r1 - g1 + 1);
							if (r1 == 0) {
								s = 0;
							} else {
								s = 255 - g1 * 255 / r1;
							}
						}
						r2 = r1;
					} else if (g1 >= r1 && g1 >= b1) {
						if (b1 <= r1) {
							h = 60 + 60 * (g1 - r1) / (g1 - b1 + 1);
							if (g1 == 0) {
								s = 0;
							} else {
								s = 255 - b1 * 255 / g1;
							}
						} else {
							h = 120 + 60 * (b1 - r1) / (g1 - r1 + 1);
							if (g1 == 0) {
								s = 0;
							} else {
								s = 255 - r1 * 255 / g1;
							}
						}
						r2 = g1;
					} else {
						if (r1 <= g1) {
							h = 180 + 60 * (b1 - g1) / (b1 - r1 + 1);
							if (b1 == 0) {
								s = 0;
							} else {
								s = 255 - r1 * 255 / b1;
							}
							r2 = b1;
						} else {
							h = 240 + 60 * (r1 - g1) / (b1 - g1 + 1);
							if (b1 == 0) {
								s = 0;
							} else {
								s = 255 - g1 * 255 / b1;
							}
							r2 = b1;
						}
					}
					// Translucent grey pixels such as soft edges and shadows keep their hue and
					// saturation, so they are not tinted.
					if (a1 < 250 && s == 0) { // translucent grey pixels keep their own color
						newh = h;
						news = s;
					} else if (hasSolidColor) {
						// Solid color discards the template's hue, saturation and brightness and
						// paints every other pixel at full value with the note's hue and
						// saturation.
						newh = coloredBackgroundHueValue;
						news = targetSaturation;
						r2 = 255;
					} else {
						// The offset is rounded down to a multiple of 15 after adding 368, which
						// keeps negative offsets above -368 positive. Example: offset 30 gives 398
						// / 15 * 15 = 390, so hue 29 becomes 419 % 360 = 59.
						newh = (h + (368 + coloredBackgroundHueValue) / 15 * 15) % 360;
						news = (s + targetSaturation) / 2;
					}
					// Aging lowers value by 4/255 and saturation by 5/130 of their size per day:
					// after 10 days value 255 becomes 215 and saturation 200 becomes 123.
					r2 = (int)(r2 * (255 - 4 * ageInDays) / 255);
					news = (int)(news * (130 - 5 * ageInDays) / 130);
					colored.setPixel(i, j, ChooseSheetColorActivity.getColorFromHSV(newh, news, r2, a1));
				} catch (Throwable t) {
					t.toString();
					return colored;
				}
			}
		}
		return colored;
	}
	
	/**
	 * Takes hue, saturation and value from a center crop of the photo and nudges them by the sheet
	 * pixel's own saturation and brightness. The crop factor is the smaller photo / sheet ratio so
	 * the whole sheet maps inside the photo. Example: a 1000 x 800 photo over a 458 x 407 sheet
	 * gives factor 800 / 407 = 1.966 and startX = (int)(1000 - 900.4) / 2 = 49, startY 0.
	 */
	public static Bitmap getPhotoedBitmap(Bitmap backgroundSheetWithColor, Bitmap photo, float ageInDays) {
		if (backgroundSheetWithColor == null || photo == null) {
			return backgroundSheetWithColor;
		}
		Bitmap photoedSheet = null;
		int width = backgroundSheetWithColor.getWidth();
		int height = backgroundSheetWithColor.getHeight();
		double photoScaleFactor = Math.min(
				photo.getWidth() / (double)width, photo.getHeight() / (double)height);
		int startX = (int)(photo.getWidth() - width * photoScaleFactor) / 2;
		int startY = (int)(photo.getHeight() - height * photoScaleFactor) / 2;
		try {
			photoedSheet = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			for (int i = 0; i < width; i++) {
				for (int j = 0; j < height; j++) {
					int pixel = backgroundSheetWithColor.getPixel(i,j);
					int a1 = (pixel >> 24) & 0xFF;
					int r1 = (pixel >> 16) & 0xFF;
					int g1 = (pixel >> 8) & 0xFF;
					int b1 = pixel & 0xFF;
					int newh, news, r2;
					if (r1 >= g1 && r1 >= b1) {
						if (b1 <= g1) {
							newh = 60 * (g1 - b1) / (r1 - b1 + 1);
							if (r1 == 0) {
								news = 0;
							} else {
								news = 255 - b1 * 255 / r1;
							}
						} else {
							newh = 300 + 60 * (r1 - b1) / (r1 - g1 + 1);
							if (r1 == 0) {
								news = 0;
							} else {
								news = 255 - g1 * 255 / r1;
							}
						}
						r2 = r1;
					} else if (g1 >= r1 && g1 >= b1) {
						if (b1 <= r1) {
							newh = 60 + 60 * (g1 - r1) / (g1 - b1 + 1);
							if (g1 == 0) {
								news = 0;
							}	else {
								news = 255 - b1 * 255 / g1;
							}
						} else {
							newh = 120 + 60 * (b1 - r1) / (g1 - r1 + 1);
							if (g1 == 0) {
								news = 0;
							} else {
								news = 255 - r1 * 255 / g1;
							}
						}
						r2 = g1;
					} else {
						if (r1 <= g1) {
							newh = 180 + 60 * (b1 - g1) / (b1 - r1 + 1);
							if (b1 == 0) {
								news = 0;
							} else {
								news = 255 - r1 * 255 / b1;
							}
							r2 = b1;
						} else {
							newh = 240 + 60 * (r1 - g1) / (b1 - g1 + 1);
							if (b1 == 0) {
								news = 0;
							} else {
								news = 255 - g1 * 255 / b1;
							}
							r2 = b1;
						}
					}
					int sheetSaturation = news;
					int sheetBrightness = r2;
					// Only opaque or colored sheet pixels take the photo's color; translucent grey
					// pixels keep the sheet's hue, saturation and value.
					if (a1 >= 250 || news != 0) { // translucent grey pixels keep the sheet's own color
						int pixelOfPhoto = photo.getPixel((int)(i * photoScaleFactor + startX), (int)(j * photoScaleFactor + startY));
						int h2 = 0;
						int s2 = 0;
						int r3 = (pixelOfPhoto >> 16) & 0xFF;
						int g2 = (pixelOfPhoto >> 8) & 0xFF;
						int b2 = pixelOfPhoto & 0xFF;
						if (r3 >= g2 && r3 >= b2) {
							if (b2 <= g2) {
								h2 = 60 * (g2 - b2) / (r3 - b2 + 1);
								if (r3 == 0) {
									s2 = 0;
								} else {
									s2 = 255 - b2 * 255 / r3;
								}
							} else {
								h2 = 300 + 60 * (r3 - b2) / (r3 - g2 + 1);
								if (r3 == 0) {
									s2 = 0;
								} else {
									s2 = 255 - g2 * 255 / r3;
								}
							}
							r2 = r3;
						} else if (g2 >= r3 && g2 >= b2)	{
							if (b2 <= r3) {
								h2 = 60 + 60 * (g2 - r3) / (g2 - b2 + 1);
								if (g2 == 0) {
									s2 = 0;
								} else {
									s2 = 255 - b2 * 255 / g2;
								}
							} else {
								h2 = 120 + 60 * (b2 - r3) / (g2 - r3 + 1);
								if (g2 == 0) {
									s2 = 0;
								} else {
									s2 = 255 - r3 * 255 / g2;
								}
							}
							r2 = g2;
						} else {
							if (r3 <= g2) {
								h2 = 180 + 60 * (b2 - g2) / (b2 - r3 + 1);
								if (b2 == 0) {
									s2 = 0;
								} else {
									s2 = 255 - r3 * 255 / b2;
								}
							} else {
								h2 = 240 + 60 * (r3 - g2) / (b2 - g2 + 1);
								if (b2 == 0) {
									s2 = 0;
								} else {
									s2 = 255 - g2 * 255 / b2;
								}
							}
							r2 = b2;
						}
						newh = h2;
						news = s2;
					}
					// The sheet adds its saturation / 8 - 32 and brightness / 8 - 32, so a white
					// sheet pixel (brightness 255) darkens the photo by 1 and a black one by 32;
					// results are clamped to 0..255.
					news = news + (int)(sheetSaturation / 8 - 32);
					if (news > 255) {
						news = 255;
					} else if (news < 0) {
						news = 0;
					}
					r2 = r2 + (int)(sheetBrightness / 8 - 32);
					if (r2 > 255) {
						r2 = 255;
					} else if (r2 < 0) {
						r2 = 0;
					}
					photoedSheet.setPixel(i, j, ChooseSheetColorActivity.getColorFromHSV(newh, news, r2, a1));
				}
			}
		} catch (Throwable t) {
			t.toString();
			if (photoedSheet == null) {
				return backgroundSheetWithColor;
			}
		}
		return photoedSheet;
	}

	/**
	 * Draws the sheet, then the photo placed as the user positioned it. The matrix first moves the
	 * photo's center to the origin so the rotation turns it about its own center, then moves it to
	 * the stored center and scales around that point so the center stays put. Stored center and
	 * scale are in master space: on a 916 wide sheet a center of (229, 200) lands at (458, 400).
	 */
	public static Bitmap getBitmapWithScaledPhoto(Bitmap backgroundSheetWithColor, Bitmap photo, DataAdapter.BotherMeNoteInfo note) {
		if (backgroundSheetWithColor == null || photo == null) {
			return backgroundSheetWithColor;
		}
		Bitmap photoedSheet = null;
		int width = backgroundSheetWithColor.getWidth();
		int height = backgroundSheetWithColor.getHeight();
		try {
			photoedSheet = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(photoedSheet);
			int x = 0;
			int y = 0;
			float photoScale = 0;
			int photoAngle = 0;
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			Matrix matrix = new Matrix();
			canvas.drawBitmap(backgroundSheetWithColor, matrix, paint);
			matrix.setTranslate(-photo.getWidth() / 2, -photo.getHeight() / 2);
			photoAngle = note.getPhotoAngle();
			matrix.postRotate(photoAngle);
			float scaleCorrection = (float)backgroundSheetWithColor.getWidth() / DrawingHelpers.masterSize[0];
			x = (int)(note.getPhotoCenterX() * scaleCorrection);
			y = (int)(note.getPhotoCenterY() * scaleCorrection);
			photoScale = note.getPhotoScale() * scaleCorrection;
			// Scale 1 with center x 0 is treated as never positioned: the photo is fitted inside
			// the sheet and centered.
			if (note.getPhotoScale() == 1 && x == 0) {
				photoScale = Math.min((float)width / photo.getWidth(), (float)height / photo.getHeight());
				x = width / 2;
				y = height / 2;
			}
			matrix.postTranslate(x, y);
			matrix.postScale(photoScale, photoScale, x, y);
			canvas.drawBitmap(photo, matrix, paint);
		} catch (Throwable t) {
			t.toString();
			if (photoedSheet == null) {
				return backgroundSheetWithColor;
			}
		}
		return photoedSheet;		
	}
	
	/**
	 * Places the photo exactly as getBitmapWithScaledPhoto does, on an empty bitmap, then keeps it
	 * only where the frame mask is opaque and draws the sheet on top, so the photo shows through
	 * the sheet's see-through window. The frame is read at every sheet pixel, so it must be at
	 * least as large as the sheet.
	 */
	public static Bitmap getPhotoBehindFrame(Bitmap backgroundSheetWithColor, Bitmap frame, Bitmap photo, DataAdapter.BotherMeNoteInfo note) {
		if (backgroundSheetWithColor == null || photo == null) {
			return backgroundSheetWithColor;
		}
		Bitmap photoedSheet = null;
		int width = backgroundSheetWithColor.getWidth();
		int height = backgroundSheetWithColor.getHeight();
		try {
			Bitmap textless = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(textless);
			int x = 0;
			int y = 0;
			float photoScale = 0;
			int photoAngle = 0;
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			Matrix matrix = new Matrix();
			matrix.setTranslate(-photo.getWidth() / 2, -photo.getHeight() / 2);
			photoAngle = note.getPhotoAngle();
			matrix.postRotate(photoAngle);
			float scaleCorrection = (float)backgroundSheetWithColor.getWidth() / DrawingHelpers.masterSize[0];
			x = (int)(note.getPhotoCenterX() * scaleCorrection);
			y = (int)(note.getPhotoCenterY() * scaleCorrection);
			photoScale = note.getPhotoScale() * scaleCorrection;
			if (note.getPhotoScale() == 1 && x == 0) {
				photoScale = Math.min((float)width / photo.getWidth(), (float)height / photo.getHeight());
				x = width / 2;
				y = height / 2;
			}
			matrix.postTranslate(x, y);
			matrix.postScale(photoScale, photoScale, x, y);
			canvas.drawBitmap(photo, matrix, paint);
			/* by this point the 'textless' sheet includes the photo only */
			photoedSheet = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			int r1 = 0; // frame's pixel
			int a1 = 0; // frame's alpha
			int a2 = 0; // photo's pixel
			for (int i = 0; i < width; i++) {
				for (int j = 0; j < height; j++) {
					r1 = frame.getPixel(i, j);
					a1 = (r1 >> 24) & 0xFF;
					a2 = textless.getPixel(i, j);
					// Keeps the photo's RGB and takes alpha from the frame, cutting the photo to
					// the mask shape.
					a2 = (a2 & 0x00FFFFFF) | (a1 << 24);
					photoedSheet.setPixel(i, j, a2);
				}
			}
			matrix.reset();
			canvas = new Canvas(photoedSheet);
			// The sheet is drawn over the cut photo, so its opaque parts cover the photo and its
			// translucent parts let it through.
			canvas.drawBitmap(backgroundSheetWithColor, matrix, paint);
			/* bitmap with colored background, framed template, and photo positioned behind */
		} catch (Throwable t) {
			t.toString();
			if (photoedSheet == null) {
				return backgroundSheetWithColor;
			}
		}
		return photoedSheet;		
	}
	
	/**
	 * Fills the bounding box of the frame's non-transparent pixels with a center crop of the
	 * photo, or with white when there is no photo, using the frame's alpha as the cut-out, and
	 * draws that over the sheet. Unlike getPhotoBehindFrame, the filled box lies on top of the
	 * sheet. On failure the result so far is returned, which is the sheet itself if the output
	 * bitmap could not be created.
	 */
	public static Bitmap getFramedBitmap(Bitmap backgroundSheetWithColor, Bitmap frame, Bitmap photo) {
		if (backgroundSheetWithColor == null) {
			return backgroundSheetWithColor;
		}
		int width = backgroundSheetWithColor.getWidth();
		int height = backgroundSheetWithColor.getHeight();
		float frameScale = (float) frame.getWidth() / width;
		// A frame wider than the sheet is shrunk onto a sheet-sized bitmap: a 916 wide frame on a
		// 458 wide sheet gives frameScale 2 and is drawn at 0.5.
		if (frameScale > 1) {
			Bitmap scaledFrame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Matrix scaleMatrix =  new Matrix();
			scaleMatrix.postScale(1 / frameScale, 1 / frameScale);
			Canvas scaleCanvas = new Canvas(scaledFrame);
			Paint scalePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
			scaleCanvas.drawBitmap(frame, scaleMatrix, scalePaint);
			frame = scaledFrame;
		}
		// Start values let the scan grow the box from the first visible pixel; with a fully
		// transparent frame nothing is updated.
		int minx = frame.getWidth();
		int miny = frame.getHeight();
		int maxx = 0;
		int maxy = 0;
		for (int i = 0; i < frame.getWidth(); i++) {
			for (int j = 0; j < frame.getHeight(); j++) {
				int hasColorUnderIt = (frame.getPixel(i, j) >> 24) & 0xFF;
				if (hasColorUnderIt > 0) {
					if (i < minx) {
						minx = i;
					} else if (i > maxx) {
						maxx = i;
					}
					if (j < miny) {
						miny = j;
					} else if (j > maxy) {
						maxy = j;
					}
				}
			}
		}
		double resultFrameWidth = maxx - minx + 1;
		double resultFrameHeight = maxy - miny + 1;
		// Maps sheet coordinates to frame coordinates. Example: a 458 wide frame over a 916 wide
		// sheet gives 0.5, so a box 100 pixels wide in the frame covers 200 sheet pixels.
		double ratioOfNewVsOldFrame = frame.getWidth() / (double)backgroundSheetWithColor.getWidth();
		Bitmap framedSheet = backgroundSheetWithColor;
		try {
			framedSheet = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(framedSheet);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			Matrix matrix = new Matrix();
			canvas.drawBitmap(backgroundSheetWithColor, matrix, paint);
			Bitmap textless = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			int alpha;
			double x = 0;
			double y = 0;
			double photoScale = 1;
			double normalizationFactor;
			if (photo != null) {
				// Photo pixels per frame-box pixel, taking the smaller ratio so the box fits
				// inside the photo. Example: an 800 x 600 photo and a 200 x 100 box give min(4, 6)
				// = 4, x = 0 and y = (600 - 400) / 2 = 100.
				normalizationFactor = Math.min((double)photo.getWidth() / resultFrameWidth, (double)photo.getHeight() / resultFrameHeight);
			} else {
				normalizationFactor = 1;
			}
			if (photo != null) {
				x = (int)(photo.getWidth() - resultFrameWidth * normalizationFactor) / 2;
				y = (int)(photo.getHeight() - resultFrameHeight * normalizationFactor) / 2;
				photoScale = normalizationFactor * ratioOfNewVsOldFrame;
			}
			// Loops over the box size in sheet pixels; each sheet pixel maps back to the frame
			// through the ratio and to the photo through photoScale plus the crop offset.
			for (int i = 0; i < (int)(resultFrameWidth / ratioOfNewVsOldFrame); i++) {
				for (int j = 0; j < (int)(resultFrameHeight / ratioOfNewVsOldFrame); j++) {
					int pixel = 0xFFFFFF;
					if (photo != null) {
						pixel = photo.getPixel((int)(photoScale * i + x), (int)(photoScale * j + y));
					}
					int pixelAboveFrame = frame.getPixel((int)(i * ratioOfNewVsOldFrame + minx), (int)(j * ratioOfNewVsOldFrame + miny));
					alpha = (pixelAboveFrame >> 24) & 0xFF;
					textless.setPixel((int)(minx / ratioOfNewVsOldFrame + i), (int)(miny / ratioOfNewVsOldFrame + j),
							(alpha << 24) | (pixel & 0x00FFFFFF));
				}
			}
			canvas.drawBitmap(textless, matrix, paint);
		} catch (Throwable t) {
			t.toString();
			return framedSheet;
		}
		return framedSheet;
	}
	
	/**
	 * Builds one card's background. Sheet type -1 uses the template without coloring. A solid
	 * color uses the note's hue directly; otherwise the template's own hue is subtracted so
	 * getColoredBitmap shifts by the difference. With a photo, the scaled-photo flag and the
	 * presence of a mask choose among the four photo methods; any failure while loading the photo
	 * falls back to the colored template. Without a photo, a mask still gets a white filled frame
	 * box.
	 */
	public static Bitmap getSheetBitmap(DataAdapter dataAdapter, Bitmap template, Bitmap mask, DataAdapter.BotherMeNoteInfo note) {
		boolean hasSolidColor = note.hasSolidColor();
		int targetSaturation = note.getTargetSaturation();

		Bitmap coloredTemplate;
		if (note.getSheetType() == -1) {
			coloredTemplate = template; // don't apply any coloring for empty template
		} else {
			int coloredBackgroundHueValue = note.getHueValue();
			if (!hasSolidColor) {
				coloredBackgroundHueValue -= TemplateManager.getHueValue(note.getSheetType());
			}
			coloredTemplate = getColoredBitmap(template, coloredBackgroundHueValue, hasSolidColor, targetSaturation, note.getAgeInDays());
		}
		FileInputStream fis = null;
		if (note.hasPhoto()) {
			try {
				// The photo file is read into a buffer sized to its length and decoded from
				// memory.
				byte[] h = new byte[(int)dataAdapter.getPhotoFile(note.getId()).length()];
				fis = dataAdapter.openPhotoFileInput(note.getId());
				fis.read(h);
				Bitmap photo = BitmapFactory.decodeStream(new ByteArrayInputStream(h));
				if (note.hasScaledPhoto()) {
					if (mask == null) {
						return getBitmapWithScaledPhoto(coloredTemplate, photo, note);
					} else {
						return getPhotoBehindFrame(coloredTemplate, mask, photo, note);
					}
				}
				if (mask == null) {
					return getPhotoedBitmap(template, photo, note.getAgeInDays());
				} else {
					return getFramedBitmap(coloredTemplate, mask, photo);	
				}
			} catch (Throwable t) {
				t.toString();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException ioe) {
						
					}
				}
			}
		} else if (mask != null) {
			return getFramedBitmap(coloredTemplate, mask, null);
		}
		return coloredTemplate;
	}
	
	/**
	 * Draws the note's text into the template's writable area. Font size and area width are scaled
	 * by canvas width / 458: on a 916 wide canvas 30 px text becomes 60. The matrix passed in is
	 * pre-translated to the area origin and set on the canvas, so the text follows the card
	 * transform the caller built; the caller's matrix is changed by this call.
	 */
	public static void renderTextOnIt(Canvas canvas, DataAdapter.BotherMeNoteInfo note, Matrix matrix) {
		int paintColor = note.getPaintColor();
		int sheetType = note.getSheetType();
		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		textPaint.setColor(paintColor);
		int typeFace = note.getFontType();
		int charSizeScaled = note.getFontSize();
		int align = note.getFontAlign();
		float scaleFactor = ((float)canvas.getWidth()) / DrawingHelpers.masterSize[0];
		charSizeScaled *= scaleFactor;
		textPaint.setTextSize(charSizeScaled);
		int textWidthScaled = TemplateManager.getWritableAreaWidth(sheetType);
		textWidthScaled *= scaleFactor;
		Typeface tf;
		// Font types past the built-in table refer to a font file; with no path or a load failure
		// the index drops to 0 so the spacing tables below still apply.
		if (typeFace >= DrawingHelpers.typeFace.length) {
			String fontPath = note.getFontPath();
			if (fontPath == null) {
				typeFace = 0; // default system font
			} else {
				try {
					tf = Typeface.createFromFile(fontPath);
					textPaint.setTypeface(tf);
				} catch (Exception e) {
					typeFace = 0; // default system font
				}
			}
		} else {
			if (DrawingHelpers.typeFace[typeFace] != null) {
				try {
					tf = Typeface.createFromAsset(App.getContext().getAssets(), DrawingHelpers.typeFace[typeFace]);
					textPaint.setTypeface(tf);
					float shadowRadius = 0;
					if (DrawingHelpers.fontName[typeFace].startsWith("Impact")) {
						shadowRadius = 8; // add shadow to Impact fonts only
					}
					textPaint.setShadowLayer(shadowRadius, 0, 0, 0xFF000000);
				} catch (Exception e) {
					
				}
			}
		}
		Layout.Alignment alignment;
		// Alignment codes: 1 centers, 3 aligns to the start, any other value aligns to the
		// opposite side.
		if (align == 1) {
			alignment = Layout.Alignment.ALIGN_CENTER;
		} else if (align == 3) {
			alignment = Layout.Alignment.ALIGN_NORMAL;
		} else {
			alignment = Layout.Alignment.ALIGN_OPPOSITE;
		}
		float lineSpace = 1.0f;
		if (typeFace < DrawingHelpers.lineSpaceMult.length) {
			lineSpace = DrawingHelpers.lineSpaceMult[typeFace];
		}
		int lineSpaceAdjust = 0;
		if (typeFace < DrawingHelpers.lineSpaceAdd.length) {
			lineSpaceAdjust = DrawingHelpers.lineSpaceAdd[typeFace];
		}
		CharSequence sps = EmojiSupport.getEmotifiedText(note.getText(), charSizeScaled, true);
		// Extra spacing 0 and include-padding true; the layout wraps at the scaled writable width.
		StaticLayout layout = new StaticLayout(sps, textPaint, textWidthScaled, alignment, lineSpace, 0, true);
		float xTranslate = TemplateManager.getWritableAreaX(sheetType);
		xTranslate *= scaleFactor;
		float yTranslate = TemplateManager.getWritableAreaY(sheetType);
		yTranslate *= scaleFactor;
		// Integer math: adjustment 6 with 60 px text lifts the text 6 * 60 / 30 = 12 px.
		yTranslate -= lineSpaceAdjust * charSizeScaled / 30;
		// preTranslate applies the area offset in template space, before the card's rotation and
		// scale.
		matrix.preTranslate(xTranslate, yTranslate);
		canvas.setMatrix(matrix);
		layout.draw(canvas);
	}

	/**
	 * Renders a stack of note cards with index 0 at the bottom and the last element on top. A null
	 * stack gives just the sheet type 0 template, with no text. If a template is missing, the flag
	 * templateWasUnavailable is stored in the default preferences (for the first card only) and
	 * null is returned. Only the first three cards are drawn; drawing and text always come from
	 * the last element, under the transform of the last card drawn.
	 */
	public static Bitmap renderBotherMeNote(Context context, DataAdapter dataAdapter, DataAdapter.BotherMeNoteInfo[] noteStack, boolean onWhiteBackground) {
		int density = 240;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inTargetDensity = density;

		int lastCard = 0;
		int sheetType = 0;
		if (noteStack != null) {
			lastCard = noteStack.length - 1;
			// A null first or last entry returns null before anything is drawn.
			if (noteStack[lastCard] == null) {
				return null;
			}
			if (noteStack[0] == null) {
				return null;
			}
			sheetType = noteStack[0].getSheetType();
		}
		
		Bitmap template = TemplateManager.getSheetBitmap(context, sheetType, true);
		if (template == null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			sp.edit().putBoolean("templateWasUnavailable", true).apply();
			return null;
		}
		int width = template.getWidth();
		int height = template.getHeight();

		Bitmap result = null;
		try {
			result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} catch (Throwable t) {
			t.toString();
			return null;
		}
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		if (onWhiteBackground) {
			canvas.drawColor(0xFFFFFFFF); // opaque white background
		}
		Matrix matrix = new Matrix();
		Bitmap mask = null;
		Bitmap background = template;
		if (noteStack != null) {
			mask = TemplateManager.getMaskBitmap(context, noteStack[0].getSheetType());
			background = getSheetBitmap(dataAdapter, template, mask, noteStack[0]);
		}
		// The first card is drawn untransformed at full size.
		canvas.drawBitmap(background, matrix, paint);

		// further cards of the stack are drawn shifted, rotated and scaled down; the template is reused for the same sheet type
		if (noteStack != null && noteStack.length >= 2) {
			// The template and mask are reloaded only when the sheet type changes from the card
			// below; otherwise the previous ones are reused.
			if (noteStack[1].getSheetType() != noteStack[0].getSheetType()) {
				template = TemplateManager.getSheetBitmap(context, noteStack[1].getSheetType());
				if (template == null) {
					return null;
				}
				mask = TemplateManager.getMaskBitmap(context, noteStack[1].getSheetType());
			}
			background = getSheetBitmap(dataAdapter, template, mask, noteStack[1]);
			// Second card: shifted by (18, 3), turned 3 degrees and shrunk to 95 percent.
			matrix.setTranslate(18, 3);
			matrix.postRotate(3);
			matrix.postScale(0.95f, .95f);
			canvas.drawBitmap(background, matrix, paint);
		}

		if (noteStack != null && noteStack.length >= 3) {
			if (noteStack[2].getSheetType() != noteStack[1].getSheetType()) {
				template = TemplateManager.getSheetBitmap(context, noteStack[2].getSheetType());
				if (template == null) {
					return null;
				}
				mask = TemplateManager.getMaskBitmap(context, noteStack[2].getSheetType());
			}
			background = getSheetBitmap(dataAdapter, template, mask, noteStack[2]);
			// Post operations build on the second card's matrix, so the third card ends up turned
			// a net -3 degrees and scaled to 0.9025.
			matrix.postTranslate(8, 16);
			matrix.postRotate(-6);
			matrix.postScale(0.95f, .95f);
			canvas.drawBitmap(background, matrix, paint);
		}
		
		String text = context.getResources().getString(R.string.tapToCreateNote);
		ArrayList<DrawingHelpers.DrawingPath> drawingData = null;
		// The error string replaces the text when the drawing file cannot be read, when a note has
		// no drawing, no photo and no text, or when reading the top note throws.
		if (noteStack != null) {
			boolean noteUnopenable = false;
			try {
				text = noteStack[lastCard].getText();
				if (noteStack[lastCard].hasDrawing()) {
					drawingData = dataAdapter.getPathsFromDrawingFile(noteStack[lastCard].getId());
					noteUnopenable = drawingData == null;
				} else if (!noteStack[lastCard].hasPhoto() && text == null) {
					noteUnopenable = true; // special handling for the error case
				}
			} catch (Exception e) {
				noteUnopenable = true; // special handling for the error case
			}
			if (noteUnopenable) {
				text = context.getResources().getString(R.string.error);
			}
		}
		// The canvas now uses the last card's transform (identity for a single card), so the
		// drawing lines up with that card.
		canvas.setMatrix(matrix);
		if (drawingData != null && noteStack != null && noteStack[lastCard].hasDrawing()) {
			drawPaths(canvas, drawingData, noteStack[lastCard].getAgeInDays(), true); // render the drawing of the top card
		}
		if (text != null && noteStack != null) {
			renderTextOnIt(canvas, noteStack[lastCard], matrix);
		}
		return result;
	}
	
	/**
	 * Fades a paint color with age: alpha shrinks by 1.43 percent and each channel moves 3.57
	 * percent closer to white per day. Example: opaque black after 10 days gives alpha 255 * 85.7
	 * / 100 = 218 and each channel 255 - 255 * 64.3 / 100 = 91. After 28 days the channels are
	 * nearly white.
	 */
	public static int getAgedColor(int original, float ageInDays) {
		int result = 0x00000000;
		int originalAlpha = (original >> 24) & 0xFF;
		int r = (original >> 16) & 0xFF;
		int g = (original >> 8) & 0xFF;
		int b = original & 0xFF;
		int alpha = (int)(originalAlpha * (100 - ageInDays * 1.43) / 100);
		int red = (int)(255 - (255 - r) * (100 - ageInDays * 3.57) / 100);
		int green = (int)(255 - (255 - g) * (100 - ageInDays * 3.57) / 100);
		int blue = (int)(255 - (255 - b) * (100 - ageInDays * 3.57) / 100);
		result |= alpha << 24;
		result |= red << 16;
		result |= green << 8;
		result |= blue;
		return result;
	}
	
}
