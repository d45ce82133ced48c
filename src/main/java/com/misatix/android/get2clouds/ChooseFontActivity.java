/*
 * Lets the user pick a font face, size and alignment, previews the result in the example TextView,
 * and hands the choice back to the caller. Starting values come from the launch intent extras, or
 * from the saved instance state after recreation. Both use the same four values: type, size, align
 * and custom path. Face indices cover the built-in DrawingHelpers fonts, followed by one more slot
 * for a custom TTF file; choosing that slot opens a file picker whose result arrives in
 * onActivityResult. After each change, UpdateFontsList rebuilds the face spinner and
 * updateExampleText redraws the preview. Leaving through save, Up or Back stores the face in the
 * default preferences and returns all four values as a RESULT_OK intent.
 */
package com.misatix.android.get2clouds;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class ChooseFontActivity extends AppCompatActivity {

    /**
     * Index into the face spinner. 0 is the system default, positive values below the built-in
     * count are asset fonts, and the built-in count itself means the custom file in
     * customFontPath.
     */
    public int fontType;
    /**
     * Text size passed to TextView.setTextSize, which treats it as sp; the size spinner only
     * offers values from fontSizes.
     */
    public int fontSize;
    /**
     * Choices shown in the size spinner, in this order; the spinner position is found by matching
     * the string form of fontSize.
     */
    public static final int[] fontSizes = new int[] { 10, 12, 15, 18, 20, 24, 30, 36, 42, 48, 54, 60, 72, 84, 96, 108};

    /**
     * Absolute path of the chosen TTF file, or null when none is chosen; it is reset to null
     * whenever loading or picking fails.
     */
    private String customFontPath;
    private Spinner faceSpinner;
    /**
     * One of Gravity.LEFT, CENTER_HORIZONTAL or RIGHT; it is applied to the preview and returned
     * to the caller.
     */
    private int fontAlign = Gravity.CENTER_HORIZONTAL;
    /**
     * While false, the face spinner listener ignores selections, so the selection made during
     * setup in onCreate is not taken as a user choice that opens the file picker.
     */
    public boolean manualChange = false;

    /**
     * Redraws the preview from the current fields: picks the typeface, applies the size, shows the
     * face name (or the custom file name) as the text, and applies the alignment.
     */
    private void updateExampleText() {
        final TextView tv = findViewById(R.id.example);
        if(fontType == DrawingHelpers.typeFace.length) { // custom TTF font is the entry after the built-in ones
            if(customFontPath != null) {
                Typeface t = null;
                try {
                    // If the file cannot be loaded, the choice falls back to the system default
                    // and the spinner is rebuilt; t stays null, so setTypeface(null) below also
                    // shows the default face.
                    t = Typeface.createFromFile(customFontPath);
                } catch (Exception e) {
                    customFontPath = null;
                    fontType = 0;
                    Toast.makeText(App.getContext(), "The chosen file is not a valid font. Using system default instead.", Toast.LENGTH_SHORT).show();
                    UpdateFontsList();
                }
                tv.setTypeface(t);
            }
        } else if(fontType > 0) {
            // Built-in faces are loaded from the app assets by the path at the same index in
            // DrawingHelpers.typeFace.
            tv.setTypeface(Typeface.createFromAsset(getAssets(), DrawingHelpers.typeFace[fontType]));
        } else {
            tv.setTypeface(null);
        }
        tv.setTextSize(fontSize);

        if(fontType == DrawingHelpers.fontName.length) {
            if(customFontPath != null) {
                // Only the file name is shown: for a path such as /sdcard/Fonts/My.ttf, the text
                // after the last slash is My.ttf.
                tv.setText(customFontPath.substring(customFontPath.lastIndexOf("/") + 1));
            } else {
                tv.setText(App.getContext().getResources().getString(R.string.noTTFchosen));
            }
        } else {
            tv.setText(DrawingHelpers.fontName[fontType]);
        }

        tv.setGravity(fontAlign);
    }

    /**
     * Fills the face spinner with every built-in name plus one last entry, then reselects
     * fontType. It must run whenever customFontPath changes, so that the last entry's label
     * matches it.
     */
    private void UpdateFontsList() {
        final List<String> list = new ArrayList<>();
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                list);
        for(int i = 0; i < DrawingHelpers.fontName.length; i++)  {
            dataAdapter.add(DrawingHelpers.fontName[i]);
        }
        if(customFontPath != null) { // show file name of custom font
            dataAdapter.add(customFontPath.substring(customFontPath.lastIndexOf("/") + 1));
        } else { // allow user to choose custom TTF font
            dataAdapter.add(App.getContext().getResources().getString(R.string.chooseYourOwn));
        }
        faceSpinner.setAdapter(dataAdapter);
        // Replacing the adapter resets the selection, so fontType is selected again to keep the
        // spinner on the current face.
        faceSpinner.setSelection(fontType);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_font);

        // A recreated activity restores its own state instead of rereading the intent, so changes
        // made before a rotation are kept.
        if (savedInstanceState != null) {
            fontType = savedInstanceState.getInt("FontType");
            fontSize = savedInstanceState.getInt("FontSize");
            fontAlign = savedInstanceState.getInt("FontAlign");
            customFontPath = savedInstanceState.getString("FontPath");
        } else {
            final Bundle extras = getIntent().getExtras();
            // Without extras there is nothing to edit, so the activity closes at once.
            if (extras == null) {
                finish();
                return;
            } else {
                fontType = extras.getInt("EXTRA_FONT", 0);
                // Missing extras fall back to the system default face, size 30 and centred text.
                fontSize = extras.getInt("EXTRA_SIZE", 30);
                fontAlign = extras.getInt("EXTRA_ALIGN", Gravity.CENTER_HORIZONTAL);
                customFontPath = extras.getString("EXTRA_FONTPATH");
            }
        }

        // Only the matching toggle is checked here; any value other than centre or right is shown
        // as left.
        switch(fontAlign) {
            case Gravity.CENTER_HORIZONTAL: {
                final ToggleButton center = findViewById(R.id.alignCenter);
                center.setChecked(true);
                break;
            } case Gravity.RIGHT: {
                final ToggleButton right = findViewById(R.id.alignRight);
                right.setChecked(true);
                break;
            } default: {
                final ToggleButton left = findViewById(R.id.alignLeft);
                left.setChecked(true);
                break;
            }
        }

        faceSpinner = findViewById(R.id.fontface);
        UpdateFontsList();
        faceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                // Ignores a reselection of the current face, and any selection made while
                // manualChange is still false.
                if(fontType == position || manualChange == false) return;
                fontType = position;

                // allow user to choose custom TTF font
                if(fontType == DrawingHelpers.fontName.length) {
                    // fontType already points at the custom slot while the picker is open;
                    // onActivityResult either fills in the path or resets fontType to 0.
                    showFileChooser();
                } else { // an OS font
                    if(customFontPath != null) { // clear custom font
                        customFontPath = null;
                        UpdateFontsList();
                    }
                    updateExampleText();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // doesn't need to do anything
            }
        });
        faceSpinner.setSelection(fontType);
        // From here on, face selections count as user choices.
        manualChange = true;

        final Spinner sizeSpinner = findViewById(R.id.fontsize);
        final List<String> listSize = new ArrayList<>();
        final ArrayAdapter<String> dataAdapterSize = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, listSize);
        for(int i: fontSizes) {
            dataAdapterSize.add(""+i);
        }
        sizeSpinner.setAdapter(dataAdapterSize);
        sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                // The label is parsed back to an int, so the labels must stay plain numbers such
                // as "24".
                fontSize = Integer.parseInt(arg0.getItemAtPosition(position).toString());
                updateExampleText();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // doesn't need to do anything
            }
        });
        // Selects the entry whose text equals fontSize; for example, 24 gives position 5.
        sizeSpinner.setSelection(dataAdapterSize.getPosition("" + fontSize));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers this screen with App as the current activity before insets are handled.
        App.setCurrentActivity(this);
        fixEdge2Edge();
    }

    /**
     * On API 30 and later, pads the top layout by the system bar insets each time insets are
     * dispatched, so the content sits inside the status and navigation bars.
     */
    public void fixEdge2Edge() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // to add padding here for EdgeToEdge
            final LinearLayout listElement = findViewById(R.id.top);
            if (listElement != null) {
                listElement.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                        final Insets systemBars = insets.getInsets(WindowInsets.Type.systemBars());
                        listElement.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                        return insets;
                    }
                });
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads these same keys back when savedInstanceState is not null.
        try {
            outState.putInt("FontType", fontType);
            outState.putInt("FontSize", fontSize);
            outState.putInt("FontAlign", fontAlign);
            outState.putString("FontPath", customFontPath);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the picker from whichever file actions resolve on the device: a file manager pick
     * action, the standard GET_CONTENT for TTF files, or a chooser that offers both. If none
     * resolves, or starting one fails, the user is asked to install a file manager and the face
     * falls back to the system default.
     */
    private void showFileChooser() {
        final Intent mActionDocument = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        mActionDocument.addCategory(Intent.CATEGORY_DEFAULT);
        mActionDocument.putExtra("CONTENT_TYPE", "application/*");

        final Intent defaultGetFile = new Intent(Intent.ACTION_GET_CONTENT);
        defaultGetFile.addCategory(Intent.CATEGORY_OPENABLE);
        defaultGetFile.setType("application/x-font-ttf");

        Intent chooser = null;
        // When both resolve, the chooser wraps the first intent and adds the GET_CONTENT intent as
        // an extra initial option.
        if(getPackageManager().resolveActivity(mActionDocument, 0) != null) {
            if(getPackageManager().resolveActivity(defaultGetFile, 0) != null) {
                chooser = Intent.createChooser(mActionDocument, App.getContext().getResources().getString(R.string.selectCustomTTFfont));
                chooser.putExtra(
                        Intent.EXTRA_INITIAL_INTENTS,
                        new Intent[]{ defaultGetFile });
            } else {
                chooser = mActionDocument;
            }
        } else if(getPackageManager().resolveActivity(defaultGetFile, 0) != null) {
            chooser = Intent.createChooser(defaultGetFile, App.getContext().getResources().getString(R.string.selectCustomTTFfont));
        }

        try {
            if(chooser != null) {
                // 1929 is the request code that onActivityResult matches.
                startActivityForResult(chooser, 1929);
                return;
            }
        } catch (ActivityNotFoundException ex) {
        }
        Toast.makeText(App.getContext(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        customFontPath = null;
        fontType = 0;
        UpdateFontsList();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Turns the picked URI into a file path: for content URIs it reads the MediaStore DATA
        // column of the first row, and for file URIs it takes the path. Any other scheme, or a
        // failed query, leaves fileName null.
        switch (requestCode) {
            case 1929:
                if (resultCode == RESULT_OK) {
                    final Uri uri = data.getData();
                    String fileName = null;
                    uri.toString();
                    if (uri.getScheme().equalsIgnoreCase("content")) {
                        String[] proj = { MediaStore.Images.Media.DATA };
                        // A query failure is swallowed, so the flow ends on the fallback branch
                        // below.
                        try {
                            Cursor cursor = ChooseFontActivity.this.getContentResolver().query(uri, proj, null, null, null);
                            if (cursor != null) {
                                try {
                                    int column_index = cursor
                                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                                    if (cursor.moveToFirst()) {
                                        fileName = cursor.getString(column_index);
                                    }
                                } finally {
                                    cursor.close();
                                }
                            }
                        } catch (Exception e) {
                        }
                    } else if (uri.getScheme().equalsIgnoreCase("file")) {
                        fileName = uri.getPath();
                    }
                    // The path is stored without being checked; updateExampleText falls back to
                    // the default face if it is not a loadable font.
                    if (fileName != null) {
                        customFontPath = fileName;
                        UpdateFontsList();
                        updateExampleText();
                    } else {
                        customFontPath = null;
                        fontType = 0;
                        Toast.makeText(App.getContext(), "No font path returned. Using system default instead.", Toast.LENGTH_SHORT).show();
                        UpdateFontsList();
                        updateExampleText();
                    }
                } else {
                    // Cancelling the picker also resets to the system default, so the spinner does
                    // not stay on the custom slot without a path.
                    customFontPath = null;
                    fontType = 0;
                    Toast.makeText(App.getContext(), "No font choosen. Using system default instead.", Toast.LENGTH_SHORT).show();
                    UpdateFontsList();
                    updateExampleText();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up arrow saves and closes, just like the save button.
                onSaveButtonClick(null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Each align handler sets fontAlign, checks only its own toggle and unchecks the other two,
     * then refreshes the preview.
     */
    public void onAlignLeftClick(View v) {
        fontAlign = Gravity.LEFT;
        ToggleButton left = findViewById(R.id.alignLeft);
        ToggleButton center = findViewById(R.id.alignCenter);
        ToggleButton right = findViewById(R.id.alignRight);
        left.setChecked(true);
        center.setChecked(false);
        right.setChecked(false);
        updateExampleText();
    }

    public void onAlignCenterClick(View v) {
        fontAlign = Gravity.CENTER_HORIZONTAL;
        ToggleButton left = findViewById(R.id.alignLeft);
        ToggleButton center = findViewById(R.id.alignCenter);
        ToggleButton right = findViewById(R.id.alignRight);
        left.setChecked(false);
        center.setChecked(true);
        right.setChecked(false);
        updateExampleText();
    }

    public void onAlignRightClick(View v) {
        fontAlign = Gravity.RIGHT;
        ToggleButton left = findViewById(R.id.alignLeft);
        ToggleButton center = findViewById(R.id.alignCenter);
        ToggleButton right = findViewById(R.id.alignRight);
        left.setChecked(false);
        center.setChecked(false);
        right.setChecked(true);
        updateExampleText();
    }

    /**
     * Stores the face index, plus the custom path when one is set, as app-wide defaults. It then
     * returns all four values under the extra keys that onCreate reads, and closes.
     */
    public void onSaveButtonClick(View v) {

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        sp.edit().putInt("defaultFontType", fontType).apply();
        if(customFontPath != null)
            sp.edit().putString("defaultFontPath", customFontPath).apply();

        final Intent data = new Intent(this, ChooseFontActivity.class);
        data.putExtra("EXTRA_FONT", fontType);
        data.putExtra("EXTRA_SIZE", fontSize);
        data.putExtra("EXTRA_ALIGN", fontAlign);
        data.putExtra("EXTRA_FONTPATH", customFontPath);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back saves the choice as well, the same way Up does.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onSaveButtonClick(null);
        }
        return super.onKeyDown(keyCode, event);
    }
}
