package com.misatix.android.get2clouds;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.lang.reflect.Method;
import java.util.Arrays;

public class XMPPTransfer {
	private static String XMPP_CHATGROUP_USERS_CREATE = "create table chatgroup_users (groupid text, userid text,lasttime integer not null, state integer);";
	/**
	 * The column set here must equal what XMPPMessagesToSendDatabaseHelper.onUpgrade yields for
	 * existing databases.
	 */
	private static String XMPP_NOTES_DB_CREATE = "create table unreceived_notes (jid text not null, phonenumber text not null, msgIdent text not null, msgBody text not null, noteIdent text not null, lastSendTime integer not null, sendRetries integer not null, maxSendRetries integer not null, mediaSent short not null, lastSendTimePushNotification integer not null);";
	private static String XMPP_NOTES_STATS_DB_CREATE = "create table notes_stats (time integer not null,count integer not null,type integer not null);";
	private static String XMPP_USER_PWS_DB_CREATE = "create table user_pws (userid text,pw text);";
	/**
	 * Rows pair a received message id with its time.
	 */
	private static String XMPP_RECEIVED_MSGS_IDS_TABLE_CREATE = "create table received_msgs_ids (id text not null,time integer not null);";
	private static String SHAREDCLOUD_CONTACTS_CREATE = "create table sharedcloud_contacts (userid text,state integer not null);";

