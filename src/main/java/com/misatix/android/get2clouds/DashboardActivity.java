/*
 * Shows a scrolling dashboard of four sections: sent files, received files, the latest note from
 * each of up to six conversations, and the usage of each stored cloud profile. onCreate loads the
 * lists and the cloud count before attaching DashboardAdapter, because the adapter derives its row
 * count and every row from those fields. A flat list position is turned into a section and a row
 * by sectionFromIndex and rowFromIndex, where row -1 marks a section header. Taps on rows open the
 * file manager with the transfer's files highlighted, reopen a chat, or open the cloud file
 * manager for one profile.
 */
package com.misatix.android.get2clouds;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class DashboardActivity extends AppCompatActivity {

    /**
     * Transfers shown in section 0; the row index into this list is the adapter row within that
     * section.
     */
    public ArrayList<TransferEntry> transfersSent;
    public ArrayList<TransferEntry> transfersReceived;
    /**
     * Conversation keys (msgGroup cut to 32 characters), kept parallel to lastnotes so both share
     * the same row index.
     */
    public ArrayList<String> userids;
    public ArrayList<DataAdapter.BotherMeNoteInfo> lastnotes;
    /**
     * Number of cloud profiles; row n of section 3 reads preference keys with suffix n, such as
     * "quota" + n.
     */
    public int cloudCount;
    // total rows in the list == cloudCount + transfersSent.size() + transfersReceived.size() + lastnotes.size() + 4 (header rows)
    public int sectionFromIndex (int index) {
        // 0 = sent files, 1 = received files, 2 = recent messages, 3 = cloud usage
        int section = 0;
        // Each section takes one header plus its rows, so index 0 is the sent header and indices
        // 1..size are sent rows. With 2 sent and 1 received, index 3 is past the sent block and
        // becomes 0 within section 1.
        if (index > transfersSent.size()) {
            section = 1;
            index -= (transfersSent.size() + 1);
            if (index > transfersReceived.size()) {
                section = 2;
                index -= (transfersReceived.size() + 1);
                if (index > lastnotes.size()) {
                    section = 3;
                }
            }
        }

        return section;
    }

    /**
     * Uses the same block walk as sectionFromIndex, then subtracts one for the header. With 2 sent
     * and 1 received, index 3 gives 0 then -1 (received header), and index 4 gives 1 then 0 (first
     * received transfer).
     */
    public int rowFromIndex (int index) {
        // 0.. normal rows
        // -1    header row
        int row = index;
        if (row > transfersSent.size()) {
            row -= (transfersSent.size() + 1);
            if (row > transfersReceived.size()) {
                row -= (transfersReceived.size() + 1);
                if (row > lastnotes.size()) {
                    row -= (lastnotes.size() + 1);
                }
            }
        }
        row--;

        return row;
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
        int row = rowFromIndex(position);
        if (row < 0) {
            // header row, we ignore click
            return;
        }
        int section = sectionFromIndex(position);

        // Both file sections open the local download folder, differing only in which transfer list
        // supplies the file names.
        if ((section == 0) || (section == 1)) {

            Uri folderuri = Uri.parse(App.mDownloadFolder + "/");
            Intent i = new Intent(App.getContext(), FileManagerActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("folder", folderuri.getPath());
            String tohighlight = "";
            // The transfer's files field holds names joined by ";", and each one is prefixed with
            // the folder path so the highlight extra is a ";"-joined list of full paths.
            for (String file : (sectionFromIndex(position) == 0 ? transfersSent : transfersReceived).get(row).files.split(";")) {
                if (tohighlight.length() > 0) {
                    tohighlight += ";";
                }
                tohighlight += folderuri.getPath() + file;
            }
            i.putExtra("highlight",tohighlight);

            startActivity(i);
        }
        else if (section == 2) {
            // jump directly into the conversation
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("currentChatWith", userids.get(row)).apply();
            finish();
            Intent i = new Intent(this, ChatPickerActivity.class);
            i.putExtra("EXTRA_FORCE_ENTERING_CHAT", true);
            startActivity(i);
        }
        else if (section == 3) {
            // open the cloud file manager for this cloud profile
            FileTransferActivity.getSharedPreferencesInt("corporateProfile");
            finish();
            Intent i = new Intent(this, CloudFileManagerActivity.class);
            // The cloud profile index travels as the data URI, e.g. row 2 becomes the URI "2".
            i.setData(Uri.parse("" + row));
            startActivity(i);
        }
    }


    /**
     * Formats a millisecond timestamp, measuring age against local time shifted by the server
     * offset in seconds. Anything less than 24 hours old, including future times, shows as hours
     * and minutes in the current locale; older times use the system's short date format.
     */
    public String humanTime (long time) {
        long now = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
        long difference = now - time;  // in millisec
        Date d = new Date(time);
        if (difference < 86400000L) {
            // today, show Time
            SimpleDateFormat datePattern = new SimpleDateFormat("HH:mm", getResources().getConfiguration().locale);
            datePattern.setTimeZone(TimeZone.getDefault());
            return datePattern.format(d);
        }
        else {
            DateFormat timeFormat = android.text.format.DateFormat.getDateFormat(this);
            return timeFormat.format(d);
        }
    }

    /**
     * Reloads both transfer lists; passing true selects sent transfers and false received ones.
     */
    public void updateTransferDetails () {
        transfersSent = FileTransfer.loadTransfersFromDB(true);
        transfersReceived = FileTransfer.loadTransfersFromDB(false);
    }

    /**
     * Fills userids and lastnotes together, so both lists always have the same length, at most
     * six.
     */
    public void updateMessengerDetails () {
        // collect the latest note of up to 6 distinct conversations

        userids = new ArrayList<>();
        lastnotes = new ArrayList<>();

        DataAdapter db = new DataAdapter();
        db.open(false);

        Cursor notes = db.fetchAllBotherMeNotesWhere("msgGroup NOT NULL");
        // Walks the cursor from its last row back to the first, so the rows at the end of the
        // query result win. On an empty cursor isBeforeFirst is true at once and both lists stay
        // empty.
        notes.moveToLast();
        while (!notes.isBeforeFirst()) {
            DataAdapter.BotherMeNoteInfo note = DataAdapter.createBotherMeNoteInfoFromCursor(notes);
            // The key is the first 32 characters of msgGroup, so a later note with the same key is
            // skipped and only one note per key is kept.
            String combinedPrefix = note.getMsgGroup().length() > 32  ? note.getMsgGroup().substring(0, 32) : note.getMsgGroup();
            if (!userids.contains(combinedPrefix)) {
                userids.add(combinedPrefix);
                lastnotes.add(note);
                if (userids.size() >= 6) {
                    break;
                }
            }
            notes.moveToPrevious();
        }

        // Cursor and database are closed only after the loop, including the early break at six
        // entries.
        notes.close();
        db.close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Must run before the adapter is created, since getCount and bindView read these lists
        // directly.
        updateTransferDetails();
        updateMessengerDetails();

        cloudCount = FileTransferActivity.getSharedPreferencesInt("cloudCount");
        // A negative stored count is clamped so getCount never shrinks below the four header rows.
        if (cloudCount < 0) {
            cloudCount = 0;
        }

        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView)findViewById(R.id.copyrightTextView)).setText(getString(R.string.app_name)+" "+versionName+", "+getString(R.string.copyright));
        } catch (Exception ignored) {

        }

        // The adapter holds no items of its own; getCount and bindView draw everything from the
        // activity's fields.
        DashboardAdapter user_adapter = new DashboardAdapter(this, R.layout.dashboard);
        ListView list = findViewById(R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                onListItemClick((ListView)l, v, position, id);
            }
        });
        list.setAdapter(user_adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        App.setCurrentActivity(this);
        fixEdge2Edge();
    }

    public void fixEdge2Edge() {
        // Only on API 30 and later, the top layout is padded by the system bar insets so content
        // is not drawn under the status or navigation bars.
        if (Build.VERSION.SDK_INT >= 30) {
            final LinearLayout top = findViewById(R.id.top);
            if (top != null) {
                top.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                        Insets source = windowInsets.getInsets(WindowInsets.Type.systemBars());
                        top.setPadding(source.left, source.top, source.right, source.bottom);
                        // The insets are returned unconsumed, so child views still receive them.
                        return windowInsets;
                    }
                });
            }
        }
    }

   @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's home button, enabled in onCreate, simply closes the dashboard.
            case android.R.id.home:
                finish();
                return true;
            default:
                return false;
        }
    }

    public void onCopyrightTextViewClick(View btn) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // Opens the URL string resource as an HTML view intent for any browser that handles it.
        i.setDataAndType(Uri.parse(getResources().getString(R.string.nosltd_url)), "text/html");
        try {
            startActivity(i);
        }
        catch (Exception ignored) {
            // If this fails, there's nothing we can do about it.
        }
    }

    public class DashboardAdapter extends ArrayAdapter<String> {
        public DashboardAdapter(Context context, int addfile) {
            super(context, addfile);
        }

        /**
         * Type 0 is every header and types 1 to 4 are sections 0 to 3, so recycled views always
         * come back with the matching layout.
         */
        public int getItemViewType(int position) {
            if (rowFromIndex(position) == -1) {
                return 0;
            }
            else {
                return sectionFromIndex(position) + 1;
            }
        }

        public int getViewTypeCount() {
            return 5;
        }

        public int getCount() {
            // Four extra rows account for the four section headers, which are shown even when a
            // section is empty.
            return (cloudCount + transfersSent.size() + transfersReceived.size() + lastnotes.size() + 4);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A view is inflated only when none is recycled; a recycled view has the same view
            // type, so its layout already fits this position.
            if (convertView == null) {
                if (rowFromIndex(position) == -1) {
                    convertView = getLayoutInflater().inflate(R.layout.dashboard_header, parent, false);
                } else if (sectionFromIndex(position) == 0 || (sectionFromIndex(position) == 1)) {
                    convertView = getLayoutInflater().inflate(R.layout.settings_row, parent, false);
                } else if (sectionFromIndex(position) == 2) {
                    convertView = getLayoutInflater().inflate(R.layout.settings_user, parent, false);
                }
                else if (sectionFromIndex(position) == 3) {
                    convertView = getLayoutInflater().inflate(R.layout.dashboard_cloud, parent, false);

                }

            }

            bindView(position, convertView);
            return (convertView);
        }

        public final void bindView(int position, View convertView) {
            // A header row still belongs to a section, so sectionFromIndex picks the title it
            // shows.
            if (rowFromIndex(position) == -1) {
                // header
                TextView header = convertView.findViewById(R.id.name);
                if (sectionFromIndex(position) == 0) {
                    header.setText(getString(R.string.sentFiles));
                }
                else if (sectionFromIndex(position) == 1) {
                    header.setText(getString(R.string.receivedFiles));
                }
                else if (sectionFromIndex(position) == 2) {
                    header.setText(getString(R.string.recentMessages));
                }
                else if (sectionFromIndex(position) == 3) {
                    header.setText(getString(R.string.cloudUsage));
                }
            } else if (sectionFromIndex(position) == 0 || (sectionFromIndex(position) == 1)) {
                // file
                int row = rowFromIndex(position);
                ImageView icon = convertView.findViewById(R.id.image);
                TextView firstrow = convertView.findViewById(R.id.name);
                TransferEntry transfer = (sectionFromIndex(position) == 0 ? transfersSent : transfersReceived).get(row);
                // The first line shows the raw ";"-joined file list followed by the transfer's
                // human time.
                firstrow.setText(transfer.files + " (" + humanTime(transfer.timestamp) + ")");
                String[] filesarr = transfer.files.split(";");
                if (filesarr.length > 1) {
                    icon.setImageResource(R.drawable.file_multi);
                }
                else {
                    // just one file, get icon for it
                    String ext = "";
                    // The extension is taken after the last dot and lower-cased, so "IMG.JPG"
                    // gives "jpg"; a name without a dot gives an empty extension.
                    if (filesarr[0].contains(".")) {
                        ext = filesarr[0].substring(filesarr[0].lastIndexOf(".") + 1);
                        ext = ext.toLowerCase(Locale.ROOT);
                    }
                    if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("webp")) {
                        // try to get thumbnail
                        File iconfile = new File(App.mDownloadFolder + "/" + filesarr[0]);
                        // A thumbnail is decoded only if the file still exists in the download
                        // folder and holds at least 67 bytes; otherwise the extension icon is
                        // used.
                        if (iconfile.exists() && (iconfile.length() >= 67)) {
                            icon.setImageBitmap(App.decodeFile(iconfile.getAbsolutePath(), 80));
                        }
                        else {
                            icon.setImageResource(App.imageFromFileExt(ext));
                        }
                    }
                    else {
                        icon.setImageResource(App.imageFromFileExt(ext));
                    }
                }
            } else if (sectionFromIndex(position) == 2) {
                // recent messages
                String userid = userids.get(rowFromIndex(position));
                ImageView icon = convertView.findViewById(R.id.image);
                TextView firstRow = convertView.findViewById(R.id.name);
                TextView secondRow = convertView.findViewById(R.id.phonenumber);
                Uri uri = XMPPTransfer.getContactImageURIbyUserid(userid);
                // A stored contact image is preferred; a null or empty URI falls back to a group
                // or single-user icon.
                if ((uri != null) && (!uri.equals(Uri.EMPTY))) {
                    icon.setImageURI(uri);
                } else {
                    // 19: contact is a group chat
                    if (XMPPTransfer.getBoolFromContactDBbyUserid(userid, 19)) {
                        icon.setImageResource(R.drawable.user_group);
                    } else {
                        icon.setImageResource(R.drawable.user_profile);
                    }
                }
                icon.setClipToOutline(true);
                // 30: formatted name, 3: fallback name
                String title = XMPPTransfer.getStringFromContactDBbyUserid(userid, 30);
                if ((title == null) || (title.length() == 0)) {
                    title = XMPPTransfer.getStringFromContactDBbyUserid(userid, 3);
                }


                DataAdapter.BotherMeNoteInfo lastnote = lastnotes.get(rowFromIndex(position));
                // A note counts as from someone else only when its sender is a 32-character id
                // that differs from the own id; a null or other-length sender is treated as the
                // user.
                boolean fromOthers = ((lastnote.getMsgFrom() != null) && (lastnote.getMsgFrom().length() == 32) && (!lastnote.getMsgFrom().equals( App.XMPPGlobals.getMyXmppUserid() )));
                String prefix = "";
                if (!fromOthers) {
                    prefix = getString(R.string.you) + ", ";
                }
                else if (lastnote.getMsgGroup().length() > 32) {
                    // get name of contact within group
                    String senderName = XMPPTransfer.getStringFromContactDBbyUserid(lastnote.getMsgFrom(), 30);
                    // A missing or empty contact name triggers the fallback name.
                    if ((senderName == null) || (senderName.length() == 0)) {
                        senderName = XMPPTransfer.getStringFromContactDBbyUserid(lastnote.getMsgFrom(), 3);
                    }
                    prefix = senderName + ", ";
                }
                firstRow.setText(title);
                // Receive time is used when positive, otherwise the sent time.
                secondRow.setText(prefix + humanTime((lastnote.getReceiveTime() > 0) ? lastnote.getReceiveTime() : lastnote.getSentTime()));
            }
            else if (sectionFromIndex(position) == 3) {
                TextView cloudName = convertView.findViewById(R.id.name);
                TextView cloudSpace = convertView.findViewById(R.id.cloudSpace);
                TextView cloudUsed = convertView.findViewById(R.id.cloudUsed);
                TextView cloudTimestamp = convertView.findViewById(R.id.cloudTimestamp);
                ProgressBar progressBar = convertView.findViewById(R.id.progress);
                ImageView cloudLogo = convertView.findViewById(R.id.cloudLogo);
                int cloudidx = rowFromIndex(position);
                cloudLogo.setImageResource(FileTransferActivity.getCloudProviderImage(FileTransferActivity.getSharedPreferencesInt("cloudProvider" + cloudidx)));
                cloudName.setText(FileTransferActivity.getSharedPreferencesString("profilename" + cloudidx));
                // The stored values are divided by 1000 and shown as GB; a missing or non-positive
                // value counts as 0.
                long quota = FileTransferActivity.getSharedPreferencesLong("quota" + cloudidx);
                long avail = FileTransferActivity.getSharedPreferencesLong("avail" + cloudidx);
                long timestamp = FileTransferActivity.getSharedPreferencesLong("q_now" + cloudidx);

                // Floating-point division keeps the fraction: 15999 gives 15.999. Non-positive
                // values count as 0.
                double quota_gb = (quota > 0) ? quota / 1000.0 : 0L;
                double avail_gb = (avail > 0) ? avail / 1000.0 : 0L;
                long acttimestamp = (timestamp > 0) ? timestamp : 0L;

                cloudSpace.setText(String.format("%.1f", quota_gb) + " GB");

                int progress = 0;
                if (quota_gb > 0) {
                    // Used share in percent, e.g. quota 16000 and avail 4000 give (16 - 4) * 100 /
                    // 16 = 75. A zero quota keeps progress at 0 instead of dividing by zero.
                    progress = (int) ((quota_gb - avail_gb) * 100 / quota_gb);
                }
                progressBar.setProgress(progress);
                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.cloud_progress));
                cloudUsed.setText(String.format("%.1f", quota_gb - avail_gb) + " GB");
                final int progress2 = progress;
                // Posted so it runs after layout, when the progress bar has a measured width to
                // position the label against.
                cloudUsed.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progress2 >= 50) {
                            // indicate used space on right side within progress-bar
                            int posX = progressBar.getMeasuredWidth() * (100 - progress2) / 100;
                            cloudUsed.setPadding(0, 0, posX, 0);
                        } else {
                            // indicate used space on left side within progress-bar
                            int posX = progressBar.getMeasuredWidth() * progress2 / 100;
                            cloudUsed.setPadding(posX, 0, 0, 0);
                        }
                    }
                });
                cloudTimestamp.setText(getString(R.string.lastCheck) + " " + humanTime(acttimestamp));
            }
        }
    }

}
