/*
 * Builds CFSEntry trees for a local sync folder and for its cloud copy, stores the cloud tree as
 * one binary record per directory, and reconciles the two trees. GetLocalDirs scans the disk.
 * GetCloudDirs rebuilds the cloud tree from records kept in the cloud or in shared preferences.
 * PreSync sets each entry's state and asks about conflicts, and DoSync performs downloads and
 * then, under the write lock, uploads and deletions. A lock file in the cloud carries the device
 * id, a lock flag and the time the records were last uploaded, and static fields share lock
 * ownership, that time and the conflict choices across calls.
 */
package com.misatix.android.get2clouds;

import android.app.Dialog;
import android.os.StatFs;
import android.provider.Settings;

import java.io.File;
import java.io.FileFilter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Holds only static methods and static state plus the nested estimator, so callers use it without
 * an instance.
 */
public class CloudFS
{
    /**
     * Totals the transfers still pending in a local tree by reading each entry's state, and
     * estimates a duration in seconds from two fixed speeds.
     */
    public static class ProgressEstimator {
        public long    remainingUpBytes, remainingDownBytes, remainingTime, allBytes;
        public int     remainingUploads, remainingDownloads, remainingConflicts;
        /**
         * The speeds are divisors in whole bytes per second: a 1 MiB download adds 1048576 / 16384
         * = 64 seconds, while the same file uploaded at 2048 B/s adds 512 seconds.
         */
        public long    effectiveDownloadSpeed = 1024 * 16; // in byte/s
        public long    effectiveUploadSpeed = 1024 * 2; // in byte/s

        /**
         * Adds to the totals without clearing them, so calculateRemainingEffort is the entry point
         * for a fresh count. The node passed in is counted only by its own upload or download
         * state, without bytes. Directory children recurse and are counted the same way. File
         * children add their size and time by state, conflicts are only counted, and every file
         * adds to allBytes whatever its state.
         */
        public final void addRemainingEffort(CFSEntry entry) {
            if (entry.state == CFSEntry.State.NeedsUpload) {
                remainingUploads++;
            } else if (entry.state == CFSEntry.State.NeedsDownload) {
                remainingDownloads++;
            }

            for (CFSEntry temp : entry.children.values()) {
                if (temp.isDirectory()) {
                    addRemainingEffort(temp);
                } else {
                    if (temp.state == CFSEntry.State.NeedsUpload) {
                        remainingUploads++;
                        remainingUpBytes += temp.uncompsize;
                        // Integer division drops the remainder: a 10000-byte upload adds 10000 /
                        // 2048 = 4 seconds, and any file smaller than the speed adds nothing.
                        remainingTime += temp.uncompsize / effectiveUploadSpeed;
                    } else if (temp.state == CFSEntry.State.NeedsDownload) {
                        remainingDownloads++;
                        remainingDownBytes += temp.uncompsize;
                        remainingTime += temp.uncompsize / effectiveDownloadSpeed;
                    } else if (temp.state == CFSEntry.State.Conflict) {
                        remainingConflicts++;
                    }
                }
                // allBytes covers every file in the tree, up to date or not; Sync2017 compares it
                // with the 2 GiB limit.
                if (!temp.isDirectory()) {
                    allBytes += temp.uncompsize;
                }
            }
        }

        /**
         * Clears the seven totals but keeps the two speeds, then walks the tree, so repeated calls
         * on one estimator give the same numbers for the same tree.
         */
        public void calculateRemainingEffort(CFSEntry entry) {
            remainingUploads = 0;
            remainingDownloads = 0;
            remainingConflicts = 0;
            remainingUpBytes = 0;
            remainingDownBytes = 0;
            remainingTime = 0;
            allBytes = 0;
            addRemainingEffort(entry);
        }

        /**
         * Sync2017 uses this sum both as the remaining and as the total effort of the transfer
         * progress bar.
         */
        public long remainingBytes() { return remainingUpBytes + remainingDownBytes; }
    }

    /**
     * Seconds value taken from the <tcd> tag of the lock file, or set after a successful upload of
     * the directory records; Sync2017 treats zero as unknown and reads the cloud tree afresh.
     */
    public static long mTimestampCloudDirsWrittenToCloud;
    /**
     * True once this process wrote the lock file with its lock flag set; ReleaseGlobalCloudLock
     * clears it, and GetGlobalCloudLock skips the lock round trip while it is set.
     */
    public static boolean mI_do_have_the_write_lock = false;
    /**
     * Written by the dialog thread that GetGlobalLock starts and read by its polling loop, which
     * is why the two flags are volatile.
     */
    public static volatile boolean mProgressCanceledByUser = false;
    public static volatile boolean mIgnoreWriteLockButtonPushed = false;
    /**
     * Set by the non-interactive PreSync pass when a conflict would need keep-both or delete, and
     * read by Sync2017 to choose which options the overall dialog shows.
     */
    public static boolean offerKeepBoth;
    public static boolean offerKeepNone;
    /**
     * Overall conflict choice after Sync2017 renumbers it: 1 delete, 2 keep latest, 3 keep both, 4
     * ask for each; PreSync maps it to per-entry decisions, and any other value falls to each
     * switch's default.
     */
    public static int overallDecision;

    /**
     * Sizes the buffer exactly before filling it: for two records of 100 and 300 bytes the length
     * is 8 + 2·37 + 400 = 482. Since 33 bytes per name are reserved, each name must encode to 33
     * UTF-8 bytes for the layout to line up with what ReadCloudDirsFromSettings expects. Returns 0
     * on every path that completes.
     */
    public static int WriteCloudDirsToSettings
    (
        int id,
        ArrayList<CloudDirEntry> dirs
    )
    {
        // de-serialization follows in ReadCloudDirsFromSettings()
        // header: time stamp + count; per entry: 33-byte name + 4-byte length + data
        int serialization_length = 8 + 37 * dirs.size();
        for (CloudDirEntry e : dirs) {
            serialization_length += e.buf.length;
        }

        ByteBuffer buf = ByteBuffer.allocate(serialization_length);
        // The reader sets the same little-endian order before decoding, so the two must stay in
        // step.
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // buf position is zero
        buf.putInt((int) (System.currentTimeMillis() / 1000
                + App.mDiffNosServerTimeVsLocalTime)); // time stamp in seconds
        // buf position is 4
        buf.putInt(dirs.size());
        // buf position is 8

        for (CloudDirEntry e : dirs) {
            buf.put(e.name.getBytes(StandardCharsets.UTF_8));
            // The length prefix lets the reader size each record's data without scanning.
            buf.putInt(e.buf.length);
            buf.put(e.buf);
        }

        // Picks the storage key: only a negative id whose syncPurpose is "corp" uses the "cdentc"
        // prefix, so id -2 gives "cdentc-2" and id 3 gives "cdent3"; ReadCloudDirsFromSettings and
        // DeleteCloudDirsFromRegistry apply the same rule.
        String syncPurpose = FileTransferActivity.getSharedPreferencesString("syncPurpose" + id);
        if (id >= 0 || !syncPurpose.equals("corp")) {
            FileTransferActivity.putSharedPreferences("cdent" + id, buf.array());
        } else {
            FileTransferActivity.putSharedPreferences("cdentc"+id, buf.array()); // separate key for corporate sync
        }

        return 0;
    }

    /**
     * Decodes the layout written by WriteCloudDirsToSettings and appends the records to dirs,
     * which is not cleared, so the returned size includes entries the caller already put there; 0
     * means nothing was stored under the key.
     */
    public static int ReadCloudDirsFromSettings(
            int    id,
            ArrayList<CloudDirEntry> dirs,
            Integer timestamp
    )
    {
        byte[] buf;
        String syncPurpose = FileTransferActivity.getSharedPreferencesString("syncPurpose" + id);

        if (id >= 0 || !syncPurpose.equals("corp")) {
            buf = FileTransferActivity.getSharedPreferences("cdent" + id);
        } else {
            buf = FileTransferActivity.getSharedPreferences("cdentc"+id); // separate key for corporate sync
        }
        if (null == buf) { return 0; }

        ByteBuffer bb = ByteBuffer.wrap(buf);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.getInt(); // time stamp, not used here
        // The count drives the loop; a count larger than the stored records makes the ByteBuffer
        // reads throw BufferUnderflowException.
        int entries = bb.getInt();

        for (int i=0;i<entries;i++) {
            CloudDirEntry ce = new CloudDirEntry();
            byte[] b1 = new byte[33];
            bb.get(b1);
            // The name keeps all 33 bytes because GetCloudDirsRec compares it with equals against
            // a freshly computed hash name.
            ce.name = new String(b1, StandardCharsets.UTF_8);
            int len = bb.getInt();
            ce.buf = new byte[len];
            bb.get(ce.buf);
            dirs.add(ce);
        }
        return dirs.size();
    }

    /**
     * Removes the same key that WriteCloudDirsToSettings chose, but takes syncPurpose from the
     * caller instead of reading it.
     */
    public static int DeleteCloudDirsFromRegistry(int id, String syncPurpose) {
        if (id >= 0 || !syncPurpose.equals("corp")) {
            FileTransferActivity.removeSharedPreferences("cdent" + id);
        } else {
            FileTransferActivity.removeSharedPreferences("cdentc"+id);
        }
        return 0;
    }

    /**
     * Walks a relative path one component at a time: "a/b/c" looks up "a", recurses with "b/c",
     * then looks up "c". A separator at index 0 is not treated as one, so "/a" is looked up as the
     * single name "/a"; a missing intermediate directory gives null.
     */
    public static CFSEntry FindEntryByPath(String path, CFSEntry currentDir) {
        if (path.indexOf('/') > 0) {
            String t = path.substring(0, path.indexOf('/'));
            CFSEntry newDir = currentDir.children.get(t);
            path = path.substring(path.indexOf('/') + 1);
            if (newDir == null) {
                return null; //path not existing
            }
            return FindEntryByPath(path, newDir);
        } else {
            return currentDir.children.get(path);
        }
    }

