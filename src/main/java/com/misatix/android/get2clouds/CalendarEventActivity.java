/*
 * Collects a calendar appointment (title, description, start, duration in minutes, typed location
 * and an optional photo), geocodes the location through the Nominatim search service, and saves
 * the result in two places. One copy goes into the device calendar through CalendarContract; the
 * other is a note record stored with DataAdapter, with the photo written next to it. A permission
 * flow (myRequestPermissions, onRequestPermissionsResult, openSystemSettings, onActivityResult)
 * gates calendar and camera access and can send the user to the app's system settings. The
 * subActivityStarted flag keeps the date dialogs and the location lookup from running twice. The
 * static calendarId and geocode cache are shared by every instance in the process.
 */
package com.misatix.android.get2clouds;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

public class CalendarEventActivity extends AppCompatActivity {

    public static final String TAG = CalendarEventActivity.class.getCanonicalName();

    /**
     * Set while the date/time dialogs or the background location lookup are running, and cleared
     * by their dismiss listeners or at the end of the lookup thread, so repeated taps are ignored.
     */
    public boolean subActivityStarted = false;

    /**
     * Cached calendar row id, -1 until getBestCalendar resolves one; because it is static, later
     * events reuse it without querying the provider again.
     */
    public static int           calendarId = -1;
    public String               mReceiverUserId;
    /**
     * 0 means a new note is created on save; any other value loads that note's text in onCreate
     * and updates it in createEventMessage.
     */
    public long                 mNoteId;
    /**
     * Holds the picked or photographed image; onActivityResult sets it, onImageRemoval clears it,
     * and createEventMessage writes it as JPEG and then drops it.
     */
    public Bitmap               mBitmap = null;

    /**
     * Set only after a geocode returns a display name; otherwise it stays null and the event gets
     * no coordinates.
     */
    public Location             locationCoords;

