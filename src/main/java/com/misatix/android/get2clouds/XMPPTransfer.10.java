package com.misatix.android.get2clouds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Fetches encrypted media for notes from NOS, decrypts it with a password-derived key and writes
 * the result to files. The key cache below is static, so every instance shares it.
 */
public class XMPPTransfer {
    /**
     * Cache of the last derived key and the salt and password it came from. All three are replaced
     * together, so the key always matches the stored pair.
     */
    private static byte[] mDecryptNoteKey   = null;
    private static byte[] mDecryptNoteSalt  = null;
    private static String mDecryptNotePW    = null;

    private String mMyPhonenumber;

    /**
     * Returns true at once if a non-empty preview file already exists. It returns false when the
     * download is missing or empty, or when a password trailer is present but fails its check.
     */
    private boolean loadPreviewFromNOS(String mediaChunks, int number, String phonenumber_from_match, DataAdapter.BotherMeNoteInfo msginfo, String passw)
    {
        writeXmppMsgToLogFile("loadPreviewFromNOS(" + mediaChunks + ", " + number + ", " + phonenumber_from_match + ");");

        DataAdapter da = new DataAdapter();

        String previewPathName = da.getDataPath() + File.separator + DataAdapter.getPreviewFileName(msginfo.getId());
        File previewFile = new File(previewPathName);
        // A zero-length file left by an earlier failed write is not treated as cached, so it is
        // fetched again.
        if (previewFile.exists() && previewFile.length() > 0)
        {
            writeXmppMsgToLogFile("loadPreviewFromNOS file.exists -> return true");
            return true;
        }

        String mediaChunksPre = mediaChunks + "_pre";
        ByteBuffer ioBuffer = loadMediaBufferFromNOS(mediaChunksPre, number, phonenumber_from_match);

        if (ioBuffer == null || ioBuffer.capacity() == 0)
            return false;

        byte[] byteArray = ioBuffer.array();

        byte[] byteArrayDecryptedKey = null;
        // Buffers of 76 bytes or less have no room for the trailer and skip the password check.
        // The trailer is a 12-byte tag followed by a 64-byte key block. For 1000 bytes, the tag is
        // at 924..935 and the block at 936..999.
        if (byteArray.length > 76)
        {
            byte[] dstTag = new byte[12];
            System.arraycopy(byteArray, byteArray.length - 76, dstTag, 0, 12);

            String tag = new String(dstTag, Charset.forName("UTF-8"));
            if (tag.equals("#TiJaStTtEpW"))
            {
                byte[] seckey = new byte[64];
                System.arraycopy(byteArray, byteArray.length - 64, seckey, 0, 64);

                try
                {
                    byte[] tmpSalt = Arrays.copyOfRange(seckey, 0, 16);
                    // Derive a new key only when the salt or the password differs from the cached
                    // pair. Otherwise the cached key is reused.
                    if (mDecryptNoteSalt == null || !Arrays.equals(tmpSalt, mDecryptNoteSalt) ||
                            mDecryptNoteKey == null || mDecryptNotePW == null || !mDecryptNotePW.equals(passw))
                    {
                        mDecryptNotePW  = passw;
                        mDecryptNoteSalt = Arrays.copyOfRange(seckey, 0, 16);
                        mDecryptNoteKey = generateKey(mDecryptNotePW, mDecryptNoteSalt);
                    }

                    byteArrayDecryptedKey = decodeBuffer(mDecryptNoteKey, seckey);
                }
                catch(Exception ignored) { }

                if (byteArrayDecryptedKey != null)
                {
                    tag = new String(byteArrayDecryptedKey, Charset.forName("UTF-8"));
                    // The decrypted key block must begin with this 32-character check string. If
                    // it does not, the password is wrong and no preview is written.
                    if (!tag.substring(0,32).equals("#ThisIsJustAStringToTestTheEncPW")) {
                        return false;
                    }
                }
                else
                    return false;
            }
            else
                return false;
        }

        byte[] byteArrayDecrypted = null;
        try
        {
            // The payload carries its own salt in its first 16 bytes. If that differs from the key
            // block's salt, the cached key is derived again here.
            byte[] tmpSalt = Arrays.copyOfRange(byteArray, 0, 16);
            if (mDecryptNoteSalt == null || !Arrays.equals(tmpSalt, mDecryptNoteSalt) ||
                    mDecryptNoteKey == null || mDecryptNotePW == null || !mDecryptNotePW.equals(passw))
            {
                mDecryptNotePW  = passw;
                mDecryptNoteSalt = Arrays.copyOfRange(byteArray, 0, 16);
                mDecryptNoteKey = generateKey(mDecryptNotePW, mDecryptNoteSalt);
            }

            byteArrayDecrypted = decodeBuffer(mDecryptNoteKey, byteArray);
        }
        catch(Exception ignored) { }

        if (byteArrayDecrypted != null)
        {
            ByteBuffer buffer = ByteBuffer.wrap(byteArrayDecrypted);
            byte[] dst;
            FileOutputStream fos = null;

            int previewlen = byteArray.length - 12 - (byteArrayDecryptedKey != null ? byteArrayDecryptedKey.length:0);

            if (msginfo.hasPhoto() || msginfo.hasVideo())
            {
                try
                {
                    if (previewlen > 0)
                    {
                        fos = da.openPreviewFileOutput(msginfo.getId());
                        dst = new byte[previewlen];
                        buffer.get(dst, 0, previewlen);
                        fos.write(dst, 0, previewlen);
                    }
                }
                catch(Exception ignored) { }
                finally
                {
                    if (fos != null)
                        try { fos.close(); } catch(IOException ignored) { }
                }
            }

            // Write errors are swallowed above, so the file's existence decides the result.
            if (!previewFile.exists())
                return false;
        }
        return true;
    }

