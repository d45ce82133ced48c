/*
 * Browses a folder tree on the device and lists its readable, non-hidden entries with sorting, a
 * name filter, an optional recursive listing and a selection mode. The same screen runs file
 * actions: create folder, copy, cut and paste, rename, delete, import from the system document
 * picker, and handing selected paths to FileTransferActivity. Launched with the "pickFolder" or
 * "pickFile" extra, it acts as a picker and returns its choice through the "folder" or "file"
 * result extra. Data flows from openFolder, which fills allFiles, to updateFileSort, which sorts
 * it, then to keepUpdating, which starts updateFileSearch on a worker thread; that pass filters by
 * the search term and installs a fresh FileAdapter on the UI thread. Most state is held in static
 * fields, so it outlives a single activity instance, and selection flags live only on the
 * adapter's SelectableFile objects.
 */
package com.misatix.android.get2clouds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The activity is itself the list's tap and long-press listener; onCreate registers it with the
 * ListView.
 */
@SuppressWarnings("unused")
public class FileManagerActivity extends AppCompatActivity implements android.widget.AdapterView.OnItemClickListener, android.widget.AdapterView.OnItemLongClickListener {

    /**
     * Path prefixes of the private and corporate cloud folders, read from shared preferences in
     * onCreate; an empty string means that profile is not set and no path matches it.
     */
    public static String mPrivateCloudFolder="";
    public static String mCorporateCloudFolder="";
    /**
     * Guards the handoff of updateNeeded between keepUpdating and the worker thread that runs
     * updateFileSearch.
     */
    public static final Object boolLock = new Object();
    /**
     * Static, so a new instance reopens the last folder shown; every exit path through OK, back,
     * home or a file pick sets it to null so the next start begins at the folder passed in.
     */
    public static File mCurrentFolder;
    /**
     * The folder from the "folder" extra; back and home stop walking upward once they reach it.
     */
    public static File mStartFolder;

