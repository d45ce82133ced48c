package com.misatix.android.get2clouds;

import android.content.SharedPreferences;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Backup of the wallet files ("wallet", "cashCoins") in the user's cloud: the private cloud
 * profile, or the app's own storage without one. A backup is the upload time (8 bytes, ms)
 * followed by the file's bytes, stored through FileTransfer (compressed and encrypted) under a
 * hashed name. Uploads and removals that fail are remembered and retried by
 * uploadOrDeleteBackupIfFailed. All cloud work runs one job after the other on a worker thread, so
 * an older upload never overwrites a newer one.
 */
public class Backup {

    public static final ExecutorService mWorker = Executors.newSingleThreadExecutor();

    private static final ConcurrentHashMap<String, Object> sLatestUpload = new ConcurrentHashMap<String, Object>();

    public static SharedPreferences prefs() {
        return App.getContext().getSharedPreferences("get2clouds_backup", 0);
    }

    public static int backupProfile() {
        int profile = FileTransferActivity.getSharedPreferencesInt("privateProfile");
        return profile >= 0 ? profile : -1;
    }

    public static String cloudName(String localFilename) {
        return CloudFS.GetFilenameHash("/backup/" + new File(localFilename).getName(), false);
    }

    public boolean hasEverBeenUploaded(String localFilename) {
        return prefs().getBoolean("uploaded_" + new File(localFilename).getName(), false);
    }

    public void upload(final String localFilename, final boolean isWallet, final boolean isCashCoins, final byte[] data) {
        final String name = new File(localFilename).getName();
        final Object token = new Object();
        sLatestUpload.put(name, token);
        prefs().edit().putString("pending_" + name, "upload").apply();
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                ByteBuffer buf = ByteBuffer.allocate(8 + data.length);
                buf.putLong(System.currentTimeMillis());
                buf.put(data);
                boolean ok = new FileTransfer(backupProfile()).WriteFileToCloud(cloudName(localFilename), buf.array(), null) > 0;
                XMPPTransfer.writeBackupToLogFile("Backup: upload " + name + (ok ? " done" : " failed, errCode=" + App.mFiletransferErrCode));
                // a newer request for this file may have been queued meanwhile; it stays pending
                if (ok && sLatestUpload.get(name) == token && "upload".equals(prefs().getString("pending_" + name, ""))) {
                    prefs().edit().putBoolean("uploaded_" + name, true).remove("pending_" + name).apply();
                }
            }
        });
    }

    public void remove(final String localFilename) {
        final String name = new File(localFilename).getName();
        if (!hasEverBeenUploaded(localFilename) && !prefs().contains("pending_" + name)) return;
        prefs().edit().putString("pending_" + name, "remove").apply();
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                boolean ok = new FileTransfer(backupProfile()).DeleteFileFromCloud(cloudName(localFilename), null)
                        || App.mFiletransferStatusCode == 404;
                XMPPTransfer.writeBackupToLogFile("Backup: remove " + name + (ok ? " done" : " failed"));
                if (ok && "remove".equals(prefs().getString("pending_" + name, ""))) {
                    prefs().edit().remove("uploaded_" + name).remove("pending_" + name).apply();
                }
            }
        });
    }

    /**
     * Fetches the backup of an empty local file and lets the user choose between it and the
     * local data (XMPPAlertActivity).
     */
    public void download(final String localFilename, final boolean isWallet, final boolean isCashCoins) {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new FileTransfer(backupProfile()).ReadFileFromCloud(cloudName(localFilename), null);
                if (buf == null || buf.length <= 8) {
                    XMPPTransfer.writeBackupToLogFile("Backup: download " + localFilename + ": no backup, errCode=" + App.mFiletransferErrCode);
                    return;
                }
                if (new File(localFilename).length() > 0) return; // written locally meanwhile
                long uploadTime = ByteBuffer.wrap(buf, 0, 8).getLong();
                byte[] data = Arrays.copyOfRange(buf, 8, buf.length);
                prefs().edit().putBoolean("uploaded_" + new File(localFilename).getName(), true).apply();

                long coins = 0;
                int start = isWallet ? 64 : 0;
                int size = isWallet ? Wallet.COINSIZE : Wallet.CASHCOINSIZE;
                for (int i = start; i + size <= data.length; i += size) {
                    byte[] coin = Arrays.copyOfRange(data, i, i + size);
                    int currency = Wallet.getCoinCurrency(coin);
                    if (currency == 0 || currency == 1) coins += Wallet.getCoinValue(coin);
                }
                XMPPTransfer.writeBackupToLogFile("Backup: download " + localFilename + ": backup of " + new Date(uploadTime));
                XMPPAlertActivity.ShowAskForOverwriteWalletAlert(isWallet, isCashCoins, localFilename, data, new Date(uploadTime), coins);
            }
        });
    }

    /**
     * Retries a failed upload or removal of the wallet (isWallet) or cash coin (isCashCoins)
     * backup, e.g. when the network is back.
     */
    public static void uploadOrDeleteBackupIfFailed(boolean isWallet, boolean isCashCoins) {
        File f = new File(App.getContext().getFilesDir(), isWallet ? "wallet" : "cashCoins");
        String pending = prefs().getString("pending_" + f.getName(), "");
        if (pending.equals("upload")) {
            byte[] data = FileTransfer.readLocalFile(f);
            if (data != null && data.length > 0) new Backup().upload(f.getAbsolutePath(), isWallet, isCashCoins, data);
        } else if (pending.equals("remove")) {
            new Backup().remove(f.getAbsolutePath());
        }
    }
}
