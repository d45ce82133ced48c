/*
 * Lets the user edit the text of one stored note, drawing it over a scaled picture of its sheet so
 * the edit field looks like the finished note. onCreate restores any saved bundle, then calls
 * onConfigurationChanged, which builds the layout, loads the database record when no text is held
 * yet, and calls renewBackground to fit the field, font, padding and line limit to the sheet's
 * writable area. Menu items open chooser activities, and their results, keyed by request codes
 * 1901 to 1904, update the shared fields and re-render the sheet. Saving runs CommitChangesTask:
 * it copies the text on the UI thread, writes and renders the note in generateNote on a background
 * thread, and returns a result intent. The finishing flag stops a second save or a discard from
 * starting while a save is running.
 */
package com.misatix.android.get2clouds;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;

/*
 * Diese Klasse dient zum Bearbeiten der Brummbärnachricht
 */
public class TextNoteActivity extends AppCompatActivity implements TextWatcher, View.OnFocusChangeListener {

    // ---------------------------------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------------------------------
    
    // Datenbankobjekt
    public DataAdapter dataAdapter;
    
    /**
     * Row id of the note being edited, read from the EXTRA_ID intent extra in onCreate and again
     * in onResume; it is -1 when the extra is missing, and onConfigurationChanged then skips the
     * secure-window check.
     */
    public long id;
    
    // Einstellungen des Benutzers
    public int sheetType = -1;
    /**
     * Sheet hue sent to ChooseSheetColorActivity and stored with the note; a value of 360 hides
     * the hue menu item. The sheetType of -1 above means no sheet is chosen yet, and
     * onConfigurationChanged replaces it with sheet 0 and that template's hue.
     */
    public int hue = -1;
    public boolean hasSolidColor = false;
    /**
     * Text color as an ARGB int. A value of 0 (Color.TRANSPARENT) means no color is chosen yet,
     * which makes onResume open the color chooser.
     */
    public int paintColor = 0;
    /**
     * Index into DrawingHelpers.typeFace. A value equal to that array's length selects the font
     * file at fontPath instead.
     */
    public int fontType = 0;
    /**
     * Size in sheet master units. In renewBackground, 30 is the size at which lineSpaceAdd applies
     * unscaled, through the fontSize / 30 factors.
     */
    public int fontSize = 30;
    public int fontAlign = Gravity.CENTER_HORIZONTAL;
    public String fontPath = null;
    /**
     * In this class the photo flags only affect whether the hue menu item is shown; they are also
     * kept in the saved bundle.
     */
    public boolean hasPhoto = false;
    public boolean hasScaledPhoto = false;
    
    /**
     * Latest text, kept in step with the field by afterTextChanged. Null means nothing is loaded
     * yet, so onConfigurationChanged reads the record from the database. Because this value
     * survives layout rebuilds, unsaved edits are kept across them.
     */
    public String noteText = null;
    
    /**
     * Set by generateNote on the background thread and shown in the failure toast by
     * onPostExecute.
     */
    public String errorMsg = null;
    
    public EditText textField;
    
    public ImageButton saveButton;

    /**
     * Set by any edit or chooser result. It enables the save button and makes Back save instead of
     * simply leaving.
     */
    public boolean modified = false;
    
    /**
     * Written by the CommitChangesTask constructor and possibly forced to true in generateNote. It
     * is returned to the caller as EXTRA_ALWAYS_ONTOP.
     */
    public boolean alwaysOnTop;
    
    /**
     * True while a save is running; it blocks further saves and discards. onResume clears it.
     */
    public boolean finishing;
    
    /**
     * Copy of the field text taken on the UI thread in onPreExecute, so generateNote can write it
     * without touching the view from the background thread.
     */
    public String text;
    
    // ---------------------------------------------------------------------------------------------
    // Activity lifecycle methods
    // ---------------------------------------------------------------------------------------------
    