    /**
     * Requires the global write lock and returns false without writing if it cannot be taken.
     * Unlike the settings layout, the data carries no time stamp; the one computed below is kept
     * only in mTimestampCloudDirsWrittenToCloud.
     */
    public static boolean WriteCloudDirsToCloud(int id, ArrayList<CloudDirEntry> dirs)
    {
        if (!GetGlobalCloudLock(id)) { return false; }

        // header: count; per entry: 66-byte UTF-16 name + 4-byte length + data
        int serialization_length = 4 + 70 * dirs.size();
        for (CloudDirEntry e : dirs) {
            serialization_length += e.buf.length;
        }

        ByteBuffer buf = ByteBuffer.allocate(serialization_length);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // buf position is zero
        int timestamp = (int) (System.currentTimeMillis() / 1000
                + App.mDiffNosServerTimeVsLocalTime);   // time stamp in seconds
        buf.putInt(dirs.size());
        // buf position is 4

        for (CloudDirEntry e : dirs) {
            // A name of 33 characters encodes to exactly the 66 bytes the reader takes per name.
            buf.put(e.name.getBytes(StandardCharsets.UTF_16LE));
            buf.putInt(e.buf.length);
            buf.put(e.buf);
        }

        CloudFileManagerActivity.mSyncStatus = CloudFileManagerActivity.SyncStatus.UPLOADING;
        CloudFileManagerActivity.mCurrentFilename = "";
        // Uploads the buffer under a fixed cloud file name shared with ReadCloudDirsFromCloud; a
        // positive return value counts as success.
        boolean ret = (new FileTransfer(id)).WriteFileToCloud(
                "0E762494212468AF27893487423923DC", buf.array(), null) > 0;

        // Only a successful upload moves the timestamp, which the next lock-file write publishes
        // in <tcd> so other devices see that the records changed.
        if (ret) { mTimestampCloudDirsWrittenToCloud = timestamp; }

        return ret;
    }

    /**
     * Downloads the records written by WriteCloudDirsToCloud and appends them to dirs. Returns a
     * flag, not a count: 1 when dirs holds at least one record, 0 for a missing or empty file,
     * leaving GetCloudDirs to check App.mFiletransferErrCode to tell a failure from an empty
     * cloud.
     */
    public static int ReadCloudDirsFromCloud(int id, ArrayList<CloudDirEntry> dirs)
    {
        CloudFileManagerActivity.mSyncStatus = CloudFileManagerActivity.SyncStatus.DOWNLOADING;
        CloudFileManagerActivity.mCurrentFilename = "";

        byte[] buf = null;
        buf = (new FileTransfer(id)).ReadFileFromCloud(
                "0E762494212468AF27893487423923DC", null);

        if (null == buf || 0 == buf.length) {
            return 0;
        }

        ByteBuffer bb = ByteBuffer.wrap(buf);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        long entries = bb.getInt();
        for (int i=0; i<entries; i++) {
            CloudDirEntry ce = new CloudDirEntry();
            byte[] b1 = new byte[66];
            bb.get(b1);
            ce.name = new String(b1, StandardCharsets.UTF_16LE);
            int len = bb.getInt();
            // Records with no data are dropped, so GetCloudDirsRec finds nothing for that
            // directory and returns null for it.
            if (0 != len) {
                ce.buf = new byte[len];
                bb.get(ce.buf);
                dirs.add(ce);
            }
        }
        return dirs.size()>0?1:0;
    }

    // upper-case MD5 of salt + path, optionally with a leading "/"
    public static String GetFilenameHash(String path, boolean inBackground) {
        // With inBackground true the result is "/" plus the hash; GetCloudDirsRec compares names
        // in that form, and DeleteFileFromCloud and RenameFileInCloud strip the first character
        // before calling FileTransfer.
        String hash = (inBackground ? "/" : "") + FileTransferActivity.md5
                (("FILENAME_HASH_SALT_PLACEHOLDER" + path).getBytes
                        (StandardCharsets.UTF_8)).toUpperCase();
        return hash;
    }

