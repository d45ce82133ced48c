/*
 * The public file calls reset App.mFiletransferErrCode, encrypt or decrypt with the profile's
 * password, and go through rawGet, rawPut, rawDelete or rawMove, which branch on mCloudProvider to
 * an SFTP session or to http(). http() writes the shared App.mFiletransferStatusCode on every
 * request, and sftpFailed does the same for SFTP, so callers read the status right after the raw
 * call. Transfers to contacts run on a worker thread between canStart and finishTransfer, which
 * claim and release the global running flags. Their resume point in the "get2clouds_transfers"
 * prefs lets a restarted job skip files that are already done. Quota results land in static fields
 * shared by every instance.
 */
package com.misatix.android.get2clouds;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Base64;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpStatVFS;
import com.misatix.android.get2clouds.job.TransferJob;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Moves files between this device and the cloud of one profile (cloudProvider<profile>; a negative
 * profile is the app's own storage, provider 8). Every file is stored compressed and encrypted with
 * the profile's encryption password (header: 16 byte salt, 16 byte iv, AES-CTR data), so a wrong
 * password shows up as data that does not inflate (App.mFiletransferErrCode 1).
 * App.mFiletransferErrCode: 0 no error (a missing file is no error, see
 * App.mFiletransferStatusCode), 1 wrong encryption password, 2 not connected.
 * Providers: 1 SFTP, 10 Nextcloud (WebDAV), 8 own storage and 9 shared cloud on the share host
 * (WebDAV-style GET/PUT/DELETE under <bucket>/<purpose>/, GET <bucket>/quota answers JSON with
 * "total" and "free" bytes). The sign-in providers talk their HTTP APIs with the profile's
 * access token (auth.accessToken): OneDrive 2 (Graph, the app's folder), SugarSync 3 (the Magic
 * Briefcase), Box 4 (the root folder), Dropbox 6 (the app's folder) and Google Drive 7 (the files
 * the app made); Box, Google Drive and SugarSync address a file by its id, looked up by name.
 * Files sent to contacts go to <own bucket>/transfer/ on the share host.
 */
public class FileTransfer {

    // own storage and shared clouds: https://files.sharehost.example/<bucket>/<purpose>/<name>
    public static final String SHARE_HOST = "https://files.sharehost.example/";

    /**
     * These are the values of App.mFiletransferErrCode; the HTTP or HTTP-like status of the last
     * request is kept apart in App.mFiletransferStatusCode.
     */
    public static final int ERR_NONE = 0;
    public static final int ERR_WRONG_ENCPW = 1;
    public static final int ERR_NOT_CONNECTED = 2;

    public static long mAllCompsizeInCloud = 0;

    // quota of the profile that was connected last, in GB
    public static int mQuotaProfile = -2;
    /**
     * Set only by a complete quota answer and cleared when the same profile later fails to answer,
     * so it tells whether mQuota and mAvailable are current for mQuotaProfile.
     */
    public static boolean mQuotaReceived = false;
    public static double mQuota = 0.0;
    public static double mAvailable = 0.0;

    /**
     * The job whose note writeFiletransferNote and createFiletransferNote write; startTransfer and
     * doUpload set it.
     */
    public TransferJob mTransferJob = null;

    public int mProfile;
    public int mCloudProvider;

    /**
     * Opened by sftp() and dropped by closeSftp() in the finally block of each SFTP call, so every
     * SFTP operation opens a new connection.
     */
    public Session mSession = null;
    public ChannelSftp mSftp = null;

    // the sign-in providers' APIs
    public static final String ONEDRIVE = "https://graph.microsoft.com/v1.0/me/drive";
    public static final String DROPBOX_API = "https://api.dropboxapi.com/2/";
    public static final String DROPBOX_CONTENT = "https://content.dropboxapi.com/2/";
    public static final String BOX_API = "https://api.box.com/2.0/";
    public static final String BOX_UPLOAD = "https://upload.box.com/api/2.0/files/";
    public static final String GDRIVE = "https://www.googleapis.com/drive/v3/";
    public static final String GDRIVE_UPLOAD = "https://www.googleapis.com/upload/drive/v3/files/";

    // Location header of the last HTTP reply (SugarSync names a new file there)
    public String mLocation = null;
    // SugarSync: the user's Magic Briefcase, which holds the files
    public String mSugarSyncFolder = null;

    public FileTransfer(int profile) {
        mProfile = profile;
        // A negative profile is forced to provider 8 without reading prefs; otherwise the stored
        // number picks the branch in every raw call, and a number no branch knows ends in
        // notConnected.
        mCloudProvider = profile < 0 ? 8 : FileTransferActivity.getSharedPreferencesInt("cloudProvider" + profile);
    }

    // ------------------------------------------------------------------------------------------
    // file calls used by CloudFS

    /**
     * Returns the number of bytes stored in the cloud, 0 on errors.
     */
    public long WriteFileToCloud(String filename, byte[] buf, int[] statusCode) {
        // Reset first, so an error left over from an earlier call cannot reach this caller; the
        // raw calls set it only when something fails.
        App.mFiletransferErrCode = ERR_NONE;
        String pw = getEncPW();
        // An empty password counts as wrong before any network traffic.
        if (pw.isEmpty()) {
            App.mFiletransferErrCode = ERR_WRONG_ENCPW;
            return 0;
        }
        byte[] enc = encode(buf, pw);
        // encode returns null only when compression or encryption throws, and this is reported as
        // not connected.
        if (enc == null) {
            App.mFiletransferErrCode = ERR_NOT_CONNECTED;
            return 0;
        }
        boolean ok = rawPut(cloudName(filename), enc);
        if (statusCode != null) statusCode[0] = App.mFiletransferStatusCode;
        // The size returned is that of the compressed, encrypted data, not buf's length;
        // CreateWriteFileToCloudThread keeps it as compsize.
        return ok ? enc.length : 0;
    }

    /**
     * Returns the decrypted content, or null. A missing file leaves App.mFiletransferErrCode at 0.
     */
    public byte[] ReadFileFromCloud(String filename, int[] statusCode) {
        App.mFiletransferErrCode = ERR_NONE;
        String pw = getEncPW();
        if (pw.isEmpty()) {
            App.mFiletransferErrCode = ERR_WRONG_ENCPW;
            return null;
        }
        byte[] enc = rawGet(cloudName(filename));
        if (statusCode != null) statusCode[0] = App.mFiletransferStatusCode;
        // rawGet returns null both for a missing file and for a failure; the error code tells them
        // apart, because http leaves it at 0 on 404, 405 and 409.
        if (enc == null) return null;
        byte[] buf = decode(enc, pw);
        // Data that came back but does not decrypt and inflate is blamed on the password.
        if (buf == null) App.mFiletransferErrCode = ERR_WRONG_ENCPW;
        return buf;
    }

    public boolean DeleteFileFromCloud(String filename, int[] statusCode) {
        App.mFiletransferErrCode = ERR_NONE;
        boolean ok = rawDelete(cloudName(filename));
        if (statusCode != null) statusCode[0] = App.mFiletransferStatusCode;
        return ok;
    }

    public boolean RenameFileInCloud(String oldFilename, String newFilename, int[] statusCode) {
        App.mFiletransferErrCode = ERR_NONE;
        // Both names lose a leading "/", the same as in the other calls.
        boolean ok = rawMove(cloudName(oldFilename), cloudName(newFilename));
        if (statusCode != null) statusCode[0] = App.mFiletransferStatusCode;
        return ok;
    }

    /**
     * Downloads the cloud file into localPath in a worker thread and waits for it. The file gets
     * the entry's time stamp, and the entry the file system's time stamp.
     */
    public boolean CreateReadFileFromCloudThread(final String localPath, final String cloudFilename, final String displayPath,
                                                 final CFSEntry entry, final int[] statusCode) {
        // A one-element array carries the worker's outcome out of the anonymous Runnable, which
        // can only capture final locals.
        final boolean[] result = {false};
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread; statusCode is written here, and the caller reads it
                // after the join in runAndShowProgress.
                byte[] buf = ReadFileFromCloud(cloudFilename, statusCode);
                if (buf == null) return;
                File file = new File(localPath);
                if (file.getParentFile() != null) file.getParentFile().mkdirs();
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(buf);
                    fos.close();
                } catch (IOException e) {
                    XMPPTransfer.writeCloudTransferToLogFile("CreateReadFileFromCloudThread(" + displayPath + "): " + e);
                    return;
                }
                if (entry != null) {
                    // timestamp is in seconds, hence × 1000, and 0 leaves the file's new write
                    // time; systemTimestamp then reads back what the file system actually kept.
                    if (entry.timestamp > 0) file.setLastModified(entry.timestamp * 1000L);
                    entry.systemTimestamp = (int) (file.lastModified() / 1000);
                    entry.uncompsize = buf.length;
                    entry.transfer_finished = true;
                }
                result[0] = true;
            }
        }, "CloudRead");
        // runAndShowProgress returns true whenever the wait was not interrupted, so result[0]
        // decides the outcome. The size argument is evaluated before the thread starts, so
        // progress uses the entry's previous uncompsize.
        return runAndShowProgress(t, entry != null ? entry.uncompsize : 0) && result[0];
    }

    /**
     * Uploads localPath in a worker thread and waits for it; the entry gets the sizes.
     */
    public boolean CreateWriteFileToCloudThread(final String localPath, final String cloudFilename, final String displayPath,
                                                final CFSEntry entry, final int[] statusCode) {
        final boolean[] result = {false};
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = readLocalFile(new File(localPath));
                if (buf == null) {
                    XMPPTransfer.writeCloudTransferToLogFile("CreateWriteFileToCloudThread(" + displayPath + "): cannot read");
                    return;
                }
                long stored = WriteFileToCloud(cloudFilename, buf, statusCode);
                if (stored <= 0) return;
                if (entry != null) {
                    entry.uncompsize = buf.length;
                    entry.compsize = stored;
                    entry.transfer_finished = true;
                    entry.modified = true;
                }
                result[0] = true;
            }
        }, "CloudWrite");
        // As in the read case, the progress step uses the entry's uncompsize from before this
        // upload.
        return runAndShowProgress(t, entry != null ? entry.uncompsize : 0) && result[0];
    }

    public boolean runAndShowProgress(Thread t, long size) {
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            return false;
        }
        // Progress after this file is the effort already done (total minus remaining) plus this
        // file's size, out of App.mTotalEffort; for example total 1000, remaining 600 and size 150
        // give 550 of 1000.
        ProgressActivity.showProgress(App.mTotalEffort - App.mRemainingEffort + size, App.mTotalEffort);
        return true;
    }

    /**
     * Deletes everything the cloud index of this profile knows about, then the index and the lock
     * file, and forgets the local copy of the index. Without inCurrentThread it runs in a worker
     * thread.
     */
    public void ClearCloud(boolean inCurrentThread) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                XMPPTransfer.writeCloudTransferToLogFile("ClearCloud(" + mProfile + ")");
                ArrayList<CloudDirEntry> dirs = new ArrayList<>();
                ArrayList<String> names = new ArrayList<>();
                // A count above 0 means an index was read and its tree gives the files to delete;
                // 0 without an error means there is no index, and only the two fixed names are
                // deleted.
                if (CloudFS.ReadCloudDirsFromCloud(mProfile, dirs) > 0) {
                    CFSEntry root = CloudFS.GetCloudDirsRec("/", dirs);
                    collectFileHashes(root, names);
                } else if (App.mFiletransferErrCode != ERR_NONE) {
                    ToastActivity.ShowToast(App.getContext().getString(
                            App.mFiletransferErrCode == ERR_WRONG_ENCPW ? R.string.wrongencpw : R.string.cant_connect), 0, null);
                    return;
                }
                // These are the two fixed names that the method comment calls the index and the
                // lock file; they go last, after every file the index lists.
                names.add("0E762494212468AF27893487423923DC");
                names.add("0C57348AF6724HED478923ADFE894894");
                boolean ok = true;
                for (String name : names) {
                    // A 404 means the file is already gone and is not a failure; any other failed
                    // delete marks the run as failed, but the loop still tries the rest.
                    if (!DeleteFileFromCloud(name, null) && App.mFiletransferStatusCode != 404) ok = false;
                }
                String syncPurpose = FileTransferActivity.getSharedPreferencesString("syncPurpose" + mProfile);
                // The local registry copy and its write time stamp are reset, so the next sync
                // does not take the deleted index as current; a file manager showing this profile
                // drops its tree.
                CloudFS.DeleteCloudDirsFromRegistry(mProfile, syncPurpose);
                CloudFS.mTimestampCloudDirsWrittenToCloud = 0;
                if (CloudFileManagerActivity.mSelectedProfile == mProfile) CloudFileManagerActivity.mCloudRoot = null;
                if (!ok) ToastActivity.ShowToast(App.getContext().getString(R.string.cant_connect), 0, null);
                // Reading the quota again makes the stored free space reflect the deletions.
                ReadQuotaFromCloud();
            }
        };
        if (inCurrentThread) r.run();
        else new Thread(r, "ClearCloud").start();
    }

    /**
     * Walks the tree depth first and collects the cloud names of files only, since directories
     * have no cloud file of their own; each name is GetFilenameHash's result without its first
     * character.
     */
    public static void collectFileHashes(CFSEntry dir, List<String> names) {
        if (dir == null || dir.children == null) return;
        for (CFSEntry e : dir.children.values()) {
            if (e.isDirectory()) collectFileHashes(e, names);
            else names.add(CloudFS.GetFilenameHash(e.path, true).substring(1));
        }
    }

    /**
     * Asks the cloud for its size and free space. Returns whether the cloud answered; the quota
     * goes to mQuota/mAvailable (GB) and to the prefs quota<p>/avail<p> (MB) and q_now<p>.
     */
    public boolean ReadQuotaFromCloud() {
        App.mFiletransferErrCode = ERR_NONE;
        long total = -1, free = -1;
        boolean connected = false;
        // SFTP quota comes from the statvfs extension. JSch reports sizes in kilobytes, hence ×
        // 1024, and a server without the extension leaves total and free at -1, so the session
        // counts as connected but nothing is stored.
        if (mCloudProvider == 1) {
            try {
                ChannelSftp c = sftp();
                connected = true;
                try {
                    SftpStatVFS vfs = c.statVFS(".");
                    total = vfs.getSize() * 1024L;
                    free = vfs.getAvailForNonRoot() * 1024L;
                } catch (SftpException e) {
                    XMPPTransfer.writeCloudTransferToLogFile("ReadQuotaFromCloud: no statvfs: " + e);
                }
            } catch (Exception e) {
                sftpFailed(e);
            } finally {
                closeSftp();
            }
        } else if (mCloudProvider == 10 || mCloudProvider == 8 || mCloudProvider == 9) {
            String url;
            if (mCloudProvider == 10) {
                // Nextcloud's user info is asked in JSON, and its quota is nested under
                // ocs.data.quota.
                url = nextcloudHost() + "ocs/v1.php/cloud/users/" + urlEncode(FileTransferActivity.getSharedPreferencesString("username" + mProfile)) + "?format=json";
            } else {
                // A shared cloud without a received bucket has nothing to ask, which counts as not
                // connected below.
                url = getBucketID().isEmpty() ? null : SHARE_HOST + getBucketID() + "/quota";
            }
            byte[] res = url != null ? http("GET", url, null) : null;
            if (url == null) notConnected();
            if (res != null) {
                connected = true;
                try {
                    JSONObject o = new JSONObject(new String(res, StandardCharsets.UTF_8));
                    if (mCloudProvider == 10) o = o.getJSONObject("ocs").getJSONObject("data").getJSONObject("quota");
                    free = o.getLong("free");
                    // Without "total", the total is computed as free plus "used"; for example free
                    // 4,000,000,000 and used 1,000,000,000 give 5,000,000,000.
                    total = o.has("total") ? o.getLong("total") : free + o.getLong("used");
                } catch (Exception e) {
                    XMPPTransfer.writeCloudTransferToLogFile("ReadQuotaFromCloud: " + e);
                }
            }
        } else if (isSignInProvider()) {
            // Dropbox takes a POST with no body, which http sends as a zero-length body; the other
            // sign-in providers answer a GET.
            byte[] res = mCloudProvider == 6 ? http("POST", DROPBOX_API + "users/get_space_usage", null)
                    : http("GET", mCloudProvider == 2 ? ONEDRIVE : mCloudProvider == 4 ? BOX_API + "users/me?fields=space_amount,space_used"
                    : mCloudProvider == 7 ? GDRIVE + "about?fields=storageQuota" : auth.SUGARSYNC + "user", null);
            if (res != null) {
                connected = true;
                String s = new String(res, StandardCharsets.UTF_8);
                try {
                    if (mCloudProvider == 3) {
                        // SugarSync answers in XML; a missing tag gives null, parseLong throws,
                        // and the catch below leaves the values at -1.
                        total = Long.parseLong(xmlValue(s, "limit"));
                        free = total - Long.parseLong(xmlValue(s, "usage"));
                    } else {
                        JSONObject o = new JSONObject(s);
                        if (mCloudProvider == 2) {
                            total = o.getJSONObject("quota").getLong("total");
                            free = o.getJSONObject("quota").getLong("remaining");
                        } else if (mCloudProvider == 4) {
                            total = o.getLong("space_amount");
                            free = total - o.getLong("space_used");
                        } else if (mCloudProvider == 6) {
                            total = o.getJSONObject("allocation").getLong("allocated");
                            free = total - o.getLong("used");
                        } else {
                            total = o.getJSONObject("storageQuota").getLong("limit");
                            free = total - o.getJSONObject("storageQuota").getLong("usage");
                        }
                    }
                } catch (Exception e) {
                    XMPPTransfer.writeCloudTransferToLogFile("ReadQuotaFromCloud: " + e);
                }
            }
        } else {
            notConnected();
        }
        // Only a complete answer is stored: GB are decimal (÷ 1e9) and the prefs keep decimal MB,
        // so 5,000,000,000 bytes give mQuota 5.0 and quota<p> 5000. q_now holds the time of
        // reading in milliseconds.
        if (connected && total >= 0 && free >= 0) {
            mQuotaProfile = mProfile;
            mQuota = total / 1e9;
            mAvailable = free / 1e9;
            mQuotaReceived = true;
            FileTransferActivity.putSharedPreferencesLong("quota" + mProfile, total / 1000000L);
            FileTransferActivity.putSharedPreferencesLong("avail" + mProfile, free / 1000000L);
            FileTransferActivity.putSharedPreferencesLong("q_now" + mProfile, System.currentTimeMillis());
        } else if (mQuotaProfile == mProfile) {
            mQuotaReceived = false;
        }
        // Returns whether the cloud answered, even when its numbers could not be parsed.
        return connected;
    }

    // ------------------------------------------------------------------------------------------
    // file transfer to contacts

    /**
     * Continues a transfer that was interrupted after some of its files (resume point stored in
     * the prefs "get2clouds_transfers"). Returns false if there is nothing to continue.
     */
    public boolean StartFiletransferFromRegistry(TransferJob job) {
        SharedPreferences reg = App.getContext().getSharedPreferences("get2clouds_transfers", 0);
        // The "done" key exists only from the first stored file until finishTransfer removes it
        // after success, so its presence marks an interrupted job.
        if (!reg.contains("done" + job.mDownloadIdHash)) return false;
        if (job.mTransferType == TransferJob.UPLOAD) return StartFiletransferUpload(job);
        if (job.mTransferType == TransferJob.DOWNLOAD) return StartFiletransferDownload(job);
        return false;
    }

    /**
     * Uploads the job's files with a manifest into the transfer folder of the app's own storage,
     * then writes the transfer note and sends it to the receiver. The files are encrypted with a
     * generated password that the note's link carries (mAutoGenEncPW), or with the profile's
     * password, which the receiver is asked for. Returns false if the transfer cannot start now
     * (the job stays queued).
     */
    public boolean StartFiletransferUpload(final TransferJob job) {
        return startTransfer(job, true);
    }

    /**
     * Downloads the files a transfer note points to (job.mOpenUri
     * "get2clouds2transfer://--objecturl=<bucket>/transfer/<password>uadtvc<id>") into
     * App.mDownloadFolder.
     */
    public boolean StartFiletransferDownload(final TransferJob job) {
        return startTransfer(job, false);
    }

    /** Runs the upload or the download on its own thread; false if it cannot start now. */
    private boolean startTransfer(final TransferJob job, final boolean upload) {
        // canStart claims the global running flags, so from here finishTransfer must run; the
        // worker catches exceptions from the transfer before calling it.
        if (!canStart(job)) return false;
        mTransferJob = job;
        final String name = upload ? "FiletransferUpload" : "FiletransferDownload";
        new Thread(() -> {
            boolean ok = false;
            try {
                ok = upload ? doUpload(job) : doDownload(job);
            } catch (Exception e) {
                XMPPTransfer.writeCloudTransferToLogFile("Start" + name + ": " + e);
            }
            finishTransfer(job, ok);
        }, name).start();
        // True means started, not finished; the outcome arrives through finishTransfer.
        return true;
    }

    public boolean canStart(TransferJob job) {
        // Only one transfer or sync at a time, and only online; false leaves the job queued
        // without touching any flags.
        if (App.mFileTransferIsRunning || App.mSyncIsRunning) return false;
        if (!XMPPTransfer.isInternetReachable(true, false)) return false;
        App.mFileTransferIsRunning = true;
        App.mOmegaFileTransferIsRunning = job.mIsOmegaFiletransfer;
        App.mRunningTransfers++;
        App.mCurrentFiletransferDownloadID = job.mDownloadIdHash;
        job.mStatus = TransferJob.LOADING;
        if (App.mJobPool != null) App.mJobPool.setStatus(job.mDownloadIdHash, TransferJob.LOADING);
        // The progress screen starts at 0 of 0 with its hide button, before the worker knows any
        // sizes.
        ProgressActivity.reset();
        ProgressActivity.mShowHideButton = true;
        ProgressActivity.showProgress(0, 0);
        return true;
    }

    public void finishTransfer(TransferJob job, boolean ok) {
        ProgressActivity.stopProgress();
        App.mRunningTransfers--;
        App.mFileTransferIsRunning = false;
        App.mOmegaFileTransferIsRunning = false;
        App.mCurrentFiletransferDownloadID = "";
        XMPPTransfer.writeCloudTransferToLogFile("finishTransfer(" + job.mDownloadIdHash + ", " + ok + ")");
        // Checked before anything changes, so a job started outside the pool skips every pool
        // update.
        boolean inPool = App.mJobPool != null && App.mJobPool.jobs.contains(job);
        if (ok) {
            // Removing the resume point makes a later start of the same id begin at the first
            // file.
            App.getContext().getSharedPreferences("get2clouds_transfers", 0).edit().remove("done" + job.mDownloadIdHash).apply();
            job.mStatus = TransferJob.FINISHED;
            // the pool's list is the job screen's list: it changes on the main thread, between layouts
            if (inPool) new Handler(Looper.getMainLooper()).post(App.mJobPool::removeFirstAndStartNext);
        } else {
            job.mStatus = TransferJob.INTERRUPTED;
            if (inPool) {
                App.mJobPool.setStatus(job.mDownloadIdHash, TransferJob.INTERRUPTED);
                // An empty running id lets the pool start another job.
                App.mJobPool.mRunningJobID = "";
            }
            // A cancel by the user sets mProgressCanceled, and then neither the failure note nor
            // the toast is shown.
            if (!ProgressActivity.mProgressCanceled) {
                updateFiletransferNote(App.getContext().getString(R.string.filetransferFailed), job.mDownloadIdHash);
                ToastActivity.ShowToast(App.getContext().getString(
                        App.mFiletransferErrCode == ERR_WRONG_ENCPW ? R.string.wrongencpw : R.string.cant_connect), 0, null);
            }
        }
        if (inPool && App.mJobPool.viewer != null) App.mJobPool.viewer.updateJobPool();
        App.updateCurrentActivity();
    }

    public boolean doUpload(TransferJob job) throws Exception {
        App.mFiletransferErrCode = ERR_NONE;
        SharedPreferences reg = App.getContext().getSharedPreferences("get2clouds_transfers", 0);
        int done = reg.getInt("done" + job.mDownloadIdHash, 0);
        // The password is kept with the resume point, so a resumed upload encrypts the remaining
        // files with the same password as those already sent; it is removed after the note is
        // written.
        String pw = reg.getString("pw" + job.mDownloadIdHash, "");
        if (pw.isEmpty()) {
            if (job.mAutoGenEncPW) {
                byte[] rnd = new byte[16];
                new SecureRandom().nextBytes(rnd);
                // A random 16-byte value goes through md5, and the first 16 characters of the
                // result become the link's password.
                pw = FileTransferActivity.md5(rnd).substring(0, 16);
            } else {
                pw = getEncPW();
            }
            if (pw.isEmpty()) {
                App.mFiletransferErrCode = ERR_WRONG_ENCPW;
                return false;
            }
            reg.edit().putString("pw" + job.mDownloadIdHash, pw).apply();
        }

        List<Uri> uris = job.mUrisToUpload;
        if (uris == null || uris.isEmpty()) return false;
        // The job's names are used only when there is exactly one per uri; otherwise each name
        // comes from its uri.
        String[] givenNames = job.mNamesToUpload.split(";");
        StringBuilder manifest = new StringBuilder();
        StringBuilder names = new StringBuilder();
        job.mProgressMax = job.mAllSizesToUpload;
        job.mProgress = 0;
        for (int i = 0; i < uris.size(); i++) {
            Uri uri = uris.get(i);
            String name = uploadName(uri, i < givenNames.length && uris.size() == givenNames.length ? givenNames[i] : null);
            // Files that are already up are read again too, because their sizes and names go into
            // the manifest.
            byte[] buf = readUri(uri);
            if (buf == null) {
                XMPPTransfer.writeCloudTransferToLogFile("doUpload: cannot read " + uri);
                return false;
            }
            // One manifest line per file: size, tab, name, newline, for example
            // "5120\treport.pdf\n". Line i matches part _i, which doDownload relies on.
            manifest.append(buf.length).append('\t').append(name).append('\n');
            if (names.length() > 0) names.append(';');
            names.append(name);
            // Parts before the resume point are skipped; done is raised after each PUT, so an
            // interruption resumes right after the last stored part.
            if (i >= done) {
                // Part i is stored as uadtvc<id>_<i> and the manifest as uadtvc<id>; doDownload
                // builds the same names.
                String pname = "uadtvc" + job.mDownloadIdHash + "_" + i;
                byte[] enc = encode(buf, pw);
                if (enc == null || http("PUT", SHARE_HOST + transferFolder() + pname, enc) == null) return false;
                reg.edit().putInt("done" + job.mDownloadIdHash, i + 1).apply();
            }
            // Progress counts plain bytes, matching mAllSizesToUpload.
            job.mProgress += buf.length;
            showTransferProgress(job);
            if (ProgressActivity.mProgressCanceled) return false;
        }
        byte[] encManifest = encode(manifest.toString().getBytes(StandardCharsets.UTF_8), pw);
        // The manifest is uploaded last, so it appears only after every part it lists.
        if (encManifest == null || http("PUT", SHARE_HOST + transferFolder() + "uadtvc" + job.mDownloadIdHash, encManifest) == null) return false;

        // The link carries the password only when it was generated, as
        // <bucket>/transfer/<pw>uadtvc<id>; with the profile's password the part between the slash
        // and uadtvc stays empty, and the receiver is asked for it.
        String objectUrl = transferFolder() + (job.mAutoGenEncPW ? pw : "") + "uadtvc" + job.mDownloadIdHash;
        mTransferJob = job;
        DataAdapter.BotherMeNoteInfo note = writeFiletransferNote(buildNoteText(job, App.getContext().getString(R.string.filetransferSent), objectUrl, names.toString()));
        if (job.mUseMessenger && job.mReceiverId.length() > 0 && note != null) {
            new XMPPTransfer(false).SendNote(note, job.mReceiverId);
        }
        // The password is dropped only on success; after a failure it stays for the resume.
        reg.edit().remove("pw" + job.mDownloadIdHash).apply();
        return true;
    }

    public boolean doDownload(TransferJob job) throws Exception {
        String uri = job.mOpenUri.toString();
        int p = uri.indexOf("--objecturl=");
        if (p < 0) return false;
        String objectUrl = uri.substring(p + "--objecturl=".length());
        int idPos = objectUrl.indexOf("uadtvc");
        // Everything up to the last "/" before "uadtvc" is the folder, the text between them is
        // the password and the rest is the id. For example "B/transfer/pwuadtvc42" gives base
        // SHARE_HOST + "B/transfer/", pw "pw" and id "42".
        int slash = objectUrl.lastIndexOf('/', idPos);
        if (idPos < 0 || slash < 0) return false;
        String base = SHARE_HOST + objectUrl.substring(0, slash + 1);
        String pw = objectUrl.substring(slash + 1, idPos);
        String id = objectUrl.substring(idPos + "uadtvc".length());
        if (pw.isEmpty()) {
            pw = XMPPAlertActivity.AskForEncPW(App.getContext().getString(R.string.fileTransfer), job.mComment);
            // No answer or the dialog's cancel marker counts as a user cancel, which
            // finishTransfer does not report as a failure.
            if (pw == null || pw.equals("cAnCeLeD#NOS")) {
                ProgressActivity.mProgressCanceled = true;
                return false;
            }
        }

        App.mFiletransferErrCode = ERR_NONE;
        byte[] encManifest = http("GET", base + "uadtvc" + id, null);
        if (encManifest == null) return false;
        // The same password encrypted the manifest and every part, so a manifest that does not
        // decode means a wrong password.
        byte[] manifestBuf = decode(encManifest, pw);
        if (manifestBuf == null) {
            App.mFiletransferErrCode = ERR_WRONG_ENCPW;
            return false;
        }
        String[] lines = new String(manifestBuf, StandardCharsets.UTF_8).split("\n");
        // The sizes are summed for the progress maximum first. Lines without a tab after at least
        // one digit are skipped here and in the loop below, and split drops the final empty line.
        job.mProgressMax = 0;
        for (String line : lines) {
            int tab = line.indexOf('\t');
            if (tab > 0) job.mProgressMax += Long.parseLong(line.substring(0, tab));
        }
        job.mProgress = 0;
        SharedPreferences reg = App.getContext().getSharedPreferences("get2clouds_transfers", 0);
        int done = reg.getInt("done" + job.mDownloadIdHash, 0);
        // The canonical form makes the prefix test below compare resolved paths.
        File downloadDir = new File(App.mDownloadFolder).getCanonicalFile();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            int tab = lines[i].indexOf('\t');
            if (tab <= 0) continue;
            long size = Long.parseLong(lines[i].substring(0, tab));
            String name = lines[i].substring(tab + 1);
            if (i >= done) {
                byte[] enc = http("GET", base + "uadtvc" + id + "_" + i, null);
                if (enc == null) return false;
                byte[] buf = decode(enc, pw);
                if (buf == null) {
                    App.mFiletransferErrCode = ERR_WRONG_ENCPW;
                    return false;
                }
                // getCanonicalFile resolves "..", so a name such as "../x" ends outside
                // downloadDir and fails the prefix test.
                File file = new File(downloadDir, name).getCanonicalFile();
                // a name must not lead out of the download folder
                if (!file.getPath().startsWith(downloadDir.getPath() + File.separator)) {
                    XMPPTransfer.writeCloudTransferToLogFile("doDownload: invalid file name: " + name);
                    return false;
                }
                file.getParentFile().mkdirs();
                // An existing file is kept, and the new one gets the first free "name (n).ext";
                // the name reported afterwards is this actual name relative to the folder.
                file = new File(getFreeFilename(file.getPath()));
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(buf);
                fos.close();
                name = file.getPath().substring(downloadDir.getPath().length() + 1);
                // The resume point moves only after the part is written to disk.
                reg.edit().putInt("done" + job.mDownloadIdHash, i + 1).apply();
            }
            if (names.length() > 0) names.append(';');
            names.append(name);
            job.mProgress += size;
            showTransferProgress(job);
            if (ProgressActivity.mProgressCanceled) return false;
        }

        // The receiver's note is found by the id from the link, and the sender gets the same id in
        // its "received" message.
        updateFiletransferNote(App.getContext().getString(R.string.filetransferReceived), id);
        if (job.mSenderId.length() > 0) {
            new XMPPTransfer(false).SendFiletransferXMPPMsg(job.mSenderId, id, "received");
        }
        XMPPTransfer.writeCloudTransferToLogFile("doDownload: received " + names);
        return true;
    }

    public void showTransferProgress(TransferJob job) {
        ProgressActivity.showProgress(job.mProgress, job.mProgressMax);
        if (App.mJobPool != null && App.mJobPool.viewer != null) App.mJobPool.viewer.updateJobPool();
    }

    /**
     * Name of an uploaded file: the name the job lists for it when that names the same file,
     * otherwise the document's display name.
     */
    public static String uploadName(Uri uri, String givenName) {
        if ("file".equals(uri.getScheme())) {
            // For a file uri the given name is accepted only if the path ends with it, so a name
            // with subfolders can stay.
            if (givenName != null && givenName.length() > 0 && uri.getPath().endsWith(givenName)) return givenName;
            return uri.getLastPathSegment();
        }
        String name = null;
        Cursor cursor = null;
        try {
            // Any failure of the content query leaves name null, and the given name or the last
            // path segment is used instead.
            cursor = App.getContext().getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return name != null && name.length() > 0 ? name : (givenName != null ? givenName : uri.getLastPathSegment());
    }

    public static byte[] readUri(Uri uri) {
        try {
            InputStream is = App.getContext().getContentResolver().openInputStream(uri);
            if (is == null) return null;
            return readStream(is);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] readLocalFile(File file) {
        try {
            return readStream(new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] readStream(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[65536];
        int n;
        while ((n = is.read(b)) > 0) bos.write(b, 0, n);
        is.close();
        return bos.toByteArray();
    }

    // ------------------------------------------------------------------------------------------
    // transfer notes (type 0x200, ident = the transfer's download id hash)

    public String buildNoteText(TransferJob job, String status, String objectUrl, String names) {
        // The status sits between the note's first <i> and </i>, which updateFiletransferNote
        // replaces, and the file names are the link text, which namesFromNoteText reads back.
        String text = "<b>" + job.mComment + "</b><br><i>" + status + "</i><br>";
        if (objectUrl != null) {
            text += "<a href=\"" + SHARE_HOST + objectUrl + "\">" + names + "</a>";
        } else {
            text += names;
        }
        // The autoload and omega marks go after the visible text, only for omega transfers that
        // load by themselves.
        if (job.mIsOmegaFiletransfer && job.mAutoLoad) text += "<autoload><omega>";
        return text;
    }

    /**
     * Creates the note of mTransferJob with the given status, e.g. while the job is queued.
     */
    public void createFiletransferNote(String status) {
        if (mTransferJob == null) return;
        writeFiletransferNote(buildNoteText(mTransferJob, status, null, mTransferJob.mNamesToUpload));
    }

    /**
     * Writes the note of mTransferJob with this text, as a new note or over the one with the same
     * ident.
     */
    public DataAdapter.BotherMeNoteInfo writeFiletransferNote(String text) {
        TransferJob job = mTransferJob;
        DataAdapter db = new DataAdapter();
        db.open(false);
        DataAdapter.BotherMeNoteInfo note = findFiletransferNote(db, job.mDownloadIdHash);
        // Time stamps add the server-time difference in seconds, so the note agrees with the
        // server clock; a new note expires 7 days from now.
        long now = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
        if (note == null) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, 7);
            note = new DataAdapter.BotherMeNoteInfo(0x200, now, cal.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L, -1, job.mDownloadIdHash);
            note.setBugMeMode(2);
            note.setSelfieCheck(false);
            note.setSendState(0);
            note.setSentTime(now);
            note.setReceiveTime(0);
            note.setMsgFrom(App.XMPPGlobals.getMyXmppUserid());
            note.setMsgTo(job.mReceiverId);
            note.setMsgGroup(job.mReceiverId);
            note.setText(text);
            // createBotherMeNote returns the new row's id, which the note keeps so later writes
            // update that row.
            note.setId(db.createBotherMeNote(note));
        } else {
            note.setText(text);
            db.updateBotherMeNote(note);
        }
        db.close();
        App.updateCurrentActivity();
        return note;
    }

    /**
     * Replaces the status line of the transfer note with this ident.
     */
    public void updateFiletransferNote(String status, String downloadId) {
        DataAdapter db = new DataAdapter();
        db.open(false);
        DataAdapter.BotherMeNoteInfo note = findFiletransferNote(db, downloadId);
        if (note != null) {
            String text = note.getText();
            int a = text.indexOf("<i>");
            int b = text.indexOf("</i>");
            // Only the first <i>…</i> is replaced, and a note without one stays as it is; for
            // example "<b>c</b><br><i>Sent</i><br>x" with status "Received" becomes
            // "<b>c</b><br><i>Received</i><br>x".
            if (a != -1 && b > a) {
                note.setText(text.substring(0, a + 3) + status + text.substring(b));
                db.updateBotherMeNote(note);
            }
        }
        db.close();
        App.updateCurrentActivity();
    }

    public static DataAdapter.BotherMeNoteInfo findFiletransferNote(DataAdapter db, String ident) {
        DataAdapter.BotherMeNoteInfo found = null;
        // 512 is the 0x200 type bit of transfer notes; the first note with a matching ident wins.
        Cursor c = db.fetchAllBotherMeNotesWhere("(type & 512) != 0");
        if (c == null) return null;
        while (c.moveToNext()) {
            DataAdapter.BotherMeNoteInfo note = DataAdapter.createBotherMeNoteInfoFromCursor(c);
            if (ident.equals(note.getIdent())) {
                found = note;
                break;
            }
        }
        c.close();
        return found;
    }

    /**
     * Sent (sent == true) or received file transfers, newest first, from their notes.
     */
    public static ArrayList<TransferEntry> loadTransfersFromDB(boolean sent) {
        ArrayList<TransferEntry> list = new ArrayList<>();
        DataAdapter db = new DataAdapter();
        db.open(true);
        Cursor c = db.fetchAllBotherMeNotesWhere("(type & 512) != 0");
        if (c != null) {
            while (c.moveToNext()) {
                DataAdapter.BotherMeNoteInfo note = DataAdapter.createBotherMeNoteInfoFromCursor(c);
                // a note written here has no receive time, a received one has
                boolean isSent = note.getReceiveTime() == 0;
                if (isSent != sent) continue;
                TransferEntry e = new TransferEntry();
                e.timestamp = isSent ? note.getSentTime() : note.getReceiveTime();
                e.partner = isSent ? note.getMsgTo() : note.getMsgFrom();
                e.files = namesFromNoteText(note.getText());
                // Each entry goes in front, so the list is the reverse of the cursor's order.
                list.add(0, e);
            }
            c.close();
        }
        db.close();
        return list;
    }

    public static String namesFromNoteText(String text) {
        if (text == null) return "";
        // The link text comes first; without a link the names are the text after the last <br> up
        // to the next tag, so a queued note "<b>c</b><br><i>s</i><br>a;b<autoload>" gives "a;b".
        int a = text.indexOf("<a href=");
        if (a >= 0) {
            int s = text.indexOf("\">", a);
            int e = text.indexOf("</a>", a);
            if (s >= 0 && e > s) return text.substring(s + 2, e);
        }
        int b = text.lastIndexOf("<br>");
        String rest = b >= 0 ? text.substring(b + 4) : text;
        int tag = rest.indexOf('<');
        return tag >= 0 ? rest.substring(0, tag) : rest;
    }

    /**
     * The path itself if no file has that name, else the first free "name (n).ext".
     */
    public static String getFreeFilename(String path) {
        if (!new File(path).exists()) return path;
        // A dot before the last "/" belongs to a folder, so "/d.x/file" gets "/d.x/file (1)".
        // Otherwise "/d/a.txt" is tried as "/d/a (1).txt", "/d/a (2).txt" and so on until one is
        // free.
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        String stem = dot > slash ? path.substring(0, dot) : path;
        String ext = dot > slash ? path.substring(dot) : "";
        for (int n = 1; ; n++) {
            String candidate = stem + " (" + n + ")" + ext;
            if (!new File(candidate).exists()) return candidate;
        }
    }

    // ------------------------------------------------------------------------------------------
    // encryption

    /**
     * The encryption password of this profile; the app's own storage keeps separate ones for the
     * private and the corporate purpose.
     */
    public String getEncPW() {
        // Own storage in the corp folder reads the encpwc key, every other case the encpw key of
        // the same profile number.
        if (mProfile < 0 && getFolder().equals("corp")) return FileTransferActivity.getSharedPreferencesString("encpwc" + mProfile);
        return FileTransferActivity.getSharedPreferencesString("encpw" + mProfile);
    }

    public static byte[] encode(byte[] data, String pw) {
        try {
            byte[] salt = new byte[16];
            // A fresh salt on each call means the same data encrypts differently each time; decode
            // takes the salt back from the first 16 bytes to derive the same key.
            new SecureRandom().nextBytes(salt);
            byte[] key = XMPPTransfer.generateKey(pw, salt);
            return XMPPTransfer.encodeBuffer(key, salt, XMPPTransfer.compress(data));
        } catch (Exception e) {
            XMPPTransfer.writeCloudTransferToLogFile("FileTransfer.encode: " + e);
            return null;
        }
    }

    public static byte[] decode(byte[] buf, String pw) {
        // Fewer than 32 bytes cannot even hold the salt and iv.
        if (buf == null || buf.length < 32) return null;
        try {
            byte[] key = XMPPTransfer.generateKey(pw, Arrays.copyOfRange(buf, 0, 16));
            // Any exception, including inflating data decrypted with a wrong key, yields null,
            // which callers take as a wrong password.
            return XMPPTransfer.decompress(XMPPTransfer.decodeBuffer(key, buf));
        } catch (Exception e) {
            return null;
        }
    }

    // ------------------------------------------------------------------------------------------
    // providers

    // CloudFS passes hashes with and without the leading "/"
    public static String cloudName(String filename) {
        return filename.startsWith("/") ? filename.substring(1) : filename;
    }

    /**
     * The folder of the own storage or shared cloud inside its bucket: "priv", "corp" or the
     * shared purpose.
     */
    public String getFolder() {
        if (mCloudProvider == 9) {
            String p = FileTransferActivity.getSharedPreferencesString("sharePurpose" + mProfile);
            // Anything other than "corp", including an unset pref, maps to "priv"; shared clouds
            // read sharePurpose, the own storage syncPurpose.
            return p.equals("corp") ? "corp" : "priv";
        }
        String p = FileTransferActivity.getSharedPreferencesString("syncPurpose" + mProfile);
        return p.equals("corp") ? "corp" : "priv";
    }

    /**
     * Bucket of the own storage (made on first use) or of the shared cloud (received from its
     * owner).
     */
    public String getBucketID() {
        if (mCloudProvider == 9) return FileTransferActivity.getSharedPreferencesString("bucketID" + mProfile);
        return ownBucketID();
    }

    public static String ownBucketID() {
        // The key "bucketID-1" is shared by all own-storage profiles and the transfer folder. The
        // first call stores a random bucket there, so every later call gets the same one.
        String bucket = FileTransferActivity.getSharedPreferencesString("bucketID-1");
        if (bucket.isEmpty()) {
            byte[] rnd = new byte[16];
            new SecureRandom().nextBytes(rnd);
            bucket = FileTransferActivity.md5(rnd).toUpperCase();
            FileTransferActivity.putSharedPreferencesString("bucketID-1", bucket);
        }
        return bucket;
    }

    /**
     * Files sent to contacts wait in the transfer folder of the app's own storage, the place the
     * receiver can fetch them from.
     */
    public static String transferFolder() {
        return ownBucketID() + "/transfer/";
    }

    public String nextcloudHost() {
        String host = FileTransferActivity.getSharedPreferencesString("sftphost" + mProfile).trim();
        if (!host.startsWith("http://") && !host.startsWith("https://")) host = "https://" + host;
        if (!host.endsWith("/")) host += "/";
        return host;
    }

    public String folderUrl() {
        if (mCloudProvider == 10) {
            return nextcloudHost() + "remote.php/dav/files/" + urlEncode(FileTransferActivity.getSharedPreferencesString("username" + mProfile)) + "/";
        }
        return SHARE_HOST + getBucketID() + "/" + getFolder() + "/";
    }

    public static String urlEncode(String s) {
        try {
            // URLEncoder writes a space as "+", which stays a plus in a URL path, so it becomes
            // %20.
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return s;
        }
    }

    public boolean isHttpProvider() {
        return mCloudProvider == 10 || mCloudProvider == 8 || mCloudProvider == 9;
    }

    public boolean isSignInProvider() {
        return mCloudProvider == 2 || mCloudProvider == 3 || mCloudProvider == 4 || mCloudProvider == 6 || mCloudProvider == 7;
    }

    // unknown providers, and sign-in providers without an access token, are not connected
    public void notConnected() {
        // 401 is set as the status, so callers checking the status see a refusal rather than a
        // missing file.
        App.mFiletransferStatusCode = 401;
        App.mFiletransferErrCode = ERR_NOT_CONNECTED;
        auth.gConnectedForFileSystem = false;
    }

    public byte[] rawGet(String name) {
        if (isSignInProvider()) {
            // OneDrive and Dropbox address files by path; the other sign-in providers first look
            // up the id, and for SugarSync the id is the file's URL, whose content is at "/data".
            if (mCloudProvider == 2) return http("GET", ONEDRIVE + "/special/approot:/" + urlEncode(name) + ":/content", null);
            if (mCloudProvider == 6) return http("POST", DROPBOX_CONTENT + "files/download", null, "Dropbox-API-Arg", dropboxArg(name, ""));
            String id = fileId(name);
            if (id == null) return null;
            return http("GET", mCloudProvider == 4 ? BOX_API + "files/" + id + "/content" : mCloudProvider == 7 ? GDRIVE + "files/" + id + "?alt=media" : id + "/data", null);
        }
        if (isHttpProvider()) {
            return http("GET", folderUrl() + name, null);
        }
        if (mCloudProvider != 1) {
            notConnected();
            return null;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The file is read into memory, and 200 is set by hand so SFTP callers see the same
            // codes as HTTP ones.
            sftp().get(name, bos);
            App.mFiletransferStatusCode = 200;
            return bos.toByteArray();
        } catch (Exception e) {
            sftpFailed(e);
            return null;
        } finally {
            closeSftp();
        }
    }

    public boolean rawPut(String name, byte[] data) {
        if (isSignInProvider()) {
            if (mCloudProvider == 2) return http("PUT", ONEDRIVE + "/special/approot:/" + urlEncode(name) + ":/content", data) != null;
            if (mCloudProvider == 6) {
                return http("POST", DROPBOX_CONTENT + "files/upload", data, "Dropbox-API-Arg", dropboxArg(name, ",\"mode\":\"overwrite\""),
                        "Content-Type", "application/octet-stream") != null;
            }
            String id = fileId(name);
            // No id and no error means the file does not exist yet (fileId set 404); an error from
            // the listing stops the upload.
            if (id == null && App.mFiletransferErrCode != ERR_NONE) return false;
            if (mCloudProvider == 4) {
                // a new file, or a new version of the file
                String boundary = "----get2clouds" + System.currentTimeMillis();
                // With no id the upload makes a new file in the root folder (parent id "0"); with
                // an id it goes to that file's content as a new version.
                byte[] body = multipart(boundary, "{\"name\":" + JSONObject.quote(name) + ",\"parent\":{\"id\":\"0\"}}", data);
                return http("POST", BOX_UPLOAD + (id == null ? "content" : id + "/content"), body, "Content-Type", "multipart/form-data; boundary=" + boundary) != null;
            }
            if (id == null) {
                // Google Drive and SugarSync make the file first, then take its content
                byte[] res = mCloudProvider == 7
                        ? http("POST", GDRIVE + "files", ("{\"name\":" + JSONObject.quote(name) + "}").getBytes(StandardCharsets.UTF_8), "Content-Type", "application/json; charset=UTF-8")
                        : http("POST", sugarSyncFolder(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><file><displayName>" + auth.xml(name)
                        + "</displayName><mediaType>application/octet-stream</mediaType></file>").getBytes(StandardCharsets.UTF_8), "Content-Type", "application/xml");
                if (res == null) return false;
                try {
                    // Google Drive names the new id in its JSON reply, SugarSync names the new
                    // file's URL in the Location header that http saved.
                    id = mCloudProvider == 7 ? new JSONObject(new String(res, StandardCharsets.UTF_8)).getString("id") : mLocation;
                } catch (Exception e) {
                    XMPPTransfer.writeCloudTransferToLogFile("FileTransfer: new file " + name + ": " + e);
                    return false;
                }
            }
            if (mCloudProvider == 7) {
                // HttpURLConnection has no PATCH
                return http("POST", GDRIVE_UPLOAD + id + "?uploadType=media", data, "X-HTTP-Method-Override", "PATCH", "Content-Type", "application/octet-stream") != null;
            }
            // SugarSync takes the content at the file URL plus "/data".
            return http("PUT", id + "/data", data, "Content-Type", "application/octet-stream") != null;
        }
        if (isHttpProvider()) {
            // the share host makes a bucket's folders on their first upload
            return http("PUT", folderUrl() + name, data) != null;
        }
        if (mCloudProvider != 1) {
            notConnected();
            return false;
        }
        try {
            // OVERWRITE replaces an existing file; 201 mirrors an HTTP create.
            sftp().put(new ByteArrayInputStream(data), name, ChannelSftp.OVERWRITE);
            App.mFiletransferStatusCode = 201;
            return true;
        } catch (Exception e) {
            sftpFailed(e);
            return false;
        } finally {
            closeSftp();
        }
    }

    public boolean rawDelete(String name) {
        if (isSignInProvider()) {
            if (mCloudProvider == 2) return http("DELETE", ONEDRIVE + "/special/approot:/" + urlEncode(name), null) != null;
            if (mCloudProvider == 6) {
                // Dropbox deletes by a JSON body with the path.
                boolean ok = http("POST", DROPBOX_API + "files/delete_v2", dropboxArg(name, "").getBytes(StandardCharsets.UTF_8), "Content-Type", "application/json") != null;
                if (App.mFiletransferStatusCode == 409) App.mFiletransferStatusCode = 404; // path_lookup/not_found
                return ok;
            }
            String id = fileId(name);
            if (id == null) return false;
            // Box and Google Drive delete by id under their APIs; SugarSync's id is already the
            // URL to delete.
            return http("DELETE", mCloudProvider == 4 ? BOX_API + "files/" + id : mCloudProvider == 7 ? GDRIVE + "files/" + id : id, null) != null;
        }
        if (isHttpProvider()) {
            return http("DELETE", folderUrl() + name, null) != null;
        }
        if (mCloudProvider != 1) {
            notConnected();
            return false;
        }
        try {
            sftp().rm(name);
            App.mFiletransferStatusCode = 204;
            return true;
        } catch (Exception e) {
            sftpFailed(e);
            return false;
        } finally {
            closeSftp();
        }
    }

    /**
     * Renames a cloud file. Over HTTP this is copy and delete, as HttpURLConnection has no MOVE
     * (and the providers that rename by id would need a lookup and PATCH).
     */
    public boolean rawMove(String from, String to) {
        if (isHttpProvider() || isSignInProvider()) {
            // If the put fails the old file stays; if only the delete fails, both names exist and
            // false is returned.
            byte[] buf = rawGet(from);
            if (buf == null) return false;
            if (!rawPut(to, buf)) return false;
            return rawDelete(from);
        }
        if (mCloudProvider != 1) {
            notConnected();
            return false;
        }
        try {
            ChannelSftp c = sftp();
            try {
                c.rm(to); // SFTP does not rename onto an existing file
            } catch (SftpException e) {
            }
            // 201 is set after the rename, mirroring an HTTP create.
            c.rename(from, to);
            App.mFiletransferStatusCode = 201;
            return true;
        } catch (Exception e) {
            sftpFailed(e);
            return false;
        } finally {
            closeSftp();
        }
    }

    public static String dropboxArg(String name, String more) {
        return "{\"path\":" + JSONObject.quote("/" + name) + more + "}";
    }

    /**
     * The id of a cloud file (Box, Google Drive) or its URL (SugarSync); null with status 404 if
     * there is none, or null with the error of the listing.
     */
    public String fileId(String name) {
        try {
            if (mCloudProvider == 7) {
                // Backslashes and single quotes are escaped for the query's string literal, and
                // the first match wins if the name exists more than once.
                String q = "name = '" + name.replace("\\", "\\\\").replace("'", "\\'") + "' and trashed = false";
                byte[] res = http("GET", GDRIVE + "files?fields=files(id)&q=" + urlEncode(q), null);
                if (res == null) return null;
                JSONArray files = new JSONObject(new String(res, StandardCharsets.UTF_8)).getJSONArray("files");
                if (files.length() > 0) return files.getJSONObject(0).getString("id");
            } else if (mCloudProvider == 4) {
                // The root folder is listed in pages of 1000 until offset + 1000 reaches
                // total_count; for example total_count 2300 takes offsets 0, 1000 and 2000.
                for (int offset = 0; ; offset += 1000) {
                    byte[] res = http("GET", BOX_API + "folders/0/items?fields=name&limit=1000&offset=" + offset, null);
                    if (res == null) return null;
                    JSONObject o = new JSONObject(new String(res, StandardCharsets.UTF_8));
                    JSONArray entries = o.getJSONArray("entries");
                    for (int i = 0; i < entries.length(); i++) {
                        if (entries.getJSONObject(i).getString("name").equals(name)) return entries.getJSONObject(i).getString("id");
                    }
                    if (offset + 1000 >= o.getInt("total_count")) break;
                }
            } else {
                if (sugarSyncFolder() == null) return null;
                // Pages of 500 are read while the reply says hasMore="true".
                for (int start = 0; ; start += 500) {
                    byte[] res = http("GET", mSugarSyncFolder + "/contents?type=file&start=" + start + "&max=500", null);
                    if (res == null) return null;
                    String xml = new String(res, StandardCharsets.UTF_8);
                    Matcher m = Pattern.compile("<file>.*?<displayName>(.*?)</displayName>.*?<ref>(.*?)</ref>", Pattern.DOTALL).matcher(xml);
                    while (m.find()) {
                        // &amp; is turned back last, so "&amp;lt;" becomes "&lt;" and not "<".
                        if (m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").equals(name)) return m.group(2);
                    }
                    if (!xml.contains("hasMore=\"true\"")) break;
                }
            }
        } catch (Exception e) {
            XMPPTransfer.writeCloudTransferToLogFile("FileTransfer: list for " + name + ": " + e);
            notConnected();
            return null;
        }
        // Reached only after a complete listing without a match, which is the one case of null
        // with 404.
        App.mFiletransferStatusCode = 404;
        return null;
    }

    public String sugarSyncFolder() {
        // Looked up once per instance; if the request fails it stays null and is asked again on
        // the next call.
        if (mSugarSyncFolder == null) {
            byte[] res = http("GET", auth.SUGARSYNC + "user", null);
            if (res != null) mSugarSyncFolder = xmlValue(new String(res, StandardCharsets.UTF_8), "magicBriefcase");
        }
        return mSugarSyncFolder;
    }

    public static String xmlValue(String xml, String tag) {
        int a = xml.indexOf("<" + tag + ">");
        int b = xml.indexOf("</" + tag + ">");
        // Only the first occurrence counts, and the substring skips the "<tag>" text; for example
        // "<a><limit>5</limit></a>" with tag "limit" gives "5".
        return a < 0 || b < a ? null : xml.substring(a + tag.length() + 2, b);
    }

    /** A Box upload: the file's attributes and its content. */
    public static byte[] multipart(String boundary, String attributes, byte[] data) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // An attributes part with the JSON, then a file part with the raw bytes, each opened by
        // "--boundary" and closed by "--boundary--".
        byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"attributes\"\r\n\r\n" + attributes + "\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"file\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        bos.write(head, 0, head.length);
        bos.write(data, 0, data.length);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        bos.write(tail, 0, tail.length);
        return bos.toByteArray();
    }

    /**
     * One HTTP request; returns the body (empty if none) on 2xx, else null with
     * App.mFiletransferStatusCode set. A missing file (404, 405, 409) is no error; anything else,
     * including no connection, sets App.mFiletransferErrCode to ERR_NOT_CONNECTED. headers: name,
     * value pairs. The sign-in providers' requests carry the profile's access token.
     */
    public byte[] http(String method, String url, byte[] body, String... headers) {
        HttpURLConnection c = null;
        String token = null;
        // Requests to the share host go without a token even for sign-in profiles, and contact
        // transfers use it that way; without a token the request is not sent at all.
        if (isSignInProvider() && !url.startsWith(SHARE_HOST)) {
            token = auth.accessToken(mProfile);
            if (token == null) {
                notConnected();
                return null;
            }
        }
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(60000);
            c.setRequestMethod(method);
            // only Nextcloud signs in; the share host is addressed by bucket
            if (mCloudProvider == 10 && !url.startsWith(SHARE_HOST)) {
                // Nextcloud signs in with the profile's user and password as HTTP Basic.
                String user = FileTransferActivity.getSharedPreferencesString("username" + mProfile);
                String pass = FileTransferActivity.getSharedPreferencesString("password" + mProfile);
                c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                c.setRequestProperty("OCS-APIRequest", "true");
            }
            // SugarSync takes its token as the whole header value, the others as a Bearer token.
            if (token != null) c.setRequestProperty("Authorization", mCloudProvider == 3 ? token : "Bearer " + token);
            // Headers are read as name, value pairs, and a trailing name without a value is
            // ignored.
            for (int i = 0; i + 1 < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
            if (body != null) {
                c.setDoOutput(true);
                c.setFixedLengthStreamingMode(body.length);
                OutputStream os = c.getOutputStream();
                os.write(body);
                os.close();
            } else if (method.equals("PUT") || method.equals("POST")) {
                c.setDoOutput(true);
                c.setFixedLengthStreamingMode(0);
                c.getOutputStream().close();
            }
            int code = c.getResponseCode();
            App.mFiletransferStatusCode = code;
            // mLocation is overwritten by every request, so it must be read right after the one
            // that created the file.
            mLocation = c.getHeaderField("Location");
            if (code >= 200 && code < 300) {
                return readStream(c.getInputStream());
            }
            // The missing-file codes keep the error at 0; 401 and 403 also mark the sign-in as no
            // longer connected.
            if (code != 404 && code != 405 && code != 409) {
                App.mFiletransferErrCode = ERR_NOT_CONNECTED;
                if (code == 401 || code == 403) auth.gConnectedForFileSystem = false;
            }
            XMPPTransfer.writeCloudTransferToLogFile("FileTransfer: " + method + " " + url + " -> " + code);
            return null;
        } catch (IOException e) {
            XMPPTransfer.writeCloudTransferToLogFile("FileTransfer: " + method + " " + url + ": " + e);
            // Status 0 means no HTTP answer at all.
            App.mFiletransferStatusCode = 0;
            App.mFiletransferErrCode = ERR_NOT_CONNECTED;
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    public ChannelSftp sftp() throws JSchException, SftpException {
        // A session that is still connected is reused.
        if (mSftp != null && mSftp.isConnected()) return mSftp;
        String host = FileTransferActivity.getSharedPreferencesString("sftphost" + mProfile).trim();
        int port = FileTransferActivity.getSharedPreferencesInt("sftpport" + mProfile);
        // A missing or zero port means the SSH default, 22.
        if (port <= 0) port = 22;
        JSch jsch = new JSch();
        mSession = jsch.getSession(FileTransferActivity.getSharedPreferencesString("username" + mProfile), host, port);
        mSession.setPassword(FileTransferActivity.getSharedPreferencesString("password" + mProfile));
        mSession.setConfig("StrictHostKeyChecking", "no");
        // Both the session and the channel wait at most 15 seconds to connect.
        mSession.connect(15000);
        mSftp = (ChannelSftp) mSession.openChannel("sftp");
        mSftp.connect(15000);
        String path = FileTransferActivity.getSharedPreferencesString("sftppath" + mProfile).trim();
        try {
            if (path.length() > 0) mSftp.cd(path);
        } catch (SftpException e) {
            // A missing start folder becomes a JSchException, so sftpFailed treats it as not
            // connected rather than as a missing file.
            throw new JSchException("no folder " + path + ": " + e.getMessage());
        }
        return mSftp;
    }

    public void closeSftp() {
        // Both are nulled after disconnecting, so the next sftp() call connects again.
        if (mSftp != null) mSftp.disconnect();
        if (mSession != null) mSession.disconnect();
        mSftp = null;
        mSession = null;
    }

    /**
     * A file error of a connected SFTP session gets an HTTP-like status (404 missing, 403 denied);
     * anything else means not connected.
     */
    public void sftpFailed(Exception e) {
        XMPPTransfer.writeCloudTransferToLogFile("FileTransfer SFTP: " + e);
        // A file error counts as such only while the session is still up; otherwise it means the
        // connection itself failed.
        if (e instanceof SftpException && mSftp != null && mSftp.isConnected()) {
            int id = ((SftpException) e).id;
            if (id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                App.mFiletransferStatusCode = 404;
                return;
            }
            App.mFiletransferStatusCode = id == ChannelSftp.SSH_FX_PERMISSION_DENIED ? 403 : 500;
        } else {
            App.mFiletransferStatusCode = 0;
            // JSch authentication failures have messages starting with "Auth", and these drop the
            // connected state. String.valueOf covers a null message.
            if (e instanceof JSchException && String.valueOf(e.getMessage()).startsWith("Auth")) {
                App.mFiletransferStatusCode = 401;
                auth.gConnectedForFileSystem = false;
            }
        }
        App.mFiletransferErrCode = ERR_NOT_CONNECTED;
    }
}
