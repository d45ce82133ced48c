package com.misatix.android.get2clouds;
import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import javax.net.ssl.HttpsURLConnection;

public class XMPPTransfer {

static boolean enableCloudTransferLogging 	= false;

static boolean enableWriteToLogFile 			= false;		// write all log text to public log files
static boolean enableWriteFCMToLogFile 		= false;		// write FCM related to public log files
static boolean enableWriteMsgStatToLogFile 	= false;		// write message sending status changes to public log files
static boolean enableWriteNetworkErrToLogFile	= false;	// write network errors to public log files
static boolean enableWriteXmppMsgsToLogFile	= false;		// write XMPP messages to public log files

public static class GroupMember { 
	String userid; 
	String name; 
	int type;
	int state; 
	long lastTime; 
	boolean checked; 
};
		
// delete the botherme raw contact that belongs to the phonenumber (or to the original phonenumber of rawContactId)
private boolean deleteBothermeSystemContact(String phonenumber, int rawContactId) {

	// The fallback via the contact's stored number is tried only when the direct lookup finds
	// nothing. That number must be non-empty, must differ from phonenumber, and must not have its
	// own regular raw contact.
	int botherRawContactId = getBotherMeRawContactIdForPhonenumber(phonenumber);
	if(botherRawContactId==0) {
		String origPhonenumber = getData1PhonenumberForRawid(rawContactId);
		if(origPhonenumber.equals("")==false) if(PhonenumbersMatch(origPhonenumber, phonenumber)==false)
			if(getRawContactIdForPhonenumber(origPhonenumber)==0)					// if lookup using original phonenumber yields no result
				botherRawContactId = getBotherMeRawContactIdForPhonenumber(origPhonenumber);		// check with that original phonenumber, then
	}
		
	ArrayList<ContentProviderOperation> ops = null;
	if(botherRawContactId!=0) { 
		ops = new ArrayList<ContentProviderOperation>();
		String where = RawContacts._ID + "=?"; 
		String[] selectionArgs = { String.valueOf(botherRawContactId) };
		ops.add(ContentProviderOperation.newDelete(RawContacts.CONTENT_URI)  
	    		.withSelection(where, selectionArgs)  
	    		.build()); 
	}
	else return false;
	
	// The flag stays set even when applyBatch fails.
	App.XMPPGlobals.mContactsSelfChanged = true;		// mark the contacts change as made by this app
	try {
		App.getContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	} catch (Exception e) {
		Log.e("XMPPTransfer", "deleteBothermeSystemContact " + e);
		e.printStackTrace();
		return false;
	}
	return true;
}
	
/**
 * putStringSet needs API 11. The set from the globals is handed over as is.
 */
@TargetApi(11) private void WritePhonenumbersSentToPrefs() {

	Set<String> phonenumbersSentList = App.XMPPGlobals.getPhonenumbersSent();
	SharedPreferences settings = App.getContext().getSharedPreferences("shared_preferences_nosappsxmpp", Context.MODE_PRIVATE);
	settings.edit().putStringSet("XMPPPhonenumbersSent", phonenumbersSentList).apply();
}
private void AddPhonenumberToPhonenumbersSentList(String phonenumber) {
	if(phonenumber==null || phonenumber.equals("")) return;
	Set<String> phonenumbersSentList = App.XMPPGlobals.getPhonenumbersSent();
	// Synchronizes on the shared set itself, the same lock the other sent-list methods use.
	synchronized(phonenumbersSentList) {
		phonenumbersSentList.add(phonenumber);
	}
}
public static void RemovePhonenumberFromPhonenumbersSentList(String phonenumber) {
	if(phonenumber==null || phonenumber.equals("")) return;
	Set<String> phonenumbersSentList = App.XMPPGlobals.getPhonenumbersSent();
	synchronized(phonenumbersSentList) {
		phonenumbersSentList.remove(phonenumber);
	}
}
private void ClearPhonenumbersSentList() {
	Set<String> phonenumbersSentList = App.XMPPGlobals.getPhonenumbersSent();
	synchronized(phonenumbersSentList) {
		phonenumbersSentList.clear();
	}
}
@SuppressLint("NewApi") public static boolean AreNotSentPhonenumbersInContacts() {
	// Returns true, meaning numbers may still need sending, whenever the check cannot be made:
	// there is no contacts permission or no record of sent numbers.
	if(Build.VERSION.SDK_INT >= 23 && App.getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return true;

	Set<String> phonenumbersSentList = App.XMPPGlobals.getPhonenumbersSent();
	if(phonenumbersSentList==null || phonenumbersSentList.size()==0) return true;
	
	boolean newPhonenumbers = false;
	String[] columnNames = { Phone.NUMBER };
	Cursor cursor = App.getContext().getContentResolver().query(Phone.CONTENT_URI, columnNames, 
				null, null, Phone.NUMBER+" COLLATE LOCALIZED ASC"); 
	if(cursor!=null) {
		// The set's own monitor is held for the whole cursor scan. The add, remove and clear
		// methods lock the same object.
		synchronized(phonenumbersSentList) {
			while (cursor.moveToNext()) {
				String bmNormPhonenumber = NormalizePhonenumber(cursor.getString(0));
				if(bmNormPhonenumber.length()<5) continue;					// e.g. 11100 Emergency Number
				if(phonenumbersSentList.contains(bmNormPhonenumber)==true) continue;		// already sent
				newPhonenumbers = true;
				break;
			}
		}
		cursor.close();
	}
	// App contacts are checked only if the system contacts yielded no unsent number.
	if(newPhonenumbers==false) {
		List<XMPPContact> contactsList = getAllContactsFromDB(0);
		for (int i=0; contactsList!=null && i < contactsList.size(); i++) {
			XMPPContact contact = contactsList.get(i);
			if(contact.normPhonenumber.length()<5) continue;					// e.g. 11100 Emergency Number
			if(phonenumbersSentList.contains(contact.normPhonenumber)==true) continue;		// already sent
			newPhonenumbers = true;
			break;
		}
	}
	return newPhonenumbers;
}

public static void writeNetworkErrToLogFile(String msg) {
	if(enableWriteNetworkErrToLogFile) writeToLogFile(msg, true);
}
public static void writeMsgStatToLogFile(String msg) {
	if(enableWriteMsgStatToLogFile) writeToLogFile(msg, true);
}
public static void writeFCMToLogFile(String msg) { 
	if(enableWriteFCMToLogFile) writeToLogFile(msg, true);
}
public static void writeXmppMsgToLogFile(String msg) { 
	// Each category flag passes alwaysWrite=true, so it logs even when enableWriteToLogFile is
	// false. Messages are cut to 1024 characters.
	if(enableWriteXmppMsgsToLogFile) writeToLogFile(msg.length()>1024 ? msg.substring(0,1024) : msg, true);
}
public static void writeCloudTransferToLogFile(String msg) { 
	if(enableCloudTransferLogging) writeToLogFile(msg.length()>1024 ? msg.substring(0,1024) : msg, true);
}
public static void writeBackupToLogFile(String msg) { 
	if(enableWriteXmppMsgsToLogFile) writeToLogFile(msg.length()>1024 ? msg.substring(0,1024) : msg, true);
}
	
static String mLogfilename = null;
public static void writeToLogFile(String msg) {
	writeToLogFile(msg,false);
}
/**
 * With alwaysWrite false, the write happens only when enableWriteToLogFile is set.
 */
@SuppressLint("SimpleDateFormat") public static void writeToLogFile(String msg, boolean alwaysWrite) {									// write continuous logging info to public logfile
	if(enableWriteToLogFile==false && alwaysWrite==false) return;
	// The name is built once per process from the device model, so each device writes its own
	// file.
	if(mLogfilename==null) mLogfilename = "log_"+android.os.Build.MODEL+".txt";
	
	// serialize writes to the logfile
	synchronized (App.XMPPGlobals.getWriteToLogFileLock()) {
		// The directory lies under the app's internal files dir and is created on first write.
		String logdir = App.getContext().getFilesDir().getPath()+File.separator+"public"+File.separator+"get2Clouds_logs";
		File folder = new File(logdir);  
		if(folder.isDirectory()==false) folder.mkdirs();
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	    Calendar cal = Calendar.getInstance();
		// The server offset is in seconds, hence *1000. With an offset of 3, a local time of
		// 12:00:00.000 is logged as 12:00:03.000.
		Date date = new Date(cal.getTimeInMillis()+App.mDiffNosServerTimeVsLocalTime*1000);
	    String dt = sdf.format(date);
	    msg = dt+": "+msg;
	    
	    if(msg.endsWith("\n")==false) msg += "\n";					// we always want to write full line
	    // String.replace collapses every doubled newline in the message, not only the trailing
	    // one: "a\n\nb\n\n" becomes "a\nb\n". A run of three ("\n\n\n") only shrinks to two.
	    if(msg.endsWith("\n\n")) msg = msg.replace("\n\n", "\n");	// but no extra empty line
	        
		try {
			File logfile = new File(folder, mLogfilename);
			// Opened in append mode, so earlier log lines are kept.
			FileWriter fw = new FileWriter(logfile, true);
			fw.write(msg);
	    	fw.close();
		} catch (IOException e) {
			Log.e("writeToLogFile","File write failed: " + e.toString());
	    }
	}
}

@SuppressLint("TrulyRandom") public static void sendGroupImageToNOS(ByteBuffer bb, String noteid) {
	HttpsURLConnection urlConnection = null;
    byte[] key;
	try {
		String urlStr = "https://images.example/xmpp/group_images.php?type=put&gid=" + noteid;
	    URL url = new URL(urlStr);
	    urlConnection = (HttpsURLConnection) url.openConnection();
		urlConnection.setAllowUserInteraction(false);
		urlConnection.setInstanceFollowRedirects( true );
		urlConnection.setDoInput(true);
		urlConnection.setDoOutput(true);
		urlConnection.setUseCaches(false);
		urlConnection.setConnectTimeout(7000);
		urlConnection.setReadTimeout(7000);
		urlConnection.setRequestMethod("POST");
		urlConnection.setRequestProperty ( "Connection", "Keep-Alive" );
		urlConnection.setRequestProperty ( "Content-Type", "application/x-www-form-urlencoded");
		// Base64.DEFAULT appends a line break, and trim() removes it. Otherwise the Authorization
		// header value would contain a newline.
		String header = "Basic " + Base64.encodeToString((""+"appuser2"+":"+App.XMPP_URLS_PASSWORD).getBytes(),Base64.DEFAULT).trim();
		urlConnection.setRequestProperty("Authorization", header);
		
		if(bb!=null && bb.capacity()>0) {			// without an image no body is posted
		    // The image is compressed before it is encrypted. The download reverses this as
		    // decompress(decode(...)), so both orders must change together.
		    byte[] attachmentData = compress(bb.array());
		    
		    // AES encrypt it
		    try {
				// A fresh 16-byte IV is drawn for every upload and also salts the key. The
				// download side takes the IV from the first 16 bytes of the fetched data, so the
				// encoded layout must keep it there.
				byte[] ivData  = SecureRandom.getInstance("SHA1PRNG").generateSeed(16);
				key = generateKey(App.ENCRYPT_NOTE_PW,ivData);
				bb = ByteBuffer.wrap(encodeBuffer(key,ivData,attachmentData));
			} catch (Exception e2) {
				e2.printStackTrace();
				// An encryption failure aborts silently. Nothing is uploaded and no group member
				// is notified.
				return;
			}
			DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream ());
			printout.write(bb.array(),0,bb.capacity());
			printout.flush();
			printout.close();
		}
		
		DataInputStream input = new DataInputStream(urlConnection.getInputStream());
		while (input.readLine() != null) {}			// must read to completion
		input.close();

		// notify the group members unless bit 4 of the group's profile state is set
		int profileState = (int)getIntFromContactDBbyUserid(noteid, 19);
		// The mask value tested is 4 on column 19 of the group's contact row. Any other bits of
		// that state do not affect notification.
		if((profileState&4)==0) {
			XMPPTransfer xmppTransfer = new XMPPTransfer(false);
			GroupMember[] groupMembers = getChatGroupUsers(noteid);
			ArrayList<String> recipientsIDs = new ArrayList<String>();
			for(int i=0; i<groupMembers.length; i++) 
				recipientsIDs.add(groupMembers[i].userid);
			String groupName = getStringFromContactDBbyUserid(noteid, 2);
			// The ".enc" name is the form loadGroupImageFromNOS takes and rewrites to a local
			// ".jpg" file.
			String data = noteid+".enc";
			xmppTransfer.SendGroupXMPPMsg(noteid, recipientsIDs.toArray(new String[recipientsIDs.size()]), 
				"iconChanged", groupName, data);
		}
	} catch (IOException e) {
		writeNetworkErrToLogFile("XMPPTransfer sendGroupImageToNOS: network err: "+e);
		return;
	}
}
private void loadGroupImageFromNOS(String data) {
	HttpsURLConnection urlConnection;
	ByteArrayOutputStream baos = null;
	try {
		String urlStr = "https://images.example/xmpp/group_images.php?type=get&fn=" + data;
	    URL url = new URL(urlStr);
	    urlConnection = (HttpsURLConnection) url.openConnection();
		urlConnection.setAllowUserInteraction(false);
		urlConnection.setInstanceFollowRedirects( true );
		urlConnection.setConnectTimeout(7000);
		urlConnection.setReadTimeout(7000);
		urlConnection.setRequestMethod("GET");
		String header = "Basic " + Base64.encodeToString((""+"appuser2"+":"+App.XMPP_URLS_PASSWORD).getBytes(),Base64.DEFAULT).trim();
		urlConnection.setRequestProperty("Authorization", header);
		urlConnection.connect();
		// Any non-200 response returns without touching the stored icon.
		if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
		BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
		baos = new ByteArrayOutputStream(8192);
		byte[] buffer = new byte[8192];
		int len = 0;
		while ((len = in.read(buffer)) != -1)
		    baos.write(buffer, 0, len);
		byte[] baosByteArray = baos.toByteArray();
		if(baosByteArray==null) return;
		
		// AES decrypt it, the key is derived from the first 16 bytes
		try {
			byte[] ivData = Arrays.copyOfRange(baosByteArray, 0, 16);
			// Decrypt first, then decompress. This mirrors the upload's compress-then-encrypt
			// order.
			baosByteArray = decompress(decodeBuffer(generateKey(App.ENCRYPT_NOTE_PW, ivData), baosByteArray));
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		if(baosByteArray==null) return;
		
		String iconFilename = (data.replace(".enc", ".jpg"));
		File filesDir = App.getContext().getFilesDir();
		File iconFile = new File(filesDir.getPath()+File.separator+iconFilename);
		// Rejects a name that resolves outside the files directory, for example "../x.enc".
		// Nothing is written in that case.
		if(iconFile.getCanonicalPath().startsWith(filesDir.getCanonicalPath()+File.separator)==false) return;
		FileOutputStream pngOutput = new FileOutputStream(iconFile);
		try { pngOutput.write(baosByteArray); } catch (Exception e) { e.printStackTrace(); }
		pngOutput.close();
      
		// Strips the 4-character ".jpg" to get the group id. For example, "g123.enc" becomes
		// "g123.jpg" and then "g123". The icon filename is stored in column 9 of that contact.
		updateXMPPContactInDBbyUserid((iconFilename.substring(0, iconFilename.length() - 4)), iconFilename, 9);
	} catch (IOException e) {
		writeNetworkErrToLogFile("XMPPTransfer loadGroupImageFromNOS: "+e);
		return;
	}
}

@SuppressLint("TrulyRandom") public static void sendMyProfileImageToNOS(ByteBuffer bb, boolean additional) {
	HttpsURLConnection urlConnection = null;
    byte[] key;
	try {
		String phonenumber = additional ? XMPPPhonenumber.ReadAdditionalPhonenumber() : XMPPPhonenumber.ReadPhonenumber();
		// Without a phone number the method returns before the upload. The icon-changed broadcast
		// at the end is then also skipped.
		if(phonenumber==null || phonenumber.equals("")) return;
		String urlStr = "https://images.example/xmpp/profile_images.php?type=put&uid="
		+ App.XMPPGlobals.getMyXmppUserid() +"&pn="+phonenumber+"&enc=1";
	    URL url = new URL(urlStr);
	    urlConnection = (HttpsURLConnection) url.openConnection();
		urlConnection.setAllowUserInteraction(false);
		urlConnection.setInstanceFollowRedirects( true );
		urlConnection.setDoInput(true);
		urlConnection.setDoOutput(true);
		urlConnection.setUseCaches(false);
		urlConnection.setConnectTimeout(7000);
		urlConnection.setReadTimeout(7000);
		urlConnection.setRequestMethod("POST");
		urlConnection.setRequestProperty ( "Connection", "Keep-Alive" );
		urlConnection.setRequestProperty ( "Content-Type", "application/x-www-form-urlencoded");
		String header = "Basic " + Base64.encodeToString((""+"appuser2"+":"+App.XMPP_URLS_PASSWORD).getBytes(),Base64.DEFAULT).trim();
		urlConnection.setRequestProperty("Authorization", header);
		
		ByteBuffer postBb;
		// Unlike the group upload, an empty body is still posted here when there is no image.
		if(bb==null || bb.capacity()<=0) 
			postBb = ByteBuffer.wrap("".getBytes());
		else {
		    byte[] attachmentData = compress(bb.array());
		    // AES encrypt it
		    try {
				byte[] ivData  = SecureRandom.getInstance("SHA1PRNG").generateSeed(16);
				key = generateKey(App.ENCRYPT_NOTE_PW,ivData);
				postBb = ByteBuffer.wrap(encodeBuffer(key,ivData,attachmentData));
			} catch (Exception e2) {
				e2.printStackTrace();
				return;
			}
		}
		DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream ());
		printout.write(postBb.array(),0,postBb.capacity());
		printout.flush();
		printout.close();
		
		DataInputStream input = new DataInputStream(urlConnection.getInputStream());
		StringBuilder totalLine = new StringBuilder();
		String inputLine;
		while ((inputLine = input.readLine()) != null) {
			totalLine.append(inputLine);
		}
		String totalResponse = totalLine.toString();
		input.close();
		
		if(bb != null) {
			// The response body is read as a decimal version number, for example 42, which
			// produces "me_42.jpg".
			long ver = Long.valueOf(totalResponse);
			if(ver > 0) {				// rename the local profile image to me_<ver>.jpg
				String profileIcon = additional ? getSharedPreferencesString_Cached("ProfileImageAdd") : getSharedPreferencesString_Cached("ProfileImage");
				File oldfile = new File(App.getContext().getFilesDir().getPath() + File.separator + profileIcon);
				if(oldfile.exists()) {
					File newfile = new File(App.getContext().getFilesDir().getPath() + File.separator + "me_"+ver+".jpg");
					// The preference changes only when the rename succeeds, so it never points to
					// a file that was not created.
					if(oldfile.renameTo(newfile)) { 
						if(additional)
							putSharedPreferencesString_Cached("ProfileImageAdd", "me_"+ver+".jpg"); 
						else
							putSharedPreferencesString_Cached("ProfileImage", "me_"+ver+".jpg"); 
					}
				}
			}
		}
	} catch (IOException e) {
		writeNetworkErrToLogFile("XMPPTransfer sendMyProfileImageToNOS: network err: "+e);
	}
	// This also runs after a network error. It does not run after the early returns for a missing
	// number or a failed encryption.
	sendIconchangedMsgToAllContacts();
}
}
