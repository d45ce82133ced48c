/*
 * Keeps a queue of transfer jobs whose head runs next, and mirrors it to the "get2clouds_jobs"
 * preferences as "jobCount" plus per-index entries that each job's save writes. A job starts when
 * it is added to an empty queue, or through startFirst or startJob. When a job ends or is skipped,
 * removeFirstAndStartNext drops the head, saves the queue and runs the new head. TransferJob.run
 * sets mRunningJobID when a transfer starts, and it is cleared when that job leaves the queue.
 * Queued jobs are cast to TransferJob throughout.
 */
package com.misatix.android.get2clouds.job;

import android.content.SharedPreferences;
import android.widget.Toast;

import com.misatix.android.get2clouds.App;
import com.misatix.android.get2clouds.DataAdapter;
import com.misatix.android.get2clouds.FileTransfer;
import com.misatix.android.get2clouds.FileTransferActivity;
import com.misatix.android.get2clouds.R;
import com.misatix.android.get2clouds.ToastActivity;
import com.misatix.android.get2clouds.XMPPTransfer;

import java.util.LinkedList;

public class JobPool {

	public LinkedList<BackgroundJob> jobs;
	public FileTransferActivity viewer;
	/**
	 * Download hash of the job whose transfer has started; empty when none runs.
	 */
	public String mRunningJobID = "";

	public JobPool() {
		super();
		jobs = new LinkedList<>();
	}

	/**
	 * Scans the persisted entries, not the in-memory list, and compares each entry's open URI with
	 * uriString.
	 */
	public boolean isUriAlreadyInQueue(String uriString) {
		SharedPreferences settings = App.getContext().getSharedPreferences("get2clouds_jobs", 0);
		int size = settings.getInt("jobCount", 0);
		for (int i = 0; i < size; i++) {
			TransferJob job = (TransferJob) BackgroundJob.load(i);
			if (job.mOpenUri.toString().equals(uriString)) {
				return true;
			}
		}
		return false;
	}

	public void add(BackgroundJob job) {

		jobs.add(job);
		App.mJobPool.save();
		XMPPTransfer.writeCloudTransferToLogFile("JobPool: add " + ((TransferJob)job).mDownloadIdHash);
		
		// A size of one means the queue was empty, so the new job is the head and starts at once
		// if it is new or interrupted.
		if (jobs.size() == 1) {
			if ( ((TransferJob)job).mStatus == TransferJob.CREATED || ((TransferJob)job).mStatus == TransferJob.INTERRUPTED) {
				job.run();
			}
		} else {
			// A queued note is created only for a 32-character hash that has no existing note.
			if (((TransferJob)job).mDownloadIdHash != null && ((TransferJob)job).mDownloadIdHash.length() == 32) {
				DataAdapter datenbank = new DataAdapter();
				datenbank.open(false);
				// Doubling single quotes keeps the hash inside the SQL string literal.
				DataAdapter.BotherMeNoteInfo filetransfer = datenbank.fetchBotherMeNote("ident = '" + ((TransferJob)job).mDownloadIdHash.replace("'", "''") + "'");
				datenbank.close();
				if (filetransfer == null) {
					ToastActivity.ShowToast(App.getContext().getString(R.string.jobQueued), Toast.LENGTH_SHORT, "");
					FileTransfer filetransferObj = new FileTransfer(-1);
					((TransferJob)job).mStatus = TransferJob.QUEUED;
					filetransferObj.mTransferJob = (TransferJob) job;
					filetransferObj.createFiletransferNote(App.getContext().getString(R.string.filetransferQueued));
					setStatus(((TransferJob)job).mDownloadIdHash, TransferJob.QUEUED);
				}
			}
		}
	}

	/**
	 * Jobs are written at indices 0 to n-1 and n becomes the count; higher entries left from a
	 * longer queue remain, but load ignores them.
	 */
	public void save() {

		int j = 0;
		for (BackgroundJob job : jobs)
			job.save(j++);
		App.getContext().getSharedPreferences("get2clouds_jobs", 0).edit().putInt("jobCount", j).apply();
	}

	public void load() {
		jobs.clear();
		SharedPreferences settings = App.getContext().getSharedPreferences("get2clouds_jobs", 0);
        int size = settings.getInt("jobCount", 0);		
		for (int i = 0; i < size; i++) {
			BackgroundJob job = BackgroundJob.load(i);
			jobs.add(job);
		}
	}

	public int getJobsSize() {
		return jobs.size();
	}

