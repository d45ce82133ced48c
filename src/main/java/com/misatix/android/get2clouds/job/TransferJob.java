/*
 * Describes one upload or download that the job queue runs, and stores it in the "get2clouds_jobs"
 * preferences. run first tries FileTransfer.StartFiletransferFromRegistry; otherwise it starts an
 * upload or download by mTransferType and, on success, records mDownloadIdHash as JobPool's
 * running job. A job of neither type hands over to the next queued job. save and load use keys
 * suffixed with the queue index, writing the common fields for every job and the type-specific
 * ones by mTransferType.
 */
package com.misatix.android.get2clouds.job;

import android.content.SharedPreferences;
import android.net.Uri;

import com.misatix.android.get2clouds.App;
import com.misatix.android.get2clouds.FileTransfer;
import com.misatix.android.get2clouds.XMPPTransfer;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class TransferJob extends BackgroundJob {

	/**
	 * Status codes 0 to 7, kept in mStatus and saved with the job; JobPool.add starts a lone new
	 * job only in CREATED or INTERRUPTED.
	 */
	public static int CREATED = 0;
	public static int QUEUED = 1;
	public static int LOADING = 2;
	public static int PAUSED = 3;
	public static int INTERRUPTED = 4;
	public static int CANCELED = 5;
	public static int FAILED = 6;
	public static int FINISHED = 7;
	/**
	 * Values for mTransferType, separate from the status codes even where the numbers coincide;
	 * the default 0 is neither type.
	 */
	public static int UPLOAD = 1;
	public static int DOWNLOAD = 2;

	public long mID = 0;
	public int mTransferType = 0;
	public String mSenderName = "";
	public String mReceiverName = "";
	public String mSenderEmail = "";
	public String mReceiverEmail = "";
	public String mReceiverId = "";
	public String mSenderId = "";
	public String mComment = "";
	/**
	 * Filled only for uploads; save iterates over it, so an upload job must have a non-null list.
	 */
	public List<Uri> mUrisToUpload = null;
	public boolean mPersistUris = false;
	public String mSizesToUpload = "";
	public long mAllSizesToUpload = 0;
	public String mNamesToUpload = "";
	public boolean mAutoGenEncPW = true;
	public int mSelectedProfile = -1;
	public boolean mRequestSelfie = false;
	public boolean mUseMessenger = true;
	/**
	 * Persisted only for download jobs; JobPool.isUriAlreadyInQueue compares it.
	 */
	public Uri mOpenUri = Uri.parse("");
	public long mNoteIdParent = 0;
	public String mDownloadIdHash = "";
	public boolean mRestartedByUser = false;
	public boolean mUseAdditionalSubdir = false;
	public long mProgress = 0;
	public long mProgressMax = 0;

	public boolean mIsOmegaFiletransfer = false;
	public boolean mAutoLoad = false;
	public int mStatus = CREATED;
	public String mDebug = "";

	public TransferJob() {
		super();
		name = "Transfer";
	}

	/**
	 * Copies field references, so mUrisToUpload is shared with old and a change to the list shows
	 * in both jobs. Progress, mAutoLoad and mUseAdditionalSubdir are not copied and keep their
	 * defaults.
	 */
	public TransferJob(TransferJob old) {
		super();

		this.mID = old.mID;
		this.mTransferType = old.mTransferType;
		this.mSenderName = old.mSenderName;
		this.mReceiverName = old.mReceiverName;
		this.mSenderEmail = old.mSenderEmail;
		this.mReceiverEmail = old.mReceiverEmail;
		this.mReceiverId = old.mReceiverId;
		this.mSenderId = old.mSenderId;
		this.mComment = old.mComment;
		this.mUrisToUpload = old.mUrisToUpload;
		this.mPersistUris = old.mPersistUris;
		this.mSizesToUpload = old.mSizesToUpload;
		this.mAllSizesToUpload = old.mAllSizesToUpload;
		this.mNamesToUpload = old.mNamesToUpload;
		this.mAutoGenEncPW = old.mAutoGenEncPW;
		this.mSelectedProfile = old.mSelectedProfile;
		this.mRequestSelfie = old.mRequestSelfie;
		this.mUseMessenger = old.mUseMessenger;
		this.mOpenUri = old.mOpenUri;
		this.mNoteIdParent = old.mNoteIdParent;
		this.mDownloadIdHash = old.mDownloadIdHash;
		this.mRestartedByUser = old.mRestartedByUser;
		this.mIsOmegaFiletransfer = old.mIsOmegaFiletransfer;
		this.mStatus = old.mStatus;
		this.mDebug = old.mDebug;
	}

	public void run() {
		
		XMPPTransfer.writeCloudTransferToLogFile("TransferJob.run(), mComment=" + mComment + ", mUrisToUpload=" + mUrisToUpload + ", mDownloadIdHash=" + mDownloadIdHash + ", mDebug=" + mDebug);

		FileTransfer filetransfer = new FileTransfer(mSelectedProfile);
		// The registry start is tried first; a fresh start by type is attempted only when it
		// returns false.
		if (filetransfer.StartFiletransferFromRegistry(this) == false) {
			// When an upload or download start returns false, the method ends without changing the
			// queue or mRunningJobID.
			if (mTransferType == UPLOAD) {
				if (filetransfer.StartFiletransferUpload(this) == true) {
					App.mJobPool.mRunningJobID = mDownloadIdHash;
					return;
				}
			} else if (mTransferType == DOWNLOAD) {
				if (filetransfer.StartFiletransferDownload(this) == true) {
					App.mJobPool.mRunningJobID = mDownloadIdHash;
					return;
				}
			} else if (mRestartedByUser == false) {
				XMPPTransfer.writeCloudTransferToLogFile("TransferJob.run(): removeFirstAndStartNext");
				App.mJobPool.removeFirstAndStartNext();
			}
		} else {
			App.mJobPool.mRunningJobID = mDownloadIdHash;
		}
	}

	/**
	 * Keys are the field name plus the queue index, so the status of job 2 goes to "status2". Each
	 * call applies its own editor asynchronously. Progress, the restart flag, mAutoLoad and
	 * mUseAdditionalSubdir are never written and reload with their defaults.
	 */
	public void save(int i) {
		SharedPreferences.Editor editor = App.getContext().getSharedPreferences("get2clouds_jobs", 0).edit();

		editor.putInt("TransferType" + i, mTransferType);
		editor.putLong("jobid" + i, mID);
		editor.putString("downloadIdHash" + i, mDownloadIdHash);
		editor.putBoolean("useMessenger" + i, mUseMessenger);
		editor.putLong("noteId" + i, mNoteIdParent);
		editor.putInt("status" + i, mStatus);
		editor.putString("debug" + i, mDebug);
		editor.putBoolean("isOmegaFiletransfer" + i, mIsOmegaFiletransfer);

		if (mTransferType == UPLOAD) {
			// A HashSet drops duplicate URIs and loses their order, so load may return the uploads
			// in a different order.
			Set<String> tempUrisToUpload = new HashSet<>();
			for (Uri uri : mUrisToUpload) {
				tempUrisToUpload.add(uri.toString());
			}
			editor.putStringSet("UrisToUpload" + i, tempUrisToUpload);
			editor.putString("SenderName" + i, mSenderName);
			editor.putString("ReceiverName" + i, mReceiverName);
			editor.putString("SenderEmail" + i, mSenderEmail);
			editor.putString("ReceiverEmail" + i, mReceiverEmail);
			editor.putString("ReceiverId" + i, mReceiverId);
			editor.putString("Comment" + i, mComment);
			editor.putBoolean("PersistUris" + i, mPersistUris);
			editor.putString("SizesToUpload" + i, mSizesToUpload);
			editor.putLong("AllSizesToUpload" + i, mAllSizesToUpload);
			editor.putString("NamesToUpload" + i, mNamesToUpload);
			editor.putBoolean("AutoGenEncPW" + i, mAutoGenEncPW);
			editor.putBoolean("requestSelfie" + i, mRequestSelfie);
			editor.putInt("selectedProfile" + i, mSelectedProfile);
		} else if (mTransferType == DOWNLOAD) {
			editor.putString("OpenUri" + i, mOpenUri.toString());
			editor.putString("SenderId" + i, mSenderId);
			editor.putString("Comment" + i, mComment);
		}
		editor.apply();
	}

	/**
	 * Builds a new job from the entries at index i. Missing keys fall back to defaults that can
	 * differ from the field initializers: useMessenger and AutoGenEncPW become false and
	 * selectedProfile becomes 0, instead of true, true and -1.
	 */
	public static BackgroundJob load(int i) {
		TransferJob job = new TransferJob();

		SharedPreferences settings = App.getContext().getSharedPreferences("get2clouds_jobs", 0);
		job.mTransferType = settings.getInt("TransferType" + i, 0);
		job.mID = settings.getLong("jobid" + i, 0);
		job.mDownloadIdHash = settings.getString("downloadIdHash" + i, "");
		job.mUseMessenger = settings.getBoolean("useMessenger" + i, false);
		job.mNoteIdParent = settings.getLong("noteId" + i, 0);
		job.mStatus = settings.getInt("status" + i, 0);
		// The prefix is added on every load and saved back, so a stored "x" reads as "load->x",
		// and after another save and load as "load->load->x".
		job.mDebug = "load->" + settings.getString("debug" + i, "");
		job.mIsOmegaFiletransfer = settings.getBoolean("isOmegaFiletransfer" + i, false);

		if (job.mTransferType == UPLOAD) {
			job.mSenderName = settings.getString("SenderName" + i, "");
			job.mReceiverName = settings.getString("ReceiverName" + i, "");
			job.mSenderEmail = settings.getString("SenderEmail" + i, "");
			job.mReceiverEmail = settings.getString("ReceiverEmail" + i, "");
			job.mReceiverId = settings.getString("ReceiverId" + i, "");
			job.mComment = settings.getString("Comment" + i, "");
			// The empty-set default yields an empty list when no URIs were saved; null entries are
			// skipped.
			Set<String> tempUrisToUpload = settings.getStringSet("UrisToUpload" + i, Collections.<String>emptySet());
			job.mUrisToUpload = new LinkedList<>();
			for (String s : tempUrisToUpload) {
				if (s != null) {
					job.mUrisToUpload.add(Uri.parse(s));
				}
			}
			job.mPersistUris = settings.getBoolean("PersistUris" + i, false);
			job.mSizesToUpload = settings.getString("SizesToUpload" + i, "");
			job.mAllSizesToUpload = settings.getLong("AllSizesToUpload" + i, 0);
			job.mNamesToUpload = settings.getString("NamesToUpload" + i, "");
			job.mAutoGenEncPW = settings.getBoolean("AutoGenEncPW" + i, false);
			job.mRequestSelfie = settings.getBoolean("requestSelfie" + i, false);
			job.mSelectedProfile = settings.getInt("selectedProfile" + i, 0);
		} else if (job.mTransferType == DOWNLOAD) {
			job.mOpenUri = Uri.parse(settings.getString("OpenUri" + i, ""));
			job.mSenderId = settings.getString("SenderId" + i, "");
			job.mComment = settings.getString("Comment" + i, "");
		}
		return job;
	}
}
