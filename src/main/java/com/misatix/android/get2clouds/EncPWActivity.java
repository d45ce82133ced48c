/*
 * Lets the user view and edit the encryption password for one profile and sync purpose, both taken
 * from the launching intent, and keeps it in shared preferences through FileTransferActivity.
 * onCreate loads the stored value or a random ten-character default. Every edit, an accept tap or
 * the first back key press writes the trimmed text back under the same key. onShow and the text
 * watcher share pwHideBlockE, a pending task that masks the field again a few seconds after it was
 * shown.
 */
package com.misatix.android.get2clouds;

import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

public class EncPWActivity extends AppCompatActivity {
    /**
     * Read with getIntExtra, so it is -1 when the intent carries no profile. A negative value with
     * purpose "corp" selects the "encpwc" key, as in "encpwc-1"; all other cases use "encpw" plus
     * the number, as in "encpw3".
     */
    public long mSelectedProfile;
    public String mSyncPurpose;
    /**
     * Non-null only while a task to mask the field again is posted on it; onShow, the mask task
     * itself and the watcher all read or reset it.
     */
    public Runnable pwHideBlockE;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.encpw);
        mSelectedProfile = getIntent().getIntExtra("selectedProfile", -1);
        mSyncPurpose = getIntent().getStringExtra("syncPurpose");
        // Every key choice below calls mSyncPurpose.equals, so without a purpose the screen closes
        // at once.
        if(mSyncPurpose == null)
        {
            finish();
            return;
        }

        final EditText encpw = findViewById(R.id.etEncPW);
        String encpwet = FileTransferActivity.getSharedPreferencesString("encpw" + mSelectedProfile);
        // A negative profile with purpose "corp" swaps the "encpw" lookup for "encpwc", the same
        // rule every save below uses.
        if((mSelectedProfile < 0) && (mSyncPurpose.equals("corp")))
            encpwet = FileTransferActivity.getSharedPreferencesString("encpwc" + mSelectedProfile);
        // A missing or empty stored password gets a random ten-character default, tinted
        // semi-transparent yellow (alpha 85 of 255). The listener is added after setText, so this
        // default is only stored once the user edits, accepts or presses back.
        if((encpwet == null) || (encpwet.length() == 0))
        {
            encpwet = XMPPPhonenumber.getRandomString(10);//default encryption pw
            encpw.setBackgroundColor(Color.argb(85, 255, 255, 0));
        }
        encpw.setText(encpwet);
        encpw.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {}
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Any edit clears the yellow default tint, and the trimmed text is stored on every
                // keystroke. Accept stays enabled only for six or more characters after trimming,
                // so "  abcde " (5) disables it.
                encpw.setBackgroundColor(0);
                Button btnAccept = findViewById(R.id.acceptPW);
                btnAccept.setEnabled(s.toString().trim().length() >= 6);
                if((mSelectedProfile < 0) && (mSyncPurpose.equals("corp")))
                    FileTransferActivity.putSharedPreferencesString("encpwc" + mSelectedProfile, s.toString().trim());
                else
                    FileTransferActivity.putSharedPreferencesString("encpw" + mSelectedProfile, s.toString().trim());
                // While the plain-text timer is pending, typing restarts it with a fresh
                // two-second delay so the field stays readable during input. When no timer is
                // pending nothing is scheduled.
                if(pwHideBlockE != null)
                {
                    encpw.removeCallbacks(pwHideBlockE);
                    pwHideBlockE = new Runnable()
                    {
                        public void run()
                        {
                            final EditText encpw = findViewById(R.id.etEncPW);
                            encpw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            pwHideBlockE = null;
                        }
                    };
                    encpw.postDelayed(pwHideBlockE, 2000);
                }
            }
        });
    }

    @Override
    public void onStart()
    {
        super.onStart();

        App.setCurrentActivity(this);
        fixEdge2Edge();
    }

    public void fixEdge2Edge()
    {
        // on SDK 30+ pad the top layout by the system bar insets
        if(Build.VERSION.SDK_INT >= 30)
        {
            final LinearLayout top = findViewById(R.id.top);
            if(top != null)
            {
                top.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets)
                    {
                        Insets barInsets = insets.getInsets(WindowInsets.Type.systemBars());
                        top.setPadding(barInsets.left, barInsets.top, barInsets.right, barInsets.bottom);
                        // Returning the insets unconsumed lets child views still receive them.
                        return insets;
                    }
                });
            }
        }
    }

    /**
     * toggleSoftInput shows the keyboard when it is hidden and hides it when it is shown, so the
     * same handler works both ways.
     */
    public void onDismissKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
    public void onShow(View view) {
        EditText encpw = findViewById(R.id.etEncPW);
        // A clear password-variation bit means the text is currently shown, so mask it and cancel
        // the pending timer. Otherwise show plain text and schedule masking after three seconds;
        // the text watcher may push this back with two-second restarts.
        if ((encpw.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) == 0) {
            encpw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            encpw.removeCallbacks(pwHideBlockE);
            pwHideBlockE = null;
        } else {
            encpw.setInputType(InputType.TYPE_TEXT_VARIATION_NORMAL | InputType.TYPE_CLASS_TEXT);
            pwHideBlockE = new Runnable()
            {
                public void run()
                {
                    final EditText encpw = findViewById(R.id.etEncPW);
                    encpw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    pwHideBlockE = null;
                }
            };
            encpw.postDelayed(pwHideBlockE, 3000);
       }
    }
    /**
     * Stores the trimmed text under the same key rule as the watcher before closing, so the random
     * default is kept even when it was never edited.
     */
    public void onAccept(View view) {
        EditText encpw = findViewById(R.id.etEncPW);
        if((mSelectedProfile < 0) && (mSyncPurpose.equals("corp")))
            FileTransferActivity.putSharedPreferencesString("encpwc" + mSelectedProfile, encpw.getText().toString().trim());
        else
            FileTransferActivity.putSharedPreferencesString("encpw" + mSelectedProfile, encpw.getText().toString().trim());
        finish();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // Only the first back event saves, which ignores auto-repeats from a held key. The
                // event still goes on to super for the usual back handling.
                if (event.getRepeatCount() == 0)
                {
                    {
                        EditText encpw = findViewById(R.id.etEncPW);
                        if((mSelectedProfile < 0) && (mSyncPurpose.equals("corp")))
                            FileTransferActivity.putSharedPreferencesString("encpwc" + mSelectedProfile, encpw.getText().toString().trim());
                        else
                            FileTransferActivity.putSharedPreferencesString("encpw" + mSelectedProfile, encpw.getText().toString().trim());
                    }
                }
                break;
        }

        return super.onKeyDown(keyCode, event);
    }
}