	/**
	 * Without a connection, a LOADING head becomes INTERRUPTED and is saved at index 0, its
	 * position. If another job's hash is in mRunningJobID, nothing starts. If the head itself is
	 * running and is not CREATED or INTERRUPTED, it reruns only on a manual call while LOADING or
	 * PAUSED, so a PAUSED head restarts on a manual call but not on an automatic one.
	 */
	public void startFirst(boolean manual) {
		if (jobs.size() > 0) {
			for (int i = 0; i < jobs.size(); i++) {
				((TransferJob)jobs.get(i)).mRestartedByUser = false;
			}
			BackgroundJob job = jobs.getFirst();

			if (XMPPTransfer.isInternetReachable(true, false) == false) {
				// Datentransfer konnte wegen fehlender Internetverbindung nicht gestartet werden
				if (( (TransferJob) job).mStatus == TransferJob.LOADING) {
					( (TransferJob) job).mStatus = TransferJob.INTERRUPTED;
					( (TransferJob) job).save(0);
				}
			} else {
				if (!mRunningJobID.equals("")) { // Jobpool läuft schon ein Datentransfer?
					if (mRunningJobID.equals(( (TransferJob) job).mDownloadIdHash) == false) return;
					if ( (((TransferJob) job).mStatus != TransferJob.CREATED && ((TransferJob) job).mStatus != TransferJob.INTERRUPTED) ) {
						if (!(((TransferJob) job).mStatus == TransferJob.LOADING || ((TransferJob) job).mStatus == TransferJob.PAUSED) || !manual) return;
					}
				}
				job.run();
			}
		}
	}

	public void startJob(BackgroundJob job, boolean manual) {
		XMPPTransfer.writeCloudTransferToLogFile("startJob, name=" + ((TransferJob)job).mDownloadIdHash);
		job.mManual = manual;
		job.run();
	}
	
	/**
	 * TransferJob.run calls this again when the new head has no known type, so several jobs can be
	 * dropped in a row.
	 */
	public void removeFirstAndStartNext() {
		XMPPTransfer.writeCloudTransferToLogFile("JobPool: removeFirstAndStartNext, size=" + jobs.size());
		
		try {
			if (jobs.size() > 0) {
				XMPPTransfer.writeCloudTransferToLogFile("JobPool: removeFirstAndStartNext remove " + ((TransferJob)jobs.get(0)).mDownloadIdHash);
				jobs.removeFirst();
				mRunningJobID = "";
			}
		} catch (Exception ignored) {
		}
		if (viewer != null)
			viewer.updateJobPool();

		// Saved before the next run, so a reload does not bring back the removed job.
		App.mJobPool.save();
		
		if (jobs.size() > 0) {
			XMPPTransfer.writeCloudTransferToLogFile("JobPool: removeFirstAndStartNext run " + ((TransferJob)jobs.get(0)).mDownloadIdHash);
			jobs.getFirst().run();
		} else {
			mRunningJobID = "";
		}
	}

	/**
	 * Removes the job wherever it sits, matched by identity, and does not start another.
	 */
	public void removeJob(BackgroundJob job) {
		XMPPTransfer.writeCloudTransferToLogFile("JobPool: removeJob " + ((TransferJob)job).mDownloadIdHash);
		try {
			if (jobs.size() > 0) {
				jobs.remove(job);
			}
		} catch (Exception ignored) {
		}
		if (mRunningJobID.equals(((TransferJob)job).mDownloadIdHash)) {
			mRunningJobID = "";
		}
		App.mJobPool.save();
	}

	public TransferJob getJob(int position) {
		// Returns null only for an empty queue; an out-of-range position still throws.
		if (jobs.size() == 0) return null;
		return (TransferJob) jobs.get(position);
	}

	public TransferJob getJobViaDownloadIdHash(String downloadIdHash) {
		for (int i = 0; i < jobs.size(); i++) {
			TransferJob job = (TransferJob) jobs.get(i);
			if (job.mDownloadIdHash.equals(downloadIdHash)) {
				return job;
			}
		}
		return null;
	}

	/**
	 * Only the first match changes; with no match, nothing is saved.
	 */
	public void setStatus(String downloadIdHash, int status) {
		XMPPTransfer.writeCloudTransferToLogFile("JobPool: setStatus " + downloadIdHash + ", new status = " + status);
		
		for (int i = 0; i < jobs.size(); i++) {
			TransferJob job = (TransferJob) jobs.get(i);
			if (job.mDownloadIdHash.equals(downloadIdHash)) {
				job.mStatus = status;
				save();
				return;
			}
		}
	}
}
