package com.misatix.android.get2clouds;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import javax.net.ssl.HttpsURLConnection;

public class XMPPTransfer {
	private static long mRegisteredContacts = 0; 
	static List<String> mUnregisteredNumbers = new ArrayList<String>();
	private static List<String> mNewProfileImages;
	private boolean mSilent = false;
	private boolean mShowSyncReadyToast = false;
	
	private String mMyPhonenumber;
	private String mPhonenumberToBeSynced;
	
	private boolean sendPhonenumbersToNosAndGetJids_core(boolean myNumberOnly)
	{
		if(App.getCurrentActivity().startsWith("ContactPicker"))
		{
			ContactPickerActivity.syncAnimMode = 2;
			if(ContactPickerActivity.contactPickerIsActive)
				ContactPickerActivity.updateFromExtern();
		}

		List<XMPPContact> contactListFromDB = null;
		String phonenumbers = "";
		List<String> normalizedPhonenumberList = new ArrayList<String>();
		List<String> prefixedPhonenumberList = new ArrayList<String>();
		if(myNumberOnly)
		{
			phonenumbers = mMyPhonenumber + "\n";
		}
		else
		{
			if(((mPhonenumberToBeSynced == null || mPhonenumberToBeSynced.length() == 0) && phonenumbersSentTimestampIsOld()))
				ClearPhonenumbersSentList();

			if(App.XMPPGlobals.mSyncContactsAfterStartIsDone)
			{
				if(((mPhonenumberToBeSynced == null || mPhonenumberToBeSynced.length() == 0) && !AreNotSentPhonenumbersInContacts() && mMyPhonenumber.equals(getSharedPreferencesString_Cached("LastUsedXMPPNr")))) // nothing to do
				{
					return true; 
				}
			}
			else
			{
				App.XMPPGlobals.mSyncContactsAfterStartIsDone = true;
			}

			String myPhonenumberPrefix = XMPPPhonenumber.ReadPhonenumberPrefix(mMyPhonenumber);

			if(mMyPhonenumber.equals("")) // not a valid number
			{
				phonenumbers = "---\n"; // to recognize unregistered
			}
			else
			{
				String myPhonenumberOldPrefix = "";
				String myOldNr = getSharedPreferencesString_Cached("XmppPhoneNrOld");
				if (!myOldNr.equals("")) 
				{
					removeSharedPreference_Cached("XmppPhoneNrOld");
					if(!myOldNr.equals(mMyPhonenumber))
						myPhonenumberOldPrefix = myOldNr + ",";
				}

				phonenumbers = myPhonenumberOldPrefix + mMyPhonenumber + "\n";
				phonenumbers = phonenumbers + mMyPhonenumber + "\n";
			}

			if(mPhonenumberToBeSynced != null && mPhonenumberToBeSynced.length() > 0) // a single contact is to be synced
			{			
				XMPPContact contact = getXMPPContactFromDB(mPhonenumberToBeSynced, 4);
				if(contact == null)
					contact = new XMPPContact(mPhonenumberToBeSynced, "", "", "", null, "", "", false, "", "", "", false, 0);
				contactListFromDB = new ArrayList<XMPPContact>();
				contactListFromDB.add(contact);
				phonenumbers = phonenumbers + mPhonenumberToBeSynced + "\n";
			}
			else // otherwise send all contacts from db
			{
				contactListFromDB = getAllContactsFromDB(0);
				
				writeXmppMsgToLogFile("sendPhonenumbersToNosAndGetJids_core: contactListFromDB=" + contactListFromDB.size());
				
				contactListFromDB.add(new XMPPContact("55566727777877678", "", "", "App Support", null, "", "", false, null, null, "", false, 0));

				for(int i=0; i<contactListFromDB.size(); i++)
				{
					XMPPContact contact = contactListFromDB.get(i);
					if(contact.regPhonenumber != null && !contact.regPhonenumber.isEmpty()) // is already checked
						mRegisteredContacts++;
					if(contact.normPhonenumber == null || contact.normPhonenumber.length() < 5) // then it is an anonymous contact
						continue;
					AddPhonenumberToPhonenumbersSentList(contact.normPhonenumber);
					String phonenumber = AddPrefixToPhonenumber(contact.normPhonenumber, myPhonenumberPrefix);
					if (phonenumber != null && !phonenumber.equals(""))
					{
						if(!phonenumbers.contains("\n" + phonenumber + "\n"))
						{
							normalizedPhonenumberList.add(contact.normPhonenumber);
							prefixedPhonenumberList.add(phonenumber);
							phonenumbers = phonenumbers + phonenumber + "\n";

						}
					}
				}
			}
		} // not 'myNumberOnly'

		writeToLogFile("XMPPTransfer: sendPhonenumbersToNosAndGetJids: send phonenumbers to server\n");

		String answer = "";
		long timestampSend = 0;
		long timestampReceive = 0;

		synchronized(App.XMPPGlobals.getNosltdLock()) {
			URL url;
			try
			{
				String deviceid = XMPPPhonenumber.getAppDeviceId();
				final String packageName = App.getContext().getPackageName();
				int myApp1VersionCode = 0;
				try {
				    myApp1VersionCode = App.getContext().getPackageManager().getPackageInfo(packageName, 0).versionCode;
				} catch (PackageManager.NameNotFoundException ignored) { ignored.printStackTrace(); }

				String stats = calcNoteStats() + ";" + calcRuntimeStats(); 						
				url = new URL("https://www.contacts-server.example/xmpp/get_xmpp_ids_gcs_v2.php"
						+ "?deviceid=" + deviceid
						+ "&vc=" + myApp1VersionCode
						+ "&stats=" + stats
						+ "&devicetoken=" + FileTransferActivity.getSharedPreferencesString("firebaseToken")
						+ "&info=" + XMPPPhonenumber.GetPhoneInfoString());

				if(myNumberOnly 
						&& (!getSharedPreferencesBoolean_Cached("autoRegistered555Number")
								|| (App.wallet != null && (App.wallet.getTotal() > 0 || App.wallet.getCashTotal() > 0))
								|| hasANoteEverBeenSentOrReceived()
								)
						)
				{
					String olduserid = App.XMPPGlobals.getMyXmppUseridOld();
					if(olduserid.isEmpty())
						olduserid = App.XMPPGlobals.getMyXmppUserid();
					if(!olduserid.isEmpty())
						url = new URL(url.toString() + "&olduserid=" + olduserid);
				}


				HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
				connection.setAllowUserInteraction(false);
				connection.setInstanceFollowRedirects(true);
				connection.setDoOutput(true);
				connection.setConnectTimeout(7000);
				connection.setReadTimeout(7000);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setRequestMethod("POST");
				
				String userPassword = "xmppclient" + ":" + App.XMPP_URLS_PASSWORD;
				String encoding = Base64.encodeToString(userPassword.getBytes(), Base64.DEFAULT).trim();
				connection.setRequestProperty("Authorization", "Basic " + encoding);

				timestampSend = System.currentTimeMillis() / 1000L;
				
				OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
				wr.write(phonenumbers);
				wr.flush();	
				wr.close();

				InputStreamReader reader = new InputStreamReader(connection.getInputStream());
				BufferedReader rd = new BufferedReader(reader, 8192);
				String line;
				while ((line = rd.readLine()) != null && line.length()>0)
				{
					answer += line + "\n";
				}
				writeToLogFile("XMPPTransfer: sendPhonenumbersToNosAndGetJids: received answer\n");
				
				reader.close();
				rd.close();
				
				timestampReceive = System.currentTimeMillis() / 1000L;
			} // try
			catch (IOException e)
			{
				if(!mSilent)
					ShowNetworkError(e);
				String alttext= "sendPhonenumbersToNosAndGetJids: " + e;
				writeToLogFile("XMPPTransfer: sendPhonenumbersToNosAndGetJids: network err -> return false\n");
				ClearPhonenumbersSentList();
				return false;
			}
		}

		if(!myNumberOnly && (mPhonenumberToBeSynced == null || mPhonenumberToBeSynced.length() == 0))
		{	
			long pnsSentTimestamp = System.currentTimeMillis() + (App.mDiffNosServerTimeVsLocalTime * 1000);
			putSharedPreferencesLong_Cached("pnsSentTimestamp", pnsSentTimestamp);
			WritePhonenumbersSentToPrefs();
		}

		Scanner scanner = new Scanner(answer);
		String previousPhonenumber = "";
		mRegisteredContacts = 0;
		mUnregisteredNumbers.clear();

		List<String> listOfPhonenumbers = new ArrayList<String>();
		// 'answer' does not differentiate the jids per number. Numbers which are not registered have no jid at all
		while (scanner.hasNextLine())
		{
			String line = scanner.nextLine();

			if(line.contains(":"))
			{
				String[] newVal = line.split(":");
				if(newVal.length >= 3)
				{
					listOfPhonenumbers.add(newVal[0]);
				}
			}
			else if (line.indexOf("not_registered")!=-1)
			{
				int index = line.indexOf("not_registered");
				String phonenumber = line.substring(0, index);
				mUnregisteredNumbers.add(phonenumber);
			} 				
		}

		List<String> listOfBothermeContacts = getPhonenumbersWithBotherMeRawContactId(listOfPhonenumbers);
		List<Integer> listOfBothermeRawContactIds = getRawContactIdsForPhonenumbers(listOfPhonenumbers);

		scanner = new Scanner(answer);
		int linecount = 0;

		String reply_for_ratings_url = "";
		boolean respondedWithXXXAlter = false;

		while (scanner.hasNextLine())
		{
			String line = scanner.nextLine();
			linecount++;
			if(linecount == 1 && !mMyPhonenumber.equals("")) // then my phonenumber is guaranteed to be the first line
			{
				if(line.startsWith("not_registered") || line.startsWith("unregistered"))
				{
					CloseConnection();
					App.XMPPGlobals.setMyXmppJid("");
					App.XMPPGlobals.setMyXmppPW("");
					App.XMPPGlobals.setMyXmppUserid("");
					XMPPPhonenumber.DeletePhonenumber(false);
				}
				else if(line.contains(":"))
				{
					String newVal[] = line.split(":");
					if(newVal.length >= 4)
					{
						String myPhonenumber = newVal[0];
						String myJid = newVal[1];
						String myPassword = newVal[2];
						String myUserid = newVal[3];
						String myProfileImage = null;
						if(newVal.length > 4)
							myProfileImage = newVal[4];
						if(newVal.length > 5) // add correction to estimated server time
						{
							long diff_server_vs_client = timestampReceive - timestampSend; // this value is inaccurate ... but better than nothing
							long nosar_server_timestamp = Long.parseLong(newVal[5]);
							if(diff_server_vs_client > 0)
								diff_server_vs_client /= 3;
							else
								diff_server_vs_client = 0;
							App.mNosServerTime = nosar_server_timestamp + diff_server_vs_client;
							
							putSharedPreferencesLong_Cached("serverTime", App.mNosServerTime);
							App.mDiffNosServerTimeVsLocalTime = App.mNosServerTime - timestampReceive;
							putSharedPreferencesLong_Cached("diffToServerTime", App.mDiffNosServerTimeVsLocalTime);
						}
						
						reply_for_ratings_url += myUserid + "\n";
						
						writeToLogFile("XMPPTransfer: sendPhonenumbersToNosAndGetJids: myphonenumber=" + myPhonenumber
								+ ", myjid=" + myJid
								+ ", myuserid=" + myUserid
								+ "\n");
						
						App.XMPPGlobals.setMyXmppJid(myJid);
						App.XMPPGlobals.setMyXmppPW(myPassword);
						App.XMPPGlobals.setMyXmppUserid(myUserid);
						
						String myLastProfilePicName = getSharedPreferencesString_Cached("ProfileImage");
						String myNr2 = getSharedPreferencesString_Cached("XmppPhoneNrAdd");
						boolean isAdditionalNumber = false;
						if(myNr2 != null && myPhonenumber.equals(myNr2))
						{
							myLastProfilePicName = getSharedPreferencesString_Cached("ProfileImageAdd");
							isAdditionalNumber = true;
						}
						boolean doUploadMyProfileImage = true;
						if(myProfileImage != null) // the server has a profile image entry for my number
						{// Check if this is a different profile image. 
							if(myProfileImage.equals("noimage"))
							{ // no image on the server: remove the local one, no upload
								if(myLastProfilePicName.length() > 0)
								{
									String myLastProfilePicFileName = (App.getContext().getFilesDir().getPath() + File.separator + myLastProfilePicName).replace(".enc", ".jpg");
									File myProfileImageFileCheck =  new File(myLastProfilePicFileName);
									if(myProfileImageFileCheck.exists())
										myProfileImageFileCheck.delete();
									if(isAdditionalNumber)
										putSharedPreferencesString_Cached("ProfileImageAdd", "");
									else
										putSharedPreferencesString_Cached("ProfileImage", "");
								}
								doUploadMyProfileImage = false;
							}
							else
							{
								// myprofileimage is already set ... check if filename is different from local image and if date is newer.
								long myProfileImageTimeStamp = 0;
								File myProfileImageFile = null;
								long myLastProfileImageTimeStamp = 0;
								String[] strSplit = myProfileImage.split("\\.");
								if (strSplit.length>0 && strSplit[0] != null && strSplit[0].length() > 0) // strip off .jpg.enc
								{
									String[] timeStampSplit = strSplit[0].split("_"); // strip off '_'
									if(timeStampSplit.length > 1 && timeStampSplit[1] != null && timeStampSplit[1].length() > 0)
										myProfileImageTimeStamp = Long.parseLong(timeStampSplit[1]);
								}
								if(myLastProfilePicName.length() > 0)
								{
									strSplit = myLastProfilePicName.split("\\.");
									if (strSplit.length>0 && strSplit[0] != null && strSplit[0].length() > 0) // strip off .jpg.enc
									{
										String[] timeStampSplit = strSplit[0].split("_"); // strip off '_'
										if(timeStampSplit.length > 1 && timeStampSplit[1] != null && timeStampSplit[1].length() > 0)
											myLastProfileImageTimeStamp = Long.parseLong(timeStampSplit[1]);
									}
									String myLastProfilePicFileName = App.getContext().getFilesDir().getPath() + File.separator + myLastProfilePicName;
									myProfileImageFile =  new File(myLastProfilePicFileName);
								}
								if(myProfileImageFile == null || !myProfileImageFile.exists() || myProfileImageFile.length() == 0
										|| myLastProfileImageTimeStamp < myProfileImageTimeStamp)
								{
									doUploadMyProfileImage = false;
									List<String> image_names = new ArrayList<String>();
									image_names.add(myProfileImage);
									loadNewProfileImagesFromNOS(image_names, true, isAdditionalNumber);
								}
								else if(myLastProfileImageTimeStamp > 0 && myLastProfileImageTimeStamp > myProfileImageTimeStamp)
								{// upload new profile
									doUploadMyProfileImage = true;
								}
								else
								{
									doUploadMyProfileImage = false;
								}
							}
						}
						if(doUploadMyProfileImage)
						{// then upload it to the server, if available
							File myProfileImageFile =  null;
							if(myLastProfilePicName.length() > 0)
							{
								String myLastProfilePicFileName = App.getContext().getFilesDir().getPath() + File.separator + myLastProfilePicName;
								myProfileImageFile =  new File(myLastProfilePicFileName);
							}
							if(myProfileImageFile != null && myProfileImageFile.length() > 0) // file must exist
							{
								ByteBuffer myImageData;
								int size = (int) myProfileImageFile.length();
								byte[] bytes = new byte[size];
								try 
								{
									BufferedInputStream buf = new BufferedInputStream(new FileInputStream(myProfileImageFile));
									buf.read(bytes, 0, bytes.length);
									buf.close();
								} 
								catch (IOException e) 
								{
									e.printStackTrace();
								}
								if(size > 0)
								{
									myImageData = ByteBuffer.wrap(bytes);
									int capacity = myImageData.capacity();
									if(capacity > 0)
										sendMyProfileImageToNOS(myImageData, isAdditionalNumber);
								}
							}
						} 
						
						putSharedPreferencesString_Cached("MyXmppJid1", myJid);
					}
				}
				else if(line.contains("unregistered"))
				{
					App.XMPPGlobals.setMyXmppJid("");
					App.XMPPGlobals.setMyXmppPW("");
					App.XMPPGlobals.setMyXmppUserid("");
					XMPPPhonenumber.DeletePhonenumber(false);
				}
			}
			else if(line.contains(":")) // then it is phonenumber:jid:userid:status:...:blockstate:newprofileimage
			{
				String newVal[] = line.split(":");
				if(newVal.length>=3)
				{
					String phonenumber = newVal[0];
					
					if(phonenumber != null)
					{
						String jid = newVal[1];
						String userid = newVal[2];
						String status = "";
						if(newVal.length > 3)
							status = newVal[3];
						String blockState = null;
						if(newVal.length > 5)
							blockState = newVal[5];
						String newProfileImage = null;
						if(newVal.length > 6)
							newProfileImage = newVal[6];

						reply_for_ratings_url += userid + "\n";

						String jidprefix = "";
						String[] jidprefixarr = jid.split("#");
						if(jidprefixarr.length > 0 && jidprefixarr[0] != null && ! jidprefixarr[0].isEmpty()) 
							jidprefix = jidprefixarr[0];
						else
							jidprefix = jid;

						if(status.length() > 0)
							jid += "#" + status;

						String cachedImageName = getStringFromContactDBbyUserid(userid, 9);
						
						int rawContactId = listOfBothermeRawContactIds.get(listOfPhonenumbers.indexOf(phonenumber));
						if(rawContactId != 0)
						{
							writeToLogFile("XMPPTransfer: sendPhonenumbersToNosAndGetJids#" + linecount + ": createAndJoinBothermeSystemContact(" + phonenumber + ")\n");
							boolean hasAggregationException = listOfBothermeContacts.contains(phonenumber);
							createAndJoinBothermeSystemContact(phonenumber, rawContactId, hasAggregationException);
							if(!hasAggregationException)
								listOfBothermeContacts.add(phonenumber);
						}

						
						boolean blocked = blockState != null && blockState.equals("blocked");
						
						if(contactListFromDB != null)
						{
							for(int i=0; i<contactListFromDB.size(); i++)
							{					
								XMPPContact contact = contactListFromDB.get(i);
								if(contact.normPhonenumber != null && PhonenumbersMatch(contact.normPhonenumber, phonenumber))
								{
									if(phonenumber!=null && !previousPhonenumber.equals(phonenumber))
									{
										previousPhonenumber = phonenumber;
										if(contact.jids != null)
											Arrays.fill(contact.jids, "");
									} 
									
									if(contact.jids == null)
									{
										contact.jids = new String[2];
										Arrays.fill(contact.jids, "");
										contact.jids[0] = jid;
									}
									else
									{
										for(int k=0; k<contact.jids.length; k++)
										{
											if(contact.jids[k] != null && contact.jids[k].startsWith(jidprefix))
											{
												if(!contact.jids[k].equals(jid))
												{
													contact.jids[k] = jid;
												}
												break;
											}
											else if(contact.jids[k] == null
													|| contact.jids[k].length() == 0)
											{
												contact.jids[k] = jid;
												break;
											}
										}
									}
									
									contact.regPhonenumber = phonenumber;
									if(contact.orgPhonenumber == null || contact.orgPhonenumber.length() == 0)
									{
										contact.orgPhonenumber = NormalizePhonenumber(phonenumber);
									}
									contact.userid = userid;
									contact.os = status;
									
									contact.profileImage = cachedImageName;
									contact.blocked = blocked;
									if(contact.regPhonenumber.equals("55566727777877678"))
										contact.name = "App Support";
									else if(contact.regPhonenumber.equals("55515021502"))
										contact.name = "1502 Support";
									contactListFromDB.remove(i);
									contactListFromDB.add(i, contact);
									
									mRegisteredContacts++;
									saveUserDataInDB(contact);
									break;
								}
							}
						}
						
						if(newProfileImage != null)
						{
							if(newProfileImage.equals("noimage"))
							{
								if(cachedImageName != null && cachedImageName.length() > 0)
								{
									String myLastProfilePicFileName = (App.getContext().getFilesDir().getPath() + File.separator + cachedImageName).replace(".enc", ".jpg");
									File myNewProfileImageFileCheck =  new File(myLastProfilePicFileName);
									if(myNewProfileImageFileCheck.exists())
										myNewProfileImageFileCheck.delete();
									updateXMPPContactInDBbyUserid(userid, "", 9);
								}
							}
							else if(cachedImageName == null || cachedImageName.length() == 0 || !cachedImageName.regionMatches(0, newProfileImage, 0, cachedImageName.length() - 3))
							{
								boolean alreadyInList = false;
								for(int i=0; i<mNewProfileImages.size(); i++)
								{
									if(mNewProfileImages.get(i).equals(newProfileImage))
										alreadyInList = true;
								}
								if(!alreadyInList)
									mNewProfileImages.add(newProfileImage);
							}
						}
						
						if(!listOfBothermeContacts.contains(phonenumber))
							updateXMPPContactInDBbyUserid(userid, 0L, 20);
					}
				}
			}
			else
			{
				int index = line.indexOf("not_registered");
				if (index!=-1)
				{
					String intnr = line.substring(0, index);
					
					if (intnr!=null && intnr.startsWith("00") || intnr.startsWith("555"))
					{
						writeToLogFile("not_registered " + intnr);

						if(contactListFromDB != null)
						{
							for(int i=0; i<contactListFromDB.size(); i++)
							{
								XMPPContact tmpContact = contactListFromDB.get(i);
								if(tmpContact != null && tmpContact.regPhonenumber != null && !tmpContact.regPhonenumber.equals(""))
								{
									if(tmpContact.normPhonenumber != null && PhonenumbersMatch(tmpContact.normPhonenumber, intnr))
									{
										deleteBothermeSystemContact(intnr, tmpContact.rawContactID);

										updateXMPPContactInDBbyPhonenumber(tmpContact.normPhonenumber, "", 3);

										break;
									}
								}
							}
						}
						int index2 = prefixedPhonenumberList.indexOf(intnr);
						if(index2 != -1)
						{
							String normPhoneNumber = normalizedPhonenumberList.get(index2);
							String[] jids = new String[2];
							Arrays.fill(jids, "");
							updateXMPPContactInDBbyPhonenumber(normPhoneNumber, jids, 6);
						}
					}
				} 
				else
				{
					index = line.indexOf("#");
					if (index!=-1)
					{
						String[] jids2 = line.split("#");
						if(jids2.length >= 1)
						{
							String[] jids = new String[2];
							Arrays.fill(jids, "");
							for(int index3=0; index3 < jids2.length; index3++)
							{
								String jid = jids2[index3];
								if(jid.isEmpty())
									continue;
								if(index3 > 0 && jid.contains(";"))
								{
									String[] jidparams = jid.split(";");
									if(jidparams.length >= 5)
										jid = jidparams[0];
								}
								jids[index3] = jid;
							}
							App.XMPPGlobals.setMyXmppJids(jids);
						}
					}
					else
					{
						index = line.indexOf("&");
						if (index!=-1)
						{
							String[] newVal2 = line.split("&");
							if(newVal2.length >= 1)
							{
								String myAdditionalPhonenumber = newVal2[0];
								if(!myAdditionalPhonenumber.equals("") 
										&& !XMPPPhonenumber.ReadAdditionalPhonenumber().equals(myAdditionalPhonenumber))
								{
									XMPPPhonenumber xmppPhonenumber = new XMPPPhonenumber(App.getContext());
									xmppPhonenumber.SaveAdditionalPhonenumber(myAdditionalPhonenumber, false);
								}
							}
							respondedWithXXXAlter = true;
						}
					}
				}
			}

		}
		
		scanner.close();
		
		{
			if(reply_for_ratings_url.length() > 0)
			{
				try
				{
					URL url2 = new URL("https://ratings-server.example/coinage/ratings.php");
					HttpsURLConnection connection2 = (HttpsURLConnection) url2.openConnection();
					connection2.setAllowUserInteraction(false);
					connection2.setInstanceFollowRedirects(true);
					connection2.setDoOutput(true);
					connection2.setConnectTimeout(7000);
					connection2.setReadTimeout(7000);
					connection2.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					connection2.setRequestMethod("POST");									
					String userPassword = "xmppclient" + ":" + App.XMPP_URLS_PASSWORD;
					String encoding = Base64.encodeToString(userPassword.getBytes(), Base64.DEFAULT).trim();
					connection2.setRequestProperty("Authorization", "Basic " + encoding);
					
					long timestampSend2 = System.currentTimeMillis() / 1000L;
					
					OutputStreamWriter wr2 = new OutputStreamWriter(connection2.getOutputStream());
					wr2.write(reply_for_ratings_url);
					wr2.flush();	
					wr2.close();
					
					InputStreamReader reader2 = new InputStreamReader(connection2.getInputStream());
					BufferedReader rd2 = new BufferedReader(reader2, 8192);
					String line2;
					while ((line2 = rd2.readLine()) != null && line2.length()>0)
					{
						String[] numbersStr = line2.split(":");
						if(numbersStr.length == 3)
						{
							int ratingNum = Integer.parseInt(numbersStr[1]);
							int noteNum = Integer.parseInt(numbersStr[2].trim());
							updateXMPPContactInDBbyUserid(numbersStr[0], ratingNum, 25);
							updateXMPPContactInDBbyUserid(numbersStr[0], noteNum, 26);
						}
					}
				}
				catch (Exception e)
				{
					
				}
			}
		}			
		writeToLogFile("XMPPTransfer: sendPhonenumbersToNosAndGetJids: return\n");

		if(!respondedWithXXXAlter && !XMPPPhonenumber.ReadAdditionalPhonenumber().isEmpty())
		{
			XMPPPhonenumber xmppPhonenumber = new XMPPPhonenumber(App.getContext());
			xmppPhonenumber.UnregisterPhonenumberCore(true, true, false);
		}

		if(mShowSyncReadyToast)
			XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.syncCompleted));
		
		if(App.getCurrentActivity().startsWith("ContactPicker"))
		{
			ContactPickerActivity.syncAnimMode = 0;
			if(ContactPickerActivity.contactPickerIsActive)
				ContactPickerActivity.updateFromExtern();
		}
		
		return true;
	}
}
