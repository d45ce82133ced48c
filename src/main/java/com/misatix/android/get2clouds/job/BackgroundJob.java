package com.misatix.android.get2clouds.job;

import com.misatix.android.get2clouds.App;

public class BackgroundJob {

	public String name = "BaseJob";
	public int type = 0;
	public boolean mManual;

	public void run() { // base job does nothing itself and hands over to the next job
		App.mJobPool.removeFirstAndStartNext();
	}

	/**
	 * Stored jobs are always restored as TransferJob, whatever their type.
	 */
	public static BackgroundJob load(int i) {
		return TransferJob.load(i);
	}

	public void save(int i) {
	}
}
