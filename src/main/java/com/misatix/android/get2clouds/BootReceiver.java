/*
 * Schedules PeriodicService as a persisted periodic job on any broadcast it receives, but only
 * once an XMPP account jid is stored, so the job also survives a reboot. It first parses the
 * intent's data URI, after its first six characters, into comma-separated codes inside a catch
 * that swallows any failure, so a missing or odd URI does not stop the scheduling.
 */
package com.misatix.android.get2clouds;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {

        Uri data = intent.getData();
        try {
            String scheme = data.toString();
            String[] incomingNumber = scheme.substring(6).split(",");
            int errorLevel = Integer.parseInt(incomingNumber[0]);
            if (incomingNumber.length > 1) {
                int sub_code = Integer.parseInt(incomingNumber[1]);
                if (incomingNumber.length > 2) {
                    String sub_state = incomingNumber[2];
                }
            }
        } catch (Exception e) {
            e.toString();
        }
        DataAdapter mydb = new DataAdapter();

        String myjid1 = XMPPTransfer.getSharedPreferencesString_Cached("MyXmppJid1");

        if (!myjid1.equals("")) {
            XMPPTransfer.writeToLogFile("BootReceiver onReceive(): found myjid -> start NotificationService\n");

            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            ComponentName mServiceComponent = new ComponentName(context, PeriodicService.class);

            // Job id 4: scheduling again with the same id replaces the earlier job instead of
            // adding a second one.
            JobInfo.Builder builder = new JobInfo.Builder(4, mServiceComponent);
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            builder.setPersisted(true);
            // Runs about every 15 minutes, within a 2-minute flex window at the end of each
            // period, on any network and only when the battery is not low.
            builder.setPeriodic(15 * 60 * 1000, 2 * 60 * 1000);
            builder.setRequiresBatteryNotLow(true);
            JobInfo myJobInfo = builder.build();

            jobScheduler.schedule(myJobInfo);
        }
    }
}
