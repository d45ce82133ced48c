/*
 * Shows the local mirror of a cloud sync folder as a list and lets the user browse, search,
 * select, copy, move, rename, delete, import files and create folders, pushing the changes through
 * CloudFS. Most state is static: the local and cloud trees, the current folder, the adapter, the
 * clipboard and the mode flags. That lets static callbacks such as updateListView, reinitCloud and
 * UpdateStatusAndQuotaInfo refresh the screen through mHandler from any thread. onCreate picks a
 * profile through onCloud, onResume builds the trees in initLocalDir, and openFolder flattens the
 * current folder into the adapter under the search, recursion and sort settings. Long cloud
 * operations run on background threads and return their UI work through runOnUiThread or mHandler,
 * while a status thread polls mSyncStatus and the effort counters every 200 ms.
 */
package com.misatix.android.get2clouds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own click and long-click listener for the file list, and onCreate registers
 * it with the ListView, so taps and long presses arrive at onItemClick and onItemLongClick below.
 */
public class CloudFileManagerActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Draws one CFSEntry per row of R.layout.file_item: name, icon or thumbnail, sync-state badge,
     * date and size, plus a checkbox in select mode. Because it is an inner class it reads the
     * activity's static flags directly.
     */
    public class CFSEntryAdapter extends ArrayAdapter<CFSEntry> {
        public CFSEntryAdapter(Context context, ArrayList<CFSEntry> users) {
            // Resource id 0 is passed because getView inflates its own layout, so ArrayAdapter's
            // default text-view lookup is never used.
            super(context, 0, users);
        }

        /**
         * Besides filling in the row, this folds the entry's state into the shared mSyncStatus, so
         * the status text shown by the status thread depends on which rows have been drawn.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            CFSEntry entry = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // Inflated only when ListView has no recycled row to offer; attachToRoot is false
                // because the ListView adds the row itself.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.file_item, parent, false);
            }

            // A faint tint (alpha 15 of 255) marks the list by purpose: green for "priv", red for
            // every other purpose, including "shar".
            if( mPurpose.equals("priv") )
                convertView.setBackgroundColor(  Color.argb(15, 0, 255, 0) );
            else
                convertView.setBackgroundColor(  Color.argb(15, 255, 0, 0) );

            // Lookup view for data population
            TextView name = convertView.findViewById(R.id.name);
            // Populate the data into the template view using the data object
            name.setText(entry.name);

            ImageView image = convertView.findViewById(R.id.image);

            // The labeled block lets the folder and thumbnail branches skip the fallback icon at
            // the end with "break imageSet".
            imageSet: {

                // The extension is the text after the last dot, lowercased with Locale.ROOT so it
                // does not vary with the device language; "Photo.JPG" gives "jpg", "a.tar.gz"
                // gives "gz", and a name without a dot keeps "".
                String fileExt = "";
                if (entry.name.contains(".")) {
                    String p = entry.name;
                    fileExt = p.substring(p.lastIndexOf(".") + 1).toLowerCase(Locale.ROOT);
                }
                if( entry.isDirectory() ) {
                    image.setImageResource(R.drawable.folder);
                    break imageSet;
                } else
                if( fileExt.equals("jpg") || fileExt.equals("jpeg") || fileExt.equals("png") || fileExt.equals("webp") ) {
                    // Thumbnails come from the local copy at mLocalDir + entry.path. A file that
                    // exists only in the cloud has no local copy yet, so it falls through to the
                    // icon chosen by extension.
                    File f = new File(mLocalDir + entry.path);
                    // Image files under 67 bytes also fall through to the extension icon instead
                    // of being decoded.
                    if( f.exists() && f.length() >= 67 ) {
                        image.setImageBitmap( App.decodeFile(f.getAbsolutePath(), 64) );
                        break imageSet;
                    }
                }
                image.setImageResource(App.imageFromFileExt(fileExt));
            }

            // The same ImageView variable is reused for the state badge to the right of the name.
            image = convertView.findViewById(R.id.state);
            switch (entry.state) {
                case Uptodate:
                    image.setImageResource(R.drawable.state_uptodate);
                    break;
                case Conflict:
                    image.setImageResource(R.drawable.state_conflict);
                    break;
                case NeedsDownload:
                    // A pending download after a pending upload was seen escalates to MODIFIED;
                    // otherwise the status becomes CLOUD_MODIFIED. The NeedsUpload case mirrors
                    // this, so drawing one row of each kind in any order ends at MODIFIED.
                    mSyncStatus = (mSyncStatus==SyncStatus.LOCAL_MODIFIED)?SyncStatus.MODIFIED:SyncStatus.CLOUD_MODIFIED;
                    image.setImageResource(R.drawable.state_needs_dl);
                    break;
                case NeedsUpload:
                    mSyncStatus = (mSyncStatus==SyncStatus.CLOUD_MODIFIED)?SyncStatus.MODIFIED:SyncStatus.LOCAL_MODIFIED;
                    image.setImageResource(R.drawable.state_needs_ul);
                    break;
                case NeedsDelete:
                    // A pending delete always sets LOCAL_MODIFIED, even after MODIFIED or
                    // CLOUD_MODIFIED was set by an earlier row.
                    mSyncStatus = SyncStatus.LOCAL_MODIFIED;
                    image.setImageResource(R.drawable.state_needs_del);
                    break;
                case Uploading:
                    image.setImageResource(R.drawable.state_uploading);
                    break;
                case Downloading:
                    image.setImageResource(R.drawable.state_downloading);
                    break;
                case Deleting:
                    image.setImageResource(R.drawable.state_deleting);
                    break;
                // Unknown clears the badge, so a recycled row does not keep the previous entry's
                // icon.
                case Unknown:
                    image.setImageDrawable(null);
                    break;
            }

            // The timestamp is in seconds and is an int elsewhere; multiplying by the long 1000L
            // gives milliseconds without int overflow.
            Date date = new Date(entry.timestamp * 1000L);
            TextView details = convertView.findViewById(R.id.details);
            // The no-argument SimpleDateFormat uses the default locale's short date and time
            // pattern, and a new one is built for every row.
            DateFormat format = new SimpleDateFormat();
            // A timestamp of 0 or less omits the date and its comma, leaving only the size text.
            details.setText( ((entry.timestamp>0)?format.format(date) + ", ":"") + ToastActivity.humanReadableByteCount(entry.uncompsize) );

            CheckBox selected = convertView.findViewById(R.id.selected);
            // The checkbox is shown only in select mode, and its checked state is always reset
            // from entry.selected, because a recycled row still carries the previous entry's tick.
            selected.setVisibility( mSelectMode?View.VISIBLE:View.GONE );
            selected.setChecked( entry.selected );

            // Return the completed view to render on screen
            return convertView;
        }
    }

    /**
     * Local root directory; entry paths start with "/" and are appended by plain string
     * concatenation, as in mLocalDir + entry.path.
     */
    public static String mLocalDir;
    /**
     * Recreated in every onCreate; the static methods reach the list only through this reference.
     */
    public static ArrayAdapter mListAdapter = null;
    /**
     * When set, openFolder expands subfolders and lists only the files found at any depth.
     */
    public static boolean mRecursive = false;
    public static boolean mSearchMode = false;
    /**
     * Select mode shows the row checkboxes and makes a tap toggle selection instead of opening the
     * entry.
     */
    public static boolean mSelectMode = false;
    /**
     * A value of -1 means no cloud profile is configured for the purpose, and the app-private
     * storage folder is used instead.
     */
    public static int mSelectedProfile = 0;
    /**
     * Loop condition of the status thread; set in onCreate and cleared in onDestroy.
     */
    public static boolean mIsRunning = false;

    /**
     * Local and cloud trees compared by CloudFS.PreSync; mCurrentFolder is a node of the local
     * tree and is what the list shows.
     */
    public static CFSEntry mLocalRoot = null;
    public static CFSEntry mCloudRoot = null;
    public static CFSEntry mCurrentFolder = null;
    /**
     * Created in onCreate; the static refresh methods post their UI work through it.
     */
    public static Handler mHandler = null;
    public static TextView mSyncProgress = null;

    // mSearchMode, mSearchTerm and mRecursive shall stay as long as folder will be opened again by user
    public static String mSearchTerm = "";
    /**
     * Chooses between moving and copying when pasteRec runs for the entries in mSelection.
     */
    public static boolean mCutSelection = false;
    /**
     * Clipboard for copy and cut; null means nothing to paste, and the visibility of the paste bar
     * and cloud bar is derived from it.
     */
    public static ArrayList<CFSEntry> mSelection = null;
    /**
     * Path of the file being transferred; the status thread shows only the part after the last
     * '/'.
     */
    public static String mCurrentFilename;

    /**
     * One of "priv", "corp" or "shar", set by onCloud from the tapped slot; it picks preference
     * keys, folders, titles and colors.
     */
    public static String mPurpose;
    public static String cloudNFolder; // Cloudname <-> Remotename
    public static String mCloudStatusText = null;
    public static String mCloudQuotaText = null;

    /**
     * NOTCONNECTED through RENAMING describe activity; the three *_MODIFIED values are set by
     * getView from the row states.
     */
    public enum SyncStatus { CONNECTED, NOTCONNECTED, SYNCHRONIZED, DOWNLOADING, UPLOADING, DELETING, RENAMING, LOCAL_MODIFIED, CLOUD_MODIFIED, MODIFIED};
    /**
     * Written from background threads and by getView, and read by the status thread every 200 ms.
     */
    public static SyncStatus mSyncStatus = SyncStatus.NOTCONNECTED;

    /**
     * Keeps a second status thread from starting while one is already looping.
     */
    public static boolean mStatusThreadIsRunning = false;
    public enum SortOrder {soNameAsc, soNameDesc, soDateAsc, soDateDesc};
    /**
     * Stays null until onSort first runs; the comparator in openFolder treats null like
     * soDateDesc.
     */
    public static SortOrder mSortOrder;

    /**
     * The new local root is stored even when there is no handler yet, so a later openFolder can
     * use it. The list jumps back to the root, not to the folder that was open.
     */
    public static void updateListView(CFSEntry local) {
        mLocalRoot = local;
        if (mHandler == null)
            return;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                openFolder(mLocalRoot);
                mListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Callable from any thread: the effort counter and the list are changed only inside the posted
     * Runnable on the main thread.
     */
    public static void updateListView(final boolean thereAreNewItems, final long completedEffort) {
        if( mListAdapter == null || mCurrentFolder == null )
            return;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The counter is clamped at 0; for example, 500 remaining minus 800 completed
                // gives 0, not -300.
                App.mRemainingEffort -= completedEffort;
                if (App.mRemainingEffort < 0)
                    App.mRemainingEffort = 0;

                // Without new items the adapter is only redrawn, and that still runs getView again
                // and refreshes mSyncStatus from the row states.
                if( thereAreNewItems )
                    openFolder(mCurrentFolder);
                mListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers this screen as the app's current activity each time it becomes visible.
        App.setCurrentActivity( this );
        fixEdge2Edge();
    }

    /**
     * On API 30 and later, pads the top layout on all four sides by the system bar insets, so
     * content is not drawn under the status and navigation bars.
     */
    public void fixEdge2Edge() {
        if (Build.VERSION.SDK_INT >= 30) {
            LinearLayout top = findViewById(R.id.top);
            if( top != null ) {
                top.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                        Insets barInsets = insets.getInsets(WindowInsets.Type.systemBars());
                        top.setPadding(barInsets.left, barInsets.top, barInsets.right, barInsets.bottom);
                        // return CONSUMED if you don't want the window insets to keep being
                        // passed down to descendant views.
                        return insets;
                    }
                });
            }
        }
    }

    /**
     * Only the active column shows an arrow and black text (0xFF000000); the other column gets a
     * transparent image and grey text (0xFF555555). The list is then rebuilt in the new order.
     */
    public void onSort( SortOrder so )
    {
        mSortOrder = so;

        ImageView image = findViewById(R.id.orderName);
        TextView text = findViewById(R.id.headName);
        image.setImageResource((mSortOrder==SortOrder.soNameAsc)?R.drawable.sort_asc:(mSortOrder==SortOrder.soNameDesc)?R.drawable.sort_desc:android.R.color.transparent);
        text.setTextColor( (mSortOrder==SortOrder.soNameAsc || mSortOrder==SortOrder.soNameDesc)?0xFF000000:0xFF555555 );

        image = findViewById(R.id.orderDate);
        text = findViewById(R.id.headDate);
        image.setImageResource((mSortOrder==SortOrder.soDateAsc)?R.drawable.sort_asc:(mSortOrder==SortOrder.soDateDesc)?R.drawable.sort_desc:android.R.color.transparent);
        text.setTextColor( (mSortOrder==SortOrder.soDateAsc || mSortOrder==SortOrder.soDateDesc)?0xFF000000:0xFF555555 );

        openFolder(mCurrentFolder);
    }

    public void onSortName(View view) {
        // A second tap on the name header flips ascending to descending; from any other order,
        // including a date order, it starts at ascending.
        onSort((mSortOrder==SortOrder.soNameAsc)?SortOrder.soNameDesc:SortOrder.soNameAsc);
    }

    public void onSortDate(View view) {
        // The date header starts at descending; only soDateDesc flips to ascending.
        onSort((mSortOrder==SortOrder.soDateDesc)?SortOrder.soDateAsc:SortOrder.soDateDesc);
    }

    /**
     * Checkbox click handler: the checkbox's parent is the row, the row's parent is the ListView,
     * and getPositionForView maps the row back to its adapter index.
     */
    public void onSelect(View view) {
        View top = (View) view.getParent();
        ListView lv = (ListView)top.getParent();
        int i = lv.getPositionForView(top);
        CFSEntry entry = (CFSEntry) mListAdapter.getItem(i);
        entry.selected = ((CheckBox)view).isChecked();
    }

    /**
     * Fetches the cloud tree on the calling thread, posts a reopen of the current folder, then
     * compares the trees with PreSync and posts a redraw. It does nothing until onCreate has
     * created mHandler.
     */
    public static void reinitCloud() {
        if( mHandler == null )
            return;

        mCloudRoot = CloudFS.GetCloudDirs(mSelectedProfile, "/", false, 0);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Falls back to the local root when no folder has been opened yet.
                openFolder(mCurrentFolder!=null?mCurrentFolder:mLocalRoot);
            }
        });
        CloudFS.PreSync( mSelectedProfile, mLocalRoot, mCloudRoot, mCloudRoot, mLocalDir, false, true);
        updateListView(false, 0L);
    }

    /**
     * With a configured profile the folder comes from the "folder<n>" preference; with profile -1
     * it is files/public/<private or corporate folder>, which is created here. Any purpose other
     * than "priv", including "shar", gets the corporate folder name.
     */
    public void initLocalDir() {
        if( mSelectedProfile >= 0 ) {
            mLocalDir = FileTransferActivity.getSharedPreferencesString("folder" + mSelectedProfile);
        } else {
            mLocalDir = App.getContext().getFilesDir().getPath() + File.separator + "public" + File.separator + (mPurpose.equals("priv") ? CloudPickerActivity.PRIVATE_FOLDER : CloudPickerActivity.CORPORATE_FOLDER);
            (new File(mLocalDir)).mkdirs();

            // "corp" reads one password key and every other purpose reads the other. An empty
            // password opens EncPWActivity before the trees are used.
            String localPW = FileTransferActivity.getSharedPreferencesString(mPurpose.equals("corp") ? "encpwc-1" : "encpw-1");
            if( localPW.isEmpty() ) {
                Intent i = new Intent(this, EncPWActivity.class);
                i.putExtra("selectedProfile", -1);
                i.putExtra("syncPurpose", mPurpose);
                startActivityForResult(i, 1903);
            }
        }

        // The local tree is built at once so the list appears immediately, while the slower cloud
        // fetch and comparison run on the thread below.
        mLocalRoot = CloudFS.GetLocalDirs(mLocalDir, "/", false);
        openFolder( mCurrentFolder!=null?mCurrentFolder:mLocalRoot );
        (new Thread(new Runnable() {
            @Override
            public void run() {
                mCloudRoot = CloudFS.GetCloudDirs(mSelectedProfile, "/", true, 0);
                // Timestamps are copied back only when the cloud tree was fetched; PreSync is
                // still called with a null cloud tree otherwise.
                if( mCloudRoot != null )
                    CloudFS.TransferLocalSystemTimestampsBack(mCloudRoot, mLocalRoot);
                CloudFS.PreSync( mSelectedProfile, mLocalRoot, mCloudRoot, mCloudRoot, mLocalDir, false, true);

                CloudFS.ProgressEstimator pe = new CloudFS.ProgressEstimator();
                pe.calculateRemainingEffort( mLocalRoot );
                // Total and remaining are set to the same value, so the status line first shows
                // the amount left in MB, not a percentage.
                App.mRemainingEffort = App.mTotalEffort = pe.remainingBytes();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reopens the local root, not the folder the user had open.
                        openFolder(mLocalRoot);
                    }
                });
            }
        })).start();
    }

    /**
     * Reads the profile index for the current purpose; a negative index, or a provider preference
     * of 0, opens CloudPickerActivity with request code 4563, whose result onActivityResult
     * handles by reading the profile again.
     */
    public void ensureValidProfile() {
        mSelectedProfile = -1;
        if( mPurpose.equals("priv") )
            mSelectedProfile = FileTransferActivity.getSharedPreferencesInt( "privateProfile" );
        if( mPurpose.equals("corp") )
            mSelectedProfile = FileTransferActivity.getSharedPreferencesInt("corporateProfile" );
        if( mPurpose.equals("shar") )
            mSelectedProfile = FileTransferActivity.getSharedPreferencesInt("sharedProfile" );

        // For a negative profile the provider preference is not read at all; the if below opens
        // the picker anyway.
        int cloudProvider = (mSelectedProfile < 0)?8: FileTransferActivity.getSharedPreferencesInt("cloudProvider" + mSelectedProfile);
        if( mSelectedProfile < 0 || cloudProvider == 0 ) {
            // Select a cloud provider, a location and purpose for syncing
            Intent i = new Intent(this, CloudPickerActivity.class);
            i.setData(Uri.parse(mPurpose));
            startActivityForResult(i, 4563);
        }
    }

    public final void startStatusThread()
    {
        final Context context = this;
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Checked inside the new thread, so two quick calls can both pass before either
                // sets the flag.
                if (mStatusThreadIsRunning)
                    return;
                mSyncProgress.setVisibility(View.VISIBLE);

                Activity act = (Activity) context;
                mStatusThreadIsRunning = true;
                // Loops until onDestroy clears mIsRunning or the activity is finishing.
                while (mIsRunning && !act.isFinishing()) {

                    // Build Status Text

                    String statusText = "";
                    // Maps each SyncStatus value to its string resource; every enum value has a
                    // branch.
                    if (mSyncStatus == SyncStatus.NOTCONNECTED)
                        statusText = App.getContext().getResources().getString(R.string.notconnected);
                    else
                    if (mSyncStatus == SyncStatus.CONNECTED)
                        statusText = App.getContext().getResources().getString(R.string.connected);
                    else
                    if (mSyncStatus == SyncStatus.UPLOADING)
                        statusText = App.getContext().getResources().getString(R.string.uploading);
                    else
                    if (mSyncStatus == SyncStatus.DOWNLOADING)
                        statusText = App.getContext().getResources().getString(R.string.downloading);
                    else
                    if (mSyncStatus == SyncStatus.DELETING)
                        statusText = App.getContext().getResources().getString(R.string.deleting);
                    else
                    if (mSyncStatus == SyncStatus.RENAMING)
                        statusText = App.getContext().getResources().getString(R.string.renaming);
                    else
                    if (mSyncStatus == SyncStatus.SYNCHRONIZED)
                        statusText = App.getContext().getResources().getString(R.string.synchronizedStr);
                    else
                    if (mSyncStatus == SyncStatus.LOCAL_MODIFIED)
                        statusText = App.getContext().getResources().getString(R.string.localDataModified);
                    else
                    if (mSyncStatus == SyncStatus.CLOUD_MODIFIED)
                        statusText = App.getContext().getResources().getString(R.string.cloudDataModified);
                    else
                    if (mSyncStatus == SyncStatus.MODIFIED)
                        statusText = App.getContext().getResources().getString(R.string.dataModified);

                    // For transfer states the current file is appended as its last path component;
                    // "/docs/a.txt" gives " - a.txt", and an empty name appends nothing.
                    if( mSyncStatus==SyncStatus.UPLOADING || mSyncStatus==SyncStatus.DOWNLOADING || mSyncStatus==SyncStatus.DELETING || mSyncStatus==SyncStatus.RENAMING ) {
                        if( !mCurrentFilename.isEmpty() ) {
                            String shortFilename = mCurrentFilename;
                            if( mCurrentFilename.contains("/") )
                                shortFilename = mCurrentFilename.substring( mCurrentFilename.lastIndexOf('/') + 1 );
                            statusText += " - " + shortFilename;
                        }
                    }

                    // Done share in percent: total minus remaining, times 100, over total. With
                    // total 4194304 bytes and remaining 1048576 bytes this gives 75.0; remaining 0
                    // gives 0.
                    float percentAvailable = App.mRemainingEffort==0?0:App.mTotalEffort-(App.mRemainingEffort!=0?App.mRemainingEffort:0);
                    percentAvailable *= 100;
                    percentAvailable /= App.mTotalEffort;

                    // Nothing is appended when either counter is 0. Before any progress (remaining
                    // equals total) the amount is shown in MB, e.g. 3145728 bytes gives "~3.00MB";
                    // after that the percentage is shown, e.g. "... 75.0%". String.format uses the
                    // default locale, so the decimal separator can be a comma.
                    if( App.mRemainingEffort != 0 && App.mTotalEffort != 0 ) {
                        if( App.mRemainingEffort == App.mTotalEffort )
                            statusText += " - " + String.format("~%.2fMB", (float) App.mRemainingEffort / 1024.0F / 1024.0F );
                        else
                            statusText += " - " + String.format("... %.1f%%", percentAvailable);
                    }

                    // Copied into an effectively final local so the Runnable can capture it.
                    String finalStatusText = statusText;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked on the main thread at each tick; when the network is
                            // unreachable, the retry message replaces the status text.
                            if( !XMPPTransfer.isInternetReachable(true, false) ) {
                                mSyncProgress.setText( App.getContext().getResources().getString(R.string.network_problem_retry) );
                                return;
                            }

                            mSyncProgress.setText( finalStatusText );
                        }
                    } );
                    // Polls five times a second; an interrupt clears the running flag.
                    try { Thread.sleep(200); } catch (InterruptedException ignored) { mStatusThreadIsRunning = false; }
                }
                mStatusThreadIsRunning = false;
            }
        })).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cloudfs_folder);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Counts how often this screen has been created, stored in preferences.
        FileTransferActivity.putSharedPreferencesLong("numberOfCFMStarts", FileTransferActivity.getSharedPreferencesLong("numberOfCFMStarts") + 1);
        // The handler is created on the main thread, so everything posted to it, including from
        // background threads, runs on the main thread.
        mHandler = new Handler();
        mListAdapter = new CFSEntryAdapter(this, new ArrayList<CFSEntry>());
        ListView listView = findViewById(R.id.list);

        mSyncProgress = findViewById(R.id.syncProgress);

        listView.setAdapter(mListAdapter);

        // Cloud profile index may be passed as intent data
        Intent intent = getIntent();
        // The intent's data path must be a plain decimal number, e.g. data "1" selects profile
        // slot 1; without data, slot 0 is used.
        int cloudProfile = 0;
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                cloudProfile = Integer.parseInt(uri.getPath());
            }
        }

        // Sets mPurpose and mSelectedProfile before anything below or in onResume reads them.
        onCloud(cloudProfile); // default cloud

        EditText search = findViewById(R.id.search);
        // The search text is restored before the listener is attached, so restoring it does not
        // trigger a reload.
        search.setText(mSearchTerm);
        search.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                mSearchTerm = s.toString();
                openFolder(mCurrentFolder);
                mListAdapter.notifyDataSetChanged();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        CheckBox recursive = findViewById(R.id.recursive);
        // As with the search box, the checkbox is set before its listener, so restoring mRecursive
        // does not reload the folder.
        recursive.setChecked(mRecursive);
        recursive.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mRecursive = isChecked;
                openFolder(mCurrentFolder);
            }
        });

        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        
        // inbuilt help system
        TooltipCompat.setTooltipText(findViewById(R.id.onCopyBtn), getString(R.string.copyFiles) );
        TooltipCompat.setTooltipText(findViewById(R.id.onCutBtn), getString(R.string.moveFiles) );
        TooltipCompat.setTooltipText(findViewById(R.id.onDelBtn), getString(R.string.deleteFiles) );
        TooltipCompat.setTooltipText(findViewById(R.id.onRenameBtn), getString(R.string.renameFiles) );
        TooltipCompat.setTooltipText(findViewById(R.id.onSelAllBtn), getString(R.string.selectAll) );
        TooltipCompat.setTooltipText(findViewById(R.id.onPasteBtn), getString(R.string.pasteFiles) );

        // The flag is set before the thread starts, because its loop exits as soon as it reads
        // false.
        mIsRunning = true;
        if (!mStatusThreadIsRunning)
            startStatusThread();
    }

    @Override
    public void onDestroy() {
        // Lets the status loop end at its next check.
        mIsRunning = false;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A null drawable on the sync indicator means no sync animation is running
        // (showSyncAnimation(false) clears it); only then are the trees rebuilt and the sort reset
        // to newest first.
        ImageView iv = findViewById(R.id.syncIndicator);
        if( iv.getDrawable() == null ) {
            initLocalDir();
            onSort(SortOrder.soDateDesc);
        }
    }

    /**
     * Each cloud slot button switches the profile and then rebuilds both trees for it.
     */
    public void onCloud0(View view)
    {
        onCloud(0);
        initLocalDir();
    }

    public void onCloud1(View view)
    {
        onCloud(1);
        initLocalDir();
    }

    public void onCloud2(View view)
    {
        onCloud(2);
        initLocalDir();
    }

    /**
     * Stores the slot as default, highlights its button and derives each slot's purpose. For slots
     * below cloudCount: "priv" if it is the private profile, "corp" if corporate, else "shar"; the
     * slot equal to cloudCount is "priv" when there is no private profile, else "corp"; higher
     * slots are "corp". With cloudCount 1, private 0 and corporate -1, the slots become priv,
     * corp, corp.
     */
    public void onCloud(int selected)
    {
        FileTransferActivity.putSharedPreferencesInt( "defaultCloudIndex", selected );

        int cloudCount = FileTransferActivity.getSharedPreferencesInt("cloudCount");
        // A missing or negative count is treated as 0, so slot 0 falls under the "equal to
        // cloudCount" rule.
        if( cloudCount < 0 )
            cloudCount = 0;
        mSelectedProfile = selected;

        ImageView views[] =
                {
                    findViewById(R.id.cloud0Button),
                    findViewById(R.id.cloud1Button),
                    findViewById(R.id.cloud2Button)
                };

        int indexPriv = (int) FileTransferActivity.getSharedPreferencesInt("privateProfile");
        int indexCorp = (int) FileTransferActivity.getSharedPreferencesInt("corporateProfile");
        int indexShar = (int) FileTransferActivity.getSharedPreferencesInt("sharedProfile");

        // The third button is shown only when a shared profile index is set.
        views[2].setVisibility( indexShar>=0?View.VISIBLE:View.GONE );
        for (int i = 0; i < views.length; i++) {
            views[i].setBackgroundColor(selected == i ? getResources().getColor(R.color.colorSecondary) : 0xFFFFFFFF);

            String purpose = i<=cloudCount ? ((i<cloudCount) ? ((i==indexPriv) ? "priv" : ((i==indexCorp) ? "corp" : "shar")) : ((indexPriv == -1) ? "priv" : "corp")) : "corp";
            if( i == selected )
                mPurpose = purpose;
            if( purpose.equals("priv"))
                views[i].setImageResource(i==selected?R.drawable.icon_private_sync_w:R.drawable.icon_private_sync);
            else
            if( purpose.equals("corp") )
                views[i].setImageResource(i==selected?R.drawable.icon_company_sync_w:R.drawable.icon_company_sync);
            else
                views[i].setImageResource(R.drawable.bill_logo);
        }


        if( mPurpose.equals("priv") ) setTitle(R.string.privateCloud); else
        if( mPurpose.equals("corp") ) setTitle(R.string.corporateCloud); else
        if( mPurpose.equals("shar") ) {
            setTitle(R.string.sharedCloud);
            String sharedFolder = App.getContext().getFilesDir().getPath() + File.separator + "public" + File.separator + (CloudPickerActivity.SHARED_FOLDER);
            (new File(sharedFolder)).mkdirs();
        }

        // If the purpose has no stored profile, the selection drops to -1, which takes the
        // app-storage branch below.
        if( mPurpose.equals("shar") && indexShar == -1 )
            mSelectedProfile = -1;
        else if( mPurpose.equals("priv") && indexPriv == -1 )
            mSelectedProfile = -1;
        else if( mPurpose.equals("corp") && indexCorp == -1 )
            mSelectedProfile = -1;

        if( mSelectedProfile >= 0 ) {
            cloudNFolder = FileTransferActivity.getSharedPreferencesString("profilename" + mSelectedProfile) + " <-> " + FileTransferActivity.getSharedPreferencesString("folder" + mSelectedProfile);
            // Switching to a profile other than the one being authenticated closes the running
            // auth server socket, waits 500 ms, then starts authentication for the new profile.
            if (mSelectedProfile != -1 && mSelectedProfile != auth.mCurrentAuthProfile) {
                if (!auth.mServerClosed && auth.mServer != null && !auth.mServer.isClosed() && auth.mServer.isBound()) {
                    try {
                        auth.mServerClosed = true; // mark as closed on purpose before closing the socket
                        auth.mServer.close();
                    } catch (IOException e) {
                        e.toString();
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }

                auth.StartAuth(mSelectedProfile, true, false, mSelectedProfile >= 0);
            }
            // Opens the picker if the profile still has no cloud provider set.
            ensureValidProfile();
        } else {
            // Without a profile, the info text names the app's own storage and its folder, and the
            // picker is opened so the user can set up a cloud.
            cloudNFolder = getString(R.string.g2cStorage) + " <-> " + App.mDownloadFolder + File.separator + (mPurpose.equals("priv") ? CloudPickerActivity.PRIVATE_FOLDER : CloudPickerActivity.CORPORATE_FOLDER);
            Intent intent = new Intent(this, CloudPickerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setData(Uri.parse(mPurpose));
            startActivityForResult(intent, 4563);
        }
    }

    /**
     * Walks the folder breadth first, one level per round. Without mRecursive only direct children
     * are taken, and folders always pass the search filter; with mRecursive, folders are expanded
     * instead of listed, so only files at any depth appear. Any exception during the walk keeps
     * the entries gathered so far.
     */
    public static void openFolder(CFSEntry folder)
    {
        mCurrentFolder = folder;

        ArrayList<CFSEntry> entries = new ArrayList<>();
        try {

            ArrayList<CFSEntry> dirsProcessed = new ArrayList<>();
            for( CFSEntry c : folder.children.values() )
                dirsProcessed.add( c );

            while( dirsProcessed.size() > 0 ) {
                ArrayList<CFSEntry> dirsPerRound = new ArrayList<>();
                for( CFSEntry c : dirsProcessed ) {
                    if( mRecursive && c.isDirectory() ) {
                        for (CFSEntry cLocal : c.children.values())
                            dirsPerRound.add( cLocal );
                    } else {
                        // The search is a case-insensitive substring match using the default
                        // locale; an empty term lets everything through.
                        if (mSearchTerm.length() == 0 || c.name.toLowerCase().contains(mSearchTerm.toLowerCase()) || c.isDirectory()) {
                            entries.add((CFSEntry) c);
                        }
                    }
                }
                dirsProcessed = dirsPerRound;
            }
        }catch(Exception e) { }

        // Names compare with String.compareTo, which is case-sensitive, so "Zeta" sorts before
        // "alpha". Timestamps compare as integers, and any other order, including null, sorts
        // newest first.
        Collections.sort(entries, new Comparator<CFSEntry>() {
            @Override
            public int compare(CFSEntry ofa, CFSEntry ofb) {
                if( mSortOrder == SortOrder.soNameAsc )
                    return (ofa.name.compareTo(ofb.name));
                else if( mSortOrder == SortOrder.soNameDesc )
                    return (ofb.name.compareTo(ofa.name));
                else if( mSortOrder == SortOrder.soDateAsc )
                    return Integer.valueOf(ofa.timestamp).compareTo(ofb.timestamp);
                else
                    return Integer.valueOf(ofb.timestamp).compareTo(ofa.timestamp);
            }
        });

        // clear and addAll each notify the ListView, since ArrayAdapter notifies on change by
        // default.
        mListAdapter.clear();
        mListAdapter.addAll( entries );
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // In select mode a tap only toggles the tick; entries in conflict cannot be opened until
        // the conflict is resolved.
        CFSEntry entry = (CFSEntry) parent.getAdapter().getItem(position);
        if( mSelectMode ) {
            entry.selected = !entry.selected;
            mListAdapter.notifyDataSetChanged();
            return;
        }

        if( entry.state == CFSEntry.State.Conflict ) {
            Toast.makeText(App.getContext(), "Solve conflict first.", Toast.LENGTH_LONG).show();
            return;
        }

        if (entry.isDirectory()) {
            openFolder(entry);
        } else {
            try {
                Intent promptOpen = new Intent(android.content.Intent.ACTION_VIEW);
                File file = new File(mLocalDir + entry.path);
                // FileProvider turns the local path into a content URI that other apps can read.
                // The authority string must match the provider declared for this app, and a path
                // outside its configured roots throws, which the empty catch swallows.
                Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "com.misatix.android.get2clouds.fileprovider", file);
                // The MIME type is guessed from the file name and may be null for unknown
                // extensions.
                promptOpen.setDataAndType(contentUri, URLConnection.guessContentTypeFromName(entry.name));
                promptOpen.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The viewer is started only if some activity can handle the type; otherwise a
                // toast reports an unknown file type.
                if (promptOpen.resolveActivityInfo(getPackageManager(), 0) != null)
                    startActivity(promptOpen);
                else
                    Toast.makeText(App.getContext(), getString(R.string.unknownFileType), Toast.LENGTH_SHORT).show();
            }catch(Exception e) {}
        }
    }

    /**
     * Despite its name, true shows and starts the sync animation, disables the action buttons and
     * darkens the cloud bar; false clears the drawable, which onResume and onItemLongClick read as
     * "not busy".
     */
    public void showSyncAnimation( boolean doFinish)
    {
        ImageView iv = findViewById(R.id.syncIndicator);
        if( doFinish ) {
            iv.setImageResource(R.drawable.sync_cl);
            iv.setVisibility( View.VISIBLE );
            ((AnimationDrawable) iv.getDrawable()).start();
        } else {
            iv.setImageDrawable(null);
            iv.setVisibility( View.GONE );
        }
        iv.invalidate();

        findViewById(R.id.syncButton).setEnabled(!doFinish);
        findViewById(R.id.searchButton).setEnabled(!doFinish);
        findViewById(R.id.selectButton).setEnabled(!doFinish);
        findViewById(R.id.importButton).setEnabled(!doFinish);
        findViewById(R.id.addButton).setEnabled(!doFinish);
        LinearLayout l = findViewById(R.id.cloudStuff);
        l.setBackgroundColor(doFinish?getResources().getColor(R.color.colorPrimaryDark):getResources().getColor(R.color.colorSecondary));
    }

    public void onSync(View view ) {
        // Refuses to start while a file transfer or another sync is running, and shows which one
        // is busy.
        if( App.mFileTransferIsRunning || App.mSyncIsRunning ) {
            Toast.makeText(App.getContext(), getString(App.mSyncIsRunning?R.string.syncRunning:R.string.filetransfer_running), Toast.LENGTH_SHORT).show();
            return;
        }

        // The flag is set on the main thread before the thread starts, so a second tap sees it at
        // once.
        App.mSyncIsRunning = true;
        showSyncAnimation(App.mSyncIsRunning);

        (new Thread(new Runnable() {
            @Override
            public void run() {
                // A partial wake lock keeps the CPU running while the sync runs with the screen
                // off; it is released after the sync even when it failed.
                PowerManager.WakeLock wakeLock = ((PowerManager) App.getContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "g2c:onSync");
                if( wakeLock != null )
                    wakeLock.acquire();

                mSyncStatus = SyncStatus.CONNECTED;
                mCurrentFilename = "";
                XMPPTransfer.writeCloudTransferToLogFile("onSync -> Sync2017, mSelectedProfile=" + mSelectedProfile + ", mSyncIsRunning = true");
                boolean result = CloudFS.Sync2017( mSelectedProfile, mLocalRoot, mCloudRoot, mLocalDir );
                // Error code 1 leads to handleWrongEncryptionPW, both after a failed sync and when
                // the cloud tree cannot be fetched afterwards.
                if( !result ) {
                    if( App.mFiletransferErrCode == 1 )
                        handleWrongEncryptionPW();
                } else
                {
                    mCloudRoot = CloudFS.GetCloudDirs(mSelectedProfile, "/", true, 0);
                    if( mCloudRoot == null && App.mFiletransferErrCode == 1 )
                        handleWrongEncryptionPW();
                }

                if( wakeLock != null )
                    wakeLock.release();

                XMPPTransfer.writeCloudTransferToLogFile("onSync: mSyncIsRunning = false");
                App.mSyncIsRunning = false;

                // SYNCHRONIZED is set only when no effort remains; otherwise the last status
                // stays.
                if( App.mRemainingEffort == 0 )
                    mSyncStatus = SyncStatus.SYNCHRONIZED;
                mCurrentFilename = "";

                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        showSyncAnimation( false );
                    }
                });
            }
        })).start();
    }

    public void onCloudInfo(View view) {
        // The cloud-and-folder line, followed by the status and quota lines when they have been
        // set.
        String info = cloudNFolder;
        if( mCloudStatusText != null )
            info += "\n" + mCloudStatusText;
        if( mCloudQuotaText != null )
            info += "\n" + mCloudQuotaText;
        XMPPAlertActivity.ShowAlert(info, false);
    }

    /**
     * Only for profiles with a provider above 0, and only once mHandler exists. The texts are
     * built on the main thread, and the quota template's %TOTAL% and %FREE% are replaced with
     * three-decimal numbers, e.g. 15.0 gives "15.000".
     */
    public static void UpdateStatusAndQuotaInfo() {
        int cp = FileTransferActivity.getSharedPreferencesInt("cloudProvider" + mSelectedProfile);
        if( cp > 0 ) {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCloudStatusText = App.getContext().getString(auth.gConnectedForFileSystem ? R.string.connected : R.string.notconnected) + ": " + FileTransferActivity.getCloudProviderName(App.getContext(), cp);
                        // An empty string, not null, is stored when no quota has arrived, so
                        // onCloudInfo still adds a line for it.
                        mCloudQuotaText = FileTransfer.mQuotaReceived ? String.format("%s, %s", App.getContext().getString(R.string.totalSize), App.getContext().getString(R.string.freeSpace)).replace("%TOTAL%", String.format("%.3f", FileTransfer.mQuota)).replace("%FREE%", String.format("%.3f", FileTransfer.mAvailable)) : "";
                    }
                });
            }
        }
    }

    /**
     * Deletes depth first, because a directory can be removed only after its contents. The
     * children map is cleared even when some deletes fail, and the &= makes the result false as
     * soon as one descendant fails.
     */
    public boolean DeleteLocalChildren(CFSEntry entry )
    {
        boolean allDeleted = true;
        File localFile = new File(mLocalDir + entry.path);
        if( entry.isDirectory() ) {
            for (CFSEntry e : entry.children.values())
                allDeleted &= DeleteLocalChildren(e);
            entry.children.clear();
        }
        localFile.delete();
        return allDeleted;
    }

    public boolean RenameLocal( CFSEntry entry, String newName )
    {
        String oldPath = entry.path;
        // The new path keeps everything before the last '/': "/docs/a.txt" renamed to "b.txt"
        // gives "/docs/b.txt".
        String newPath = oldPath.substring(0, oldPath.lastIndexOf('/') ) + "/" + newName;
        // The entry is re-keyed in its parent's map under the new name before the file on disk is
        // touched.
        entry.parent.children.remove(entry.name);
        entry.parent.children.put(newName, entry);
        entry.name = newName;

        // entry.path still holds the old path here, so this File is the current location; the path
        // is updated only after renameTo.
        File localFile = new File(mLocalDir + entry.path );
        boolean res = localFile.renameTo(new File(mLocalDir + newPath));
        entry.path = newPath;

        return res;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // disabled if busy
        ImageView iv = findViewById(R.id.syncIndicator);
        // Select mode can be toggled only while no sync animation is running.
        if( iv.getDrawable() == null ) {

            mSelectMode = !mSelectMode;
            CFSEntry entry = (CFSEntry) parent.getAdapter().getItem(position);
            // The long-pressed entry is ticked when select mode starts; leaving select mode clears
            // every tick in onCancelSelection.
            if( (entry.selected = mSelectMode) )
                onEnterSelection(null);
            else
                onCancelSelection(null);
        }
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

    /**
     * Keeps a second import picker from opening until onActivityResult handles request 4562.
     */
    public boolean pickerStarted = false;

    public void onImport(View view)
    {
        if( !pickerStarted ) {
            pickerStarted = true;
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Allows several documents at once; onActivityResult reads them from ClipData when
            // there is no single data URI.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "audio/*", "application/*", "text/*", "video/*"});
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            try {
                startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 4562);
            } catch (ActivityNotFoundException ex) {
                // no file picker available
            }
        }
    }

    /**
     * Asks for a folder name and creates it inside the current folder, both on disk and as a
     * directory entry in the local tree.
     */
    public void onAddFolder(View view)
    {
        final EditText input = new EditText(this);
        input.setText(R.string.newDir);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The margin is 20 dp converted to pixels with the system density; at density 2.0 that is
        // 40 px on each side.
        lp.setMargins((int) (20 * Resources.getSystem().getDisplayMetrics().density), 0, (int) (20 * Resources.getSystem().getDisplayMetrics().density), 0);
        input.setLayoutParams(lp);

        RelativeLayout container = new RelativeLayout(this);
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(rp);
        container.addView(input);

        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(this);

        alert.setTitle(R.string.createFolder)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newDirName = input.getText().toString();
                        // Replacing "//" covers the root folder: a path of "/" plus "/" plus "New"
                        // becomes "/New".
                        File localDir = new File((mLocalDir + mCurrentFolder.path + "/" + newDirName).replace("//", "/"));
                        // An existing file or folder with that name is reported and nothing is
                        // created.
                        if( localDir.exists() ) {
                            Toast.makeText(App.getContext(), getString(R.string.fileExists), Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (localDir.mkdir()) {
                            CFSEntry entry = new CFSEntry();
                            entry.name = newDirName;
                            entry.path = (mCurrentFolder.path + "/" + newDirName).replace("//", "/");
                            entry.attributes = 16; // directory
                            entry.uncompsize = 0;
                            entry.parent = mCurrentFolder;
                            entry.transfer_finished = true;
                            entry.children = new HashMap<>();
                            // The timestamp is local time in seconds, shifted by the measured
                            // difference to the server clock.
                            entry.timestamp = (int) ((System.currentTimeMillis() / 1000) + App.mDiffNosServerTimeVsLocalTime);

                            mCurrentFolder.children.put(entry.name, entry);
                            // Marking the parent modified flags the local tree as changed.
                            mCurrentFolder.modified = true;
                            openFolder(mCurrentFolder);
                        }
                    }
                });

        input.setInputType(InputType.TYPE_CLASS_TEXT);
        alert.setView(container);

        final AlertDialog dlg = alert.create();

        input.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String newDir = input.getText().toString();
                // getButton returns the button only after show(), and this watcher fires only on
                // user edits after show(), so the preset default name is never checked here.
                dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled( FileManagerActivity.isValidFilename(newDir) );
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        dlg.show();
        // The style is fixed after show(), once the dialog's views exist.
        App.fixDlgStyle( dlg );
    }

    public void onSearch(View view)
    {
        // Shows only the search bar; the search term and recursive box act through their listeners
        // set in onCreate.
        mSearchMode = true;
        findViewById(R.id.selectionStuff).setVisibility(View.GONE);
        findViewById(R.id.searchStuff).setVisibility(View.VISIBLE);

        findViewById(R.id.cloudStuff).setVisibility(View.GONE);
        updateListView(false, 0);
    }

    /**
     * Collects the ticked entries of the visible list, leaving out conflicts. With nothing
     * collected, the clipboard is cleared and select mode stays; otherwise leaving select mode
     * brings up the paste bar, because mSelection is now set.
     */
    public void onCopy(View view)
    {
        mCutSelection = false;
        mSelection = new ArrayList<CFSEntry>();

        for (int i = 0; i < mListAdapter.getCount(); ++i) {
            CFSEntry entry = (CFSEntry) mListAdapter.getItem(i);
            if (entry.selected)
                if( entry.state != CFSEntry.State.Conflict )
                mSelection.add(entry);
        }
        if( mSelection.size() == 0 ) {
            mSelection = null;
            return;
        }
        onCancelSelection(null);
    }

    /**
     * Same as onCopy, but pasteRec will move the entries and mark their old places for deletion.
     */
    public void onCut(View view)
    {
        mCutSelection = true;
        mSelection = new ArrayList<CFSEntry>();

        for (int i = 0; i < mListAdapter.getCount(); ++i) {
            CFSEntry entry = (CFSEntry) mListAdapter.getItem(i);
            if (entry.selected)
                if( entry.state != CFSEntry.State.Conflict )
                mSelection.add(entry);
        }
        if( mSelection.size() == 0 ) {
            mSelection = null;
            return;
        }
        onCancelSelection(null);
    }

    /**
     * Selects all when any entry is unticked; if all were already ticked, clears them all. With
     * three rows and one unticked, all three become ticked.
     */
    public void onSelectAll(View view)
    {
        boolean doSelect = false;
        for (int i = 0; i < mListAdapter.getCount(); ++i)
            if (!((CFSEntry) mListAdapter.getItem(i)).selected) {
                doSelect = true;
                break;
            }
        for (int i = 0; i < mListAdapter.getCount(); ++i)
            ((CFSEntry) mListAdapter.getItem(i)).selected = doSelect;
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Copies entryToAdd under localParent as a new entry marked NeedsUpload, recursing into
     * folders. Moves rename files into place and delete the old folder once its children are
     * moved, which works only if it is empty by then.
     */
    public void pasteRec( CFSEntry entryToAdd, CFSEntry localParent )
    {
        File localEntry = new File((mLocalDir + localParent.path + "/" + entryToAdd.name).replace("//","/"));

        CFSEntry entry = new CFSEntry();
        entry.name = entryToAdd.name;
        entry.path = (localParent.path + "/" + entryToAdd.name).replace("//","/");
        entry.attributes = entryToAdd.attributes;
        entry.uncompsize = entryToAdd.uncompsize;
        entry.parent = localParent;
        entry.state = CFSEntry.State.NeedsUpload;
        entry.transfer_finished = true;
        localParent.children.put(entry.name, entry);
        localParent.modified = true;

        if( entryToAdd.isDirectory() ) {
            entry.children = new HashMap<String, CFSEntry>();
            localEntry.mkdirs();

            for( CFSEntry subEntry : entryToAdd.children.values() )
                pasteRec( subEntry, entry);
            if( mCutSelection ) {
                File f = new File(mLocalDir + entryToAdd.path);
                f.delete();
            }
        } else {
            if( mCutSelection )
                ( new File(mLocalDir + entryToAdd.path) ).renameTo(localEntry);
            else
                FileManagerActivity.copyFile( new File(mLocalDir + entryToAdd.path), localEntry );
        }

        // A move keeps the original logical timestamp; a copy takes the new file's modification
        // time in seconds.
        if( mCutSelection )
            entry.timestamp = entryToAdd.timestamp;
        else
            entry.timestamp = (int)( localEntry.lastModified() / 1000 );

        // The system timestamp always comes from the file now on disk.
        entry.systemTimestamp = (int)( localEntry.lastModified() / 1000 );

        // After a move the source entry stays in its old parent, marked NeedsDelete, and so does
        // its cloud counterpart when found; the following sync removes them.
        if( mCutSelection ) {
            CFSEntry.State s = CFSEntry.State.NeedsDelete;
            entryToAdd.state = s;

            // also mark the cloud counterpart, if it is known
            entryToAdd = CloudFS.FindEntryByPath( entryToAdd.path.substring(1), mCloudRoot);
            if( entryToAdd != null )
                entryToAdd.state = s;
        }
    }

    public void onPaste(View view)
    {
        if( mSelection == null )
            return;

        // The cloud tree is fetched again first, so pasteRec and the later sync work on current
        // cloud entries.
        mCloudRoot = CloudFS.GetCloudDirs(mSelectedProfile, "/", true, 0);
        for (CFSEntry entry : mSelection) {
            // A name that already exists in the target folder is reported and that entry is
            // skipped.
            if( (new File((mLocalDir + mCurrentFolder.path + "/" + entry.name).replace("//", "/"))).exists() ) {
                Toast.makeText(App.getContext(), getString(R.string.fileExists), Toast.LENGTH_LONG).show();
                continue;
            }
            // Blocks pasting a folder into itself or a subfolder: entry "/a" into "/a/b" is
            // skipped, since "/a/b/" starts with "/a/", while "/ab" is allowed, since "/ab/" does
            // not.
            if( !(mCurrentFolder.path + "/").startsWith(entry.path + "/") )
                pasteRec(entry, mCurrentFolder);
        }

        CloudFS.TransferLocalSystemTimestamps(mLocalRoot, mCloudRoot);
        /* Put Cloud Dirs */ CloudFS.PutCloudDirs(mSelectedProfile, mCloudRoot, false);

        // Recalculate the effort meters
        CloudFS.ProgressEstimator pe = new CloudFS.ProgressEstimator();
        pe.calculateRemainingEffort( mLocalRoot );
        // Total and remaining effort are set to the same value, so progress starts again from
        // nothing.
        App.mTotalEffort = App.mRemainingEffort = pe.remainingBytes();

        updateListView(true, 0);

        // Clears the clipboard and shows the cloud bar again before the sync starts.
        onCancelPaste(null);

        // Sync after paste
        showSyncAnimation(true);
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs the sync, and then, if the cloud tree changed, writes it under the global
                // cloud lock.
                if( !CloudFS.DoSync(mSelectedProfile, mLocalRoot, mCloudRoot, mLocalDir, false) ) {
                    if( App.mFiletransferErrCode == 1 )
                        handleWrongEncryptionPW();
                } else {
                    if( CloudFS.IsModified( mCloudRoot ) ) {
                        if (CloudFS.GetGlobalLock(mSelectedProfile, true)) {
                            if (!CloudFS.PutCloudDirs(mSelectedProfile, mCloudRoot, true) && App.mFiletransferErrCode == 1 )
                                handleWrongEncryptionPW();
                            CloudFS.ReleaseGlobalCloudLock(mSelectedProfile);
                        } else
                            if( App.mFiletransferErrCode == 1 )
                                handleWrongEncryptionPW();
                    }
                    /* Put Cloud Dirs */ CloudFS.PutCloudDirs(mSelectedProfile, mCloudRoot, false);
                }

                if( App.mRemainingEffort == 0 )
                    mSyncStatus = SyncStatus.SYNCHRONIZED;
                mCurrentFilename = "";

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Back on the main thread the progress screen is closed, the animation
                        // stops and the folder is rebuilt.
                        ProgressActivity.stopProgress();
                        showSyncAnimation(false);
                        openFolder(mCurrentFolder);
                    }
                });
            }
        })).start();
    }

    /**
     * Renames one entry per call. The dialog is built for the first ticked entry that is not
     * waiting for or running a download, and it only opens if some ticked entry is up to date.
     */
    public void onRename(View view)
    {
        for (int i = 0; i < mListAdapter.getCount(); ++i) {
            final CFSEntry entry = (CFSEntry) mListAdapter.getItem(i);
            if( !entry.selected || entry.state != CFSEntry.State.Uptodate )
                continue;

            // Select mode ends before the dialog appears; the bars are recomputed the same way as
            // in onCancelSelection.
            mSelectMode = false;
            findViewById(R.id.selectionStuff).setVisibility((mSelectMode) ? View.VISIBLE : View.GONE);
            findViewById(R.id.pasteStuff).setVisibility(((!mSearchMode && mSelection != null) ? View.VISIBLE : View.GONE));
            findViewById(R.id.cloudStuff).setVisibility(((!mSearchMode && mSelection == null) ? View.VISIBLE : View.GONE));
            findViewById(R.id.searchStuff).setVisibility(((mSearchMode) ? View.VISIBLE : View.GONE));

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.rename);
            alert.setCancelable( false );
            final EditText input = new EditText(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins((int) (20 * Resources.getSystem().getDisplayMetrics().density), 0, (int) (20 * Resources.getSystem().getDisplayMetrics().density), 0);
            input.setLayoutParams(lp);

            RelativeLayout container = new RelativeLayout(this);
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            container.setLayoutParams(rp);
            container.addView(input);

            for (i = 0; i < mListAdapter.getCount(); ++i) {
                final CFSEntry entry2 = (CFSEntry) mListAdapter.getItem(i);
                if( !entry2.selected )
                    continue;

                if( entry2.state == CFSEntry.State.NeedsDownload || entry2.state == CFSEntry.State.Downloading ) {
                    continue;
                }

                alert.setMessage(entry2.name)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onCancelSelection(null);
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final String newName = input.getText().toString();
                            // An unchanged name closes the dialog without work; a name already
                            // used in the parent only shows a toast.
                            if( newName.equals(entry2.name) ) {
                                dialog.dismiss();
                                onCancelSelection(null);
                                return;
                            }
                            if( entry2.parent.children.get(newName) != null ) {
                                Toast.makeText(App.getContext(), getString(R.string.fileExists), Toast.LENGTH_LONG).show();
                                return;
                            }

                            mSyncStatus = SyncStatus.RENAMING;
                            mCurrentFilename = "";

                            showSyncAnimation(true);
                            (new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    boolean res;
                                    // The path without its leading '/' is used to look up the
                                    // cloud entry.
                                    String entryPath = entry2.path.substring(1);
                                    CFSEntry cloudEntry = CloudFS.FindEntryByPath(entryPath, mCloudRoot);
                                    // The cloud is renamed first; the local file is renamed only
                                    // after the cloud directory listing has been written, and then
                                    // the listing is written again.
                                    if( !(res = CloudFS.RenameEntryInCloud(mSelectedProfile, cloudEntry, newName, 0)) && App.mFiletransferErrCode == 1 )
                                        handleWrongEncryptionPW();
                                    if( res ) {
                                        if( !CloudFS.PutCloudDirs(mSelectedProfile, mCloudRoot, true) )
                                        {
                                            if( App.mFiletransferErrCode == 1 )
                                                handleWrongEncryptionPW();
                                        } else
                                        {
                                            RenameLocal(entry2, newName);
                                            /* Put Cloud Dirs */ CloudFS.PutCloudDirs(mSelectedProfile, mCloudRoot, false);
                                        }
                                        // The global cloud lock is released whenever the cloud
                                        // rename succeeded, even if writing the listing failed.
                                        CloudFS.ReleaseGlobalCloudLock(mSelectedProfile);

                                        if( App.mRemainingEffort == 0 )
                                            mSyncStatus = SyncStatus.SYNCHRONIZED;
                                        mCurrentFilename = "";
                                    }

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            onCancelSelection(null);
                                            showSyncAnimation(false);
                                        }
                                    });
                                    // Called from the background thread; it posts the reload to
                                    // the main thread itself.
                                    updateListView(true, 0);
                                }
                            })).start();
                            dialog.dismiss();
                        }
                    });

                input.setInputType(InputType.TYPE_CLASS_TEXT);
                // Prefilled with the current name and the cursor at the end; OK becomes disabled
                // after any edit that leaves the name unchanged or invalid.
                input.setText(entry2.name);
                alert.setView(container);

                final AlertDialog dlg = alert.create();
                input.setSelection(input.getText().length());

                input.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        String newDir = input.getText().toString();
                        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled( !newDir.equals(entry2.name) && FileManagerActivity.isValidFilename(newDir) );
                    }
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                });

                dlg.show();

                App.fixDlgStyle( dlg );
                return;
            }
            return;
        }
    }

    public void onDelete(View view)
    {
        // Nothing happens unless at least one entry is ticked.
        boolean selectedEntries = false;
        for (int i = 0; i < mListAdapter.getCount(); ++i)
            if( ((CFSEntry) mListAdapter.getItem(i)).selected ) {
                selectedEntries = true;
            }

        if( selectedEntries == false )
            return;

        AlertDialog dlg = new AlertDialog.Builder(this)
            .setTitle(R.string.wantToDeleteIt)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    mSyncStatus = SyncStatus.DELETING;
                    mCurrentFilename = "";
                    // Both effort counters are zeroed so the status shows no size or percentage
                    // during the delete.
                    App.mTotalEffort = 0;
                    App.mRemainingEffort = 0;

                    mSelectMode = false;
                    findViewById(R.id.selectionStuff).setVisibility((mSelectMode) ? View.VISIBLE : View.GONE);
                    findViewById(R.id.pasteStuff).setVisibility(((!mSearchMode && mSelection != null) ? View.VISIBLE : View.GONE));
                    findViewById(R.id.cloudStuff).setVisibility(((!mSearchMode && mSelection == null) ? View.VISIBLE : View.GONE));
                    findViewById(R.id.searchStuff).setVisibility(((mSearchMode) ? View.VISIBLE : View.GONE));

                    showSyncAnimation(true);

                    (new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // mark all selected entries for deletion first
                            for (int i = 0; i < mListAdapter.getCount(); ++i) {
                                final CFSEntry entry = (CFSEntry) mListAdapter.getItem(i);
                                if( !entry.selected )
                                    continue;
                                entry.state = CFSEntry.State.NeedsDelete;
                            }
                            updateListView(false, 0);

                            boolean res = false, allDeleted = false;
                            for (int i = 0; i < mListAdapter.getCount(); ++i) {
                                final CFSEntry entry = (CFSEntry) mListAdapter.getItem(i);
                                if( !entry.selected )
                                    continue;

                                // Each entry is removed from the cloud first; a missing cloud
                                // counterpart counts as success.
                                entry.state = CFSEntry.State.Deleting;
                                {
                                    String entryPath = entry.path.substring(1);
                                    CFSEntry cloudEntry = CloudFS.FindEntryByPath(entryPath, mCloudRoot);
                                    if( cloudEntry != null ) {
                                        if( !(res = CloudFS.DelEntryFromCloud(mSelectedProfile, cloudEntry, 0)) && App.mFiletransferErrCode == 1 )
                                            handleWrongEncryptionPW();
                                    } else
                                        res = true; // cloud entry was already absent
                                }
                                // The local copy is deleted only after the cloud delete succeeded,
                                // and the entry is taken out of its parent only if every local
                                // file was deleted.
                                if( res )
                                    if( (allDeleted = DeleteLocalChildren(entry)) )
                                        entry.parent.children.remove(entry.name);
                            }

                            if( res )
                                if( !CloudFS.PutCloudDirs(mSelectedProfile, mCloudRoot, true) )
                                {
                                    if( App.mFiletransferErrCode == 1 )
                                        handleWrongEncryptionPW();
                                }
                            if( allDeleted )
                                /* Put Cloud Dirs */ CloudFS.PutCloudDirs(mSelectedProfile, mCloudRoot, false);
                            CloudFS.ReleaseGlobalCloudLock(mSelectedProfile);

                            if( App.mRemainingEffort == 0 )
                                mSyncStatus = SyncStatus.SYNCHRONIZED;
                            mCurrentFilename = "";

                            // Leaves select mode and stops the animation on the main thread, then
                            // reloads the folder.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onCancelSelection(null);
                                    showSyncAnimation(false);
                                }
                            });
                            updateListView(true, 0);
                        }
                    })).start();
                }
            })
            .setNegativeButton(android.R.string.cancel, null).create();

        dlg.show();
        App.fixDlgStyle( dlg );
    }

    /**
     * Shows only the selection bar and redraws, so the row checkboxes appear.
     */
    public void onEnterSelection(View view)
    {
        mSelectMode = true;
        findViewById(R.id.selectionStuff).setVisibility(View.VISIBLE);
        findViewById(R.id.pasteStuff).setVisibility(View.GONE);
        findViewById(R.id.cloudStuff).setVisibility(View.GONE);
        findViewById(R.id.searchStuff).setVisibility(View.GONE);
        updateListView(false, 0);
    }

    /**
     * Recomputes the bars: the paste bar when there is a clipboard and no search, the cloud bar
     * when there is no clipboard and no search. Every tick is cleared and the list redrawn.
     */
    public void onCancelSelection(View view)
    {
        mSelectMode = false;
        findViewById(R.id.selectionStuff).setVisibility((mSelectMode) ? View.VISIBLE : View.GONE);
        findViewById(R.id.pasteStuff).setVisibility(((!mSearchMode && mSelection != null) ? View.VISIBLE : View.GONE));
        findViewById(R.id.cloudStuff).setVisibility(((!mSearchMode && mSelection == null) ? View.VISIBLE : View.GONE));
        findViewById(R.id.searchStuff).setVisibility(((mSearchMode) ? View.VISIBLE : View.GONE));
        for (int i = 0; i < mListAdapter.getCount(); ++i)
            ((CFSEntry) mListAdapter.getItem(i)).selected = false;
        updateListView(false, 0);
    }

    public void onCancelSearch(View view)
    {
        // Clears the search state that onCreate would otherwise restore on the next start.
        mSearchMode = false;
        mSearchTerm = "";
        mRecursive = false;

        ((CheckBox)findViewById(R.id.recursive)).setChecked(false);
        findViewById(R.id.cloudStuff).setVisibility(View.VISIBLE);
        findViewById(R.id.searchStuff).setVisibility(View.GONE);
        updateListView(true, 0);
    }

    public void onCancelPaste(View view)
    {
        // Clearing the clipboard hides the paste bar and shows the cloud bar again.
        mSelection = null;
        findViewById(R.id.cloudStuff).setVisibility(View.VISIBLE);
        findViewById(R.id.pasteStuff).setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves select mode first, then search mode, then climbs one folder; at the root it
        // falls through to the default back behaviour. Repeated key events are ignored.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if( mSelectMode ) {
                onCancelSelection(null);
                return true;
            }
            if( mSearchMode ) {
                onCancelSearch(null);
                return true;
            }
            if( mCurrentFolder.parent != null ) {
                openFolder(mCurrentFolder.parent);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cloudsettings, menu);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Import result: a single pick arrives as getData, several as ClipData items.
        if (requestCode == 4562) {
            if( resultCode == RESULT_OK && data != null ) {
                List<Uri> uris = new ArrayList<>();
                Uri uri = data.getData();
                if (uri != null)
                    uris.add(uri);
                else {
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            uris.add(item.getUri());
                        }
                    }
                }

                try {
                    // Only the read grant, if present, is kept across restarts; a
                    // SecurityException is logged and the import continues.
                    final int takeFlags = data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
                    for( int i = 0; i < uris.size(); ++i )
                        getContentResolver().takePersistableUriPermission(uris.get(i), takeFlags);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }

                boolean doSync = false;
                for( int i = 0; i < uris.size(); ++i )
                {
                    uri = uris.get(i);
                    try {
                        // The display name comes from the provider's OpenableColumns row.
                        Cursor returnCursor =
                                getContentResolver().query(uri, null, null, null, null);
                        String name = null;

                        if (returnCursor != null) {
                            /*
                             * Get the column indexes of the data in the Cursor,
                             * move to the first row in the Cursor, get the data,
                             * and display it.
                             */
                            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            returnCursor.moveToFirst();
                            name = returnCursor.getString(nameIndex);
                            returnCursor.close();
                        }
                        File newFile = new File(mLocalDir + mCurrentFolder.path + "/" + name);
                        // Canonical paths must show the new file directly in the current folder,
                        // so a name like "../x" that resolves elsewhere is skipped.
                        if( !isDirectChild(new File(mLocalDir + mCurrentFolder.path), newFile) )
                            continue;
                        if( newFile.exists() ) {
                            Toast.makeText(App.getContext(), getString(R.string.fileExists), Toast.LENGTH_LONG).show();
                            continue;
                        }

                        // Copies in 16 KiB chunks; try-with-resources closes both streams even
                        // when the copy throws.
                        try (FileOutputStream outputStream = new FileOutputStream(newFile);
                             InputStream inputStream = getContentResolver().openInputStream(uri)) {
                            byte[] buffer = new byte[16384];
                            for (int bytesRead = 0; (bytesRead = inputStream.read(buffer)) != -1; ) {
                                outputStream.write(buffer, 0, bytesRead);
                            }
                        }

                        // The new entry is a plain file marked NeedsUpload, with size 0 and its
                        // timestamp taken from the copied file in seconds.
                        CFSEntry entry = new CFSEntry();
                        entry.name = name;
                        entry.path = (mCurrentFolder.path + "/" + name).replace("//", "/");
                        entry.attributes = 0;
                        entry.uncompsize = 0;
                        entry.parent = mCurrentFolder;
                        entry.state = CFSEntry.State.NeedsUpload;
                        entry.transfer_finished = true;
                        entry.timestamp = (int) (newFile.lastModified() / 1000);

                        mCurrentFolder.children.put(entry.name, entry);
                        mCurrentFolder.modified = true;
                        doSync = true;
                    }
                    catch( Exception e) {
                        e.printStackTrace();
                    }
                }
                openFolder(mCurrentFolder);

                // After at least one import, the app waits 2 s on a background thread, then asks
                // on the main thread whether to sync now.
                if( doSync ) {
                    final Context context = this;
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try { Thread.sleep(2000); }catch( InterruptedException e ) {}
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog dlg = new AlertDialog.Builder(context)
                                            .setTitle(R.string.askForSync)
                                            .setCancelable(false)
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    onSync(null);
                                                }
                                            })
                                            .setNegativeButton(android.R.string.cancel, null).create();
                                    dlg.show();
                                    App.fixDlgStyle( dlg );
                                }
                            });
                        }
                    })).start();
                }
            }
            // Reset even when the picker was cancelled, so the import button works again.
            pickerStarted = false;
            return;
        }

        // Picker result: the profile for the current purpose is read again whatever the result
        // code. A valid profile rebuilds the trees and starts authentication; otherwise the
        // activity finishes.
        if (requestCode == 4563) {

            if( mPurpose.equals("priv") )
                mSelectedProfile = FileTransferActivity.getSharedPreferencesInt("privateProfile");
            else
            if( mPurpose.equals("corp") )
                mSelectedProfile = FileTransferActivity.getSharedPreferencesInt("corporateProfile");
            else
            if( mPurpose.equals("shar") )
                mSelectedProfile = FileTransferActivity.getSharedPreferencesInt("sharedProfile");

            if( mSelectedProfile >= 0 ) {
                cloudNFolder = FileTransferActivity.getSharedPreferencesString("profilename" + mSelectedProfile ) + " <-> " + FileTransferActivity.getSharedPreferencesString("folder" + mSelectedProfile );
                initLocalDir();

                auth.StartAuth( mSelectedProfile, true, false, true );
            } else
                finish();

            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // Settings reopens the cloud picker for the current purpose with request code 4563.
        if (itemId == R.id.menu_settings) {
            Intent i = new Intent(this, CloudPickerActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.setData(Uri.parse(mPurpose));
            startActivityForResult(i, 4563);
            return true;
        }
        if (itemId == android.R.id.home) {
            // The action bar's up arrow climbs one folder, and at the root it closes the activity.
            if( mCurrentFolder.parent != null )
                openFolder(mCurrentFolder.parent);
            else
                finish();
            return true;
        }
        return false;
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved first. The
     * IOException it may throw is caught by the import loop's catch.
     */
    private static boolean isDirectChild(File dir, File file) throws IOException {
        File parent = file.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(dir.getCanonicalFile());
    }

    /**
     * Shows the wrong-password toast and reopens the cloud picker; its result, request 4563,
     * reloads the profile in onActivityResult.
     */
    public final void handleWrongEncryptionPW()
    {
        ToastActivity.ShowToast(getString(R.string.wrongencpw), 0, null );
        Intent intent = new Intent(App.getContext(), CloudPickerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setData(Uri.parse(mPurpose));
        startActivityForResult(intent, 4563);
    }
}