    /**
     * Replaces each "<imgsrc#" placeholder with an <img> tag pointing at a local memoji file. The
     * 32 characters after the 8-character marker name the media to fetch. Returns "" if a password
     * trailer fails its check.
     */
    private String loadImagesFromNosAndPutThemIntoText(DataAdapter.BotherMeNoteInfo msginfo)
    {
        String myDecMsg = msginfo.getText();
        DataAdapter da = new DataAdapter();
        int i = 0;

        int where = myDecMsg.indexOf("<imgsrc#");
        int where2 = (where != -1) ? myDecMsg.indexOf(">") : -1;
        while (where != -1 && where2 != -1)
        {
            // A 1-based index per placeholder, also used for the file name. It advances even when
            // the download fails.
            i++;
            String fnm = myDecMsg.substring(where + 8, where + 8 + 32);

            ByteBuffer ioBuffer = loadMediaBufferFromNOS(fnm, 1, mMyPhonenumber);

            if (ioBuffer != null && ioBuffer.capacity() > 0)
            {
                byte[] byteArray = ioBuffer.array();
                byte[] byteArrayDecryptedKey = null;
                // buffers without a password tag are compressed before encryption
                boolean encryptedAsSystem = true;
                String receiverPW = null;

                if (byteArray.length > 76)
                {
                    // The first 32 characters of the message group serve as the contact id for the
                    // receiver's own password. App.ENCRYPT_NOTE_PW is used when there is none.
                    String bm_in_Key = msginfo.getMsgGroup().substring(0, 32);
                    if (msginfo.isEncryptedWithOwnPW())
                        receiverPW = getStringFromContactDBbyUserid(bm_in_Key, 16);
                    if (receiverPW == null || receiverPW.length() == 0)
                        receiverPW = App.ENCRYPT_NOTE_PW;

                    byte[] dstTag = new byte[12];
                    System.arraycopy(byteArray, byteArray.length - 76, dstTag, 0, 12);

                    String tag = new String(dstTag, Charset.forName("UTF-8"));
                    if (tag.equals("#TiJaStTtEpW")) {
                        encryptedAsSystem = false;
                        byte[] seckey = new byte[64];
                        System.arraycopy(byteArray, byteArray.length - 64, seckey, 0, 64);

                        try {
                            byte[] tmpSalt = Arrays.copyOfRange(seckey, 0, 16);
                            if (mDecryptNoteSalt == null || !Arrays.equals(tmpSalt, mDecryptNoteSalt) ||
                                    mDecryptNoteKey == null || mDecryptNotePW == null || !mDecryptNotePW.equals(receiverPW)) {
                                mDecryptNotePW = receiverPW;
                                mDecryptNoteSalt = Arrays.copyOfRange(seckey, 0, 16);
                                mDecryptNoteKey = generateKey(mDecryptNotePW, mDecryptNoteSalt);
                            }

                            byteArrayDecryptedKey = decodeBuffer(mDecryptNoteKey, seckey);
                        } catch (Exception ignored) {
                        }

                        if (byteArrayDecryptedKey != null) {
                            tag = new String(byteArrayDecryptedKey, Charset.forName("UTF-8"));
                            if (!tag.substring(0, 32).equals("#ThisIsJustAStringToTestTheEncPW")) {
                                // A wrong password discards the whole text, not just this image.
                                return "";
                            }
                        }
                    }
                } else
                    receiverPW = null;

                byte[] byteArrayDecrypted = null;
                try {
                    byte[] tmpSalt = Arrays.copyOfRange(byteArray, 0, 16);
                    if (mDecryptNoteSalt == null || !Arrays.equals(tmpSalt, mDecryptNoteSalt) ||
                            mDecryptNoteKey == null || mDecryptNotePW == null || !mDecryptNotePW.equals(receiverPW)) {
                        mDecryptNotePW = receiverPW;
                        mDecryptNoteSalt = Arrays.copyOfRange(byteArray, 0, 16);
                        mDecryptNoteKey = generateKey(mDecryptNotePW, mDecryptNoteSalt);
                    }

                    byteArrayDecrypted = decodeBuffer(mDecryptNoteKey, byteArray);
                } catch (Exception ignored) {
                }

                if (encryptedAsSystem && byteArrayDecrypted != null)
                    byteArrayDecrypted = decompress(byteArrayDecrypted);

                // The decrypted layout is two 8-byte longs followed by the file bytes. The second
                // long gives the file length.
                if (byteArrayDecrypted != null && byteArrayDecrypted.length >= 16)
                {
                    ByteBuffer buffer = ByteBuffer.wrap(byteArrayDecrypted);
                    @SuppressWarnings("unused")
                    long actLength = buffer.getLong();
                    long storedLen = buffer.getLong();
                    // Bounding storedLen by remaining() rejects negative or oversized lengths
                    // before allocating. It also makes the int cast lossless.
                    if (storedLen >= 0 && storedLen <= buffer.remaining())
                    {
                        int fileLen = (int) storedLen;
                        byte[] dst = new byte[fileLen];
                        buffer.get(dst, 0, fileLen);
                        FileOutputStream fos = null;

                        try
                        {
                            fos = da.openMemojiFileOutput(msginfo.getId(), i);
                            fos.write(dst, 0, fileLen);
                        }
                        catch(Exception ignored) { }
                        finally
                        {
                            if (fos != null)
                                try { fos.close(); } catch(IOException ignored) { }
                        }
                    }
                }
            }

            // The tag is inserted even if nothing was written, so it may name a missing file.
            String imgNameGen = da.getMemojiFullFileName(msginfo.getId(), i);

            String addPart = "<img src=\"" + imgNameGen + "\"/>";

            myDecMsg = myDecMsg.substring(0, where) + addPart + " " + myDecMsg.substring(where2 + 1);

            where = myDecMsg.indexOf("<imgsrc#");
            // Search for '>' only from the placeholder onward. Tags inserted earlier contain '>'
            // and would otherwise match first.
            where2 = (where != -1) ? myDecMsg.substring(where).indexOf(">") + where : -1;
        }
        return myDecMsg;
    }

