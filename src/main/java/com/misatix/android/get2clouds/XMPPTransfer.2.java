package com.misatix.android.get2clouds;
import android.content.pm.PackageManager;
import android.util.Base64;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageBuilder;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.PresenceBuilder;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Static helpers for the encrypted, memory-cached XMPP preference store, for closing the shared
 * connection and for sending "online" messages to contacts.
 */
public class XMPPTransfer {
	private static byte[] mSharedPrefsXmppEncKey = null;
	private static byte[] mSharedPrefsXmppSalt = null;
	private static final String mSharedPrefsXmppEncPW = App.ENCRYPT_NOTE_PW;
	
	static boolean enableWriteXmppMsgsToLogFile = false;

	/**
	 * Checks the memory cache first. A missing key or a value that fails to decrypt yields "", and
	 * that "" is cached too, so the store is not read again for this key.
	 */
	public static String getSharedPreferencesString_Cached(String key)
	{
		String cached = getSharedPrefValueFromMem(key);
		if (cached != null)
		{
			return cached;
		}
		String encoded = App.getContext().getSharedPreferences("shared_preferences_nosappsxmpp_enc", 0).getString(key, "");
		String value = "";
		if (encoded.equals("") == false)
		{
			byte[] data = Base64.decode(encoded, 0);
			byte[] decoded = null;
			// Key and salt are shared statics, so the lock stops one thread from replacing them
			// while another is decrypting.
			synchronized(App.XMPPGlobals.getSharedPrefsKeyLock())
			{
				try {
					// the first 16 bytes of the stored value are the salt
					byte[] salt = Arrays.copyOfRange(data, 0, 16);
					// The key is derived again only when this value's salt differs from the cached
					// one. Values written with the same salt reuse the cached key.
					if ((mSharedPrefsXmppEncKey == null) || (mSharedPrefsXmppSalt == null) || (Arrays.equals(salt, mSharedPrefsXmppSalt) == false))
					{
						mSharedPrefsXmppSalt = Arrays.copyOfRange(data, 0, 16);
						mSharedPrefsXmppEncKey = generateKey(mSharedPrefsXmppEncPW, mSharedPrefsXmppSalt);
					}
					decoded = decodeBuffer(mSharedPrefsXmppEncKey, data);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (decoded != null)
			{
				value = new String(decoded);
			}
		}
		putSharedPrefValueToMem(key, value);
		return value;
	}

	/**
	 * The memory cache is updated before encryption, so later reads return the value even if
	 * encryption fails and "" is stored.
	 */
	public static void putSharedPreferencesString_Cached(String key, String value)
	{
		putSharedPrefValueToMem(key, value);
		byte[] encrypted;
		synchronized(App.XMPPGlobals.getSharedPrefsKeyLock())
		{
			try {
				// A random 16-byte salt is made only when no key exists yet. After that, every
				// write reuses the current salt and key, which may be the ones loaded by the last
				// read.
				if ((mSharedPrefsXmppEncKey == null) || (mSharedPrefsXmppSalt == null))
				{
					mSharedPrefsXmppSalt = SecureRandom.getInstance("SHA1PRNG").generateSeed(16);
					mSharedPrefsXmppEncKey = generateKey(mSharedPrefsXmppEncPW, mSharedPrefsXmppSalt);
				}
				encrypted = encodeBuffer(mSharedPrefsXmppEncKey, mSharedPrefsXmppSalt, value.getBytes());
			} catch (Exception e) {
				e.printStackTrace();
				encrypted = null;
			}
		}
		// On encryption failure the key is stored as "", which the getter reads back as an empty
		// value.
		String encoded = (encrypted != null) ? Base64.encodeToString(encrypted, 0) : "";
		App.getContext().getSharedPreferences("shared_preferences_nosappsxmpp_enc", 0).edit().putString(key, encoded).apply();
	}

	public static void putSharedPreferencesBoolean_Cached(String key, boolean value)
	{
		putSharedPreferencesString_Cached(key, String.valueOf(value));
	}

	/**
	 * A missing value reads as false, and so does any text other than "true" in any letter case.
	 */
	public static boolean getSharedPreferencesBoolean_Cached(String key)
	{
		String value = getSharedPreferencesString_Cached(key);
		if (value.equals("") == true)
		{
			return false;
		}
		return Boolean.parseBoolean(value);
	}

	public static void putSharedPreferencesLong_Cached(String key, long value)
	{
		putSharedPreferencesString_Cached(key, String.valueOf(value));
	}

	/**
	 * A missing or unparsable value reads as 0.
	 */
	public static long getSharedPreferencesLong_Cached(String key)
	{
		String value = getSharedPreferencesString_Cached(key);
		if (value.equals("") == false)
		{
			try {
				return Long.parseLong(value);
			} catch (Exception e) {
				new StringBuilder().append("getSharedPreferencesLong_Cached: ").append(e);
			}
		}
		return 0L;
	}

	public static void CloseConnection()
	{
		writeToLogFile("XMPPTransfer CloseConnection\n");

		if (enableWriteXmppMsgsToLogFile == true)
		{
			writeXmppMsgToLogFile("CloseXmppConnection: myphone=" + XMPPPhonenumber.ReadPhonenumber() + ", myjid=" + App.XMPPGlobals.getMyXmppJid());
		}

		// The listener, connection, config and roster are cleared under the connect lock before
		// the presence is sent, so other threads already see no connection during shutdown.
		synchronized(App.XMPPGlobals.mXmppConnectLock)
		{
			AbstractXMPPConnection conn = App.XMPPGlobals.mXmppConnection;
			
			if (conn != null)
			{
				StanzaListener listener = App.XMPPGlobals.mStanzaListener;
				if (listener != null)
				{
					conn.removeSyncStanzaListener(listener);
					App.XMPPGlobals.mStanzaListener = null;
				}
				App.XMPPGlobals.mXmppConnection = null;
				App.XMPPGlobals.mXmppConnectionConfig = null;
				App.XMPPGlobals.mRoster = null;
				
				// Presence and disconnect are attempted only on a live connection. Failures are
				// logged and not rethrown.
				if (conn.isConnected() == true)
				{
					writeToLogFile("XMPPTransfer CloseConnection -> Set status to offline (Presence.Mode.away)\n");
					PresenceBuilder presence = StanzaBuilder.buildPresence();
					presence.setStatus("Unavailable " + XMPPPhonenumber.ReadPhonenumber());
					presence.setPriority(24);
					presence.setMode(Presence.Mode.away);
					presence.ofType(Presence.Type.unavailable);
					
					try {
						conn.sendStanza(presence.build());
						conn.disconnect();
					} catch (Exception e) {
						writeToLogFile("XMPPTransfer: " + e + "\n");
					}
				}
			}
		}
	}

	// Returns the stored XMPP name matching the given number, falling back to "MyName"
	public static String getMyName(boolean bCheckOnly2DigitCountrycode, String countrycodeNr, String userid)
	{
		// When full numbers are checked and no country code is given, the value stored for the
		// userid is used instead, if there is a userid.
		if ((bCheckOnly2DigitCountrycode == false) && ((countrycodeNr == null) || (countrycodeNr.length() == 0)))
		{
			if ((userid != null) && (userid.length() > 0))
			{
				countrycodeNr = getStringFromContactDBbyUserid(userid, 21);
			}
		}
		String myName;
		if ((bCheckOnly2DigitCountrycode == true) ||
				((countrycodeNr != null) && (countrycodeNr.equals(getSharedPreferencesString_Cached("XmppPhoneNrAdd")))==true))
		{
			myName = getSharedPreferencesString_Cached("MyXmppNameAdd");
		} else {
			myName = getSharedPreferencesString_Cached("MyXmppName");
		}
		
		if ((myName == null) || (myName.equals("") == true))
		{
			myName = getSharedPreferencesString_Cached("MyName");
		}
		
		return myName;
	}
	
	public static long mLastSendTime_OnlineMessages = 0;
	public static void sendOnlineMsgToAllContacts(XMPPTransfer xmppTransfer)
	{
		// Seconds on the server clock: local seconds plus the stored offset.
		long currTime = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
		
		if (mLastSendTime_OnlineMessages + 600 > currTime) // send only once each 10 minutes
			return;
		// The time is recorded before any send, so a run whose sends all fail still blocks further
		// runs. For example, with last=1000 every call before 1600 returns early.
		mLastSendTime_OnlineMessages = currTime;
		
		writeMsgStatToLogFile("sendOnlineMsgToAllContacts\n");

		String myXmppJid = App.XMPPGlobals.getMyXmppJid();
		List<XMPPContact> contacts = XMPPTransfer.getAllRegisteredContactsFromDB();
		
		for (int i = 0; i < contacts.size(); i++)
		{
			XMPPContact c = contacts.get(i);
			
			if ((c.isGroup == 0) && (c.jids != null) && (c.jids.length > 0) &&
					(c.regPhonenumber.equals("55566727777877678") == false) &&
					(c.regPhonenumber.equals("55515021502") == false))
			{
				int nr = 0;
				String jid;
				// Entries are taken in order, and the scan stops at the first null or empty one.
				// Any later entries are ignored.
				while ((nr < c.jids.length) && (c.jids[nr] != null) && (c.jids[nr].isEmpty() == false))
				{
					jid = c.jids[nr];
					// Only the text before the first "#" is used, e.g. "abc#x" becomes "abc". If
					// that text is empty, the whole entry is kept.
					String data[] = jid.split("#");
					if ((data != null) && (data.length > 0) && (data[0] != null) && (data[0].isEmpty() == false))
					{
						jid = data[0];
					}

					if (jid.equals(myXmppJid) == false)
					{
						if (getRosterStatusForJid(jid) == 2) // unavailable
						{
							writeXmppMsgToLogFile("sendOnlineMsgToAllContacts: jid " + jid + " is unvailable");
						} else {
							if (jid.endsWith("@misatix.com") == false)
							{
								jid += "@misatix.com";
							}
							try
							{
								writeMsgStatToLogFile("sendOnlineMsgToAllContactssend to: " + jid + "\n");
								MessageBuilder msgBuilder = StanzaBuilder.buildMessage().to(JidCreate.from(jid)).ofType(Message.Type.normal);
								String body = "online";
								String userid = App.XMPPGlobals.getMyXmppUserid();
								// The body is "online" followed by tagged fields with no enclosing
								// element, e.g.
								// "online<userid>u</userid><time>123</time><recnr>n</recnr>".
								body += "<userid>" + userid + "</userid>";
								long nosTime = (System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime);
								body += "<time>" + nosTime + "</time>";
								String recphone = c.regPhonenumber;
								body += "<recnr>" + recphone + "</recnr>";
								// Phone, os, name and vcode are added only when the contact holds
								// the local number it knows us by.
								if ((c.myPhonenumber != null) && (c.myPhonenumber.length() > 0))
								{
									String phone = c.myPhonenumber;
									body += "<phone>" + phone + "</phone>";
									body += "<os>android</os>";
									String name = getMyName(false, c.myPhonenumber, c.userid);
									if ((name != null) && (name.length() > 0))
									{
										name = removeForbiddenChars(name);
										body += "<name>" + name + "</name>";
									}

									int vcode = 0;
									String packageName = App.getContext().getPackageName();
									try
									{
										// vcode stays 0 if the package lookup fails.
										vcode = App.getContext().getPackageManager().getPackageInfo(packageName, 0).versionCode;
									} catch (PackageManager.NameNotFoundException e)
									{
										e.printStackTrace();
									}
									body += "<vcode>" + vcode + "</vcode>";
								}
								msgBuilder.setBody(body);
								
								if (enableWriteXmppMsgsToLogFile == true)
								{
									String dbg = "send msg to " + jid + ", body=" + body;
									// Newlines are replaced so each message fills one log line.
									dbg = dbg.replace("\n", "_");
									writeXmppMsgToLogFile(dbg);
								}
								// With no connection the message is dropped. An exception for one
								// jid is logged, and the loop goes on to the next entry.
								AbstractXMPPConnection conn = xmppTransfer.getXmppConnection("sendOnlineMsgToAllContacts");
								if (conn != null)
								{
									conn.sendStanza(msgBuilder.build());
								}
							} catch (Exception e) {
								writeToLogFile("XMPPTransfer: " + e + "\n");
							}
						}
					}
					nr++;
				}
			}
		}
	}

	/**
	 * Builds the same body as sendOnlineMsgToAllContacts for a single contact. It has no 600 s
	 * throttle, no roster availability check and no skip of the two registration numbers.
	 */
	public static void sendOnlineMsgToContact(XMPPContact c)
	{
		writeMsgStatToLogFile("sendOnlineMsgToContact\n");

		String myXmppJid = App.XMPPGlobals.getMyXmppJid();
		XMPPTransfer xmppTransfer = new XMPPTransfer(false);
		
		if ((c.isGroup == 0) && (c.jids != null) && (c.jids.length > 0))
		{
			int nr = 0;
			String jid;
			while ((nr < c.jids.length) && (c.jids[nr] != null) && (c.jids[nr].isEmpty() == false))
			{
				jid = c.jids[nr];
				String data[] = jid.split("#");
				if ((data != null) && (data.length > 0) && (data[0] != null) && (data[0].isEmpty() == false))
				{
					jid = data[0];
				}

				if (jid.equals(myXmppJid) == false)
				{
					if (jid.endsWith("@misatix.com") == false)
					{
						jid += "@misatix.com";
					}
					// Sends only while the shared connection field is set. getXmppConnection is
					// still asked for the connection to use.
					if (App.XMPPGlobals.mXmppConnection != null)
					{
						try
						{
							writeMsgStatToLogFile("sendOnlineMsgToContactsend to: " + jid + "\n");
							MessageBuilder msgBuilder = StanzaBuilder.buildMessage().to(JidCreate.from(jid)).ofType(Message.Type.normal);
							String body = "online";
							String userid = App.XMPPGlobals.getMyXmppUserid();
							body += "<userid>" + userid + "</userid>";
							long nosTime = (System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime);
							body += "<time>" + nosTime + "</time>";
							String recphone = c.regPhonenumber;
							body += "<recnr>" + recphone + "</recnr>";
							if ((c.myPhonenumber != null) && (c.myPhonenumber.length() > 0))
							{
								String phone = c.myPhonenumber;
								body += "<phone>" + phone + "</phone>";
								body += "<os>android</os>";
								String name = getMyName(false, c.myPhonenumber, c.userid);
								if ((name != null) && (name.length() > 0))
								{
									name = removeForbiddenChars(name);
									body += "<name>" + name + "</name>";
								}

								int vcode = 0;
								String packageName = App.getContext().getPackageName();
								try
								{
									vcode = App.getContext().getPackageManager().getPackageInfo(packageName, 0).versionCode;
								} catch (PackageManager.NameNotFoundException e)
								{
									e.printStackTrace();
								}
								body += "<vcode>" + vcode + "</vcode>";
							}
							msgBuilder.setBody(body);
							
							if (enableWriteXmppMsgsToLogFile == true)
							{
								String dbg = "send msg to " + jid + ", body=" + body;
								dbg = dbg.replace("\n", "_");
								writeXmppMsgToLogFile(dbg);
							}
							AbstractXMPPConnection conn = xmppTransfer.getXmppConnection("sendOnlineMsgToContact");
							if (conn != null)
							{
								conn.sendStanza(msgBuilder.build());
							}
						} catch (Exception e) {
							writeToLogFile("XMPPTransfer: " + e + "\n");
						}
					}
				}
				nr++;
			}
		}
	}
}
