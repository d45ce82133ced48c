/*
 * Runs as a scheduled job that keeps the app's server connection alive while a phone number is
 * stored. It restarts XMPP when disconnected and, for seller profiles, pings the server at most
 * once per 600 seconds. It also starts the first queued pool job. Every run then finishes 8
 * seconds later through the Handler created in onCreate, asking to be rescheduled.
 */
package com.misatix.android.get2clouds;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import org.json.JSONObject;

public class PeriodicService extends JobService {
    public Handler myHandler;
    public int currentJobId = 3;

    public PeriodicService() {}

    @Override
    public void onCreate() {
        super.onCreate();

        // Created in onCreate so the delayed jobFinished call in onStartJob runs on this service's
        // main looper.
        myHandler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False tells the system not to reschedule a run that it stopped early.
        return false;
    }

    @Override
    public boolean onStartJob(final JobParameters params) {

        try {
            // Reading the static field loads the class; catching Throwable also covers
            // initialization errors, so the rest of the job still runs.
            boolean smsCanceled = XMPPPhonenumber.mSMScanceled; // touches XMPPPhonenumber, failures are ignored
        } catch (Throwable ignored) {}

        try {
            // All of the following work is skipped until a phone number has been stored.
            if (!XMPPPhonenumber.ReadPhonenumber().isEmpty()) {
                if (!App.XMPPGlobals.xmppIsConnected()) {
                    XMPPTransfer.writeMsgStatToLogFile("PeriodicService.onStartJob: not connected -> StartXmpp\n");
                    XMPPTransfer.StartXmpp(false, true);
                }

                // sellers: ping once every 10 minutes to be sure app sends phonenumbers to nos
                SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(App.getContext());
                // The default "{}" parses to an empty object, so the seller checks fail and no
                // ping is sent.
                String sellerProfile = p.getString("sellerProfile", "{}");
                JSONObject profileJSON;
                try {
                    profileJSON = new JSONObject(sellerProfile);
                    if (profileJSON.has("isseller") && profileJSON.getBoolean("isseller")) {
                        if (profileJSON.has("languages")) {
                            long nowTime = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime; // seconds UTC

                            // Requires a recorded earlier ping (above 0) and strictly more than
                            // 600 seconds since it; with a last ping at 1000, a now of 1601 sends
                            // a ping and 1600 does not.
                            if (XMPPTransfer.isInternetReachable(true, false)
                                && XMPPTransfer.mLastSellerPing > 0 && nowTime > XMPPTransfer.mLastSellerPing + 600) {
                                    // ping nos every 10 minutes
                                    XMPPTransfer.writeXmppMsgToLogFile("PeriodicService.sellerPing");
                                    new XMPPTransfer(true).sendPhonenumbersToNosAndGetJids(true /*ping*/);
                            }
                        }
                    }
                } catch (Exception ignored) {}

                if (App.mJobPool != null)
                    App.mJobPool.startFirst(false);
            }
        } catch (Throwable ignored) {
            // ReadPhonenumber might throw an exception
        }

        // The 8000 ms delay gives the work started above time to run before the job reports
        // completion; true asks the system to reschedule the job.
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                jobFinished(params, true);
            }
        }, 8000);

        return true; // the job is finished later by the delayed runnable
    }
}
