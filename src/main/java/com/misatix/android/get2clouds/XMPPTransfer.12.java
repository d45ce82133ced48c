package com.misatix.android.get2clouds;

import android.util.Base64;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import javax.net.ssl.HttpsURLConnection;

public class XMPPTransfer {

    private static List<String> mNewProfileImages;

    /**
     * The clean-contacts path skips the lock and does not load the collected profile images here.
     * The other path syncs under the lock and loads images afterwards, outside it.
     */
    public boolean sendPhonenumbersToNosAndGetJids(boolean _calledFromCleanContactsList) {
        writeToLogFile("XMPPTransfer: sendPhonenumbersToNosAndGetJids\n");
        mNewProfileImages = new ArrayList<>();
        boolean ret;
        if (_calledFromCleanContactsList)
            ret = sendPhonenumbersToNosAndGetJids_core(_calledFromCleanContactsList);
        else {
            synchronized (App.XMPPGlobals.getSendPhonenumbersLock()) {
                ret = sendPhonenumbersToNosAndGetJids_core(_calledFromCleanContactsList);
            }
            if (mNewProfileImages.size() > 0) {
                loadNewProfileImagesFromNOS(mNewProfileImages, false, false);
                mNewProfileImages.clear();
            }
        }
        return ret;
    }

    /**
     * Fetches the jids for one userid and stores them as one contact. The returned array holds the
     * stored values from column 22, or two empty strings when none are stored. Its entries are
     * overwritten in order by response jids without their '#' suffix. Returns null on a network
     * error.
     */
    private static String[] sendUseridToNosAndGetJids(final String useridToBeSynced, final boolean add_Win) {
        writeToLogFile("XMPPTransfer: sendUseridToNosAndGetJids: useridToBeSynced " + useridToBeSynced + " to nos\n");
        String alreadyJids[] = getStringsFromContactDBbyUserid(useridToBeSynced, 22);
        if (alreadyJids != null) {
            writeToLogFile("XMPPTransfer: sendUseridToNosAndGetJids: useridToBeSynced already in DB -> return");
        } else {
            // create a String Array
            alreadyJids = new String[2];
            Arrays.fill(alreadyJids, "");
        }
        String retStr = "";
        // Server calls in this class that take this lock run one at a time.
        synchronized (App.XMPPGlobals.getNosltdLock()) {
            try {
                final String devid = XMPPPhonenumber.getAppDeviceId();
                // Only useridToBeSynced is URL-encoded, so device id and phone number must already
                // be URL-safe.
                URL url = new URL("https://www.appvendor.example/xmpp/get_xmpp_ids_for_userid.php?deviceid=" + devid + "&phonenumber=" + (XMPPPhonenumber.ReadPhonenumber()) + "&useridToBeSynced=" + URLEncoder.encode(useridToBeSynced, "UTF-8"));
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setConnectTimeout(7000);
                connection.setReadTimeout(7000);
                // Send request
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(("xmppclient2:" + App.XMPP_URLS_PASSWORD).getBytes(), Base64.DEFAULT).trim());

                // A non-200 reply leaves retStr empty, so nothing is saved and the default array
                // is returned.
                if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    // Get Response
                    InputStreamReader isReader = new InputStreamReader(connection.getInputStream());
                    BufferedReader br = new BufferedReader(isReader, 8192);
                    String curr_line;
                    while ((curr_line = br.readLine()) != null) {
                        // Reading stops at the first empty line, and later lines are ignored.
                        if (curr_line.length() <= 0) break;
                        retStr += curr_line + "\n";
                    }
                    isReader.close();
                    br.close();
                }
            } catch (IOException e) {
                writeToLogFile("XMPPTransfersendUseridToNosAndGetJids: network err -> return false\n");
                return null;
            }
        }
        Scanner scanner = new Scanner(retStr);
        XMPPContact contact = null; // can be used for saveUserDataInDB if changed in jid
        int alreadyJidsIndex = 0;
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            if (!line.contains(":")) continue;
            // Line format is phonenumber:jid:name[:platform[:?:state]]. For example,
            // "123:abc#dev:Ann:android" gives jid "abc#dev#android" and base "abc".
            String field[] = line.split(":");
            if (field.length < 3) continue;
            String phonenumber = field[0];
            if (phonenumber == null) continue;
            String jid = field[1];
            String contactname = field[2];
            String platform = "";
            if (field.length > 3) platform = field[3];
            String stateOfContact = null;
            if (field.length > 5) stateOfContact = field[5];
            // "win" entries are skipped unless add_Win is set.
            if ("win".equals(platform) && !add_Win) continue;
            String jidField[] = jid.split("#");
            String jidWithoutDeviceid;
            if (jidField.length <= 0 || jidField[0] == null || jidField[0].isEmpty())
                jidWithoutDeviceid = jid; // should not happen
            else jidWithoutDeviceid = jidField[0];
            // Only as many bases as the array holds are returned, but extra jids still reach the
            // contact.
            if (alreadyJidsIndex < alreadyJids.length)
                alreadyJids[alreadyJidsIndex++] = jidWithoutDeviceid;
            if (platform.length() > 0) jid += "#" + platform;
            boolean blocked = stateOfContact != null && stateOfContact.equals("blocked");
            // The contact is built from the first accepted line only. Later lines add jids but not
            // their phonenumber, name, platform or blocked state.
            if (contact == null)
                contact = new XMPPContact(phonenumber, NormalizePhonenumber(phonenumber), contactname, "", null, platform, "", blocked, "", "", "", false, 0);
            // The contact starts without jids, so the first jid creates two slots.
            if (contact.jids == null) {
                contact.jids = new String[2];
                Arrays.fill(contact.jids, "");
                contact.jids[0] = jid;
            } else {
                // A stored jid with the same base is replaced, for example when only the platform
                // changed. Otherwise the jid fills the first empty slot. If both slots hold other
                // bases, the jid is dropped.
                for (int insJidIdx = 0; ; ++insJidIdx) {
                    if (contact.jids.length <= insJidIdx) break; // too many jids: not enough jids in contact.jids
                    if (contact.jids[insJidIdx] != null && contact.jids[insJidIdx].startsWith(jidWithoutDeviceid)) {
                        if (!contact.jids[insJidIdx].equals(jid))
                            contact.jids[insJidIdx] = jid; // at least platform changes
                        break;
                    }
                    if (contact.jids[insJidIdx] == null || contact.jids[insJidIdx].length() == 0) {
                        contact.jids[insJidIdx] = jid;
                        break;
                    }
                }
            }
        }
        scanner.close();

        if (contact != null && contact.jids != null) {
            writeToLogFile("XMPPTransfer: sendUseridToNosAndGetJids: saveUserDataInDB");
            saveUserDataInDB(contact);
        }
        return alreadyJids; // without appdeviceid appendix
    }

    /**
     * field[0] is the group owner and the remaining fields are member userids. Only members
     * without stored jids (column 6) are sent, one per line. Nothing is sent when all are known.
     */
    private void updateMsgGroupUsersInContactsDB(String msgContent) {
        String field[] = msgContent.split(":");
        String useridToBeSynced = "";
        for (int i = 1; ; ++i) {
            if (field.length <= i) break;
            String jids = getStringFromContactDBbyUserid(field[i], 6);
            if (jids == null || jids.length() == 0)
                useridToBeSynced += field[i] + "\n"; // field[0] is groupOwneruserid
        }
        if (useridToBeSynced.length() == 0) return;
        // send jids
        String urlParameters = useridToBeSynced; // userid per line
        String retStr = "";
        synchronized (App.XMPPGlobals.getNosltdLock()) {
            try {
                URL url = new URL("https://www.appvendor.example/xmpp/get_just_jids.php?deviceid=" + XMPPPhonenumber.getAppDeviceId());
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setAllowUserInteraction(false);
                connection.setInstanceFollowRedirects(true);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setConnectTimeout(7000);
                connection.setReadTimeout(7000);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(("xmppclient2:" + App.XMPP_URLS_PASSWORD).getBytes(), Base64.DEFAULT).trim());
                // Send request
                OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
                wr.write(urlParameters);
                wr.flush();
                wr.close();
                // Get Response
                InputStreamReader isReader = new InputStreamReader(connection.getInputStream());
                BufferedReader br = new BufferedReader(isReader, 8192);
                String curr_line;
                while ((curr_line = br.readLine()) != null) {
                    if (curr_line.length() <= 0) break;
                    retStr += curr_line + "\n";
                }
                isReader.close();
                br.close();
            } catch (IOException e) {
                return;
            }
        }

        Scanner scanner = new Scanner(retStr);
        String alreadyhere_userid = "";
        String contactJids[] = new String[2];
        int contactJidsIdx = 0;
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            if (!line.contains(":")) continue;
            String linefield[] = line.split(":");
            if (linefield.length < 2) continue;
            String userid_key = linefield[0];
            String jid = linefield[1];
            // Lines are expected grouped by userid. A new userid resets both slots, so a userid
            // that reappears later starts again from empty slots.
            if (!alreadyhere_userid.equals(userid_key)) { // userid changed -> init new contact
                Arrays.fill(contactJids, "");
                contactJidsIdx = 0;
                alreadyhere_userid = userid_key;
            }
            // At most two jids per userid are kept, each cut to 32 characters.
            if (contactJidsIdx >= contactJids.length) continue; // not enough jids in contactJids
            contactJids[contactJidsIdx++] = jid.substring(0, Math.min(32, jid.length()));
            // Saves after every jid, so a contact with two jids is stored twice. The same array is
            // reused for every userid.
            saveUserDataInDB(new XMPPContact("", "", userid_key, "", contactJids, "", "", false, "", "", "", false, 0));
        }
        scanner.close();
        // delete userids from DB, which are deleted on NOS
        for (int i = 1; ; ++i) {
            if (field.length <= i) break;
            String jids = getStringFromContactDBbyUserid(field[i], 6);
            if (jids == null || jids.length() == 0)
                deleteChatGroupUser(field[0], field[i]);
        }
    }

        /**
         * Runs on a new thread so the caller is not blocked. A host-resolution failure counts as
         * no internet without the reachability check.
         */
        public static void ShowNetworkError(final IOException ex) {
            new Thread(new Runnable() {
                public void run() {
                    boolean noInternet = false;
                    if (ex != null && ex.getMessage() != null && ex.getMessage().contains("Unable to resolve host"))
                        noInternet = true;
                    else if (!XMPPTransfer.isInternetReachable(true, false))
                        noInternet = true;
                    if (noInternet)
                        XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.noInternet));
                    else
                        XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.network_problem_retry));
                }
            }).start();
        }

    /**
     * Produces zlib-format output, since Deflater wraps by default. The buffer starts at the input
     * size.
     */
    public static byte[] compress(byte[] uncompressed) {
        Deflater deflater = new Deflater();
        deflater.setInput(uncompressed);
        deflater.finish();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(uncompressed.length);
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            int count = deflater.deflate(buffer);
            outputStream.write(buffer, 0, count);
        }
        deflater.end();
        try {
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        byte[] res = outputStream.toByteArray();
        return res;
    }

    public static byte[] decompress(byte[] compressed) {
        Inflater inflater = new Inflater();
        inflater.setInput(compressed);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(compressed.length);
        byte[] buffer = new byte[8192];
        while (!inflater.finished()) {
            int count;
            try {
                count = inflater.inflate(buffer);
            } catch (DataFormatException e) {
                e.printStackTrace();
                return null;
            }
            // Zero output without reaching the stream end means the inflater needs more input, so
            // truncated data returns null here instead of looping forever.
            if (!inflater.finished() && count == 0) return null;
            outputStream.write(buffer, 0, count);
        }
        inflater.end();
        try {
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        byte[] res = outputStream.toByteArray();
        return res;
    }

    /**
     * Note ids whose images are downloading. Access is synchronized on the set itself.
     */
    final static HashSet<Long> mImgDownloadNotes = new HashSet<Long>();

    public static boolean imgIsDownloading(final long _noteid) {
        synchronized (mImgDownloadNotes) {
            return mImgDownloadNotes.contains(new Long(_noteid));
        }
    }

}