    /**
     * Builds a usage string from start counters plus the cloud provider of each configured
     * profile. A negative profile number is skipped. Example: cloudProfile 1 with cloudProvider1 =
     * 4, other profiles negative, gives "..._CV0_CLt4".
     */
    private static String calcRuntimeStats()
    {
        String rt = "APP" +    FileTransferActivity.getSharedPreferencesLong("numberOfAppStarts") + "_" +
                "FC" +     FileTransferActivity.getSharedPreferencesLong("numberOfFCStarts") + "_" +
                "FM" +     FileTransferActivity.getSharedPreferencesLong("numberOfFMStarts") + "_" +
                "CFM" +    FileTransferActivity.getSharedPreferencesLong("numberOfCFMStarts") + "_" +
                "CSY" +    FileTransferActivity.getSharedPreferencesLong("numberOfCSYStarts") + "_" +
                "FT" +     FileTransferActivity.getSharedPreferencesLong("numberOfFTStarts") + "_" +
                "FTFR" +   FileTransferActivity.getSharedPreferencesLong("numberOfFTFRStarts") + "_" +
                "FTD" +    FileTransferActivity.getSharedPreferencesLong("numberOfFTDStarts") + "_" +
                "FTU" +    FileTransferActivity.getSharedPreferencesLong("numberOfFTUStarts") + "_" +
                "CP" +     FileTransferActivity.getSharedPreferencesLong("numberOfCPStarts") + "_" +
                "CV" +     FileTransferActivity.getSharedPreferencesLong("numberOfCVStarts");

        int profile;

        String cltp = "CL";
        profile = FileTransferActivity.getSharedPreferencesInt("cloudProfile");
        if (profile >= 0)
        {
            cltp += "t" + FileTransferActivity.getSharedPreferencesInt("cloudProvider" + profile);
        }

        profile = FileTransferActivity.getSharedPreferencesInt("privateProfile");
        if (profile >= 0)
            cltp +=   "p" + FileTransferActivity.getSharedPreferencesInt("cloudProvider" + profile);

        profile = FileTransferActivity.getSharedPreferencesInt("corporateProfile");
        if (profile >= 0)
            cltp +=   "c" + FileTransferActivity.getSharedPreferencesInt("cloudProvider" + profile);

        profile = FileTransferActivity.getSharedPreferencesInt("sharedProfile");
        if (profile >= 0)
            cltp +=   "s" + FileTransferActivity.getSharedPreferencesInt("cloudProvider" + profile);

        rt += "_" + cltp;

        return rt;
    }

    /**
     * The stored timestamp is in milliseconds and is compared in whole seconds. A missing or
     * unparsable value (0) counts as old, and a negative one never does. Example: stored
     * 1,000,000,000 ms becomes old once now exceeds 1,021,600 s.
     */
    public static boolean phonenumbersSentTimestampIsOld()
    {
        long mCTimeInMillis = Calendar.getInstance().getTimeInMillis();
        long mPhonenumbersSentTimestamp = 0;
        try { mPhonenumbersSentTimestamp = getSharedPreferencesLong_Cached("pnsSentTimestamp"); }
        catch (NumberFormatException nfe) { mPhonenumbersSentTimestamp = 0; }
        // older than six hours (in seconds)
        return (mPhonenumbersSentTimestamp == 0 ||
                    (mPhonenumbersSentTimestamp > 0 &&
                        mCTimeInMillis / 1000 > mPhonenumbersSentTimestamp / 1000 + 21600L));
    }
}