    /**
     * In search mode the search bar replaces the folder bar; the term is matched
     * case-insensitively as a substring of file names.
     */
    public static boolean mSearchMode;
    public static String mSearchTerm="";
    /**
     * Decides whether onPaste moves entries with renameTo (true) or duplicates them with copyFile
     * (false).
     */
    public static boolean mCutSelection;
    /**
     * When set, openFolder flattens the whole subtree below the current folder into one list.
     */
    public static boolean mRecursive;
    /**
     * The sorted but unfiltered listing; openFolder writes it, updateFileSort sorts it in place,
     * and updateFileSearch filters it.
     */
    public static File[] allFiles;
    public static SortOrder mSortOrder;
    /**
     * Raised by keepUpdating and cleared at the start of each pass in updateFileSearch, so a
     * request arriving before that point is served by the pass already scheduled.
     */
    public boolean updateNeeded = false;
    /**
     * While true the rows show checkboxes and a tap toggles an entry's flag instead of opening it.
     */
    public static boolean mSelectMode;
    /**
     * Replaced by a new FileAdapter on every search pass, which also discards all selection flags.
     */
    public static android.widget.ArrayAdapter mListAdapter;
    /**
     * The copy/cut clipboard; null means there is nothing to paste and the paste bar stays hidden.
     */
    public static ArrayList<SelectableFile> mSelection;
    /**
     * Picker modes set from the launch intent; when either is set the layout's my_fragment view is
     * hidden.
     */
    public static boolean mPickFolderOnly = false;
    public static boolean mPickFileOnly = false;
    /**
     * Paths from the "highlight" extra; a row is highlighted when its path equals an entry or ends
     * with it.
     */
    public static String[] mHightlightThis;
    /**
     * Blocks a second import picker while one is open; onActivityResult resets it for the import
     * request.
     */
    public boolean pickerStarted=false;

    
    /**
     * Registers this screen with App and reapplies the system bar padding every time it becomes
     * visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        App.setCurrentActivity(this);
        fixEdge2Edge();
    }

    /**
     * On Android 11 and later pads the top layout by the system bar insets so content is not drawn
     * under the status or navigation bar; older versions keep the layout unchanged.
     */
    public void fixEdge2Edge() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {    // Android 11
            final LinearLayout top = findViewById(R.id.top);
            if (top != null) {
                top.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                        final Insets systemBarInsets = insets.getInsets(WindowInsets.Type.systemBars());
                        top.setPadding(systemBarInsets.left, systemBarInsets.top, systemBarInsets.right, systemBarInsets.bottom);
                        // The insets are returned unchanged, so they are not marked as consumed.
                        return insets;
                    }
                });
            }
        }
    }

    /**
     * A rotation or similar change can alter the bar sizes, so the inset listener is set again.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration config) {
        super.onConfigurationChanged(config);
        fixEdge2Edge();
    }

    /**
     * Three columns, each with an ascending and a descending direction; the onSort* handlers
     * toggle between the two.
     */
    public enum SortOrder {
        soNameAsc , soNameDesc, soDateAsc , soDateDesc, soCloudAsc , soCloudDesc
    }

    /**
     * A File that also carries a selection flag; the flag exists only on these adapter objects and
     * is lost whenever updateFileSearch builds a new list.
     */
    public class SelectableFile extends File {

        public boolean selected;

        public SelectableFile(String s) {
            super(s);
        }

    }

    /**
     * Reads the launch extras, restores or sets the folder, loads the cloud prefixes and wires up
     * the search field, the recursive checkbox and the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folder);

        // The static state would otherwise carry search and selection mode over from a previous
        // instance.
        mRecursive=false;
        mSearchTerm="";
        mSearchMode=false;
        mSelectMode=false;
        // Keeps a running count of how often the file manager was opened.
        FileTransferActivity.putSharedPreferencesLong("numberOfFMStarts",1+FileTransferActivity.getSharedPreferencesLong("numberOfFMStarts"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The "folder" extra is required; without it the activity closes at once.
        Intent intent = getIntent();
        if (intent != null) {
            String s = intent.getStringExtra("folder");
            if (s == null) {
                finish();
                return;
            }
            mStartFolder = new File(s);

            File dir = new File(s);

            mPickFolderOnly=intent.getBooleanExtra("pickFolder",false);
            mPickFileOnly=intent.getBooleanExtra("pickFile",false);
            if (mPickFileOnly||mPickFolderOnly) {
                findViewById(R.id.my_fragment).setVisibility(View.GONE);
            }
            String s0=intent.getStringExtra("highlight");
            if (s0!=null && s0.length()>0) {
                // For example "a.jpg;/x/b.txt" gives the two entries "a.jpg" and "/x/b.txt".
                mHightlightThis=s0.split(";");
            } else {
                mHightlightThis=null;
            }

            // Outside folder picking, a folder left over from an earlier visit is reopened instead
            // of the start folder.
            if (mPickFolderOnly || mCurrentFolder==null) {
                mCurrentFolder = dir;           // the folder picker always starts at the given folder
            }

            setTitle(mPickFolderOnly?R.string.pickFolder:(mPickFileOnly?R.string.pickFile:R.string.fileManager));

            // openFolder sorts with whatever order was stored before; onSort then sets
            // newest-first, updates the column headers, re-sorts and refreshes the list again.
            openFolder(mCurrentFolder);
            onSort(SortOrder.soDateDesc);
        }
        // A negative profile index means no profile; otherwise its folder is stored under "folder"
        // plus the index, for example "folder2" for index 2.
        int i=FileTransferActivity.getSharedPreferencesInt("privateProfile");
        if (i>=0) {
            mPrivateCloudFolder = FileTransferActivity.getSharedPreferencesString("folder" + i);
        }
        i=FileTransferActivity.getSharedPreferencesInt("corporateProfile");
        if (i>=0) {
            mCorporateCloudFolder = FileTransferActivity.getSharedPreferencesString("folder" + i);
        }

        // The OK button is shown here only for folder picking; in file picking onEnterSelection
        // shows it.
        findViewById(R.id.pickOK).setVisibility(mPickFolderOnly?View.VISIBLE:View.GONE);

        android.widget.EditText et = (android.widget.EditText)findViewById(R.id.search);
        // Each edit only refilters the current allFiles on a worker thread; the disk is not read
        // again.
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                mSearchTerm = s.toString();
                keepUpdating();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        android.widget.CheckBox cb = (android.widget.CheckBox)findViewById(R.id.recursive);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mRecursive=isChecked;
                // A recursive listing can take long, so it runs on its own thread with the spinner
                // shown; switching it off rereads just the current folder on the calling thread.
                if (mRecursive) {
                    ((ImageView)findViewById(R.id.searching)).setVisibility(View.VISIBLE);
                    new Thread(new Runnable() {     // this takes some time
                        @Override
                        public void run() {
                            openFolder(mCurrentFolder);
                        }
                    }).start();
                } else {
                    openFolder(mCurrentFolder);
                }
            }
        });

        ListView list = findViewById(R.id.list);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
    }

    /**
     * Rereading on resume picks up changes made on other screens while this one was hidden.
     */
    @Override
    public void onResume() {
        super.onResume();
        openFolder(mCurrentFolder);
    }

    /**
     * Lists the folder into allFiles, expands it recursively if asked, then sorts and refreshes; a
     * null folder, as from getParentFile at the root, is ignored.
     */
    public final void openFolder(final File folder) {
        if (folder == null) {
            return;
        }

        // Posted to the UI thread because this method can run on the recursive-listing thread; the
        // up button is hidden in App.mDownloadFolder.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(R.id.folderpath)).setText(folder.getAbsolutePath());
                ((ImageButton) findViewById(R.id.folderUpButton)).setVisibility(folder.getAbsolutePath().equals(App.mDownloadFolder) ? View.GONE : View.VISIBLE);
            }
        });

        mCurrentFolder = folder;
        // Hidden and unreadable entries are skipped at every level.
        allFiles = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return !pathname.isHidden() && pathname.canRead();
            }
        });
        // listFiles returns null when the path cannot be listed, so an empty array stands in for
        // an empty listing.
        if (allFiles==null) {
            allFiles = new File[] {};
        }


        if (mRecursive) {   // read all files in all subdirs
            ArrayList<File> files = new ArrayList<File>();      // results
            ArrayList<File> toDo=new ArrayList<File>(Arrays.asList(allFiles));   // starts with the entries of the current folder
            while (toDo.size()>0) {
                ArrayList<File> done=new ArrayList<File>();
                for (File f : toDo) {
                    if (f.isDirectory()) {
                        File[] subFiles = f.listFiles(new FileFilter() {
                            @Override
                            public boolean accept(File pathname) {
                                return !pathname.isHidden() && pathname.canRead();
                            }
                        });
                        if (subFiles != null) {
                            for (File f2 : subFiles) {
                                done.add(f2);
                            }
                            // Folders appear in a recursive result only when picking a folder, and
                            // only if they could be listed.
                            if (mPickFolderOnly) {
                                files.add(f);       //  This folder
                            }
                        }
                    } else {
                        files.add(f);       // this is a file
                    }
                }
                toDo=done;
            }
            allFiles = files.toArray(new File[] {});
        }
        updateFileSort();
    }

    /**
     * Sorts allFiles in place by mSortOrder and then refreshes the visible list.
     */
    public void updateFileSort() {

        Arrays.sort(allFiles, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                // Names compare with String.compareTo, which is case-sensitive, so "Zoo" sorts
                // before "apple".
                if (mSortOrder==SortOrder.soNameAsc) {
                    return o1.getName().compareTo(o2.getName());
                }
                if (mSortOrder==SortOrder.soNameDesc) {
                    return o2.getName().compareTo(o1.getName());
                }
                if (mSortOrder==SortOrder.soDateAsc) {
                    return Long.valueOf(o1.lastModified()).compareTo(o2.lastModified());
                }
                if (mSortOrder==SortOrder.soDateDesc) {
                    return Long.valueOf(o2.lastModified()).compareTo(o1.lastModified());
                }
                // Cloud ranking: corporate is 0, private 1, local 2; corporate is tested first, so
                // a path under both prefixes ranks as corporate.
                int o1Corp=(mCorporateCloudFolder.length()>0 && o1.getAbsolutePath().startsWith(mCorporateCloudFolder))?1:0;
                int o1Priv=(mPrivateCloudFolder.length()>0 && o1.getAbsolutePath().startsWith(mPrivateCloudFolder))?1:0;
                int o2Corp=(mCorporateCloudFolder.length()>0 && o2.getAbsolutePath().startsWith(mCorporateCloudFolder))?1:0;
                int o2Priv=(mPrivateCloudFolder.length()>0 && o2.getAbsolutePath().startsWith(mPrivateCloudFolder))?1:0;
                // For example a corporate file (0) against a local one (2) comes first in
                // soCloudAsc and last in soCloudDesc.
                int v1=o1Corp>0?0:(o1Priv>0?1:2);
                int v2=o2Corp>0?0:(o2Priv>0?1:2);
                if (v1!=v2) {
                    if (mSortOrder==SortOrder.soCloudAsc) {
                        return Integer.valueOf(v1).compareTo(v2);
                    } else {
                        return Integer.valueOf(v2).compareTo(v1);
                    }
                }
                // Entries of equal cloud rank are always ordered by ascending name, whatever the
                // direction.
                return o1.getName().compareTo(o2.getName());
            }
        });

        keepUpdating();
    }

    /**
     * Sets updateNeeded, shows the spinner and starts a worker only when no pass is already
     * pending; while the flag is still set, further requests are absorbed by that pending pass.
     */
    public void keepUpdating() {
        synchronized (boolLock) {
            if (!updateNeeded) {
                updateNeeded = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ImageView)findViewById(R.id.searching)).setVisibility(View.VISIBLE);
                    }
                });
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        updateFileSearch();
                    }
                }).start();
            }
        }
    }

    /**
     * Runs off the UI thread; repeats while updateNeeded is set, rebuilding the filtered list from
     * allFiles on each pass.
     */
    public void updateFileSearch() {
        while (updateNeeded) {
            // The flag is cleared before scanning so a request made during the scan triggers
            // another pass.
            synchronized (boolLock) {
                updateNeeded=false;
            }
            ArrayList<SelectableFile> result = new ArrayList<SelectableFile>();
            for (File f : allFiles) {
                // Folders always pass the filter so the user can still navigate; the term "PIC"
                // matches "holiday_pic.jpg" because both sides are lowercased.
                if (mSearchTerm.length() == 0 || f.isDirectory() || f.getName().toLowerCase().contains(mSearchTerm.toLowerCase())) {
                    result.add(new SelectableFile(f.getAbsolutePath()));
                }
            }
            // New SelectableFile objects are created, so every flag starts out false.
            mListAdapter = new FileAdapter(this, result);

            // The adapter is attached and the spinner hidden on the UI thread, as views may only
            // be touched there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((ImageView)findViewById(R.id.searching)).setVisibility(View.GONE);
                    ((ListView) findViewById(R.id.list)).setAdapter(mListAdapter);
                }
            });
        }
    }

    /**
     * In select mode a tap toggles the entry; otherwise a folder opens and a file is returned,
     * ignored or opened, depending on the picker mode.
     */
    @Override
    public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
        android.widget.ListAdapter adap = (android.widget.ListAdapter) parent.getAdapter();
        SelectableFile sf = (SelectableFile)adap.getItem(position);

        if (mSelectMode) {      // this is a selection
            sf.selected=!sf.selected;
            mListAdapter.notifyDataSetChanged();
            return;
        }

        if (sf.isDirectory()) {
            openFolder(sf);
        } else {
            // Returns the absolute path in the "file" extra and clears mCurrentFolder so the next
            // picker starts at its given folder.
            if (mPickFileOnly) {
                Intent intent = new Intent(this, FileManagerActivity.class);
                intent.putExtra("file", sf.getAbsolutePath());
                setResult(Activity.RESULT_OK, intent);
                mCurrentFolder = null;
                finish();
            } else if (!mPickFolderOnly) { // not picking anything: open a viewer depending on the file type
                Intent intent2 = new Intent(Intent.ACTION_VIEW);
                try {
                    // The file is passed as a content URI from the app's FileProvider with a read
                    // grant; the MIME type is guessed from the file name alone.
                    Uri uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", sf);
                    intent2.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent2.setDataAndType(uri, URLConnection.guessContentTypeFromName(sf.getName()));
                    if (intent2.resolveActivityInfo(getPackageManager(), 0) != null) {
                        startActivity(intent2);
                    } else {
                        Toast.makeText(App.getContext(), getString(R.string.unknownFileType), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Any exception, for instance from getUriForFile when the file lies outside
                    // the provider's configured paths, shows the same unknown-type message.
                    Toast.makeText(App.getContext(), getString(R.string.unknownFileType), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Toggles select mode; entering selects the pressed entry, leaving clears all flags through
     * onCancelSelection.
     */
    @Override
    public boolean onItemLongClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
        android.widget.ListAdapter adap = (android.widget.ListAdapter) parent.getAdapter();
        SelectableFile sf = (SelectableFile)adap.getItem(position);

        // Returning true consumes the press, so no ordinary tap follows it.
        mSelectMode=!mSelectMode;
        if (mSelectMode) {      // enter selection
            sf.selected=true;
            onEnterSelection(null);
        } else {
            sf.selected=false;
            onCancelSelection(null);
        }
        return true;
    }

    /**
     * Builds each row from the file_item layout, so the base class gets resource 0 and never
     * inflates a view itself.
     */
    public class FileAdapter extends android.widget.ArrayAdapter<SelectableFile> {
        public FileAdapter(Context context, ArrayList<SelectableFile> users) {
            super(context, 0, users);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            SelectableFile file = (SelectableFile)getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.file_item, parent, false);
            }

            // Recycled rows keep their old colour, so the tint is always reset: alpha 15 red for
            // corporate, green for private, red plus green for both, transparent for neither.
            int o1Priv=(mPrivateCloudFolder.length()>0 && file.getAbsolutePath().startsWith(mPrivateCloudFolder))?1:0;
            int o1Corp=(mCorporateCloudFolder.length()>0 && file.getAbsolutePath().startsWith(mCorporateCloudFolder))?1:0;
            convertView.setBackgroundColor(o1Priv+o1Corp==0?0 : Color.argb(15,o1Corp>0?255:0,o1Priv>0?255:0,0));

            ((TextView) convertView.findViewById(R.id.name)).setText(file.getName());
            ImageView image=convertView.findViewById(R.id.image);
            // Text after the last dot, lowercased: "Photo.JPG" gives "jpg", a name without a dot
            // gives "".
            String ext = file.getName().contains(".") ? file.getName().substring(file.getName().lastIndexOf(".") + 1).toLowerCase(Locale.ROOT) : "";
            if (file.isDirectory()) {
                image.setImageResource(R.drawable.folder);
            } else if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("webp")) {
                // Missing images, or ones shorter than 67 bytes, get the generic icon for their
                // extension instead of being decoded.
                if (!file.exists() || file.length() < 67L) {
                    image.setImageResource(App.imageFromFileExt(ext));
                } else {
                    image.setImageBitmap(App.decodeFile(file.getAbsolutePath(), 80));
                }
            } else {
                image.setImageResource(App.imageFromFileExt(ext));
            }

            // Details show the modification time in the default locale format, the size for files,
            // and the cloud label ranked the same way as the sort.
            Date lm = new Date(file.lastModified());
            TextView tv=((TextView)convertView.findViewById(R.id.details));
            SimpleDateFormat smf=new SimpleDateFormat();
            if (file.isDirectory()) {
                tv.setText(smf.format(lm)+(o1Corp>0 ? ", CorpCloud" : (o1Priv>0 ? ", PrivCloud" : ", LocalOnly")));
            } else {
                tv.setText(smf.format(lm)+", "+ToastActivity.humanReadableByteCount(file.length())+(o1Corp>0 ? ", CorpCloud" : (o1Priv>0 ? ", PrivCloud" : ", LocalOnly")));
            }

            // The checkbox is only shown in select mode and mirrors the entry's flag; onSelect
            // writes changes back.
            CheckBox cb = convertView.findViewById(R.id.selected);
            cb.setVisibility(mSelectMode?View.VISIBLE:View.GONE);
            cb.setChecked(file.selected);

            // Highlighting overrides the cloud tint with a stronger blue; the first matching entry
            // ends the loop.
            if (mHightlightThis!=null && mHightlightThis.length>0) {
                for (int i=0;i<mHightlightThis.length;i++) {
                    // Because of the suffix match, an entry "b.txt" highlights both "/x/b.txt" and
                    // "/x/ab.txt".
                    if (file.getPath().equals(mHightlightThis[i])||file.getPath().endsWith(mHightlightThis[i])) {
                        convertView.setBackgroundColor(Color.argb(100, 0, 0, 255));
                        break;
                    }
                }
            }
            
            return convertView;
        }
    }

    /**
     * The checkbox's parent is the row and the row's parent the ListView, which maps the row back
     * to its adapter position.
     */
    public void onSelect(View view) {
        View v1=(View)view.getParent();
        ListView lv=(ListView)v1.getParent();
        int pos=lv.getPositionForView(v1);
        SelectableFile sf=(SelectableFile)mListAdapter.getItem(pos);
        sf.selected = ((CheckBox)view).isChecked();
    }


    /**
     * Rejects "." and any name starting with "..", plus names containing a slash, a tab, line or
     * form feed, NUL, backtick, ?, *, backslash, <, >, |, a double quote or a colon; "report:v2"
     * fails, "report v2" passes.
     */
    public static boolean isValidFilename(String s) {
        return !(s.equals(".")||s.startsWith("..")) && !s.matches(".*[/\n\r\t\0\f`?*\\<>|\":].*");
    }

    /**
     * Opens the system document picker for several files of the listed MIME families; the result
     * arrives in onActivityResult under request code 4562.
     */
    public void onImport(View view) {   // import button
        if (! pickerStarted) {
            pickerStarted=true;
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "audio/*", "application/*", "text/*", "video/*"});
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            try {
                startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 4562);
            } catch (ActivityNotFoundException ex) {
            }
        }
    }

    /**
     * Asks for a folder name and creates it in the current folder unless that name already exists.
     */
    public void onAddFolder(View view) {   // + dir button
        final android.widget.EditText input = new android.widget.EditText(this);
        input.setText(R.string.newDir);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        // A 20 dp side margin converted to pixels, e.g. 40 px at density 2.0.
        layoutParams.setMargins((int)(20 * Resources.getSystem().getDisplayMetrics().density),0,(int)(20 * Resources.getSystem().getDisplayMetrics().density),0);
        input.setLayoutParams(layoutParams);
        android.widget.RelativeLayout container = new android.widget.RelativeLayout(this);
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(rlParams);
        container.addView(input);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.createFolder)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String s = input.getText().toString();
                        // The folder is always created directly inside mCurrentFolder.
                        File dir = new File(mCurrentFolder + "/" + s);
                        if (dir.exists()) {
                            Toast.makeText(App.getContext(), getString(R.string.fileExists), Toast.LENGTH_LONG).show();
                        } else {
                            dir.mkdir();
                            openFolder(mCurrentFolder);
                        }
                    }

                });
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        alertDialogBuilder.setView(container);
        // The dialog is created before the watcher so the watcher can reach its OK button;
        // validation runs on each edit after show, so the prefilled name is not checked until the
        // first change.
        final AlertDialog alertDialog= alertDialogBuilder.create();
        android.text.TextWatcher tw=new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(android.text.Editable s) {
                String s2 = input.getText().toString();
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isValidFilename(s2));
            }
        };
        input.addTextChangedListener(tw);
        alertDialog.show();
        App.fixDlgStyle(alertDialog);
    }

    /**
     * Collects the selected entries into the clipboard for copying; with nothing selected the
     * clipboard is cleared and select mode stays on.
     */
    public void onCopy(View view) {
        mCutSelection=false;
        mSelection=new ArrayList<SelectableFile>();
        for (int i=0;i<mListAdapter.getCount();i++) {
            SelectableFile sf=(SelectableFile)mListAdapter.getItem(i);
            if (sf.selected) {
                mSelection.add(sf);
            }
        }
        if (mSelection.size()==0) {
            mSelection=null;
            return;
        }
        // Leaving select mode with a clipboard set brings up the paste bar.
        onCancelSelection(null);
    }

    /**
     * Same as onCopy, but the later paste moves the entries.
     */
    public void onCut(View view) {
        mCutSelection=true;
        mSelection=new ArrayList<SelectableFile>();
        for (int i=0;i<mListAdapter.getCount();i++) {
            SelectableFile sf=(SelectableFile)mListAdapter.getItem(i);
            if (sf.selected) {
                mSelection.add(sf);
            }
        }
        if (mSelection.size()==0) {
            mSelection=null;
            return;
        }
        onCancelSelection(null);
    }

    /**
     * Copies a file, or a folder with everything below it; returns false when reading, writing or
     * closing a single file fails.
     */
    public static boolean copyFile(File src, File dst) {

        // The folder branch returns true whatever the children's copies report.
        if (src.isDirectory()) {
            dst.mkdirs();
            for (File f : src.listFiles()) {
                copyFile(f, new File(dst.getAbsolutePath()+"/"+f.getName()));
            }
            return true;
        } else {
            BufferedInputStream bis = null;
            BufferedOutputStream bos = null;
            try {
                bis = new BufferedInputStream(new FileInputStream(src));
                // The target is overwritten, not appended to.
                bos = new BufferedOutputStream(new FileOutputStream(dst, false));
                byte[] buf = new byte[8192];
                while (true) {
                    int r = bis.read(buf);
                    if (r == -1) break;
                    bos.write(buf, 0, r);
                }
            } catch (IOException ex) {
                return false;
            } finally {
                try {
                    if (bis != null) bis.close();
                    if (bos != null) bos.close();
                } catch (IOException ex){
                    return false;   // a failed close (e.g. flushing the output) counts as a failed copy
                }
            }
            return true;
        }
    }

    /**
     * Pastes each clipboard entry into the current folder under its own name, then empties the
     * clipboard and rereads the folder.
     */
    public void onPaste(View view) {
        if (mSelection==null) {
            return;
        }

        for (File file : mSelection) {
            File newFile=new File(mCurrentFolder.getAbsolutePath()+"/"+file.getName());
            // An existing target is skipped with a message; pasting a file back into its own
            // folder always lands here, since the target is the source itself.
            if (newFile.exists()) {
                Toast.makeText(App.getContext(), getString(R.string.fileExists), Toast.LENGTH_LONG).show();
            } else {
                // Skips targets inside the source, e.g. source /a/b pasted into /a/b/c gives
                // /a/b/c/b. That path starts with /a/b/, so a folder is never copied or moved into
                // itself; a sibling such as /a/bc is not inside it.
                if (!(newFile.getAbsolutePath() + "/").startsWith(file.getAbsolutePath() + "/")) {
                    // Results of renameTo and copyFile are not checked; the reread listing shows
                    // what happened.
                    if (mCutSelection) {
                        file.renameTo(newFile);
                    } else {
                        copyFile(file, newFile);
                    }
                }
            }
        }
        onCancelPaste(null);
        openFolder(mCurrentFolder);
    }

    /**
     * Joins the selected paths with ";" into "initialPathList" for FileTransferActivity; nothing
     * selected starts nothing, and the selection is left as it is.
     */
    public void onTransfer(View view) {
        String paths="";
        for (int i=0;i<mListAdapter.getCount();i++) {
            SelectableFile sf=(SelectableFile)mListAdapter.getItem(i);
            if (sf.selected) {
                if (paths.length()>0) {
                    paths+=";";
                }
                paths += sf.getPath();
            }
        }
        if (paths.length()>0) {
            Intent intent = new Intent(this, FileTransferActivity.class);
            intent.putExtra("initialPathList",paths);
            startActivity(intent);
        }
    }

    /**
     * Selects all entries if any is unselected, otherwise clears all; with 3 of 5 selected, all 5
     * become selected.
     */
    public void onSelectAll(View view) {
        boolean doSelect=false;

        for (int i=0;i<mListAdapter.getCount();i++) {
            SelectableFile sf=(SelectableFile)mListAdapter.getItem(i);
            if (!sf.selected) {
                doSelect=true;
                break;
            }
        }
        for (int i=0;i<mListAdapter.getCount();i++) {
            SelectableFile sf=(SelectableFile)mListAdapter.getItem(i);
            sf.selected=doSelect;
        }
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Renames only the first selected entry: the outer loop finds it, the inner loop reaches the
     * same entry first and returns once its dialog is shown.
     */
    public void onRename(View view) {
        for (int i=0;i<mListAdapter.getCount();i++) {
            SelectableFile sf=(SelectableFile)mListAdapter.getItem(i);
            if (!sf.selected) {
                continue;
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.rename);
            alertDialogBuilder.setCancelable(false);

            final android.widget.EditText input = new android.widget.EditText(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins((int)(20 * Resources.getSystem().getDisplayMetrics().density),0,(int)(20 * Resources.getSystem().getDisplayMetrics().density),0);
            input.setLayoutParams(layoutParams);
            android.widget.RelativeLayout container = new android.widget.RelativeLayout(this);
            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            container.setLayoutParams(rlParams);
            container.addView(input);

            for (int j=0;j<mListAdapter.getCount();j++) {
                final SelectableFile sf2=(SelectableFile)mListAdapter.getItem(j);
                if (sf2.selected) {
                    alertDialogBuilder.setMessage(sf2.getName())
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                // OK leaves select mode and renames within the entry's own parent
                                // folder.
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    onCancelSelection(null);
                                    String s = input.getText().toString();
                                    // Pressing OK before any edit keeps the old name, so this
                                    // check makes that a no-op.
                                    if (!s.equals(sf2.getName())) {
                                        File newFile = new File(sf2.getParentFile().getPath() + "/" + s);
                                        if (newFile.exists()) {
                                            Toast.makeText(App.getContext(), getString(R.string.fileExists), Toast.LENGTH_LONG).show();
                                        } else {
                                            if (!sf2.renameTo(newFile)) {
                                                Toast.makeText(App.getContext(), "Rename failed", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                    openFolder(mCurrentFolder);
                                }
                            });
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    input.setText(sf2.getName());
                    alertDialogBuilder.setView(container);
                    final AlertDialog alertDialog = alertDialogBuilder.create();
                    // Puts the cursor after the prefilled name.
                    input.setSelection(input.getText().length());
                    android.text.TextWatcher tw = new android.text.TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(android.text.Editable s) {
                            String s2 = input.getText().toString();
                            // OK is enabled only for a changed, valid name.
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!s2.equals(sf2.getName()) && isValidFilename(s2));
                        }
                    };
                    input.addTextChangedListener(tw);
                    alertDialog.show();
                    App.fixDlgStyle(alertDialog);
                    return;
                }
            }
            return;
        }
    }

    /**
     * Deletes depth-first, because File.delete removes only empty folders.
     */
    public void RecDel(File file) {

        try {
            // If a folder cannot be listed, the exception is caught and that folder is left in
            // place.
            if(file.isDirectory()) {
                for (File f : file.listFiles()) {RecDel(f);}
            }
            file.delete();
        } catch (Exception ex) {}
    }

    /**
     * Asks once for confirmation if anything is selected; OK deletes every entry selected at that
     * moment, while Cancel keeps the selection.
     */
    public void onDelete(View view) {
        for (int i=0;i<mListAdapter.getCount();i++) {
            SelectableFile sf=(SelectableFile)mListAdapter.getItem(i);
            if (sf.selected) {
                AlertDialog ad = new AlertDialog.Builder(this)
                        .setTitle(R.string.wantToDeleteIt)
                        .setCancelable(false)

                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                for (int i=0;i<mListAdapter.getCount();i++) {
                                    SelectableFile sf=(SelectableFile)mListAdapter.getItem(i);
                                    if (!sf.selected) {
                                        continue;
                                    }
                                    RecDel(sf);
                                }
                                onCancelSelection(null);
                                openFolder(mCurrentFolder);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();

                ad.show();
                App.fixDlgStyle(ad);
                return;
            }
        }
    }

    /**
     * Shows the selection bar, hides the others, and redraws the rows so their checkboxes appear.
     */
    public void onEnterSelection(View view) {
        mSelectMode=true;
        ((LinearLayout)findViewById(R.id.selectionStuff)).setVisibility(View.VISIBLE);
        ((LinearLayout)findViewById(R.id.pasteStuff)).setVisibility(View.GONE);
        ((LinearLayout)findViewById(R.id.folderStuff)).setVisibility(View.GONE);
        ((LinearLayout)findViewById(R.id.searchStuff)).setVisibility(View.GONE);
        mListAdapter.notifyDataSetChanged();

        // In file picking the OK button lets several selected files be returned at once.
        if (mPickFileOnly) {
            ((Button) findViewById(R.id.pickOK)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restores the bars from the state: the paste bar when a clipboard exists and no search is
     * active, the folder bar when neither applies, the search bar while searching.
     */
    public void onCancelSelection(View view) {
        mSelectMode=false;
        ((LinearLayout)findViewById(R.id.selectionStuff)).setVisibility(View.GONE);
        ((LinearLayout)findViewById(R.id.pasteStuff)).setVisibility(mSearchMode||mSelection==null?View.GONE:View.VISIBLE);
        ((LinearLayout)findViewById(R.id.folderStuff)).setVisibility(mSearchMode||mSelection!=null?View.GONE:View.VISIBLE);
        ((LinearLayout)findViewById(R.id.searchStuff)).setVisibility(mSearchMode?View.VISIBLE:View.GONE);

        // Clears every flag so the next select mode starts empty.
        for (int i=0;i<mListAdapter.getCount();i++) {
            ((SelectableFile)mListAdapter.getItem(i)).selected=false;
        }
        mListAdapter.notifyDataSetChanged();

        if (mPickFileOnly) {
            ((Button) findViewById(R.id.pickOK)).setVisibility(View.GONE);
        }
    }

    /**
     * Only swaps the bars; the filter applies as soon as text is typed.
     */
    public void onSearch(View view) {
        mSearchMode=true;
        ((LinearLayout)findViewById(R.id.folderStuff)).setVisibility(View.GONE);
        ((LinearLayout)findViewById(R.id.searchStuff)).setVisibility(View.VISIBLE);
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Resets the term, text field and recursive box, then rereads the folder non-recursively;
     * clearing the text field also fires the search watcher.
     */
    public void onCancelSearch(View view) {
        mSearchMode=false;
        mSearchTerm ="";
        ((android.widget.EditText)findViewById(R.id.search)).setText("");
        mRecursive=false;
        android.widget.CheckBox cb = (android.widget.CheckBox)findViewById(R.id.recursive);
        cb.setChecked(false);

        ((LinearLayout)findViewById(R.id.folderStuff)).setVisibility(View.VISIBLE);
        ((LinearLayout)findViewById(R.id.searchStuff)).setVisibility(View.GONE);

        openFolder(mCurrentFolder);

        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Drops the clipboard and brings back the folder bar.
     */
    public void onCancelPaste(View view) {
        mSelection=null;
        ((LinearLayout)findViewById(R.id.folderStuff)).setVisibility(View.VISIBLE);
        ((LinearLayout)findViewById(R.id.pasteStuff)).setVisibility(View.GONE);
    }

    /**
     * Returns the picker result and closes; in plain mode no result is set.
     */
    public void onOK(View view) {
        Intent intent = new Intent(this, FileManagerActivity.class);

        if (mPickFolderOnly) {
            if (mCurrentFolder != null) {
                intent.putExtra("folder", mCurrentFolder.getAbsolutePath());
                setResult(Activity.RESULT_OK, intent);
            }
        } else if (mPickFileOnly) {
            // Selected absolute paths are joined with ";"; with none selected the screen stays
            // open.
            String picked = "";
            for (int i = 0; i < mListAdapter.getCount(); i++) {
                SelectableFile sf = (SelectableFile) mListAdapter.getItem(i);
                if (sf.selected) {
                    if (picked.length() > 0) {
                        picked += ";";
                    }
                    picked += sf.getAbsolutePath();
                }
            }
            if (picked.length() == 0) {
                return;
            }

            intent.putExtra("file", picked);
            setResult(Activity.RESULT_OK, intent);
        }
        // Cleared so the next start begins at its given folder.
        mCurrentFolder = null;
        finish();
    }

    /**
     * Stores the order, marks the active column with an arrow and black text while the others get
     * no arrow and grey text, then re-sorts.
     */
    public void onSort(SortOrder so) {
        if (mRecursive) {
            ((ImageView)findViewById(R.id.searching)).setVisibility(View.VISIBLE);
        }
        mSortOrder=so;
        ((ImageView)findViewById(R.id.orderName)).setImageResource(mSortOrder==SortOrder.soNameAsc?R.drawable.sort_asc : (mSortOrder==SortOrder.soNameDesc?R.drawable.sort_desc : android.R.color.transparent));
        ((TextView)findViewById(R.id.headName)).setTextColor(mSortOrder==SortOrder.soNameAsc || mSortOrder==SortOrder.soNameDesc? Color.BLACK : 0xff555555);
        ((ImageView)findViewById(R.id.orderCloud)).setImageResource(mSortOrder==SortOrder.soCloudAsc?R.drawable.sort_asc : (mSortOrder==SortOrder.soCloudDesc?R.drawable.sort_desc : android.R.color.transparent));
        ((TextView)findViewById(R.id.headCloud)).setTextColor(mSortOrder==SortOrder.soCloudAsc || mSortOrder==SortOrder.soCloudDesc? Color.BLACK : 0xff555555);
        ((ImageView)findViewById(R.id.orderDate)).setImageResource(mSortOrder==SortOrder.soDateAsc?R.drawable.sort_asc : (mSortOrder==SortOrder.soDateDesc?R.drawable.sort_desc : android.R.color.transparent));
        ((TextView)findViewById(R.id.headDate)).setTextColor(mSortOrder==SortOrder.soDateAsc || mSortOrder==SortOrder.soDateDesc? Color.BLACK : 0xff555555);
        updateFileSort();
    }

    /**
     * Starts ascending and flips to descending when already ascending.
     */
    public void onSortName(View view) {
        if (mSortOrder==SortOrder.soNameAsc) {
            onSort(SortOrder.soNameDesc);
        } else {
            onSort(SortOrder.soNameAsc);
        }
    }

    /**
     * Same toggle as the name column.
     */
    public void onSortCloud(View view) {
        if (mSortOrder==SortOrder.soCloudAsc) {
            onSort(SortOrder.soCloudDesc);
        } else {
            onSort(SortOrder.soCloudAsc);
        }
    }

    /**
     * Starts newest-first and flips to oldest-first when already newest-first.
     */
    public void onSortDate(View view) {
        if (mSortOrder==SortOrder.soDateDesc) {
            onSort(SortOrder.soDateAsc);
        } else {
            onSort(SortOrder.soDateDesc);
        }
    }

    /**
     * Goes up one level unless already in App.mDownloadFolder; at the root getParentFile gives
     * null, which openFolder ignores.
     */
    public void onFolderUp(View view) {
        try {
            if (!mCurrentFolder.getAbsolutePath().equals(App.mDownloadFolder)) {
                openFolder(mCurrentFolder.getParentFile());
            }
        } catch (Exception ex){}
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Only the first key event counts, not auto-repeats; back leaves select mode first, then
        // search mode, then climbs folders.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (mSelectMode) {
                onCancelSelection(null);
                return true;
            } else if (mSearchMode) {
                onCancelSearch(null);
                return true;
            }
            try {
                // Climbs while below the start folder and not at "/"; e.g. start /sdcard/Download
                // and current /sdcard/Download/pics goes up to the start.
                if (!mCurrentFolder.getAbsolutePath().equals(mStartFolder.getAbsolutePath()) && !mCurrentFolder.getAbsolutePath().equals("/") && mCurrentFolder.getAbsolutePath().contains(mStartFolder.getAbsolutePath())) {
                    openFolder(mCurrentFolder.getParentFile());
                    return true;
                }
            } catch (Exception ex){}
            // Otherwise the default handling closes the screen, with the folder cleared for the
            // next start.
            mCurrentFolder = null;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            try {
                // Climbs while the path is longer than the start path, e.g. 22 characters against
                // 17.
                if (mCurrentFolder.getAbsolutePath().length() > mStartFolder.getAbsolutePath().length()) {
                    openFolder(mCurrentFolder.getParentFile());
                } else {
                    mCurrentFolder = null;
                    finish();
                    if (!mPickFileOnly && !mPickFolderOnly) {   // if not picking a folder or file then go to the function choice
                        Intent intent = new Intent(this, FunctionChoiceActivity.class);
                        // Brings an existing FunctionChoiceActivity to the front instead of
                        // stacking a new one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                }
            } catch (Exception ex){
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Copies the files chosen in the import picker into the current folder.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode != 4562) {
            super.onActivityResult(requestCode, resultCode, resultData);
            return;
        }
        if (resultCode == Activity.RESULT_OK && resultData != null) {
            List<Uri> uris = new ArrayList<Uri>();
            // One file arrives in getData, several in the ClipData.
            Uri uri = resultData.getData();
            if (uri == null) {  // multiple files
                ClipData clipData = resultData.getClipData();
                if (clipData != null) {
                    for (int n = 0; n < clipData.getItemCount(); ++n) {
                        uris.add(clipData.getItemAt(n).getUri());
                    }
                }
            } else {
                uris.add(uri);
            }

            try {
                ContentResolver resolver = getContentResolver();
                // Only the read grant from the result is kept for the persistable permission; a
                // refusal is logged and the import carries on.
                int takeFlags = resultData.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
                for (int n = 0; n < uris.size(); ++n) {
                    resolver.takePersistableUriPermission(uris.get(n), takeFlags);
                }
            } catch (SecurityException ex) {
                ex.printStackTrace();
            }

            for (int n = 0; n < uris.size(); ++n) {
                Uri inUri = uris.get(n);
                try {
                    String fn=null;
                    // The provider's display name becomes the local file name.
                    Cursor cursor = getContentResolver().query(inUri, null, null, null, null);
                    if (cursor!=null) {
                        cursor.moveToFirst();
                        fn = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        cursor.close();
                    }
                    if (fn!=null) {
                        fn = new File(fn).getName();   // keep only the name, so the file stays in the current folder
                    }
                    File outFile=new File(mCurrentFolder.getAbsolutePath() + "/" + fn);
                    // An existing name is skipped with a message, so nothing is overwritten.
                    if (outFile.exists()) {
                        Toast.makeText(App.getContext(), getString(R.string.fileExists), Toast.LENGTH_LONG).show();
                        continue;
                    }
                    // try-with-resources closes both streams even when the copy fails; a failing
                    // file is logged and the loop moves on.
                    try (FileOutputStream out = new FileOutputStream(outFile);
                         InputStream in = getContentResolver().openInputStream(inUri)) {
                        byte[] buf = new byte[16*1024];
                        while (true) {
                            int lng = in.read(buf);
                            if (lng == -1) break;
                            out.write(buf, 0, lng);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Reread so the imported files show up.
            openFolder(mCurrentFolder);
        }
        // Re-enables the import button for this request code, whatever the result.
        pickerStarted=false;
    }


}