    /**
     * Scans a local folder into a CFSEntry tree, recursing into subdirectories and skipping hidden
     * or unreadable entries. The first argument is the absolute folder, the second the path
     * relative to the sync root that children extend. The node returned is named "." with the
     * relative path; when called for a subdirectory, the caller then sets that node's name and
     * path.
     */
    public static CFSEntry GetLocalDirs
            (
                    String localComputerSyncFolder,
                    String local_sync_dir_path_relative, boolean recursive
            ) {
        XMPPTransfer.writeCloudTransferToLogFile("GetLocalDirs("
                + localComputerSyncFolder + ", ...)");

        // Folder paths of 260 characters or more, or empty ones, give a directory node with no
        // children.
        final int MAX_PATH = 260;

        CFSEntry cl = new CFSEntry();
        // Bit 0x10 marks directories and 128 (0x80) files; GetCloudDirsRec and PutCloudDirsRec
        // test these bits.
        cl.attributes = 16; // directory
        cl.name = ".";   // same string as in cloud
        cl.path = local_sync_dir_path_relative;
        // A root given as "/" becomes empty here so a child named docs gets "/docs" instead of
        // "//docs"; the node itself keeps "/" as its path.
        if (1 == local_sync_dir_path_relative.length()) {
            local_sync_dir_path_relative = ""; // children of the root get "/name"
        }
        cl.compsize = 0;
        cl.uncompsize = 0;
        cl.modified = false;
        cl.parent = null;
        cl.children = new HashMap<>();

        if (localComputerSyncFolder.length() > 0 && localComputerSyncFolder.length()<MAX_PATH) {
            File dir = new File(localComputerSyncFolder);
            // listFiles returns null when the path cannot be listed as a directory, and the null
            // check below turns that into a node without children.
            File[] entries = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File f) {
                    if (f.isHidden() || !f.canRead()) {
                        return false; // do not read hidden files or files without read permission
                    } else {
                        return true;
                    }
                }

            });
            if (entries != null) {
                for (File ent : entries) {
                    CFSEntry child;
                    if (ent.isDirectory()) {
                        // The subtree comes back named "."; the lines below give it ent's name and
                        // the same relative path it was built with.
                        child = GetLocalDirs
                                (
                                        localComputerSyncFolder + "/" + ent.getName(),
                                        local_sync_dir_path_relative + "/" + ent.getName(),
                                        true
                                );
                    } else {
                        child = new CFSEntry();
                        child.attributes = 128; // file
                        child.compsize = 0;
                        child.modified = false;
                    }
                    if (child != null) {
                        child.name = ent.getName();
                        child.path = local_sync_dir_path_relative + "/" + child.name;
                        child.uncompsize = ent.length();
                        // Local entries count as fully transferred, a flag PreSync reads when
                        // choosing uploads. Both time stamps start as the file's modification time
                        // in whole seconds.
                        child.transfer_finished = true;

                        // For consistency, always store unix time stamps in the objects:
                        child.systemTimestamp = (int) (ent.lastModified() / 1000); // in
                                                                                // seconds
                        child.timestamp = child.systemTimestamp;
                        child.parent = cl;
                        cl.children.put(child.name, child);
                    }
                }
            }
        }
        return cl;
    }

    /**
     * Rebuilds the cloud subtree for one relative path from the record whose name equals the hash
     * of that path, recursing for subdirectories. A record is a 4-byte directory time stamp
     * followed by 296-byte entries. Returns null when the record is missing or empty, and the
     * caller then leaves that directory out. Each file's compressed size is added to
     * FileTransfer.mAllCompsizeInCloud, which GetCloudDirs resets first.
     */
    public static CFSEntry GetCloudDirsRec
            (
                    String local_sync_dir_path_relative,
                    ArrayList<CloudDirEntry> dirs
            ) {
        String searchname = GetFilenameHash(local_sync_dir_path_relative, true);

        ByteBuffer bb = null;
        for (CloudDirEntry e : dirs) {
            if (e.name.equals(searchname)) {
                bb = ByteBuffer.wrap(e.buf);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                break;
            }
        }
        if (null == bb || !bb.hasRemaining()) {
            return null;
        }

        CFSEntry cl = new CFSEntry();
        cl.attributes = 16; // directory

        // The node name is the last path component: "/docs/a" gives "a", while "/" (whose slash is
        // its last character) and a path without any slash give ".".
        int a = local_sync_dir_path_relative.lastIndexOf("/");
        if (a < 0) {
            cl.name = ".";
        } else if (a < local_sync_dir_path_relative.length() - 1) {
            cl.name = local_sync_dir_path_relative.substring(a + 1);
        } else {
            cl.name = ".";
        }
        cl.path = local_sync_dir_path_relative;
        cl.modified = false;
        cl.transfer_finished = true;
        cl.parent = null;
        // The record's first int is the directory's own time stamp.
        if (bb.capacity() >= 4) { cl.timestamp = bb.getInt(); }
        cl.children = new HashMap<>();

        // each record is 296 bytes
        for (int i=0; i < (bb.capacity() - 4) / 296; i++) {

            // The loop runs (capacity − 4) / 296 times, so a record of 4 + 2·296 = 596 bytes
            // yields two entries and a trailing partial entry is ignored. Per entry: attributes, 4
            // skipped bytes, uncompressed and compressed size, finished flag, 260-byte name, 3
            // skipped bytes, time stamp and system time stamp, matching PutCloudDirsRec.
            int attr = bb.getInt();
            bb.getInt(); // unused
            long ucom = bb.getLong();
            long com  = bb.getLong();
            boolean transfer_finished  = (0 != bb.get());
            byte[] b2 = new byte[260];
            bb.get(b2);
            String st = new String(b2, StandardCharsets.UTF_8);
            // Names are zero-padded to 260 bytes, so the text is cut at the first NUL.
            a = st.indexOf(0);
            if (a >= 0) {
                st = st.substring(0, a);
            }

            bb.get();
            bb.get();
            bb.get(); // unused

            int timestamp = bb.getInt();

            int systemTimestamp = bb.getInt();

            // The test comes after all 296 bytes are read, so skipping an entry leaves the buffer
            // positioned at the next one.
            if (!isPlainName(st)) {
                continue; // names must be single path components
            }

            CFSEntry child; // Subdir or file
            // For the root the prefix is dropped, so child "docs" of "/" is looked up as "/docs",
            // not "//docs".
            if (0 != (attr & 0x10)) { // it's a directory
                child = GetCloudDirsRec
                        (
                                (local_sync_dir_path_relative.length() > 1 ? local_sync_dir_path_relative : "") + "/" + st,
                                dirs
                        );
            } else { // it's a file
                child = new CFSEntry();
                child.attributes = attr;
                child.compsize = com;
                child.uncompsize = ucom;
                child.transfer_finished = transfer_finished;
                child.timestamp = timestamp;
                child.systemTimestamp = systemTimestamp;
                child.name = st;
                // Only files add to the total; directories contribute through the files in their
                // own records.
                FileTransfer.mAllCompsizeInCloud += com;
            }
            if (child != null) {
                child.parent = cl;
                // Same rule as the lookup path: the root's children get "/name", deeper ones
                // "parent/name".
                child.path = (cl.path.length() > 1 ? cl.path : "")
                        + "/" + child.name;
                cl.children.put(child.name, child);
            }
        }
        return cl;
    }

    /**
     * Accepts single path components only: "notes.txt" passes, while "", ".", ".." and "a/b" fail.
     */
    private static boolean isPlainName(String name) {
        return !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0;
    }

    /**
     * Returns an empty root marked modified and unfinished, so IsModified reports true and the
     * next push writes its record. It also removes the stored "cdent"+id record, but not the
     * "cdentc" key used for negative corporate ids.
     */
    public static CFSEntry CreateRootDir(int id) {
        CFSEntry root = new CFSEntry();
        root.attributes = 16; // directory
        root.name = "/";
        root.path = "/";
        root.modified = true;
        root.transfer_finished = false;
        root.parent = null;
        root.compsize = 0;
        root.uncompsize = 0;
        root.timestamp = 0;
        root.children = new HashMap<>();
        FileTransferActivity.removeSharedPreferences("cdent" + id);
        return root;
    }

    /**
     * Loads the serialized records from shared preferences in corporate mode, otherwise from the
     * cloud, then rebuilds the tree. When nothing is found an empty root is returned, except that
     * a cloud read failing with App.mFiletransferErrCode set gives null. A non-empty record set
     * still gives null when none of its records matches the requested path.
     */
    public static CFSEntry GetCloudDirs
            (
                    int id,
                    String local_sync_dir_path_relative,
                    boolean is_corporate, Integer timestamp
            )
    {
        XMPPTransfer.writeCloudTransferToLogFile("GetCloudDirs("+id+", ..., "
                + is_corporate+", ...)");

        ArrayList<CloudDirEntry> dirs = new ArrayList<>();

        if (is_corporate) {
            if (0 == ReadCloudDirsFromSettings(id, dirs, timestamp)) {
                return CreateRootDir(id);
            }
        } else {
            if (0 == ReadCloudDirsFromCloud(id, dirs)) {
                if (0 != App.mFiletransferErrCode) {
                    return null;
                }
                return CreateRootDir(id);
            }
        }

        // Reset here because GetCloudDirsRec only adds to this total.
        FileTransfer.mAllCompsizeInCloud = 0;
        return GetCloudDirsRec(local_sync_dir_path_relative, dirs);
    }

    /**
     * Reports true when this node or any directory below it has its modified flag set; the flags
     * of files are not checked.
     */
    public static boolean IsModified(CFSEntry cl) {
        if (cl.modified) { return true; }

        for (CFSEntry temp : cl.children.values()) {
            if (temp.isDirectory()) {
                if (IsModified(temp)) { return true; }
            }
        }

        return false;
    }

    /**
     * Serializes a subtree into one CloudDirEntry per directory, children before their parent.
     * Returns false only for a null node, which also stops the walk. With pushToCloud set, each
     * serialized directory is marked unmodified and finished, so a caller must test IsModified
     * before this call.
     */
    public static boolean PutCloudDirsRec
    (
        CFSEntry dir,
        boolean pushToCloud,
        ArrayList <CloudDirEntry> cloudDirEntries
    )
    {
        if (null == dir) { return false; }

        for (CFSEntry temp : dir.children.values()) {
            if (temp.isDirectory()) {
                if (!PutCloudDirsRec(temp, pushToCloud, cloudDirEntries)) {
                    return false;
                }
            }
        }

		// One 4-byte time stamp plus 296 bytes per child: three children give 4 + 888 = 892 bytes.
		ByteBuffer bb = ByteBuffer.allocate(4 + dir.children.size()*296);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(dir.timestamp);
        for (CFSEntry temp : dir.children.values()) {
            bb.putInt(temp.attributes);
            bb.putInt(0); // empty
            bb.putLong(temp.uncompsize);
            bb.putLong(temp.compsize);
            bb.put((byte) (temp.transfer_finished ? 1 : 0));
            // The name is zero-padded to 260 bytes, so names must encode to at most 260 UTF-8
            // bytes; a longer one makes the padding size negative and throws.
            byte[] name = temp.name.getBytes(StandardCharsets.UTF_8);
            bb.put(name);
            bb.put(new byte[260 - name.length]);
            bb.put((byte) 0); // empty
            bb.put((byte) 0); // empty
            bb.put((byte) 0); // empty
            bb.putInt(temp.timestamp); // temp.timestamp is in seconds!
            bb.putInt(temp.systemTimestamp);

            // Only entries with the 0x80 file bit add to the cloud size total that PutCloudDirs
            // resets.
            if (0 != (temp.attributes & 0x80)) { // file
                FileTransfer.mAllCompsizeInCloud += temp.compsize;
            }
        }
		// Keyed by the hash of the directory path, the same name GetCloudDirsRec searches for, so
		// the record is found again only under an unchanged path.
		String searchname = GetFilenameHash(dir.path, true);

        if (pushToCloud) { // reset dir.modified only when pushing to the cloud
            dir.modified = false;
            dir.transfer_finished = true;
        }

        CloudDirEntry cde = new CloudDirEntry();
        cde.name = searchname;
        cde.buf = bb.array();

        cloudDirEntries.add(cde);

        return true;
    }

    /**
     * Serializes the whole tree and stores it in shared preferences when pushToCloud is false, or
     * uploads it when true. IsModified runs before PutCloudDirsRec because that call clears the
     * modified flags on a push; called afterwards it would report nothing to upload. An unmodified
     * tree is not uploaded and the method still returns true.
     */
    public static boolean PutCloudDirs(int id, CFSEntry head, boolean pushToCloud)
    {
        XMPPTransfer.writeCloudTransferToLogFile("PutCloudDirs("+id+", ..., "
                +pushToCloud+")");

        if (null == head) { return false; }

        ArrayList<CloudDirEntry> cloudDirEntries = new ArrayList<>();

        boolean reallyPush = true;

        if (pushToCloud) {
            reallyPush = IsModified(head);
        }

        FileTransfer.mAllCompsizeInCloud = 0;
        PutCloudDirsRec(head, pushToCloud, cloudDirEntries);

        boolean ret = true;

        // The local save path reports success regardless of the preferences write.
        if (!pushToCloud) {
            WriteCloudDirsToSettings(id, cloudDirEntries);
        } else {
            if (reallyPush) {
                ret = WriteCloudDirsToCloud(id, cloudDirEntries);
            }
        }

        cloudDirEntries.clear();

        return ret;
    }

    /**
     * Follows parent links to the top; DoSync uses it to save the whole tree after each transfer.
     */
    public static CFSEntry GetRoot(CFSEntry dir) {
        while (dir.parent != null) { dir = dir.parent; }
        return dir;
    }

    /**
     * Deletes one cloud object whose name is filenameSrc in the "/"+hash form, first character cut
     * off; filenameDest only feeds the status text. For some provider codes a failed call still
     * counts as success when the last status code says the object was absent: 404 for codes 1, 2,
     * 3, 4, 7 and 10, and 404 or 409 for code 6. A negative id uses provider code 8, which has no
     * such exception.
     */
    public static boolean DeleteFileFromCloud(int id, String filenameSrc, String filenameDest)
    {
        CloudFileManagerActivity.mSyncStatus =
                CloudFileManagerActivity.SyncStatus.DELETING;
        CloudFileManagerActivity.mCurrentFilename = filenameDest;

        boolean result = (new FileTransfer(id))
                .DeleteFileFromCloud(filenameSrc.substring(1), null);
        int cloudProvider;
        if (id < 0) {
            cloudProvider = 8;
        } else {
            cloudProvider = FileTransferActivity.getSharedPreferencesInt("cloudProvider"+id);
        }
        // for some providers a missing file counts as already deleted
        boolean status405allowed = false;
        if (cloudProvider == 7
                || cloudProvider == 4
                || cloudProvider == 2
                || cloudProvider == 3
                || cloudProvider == 1
                || cloudProvider == 10
        ) {
            if (App.mFiletransferStatusCode == 404) {
                status405allowed = true;
            }
        } else if (cloudProvider == 6) {
            if (App.mFiletransferStatusCode == 409 || App.mFiletransferStatusCode == 404) {
                status405allowed = true;
            }
        }
        // Equivalent to returning result || status405allowed; for example provider 6, a false
        // result and status 409 give true.
        if (!result && !status405allowed) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same flow as DeleteFileFromCloud, but renames the object named by oldFilenameSrc to
     * newFilenameSrc, both with their leading "/" removed, and applies the same status-code
     * exceptions per provider.
     */
    public static boolean RenameFileInCloud(int id, String oldFilenameSrc,
            String newFilenameSrc, String filenameDest)
    {
        CloudFileManagerActivity.mSyncStatus =
                CloudFileManagerActivity.SyncStatus.RENAMING;
        CloudFileManagerActivity.mCurrentFilename = filenameDest;

        boolean result = (new FileTransfer(id)).RenameFileInCloud(
                oldFilenameSrc.substring(1),
                newFilenameSrc.substring(1), null);
        int cloudProvider;
        if (id < 0) {
            cloudProvider = 8;
        } else {
            cloudProvider = FileTransferActivity.getSharedPreferencesInt("cloudProvider"+id);
        }
        // for some providers these status codes are not treated as failure
        boolean status405allowed = false;
        if (cloudProvider == 7
                || cloudProvider == 4
                || cloudProvider == 2
                || cloudProvider == 3
                || cloudProvider == 1
                || cloudProvider == 10
        ) {
            if (App.mFiletransferStatusCode == 404) {
                status405allowed = true;
            }
        } else if (cloudProvider == 6) {
            if (App.mFiletransferStatusCode == 409 || App.mFiletransferStatusCode == 404) {
                status405allowed = true;
            }
        }
        if (!result && !status405allowed) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Deletes every file below curr from the cloud, depth first, and empties curr's child map
     * whatever the outcome. Returns true only when every child succeeded; an empty subdirectory
     * counts as a success. curr is marked modified when any child was removed, so PutCloudDirs
     * rewrites its record.
     */
    public static boolean DelAllChildren(int id, CFSEntry curr) {
        boolean successful = true;

        for (CFSEntry entry : curr.children.values()) {
            boolean erasedentry = false;
            if (entry.isDirectory()) {
                erasedentry = DelAllChildren(id, entry);
            } else {
                String hash = GetFilenameHash(entry.path, true);
                erasedentry = DeleteFileFromCloud(id, hash, entry.path);
            }

            if (erasedentry == true) {
                curr.modified = true;
            }

            // A single failure makes the result false, but the loop goes on and later children are
            // still deleted.
            successful &= erasedentry;
        }
        curr.children.clear();
        return successful;
    }

    /**
     * Needs the write lock and an entry with a parent. The entry is removed from its parent's
     * children and the parent marked modified even when the cloud delete failed, so a failure
     * shows only in the return value.
     */
    public static boolean DelEntryFromCloud(int id, CFSEntry entry, long len)
    {
        if (!GetGlobalCloudLock(id)) { return false; }
        boolean ret = true;
        if (entry.isDirectory()) {
            ret = DelAllChildren(id, entry);
        } else {
            ret = DeleteFileFromCloud
                (
                    id,
                    GetFilenameHash(entry.path, true), // filenameSrc
                    entry.path // filenameDest
                );
        }
        entry.parent.children.remove(entry.name);
        entry.parent.modified = true;
        return ret;
    }

    /**
     * Renames the cloud objects of every entry below currentEntry to names derived from newparent,
     * depth first, so a directory's descendants are handled before the directory entry itself.
     * Each entry's path changes only after its own rename succeeds; at the first failure the walk
     * stops with false and earlier entries stay renamed. Example: under newparent "/b", "/a/x"
     * moves from the hash of "/a/x" to the hash of "/b/x".
     */
    public static boolean RenameAllChildren(
            int id, CFSEntry currentEntry, String oldparent, String newparent) 
    {
        for (CFSEntry entry : currentEntry.children.values()) {
            String newparentent = newparent + "/" + entry.name;
            String oldparententry = entry.path;
            if (entry.isDirectory()) {
                if (!RenameAllChildren(id, entry, oldparententry, newparentent)) { return false; }
            }
            String hashsrc = GetFilenameHash(entry.path, true);
            String hashdest = GetFilenameHash(newparentent, true);
            if (!RenameFileInCloud(id, hashsrc, hashdest, entry.path)) {
                return false;
            }
            entry.path = newparentent;
        }
        return true;
    }

    /**
     * Renames an entry in the cloud and in the tree, keeping the parent part of the path:
     * "/docs/old.txt" with newname "new.txt" gives "/docs/new.txt". Its own object is renamed
     * first; only if that succeeds are the name, descendants, path and parent map updated, and the
     * parent marked modified so its record is rewritten. Needs the write lock.
     */
    public static boolean RenameEntryInCloud
            (
                int    id,
                CFSEntry entry,
                String newname,
                long len
            ) {
        if (null == entry) { return false; }
        
        if (!GetGlobalCloudLock(id)) { return false; }

        boolean ret = false;

        String pp = entry.path;
        String newparent = pp.substring(0, pp.lastIndexOf('/')) + "/" + newname;
        boolean result = RenameFileInCloud
                (
                id,
                GetFilenameHash(entry.path, true),
                GetFilenameHash(newparent, true),
                entry.path
                );
        if (!result) {
            ret = false;
        } else {
            entry.name = newname;
            if (entry.isDirectory()) { // renaming corresponding children
                boolean ret2 = RenameAllChildren(id, entry, entry.path, newparent);
                if (!ret2) { return false; }
            }
            entry.path = newparent;
            // The old key comes from the saved path because entry.name already holds the new name.
            entry.parent.children.remove(pp.substring(pp.lastIndexOf('/') + 1));
            entry.parent.children.put(newname, entry);
            entry.parent.modified = true;
            ret = true;
        }
        return ret;
    }

    // returns false on errors or if the user has aborted
    public static boolean Sync2017
    (
        int    id,
        CFSEntry local,
        CFSEntry cloud,
        String local_sync_dir_path
    )
    {
        // Runs one full sync: rounds of download passes repeated until the cloud records stop
        // changing, then one upload pass under the write lock. local is a freshly scanned tree,
        // cloud the tree from the last sync, and local_sync_dir_path the absolute folder. Each
        // round reloads the cloud tree when needed, runs PreSync twice, checks size and free space
        // and calls DoSync for downloads.
        XMPPTransfer.writeCloudTransferToLogFile("Sync2017("+id+", ...)");

        // The start counter rises before any check, so runs that stop at the internet check are
        // counted too.
        FileTransferActivity.putSharedPreferencesLong("numberOfCSYStarts",
                FileTransferActivity.getSharedPreferencesLong("numberOfCSYStarts")
                        + 1);

		if (!XMPPTransfer.isInternetReachable(false, false)) {
			return false;
		}
		ProgressEstimator pt = new ProgressEstimator();
        ProgressActivity.reset();
	    ProgressActivity.showProgress(0, 0); // setup progress bar for Sync2017

        // Holds the cloud-records time that the current cloud tree corresponds to; the loop
        // compares it with the value in the lock file.
        long local_time_when_CDirs_are_needed_again =
                mTimestampCloudDirsWrittenToCloud;

        // Reads the lock file's <tcd> value into mTimestampCloudDirsWrittenToCloud without taking
        // the lock.
        if (!GetGlobalLockFileTime(id)) {
            ProgressActivity.stopProgress();
            return false;
        }

        do {
            long cloudTimestamp = mTimestampCloudDirsWrittenToCloud;
            CFSEntry curCloud;
            // The previous tree is reused when the known time is at least the lock file's and that
            // value is nonzero: known 1200 and lock file 1200 reuse it, lock file 1300 reloads and
            // records 1300, and 0 reloads.
            if (local_time_when_CDirs_are_needed_again >= cloudTimestamp && 0 != cloudTimestamp) {
                // cloud directories have not changed since they were read last
                curCloud = cloud;
            } else {
                // A null result without an error code means no record for "/" exists, so an empty
                // root is used.
                curCloud = GetCloudDirs(id, "/", false, 0);
                if (null == curCloud && 0 != App.mFiletransferErrCode) {
                    ProgressActivity.stopProgress();
                    return false;
                }
                if (null == curCloud) {
                    curCloud = CreateRootDir(id);
                }

                CloudFileManagerActivity.mCloudRoot = curCloud;
                local_time_when_CDirs_are_needed_again = cloudTimestamp;
            }

            if (ProgressActivity.mProgressCanceled) {
                return false; // abort because progressbar is cancelled
            }

            // Reset before the first pass, which sets the offer flags.
            overallDecision = 0;
            offerKeepNone = false;
            offerKeepBoth = false;

            // first pass only finds out whether conflicts exist
            XMPPTransfer.writeCloudTransferToLogFile("Sync2017: PreSync1("+id+", ...)");
            // With askuser and warningheadline false this pass asks nothing and marks no
            // conflicts, but it still creates local folders for directories new in the cloud and
            // sets other states in the local tree.
            PreSync(id, local, cloud, curCloud, local_sync_dir_path, false, false);

            if (offerKeepNone || offerKeepBoth) {
                String msgStr = App.getContext().getString(R.string.conflictsOverall);
                if (offerKeepNone) {
                    msgStr += ";" + App.getContext().getString(R.string.delete);
                }
                msgStr += ";" + App.getContext().getString(R.string.conflictKeepLatest);
                if (offerKeepBoth) {
                    msgStr += ";" + App.getContext().getString(R.string.conflictKeepBoth);
                }
                msgStr += ";" + App.getContext().getString(R.string.conflictAskEach);
                // The dialog shows only the offered options, and the answer is renumbered onto the
                // fixed scale of overallDecision: with only keep-both offered, answers 1, 2, 3
                // become 2, 3, 4; with only delete offered, 1 and 2 stay and 3 becomes 4.
                overallDecision = ToastActivity.KeepChoiceMessageBox(msgStr);
                if (overallDecision > 0 && !offerKeepNone) { // ;delete; was not offered
                    overallDecision++;
                }
                if (overallDecision > 2 && !offerKeepBoth) {
                    overallDecision++;
                }
                // Zero ends the rounds without transferring; on the first round the estimator is
                // still empty, so the write-lock step is skipped and the method returns true.
                if (0 == overallDecision) {
                    App.mRemainingEffort = 0;
                    break;
                }
            }

            // Read the local folder again, the first pass may have changed it
            local = GetLocalDirs(local_sync_dir_path, "/", false);
            CloudFileManagerActivity.updateListView(local);

            XMPPTransfer.writeCloudTransferToLogFile("Sync2017: PreSync2("+id+", ...)");
            // This pass asks per conflict according to overallDecision and marks conflicting
            // entries with the Conflict state.
            PreSync(id, local, cloud, curCloud, local_sync_dir_path, true, true);

            // now, we are ready for the real sync
            if (ProgressActivity.mProgressCanceled) {
                return false; // abort because progressbar is cancelled
            }

            // Estimated over the local tree, whose states PreSync has just set.
            pt.calculateRemainingEffort(local);
            App.mRemainingEffort = pt.remainingBytes();
            App.mTotalEffort = pt.remainingBytes();

            int cloudProvider = id<0 ? 8 :
                    FileTransferActivity.getSharedPreferencesInt("cloudProvider"+id);
            // With provider code 8, more than 2147483648 bytes (2 GiB) of local data stops the
            // sync when the package name contains either listed substring.
            if (cloudProvider == 8 &&
                    pt.allBytes > 2147483648L)
            {
                String packageName = App.getContext().getPackageName();
                if (packageName.contains("1502") ||
                        packageName.contains("get2coin"))
                {
                    ProgressActivity.waitUntilProgressIsEstablishedAndThenStopIt();
                    ToastActivity.ToastMessageBox(App.getContext().getString(R.string.dataTooLarge));
                    return false;
                }
            }

            // Any failure while creating or querying the folder leaves 0, which fails the check
            // below because at least 65536 bytes are required.
            long availableDownSpace = 0;
            try
            {
                File fpath = new File(App.mDownloadFolder);
                if (!fpath.exists())
                    fpath.mkdirs();
                StatFs stat = new StatFs(App.mDownloadFolder);

                long availableBlocks = stat.getAvailableBlocks();
                long blockSize = stat.getBlockSize();
                availableDownSpace =  availableBlocks * blockSize;
            }
            catch (Exception ex) {availableDownSpace = 0;}

            // Requires the pending download bytes plus a 64 KiB margin: 10 MiB to fetch with 8 MiB
            // free reports 2 MiB plus 64 KiB missing.
            if (availableDownSpace < pt.remainingDownBytes + 65536) {
                ToastActivity.YesNoMessageBox("Not enough free space: "
                        + ToastActivity.humanReadableByteCount(pt.remainingDownBytes + 65536 - availableDownSpace)
                        + " missing in " + App.mDownloadFolder);
                ProgressActivity.stopProgress();
                return false;
            }

            // The first progress bar tracked the preparation; this one is scaled to the bytes to
            // transfer.
            ProgressActivity.waitUntilProgressIsEstablishedAndThenStopIt();
            ProgressActivity.reset();
            ProgressActivity.showProgress(0, App.mTotalEffort); // Real files are transferred now

            // The following does the download part of the sync:
            XMPPTransfer.writeCloudTransferToLogFile("Sync2017: DoSync("+id+", ...)");
            // The download pass fetches files marked NeedsDownload and creates local folders. On
            // success the local modification times are copied into the cloud tree, which is saved
            // to preferences and replaces cloud, so the upload pass and the next round compare
            // against it.
            if (DoSync(id, local, curCloud, local_sync_dir_path, true)) {
                TransferLocalSystemTimestamps(local, curCloud);
                PutCloudDirs(id, curCloud, false);
                cloud = curCloud;
            }

            // An error code outside a user cancel ends the sync with false.
            if (!ProgressActivity.mProgressCanceled && 0 != App.mFiletransferErrCode) {
                // we got an error:
                ProgressActivity.stopProgress();
                return false;
            }

            if (ProgressActivity.mProgressCanceled) {
                return false; // user has aborted
            }

            // Re-reads <tcd>; if another device uploaded records after the ones just used, the
            // loop runs another round against the fresh tree.
            if (!GetGlobalLockFileTime(id)) {
                ProgressActivity.stopProgress();
                return false;
            }
        } while (local_time_when_CDirs_are_needed_again < mTimestampCloudDirsWrittenToCloud);

        // only take the write lock if there is something left to transfer
        if ((App.mRemainingEffort > 0
                || pt.remainingUploads > 0
                || pt.remainingDownloads > 0)
                && !ProgressActivity.mProgressCanceled)
        {
            // May block, polling every five seconds while another device holds the lock, until it
            // is released, overridden by the user or cancelled.
            if (GetGlobalLock(id, true)) {
                // as we now have the write lock, the cdir in cloud cannot
                // change anymore and our cloud object can be written there.
                if (DoSync(id, local, cloud, local_sync_dir_path, false)) {
                    // Records are uploaded only when something changed; a failed upload with an
                    // error code releases the lock before returning false.
                    if (IsModified(cloud) && !PutCloudDirs(id, cloud, true)) {
                        if (0 != App.mFiletransferErrCode) {
                            ReleaseGlobalCloudLock(id);
                            ProgressActivity.stopProgress();
                            return false;
                        }
                    }
                    // The same tree is also saved to preferences.
                    PutCloudDirs(id, cloud, false);
                }

                // Releasing rewrites the lock file with the flag cleared and the current <tcd>,
                // which carries the time of any records uploaded in this pass.
                ReleaseGlobalCloudLock(id);

                if (!ProgressActivity.mProgressCanceled && 0 != App.mFiletransferErrCode) {
                    ProgressActivity.stopProgress();
                    return false;
                }
            } else {
                if (0 != App.mFiletransferErrCode) {
                    ProgressActivity.stopProgress();
                    return false;
                }
            }
        }

        ProgressActivity.stopProgress();

        CloudFileManagerActivity.updateListView(true, 0);

        return true; // controlled successful exit
    }

    /**
     * Deletes the entry from disk at local_sync_dir_path plus its relative path, children first so
     * each directory is empty when its own delete runs, and empties the entry's child map.
     */
    public static boolean DeleteLocalChildren(String local_sync_dir_path, CFSEntry entry) {
        File dirOrFile = new File(local_sync_dir_path+entry.path);
        boolean deleted = true;

        if (entry.isDirectory()) {
            for (CFSEntry child : entry.children.values()) {
                deleted &= DeleteLocalChildren(local_sync_dir_path, child);
            }
            entry.children.clear();
        }
        dirOrFile.delete();

        return deleted;
    }

    /**
     * Builds one dialog choice from a label, the size for files only, and the date. The time stamp
     * is in seconds and is multiplied by 1000L in long arithmetic, since 3,000,000 seconds already
     * exceed the int range once expressed in milliseconds.
     */
    public static String formatChoice(CFSEntry cl, String s) {
        StringBuilder sb = new StringBuilder();
        // SimpleDateFormat without a pattern uses the default pattern of the current locale.
        Format formatter = new SimpleDateFormat();
        sb.append(s);
        sb.append(": ");
        if (!cl.isDirectory()) {
            sb.append(ToastActivity.humanReadableByteCount(cl.uncompsize));
            sb.append(", ");
        }
        sb.append(formatter.format(Long.valueOf(cl.timestamp * 1000L)));
        return sb.toString();
    }

    /**
     * Compares three trees at one directory level and recurses: local, mLastCloud (the cloud tree
     * as of the last sync) and cloud (the current one). The first loop handles entries present in
     * the cloud, the second entries that vanished from it since the last sync, the third local
     * entries; each sets states on the local entries. Returns false when a dialog answer or an
     * unmatched overall decision cancels.
     */
    public static boolean PreSync
    (
        int id,
        CFSEntry local,
        CFSEntry mLastCloud,
        CFSEntry cloud,
        String local_sync_dir_path,
        boolean askuser, // false: only find out if conflicts exist, true: interactive
        boolean warningheadline
    )
    {
        // Cloud changed && Local not changed => Download
        if (cloud != null) {
            for (CFSEntry cur : cloud.children.values()) {
                CFSEntry cloudEntry = (mLastCloud != null) ? mLastCloud.children
                        .get(cur.name)
                        : null;
                CFSEntry localEntry = (local != null) ? local.children
                        .get(cur.name)
                        : null;
                // No entry in the last-sync tree: the cloud entry is new there, or was renamed.
                if (null == cloudEntry) { // New or Renamed in the cloud
                    // An entry already set to NeedsDownload is not examined again.
                    if (null != localEntry && localEntry.state ==
                        CFSEntry.State.NeedsDownload) // download was already requested
                    {
                        continue;
                    }
                    // A same-named local entry is a conflict unless both sides are directories;
                    // two directories fall to the else branch and are merged by recursion.
                    if (null != localEntry
                        && (!localEntry.isDirectory() || !cur.isDirectory()))
                    { // the same name exists locally and in the cloud
                         if (warningheadline) {
                            localEntry.state = CFSEntry.State.Conflict;
                        }

                        if (askuser) {
                            String choices =
                                    App.getContext().getString(R.string.conflictAdded).
                                        replace("%@", localEntry.name) + ";"
                                    + formatChoice(cur, App.getContext().getString(R.string.cloud)) + ";"
                                    + formatChoice(localEntry, App.getContext().getString(R.string.local)) + ";"
                                    + App.getContext().getString(R.string.conflictKeepBoth) + ";"
                                    + App.getContext().getString(R.string.conflictSkip);
                            int decision;
                            // Keep latest compares time stamps, and a tie goes to the local copy:
                            // cloud 500 and local 500 give 2, an upload. Overall values other than
                            // 2, 3 and 4 give 4, which here leaves the entry as it is.
                            switch (overallDecision) {
                                case 2 : decision = cur.timestamp > localEntry.timestamp ? 1 : 2; break;
                                case 3 : decision = 3; break;
                                case 4 : decision = ToastActivity.KeepChoiceMessageBox(choices); break;
                                default : decision = 4; break;
                            }
                            if (decision == 1) { // download
                                localEntry.state =
                                        CFSEntry.State.NeedsDownload;
                                localEntry.uncompsize = cur.uncompsize;
                            } else if (decision == 2) { // upload
                                localEntry.state =
                                        CFSEntry.State.NeedsUpload;
                            } else if (decision == 3) { // Keep both
                                // Keep both renames the local file to a free name on disk, adds
                                // that copy as a new entry to upload, and lets the original entry
                                // download the cloud version with the cloud time stamp.
                                localEntry.state =
                                        CFSEntry.State.NeedsDownload; // download
                                localEntry.timestamp = cur.timestamp;
                                localEntry.systemTimestamp = 0;

                                String newName = FileTransfer.getFreeFilename(local_sync_dir_path+localEntry.path);
                                File newFile = new File(newName);
                                File ent = new File(local_sync_dir_path+localEntry.path);
                                ent.renameTo(newFile);
                                CFSEntry child = new CFSEntry();
                                child.attributes = localEntry.attributes;
                                child.uncompsize = localEntry.uncompsize;
                                child.compsize = localEntry.compsize;
                                child.name = newName.substring(newName.lastIndexOf('/')+1);
                                // The relative path is the new name minus the sync folder prefix,
                                // so a file saved as local_sync_dir_path + "/x" gets "/x".
                                child.path = newName.substring(local_sync_dir_path.length());
                                child.modified = true;
                                child.parent = local;
                                child.transfer_finished = true;
                                child.timestamp = (int) (newFile.lastModified() / 1000); // in seconds
                                child.systemTimestamp = child.timestamp;
                                child.state = CFSEntry.State.NeedsUpload;

                                localEntry.uncompsize = cur.uncompsize;

                                local.children.put(child.name, child);
                                local.modified = true;

                                CloudFileManagerActivity.updateListView(true, 0);
                            } else if (decision == 5) { // cancel all
                                return false;
                            }
                        } else {
                            // The detection pass only notes that keep-both must be offered in the
                            // overall dialog.
                            offerKeepBoth = true;
                        }
                    } else {
                        // A directory new in the cloud is created on disk with the cloud time
                        // stamp (seconds times 1000), and the resulting modification time is
                        // stored back in the cloud entry.
                        if (cur.isDirectory()) { // Newly created directory in cloud
                            if (localEntry == null)
                            {
                                File dirToCreate =
                                        new File(local_sync_dir_path+cur.path);
                                dirToCreate.mkdirs();
                                dirToCreate.setLastModified(cur.timestamp * 1000L); // in milliseconds
                                cur.systemTimestamp =
                                        (int) (dirToCreate.lastModified() / 1000);

                                localEntry = new CFSEntry();
                                localEntry.attributes = 16; // directory
                                localEntry.name = cur.name;
                                localEntry.path = cur.path;
                                localEntry.modified = true;
                                localEntry.parent = local;
                                localEntry.transfer_finished = false;
                                localEntry.timestamp = cur.timestamp;
                                localEntry.children = new HashMap<String, CFSEntry>();
                                local.children.put(localEntry.name, localEntry);
                                local.modified = true;
                                localEntry.state =
                                        CFSEntry.State.NeedsDownload;
                                CloudFileManagerActivity.updateListView(true, 0);
                            }
                            // Its contents are walked with no last-sync tree, so every child
                            // counts as new.
                            if (!PreSync
                                    (
                                        id, localEntry, mLastCloud !=
                                            null ? cloudEntry : null,
                                        cur, local_sync_dir_path, askuser, warningheadline
                                    ))
                            {
                                return false;
                            }
                            // Reset after the recursion, so the estimator counts the directory's
                            // files but not the directory itself as a download.
                            localEntry.state = CFSEntry.State.Unknown;
                            CloudFileManagerActivity.updateListView(false, 0);
                        } else if (cur.transfer_finished) { // Newly created file in cloud
                            CFSEntry newEntry = new CFSEntry();
                            newEntry.attributes = 128; // file
                            newEntry.name = cur.name;
                            newEntry.path = cur.path;
                            newEntry.parent = local;
                            newEntry.timestamp = cur.timestamp;
                            newEntry.compsize = cur.compsize;
                            newEntry.uncompsize = cur.uncompsize;
                            newEntry.modified = false; //it is not modified local
                            newEntry.state = CFSEntry.State.NeedsDownload;
                            newEntry.transfer_finished = false;
                            newEntry.timestamp = cur.timestamp;

                            CloudFileManagerActivity.updateListView(true, 0);
                            local.children.put(newEntry.name, newEntry);
                            local.modified = true;
                        }
                    }
                } else if (localEntry != null
                        && new File(local_sync_dir_path+cloudEntry.path).exists()) { // known on both sides
                    // Both sides know the entry and it still exists on disk at the last-sync path.
                    if (cur.isDirectory()) {
                        if (!PreSync(id, localEntry, cloudEntry, cur, local_sync_dir_path,
                                askuser, warningheadline)) {
                            return false;
                        }
                    } else {
                        // Changed in the cloud when the finished cloud copy is newer than the
                        // last-sync record or the local copy is incomplete; with last-sync 100 and
                        // cloud 150, local 100 downloads while local 120 is a conflict.
                        if (cur.transfer_finished
                                && (cur.timestamp > cloudEntry.timestamp || !localEntry.transfer_finished)) {
                            // changed in the cloud since the last sync
                            if (localEntry.timestamp > cloudEntry.timestamp) { // and changed locally too
                                if (warningheadline) {
                                    localEntry.state = CFSEntry.State.Conflict;
                                }

                                if (askuser) {
                                    String choices =
                                            App.getContext().getString(R.string.conflictModified).
                                                replace("%@", localEntry.name) + ";"
                                            + formatChoice(cur, App.getContext().getString(R.string.cloud)) + ";"
                                            + formatChoice(localEntry, App.getContext().getString(R.string.local)) + ";"
                                            + App.getContext().getString(R.string.conflictKeepBoth) + ";"
                                            + App.getContext().getString(R.string.conflictSkip);
                                    int decision;
                                    switch (overallDecision) {
                                        // Same mapping as for added entries: keep latest picks the
                                        // newer side and sends ties up.
                                        case 2 : decision = cur.timestamp > localEntry.timestamp ? 1 : 2; break;
                                        case 3 : decision = 3; break;
                                        case 4 : decision = ToastActivity.KeepChoiceMessageBox(choices); break;
                                        default : decision = 4; break;
                                    }
                                    if (decision == 1) { // download
                                        localEntry.state = CFSEntry.State.NeedsDownload;
                                        localEntry.uncompsize = cur.uncompsize;
                                    } else if (decision == 2) { // upload
                                        localEntry.state = CFSEntry.State.NeedsUpload;
                                    } else if (decision == 3) { // Keep both
                                        localEntry.state = CFSEntry.State.NeedsDownload;
                                        localEntry.timestamp = cur.timestamp;
                                        localEntry.systemTimestamp = 0;

                                        String newName = FileTransfer.getFreeFilename(local_sync_dir_path+localEntry.path);
                                        File newFile = new File(newName);
                                        File ent = new File(local_sync_dir_path+localEntry.path);
                                        ent.renameTo(newFile);
                                        CFSEntry child = new CFSEntry();
                                        child.attributes = localEntry.attributes;
                                        child.uncompsize = localEntry.uncompsize;
                                        child.compsize = localEntry.compsize;
                                        child.name = newName.substring(newName.lastIndexOf('/')+1);
                                        child.path = newName.substring(local_sync_dir_path.length());
                                        child.modified = true;
                                        child.parent = local;
                                        child.transfer_finished = true;
                                        child.timestamp = (int) (newFile.lastModified() / 1000); // in seconds
                                        child.systemTimestamp = child.timestamp;
                                        child.state = CFSEntry.State.NeedsUpload;

                                        localEntry.uncompsize = cur.uncompsize;

                                        local.children.put(child.name, child);
                                        local.modified = true;

                                        CloudFileManagerActivity.updateListView(true, 0);
                                    } else if (decision == 5) { // cancel all
                                        return false;
                                    }
                                } else {
                                    offerKeepBoth = true;
                                }
                                // Skips the Uptodate assignment below, whatever was decided.
                                continue;
                            }
                            // Only the cloud changed, so the local entry takes the cloud sizes and
                            // downloads.
                            localEntry.state = CFSEntry.State.NeedsDownload;
                            localEntry.uncompsize = cur.uncompsize;
                            localEntry.compsize = cur.compsize;
                            CloudFileManagerActivity.updateListView(false, 0);
                            continue;
                        }
                        // Unchanged on both sides since the last sync.
                        localEntry.state = CFSEntry.State.Uptodate;
                    }
                } else { // Local object has been deleted since last check.
                    // Known at the last sync but gone locally; an entry is recreated from the
                    // cloud data so DoSync and the estimator can act on it.
                    if (localEntry == null) { // keep current localEntry in list
                        localEntry = new CFSEntry();
                        localEntry.attributes = cur.attributes;
                        localEntry.name = cur.name;
                        localEntry.path = cur.path;
                        localEntry.children = new HashMap<String, CFSEntry>();
                        localEntry.parent = local;
                        local.children.put(localEntry.name, localEntry);
                    }
                    // A delete already recorded in the last-sync tree is repeated without asking.
                    if (cloudEntry.state == CFSEntry.State.NeedsDelete) {
                        localEntry.state = CFSEntry.State.NeedsDelete;
                    } else {
                        if (warningheadline) {
                            localEntry.state = CFSEntry.State.Conflict;
                        }

                        if (askuser) {
                            String choices =
                                    App.getContext().getString(R.string.conflictDeletedLocal).
                                        replace("%@", cur.name) + ";"
                                    + App.getContext().getString(R.string.delete) + ";"
                                    + formatChoice(cur, App.getContext().getString(R.string.cloud)) + ";"
                                    + App.getContext().getString(R.string.conflictSkip);
                            int decision;
                            // Here answer 1 deletes on both sides, 2 restores from the cloud and 3
                            // skips; overall choices 2 and 3 both restore. Decision 4, which the
                            // default produces, returns false.
                            switch (overallDecision) {
                                case 1: decision = 1; break;
                                case 2: case 3: decision = 2; break;
                                case 4: decision = ToastActivity.KeepChoiceMessageBox(choices); break;
                                default: decision = 4; break;
                            }
                            if (decision == 1)
                            /*delete*/ {
                                localEntry.state =
                                        CFSEntry.State.NeedsDelete;
                                cloudEntry.state =
                                        CFSEntry.State.NeedsDelete;
                            } else if (decision ==
                                    2) /* download from Cloud */
                            {
                                (new File(local_sync_dir_path+local.path)).mkdirs(); // the parent may have been deleted

                                localEntry.state =
                                        CFSEntry.State.NeedsDownload;
                                localEntry.timestamp = cur.timestamp;
                                localEntry.compsize = cur.compsize;
                                localEntry.uncompsize = cur.uncompsize;

                                CloudFileManagerActivity.updateListView(true, 0);

                                if (localEntry.isDirectory()) {
                                    (new File(local_sync_dir_path+localEntry.path)).mkdirs();

                                    // Clearing the last-sync children makes the recursive call see
                                    // every cloud child as new, so the whole subtree is restored.
                                    cloudEntry.children.clear(); // clear list before calling Presync
                                    if (!PreSync
                                            (
                                                id,
                                                localEntry,
                                                cloudEntry,
                                                cur,
                                                local_sync_dir_path,
                                                askuser,warningheadline
                                            ))
                                    {
                                        return false;
                                    }
                                }
                            } else if (decision == 4) {
                                return false;
                            }
                            CloudFileManagerActivity.updateListView(true, 0);
                        } else {
                            offerKeepNone = true;
                        }
                    }
                }
            }
        }

        // Deleted in the cloud since the last sync
        if (mLastCloud != null) {
            // Entries in the last-sync tree that are missing from the current cloud were deleted
            // there; entries already marked Conflict by the first loop are passed over.
            for (CFSEntry cur : mLastCloud.children.values()) {
                CFSEntry cloudEntry =
                        (cloud != null) ? cloud.children.get(cur.name) : null;
                CFSEntry localEntry =
                        (local != null) ? local.children.get(cur.name) : null;

                if (cloudEntry == null && localEntry != null
                        && localEntry.state != CFSEntry.State.Conflict) {
                    if (warningheadline) {
                        localEntry.state = CFSEntry.State.Conflict;
                    }

                    if (askuser) {
                        String choices =
                                App.getContext().getString(R.string.conflictDeletedCloud).
                                        replace("%@", localEntry.name) + ";"
                                + App.getContext().getString(R.string.delete) + ";"
                                + formatChoice(localEntry, App.getContext().getString(R.string.local)) + ";"
                                + App.getContext().getString(R.string.conflictSkip);
                        int decision;
                        // Answer 1 deletes the local copy and 2 uploads it again; overall choices
                        // 2 and 3 both keep it, and decision 4 from the default returns false.
                        switch (overallDecision) {
                            case 1: decision = 1; break;
                            case 2: case 3: decision = 2; break;
                            case 4: decision = ToastActivity.KeepChoiceMessageBox(choices); break;
                            default: decision = 4; break;
                        }
                        if (decision == 1) /* delete */ {
                            // Removing from local.children does not disturb this loop, which
                            // iterates mLastCloud's map.
                            DeleteLocalChildren(local_sync_dir_path, localEntry);
                            local.children.remove(localEntry.name);

                            CloudFileManagerActivity.updateListView(true, 0);
                        } else if (decision == 2) {
                            localEntry.state = CFSEntry.State.NeedsUpload; // upload to cloud
                            CloudFileManagerActivity.updateListView(false, 0);
                        } else if (decision == 4) { // cancel all
                            return false;
                        }
                    } else {
                        offerKeepNone = true;
                    }
                }
            }
        }

        // Local changed => Upload
        for (CFSEntry cl : local.children.values())
        {
            // Entries decided in the first two loops keep their state.
            if (cl.state == CFSEntry.State.NeedsDownload
                    || cl.state == CFSEntry.State.NeedsDelete
                    || cl.state == CFSEntry.State.Conflict)
            { // already decided above
                continue;
            }
            CFSEntry clLast = null;
            if (null != mLastCloud) {
                clLast = mLastCloud.children.get(cl.name);
            }
            CFSEntry dl = null;
            if (null != cloud) {
                dl = cloud.children.get(cl.name);
            }
            // Absent in the cloud: the entry uploads, and for a directory the recursive call with
            // no cloud tree marks its undecided descendants for upload in its third loop.
            if (null == dl) { // not in the cloud
                cl.state = CFSEntry.State.NeedsUpload;
                if (cl.isDirectory()) {
                    if (!PreSync(id, cl, clLast, null, local_sync_dir_path, askuser, warningheadline)) {
                        return false;
                    }
                }
                continue;
            }

            // Folders from GetLocalDirs are finished and recurse; a folder created in this walk
            // for a new cloud directory is not.
            if (cl.isDirectory() && cl.transfer_finished) {
                if (!PreSync(id, cl, clLast, dl, local_sync_dir_path, askuser, warningheadline)) {
                    return false;
                }
            } else if (cl.transfer_finished
                    && (cl.timestamp > dl.timestamp
                     || dl.transfer_finished == false))
            {
                // Also chosen when the cloud copy is unfinished: local 200 against cloud 150
                // uploads, and so does local 150 against an unfinished cloud copy.
                cl.state = CFSEntry.State.NeedsUpload; // local file is newer
                CloudFileManagerActivity.updateListView(false, 0);
            }

            // Pending or locally modified entries keep their state; only the rest become Uptodate.
            if ((cl.state == CFSEntry.State.NeedsUpload ||
                 cl.state == CFSEntry.State.NeedsDownload ||
                 cl.state == CFSEntry.State.NeedsDelete ||
                 cl.state == CFSEntry.State.Conflict) || cl.modified)
            {
                continue;
            }

            // unmodified file or directory:
            cl.state = CFSEntry.State.Uptodate;
            CloudFileManagerActivity.updateListView(false, 0);
        }

        return true;
    }

    // returns true if no transfer error occurred
    public static boolean DoSync
    (
        int id,
        CFSEntry cl, // local!
        CFSEntry dl, // cloud!
        String local_sync_dir_path,
        boolean isDownloading
    )
    {
        // Walks the local children of cl against the cloud node dl. With isDownloading true it
        // fetches files marked NeedsDownload; with false it uploads, deletes and creates cloud
        // directories, changing the cloud tree to match. Entries to drop from the local tree are
        // collected and removed only after the loop, since removing them while iterating
        // cl.children would make the iterator throw.
        if (ProgressActivity.mProgressCanceled) { return false; } // abort

        String path = null;

        ArrayList<CFSEntry> tombstones = new ArrayList<CFSEntry>();
        for (CFSEntry curl : cl.children.values()) {
            HashMap<String, CFSEntry> cloudChildren = dl.children;
            // An empty or missing cloud map yields no counterpart.
            CFSEntry curdNew = (cloudChildren != null && cloudChildren.size() > 0)
                    ? dl.children.get(curl.name) : null;

            // sync against cloud:
            if (curl.isDirectory())  {
                // Local folders are created for every directory not being deleted, in both passes.
                if (curl.state != CFSEntry.State.NeedsDelete) {
                    (new File(local_sync_dir_path+curl.path)).mkdirs();
                }

                // The upload pass creates the cloud node for a local directory that has none and
                // marks dl so its record is rewritten.
                if (curdNew == null && !isDownloading) { // create dir on Cloud
                    curdNew = new CFSEntry();
                    curdNew.name = curl.name;
                    curdNew.path = curl.path;
                    curdNew.parent = dl;
                    curdNew.attributes = curl.attributes;
                    curdNew.children = new HashMap<String, CFSEntry>();
                    dl.children.put(curdNew.name, curdNew);
                    dl.modified = true;
                }

                if (curdNew != null) {
                    if (!DoSync(id, curl, curdNew, local_sync_dir_path, isDownloading)) {
                        return false;
                    }
                    // A deleted directory leaves the cloud tree now and the local tree after the
                    // loop; curdNew's parent is dl, so this removal does not touch the map being
                    // walked.
                    if (curl.state == CFSEntry.State.NeedsDelete) {
                        curdNew.parent.children.remove(curdNew.name);
                        tombstones.add(curl);
                    } else {
                        curl.state = CFSEntry.State.Uptodate;
                    }

                    CloudFileManagerActivity.updateListView(false, 0);
                }
            } else { // it is a file
                if (curl.state == CFSEntry.State.NeedsDownload) {
                    // A file marked NeedsDownload needs a cloud counterpart here, since its cloud
                    // name comes from curdNew.path.
                    String cloudFilenameHash = GetFilenameHash(curdNew.path, true);
                    curl.transfer_finished = false;
                    curl.modified = true;
                    curl.state = CFSEntry.State.Downloading;
                    CloudFileManagerActivity.updateListView(false, 0);
                    path = local_sync_dir_path + curl.path;

                    (new File(path)).delete();
                    CloudFileManagerActivity.mSyncStatus =
                            CloudFileManagerActivity.SyncStatus.DOWNLOADING;
                    CloudFileManagerActivity.mCurrentFilename = path;

                    // After each successful download the cloud tree is rewritten to preferences,
                    // so the stored copy reflects every finished file.
                    if ((new FileTransfer(id))
                        .CreateReadFileFromCloudThread(path, cloudFilenameHash,
                                                       curl.path, curl, null))
                    {
                        curdNew.systemTimestamp = curl.systemTimestamp; // do
                        // this for dl and not for cl!

                        curl.state = CFSEntry.State.Uptodate;
                        CloudFileManagerActivity.updateListView(false, curl.uncompsize);
                        PutCloudDirs(id, GetRoot(dl), false);
                    } else {
                        (new File(path)).delete();
                    }

                    if (ProgressActivity.mProgressCanceled) { return false; } // abort
                } else if (!isDownloading) {
                    // The upload replaces any cloud node with a new one carrying the local name,
                    // path and time stamp, and stamps dl with that time. After a successful upload
                    // the whole cloud tree is pushed, which needs the write lock that Sync2017
                    // holds during this pass.
                    if (curl.state == CFSEntry.State.NeedsUpload)
                    {
                        curdNew = new CFSEntry();
                        curdNew.name = curl.name;
                        curdNew.path = curl.path;
                        curdNew.parent = dl;
                        curdNew.attributes = curl.attributes;
                        curdNew.timestamp = curl.timestamp;
                        dl.children.put(curdNew.name, curdNew);
                        dl.timestamp = curl.timestamp;
                        dl.modified = true;

                        if (!curl.isDirectory()) {
                            curdNew.uncompsize = curl.uncompsize;
                            path = local_sync_dir_path+curl.path;
                            String filenameHash = GetFilenameHash(curdNew.path, true);

                            curl.state = CFSEntry.State.Uploading;
                            CloudFileManagerActivity.updateListView(false, 0);
                            CloudFileManagerActivity.mSyncStatus =
                                    CloudFileManagerActivity.SyncStatus.UPLOADING;
                            CloudFileManagerActivity.mCurrentFilename = curl.path;
                            if ((new FileTransfer(id))
                                .CreateWriteFileToCloudThread(path, filenameHash,
                                                              curdNew.path, curdNew, null))
                            {
                                curl.state = CFSEntry.State.Uptodate;
                                CloudFileManagerActivity.updateListView(false, curl.uncompsize);
                                PutCloudDirs(id, GetRoot(dl), true);
                            }

                            if (ProgressActivity.mProgressCanceled) { return false; } //abort
                            continue;
                        }
                        dl.modified = true;
                        dl.transfer_finished = false;
                        dl.children = new HashMap<String, CFSEntry>();
                    } else if (curl.state == CFSEntry.State.NeedsDelete) {
                        // The cloud copy is deleted only if it exists; a failure with an error
                        // code aborts, and only a successful delete drops the local entry.
                        curl.state = CFSEntry.State.Deleting;
                        boolean result = false;
                        if (curdNew != null) { // file exists in cloud
                            result = DelEntryFromCloud(id, curdNew, 0);
                            if (!result && 0 != App.mFiletransferErrCode) {
                                return false;
                            }
                        }
                        if (result) { tombstones.add(curl); }

                        CloudFileManagerActivity.updateListView(false, 0);
                    }
                }
            }

            // Entries with neither a cloud counterpart nor a file on disk are dropped from the
            // local tree.
            if (curdNew == null && !new File(local_sync_dir_path+curl.path).exists()) {
                tombstones.add(curl);
            }
        }

        if (tombstones.size() > 0) {
            for (CFSEntry entry : tombstones) {
                entry.parent.children.remove(entry.name);
            }
            CloudFileManagerActivity.updateListView(true, 0);
        }

        // The result reflects App.mFiletransferErrCode only, so a transfer that fails without
        // setting it still gives true.
        return 0 == App.mFiletransferErrCode; // There was no error
    }

    /**
     * Copies local modification times into the matching cloud entries, recursing into directories
     * and carrying their NeedsDelete state, else setting Unknown. The value is copied only when
     * the local time stamp is not older than the cloud's and the local modification time is later
     * than the local time stamp; otherwise 0 is stored. Example: local 100 with modification time
     * 105 and cloud 100 copies 105, while modification time 100 stores 0.
     */
    public static void TransferLocalSystemTimestamps
            (CFSEntry cl, CFSEntry dl) {
        for (CFSEntry curdEnt : cl.children.values()) {
            CFSEntry curdNew = dl != null ? dl.children.get(curdEnt.name) : null;
            if (null == curdNew) { continue; }
            if (curdEnt.isDirectory()) {
                TransferLocalSystemTimestamps(curdEnt, curdNew);
                if (curdEnt.state == CFSEntry.State.NeedsDelete) {
                    curdNew.state = CFSEntry.State.NeedsDelete;
                } else {
                    curdNew.state = CFSEntry.State.Unknown;
                }
            }
            // here, also for directories
            if (curdEnt.timestamp < curdNew.timestamp || curdEnt.systemTimestamp <= curdEnt.timestamp) {
                curdNew.systemTimestamp = 0;
            } else {
                curdNew.systemTimestamp = curdEnt.systemTimestamp;
            }
        }
    }

    /**
     * Walks the same pair of trees and copies cl's time stamp into dl's entry when both hold the
     * same positive system time stamp; both at 105 copy it, both at 0 copy nothing. Recursion
     * follows dl's directories.
     */
    public static void TransferLocalSystemTimestampsBack(CFSEntry cl, CFSEntry dl) {
        for (CFSEntry curdEnt : cl.children.values()) {
            CFSEntry curdNew = dl != null ? dl.children.get(curdEnt.name) : null;
            if (null == curdNew) { continue; }
            if (curdNew.isDirectory()) {
                TransferLocalSystemTimestampsBack(curdEnt, curdNew);
            }
            if (curdNew.systemTimestamp == curdEnt.systemTimestamp && curdEnt.systemTimestamp > 0) {
                curdNew.timestamp = curdEnt.timestamp;
            }
        }
    }

    /**
     * Returns at once when this process already holds the lock, otherwise tries to take it. A
     * transfer error returns false without a message, while a lock held elsewhere shows the
     * read-only toast and returns false.
     */
    public static boolean GetGlobalCloudLock(int id) {
        if (!mI_do_have_the_write_lock) {
            boolean result = GetGlobalLock(id, true);
            if (!result && 0 != App.mFiletransferErrCode) {
                return false;
            }
            if (!result || !mI_do_have_the_write_lock) {
                ToastActivity.ShowToast
                        (App.getContext().getString(R.string.cloudReadOnly),
                                0, null);
                return false;
            }
        }
        return true;
    }

    /**
     * The flag is cleared whatever the write returns.
     */
    public static void ReleaseGlobalCloudLock(int id) {
        if (mI_do_have_the_write_lock) {
            // write the lock file with the lock flag cleared:
            WriteGlobalLockFileToCloud(id, false);
            mI_do_have_the_write_lock = false;
        }
    }

    /**
     * Loops until this device holds the lock or the progress bar or wait dialog cancels. Each
     * round reads the lock file: a missing file is created with our lock, a lock held by another
     * device opens a wait dialog once and polls every five seconds, and a free lock or one already
     * ours is written or kept. A read failing with an error code returns false.
     */
    public static boolean GetGlobalLock(int id, boolean cloudAccess) {
        int[] i_status_code = {0};
        mProgressCanceledByUser = false;
        mIgnoreWriteLockButtonPushed = false;

        boolean waitDialogShown = false;

        do {
            // Cleared each round so a lock file without <tcd> does not leave an earlier value.
            mTimestampCloudDirsWrittenToCloud = 0;

            i_status_code[0] = 0;
            CloudFileManagerActivity.mSyncStatus =
                    CloudFileManagerActivity.SyncStatus.DOWNLOADING;
            CloudFileManagerActivity.mCurrentFilename = "";
            byte[] bs = (new FileTransfer(id)).ReadFileFromCloud(
                    "0C57348AF6724HED478923ADFE894894", i_status_code);

            if (null == bs && 0 != App.mFiletransferErrCode) {
                return false;
            }

            String content;

            if (null == bs) { // Lockfile could not be read
                // Status codes below 400, and 404, 405 and 409, count as no lock file yet; any
                // other code leaves the lock untaken and the loop reads again at once.
                if (i_status_code[0] < 400 || i_status_code[0] == 404
                        || i_status_code[0] == 405 || i_status_code[0] == 409) {
                    // treated as missing lock file: create it
                    if (!WriteGlobalLockFileToCloud(id, true)) { return false; }
                    mI_do_have_the_write_lock = true;
                }
            } else {
                content = new String(bs, StandardCharsets.UTF_8);

                boolean write_is_locked = false;

                // This device's ANDROID_ID is compared with the <fip> tag to see whose lock this
                // is.
                String local_id = Settings.Secure.getString(App.getContext()
                    .getContentResolver(), Settings.Secure.ANDROID_ID);

                int locklength = "<cll>".length();
                int a = content.indexOf("<cll>");
                int b = content.indexOf("</cll>");
                if (-1 != a && -1 != b) {
                    // The end index works out to b, so "<cll>1</cll>" at index 0 gives
                    // substring(5, 6) = "1"; a non-numeric value makes parseLong throw
                    // NumberFormatException.
                    write_is_locked = 1L == Long.parseLong
                            (content.substring(a + locklength, a + locklength + (b - a) - locklength));
                }

                int cdwtctlength = "<tcd>".length();
                a = content.indexOf("<tcd>");
                b = content.indexOf("</tcd>");
                if (-1 != a && -1 != b) {
                    mTimestampCloudDirsWrittenToCloud =
                            Long.parseLong(content.substring(a + cdwtctlength, a + cdwtctlength + (b - a) -
                                                        cdwtctlength));
                }

                String peerid = "";
                locklength = "<fip>".length();
                a = content.indexOf("<fip>");
                b = content.indexOf("</fip>");
                if (-1 != a && -1 != b) {
                    peerid = content.substring(a + locklength, a + locklength + (b - a) - locklength);
                }

                String peername = "";
                locklength = "<own>".length();
                a = content.indexOf("<own>");
                b = content.indexOf("</own>");
                if (a != -1 && b != -1) {
                    peername = content.substring(a + locklength, a + locklength + (b - a) - locklength);
                }

                // Check if the lock file was written by this device:
                boolean local_app = local_id.equals(peerid);

                if (write_is_locked && !local_app) {
                    if (cloudAccess) {
                        if (!waitDialogShown) {
                            final String owner = peername;
                            // The dialog runs on its own thread so the loop can keep polling;
                            // answer 1 sets the override flag and 2 the cancel flag.
                            new Thread(new Runnable() {
                                public void run() {
                                    String message = App.getContext().getString(R.string.cloudReadOnly) + "\n" +
                                            App.getContext().getString(R.string.isWriteLocked) + "\n" +
                                            owner + "\n" +
                                            App.getContext().getString(R.string.pleaseWait) + "\n" + "\n" +
                                            App.getContext().getString(R.string.ignoreWriteLock);
                                    int res = ToastActivity.PleaseWaitMessageBox(message);
                                    if (res == 1) {
                                        mIgnoreWriteLockButtonPushed = true;
                                    } else if (res == 2) {
                                        mProgressCanceledByUser = true;
                                    }
                                }
                            }).start();
                            waitDialogShown = true;
                        }

                        // No sleep once the user has answered, so the answer takes effect in this
                        // round.
                        if (!mProgressCanceledByUser && !mIgnoreWriteLockButtonPushed) {
                            try {
                                Thread.sleep(5000); // Wait 5 seconds, before checking again
                            } catch (InterruptedException ex) {
                                // ignored
                            }
                        }

                        if (mProgressCanceledByUser) { return false; }

                        // Overriding writes our own lock over the other device's.
                        if (mIgnoreWriteLockButtonPushed) {
                            if (!WriteGlobalLockFileToCloud(id, true)) { return false; }

                            mI_do_have_the_write_lock = true;
                        }
                    }
                } else {
                    // The wait dialog is closed once the lock is free or ours.
                    if (waitDialogShown) {
                        Dialog msgBox = ToastActivity.mMsgBoxAlert;
                        if (msgBox != null) {
                            msgBox.dismiss();
                            ToastActivity.mMessageBoxIsOpen = false;
                        }
                    }

                    // Write our own peer id in a lock file into the cloud,
                    // unless we already hold the lock:
                    if ((!local_app || !write_is_locked) && !WriteGlobalLockFileToCloud(id, true)) {
                        return false;
                    }
                    mI_do_have_the_write_lock = true;
                }
            }
        } while (!mI_do_have_the_write_lock && !ProgressActivity.mProgressCanceled
                && !mProgressCanceledByUser);

        return mI_do_have_the_write_lock;
    }

    /**
     * Reads only the <tcd> time from the lock file, without taking the lock. When the file is
     * missing and no error is set, an unlocked lock file is written and read again; the field was
     * just cleared, so that new file carries <tcd>0</tcd>. When nothing can be read it returns
     * false and sets the status to NOTCONNECTED.
     */
    public static boolean GetGlobalLockFileTime(int id) {
        mTimestampCloudDirsWrittenToCloud = 0;
        int[] statusCode = {0};
        // The chained assignment sets DOWNLOADING and keeps it, so it can be restored after the
        // write switches the status to UPLOADING.
        CloudFileManagerActivity.SyncStatus status = CloudFileManagerActivity.mSyncStatus =
                CloudFileManagerActivity.SyncStatus.DOWNLOADING;
        CloudFileManagerActivity.mCurrentFilename = "";
        FileTransfer transfer = new FileTransfer(id);
        byte[] bs = transfer.ReadFileFromCloud(
            "0C57348AF6724HED478923ADFE894894", statusCode);

        if (null == bs) {
            if (0 == App.mFiletransferErrCode) {
                // no lock file yet: create one and read it again
                if (WriteGlobalLockFileToCloud(id, false)) {
                    CloudFileManagerActivity.mSyncStatus = status;
                }
                CloudFileManagerActivity.mCurrentFilename = "";
                bs = transfer.ReadFileFromCloud(
                        "0C57348AF6724HED478923ADFE894894", statusCode);
            }

            if (null == bs) {
                // The can't-connect toast appears for every error code except 1.
                if (App.mFiletransferErrCode != 1) {
                    XMPPAlertActivity.ShowToast(App.getContext().
                            getResources().getString(R.string.cant_connect));
                }
                CloudFileManagerActivity.mSyncStatus = CloudFileManagerActivity.SyncStatus.NOTCONNECTED;
                return false;
            }
        }

        String content = new String(bs, StandardCharsets.UTF_8);
        int locklength = "<tcd>".length();
        int a = content.indexOf("<tcd>");
        int b = content.indexOf("</tcd>");
        if (-1 != a && -1 != b) {
            mTimestampCloudDirsWrittenToCloud =
                    Long.parseLong(content.substring(a + locklength,
                                a + locklength + (b - a) - locklength));
        }

        CloudFileManagerActivity.mSyncStatus = CloudFileManagerActivity.SyncStatus.CONNECTED;
        return true;
    }

    /**
     * Writes the lock file as tagged text: device id in <fip>, 1 or 0 from cloudAccess in <cll>,
     * mTimestampCloudDirsWrittenToCloud in <tcd>, then in <own> the owner's name, phone number and
     * local time on separate lines. Readers find each tag with indexOf, so tag order does not
     * matter to them. Returns true when the upload reports a positive result.
     */
    public static boolean WriteGlobalLockFileToCloud
    (
        int     id,
        boolean cloudAccess
    )
    {
        String local_id = Settings.Secure.getString(App.getContext()
                    .getContentResolver(), Settings.Secure.ANDROID_ID);

        // current local time in a human readable format
        String sdf = new SimpleDateFormat
                ("d MMM yyyy HH:mm:ss").format(Calendar.getInstance().getTime());

        String ca = "<fip>" + local_id + "</fip>" +
                    "<cll>" + (cloudAccess?"1":"0") + "</cll>" +
                    "<tcd>" + mTimestampCloudDirsWrittenToCloud + "</tcd>";

        // The name and number fall back to the stored profile values when the live lookups return
        // empty strings.
        String own = XMPPTransfer.getMyName(false, null, null);
        if (own.length() > 0) {
            ca += "<own>" + own;
        } else {
            own = FileTransferActivity.getSharedPreferencesString("meProfileName");
            ca += "<own>" + own;
        }

        String phoneNumber = XMPPPhonenumber.ReadPhonenumber();
        if (phoneNumber.length() > 0) {
            ca += "\n" + phoneNumber + "\n" + sdf + "</own>";
        } else {
            phoneNumber = FileTransferActivity.getSharedPreferencesString("meProfileNumber");
            ca += "\n" + phoneNumber + "\n" + sdf + "</own>";
        }

        CloudFileManagerActivity.mSyncStatus =
                CloudFileManagerActivity.SyncStatus.UPLOADING;
        CloudFileManagerActivity.mCurrentFilename = "";
        // getBytes() uses the platform default charset, UTF-8 on Android, matching the UTF-8
        // decoding in GetGlobalLock and GetGlobalLockFileTime.
        return (new FileTransfer(id)).WriteFileToCloud(
                    "0C57348AF6724HED478923ADFE894894", ca.getBytes(),
                    null) > 0;
    }
}
