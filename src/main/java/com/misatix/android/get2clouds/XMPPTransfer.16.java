package com.misatix.android.get2clouds;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Arrays;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageBuilder;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;

public class XMPPTransfer {

	private String mSendToMsg = "";
  private DataAdapter.BotherMeNoteInfo mNoteToSend;
	private String mNoteIdent = "";
  private String mSendToJid;
  private String[] mSendToUserIDs;
  private String mSendToGroupID = null;
  private boolean mSendNote = false;
  public boolean mNoteSent = false;	
  public boolean mSendNoteFailed = false;	
	private boolean mSendToMySelfOnly = false;
  private boolean mSendXMPPMsg = false;
  private boolean mEncryptNotes = false;


	private static byte[] mEncryptNoteKey = null;
	private static byte[] mEncryptNoteSalt = null;
	private static String mEncryptNotePW = null;
	static boolean enableWriteXmppMsgsToLogFile = false;

	public static class XMPPMessageToSend {
		String jid;
		String phonenumber;
		String msgIdent;
		String msgBody;
		String noteIdent;
		long lastSendTime;
		long lastSendTimePushNotification;
		boolean mediaSent;
		int maxSendRetries;
		int sendRetries;

		public XMPPMessageToSend(String jidFull, String phonenumber,
				String msgIdent, String msgBody, String noteIdent,
				long lastSendTime, int maxSendRetries, int sendRetries,
				boolean mediaSent, long lastSendTimePushNotification) {
			this.jid = jidFull.replace("@xmpp.example", "");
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
	}


	// Result of a media upload
	public static class MediaUploadResult {
		String imgID;
		String audioID;
		String attachmentIDs;
		boolean uploadFailed;
		public MediaUploadResult(String imgID, String audioID, String attachmentIDs, boolean uploadFailed) {
			this.imgID = imgID;
			this.audioID = audioID;
			this.attachmentIDs = attachmentIDs;
			this.uploadFailed = uploadFailed;
		}
	}