	/**
	 * Holds the most recently shown dialog so the wifi button can dismiss it; each call overwrites
	 * it.
	 */
	private static AlertDialog mobDatAlert=null;
	/**
	 * Returns true only when the dialog offers the OK button that turns on mobile data. That
	 * happens when mobile data is reported off or its state could not be read. Returns false with
	 * no dialog when a network is already connected, or when the user opted out and
	 * enforceOneTimeUse is false.
	 */
	public static boolean AskForMobileDataConnection(final Context context, boolean enforceOneTimeUse) {
		boolean result = false;
		if (enforceOneTimeUse == false && PreferenceManager
				.getDefaultSharedPreferences(App.getContext()).getBoolean(
						"turnOnMobileDataConnection", true) == false)
			return false;
		ConnectivityManager cm =
				(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo ni= cm.getActiveNetworkInfo();
	 	        if (ni == null || ni.isConnected() == false) {
	 	        	boolean mobDatCon = false;
	 	        	// mobile data state is only reachable through a hidden API
	 	        	try {
				    	   Class<?> connectmanager=Class.forName(cm.getClass().getName());
				    	   Method method=connectmanager.getDeclaredMethod("getMobileDataEnabled");
				    	   method.setAccessible(true);
				    	    // If the reflective call fails, mobDatCon stays false, so the dialog
				    	    // still offers to turn mobile data on.
				    	    mobDatCon=(Boolean)method.invoke(cm);
	 	        	} catch (Exception ex) {
		    	   ex.printStackTrace();
				    }
	 	        	final AlertDialog.Builder builder = new AlertDialog.Builder(context);
	 	        	builder.setTitle(R.string.app_name);
	 	        	builder.setIcon(R.mipmap.ic_launcher);
	 	        	builder.setCancelable(false);
	 	        	final LinearLayout lay=new LinearLayout(context);
	 	        	lay.setOrientation(LinearLayout.VERTICAL);
	 	        	lay.setGravity(Gravity.CENTER_HORIZONTAL);
	 	        	final LinearLayout.LayoutParams WC = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	 	        	lay.setLayoutParams(WC);
	 	        	final TextView TV = new TextView(context);
	 	        	TV.setTextAppearance(context, android.R.style.TextAppearance_Medium);
	 	        	TV.setText(App.getContext().getResources().getString(R.string.turnOnMobileDataConnection));
	 	        	TV.setPadding(15, 15, 15, 15);
	 	        	lay.addView(TV);
	 	        	Button btn=new Button(context);
	 	        	btn.setText("wifi");
	 	        	btn.setPadding(20,5,20,5);
	 	        	btn.setLayoutParams(WC);
	 	        	btn.setOnClickListener(new android.view.View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent;
				        	WifiManager wM=(WifiManager)App.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				        	if (wM.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
				        		 intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
				        	}
				        	else
				        		 intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				        	 // The intent is started from the application context, not an
				        	 // Activity, so it needs its own task or startActivity throws.
				        	 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        	 try {
				        		 mobDatAlert.dismiss();
				        	 }
				        	 catch (Exception e) {}
				        	 try {
				        		 App.getContext().startActivity(intent);
				        	 }
				        	 catch (Exception e ) {}
						}
					});
	 	        	lay.addView(btn);
	 	        	// A one-time prompt ignores the "turnOnMobileDataConnection" preference, so it
	 	        	// offers no opt-out box.
	 	        	if (enforceOneTimeUse==false) {
	 	        	final CheckBox CB=new CheckBox(context);
	 	        	
	 	        	CB.setTextAppearance(context, android.R.style.TextAppearance_Medium);
	 	        	CB.setText(App.getContext().getResources().getString(R.string.dontAskAgain));
	 	        	CB.setPadding(15, 15, 15, 15);
	 	        	CB.setOnClickListener(new android.view.View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
							// Checked stores false, which makes later non-enforced calls return
							// early without asking.
							if (((CheckBox)v).isChecked())
								sharedPreferences.edit().putBoolean("turnOnMobileDataConnection", false).apply();
							else
								sharedPreferences.edit().putBoolean("turnOnMobileDataConnection", true).apply();
						}
					});
	 	        	lay.addView(CB);
	 	        	}
	 	        	builder.setView(lay);
	 	        	if (mobDatCon == false) {
		 	        	builder.setPositiveButton(
		 	        	    android.R.string.ok,
		 	        	    new DialogInterface.OnClickListener() {
		 	        	        public void onClick(
		 	        	            DialogInterface dialog,
		 	        	            int whichButton) {
		 	        	        	turnOnMobileDataConnection(true,context);
		 	        	        }
		 	        	    }
		 	        	);
		 	        	result = true;
		 	        	}
	 	        	builder.setNegativeButton(
	 	        	    android.R.string.cancel,
	 	        	    new DialogInterface.OnClickListener() {
	 	        	        public void onClick(
	 	        	            DialogInterface dialog,
	 	        	            int whichButton) {
	 	        	        	
	 	        	        }
	 	        	    }
	 	        	);
	 	        	mobDatAlert = builder.create();
	 	        	mobDatAlert.show();
	 	        	App.fixDlgStyle(mobDatAlert);
	 	         }
	 	        	
			}
        
		return result;
	}
	
	
	public static class XMPPContact {
		/**
		 * Every string field starts empty and both jids slots start as "", so readers need no null
		 * checks.
		 */
		public XMPPContact() {
			orgPhonenumber = "";
			normPhonenumber = "";
			jids = new String[2];
			photoURI = "";
			photoThumbnailURI = "";
			email = "";
			accessPW="";
			encryptPW="";
			userid="";
			regPhonenumber="";
			orgPhonenumber="";
			normPhonenumber="";
			name="";
			Arrays.fill(jids, "");
			os="";
			profileImage="";
			photoURI = "";
			photoThumbnailURI = "";
			email = "";
			accessPW="";
			encryptPW="";
			blocked=false;
			rawContactID=0;
			isPrioName = false;
			ratingSum = 0;
			ratingCount = 0;
			
		}
		/**
		 * Fields preset here stay empty when their argument is null. regPhonenumber, userid, name
		 * and os are not preset, so they stay null instead.
		 */
		public XMPPContact(String orgPhonenumber, String regPhonenumber, String userid, String name, String[] jids, String os, String profileImage, boolean blocked, String photoURI,String photoThumbnailURI, String email, boolean isGroup, int rawContactID) {
			this.orgPhonenumber = "";
			normPhonenumber = "";
			this.jids = new String[2];
			this.photoURI = "";
			this.photoThumbnailURI = "";
			this.email = "";
			this.accessPW="";
			this.encryptPW="";
			if (orgPhonenumber != null)
				this.orgPhonenumber = orgPhonenumber;
			// Normalizes the raw argument, including null, rather than the guarded orgPhonenumber
			// field.
			normPhonenumber =  XMPPTransfer.NormalizePhonenumber(orgPhonenumber);
			if (regPhonenumber != null)
				this.regPhonenumber = regPhonenumber;
			if (userid != null && userid.length() > 0)
				this.userid = userid;
			else {
				String contactID=""+(App.mDiffNosServerTimeVsLocalTime*1000L);
				if (rawContactID <= 0) {
					App.getRnd();
				}
			}
			
			if (name != null)
				this.name = name;
			if (os != null)
				this.os = os;
			if (profileImage != null)
				this.profileImage = profileImage;
			this.blocked = blocked;
			if (jids != null)
				System.arraycopy(jids, 0, this.jids, 0, 2);
			if (photoURI != null)
			this.photoURI = photoURI;
			if (photoThumbnailURI != null)
			this.photoThumbnailURI = photoThumbnailURI;
			if (email != null)
				this.email = email;
			// Stored as 1/0 to match the contacts table's SHORT isGroup column.
			if (isGroup)
				this.isGroup = 1;
			else
				this.isGroup = 0;
			this.rawContactID = rawContactID;
			isPrioName = false;
		}
		String userid;
		String regPhonenumber;
		String accessPW;
		String encryptPW;
		String name;
		String orgPhonenumber;
		String normPhonenumber;
		String[] jids;
		String os;
		String profileImage;
		String myPhonenumber;
		String photoURI;
		String photoThumbnailURI;
		String email;
		long lastSeen;
		boolean blocked;
		int rawContactID;
		boolean isPrioName;
		int isGroup;
		int ratingSum;
		int ratingCount;
	}
	public static class SharedCloudContact {
		String userid;
		int state;
	}
	public static class GroupMember {
		String userid;
		int state;
		String name;
		int type;
		long lastTime;
		boolean checked;
	}
	public static class MediaUploadResult {
		public MediaUploadResult(String imgID, String audioID, String attachmentIDs, boolean uploadFailed)   {
			this.imgID = imgID;
			this.audioID = audioID;
			this.attachmentIDs = attachmentIDs;
			this.uploadFailed = uploadFailed;
		}
		String imgID;
		String audioID;
		String attachmentIDs;
		boolean uploadFailed;

	}
	public static class XMPPContactsDatabaseHelper extends SQLiteOpenHelper {

		XMPPContactsDatabaseHelper(Context context) {
			// Raising this version requires a matching onUpgrade block. onCreate must also yield
			// the same schema as the full upgrade chain.
			super(context, "xmpp_contacts.db", null, 15);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(XMPP_CONTACTS_DB_CREATE);
			db.execSQL(XMPP_CHATGROUP_USERS_CREATE);
			db.execSQL(SHAREDCLOUD_CONTACTS_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// Upgrade steps are cumulative and run in version order. Each later step tests
			// oldVersion <= n, so every block after the starting version runs. For example, 12 to
			// 15 adds lastSeen, creates sharedcloud_contacts, then adds the two rating columns.
			if (oldVersion == 1 && newVersion >= 2) {
				db.execSQL("ALTER TABLE contacts ADD COLUMN os TEXT");
				db.execSQL("ALTER TABLE contacts ADD COLUMN country TEXT");
			}
			if (oldVersion <= 2 && newVersion >= 3) {
				db.execSQL("ALTER TABLE contacts ADD COLUMN profileImage TEXT");
			}
			if (oldVersion <= 3 && newVersion >= 4) {
				db.execSQL("ALTER TABLE contacts ADD COLUMN block SHORT DEFAULT 0");
			}
			if (oldVersion <= 4 && newVersion >= 5) {
				db.execSQL("ALTER TABLE contacts ADD COLUMN email TEXT");
			}
			if (oldVersion <= 5 && newVersion >= 6) {
				db.execSQL("ALTER TABLE contacts ADD COLUMN orgPhonenumber TEXT");
			}
			if (oldVersion <= 6 && newVersion >= 7) {
				db.execSQL("ALTER TABLE contacts ADD COLUMN normPhonenumber TEXT");
			}
			if (oldVersion <= 7 && newVersion >= 8) {
				db.execSQL("ALTER TABLE contacts ADD COLUMN system SHORT DEFAULT 0");
			}
			if (oldVersion <= 8 && newVersion >= 9) {
				db.execSQL("ALTER TABLE contacts ADD COLUMN accessPW TEXT");
				db.execSQL("ALTER TABLE contacts ADD COLUMN encryptPW TEXT");
			}
			// The chatgroup_users table and the isGroup column both arrive with version 10.
			if (oldVersion <= 9 && newVersion >= 10) {
				db.execSQL(XMPP_CHATGROUP_USERS_CREATE);
			}
			if (oldVersion <= 9 && newVersion >= 10) {
				db.execSQL("ALTER TABLE contacts ADD COLUMN isGroup SHORT DEFAULT 0");
			}
			if (oldVersion <= 10 && newVersion >= 11) {
				db.execSQL("ALTER TABLE contacts ADD COLUMN rawContactID INTEGER DEFAULT 0");
			}
			if (oldVersion <= 11 && newVersion >= 12) {
				db.execSQL("ALTER TABLE contacts ADD COLUMN myphonenumber TEXT");
			}
			if (oldVersion <= 12 && newVersion >= 13) {
				db.execSQL("ALTER TABLE contacts ADD COLUMN lastSeen INTEGER DEFAULT 0");
			}
			if (oldVersion <= 13 && newVersion >= 14) {
				db.execSQL(SHAREDCLOUD_CONTACTS_CREATE);
			}
			if (oldVersion <= 14 && newVersion >= 15) {
				db.execSQL("ALTER TABLE contacts ADD COLUMN ratingCount INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE contacts ADD COLUMN ratingSum INTEGER DEFAULT 0");
			}
		}

	}
	public static class XMPPMessageToSend {
		public XMPPMessageToSend(String jid, String phonenumber,
				String msgIdent, String msgBody,String noteIdent, long lastSendTime, int maxSendRetries, int sendRetries,boolean mediaSent,long lastSendTimePushNotification) {
			// Keeps only the part of the jid before the chat domain suffix. A null jid throws
			// here.
			this.jid = jid.replace("@chat.example","");
			this.phonenumber = phonenumber;
			this.msgIdent = msgIdent;
			this.msgBody = msgBody;
			this.noteIdent = noteIdent;
			this.lastSendTime = lastSendTime;
			this.maxSendRetries = maxSendRetries;
			this.sendRetries = sendRetries;
			this.mediaSent = mediaSent;
			this.lastSendTimePushNotification = lastSendTimePushNotification;
		}

		String jid;
		String phonenumber;
		String msgIdent;
		String msgBody;
		String noteIdent;
		long lastSendTime;
		int sendRetries;
		int maxSendRetries;
		boolean mediaSent;
		long lastSendTimePushNotification;
	}
	/**
	 * Updates the pw of every row for userid and inserts a new row only when none matched. The
	 * result is therefore a row count when rows were updated, or the new row id, or -1 on a failed
	 * insert.
	 */
	public static long XMPPDBUpdateUserPW_Old(String userid,String pw) {
		XMPPUserPWsDatabaseHelper xmppdbh = new XMPPUserPWsDatabaseHelper(App.getContext());
		SQLiteDatabase db = xmppdbh.getWritableDatabase();
        ContentValues update = new ContentValues();
        update.put("pw", pw);
        long rowID=db.update("user_pws", update, "userid = ?", new String[] { userid });
        if (rowID == 0) {
        	update.put("userid", userid);
        	rowID = db.insert("user_pws", null, update);
        }
        db.close();
		xmppdbh.close();
        return rowID;
	}
	
	public  static String XMPPGetUserPWFromDB_Old(String userid) {
		String qry;
		XMPPUserPWsDatabaseHelper xmppdbh = new XMPPUserPWsDatabaseHelper(App.getContext());
		SQLiteDatabase db = xmppdbh.getReadableDatabase();
		qry = "SELECT * FROM user_pws WHERE userid = ?";
		// A null userid becomes the text "null" and matches no stored id unless that literal was
		// saved.
		Cursor mCursor = db.rawQuery(qry, new String[] { String.valueOf(userid) });
		String result="";
		if (mCursor != null) {
		   if (mCursor.moveToFirst()) {
		       // When several rows share the userid, the last one read wins. With no match, the
		       // result is "".
		       do {
		           for (int i=0;i < mCursor.getColumnCount();i++) {
		        	   if (mCursor.getColumnName(i).equals("pw") == true) {
		        		   result = mCursor.getString(i);
		        	   }
		           }
		       } while (mCursor.moveToNext());
		   }
		   mCursor.close();
		}
		db.close();
		xmppdbh.close();
		return result;
	}
	public static int XMPPDBDeleteUserPW_Old(String userid) {
		XMPPUserPWsDatabaseHelper xmppdbh = new XMPPUserPWsDatabaseHelper(App.getContext());
		SQLiteDatabase db = xmppdbh.getWritableDatabase();
		// Returns the number of deleted rows, 0 when the userid was absent.
		int rowID = db.delete("user_pws", "userid = ?", new String[]{userid});
		db.close();
		xmppdbh.close();
        return rowID;
    }
	private static class XMPPUserPWsDatabaseHelper extends SQLiteOpenHelper {

		XMPPUserPWsDatabaseHelper(Context context) {
			super(context, "xmpp_user_pws.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(XMPP_USER_PWS_DB_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// Any version change discards all stored passwords and recreates an empty table.
			db.execSQL("DROP TABLE IF EXISTS user_pws");
			onCreate(db);
		}

	}
	
	private static class XMPPMessagesToSendDatabaseHelper extends SQLiteOpenHelper {

		XMPPMessagesToSendDatabaseHelper(Context context) {
			// A fresh install at version 8 gets every column from XMPP_NOTES_DB_CREATE. Upgrades
			// must add the same columns.
			super(context, "xmpp_notes.db", null, 8);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(XMPP_NOTES_DB_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// Only databases at exactly version 3 get lastSendTime here.
			if (oldVersion == 3 && newVersion >= 4) {
				db.execSQL("ALTER TABLE unreceived_notes ADD COLUMN lastSendTime INTEGER DEFAULT 0");
			}
			if (oldVersion <= 6 && newVersion >= 7) {
				// Each column is added separately and failures are ignored. A column that already
				// exists then does not abort the rest of the upgrade.
				try{db.execSQL("ALTER TABLE unreceived_notes ADD COLUMN sendRetries INTEGER DEFAULT 0");}catch(Exception e){}
				try{db.execSQL("ALTER TABLE unreceived_notes ADD COLUMN maxSendRetries INTEGER DEFAULT 0");}catch(Exception e){}
				try{db.execSQL("ALTER TABLE unreceived_notes ADD COLUMN mediaSent SHORT DEFAULT 0");}catch(Exception e){}
			}
			if (oldVersion <= 7 && newVersion >= 8) {
				db.execSQL("ALTER TABLE unreceived_notes ADD COLUMN lastSendTimePushNotification INTEGER DEFAULT 0");
				}
		}

	}

	private static class XMPPNotesStatsDatabaseHelper extends SQLiteOpenHelper {

		XMPPNotesStatsDatabaseHelper(Context context) {
			super(context, "xmpp_notes_stats.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(XMPP_NOTES_STATS_DB_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// A version change drops all collected statistics.
			db.execSQL("DROP TABLE IF EXISTS notes_stats");
			onCreate(db);
		}

	}
	private static class XMPPReceivedMsgIdsDBHelper extends SQLiteOpenHelper {

		XMPPReceivedMsgIdsDBHelper(Context context) {
			super(context, "xmpp_rec_msgs.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(XMPP_RECEIVED_MSGS_IDS_TABLE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// A version change forgets every recorded message id.
			db.execSQL("DROP TABLE IF EXISTS received_msgs_ids");
			onCreate(db);
		}

	}
	
	private static class VideoChatMessage {
		public VideoChatMessage(String sendToUserID, int msgType,
				String roomName, boolean isAudioCall) {
			mSendToUserID = sendToUserID;
			mMsgType = msgType;
			mRoomName = roomName;
			mIsAudioCall = isAudioCall;
		}
		String mSendToUserID;
		int mMsgType;
		String mRoomName;
		boolean mIsAudioCall;
	}
}