    /**
     * True when the system reports a rationale for a denied permission or the denial came slowly
     * enough to have been answered by the user; false leads onRequestPermissionsResult to offer
     * the settings dialog.
     */
    public boolean              userIsAware;
    /**
     * Timestamp of the last system permission request, compared with the result time in
     * onRequestPermissionsResult.
     */
    public long                 permissionRequestTime;
    /**
     * Set in onActivityResult when returning from the settings screen, so the next
     * myRequestPermissions shows a toast instead of asking again; cleared on every call.
     */
    public boolean              backFromSystemSettings;
    /**
     * Geocode results keyed by the URL-encoded, trimmed query. Entries whose display_name stayed
     * null are also kept, so repeating the same text answers from the cache without a new request.
     */
    public static final HashMap<String, NominatimResult> results = new HashMap<>();
    /**
     * Time of the last Nominatim request in server-adjusted seconds, used to allow at most one
     * request per 20 seconds.
     */
    public static long lastNominatimAccess = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendarevent);
        Intent intent = getIntent();
        mReceiverUserId = intent.getStringExtra("receiverUserId");
        mNoteId         = intent.getLongExtra("noteId", 0);

        DataAdapter.BotherMeNoteInfo notex;
        TextView descript;

        DataAdapter da = new DataAdapter();
        da.open(false);
        // A non-zero note id prefills the description with the stored note text.
        if (mNoteId != 0) {
            notex    = da.fetchBotherMeNote(mNoteId);
            descript = (EditText) findViewById(R.id.eventDescription);
            descript.setText( notex.getText() );
        }
        da.close();

        TextView startD = (EditText) findViewById(R.id.startDate);
        Date d = new Date();
        // Default start is the next full hour: at 14:37 adding one hour gives 15:37, then minutes
        // and seconds are zeroed to 15:00.
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        cal.add(Calendar.HOUR, 1);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        // The default locale pattern of SimpleDateFormat is also used to parse this field in
        // onStartDate and onCreateButton, so all three must keep the same format.
        DateFormat df = new SimpleDateFormat();
        startD.setText( df.format(cal.getTime()) );

        descript = (EditText) findViewById(R.id.eventDuration);
        descript.setText("30");

        // Calendar access is requested with code 49568; if it is refused,
        // onRequestPermissionsResult or the settings dialog closes the activity.
        myRequestPermissions( new String[] {Manifest.permission.READ_CALENDAR , Manifest.permission.WRITE_CALENDAR }, 49568 );
    }

    @Override
    public void onStart() {
        super.onStart();
        App.setCurrentActivity(this);
        // Runs on each start, so the inset listener is installed again whenever the activity
        // becomes visible.
        fixEdge2Edge();
    }

    public void fixEdge2Edge() {
        // pad the top layout by the system bar insets so content is not drawn behind them
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Only a layout with id top gets the padding, and only on Android R or later, where
            // WindowInsets.Type exists.
            final LinearLayout top = findViewById(R.id.top);
            if (top != null) {
                top.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                        Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars());
                        top.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                        return windowInsets;
                    }
                });
            }
        }
    }

    /**
     * toggleSoftInput flips the current keyboard state, so this hides a shown keyboard but would
     * show a hidden one.
     */
    public void onDismissKeyboard(View anchor) {
        InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
    }

    /**
     * Two-step picker: a date dialog whose OK button reuses the same builder to show a time
     * dialog, and that dialog's OK writes the combined value back into the start field.
     */
    public void onStartDate(View anchor) {
        if (subActivityStarted) return;
        subActivityStarted = true;
        final EditText startDate = findViewById(R.id.startDate);
        final DateFormat df = new SimpleDateFormat();
        Date d = new Date();
        // If the field text does not parse, the pickers start from the current moment.
        try {
            d = df.parse( startDate.getText().toString() );
        } catch (Exception exc) {}
        final Calendar cal = Calendar.getInstance();
        cal.setTime(d);

        AlertDialog.Builder builder = new AlertDialog.Builder(CalendarEventActivity.this);
        builder.setTitle(R.string.start);
        DatePicker picker = new DatePicker(CalendarEventActivity.this);
        // Calendar.MONTH and DatePicker both count months from 0, so the value passes through
        // unchanged.
        picker.updateDate( cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        builder.setView( picker );
        final DatePicker datePicker = picker;
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                subActivityStarted = false;
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The builder is reused: setView, the dismiss listener and the positive button are
                // replaced, so the second create() yields a time dialog, not another date dialog.
                TimePicker timePicker = new TimePicker(CalendarEventActivity.this);
                timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
                timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
                builder.setView(timePicker);
                final TimePicker timePicker1 = timePicker;
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        subActivityStarted = false;
                    }
                });
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Seconds and milliseconds keep the values parsed from the field; only
                        // date, hour and minute come from the pickers.
                        cal.set(Calendar.YEAR,         datePicker.getYear());
                        cal.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                        cal.set(Calendar.MONTH,        datePicker.getMonth());
                        cal.set(Calendar.HOUR_OF_DAY,  timePicker1.getHour());
                        cal.set(Calendar.MINUTE,       timePicker1.getMinute());
                        startDate.setText( df.format( cal.getTime() ) );
                        subActivityStarted = false;
                    }
                });
                Dialog dfp = builder.create();
                dfp.show();
                App.fixDlgStyle(dfp);
            }
        });
        Dialog dfp = builder.create();
        dfp.show();
        App.fixDlgStyle(dfp);
    }

    /**
     * Non-cancelable prompt pointing the user to the app details screen; it is started with the
     * same request code, so onActivityResult re-checks the permissions on return.
     */
    public void openSystemSettings(final int requestCode) {
        AlertDialog.Builder permConfirmBuilder = new AlertDialog.Builder( this );

        permConfirmBuilder.setTitle(R.string.allowInSystemSettings);
        permConfirmBuilder.setCancelable(false);
        permConfirmBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        permConfirmBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only declining the calendar request closes the activity; declining camera access
                // just leaves the image unchanged.
                if( requestCode == 49568) {
                    finish();
                }
            }
        });
        permConfirmBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent rintent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                rintent.setData(uri);
                startActivityForResult(rintent, requestCode);
            }
        });
        Dialog dlg = permConfirmBuilder.create();
        dlg.show();
        App.fixDlgStyle(dlg);
    }

    /**
     * Returns true at once when every permission is already granted. Otherwise it either asks the
     * system again or, right after a trip to settings, only shows a toast, and then returns false.
     * The grant result then arrives through onRequestPermissionsResult.
     */
    public boolean myRequestPermissions(String [] permissions, int requestId) {
        userIsAware = false;

        boolean denied = false;
        for (String perm : permissions) {
            if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                // A rationale flag means the user has denied this permission before, which marks
                // them as aware, so no settings dialog is offered later.
                if (shouldShowRequestPermissionRationale(perm)) {
                    userIsAware = true;
                }
                denied = true;
            }
        }
        if (!denied) {
            backFromSystemSettings = false;
            return true;
        }

        // After coming back from settings with permissions still missing, no new system request is
        // made; this prevents the prompt and the settings dialog from repeating in a loop.
        if (!backFromSystemSettings ) {
			permissionRequestTime = System.currentTimeMillis();
			requestPermissions( permissions, requestId );
        } else {
            Toast.makeText(App.getContext(), getText(R.string.allowInSystemSettings), Toast.LENGTH_SHORT).show();
        }

        backFromSystemSettings = false;

        return false;
    }

    /**
     * With camera permission already granted the camera starts here; otherwise it starts from
     * onRequestPermissionsResult or after returning from settings.
     */
    public void tryToShootPicture() {
        String [] perms = new String [] { Manifest.permission.CAMERA };
        if( myRequestPermissions( perms, 78946123 ) ) {
            actuallyShootPicture();
        }
    }

    public void onChooseImage(View anchor) {
        IconContextMenu cmenu = new IconContextMenu( this );
        cmenu.addItem( R.string.createPhoto, R.drawable.camera, 2391001, false);
        cmenu.addItem( R.string.chooseImage, R.drawable.imageedit, 2391002, false);
        IconContextMenu.IconContextMenuOnClickListener iListener = new IconContextMenu.IconContextMenuOnClickListener() {
            @Override
            public void onClick( int menuId ) {
                // Menu id 2391002 opens the gallery and 2391001 the camera, matching the items
                // added above.
                if( menuId == 2391002) {
                    actuallyPickImage();
                } else if( menuId == 2391001 ) {
                    tryToShootPicture();
                }
            }
        };
        cmenu.setOnClickListener(iListener);
        Dialog picdialog = cmenu.createMenu(getString(R.string.yourProfilePic), 0);
        picdialog.show();
        App.fixDlgStyle(picdialog);
    }

    public void onImage( View view) {
        onChooseImage(view);
    }

    /**
     * Reverses the preview shown at the end of onActivityResult and drops the bitmap, so no photo
     * is stored with the note.
     */
    public void onImageRemoval(View view ) {
        ImageView iview = findViewById(R.id.imageButton);
        iview.setVisibility(View.GONE);
        iview = (ImageView) findViewById(R.id.removeButton);
        iview.setVisibility(View.GONE);
        Button b = findViewById(R.id.b_choose);
        b.setVisibility(View.VISIBLE);
        mBitmap = null;
    }

    public void onMap(View anchor) {
        if( subActivityStarted ) return;
        subActivityStarted = true;
        EditText locText = findViewById(R.id.eventLocation);
        // Empty input is rejected before any thread starts, and the guard flag is released here
        // because the thread's own reset never runs.
        if( locText.getText().length() <= 0 ) {
            Toast.makeText(App.getContext(), "Nothing entered :-(", Toast.LENGTH_SHORT).show();
            subActivityStarted = false;
            return;
        }
		final EditText locationText = locText;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The encoded text is both the cache key and the query parameter, so inputs
                    // differing only in outer spaces share one entry.
                    String urladdress = URLEncoder.encode(locationText.getText().toString().trim(), "UTF-8");

                    NominatimResult res = results.get(urladdress);
                    if( res == null) {
                        // Seconds adjusted by App.mDiffNosServerTimeVsLocalTime, the same offset
                        // createEventMessage multiplies by 1000 for milliseconds.
                        long curr_time = (System.currentTimeMillis() / 1000) + App.mDiffNosServerTimeVsLocalTime;
                        // Throttle: with the last access at 1000 and now 1015, 15 < 20, so no
                        // request is made, res stays null and the "No location result" toast
                        // appears.
                        if (curr_time - lastNominatimAccess >= 20) {
                            // The timestamp is recorded before the request, so a failed or empty
                            // request also uses up the 20-second window.
                            lastNominatimAccess = curr_time;

                            res = new NominatimResult();

                            URL url = new URL("https://nominatim.openstreetmap.org/search?q=" + urladdress + "&format=json");

                            HttpsURLConnection http = (HttpsURLConnection) url.openConnection();
                            if (http == null) {
                                throw new IOException("Not an HTTPS connection");
                            }
                            http.setAllowUserInteraction(false);
                            http.setInstanceFollowRedirects(true);
                            http.setRequestMethod("GET");
                            http.setConnectTimeout(7000);
                            http.setReadTimeout(7000);
                            http.connect();
                            InputStream is;
                            // Error responses are read from the error stream and parsed the same
                            // way; without a display_name they end in the no-result toast.
                            if (http.getResponseCode() >= 400) {
                                is = new DataInputStream(http.getErrorStream());
                            } else {
                                is = new DataInputStream(http.getInputStream());
                            }

                            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                            StringBuilder sb = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                sb.append(line);
                            }
                            reader.close();
                            is.close();

                            String msg = sb.toString();
                            // Minimal parsing by splitting. From
                            // [{"place_id":1,"lat":"52.5","lon":"13.4","display_name":"Berlin,
                            // Germany"... the pieces after ,\" include lat":"52.5"; splitting on
                            // ":" gives lat and 52.5" and removing quotes gives 52.5. Unquoted
                            // values such as place_id do not split into two parts and are ignored.
                            String[] ldn = msg.split(",\"");
                            for (String elem : ldn) {
                                String[] le = elem.split("\":\"");
                                if (le.length == 2) {
                                    if (le[0].equals("lat")) {
                                        res.lat = Double.parseDouble(le[1].replaceAll("\"", ""));
                                    } else if (le[0].equals("lon")) {
                                        res.lon = Double.parseDouble(le[1].replaceAll("\"", ""));
                                    } else if (le[0].equals("display_name")) {
                                        res.display_name = le[1].replaceAll("\"", "");
                                        // Stops at the first display_name, so lat and lon are
                                        // taken only if they appear before it; missing ones stay
                                        // 0.0.
                                        break;
                                    }
                                }
                            }

							results.put( urladdress, res );
                        }
                    }
                    final String fDisplayName;
                    // Success depends only on a display name; coordinates are used as parsed, even
                    // if still 0.0.
                    if( res != null && ( (fDisplayName = res.display_name) != null) ) {
                        locationCoords = new Location("me");
                        locationCoords.setLatitude( res.lat );
                        locationCoords.setLongitude( res.lon );
                        // View updates are posted to the UI thread because this code runs on the
                        // worker thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                locationText.setText(fDisplayName);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(App.getContext(), "No location result :-(", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception exc) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(App.getContext(), "Something went wrong :-(", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                // The catch covers every failure in the block, so the guard is always released
                // when the thread ends.
                subActivityStarted = false;
            }
        }).start();
    }

    /**
     * Builds the event from the form, adds it to the device calendar, then creates or updates the
     * note that carries the event text and the optional photo.
     */
    public void createEventMessage( Date startDate, String title, int minutes ) {

        ICalendarEvent ice = new ICalendarEvent().initNew(mReceiverUserId);
        ice.name = title;
        ice.eventDescription = ((EditText) findViewById(R.id.eventDescription)).getText().toString();
        ice.location = ((EditText) findViewById(R.id.eventLocation)).getText().toString();
        ice.locationCoords = locationCoords;
        ice.startDate = startDate;
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);
        // End time is start plus the duration: 15:00 with 30 minutes gives 15:30.
        cal.add(Calendar.MINUTE, minutes);
        ice.endDate = cal.getTime();

        // Event id 0 asks for an insert; the returned id is not kept, and without WRITE_CALENDAR
        // nothing is written to the calendar.
        createCalendarEvent(ice, 0);

        DataAdapter da = new DataAdapter();
        da.open(false);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, 7);
        // Both values are server-adjusted milliseconds; nosTime lies seven days after the current
        // local time.
        long nosNow  = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;
        long nosTime = c.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;

        DataAdapter.BotherMeNoteInfo notex;
        if (this.mNoteId != 0) {
            notex = da.fetchBotherMeNote(this.mNoteId);
            // An existing note's type is replaced with 128, dropping any bits it had, including
            // earlier photo bits.
            notex.type = 128;
        } else {
            notex = new DataAdapter.BotherMeNoteInfo(
                    128,
                    nosNow,
                    nosTime,
                    -1);
        }

        notex.setMsgGroup( mReceiverUserId );
        notex.setMsgTo( mReceiverUserId );
        notex.setText( ice.toText() );
        notex.setBugMeMode( 2 );
        notex.setSelfieCheck(false);

        // Only new notes are inserted here; both kinds are saved by the update at the end, after
        // the type may have gained photo bits.
        if (mNoteId == 0) {
            da.createBotherMeNote(notex);
        }

        if( mBitmap != null ) {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            // The whole JPEG at quality 100 is built in memory before the file is opened, so an
            // encoding failure never leaves a partial file.
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bs);

            FileOutputStream fos = null;
            try {
                // The file is keyed by notex.getId(), so for a new note this must come after
                // createBotherMeNote.
                fos = da.openPhotoFileOutput( notex.getId() );
                bs.writeTo(fos);
                // These bits are set only when the photo was written completely.
                notex.type = notex.type | 0x802;
            } catch( Throwable ioex ) {
                ioex.toString();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                }
            }

            mBitmap=null;
        }
        // Persists the type, including the photo bits when the write succeeded, for both new and
        // existing notes.
        da.updateBotherMeNote(notex);

        da.close();
    }

    public void onCreateButton( View anchor ) {
        EditText txtgrpName = findViewById(R.id.eventTitle);

        // An empty title is replaced by the localized appointment label before saving.
        if ( txtgrpName.getText().length() == 0 ) {
            txtgrpName.setText( getString( R.string.appointment ));
        }

        Calendar.getInstance();
        EditText text = findViewById(R.id.startDate);
        // An unparsable start date falls back to the current moment.
        DateFormat df = new SimpleDateFormat();
        Date d = new Date();
        try {
            d   = df.parse( text.getText().toString() );
        } catch (Exception exc) {}
        text = (EditText) findViewById(R.id.eventDuration);
        // An empty or unreadable duration falls back to the 30-minute default set in onCreate.
        int minutes = 30;
        try {
            minutes = Integer.parseInt(text.getText().toString());
        } catch (NumberFormatException exc) {}
        // The activity closes right after saving, with no result returned to the caller.
        createEventMessage( d, txtgrpName.getText().toString(), minutes );
        finish();
    }

    /**
     * Resolves the calendar used for new events. It tries visible primary calendars first, then
     * any visible one, taking the lowest _ID in each case. If none exists it creates a local
     * calendar under the app's name, and the result is cached in calendarId.
     */
    public static int getBestCalendar() {
        // The stored value is returned only when it is positive, so -1 always triggers a provider
        // query.
        if (calendarId > 0) return calendarId;
        // Run query
        Cursor cur = null;
        ContentResolver cr = App.getContext().getContentResolver();
        Uri uri = CalendarContract.Calendars.CONTENT_URI;

        String[] projection = new String[]{
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME
        };

        // Submit the query and get a Cursor object back.
        cur = cr.query(uri, projection, CalendarContract.Calendars.VISIBLE + " = 1 AND " + CalendarContract.Calendars.IS_PRIMARY+ "=1", null,
                CalendarContract.Calendars._ID + " ASC");
        // No visible primary calendar, so the query is repeated without the IS_PRIMARY condition.
        if( cur.getCount() <= 0 ) {
            cur.close();
            cur = App.getContext().getContentResolver().query(uri, projection, CalendarContract.Calendars.VISIBLE + " = 1", null,
                    CalendarContract.Calendars._ID + " ASC");
        }
        if( cur.getCount() > 0 ) {
            cur.moveToFirst();
            if( cur.getCount() > 0 ) {
                calendarId = cur.getInt(0);
            }
        }
        cur.close();

        if( calendarId < 0) {
            // create own calendar
            ContentResolver calres = App.getContext().getContentResolver();
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Calendars.ACCOUNT_NAME, App.getContext().getString(R.string.app_name));
            values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
            values.put(CalendarContract.Calendars.NAME, "g2cCalendar");
            values.put(CalendarContract.Calendars.VISIBLE, true);
            values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "g2cCalendar");
            // Calendars can only be inserted by a sync adapter, so the URI carries
            // CALLER_IS_SYNCADAPTER plus the account name and type of the new local calendar.
            Uri res = calres.insert(uri.buildUpon()
                    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER,"true")
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, App.getContext().getString(R.string.app_name))
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                    .build(), values);
            // The new row id is the last path segment of the returned URI.
            calendarId = Integer.parseInt(res.getLastPathSegment());
        }
        return calendarId;
    }

    /**
     * Writes an event and returns its id, or 0 without WRITE_CALENDAR. eventId 0 inserts a new
     * event with a reminder; any other value updates that row. In both cases attendees are then
     * inserted for every participant except the local user.
     */
    public static long createCalendarEvent(ICalendarEvent ical, long eventId) {
        if (App.getContext().checkSelfPermission( Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return 0;
        }
        calendarId = getBestCalendar();

        ContentResolver cr = App.getContext().getContentResolver();
        ContentValues values = new ContentValues();

        // Times are stored as epoch milliseconds, tagged with the device's default time zone.
        TimeZone timeZone = TimeZone.getDefault();

        // INSERTION
        values.put(CalendarContract.Events.DTSTART, ical.startDate.getTime());
        values.put(CalendarContract.Events.DTEND, ical.endDate.getTime());

        values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());

        values.put(CalendarContract.Events.TITLE, ical.name);
        values.put(CalendarContract.Events.DESCRIPTION, ical.eventDescription);
        values.put(CalendarContract.Events.EVENT_LOCATION, ical.location);

        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        if (App.getContext().checkSelfPermission( Manifest.permission.WRITE_CALENDAR)== PackageManager.PERMISSION_GRANTED) {
            if( eventId == 0) {
                if (ical.getMyAttendStatus() != null) {
                    // Any non-null status other than ACCEPTED, for example TENTATIVE, is stored as
                    // declined.
                    values.put(CalendarContract.Events.SELF_ATTENDEE_STATUS, ical.getMyAttendStatus().equals("ACCEPTED") ? CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED : CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED);
                } else {
                    values.put(CalendarContract.Events.SELF_ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_INVITED);
                }
                Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
                // get the event ID that is the last element in the Uri
                eventId = Long.parseLong(uri.getLastPathSegment());
                values = new ContentValues();
                values.put(CalendarContract.Reminders.EVENT_ID, eventId);
                values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                // A single alert reminder fires 15 minutes before the start.
                values.put(CalendarContract.Reminders.MINUTES, 15);
                cr.insert(CalendarContract.Reminders.CONTENT_URI, values);
            } else {
				try {
					// Update failures are only logged, and the method still returns the given id.
					cr.update( CalendarContract.Events.CONTENT_URI, values, CalendarContract.Events._ID +"=?", new String[]{""+eventId});
				} catch (Exception exc) {
					Log.e(TAG,""+exc);
				}
            }

            for (Attendee at : ical.attendees) {
                // Attendees without a user id, or matching the local user, are skipped.
                if (at.userid != null && ! at.userid.equals(App.XMPPGlobals.getMyXmppUserid())) {
                    values = new ContentValues();
                    // The contact lookup tries key 30 first and falls back to key 3 when that
                    // yields nothing; the same string is stored as both attendee name and email.
                    String address = XMPPTransfer.getStringFromContactDBbyUserid(at.userid, 30);
                    if (address == null || address.length() == 0) {
                        address = XMPPTransfer.getStringFromContactDBbyUserid(at.userid, 3);
                    }
                    values.put(CalendarContract.Attendees.ATTENDEE_NAME, address);
                    values.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);
                    values.put(CalendarContract.Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.TYPE_OPTIONAL);
                    // Status mapping: ACCEPTED and DECLINED map directly; null or any other value
                    // becomes invited.
                    if (at.status != null && at.status.equals("ACCEPTED")) {
                        values.put(CalendarContract.Attendees.ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
                    } else if (at.status != null && at.status.equals("DECLINED")) {
                        values.put(CalendarContract.Attendees.ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED);
                    } else {
                        values.put(CalendarContract.Attendees.ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_INVITED);
                    }
                    values.put(CalendarContract.Attendees.EVENT_ID, eventId);
                    values.put(CalendarContract.Attendees.ATTENDEE_EMAIL, address);
                    cr.insert(CalendarContract.Attendees.CONTENT_URI, values);
                }
            }
            return eventId;
        }

        return 0;
    }

    /**
     * Request codes: 1901 gallery pick, 1905 camera capture, 49568 and 78946123 return from the
     * settings screen for calendar and camera permission. After any of them a held bitmap switches
     * the form to preview mode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1901:
                if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                    Uri selectedImage = data.getData();
                    android.graphics.Bitmap bBitmap = App.decodeFile(selectedImage, 720);

                    if (bBitmap != null) {
                        int orientation = 0;
                        // Gallery images are rotated by the degrees in the MediaStore orientation
                        // column; a missing column or row leaves 0 and no rotation.
                        String[] filePathColumn = {MediaStore.Images.Media.ORIENTATION};
                        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn,  null, null, null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                if (columnIndex >= 0) {
                                    orientation = cursor.getInt(columnIndex);
                                }
                            }
                            cursor.close();
                        }
                        if (orientation != 0) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(orientation);

                            bBitmap = android.graphics.Bitmap.createBitmap(bBitmap, 0, 0, bBitmap.getWidth(), bBitmap.getHeight(), matrix, true);
                        }
                    }

                    mBitmap = bBitmap;
                }
                break;
            case 1905:
                if (resultCode == Activity.RESULT_OK) {
                    if( App.mCameraTempUri != null ) {
                        Bitmap bBitmap = App.decodeFile(App.mCameraTempUri, 720);
                        if (bBitmap != null) {
                            try (InputStream inputStream = getContentResolver().openInputStream(App.mCameraTempUri)) {
                                ExifInterface exif = new ExifInterface(inputStream);
                                // EXIF orientation 6, 3 and 8 map to 90, 180 and 270 degrees.
                                // Other values above 1, the mirrored variants, leave the matrix as
                                // identity, so createBitmap returns an unrotated image.
                                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_UNDEFINED);
                                if( orientation > 1 ) {
                                    Matrix matrix = new Matrix();
                                    if (orientation == 6) {
                                        matrix.postRotate(90);
                                    }
                                    else if(orientation == 3) {
                                        matrix.postRotate(180);
                                    }
                                    else if(orientation == 8) {
                                        matrix.postRotate(270);
                                    }
                                    bBitmap = Bitmap.createBitmap(bBitmap, 0, 0, bBitmap.getWidth(), bBitmap.getHeight(), matrix, true);
                                }
                            } catch (Exception exc) {
                            }
                            // The bitmap is kept even if reading EXIF failed, just without
                            // rotation.
                            mBitmap = bBitmap;
                        }
                    }
                }
                break;
            case 49568:
                // Marking the return from settings makes myRequestPermissions show a toast instead
                // of another system prompt if access is still missing.
                backFromSystemSettings = true;
                myRequestPermissions( new String [] {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR }, 49568 );
		        break;
            case 78946123:
                backFromSystemSettings = true;
                // Rechecks camera permission and starts the camera if it has been granted in
                // settings.
                tryToShootPicture();
                super.onActivityResult(requestCode, resultCode, data);
		        break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

        // Runs after every result, so a bitmap still held from before also restores the preview.
        if (mBitmap != null) {
            ImageView iview = findViewById(R.id.imageButton);
            iview.setVisibility(View.VISIBLE);
            iview.setImageBitmap(mBitmap);
            iview = (ImageView) findViewById(R.id.removeButton);
            iview.setVisibility(View.VISIBLE);
            Button b = findViewById(R.id.b_choose);
            b.setVisibility(View.GONE);
        }
    }

    public void actuallyPickImage() {
        // The picker's answer arrives in onActivityResult with code 1901; if no app can handle the
        // intent, the exception is dropped and nothing happens.
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");

        try {
            startActivityForResult(intent, 1901 );
        } catch (Exception exc) {
            exc.toString();
        }
    }

    public void actuallyShootPicture() {
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // Falls back to internal storage when external app storage is unavailable.
        File folder = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if( folder == null ) {
            folder = getFilesDir();
        }
        if( ! folder.exists() ) {
            folder.mkdirs();
        }
        // The same image.jpg is overwritten by each capture.
        File imagefile = new File(folder.getPath() + File.separator + "image.jpg" );
        // The authority must match a FileProvider declared as package name plus .fileprovider, or
        // getUriForFile throws.
        App.mCameraTempUri = FileProvider.getUriForFile(getApplicationContext(),getPackageName()+".fileprovider", imagefile );
        // The URI is also saved in the default preferences under mCameraTempUri.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("mCameraTempUri", App.mCameraTempUri.toString()).apply();
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if(App.mCameraTempUri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, App.mCameraTempUri);
            try {
                startActivityForResult(intent, 1905);
            } catch( Exception exc ) {
                exc.toString();
            }
        }
    }

    /**
     * Any denied entry, or an empty result array from an interrupted request, takes the denial
     * path; otherwise a camera grant starts the capture.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean denied = false;
        for( int grant : grantResults ) {
            if( grant != PackageManager.PERMISSION_GRANTED) {
                denied = true;
            }
        }
        if (grantResults.length == 0 || denied) {

            // A denial arriving more than 240 ms after the request is treated as the user's own
            // answer. A faster one, without a rationale flag, leads to the settings dialog. For
            // example, a result 100 ms after the request with userIsAware false calls
            // openSystemSettings.
            if( System.currentTimeMillis() - permissionRequestTime > 240 ) {
                userIsAware = true;
            }

            if (! userIsAware ) {
                openSystemSettings(requestCode);
            } else {
				// A denied calendar request the user knowingly refused closes the activity; a
				// denied camera request leaves it open.
				if( requestCode == 49568) {
					finish();
				}
            }
        } else {
            if( requestCode == 78946123) {
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                actuallyShootPicture();
            }
            // super is called only on the grant path.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Holder for one geocode answer; lat and lon stay 0.0 when missing, and a null display_name
     * counts as no result in onMap.
     */
    public class NominatimResult {
        public String display_name;
        public double lat;
        public double lon;
    }
}