	private void sendMessage() {
		if (mSendXMPPMsg) {
			if ((mSendToUserIDs == null || mSendToUserIDs.length == 0) && !mSendToMySelfOnly)
				return;
		
			boolean useExplicitRecipient = false;
			boolean notifyUnregistered = false;
			boolean sendGroupMessage = false;
			boolean sendFileTransferMessage = false;
			if (mSendToMsg.contains("<grpmsg>")) {
				sendGroupMessage = true;
			} else if (mSendToMsg.contains("<filetrans>")) {
				sendFileTransferMessage = true;
			} else if (mSendToMsg.contains("<contacts>")) {
				useExplicitRecipient = true;
			} else if (mSendToMsg.startsWith("<unregistered>")) {
				useExplicitRecipient = true;
				notifyUnregistered = true;
			}
		
			if (useExplicitRecipient) {
				// placeholder user id, so that the loop below runs once
				if (mSendToUserIDs == null || mSendToUserIDs.length == 0) {
					mSendToUserIDs = new String[] { "unused" };
				}
			}
		
			for (int iSendTo = 0; iSendTo < mSendToUserIDs.length; iSendTo++) {
				String[] receiverJids = new String[4];	
				Arrays.fill(receiverJids, "");		
				String[] myJids = App.XMPPGlobals.getMyXmppJids();
				int iCountMyOwnJids = 0;		
				if(useExplicitRecipient) {
					receiverJids[iCountMyOwnJids] = mSendToJid;
					iCountMyOwnJids++;
				}
				else {
					if(iSendTo == 0) {
						for(int i = 1; i < myJids.length; i++) {		
							if(myJids[i].equals(""))
								break;
							receiverJids[i-1] = myJids[i];
							iCountMyOwnJids++;		
						}
					}
				}
				int iCountSendToJids = 0;
				if (!mSendToMySelfOnly) {
					String[] jidsThem = getStringsFromContactDBbyUserid(mSendToUserIDs[iSendTo], 22);
					if (jidsThem != null) {
						for (int i = 0; i < jidsThem.length && jidsThem[i] != null && !jidsThem[i].isEmpty() ; i++) {
							receiverJids[iCountMyOwnJids + i] = jidsThem[i];
							if (!jidsThem[i].equals(""))
								iCountSendToJids++;		
						}
					}
				}	
				
				String toSend;
				if (sendGroupMessage) {
						toSend = mSendToMsg;
				} else if (sendFileTransferMessage) {
						toSend = mSendToMsg;
				} else {
						toSend = "<xmppmsg>" + mSendToMsg + "</xmppmsg>";
	
						if(!mSendToMySelfOnly) {
								// append the note id
								toSend += "<noteid>" + mNoteIdent + "</noteid>";
						}
				}			
		
		
				toSend += "<time>" + 
				(System.currentTimeMillis() / 1000L + App.mDiffNosServerTimeVsLocalTime) + 
				"</time>";
				toSend += "<userid>" + App.XMPPGlobals.getMyXmppUserid() + "</userid>";
		
				
				for (int iSendToJid = 0; iSendToJid < (iCountMyOwnJids + iCountSendToJids); iSendToJid++) {
					String jidFull = receiverJids[iSendToJid];
					String jidParts[];
					jidParts = jidFull.split("#");
					if(jidParts.length > 0) {
						jidFull = jidParts[0];
					}
					if (!jidFull.endsWith("@xmpp.example"))
						jidFull = jidFull + "@xmpp.example";
						
					String msgIdent = FileTransferActivity.md5((Settings.Secure.getString(App.getContext().getContentResolver(),
			                Settings.Secure.ANDROID_ID) + App.XMPPGlobals.getMyXmppUserid() + System.currentTimeMillis() + App.getRnd()).getBytes());
					String msgToSend = toSend + 
						"<msgid>" + msgIdent + "</msgid>"; 	
				
					if (iSendToJid < iCountMyOwnJids)
						msgToSend += "<tomyself>1</tomyself>";
		
					if (!sendGroupMessage && (!mSendToMySelfOnly || useExplicitRecipient)) {
						String phoneNr = "";
						if (mSendToUserIDs[iSendTo] != null && !mSendToUserIDs[iSendTo].isEmpty())
							phoneNr = getStringFromContactDBbyUserid(mSendToUserIDs[iSendTo], 3);
						
						XMPPMessageToSend msg = new XMPPMessageToSend(
								jidFull.replace("@xmpp.example",""),
								phoneNr, msgIdent, msgToSend, 
								"", 
								System.currentTimeMillis() / 1000L + App.mDiffNosServerTimeVsLocalTime, 10, 0, 
								false, 0L); 
						
						synchronized(App.XMPPGlobals.mXMPPMessagesToSendLock) {
							XMPPDBAddMessageToSend(msg);
						}
					}
					
					if(enableWriteXmppMsgsToLogFile) {
						writeXmppMsgToLogFile(("send msg to " + jidFull + ", noteIdent=" + mNoteIdent + 
								", body=" + msgToSend).replace("\n", "_"));
					}
					writeMsgStatToLogFile("XMPPTransfer SendAdminXMPPMsg: sendStanza to " + jidFull + ", msgBody=" + msgToSend);		
		
					try {
						Jid jid = JidCreate.from(jidFull);
						
						MessageBuilder messageBuilder = StanzaBuilder.buildMessage().to(jid).ofType(Message.Type.normal);
						
						messageBuilder.setBody(msgToSend); 
						
						AbstractXMPPConnection connection = getXmppConnection("SendAdminXMPPMsg");
						if (connection != null) { 
		
							connection.sendStanza(messageBuilder.build());
							String write = String.format(": connection.sendStanza from %s to %s: %s",
									connection.getUser(),
									jidFull,
                                    messageBuilder.getBody()); 
                        
						} 
						else {
							writeMsgStatToLogFile("XMPPTransfer SendAdminXMPPMsg: can't sendStanza to " + jidFull + 
									"xmppConnection == null"); 	
						}
					} catch (Exception e) {
						writeToLogFile("XMPPTransfer: " + e + "\n");			
					} 
					
	
					if (notifyUnregistered) {
						SendPushNotification(receiverJids[iSendToJid], null, mSendToMsg);
					}								
				}
			}
		} else if (mSendNote) {

			writeToLogFile("XMPPTransfer: send: send note\n");

			// result of the media upload, shared by all recipients
			MediaUploadResult mediaUploadResult = null;

			for (int iSendTo = 0; iSendTo < mSendToUserIDs.length; iSendTo++) {

				String base64NotePacked = "";
				String attachmentCompressedEncoded = "";
				String attachmentLogicalFilePath = "";


				String[] receiverJids = new String[4];
				Arrays.fill(receiverJids, "");
				int iCountMyOwnJids = 0;
				if (iSendTo == 0) {
					String[] myJids = App.XMPPGlobals.getMyXmppJids();
					for (int i = 1; i < myJids.length; i++) {
						if (myJids[i].equals(""))
							break;
						receiverJids[i - 1] = myJids[i];
						iCountMyOwnJids++;
					}
				}
				int iCountSendToJids = 0;
				String[] jidsThem = getStringsFromContactDBbyUserid(mSendToUserIDs[iSendTo], 22);
				if (jidsThem != null) {
					for (int i = 0; i < jidsThem.length && jidsThem[i] != null; i++) {
						receiverJids[iCountMyOwnJids + i] = jidsThem[i];
						if (!jidsThem[i].equals(""))
							iCountSendToJids++;
					}
				}

				if (receiverJids[0] == null || receiverJids[0].equals("")) {
					writeToLogFile("XMPPTransfer: empty receiverJids\n");
				} else {

					mNoteToSend.setMsgTo(mSendToUserIDs[iSendTo]);

					if (iSendTo == 0) {
						mNoteToSend.setSentTime(System.currentTimeMillis()
								+ App.mDiffNosServerTimeVsLocalTime * 1000L);
						mNoteToSend.setSendState(0);
						if (mNoteToSend.hasPhoto() && mNoteToSend.getSheetType() == -1)
							mNoteToSend.setSheetType(81);
					}



					String encryptPW = App.ENCRYPT_NOTE_PW;
					byte[] plaintext = mNoteToSend.WriteToBuffer();

					byte[] compressed = compress(plaintext);
					plaintext = null;

					if (iSendTo == 0 && mNoteToSend.getSheetType() == 81)
						mNoteToSend.setSheetType(-1);

					boolean noteEncOp = false;
					if (mEncryptNotes) {

						String notePW;
						if (mSendToGroupID != null) {
							notePW = getStringFromContactDBbyUserid(mSendToGroupID, 16);
						} else
							notePW = getStringFromContactDBbyUserid(mSendToUserIDs[iSendTo], 16);

						if (notePW != null && !notePW.equals("")) {
							encryptPW = notePW;
							noteEncOp = true;
						}

						byte[] encryptedCompressed = null;
						if (!encryptPW.equals("")) {

							try {
								if (mEncryptNoteSalt == null || mEncryptNoteKey == null
										|| mEncryptNotePW == null || !mEncryptNotePW.equals(encryptPW)) {
									mEncryptNotePW = encryptPW;
									SecureRandom sr = null;
									sr = SecureRandom.getInstance("SHA1PRNG");
									mEncryptNoteSalt = sr.generateSeed(16);
									mEncryptNoteKey = generateKey(mEncryptNotePW, mEncryptNoteSalt);
								}
								encryptedCompressed = encodeBuffer(mEncryptNoteKey, mEncryptNoteSalt, compressed);
							} catch (Exception e) {

								encryptedCompressed = null;
								e.printStackTrace();
							}
							compressed = null;
							if (encryptedCompressed != null) {
								base64NotePacked = Base64.encodeToString(encryptedCompressed, Base64.DEFAULT);
							}
						}
					} else {
						base64NotePacked = Base64.encodeToString(compressed, Base64.DEFAULT);
						compressed = null;
					}
					if (base64NotePacked.equals("")) {
						writeToLogFile("XMPPTransfer: empty b64 note -> return\n");
						return;
					}
					// ----------------------------------------

					String phone = getStringFromContactDBbyUserid(mSendToUserIDs[iSendTo], 21);

					String currentPhoneNr = getSharedPreferencesString_Cached("XmppPhoneNr");
					String mySecondaryPhoneNr = getSharedPreferencesString_Cached("XmppPhoneNrAdd");

					boolean useSecondaryMobile = false;
					if (phone == null || phone.length() == 0 || (!phone.equals(currentPhoneNr)
							&& mySecondaryPhoneNr != null && !phone.equals(mySecondaryPhoneNr))) {

						// only ask about phone-number if you really can choose
						// between more than one!
						if (mySecondaryPhoneNr != null && mySecondaryPhoneNr.length() > 0) {
							String dialogTitle = App.getContext().getString(R.string.whichNumber) + "\n" +
									getStringFromContactDBbyUserid(mSendToUserIDs[iSendTo], 2) + " " +
									getStringFromContactDBbyUserid(mSendToUserIDs[iSendTo], 5);

							String options = dialogTitle + ";";
							options += currentPhoneNr + ";";
							options += mySecondaryPhoneNr;
							int res = ToastActivity.KeepChoiceMessageBox(options);
							if (res == 3)
								continue;
							else if (res == 2) {
								useSecondaryMobile = true;
								currentPhoneNr = mySecondaryPhoneNr;
							}
						}
						updateXMPPContactInDBbyUserid(mSendToUserIDs[iSendTo], currentPhoneNr, 21);
						phone = currentPhoneNr;
					}


					DataAdapter dbD = new DataAdapter();

					// upload the media only while there is no upload result yet,
					// so that the media ids can be sent along with the note
					boolean sendMediaBufferToNOS_failed = false;
					if ((mNoteToSend.hasDrawing() ||
							mNoteToSend.hasPhoto() ||
							mNoteToSend.hasVideo() ||
							mNoteToSend.hasAudio() ||
							mNoteToSend.hasAttachment()) &&
							mediaUploadResult == null) {

						// starts upload of media
						mediaUploadResult = startMediaUpload(mNoteToSend.getIdent(), phone, mSendToUserIDs[iSendTo], mSendToGroupID);
						if (mediaUploadResult != null)
							sendMediaBufferToNOS_failed = mediaUploadResult.uploadFailed;
						else
							sendMediaBufferToNOS_failed = true;
					}

					// ----------------------------------------

					String noteTag = "<note>";
					String noteTagEnd = "</note>";
					if (mEncryptNotes) {
						noteTag = "<noteenc>";
						noteTagEnd = "</noteenc>";
					}
					String msg = noteTag + base64NotePacked + noteTagEnd;
					if (mEncryptNotes && noteEncOp)
						msg += "<noteencop>1</noteencop>";

					// send the media ids along with the note
					if (mediaUploadResult != null) {

						if (mediaUploadResult.imgID != null)
							msg += "<imgid>" + mediaUploadResult.imgID + "</imgid>";
						if (mediaUploadResult.audioID != null)
							msg += "<audioid>" + mediaUploadResult.audioID + "</audioid>";
						if (mediaUploadResult.attachmentIDs != null) {
							msg += "<attid>" + mediaUploadResult.attachmentIDs + "</attid>";

							// file path of the attachment, sent along in compressed and encrypted form
							try {
								attachmentLogicalFilePath  = URLEncoder.encode(mNoteToSend.localPath, "UTF-8");

								// URLEncoder.encode turns ' ' into '+', so replace the + with %20
								attachmentLogicalFilePath = attachmentLogicalFilePath.replace("+", "%20");
								attachmentLogicalFilePath = "<locpath>" + attachmentLogicalFilePath + "</locpath>";

							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}


						}
					}

					msg += "<userid>" + App.XMPPGlobals.getMyXmppUserid() + "</userid>";

					msg += "<time>" + (System.currentTimeMillis() / 1000L + App.mDiffNosServerTimeVsLocalTime) + "</time>";

					msg += "<os>" + "android" + "</os>";

					PackageInfo pInfo;
					String packageName = App.getContext().getPackageName();

					int versionCode = 0;
					try {
						pInfo = App.getContext().getPackageManager().getPackageInfo(packageName, 0);
						versionCode = pInfo.versionCode;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					msg += "<vcode>" + versionCode + "</vcode>";

					msg += "<phone>" + phone + "</phone>";

					msg += "<recnr>" + getStringFromContactDBbyUserid(mSendToUserIDs[iSendTo], 3) + "</recnr>";

					// the name depends on whether the secondary number was chosen
					String nick = getMyName(useSecondaryMobile, null, null);
					if (nick != null && nick.length() > 0)
						msg += "<name>" + removeForbiddenChars(nick) + "</name>";

					String str;
					if (mSendToGroupID != null) {
						msg += "<grpid>" + mSendToGroupID + "</grpid>";
						str = getStringFromContactDBbyUserid(mSendToGroupID, 9);
						if (str != null && !str.equals(""))
							msg += "<grpicon>" + str.replace(".jpg", ".enc") + "</grpicon>";
						str = getStringFromContactDBbyUserid(mSendToGroupID, 2);
						if (str != null && !str.equals(""))
							msg += "<grpname>" + removeForbiddenChars(str) + "</grpname>";
					}



					// append the compressed and encrypted attachment path
					if (attachmentLogicalFilePath != null && encryptPW != null) {

						byte[] encryptedCompressed = null;
						//Compressing the content
						byte[] compressedPath = compress(attachmentLogicalFilePath.getBytes());

						//Encrypting the content
						try {

							if (mEncryptNoteSalt == null || mEncryptNoteKey == null
									|| mEncryptNotePW == null || !mEncryptNotePW.equals(encryptPW)) {
								mEncryptNotePW = encryptPW;
								SecureRandom sr = null;
								sr = SecureRandom.getInstance("SHA1PRNG");
								mEncryptNoteSalt = sr.generateSeed(16);
								mEncryptNoteKey = generateKey(mEncryptNotePW, mEncryptNoteSalt);
							}
							encryptedCompressed = encodeBuffer(mEncryptNoteKey, mEncryptNoteSalt, compressedPath);
						} catch (Exception e) {

							encryptedCompressed = null;
							e.printStackTrace();
						}
						compressedPath = null;

						if (encryptedCompressed != null) {

							//Encoding in Base64 to make it consumable as string instead of byte array
							attachmentCompressedEncoded = Base64.encodeToString(encryptedCompressed, Base64.DEFAULT);

							//Appending the encoded string to the msg (body of the message sent to the other device)
							msg += "<encdata>" + attachmentCompressedEncoded + "</encdata>";
						}
					}

					for (int iSendToJid = 0; iSendToJid < (iCountMyOwnJids + iCountSendToJids); iSendToJid++) {
						String jidFull = receiverJids[iSendToJid];
						String jidParts[];
						jidParts = jidFull.split("#");
						if (jidParts.length > 0) {
							jidFull = jidParts[0];
						}

						// ensure that jidFull contains the server domain
						if (!jidFull.endsWith("@xmpp.example"))
							jidFull = jidFull + "@xmpp.example";

						String msgIdent = FileTransferActivity.md5((Settings.Secure.getString(App.getContext().getContentResolver(),
								Settings.Secure.ANDROID_ID) + App.XMPPGlobals.getMyXmppUserid() + System.currentTimeMillis() + App.getRnd()).getBytes());
						String msgToSend = msg + "<msgid>" + msgIdent + "</msgid>";

						if (iSendToJid < iCountMyOwnJids) {
							msgToSend += "<tomyself>1</tomyself>";
						}
						writeMsgStatToLogFile("XMPPTransfer SendNote: send msg to " + jidFull + ", msgBody=" + msgToSend);
						if (enableWriteXmppMsgsToLogFile) {
							String toWrite = "send msg to " + jidFull + ", body=";

							// leave out the encrypted note in the log
							String logBody = msgToSend;
							int start = logBody.indexOf("<noteenc>");
							int end = logBody.indexOf("</noteenc>");
							if (start != -1 && end != -1) {
								start += "<noteenc>".length();
								logBody = logBody.substring(0, start) + "..." + logBody.substring(end);
							}

							toWrite += logBody.replace("\n", "_");

							if (mNoteToSend.getText().length() > 1024)
								toWrite += ", text=" + mNoteToSend.getText().substring(0, 1024) + "...";
							else
								toWrite += ", text=" + mNoteToSend.getText();

							toWrite += ", sendState=" + mNoteToSend.getSendState();

							writeXmppMsgToLogFile(toWrite);
						}
						boolean noteWasSent = false;
						try {
							Jid jid = JidCreate.from(jidFull);

							MessageBuilder messageBuilder = StanzaBuilder.buildMessage().to(jid).ofType(Message.Type.normal);

							messageBuilder.setBody(msgToSend);

							AbstractXMPPConnection connection = getXmppConnection("SendNote");
							if (connection != null && !sendMediaBufferToNOS_failed) {

								connection.sendStanza(messageBuilder.build());
                                String write = String.format(": connection.sendStanza from %s to %s: %s",
										connection.getUser(),
										jidFull,
                                        messageBuilder.getBody());
								mNoteSent = true;
								noteWasSent = true;
							} else {
								mSendNoteFailed = true;
								writeToLogFile("XMPPTransfer: noteWasNotSent"
										+ ", xmppConnection=" + ((connection != null) ? "!null" : "null")
										+ ", sendMediaBufferToNOS_failed=" + sendMediaBufferToNOS_failed
										+ "\n");
							}


							if (noteWasSent && iSendToJid == 0) {
								dbD.open(false);
								mNoteToSend.setSendState(1);
								mNoteToSend.setMsgFrom(App.XMPPGlobals.getMyXmppUserid());
								dbD.updateBotherMeNote(mNoteToSend);
								dbD.close();
								writeToLogFile("XMPPTransfer: noteWasSent\n");
								String currentChatWith = PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString("currentChatWith", "");
								App.updateCurrentActivity();
				
							}		
				
							String receiverPlatform = getStringFromContactDBbyJid(receiverJids[iSendToJid], 7);
			
							if(noteWasSent && (receiverPlatform.equals("ios") || receiverPlatform.equals("android"))&&
							   !msgToSend.contains("<tomyself>1")) {
								final String toJid = receiverJids[iSendToJid];
								final String ident = mNoteToSend.getIdent() ;
                                final String mMsg = msgToSend;
								Thread thread = new Thread(new Runnable() {
									public void run() {
										SendPushNotification(toJid, ident, mMsg);
									}
								}, "XMPP_push_noti");
								thread.start(); 
							}
							 
							
						} catch (Exception e) {
							writeToLogFile("XMPPTransfer: " + e + "\n");
						}

						long sendTime = System.currentTimeMillis() / 1000L + App.mDiffNosServerTimeVsLocalTime;
						XMPPMessageToSend msgStruct = new XMPPMessageToSend(
								jidFull.replace("@xmpp.example", ""),
								getStringFromContactDBbyUserid(mSendToUserIDs[iSendTo], 3),

								msgIdent, msgToSend,
								mNoteToSend.getIdent(),
								sendTime, 10, 0, !sendMediaBufferToNOS_failed, sendTime);
						synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock) {
							XMPPDBAddMessageToSend(msgStruct);
						}
					}
				}
			}
		}


	}

}