    /*
     * Standard onCreate() Methode für den Lebenszyklus einer Activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dataAdapter = new DataAdapter();
        
        // Must be read before onConfigurationChanged runs, because that method loads the record by
        // this id.
        id = getIntent().getLongExtra("EXTRA_ID", -1L);
        
        // A restored bundle refills the fields. Since noteText is then non-null,
        // onConfigurationChanged keeps these values instead of reloading the record. The keys
        // match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            noteText = savedInstanceState.getString("String");
            paintColor = savedInstanceState.getInt("Color");
            hue = savedInstanceState.getInt("Hue");
            hasSolidColor = savedInstanceState.getBoolean("HasSolidColor");
            sheetType = savedInstanceState.getInt("Sheet");
            fontType = savedInstanceState.getInt("Font");
            fontSize = savedInstanceState.getInt("Size");
            fontAlign = savedInstanceState.getInt("Align");
            fontPath = savedInstanceState.getString("FontPath");
            hasPhoto = savedInstanceState.getBoolean("HasPhoto");
            hasScaledPhoto = savedInstanceState.getBoolean("HasScaledPhoto");
        }
        
        // Called with null to build the whole layout the first time; the check inside skips the
        // superclass call, which needs a real configuration.
        onConfigurationChanged(null);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }
    
    /*
     * Standard onStart() Methode für den Lebenszyklus einer Activity
     */
    @Override
    public void onStart() {
        super.onStart();
        App.setCurrentActivity(this);
        
        // Schließe die Overlay-Fenster von Get2Clouds
        try {
            // Any failure to reach the overlay receiver is ignored, since the editor works without
            // it.
            Intent startOverlay = new Intent();
            startOverlay.setClass(this, NotificationService.Receiver.class);
            startOverlay.setAction("com.misatix.android.get2clouds.ACTION_OVERLAY");
            startOverlay.putExtra("EXTRA_REMOVE_OVERLAY", true);
            this.sendBroadcast(startOverlay);
        } catch (Exception e) {
        }        
        
        fixEdge2Edge();
    }
    
    /**
     * Called from onStart, after onCreate has set the layout, so R.id.top can be found.
     */
    public void fixEdge2Edge() {
        // Inset padding is applied only on API 30 and later, where WindowInsets.Type exists; older
        // versions leave the layout unpadded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            
            LinearLayout top = findViewById(R.id.top);
            if (top != null) {
                top.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {

                        // Implement top/bottom/left/right via padding so that the navigation bar and status bar
                        // don't cover our UI
                        Insets parentViewInsets = insets.getInsets(WindowInsets.Type.systemBars());
                        top.setPadding(parentViewInsets.left, parentViewInsets.top, parentViewInsets.right, parentViewInsets.bottom);

                        // The insets are returned unchanged, so child views still receive them.
                        return insets;
                    }
                });
            }
        }        
    }
    
    /*
     * Diese Methode hält die Einstellungen hinter dem Hintergrundbild aktuell (Schriftart, Größe, Ausrichtung, Position)
     */
    public void renewBackground() {
        // Ggf. Bild von der SD Karte laden / neu erzeugen

        textField.setShadowLayer(0f, 0f, 0f, Color.BLACK);
        
        // Schriftart setzen
        if (fontType == DrawingHelpers.typeFace.length) {
            // A fontType equal to the asset table's length means a user font file. It is applied
            // only if the file exists and loads; otherwise the field keeps its previous typeface.
            if (fontPath != null && new File(fontPath).exists()) {
                Typeface tf = Typeface.createFromFile(fontPath);
                if (tf != null) {
                    textField.setTypeface(tf);
                }
            }
        } else if (DrawingHelpers.typeFace[fontType] != null) {
            
            // EditText verwendet nun auch die vom Benutzer eingestellte Schriftart
            Typeface tf = Typeface.createFromAsset(getAssets(), DrawingHelpers.typeFace[fontType]);
            textField.setTypeface(tf);
            // Only fonts whose display name starts with Impact get a black shadow of radius 8. For
            // every other font, the shadow was reset to none at the top of this method.
            boolean isImpact = DrawingHelpers.fontName[fontType].startsWith("Impact");
            textField.setShadowLayer(isImpact ? 8f : 0f, 0f, 0f, Color.BLACK);
        } else {
            textField.setTypeface(null);
        }

        // The line spacing multiplier is applied only when the table has an entry for this
        // fontType, so a user font index past the end keeps the current spacing.
        if (        fontType < DrawingHelpers.lineSpaceMult.length
                ) textField.setLineSpacing(0F, DrawingHelpers.lineSpaceMult[fontType]);        

        int windowWidth, windowHeight;
        
        Point size = new Point();
        this.getWindowManager().getDefaultDisplay().getSize(size);
        windowWidth = size.x;
        windowHeight = size.y;
        
        int width = windowWidth;
        int height = windowHeight;
   
        // Fits a 1054 by 937 box into the window. Landscape uses 70% of the width, each side is
        // capped, and then whichever side breaks that ratio is shrunk. For 720x1280: width 720,
        // height capped to 937, temp 1054 is not below 720, so height = 720*937/1054 = 640. For
        // 1920x1080: width 1344, capped to 1054, height 937, and both stay.
        if (width > height) {
            width = (int) (windowWidth * 0.7);
        }
        if (width > 1054)
            width = 1054;
        if (height > 937)
            height = 937;
        
        int temp = height * 1054 / 937;
        if (temp < width) {
            width = temp;
        } else {
            height = width * 937 / 1054;
        }
    
        int roughScale = width;
        
        // Provisional text size from the window-based width, divided by density to turn pixels
        // into the unit setTextSize takes. It is replaced below once the bitmap's displayed width
        // is known.
        roughScale = (int) (fontSize * (roughScale / (double) DrawingHelpers.masterSize[0]) / getResources().getDisplayMetrics().density + 0.5);
        textField.setTextSize(roughScale);
        
        textField.setGravity(fontAlign);
            
        try {
            File orgfile = dataAdapter.getSheetFile(id);
            Bitmap org;
            // The rendered sheet is cached per note id. An existing file is decoded; otherwise the
            // sheet is drawn from the template sheet and mask plus the stored record, then written
            // as PNG for the next call.
            if (orgfile.exists()) {
                byte[] data = new byte[(int) orgfile.length()];
                FileInputStream fis = dataAdapter.openSheetFileInput(id);
                fis.read(data);
                fis.close();
                org = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
            } else {
                Bitmap sheet = TemplateManager.getSheetBitmap(this, sheetType);
                Bitmap mask = TemplateManager.getMaskBitmap(this, sheetType);
                dataAdapter.open(true);
                DataAdapter.BotherMeNoteInfo note = dataAdapter.fetchBotherMeNote(id);
                dataAdapter.close();
                org = DrawingHelpers.getSheetBitmap(dataAdapter, sheet, mask, note);
                FileOutputStream out = dataAdapter.openSheetFileOutput(id);
                org.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();                
            }
            
            // Default scale fits the bitmap to the computed width.
            double x_scale = width / (double) org.getWidth();
            
            View leftArea = findViewById(R.id.noteEditLeft);
      
            // Once the left area has been laid out with a useful height (over 100 px and more than
            // a third of its width) and reaches near the bottom, the bitmap is fitted inside it
            // using the smaller of the two ratios. Before the first layout, getHeight() is 0, so
            // only the width-based scale applies.
            if (    leftArea.getHeight() > 100
                &&  leftArea.getHeight() > leftArea.getWidth() / 3
                ) {
                int maxHeight = leftArea.getHeight();
                int top = leftArea.getBottom();
                if (top > height - 128) {
                    double scaleH = maxHeight / (double) org.getHeight();
                    double scaleW = leftArea.getWidth() / (double) org.getWidth();
                    double scale = Math.min(scaleW, scaleH);
                    x_scale = scale;
                } 
            }
            
            // Sheets wider than 458 px are never enlarged; narrower ones may still be scaled up.
            if (org.getWidth() > 458 && x_scale > 1) x_scale = 1;

            int realHeight = (int) (org.getHeight() * x_scale);
            int realWidth = (int) (org.getWidth() * x_scale);
            // The container is resized to the scaled bitmap so the field and its background line
            // up.
            leftArea.setLayoutParams(new LinearLayout.LayoutParams(
                    realWidth,
                    realHeight        
                    ));
            
            // Final text size from the displayed width. For example, with realWidth equal to
            // masterSize[0], fontSize 30 and density 2, this gives 15 + 0.5, truncated to 15.
            int scaledFont = (int)( (fontSize * realWidth / DrawingHelpers.masterSize[0]) / getResources().getDisplayMetrics().density+0.5);
            textField.setTextSize(scaledFont);            
            
            Bitmap scaled = org;
            // When the factor is exactly 1, the decoded bitmap is used as is.
            if (x_scale != 1)
                scaled = Bitmap.createScaledBitmap(org, realWidth, realHeight, false);
            
            BitmapDrawable d = new BitmapDrawable(getResources(), scaled);
            
            textField.setBackground(d);
            
            // scale maps master-sheet coordinates to screen pixels: master to bitmap pixels by
            // sheetScale, then bitmap to displayed pixels by x_scale.
            float sheetScale = (float) org.getWidth() / DrawingHelpers.masterSize[0];
            double scale = sheetScale * x_scale;
            
            // Padding limits typing to the template's writable area. Left and top are the area's
            // origin, scaled. Top is raised by the font's lineSpaceAdd times fontSize / 30, so it
            // doubles at size 60. Right and bottom are the gaps between the area's far edges
            // (bottom 4 units lower) and the scaled bitmap's edges.
            int lastLeft = (int) (TemplateManager.getWritableAreaX(sheetType) * scale);
            int lastTop = (int) ((TemplateManager.getWritableAreaY(sheetType) - (fontType < DrawingHelpers.lineSpaceAdd.length ? DrawingHelpers.lineSpaceAdd[fontType] : 0) * fontSize / 30) * scale);
            int lastRight = (int) (TemplateManager.getWritableAreaX(sheetType) + TemplateManager.getWritableAreaWidth(sheetType));
            int lastBottom = (int) (TemplateManager.getWritableAreaY(sheetType) + TemplateManager.getWritableAreaHeight(sheetType) + 4);
            lastRight = realWidth - (int) (lastRight * scale);
            lastBottom = realHeight - (int) (lastBottom * scale);

            textField.setPadding(
                    lastLeft,
                    lastTop,
                    lastRight,
                    lastBottom
                    );              

            // calculate and set max lines
            Paint p = new Paint();
            
            p.setTextSize(textField.getTextSize());
            p.setTypeface(textField.getTypeface());
            p.setShadowLayer(textField.getTypeface() != null && textField.getTypeface().toString().startsWith("Impact") ? 8f : 0f, 0f, 0f, Color.BLACK);
            
            // Height of one line as the field draws it, including the font's spacing multiplier
            // when the table has one.
            float lineHeight = p.getFontSpacing() * (fontType < DrawingHelpers.lineSpaceMult.length ? DrawingHelpers.lineSpaceMult[fontType] : 1);
            
            // Writable height in master units, grown by the same lineSpaceAdd and 4-unit extras
            // used for the padding, so the line count matches the padded box.
            int textAreaHeight = TemplateManager.getWritableAreaHeight(sheetType);
            	
            textAreaHeight += (fontType < DrawingHelpers.lineSpaceAdd.length ? DrawingHelpers.lineSpaceAdd[fontType] : 0) * fontSize / 30;
            
            textAreaHeight += 4;
            
            // Example: a height of 200, plus 0, plus 4 is 204. At sheetScale 1 and x_scale 0.5
            // that is 102 px, and with 30 px lines the field allows 3 lines.
            int maxLines = (int) (textAreaHeight * sheetScale * x_scale / lineHeight);
            textField.setMaxLines(maxLines);
            
        } catch (Throwable e) {
            e.toString();
        }
        
    }
    
    /*
     * Diese Methode wird ausgeführt, wenn den Konfigurationen neu erstellt wurden
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // onCreate passes null; only a real configuration is handed to the superclass.
        if (newConfig != null)
            super.onConfigurationChanged(newConfig);

        // A separate adapter is used for the reads here, opened and closed around each query.
        DataAdapter adapter = new DataAdapter();
        adapter.open(true);
        if (id != -1) {
            DataAdapter.BotherMeNoteInfo dbNote = adapter.fetchBotherMeNote(id);
            if (dbNote != null) {
                long receiveTime = dbNote.getReceiveTime();
                long deleteTime = dbNote.getAutoDeleteTime();
                // A note with both a receive time and an auto-delete time gets FLAG_SECURE, which
                // keeps its window out of screenshots and the recent-apps preview.
                if (receiveTime > 0 && deleteTime > 0) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            }
        }
        adapter.close();
        
        // Inflating again replaces every view, so the field, save button and listeners are looked
        // up and attached anew each time.
        setContentView(R.layout.note_edit);

        View textFieldView = findViewById(R.id.editTextField);
        textFieldView.setOnFocusChangeListener(this);
        textField = (EditText) textFieldView;

        saveButton = (ImageButton)findViewById(R.id.saveButton);

        // With no sheet chosen, fall back to sheet 0 and its template hue; a database record below
        // overrides both.
        if (sheetType == -1) {
            sheetType = 0;
            hue = TemplateManager.getHueValue(sheetType);
        }
        
        // The record is loaded only when no text is held, so a rotation or restore keeps the
        // user's unsaved edits and chooser results.
        if (noteText == null) {
            adapter.open(true);
            DataAdapter.BotherMeNoteInfo dbNote = adapter.fetchBotherMeNote(id);
            if (dbNote != null) {
                sheetType = dbNote.getSheetType();
                hue = dbNote.getHueValue();
                hasSolidColor = dbNote.hasSolidColor();
                paintColor = dbNote.getPaintColor();
                noteText = dbNote.getText();
                fontType = dbNote.getFontType();
                fontSize = dbNote.getFontSize();
                fontAlign= dbNote.getFontAlign();
                fontPath = dbNote.getFontPath();
                hasPhoto = dbNote.hasPhoto();
                hasScaledPhoto = dbNote.hasScaledPhoto();
                // An expiration time of 0 means the note does not age, so the aging checkbox, if
                // present, starts unchecked.
                if (dbNote.getExpirationTime() == 0) {
                    CheckBox agingEffectCheckBox = findViewById(R.id.agingEffectCheckBox);
                    if (agingEffectCheckBox != null)
                        agingEffectCheckBox.setChecked(false);
                }
            }
            adapter.close();
        }

        // update paint color & text position
        textField.setGravity(fontAlign);
        textField.setTextColor(paintColor);

        // Anzeigebereich anpassen und Hintergrund und sonstiges setzen
        renewBackground();
        
        if (noteText != null) {
            // Text is rendered with emoji images at the field's current pixel size, which
            // renewBackground has just set.
            textField.setText(EmojiSupport.getEmotifiedText(noteText, (int)textField.getTextSize(), true));
            // take care to put caret at last position when restoring old text field content after GUI change 
            textField.post(new Runnable() {
                @Override
                public void run() {
                    // Posted so it runs after setText has settled. The caret moves to the end only
                    // if it sits at 0, which leaves a restored position alone.
                    if (textField.getSelectionEnd() == 0) {
                        textField.setSelection(textField.getText().length());
                    }
                }
            });
        }
        
        // The button follows modified, which a rebuild does not reset.
        updateSaveButton();

        // The watcher is attached after the text is filled in, so loading does not count as an
        // edit.
        textField.addTextChangedListener(this);
        // Put caret at text input field
        textFieldView.requestFocus();
    }
    
    /*
     * Diese Methode wird ausgeführt, wenn die Einstellungen gespeichert werden sollen
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            EditText textField = findViewById(R.id.editTextField);
            // Reads the live view rather than noteText; the keys match those read in onCreate.
            outState.putString("String", textField.getText().toString());
            outState.putInt("Color", paintColor);
            outState.putInt("Hue", hue);
            outState.putBoolean("HasSolidColor", hasSolidColor);
            outState.putInt("Sheet", sheetType);
            outState.putInt("Font", fontType);
            outState.putInt("Size", fontSize);
            outState.putInt("Align", fontAlign);
            outState.putString("FontPath", fontPath);
            outState.putBoolean("HasPhoto", hasPhoto);
            outState.putBoolean("HasScaledPhoto", hasScaledPhoto);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
 
    /*
     * Standard onResume() Methode für den Lebenszyklus einer Activity
     */
    @Override
    public void onResume() {
        super.onResume();

      // Clears any flag left from an earlier save attempt and reads the id from the intent again.
      finishing = false;
      id = getIntent().getLongExtra("EXTRA_ID", -1L); 
      // New or empty notes take the last used color, stored under defaultPaintColor; a result of
      // Color.TRANSPARENT means none was stored.
      if (noteText == null || noteText.length() == 0) { // for all new notes
          SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
          paintColor = sp.getInt("defaultPaintColor", Color.TRANSPARENT);
          textField.setTextColor(paintColor);
      }         
      // With still no color, the chooser opens. Its 1902 result always stores a non-transparent
      // color, so the next onResume does not reopen it.
      if (paintColor == Color.TRANSPARENT)
        AskPaintColor();
    }

    public void AskPaintColor() {
        Intent paintColors = new Intent(this, ChoosePaintColorActivity.class);
        paintColors.putExtra("EXTRA_COLOR", paintColor);
        paintColors.putExtra("EXTRA_FOR_TEXT", true);
        // The choice comes back in onActivityResult under request code 1902, with the color
        // carried in the result code.
        startActivityForResult(paintColors, 1902);
    }
    
    /*
     * Standard onPause() Methode für den Lebenszyklus einer Activity
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /*
     * Standard onDestroy() Methode für den Lebenszyklus einer Activity
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Detaches this activity from the field it registered on.
        textField.removeTextChangedListener(this);
        textField.setOnFocusChangeListener(null);
    }
    
    /*
     * Standard onActivityResult() Methode für den Lebenszyklus einer Activity
     * Hier: Seitentyp, Paintcolor, HUE, Schrifteinstellung
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Choosers return their choice in the result code: 1901 the hue, 1902 the paint color,
        // 1903 the sheet type. Case 1904 needs RESULT_OK and returns the font settings as extras.
        // Cases 1901, 1903 and 1904 act only when data is present.
        switch (requestCode) {
        case 1901:
            if (data != null)  {
                hue = resultCode;
                Bundle extras = data.getExtras();
                hasSolidColor = extras.getBoolean("EXTRA_SOLID_COLORS", false);
                renewBackground();
                modified = true;
            }
            break;
        case 1902:
            // A result code of 0 means no color came back; a still-unset color then falls back to
            // black, so the text is never left transparent.
            if (resultCode != 0)  { 
                paintColor = resultCode;
            } else if (paintColor == Color.TRANSPARENT) {
                paintColor = Color.BLACK; // default fallback in case nothing is set yet
            }
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            // Stored as the default for new notes; onResume reads it right after this method
            // returns.
            sp.edit().putInt("defaultPaintColor", paintColor).apply();
            textField.setTextColor(paintColor);
            modified = true;
            break;
        case 1903:
            if (data != null)  {
                sheetType = resultCode;
                // A new sheet resets the hue to its template value and turns off solid color.
                hue = TemplateManager.getHueValue(resultCode);
                hasSolidColor = false;
                renewBackground();
                modified = true;
            }
            break;
        case 1904:
            if (resultCode == Activity.RESULT_OK && data != null)  {
                Bundle extras = data.getExtras();
                fontType = extras.getInt("EXTRA_FONT", 0);
                fontSize = extras.getInt("EXTRA_SIZE", 30);
                fontAlign = extras.getInt("EXTRA_ALIGN", Gravity.CENTER_HORIZONTAL);
                fontPath = extras.getString("EXTRA_FONTPATH");
                renewBackground();
                // Re-rendered at the new text size so inline emoji images match the new font.
                textField.setText(EmojiSupport.getEmotifiedText(noteText, (int)textField.getTextSize(), true));
                modified = true;
            }
            break;
        }
        // modified may already be true from earlier edits; in that case this only refreshes the
        // button.
        if (modified) {
            updateSaveButton();
        }
    }
    
    /*
     * Diese Methode liest ein Menü ein und gibt true zurück, wenn es jemals angezeigt werden soll
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.text_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    
    /*
     * Diese Methode bereitet das Menu vor bevor es gezeigt wird
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        PreferenceManager.getDefaultSharedPreferences(this);
        MenuItem changeColor = menu.findItem(R.id.text_changeColor); // R.id.changeColor: das Zahnrad für die HUE-Einstellungen
        if (changeColor != null) {
            Bitmap mask = TemplateManager.getMaskBitmap(this, sheetType);
            // The hue item shows only when the sheet can be recolored: no photo, a scaled photo,
            // or a mask for this sheet. A hue of 360 hides it in every case.
            changeColor.setVisible(
                    (!hasPhoto || hasScaledPhoto || mask != null) && hue != 360
                    );
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /*
     * Diese Methode erlaubt die Auswahl von Menüitems
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.text_paintColor) {
            AskPaintColor();
            return true;
        }
        if (itemId == R.id.text_changeColor) {
            Intent hue = new Intent(this, ChooseSheetColorActivity.class);
            hue.putExtra("EXTRA_HUE", this.hue);
            hue.putExtra("EXTRA_ID", id);
            hue.putExtra("EXTRA_SOLID_COLORS", hasSolidColor);
            startActivityForResult(hue, 1901);
            return true;
        }
        if (itemId == R.id.text_changeSheet) {
            Intent sheet = new Intent(this, ChooseSheetActivity.class);
            sheet.putExtra("EXTRA_ID", id);
            startActivityForResult(sheet, 1903);
            return true;
        }
        if (itemId == R.id.text_changeFont) {
            Intent font = new Intent(this, ChooseFontActivity.class);
            font.putExtra("EXTRA_FONT", fontType);
            font.putExtra("EXTRA_SIZE", fontSize);
            font.putExtra("EXTRA_ALIGN", fontAlign);
            font.putExtra("EXTRA_FONTPATH", fontPath);
            startActivityForResult(font, 1904);
            return true; 
        }
        // The action-bar up arrow discards the changes, unlike Back, which saves when the note is
        // modified.
        if (itemId == android.R.id.home) {
            // backArrow
            onDiscardButtonClick(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /*
     * Diese Methode dient als Vorbereitung für die Smiley-Leiste
     */
    public void onInsertEmo(View view) {
        // Inflates the emoji grid into a dialog; tapping an item inserts that emoji and closes the
        // dialog.
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.emo_chooser, (ViewGroup) findViewById(R.id.layout_root));
    
        GridView grid = layout.findViewById(R.id.gridview);
        grid.setAdapter(new ImageAdapter());
    
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        final AlertDialog dialog = builder.create();
    
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // renewBackground runs first so textField.getTextSize() below matches the current
                // layout.
                renewBackground();
                Spannable text = EmojiSupport.getEmotifiedText(EmojiSupport.mEmoDefaultStrings[(int) position], (int)textField.getTextSize(), true);
                // With focus and a caret, a space and the emoji are inserted at the caret;
                // otherwise both are appended at the end. The inserts trigger afterTextChanged,
                // which marks the note modified.
                if (textField.hasFocus() && textField.getSelectionStart() >= 0) {
                    textField.getText().insert(textField.getSelectionStart(), " ");
                    textField.getText().insert(textField.getSelectionStart(), text);
                } else {
                    textField.getText().append(" ");
                    textField.getText().append(text);
                }
                try {
                    dialog.dismiss();
                } catch (Exception e) { }
            }
        });
    
        dialog.show();
    }

    /*
     * Im Gridview dieser Activity werden die einzelnen Emoticons angezeigt
     */
    public class ImageAdapter extends BaseAdapter {
    
        /**
         * The count follows EmojiSupport.mEmoPics; the click handler in onInsertEmo indexes
         * mEmoDefaultStrings by the same position.
         */
        @Override
        public int getCount() {
            return EmojiSupport.mEmoPics.length;
        }
    
        @Override
        public Object getItem(int position) {
            return null;
        }
    
        @Override
        public long getItemId(int position) {
            return 0;
        }
    
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView view;
            // New cells are 48 dp square; recycled cells only get their image replaced.
            if (convertView == null) {
                view = new ImageView(TextNoteActivity.this);
                view.setLayoutParams(new GridView.LayoutParams(
                        (int) (48f * getResources().getDisplayMetrics().density),
                        (int) (48f * getResources().getDisplayMetrics().density)
                        ));
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view.setPadding(8, 8, 8, 8);
            } else {
                view = (ImageView) convertView;
            }
    
            view.setImageResource(EmojiSupport.mEmoPics[position]);
            return view;
        }
    }

    /*
     * Bei Klick auf den Button im Layout wird diese Methode ausgeführt
     */
    public void onAlwaysOnTopClick(View view) {
        // Saves like the save button but asks for the always-on-top flag in the result; the
        // finishing flag means repeated taps start only one task.
        if (!finishing) {
            finishing = true;
            App.startAsyncTask(new CommitChangesTask(true));
        }
    }

    /*
     * Bei Klick auf den Button im Layout wird diese Methode ausgeführt
     */
    public void onSaveButtonClick(View view) {
        if (!finishing) {
            finishing = true;
            App.startAsyncTask(new CommitChangesTask(false));
        }
    }

    /*
     * Bei Benutzen der Zurück-Taste wird diese Methode ausgeführt
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with changes consumes the key even while a save is already running; without
        // changes, the default Back handling closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (modified) {
                // Wenn modified, ändere Nachricht ohne vorher zu fragen 
                if (!finishing) {
                    finishing = true;
                    App.startAsyncTask(new CommitChangesTask(false));
                }
                return true;
            } 
        }
        return super.onKeyDown(keyCode, event);
    }

    /*
     * Wenn die 'Änderung verwerfen' Schaltfläche angeklickt wird, wird diese Methode ausgeführt
     */
    public void onDiscardButtonClick(View view) {
        // Ignored while a save runs, so the result set by CommitChangesTask is not replaced by a
        // cancel.
        if (!finishing) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Set state methods
    // ---------------------------------------------------------------------------------------------
    
    /*
     * Diese Methode bestimmt, ob der 'Speichern'-Button anklickbar ist 
     */
    private void updateSaveButton() {
        saveButton.setEnabled(modified);
    }

    /*
     * Diese Methode tritt in Kraft, wenn der Text sich auf dem Bildschirm durch den Benutzer ändert
     */
    @Override
    public void afterTextChanged(Editable editable) {
        // Any text change, including emoji inserts and setText after a font change, marks the note
        // modified and refreshes noteText for later rebuilds.
        modified = true;
        updateSaveButton();
        noteText = editable.toString();
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        
    }
  
    // ---------------------------------------------------------------------------------------------
    // Build time methods
    // ---------------------------------------------------------------------------------------------
    
    /**
     * @return true when success, false in case of error.
     * 
     * In case of false, 'errorMsg' contains the error message.
     */
    public boolean generateNote() {
        
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        DataAdapter.BotherMeNoteInfo note;
        boolean error = false;
            
        // Force "always on top" once, unless started from chat
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // On the first save ever, unless the intent says it came from chat, alwaysOnTop is set and
        // forcedAlwaysOnTopOnce is recorded, so later saves keep the caller's choice.
        Intent i = getIntent();
        boolean isFromOverlayOrChat = i.getBooleanExtra("EXTRA_IS_FROM_CHAT", false);
        if (!sp.getBoolean("forcedAlwaysOnTopOnce", false) && !isFromOverlayOrChat) {
            alwaysOnTop = true;
            sp.edit().putBoolean("forcedAlwaysOnTopOnce", true).apply();
        }
        
        // The adapter stays open through the update and the rendering, and is closed once at the
        // end on every path.
        dataAdapter.open(false);
        note = dataAdapter.fetchBotherMeNote(id);
    
        // Times are shifted by App.mDiffNosServerTimeVsLocalTime, a value in seconds, to line up
        // with server time.
        long creationTime = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
        long expirationTime = 0;
        // With the aging box checked, the note expires seven days from now. Otherwise expiration
        // stays 0, which onConfigurationChanged reads as no aging.
        CheckBox cb = findViewById(R.id.agingEffectCheckBox);
        if (cb != null && cb.isChecked()) {
            Calendar date = Calendar.getInstance();
            // calculate date & time 7 days from now on
            date.add(Calendar.DAY_OF_YEAR, 7);
            expirationTime = date.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
        }
        
        // All settings and the text copy are written back; the photo flags are left as stored.
        if (note != null) {
            note.setCreationTime(creationTime);
            note.setExpirationTime(expirationTime);
            note.setSheetType(sheetType);
            note.setHueValue(hue);
            note.setSolidColor(hasSolidColor);
            note.setPaintColor(paintColor);
            note.setFontType(fontType);
            note.setFontSize(fontSize);
            note.setFontAlign(fontAlign);
            note.setFontPath(fontPath);
            note.setText(text);
            
            boolean updated = dataAdapter.updateBotherMeNote(note);
            if (!updated) {
                error = true;
                errorMsg = "Updating note in database failed.";
            }
            // Rendering runs only after a successful update, and a null preview bitmap counts as
            // failure.
            if (updated) { // compile note

                Bitmap previewSheet = DrawingHelpers.renderAndSaveNoteAndPreview(this, dataAdapter, note);
                error = previewSheet == null;
                if (error) errorMsg = "renderAndSaveNoteAndPreview failed.";
            }
        } else {
            error = true;
            errorMsg = "Getting note to modify from database failed.";
        }
        
        dataAdapter.close();
        
        // Returns true on success; on failure, errorMsg names the step that failed.
        return !error;
        
    }

    /**
     * This async task saves the note in the background and then closes this screen.
     * alwaysOnTop is true if the saving was started by the "always on top" button.
     */
    public class CommitChangesTask extends AsyncTask<Void, Long, Boolean> {

        /**
         * Shown in onPreExecute and dismissed in onPostExecute; failures to show or dismiss are
         * ignored.
         */
        public ProgressDialog progressDialog;
        
        /**
         * Writes the outer alwaysOnTop before the task runs; generateNote may still force it to
         * true.
         */
        public CommitChangesTask (boolean alwaysOnTop) {
            TextNoteActivity.this.alwaysOnTop = alwaysOnTop;
        }

        @Override
        public void onPreExecute() {
            try {
                progressDialog = ProgressDialog.show(TextNoteActivity.this, null, getString(R.string.saving), true);
            } catch (Exception e) {
            }
            // Copied here, on the UI thread, into the outer text field for generateNote to use.
            EditText textField = (EditText)TextNoteActivity.this.findViewById(R.id.editTextField);
            text = textField.getText().toString();
        }

        /**
         * Generate new note and return success flag.
         */
        @Override
        public Boolean doInBackground(Void... unused) {
            return generateNote();
        }

        // Can use UI thread here
        @Override
        public void onPostExecute(Boolean result) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception e) {
            }
            if (!result.booleanValue()) {
                Toast.makeText(App.getContext(), App.getContext().getResources().getString(android.R.string.dialog_alert_title) + ": " + errorMsg, Toast.LENGTH_LONG).show();
            }
            // The result intent returns the id and the always-on-top flag. It carries RESULT_OK
            // only when generateNote succeeded, and the screen closes either way.
            Intent intent = new Intent(TextNoteActivity.this, TextNoteActivity.class);
            intent.putExtra("EXTRA_ALWAYS_ONTOP", alwaysOnTop);
            intent.putExtra("EXTRA_ID", id);
            TextNoteActivity.this.setResult(result.booleanValue() ? RESULT_OK : RESULT_CANCELED, intent);
            TextNoteActivity.this.finish();
        }
    }

    /**
     * A focus change re-runs the layout and re-renders noteText with emoji images. The watcher is
     * detached during setText so the refresh does not mark the note modified, and the caret is
     * restored, clamped to the new length.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        renewBackground();
        // restore the emojified text
        if (noteText != null) {
            int selection = textField.getSelectionEnd();
            textField.removeTextChangedListener(this);
            textField.setText(EmojiSupport.getEmotifiedText(noteText, (int)textField.getTextSize(), true));
            textField.addTextChangedListener(this);
            if (selection >= 0) {
                textField.setSelection(Math.min(selection, textField.getText().length()));
            }
        }
        // When the field gains focus, the window asks for the soft keyboard to be shown.
        if (view.equals(this.textField) && hasFocus) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE); 
        }
    }
    
}
