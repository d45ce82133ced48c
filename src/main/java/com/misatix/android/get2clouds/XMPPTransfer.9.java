package com.misatix.android.get2clouds;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import javax.net.ssl.HttpsURLConnection;

public class XMPPTransfer {

	public static class MediaUploadResult {
		String imgID;
		String audioID;
		String attachmentIDs;
		boolean uploadFailed;

		public MediaUploadResult(String aImgID, String aAudioID, String aAttachmentIDs, boolean aUploadFailed) {
			imgID = aImgID;
			audioID = aAudioID;
			attachmentIDs = aAttachmentIDs;
			uploadFailed = aUploadFailed;
		}
	}

	private static byte[] mEncryptNoteKey = null;

	private static byte[] mEncryptNoteSalt = null;

	private boolean mSilent = false;

	private static String mEncryptNotePW = null;
	
	private DataAdapter.BotherMeNoteInfo mNoteToSend;

	/** Media buffer of a pending upload, resent on the next call */
	private static String mCurrentMediaBufferNoteIdent = "";
	private static String mCurrentMediaBufferMediaID = "";
	private static ByteBuffer mCurrentMediaBuffer = null;
	private static int mCurrentLocalPathIx = 0;
	private static String[] mMediaBufferMediaIDs = null;
	
	// note-filepart- and drawing
	final MediaUploadResult startMediaUpload(String noteIdent, String phonenumber, String sendToUserId, String currentChatUserId) {

		String uploadIdentUserId = (currentChatUserId == null) ? sendToUserId : currentChatUserId;

		writeXmppMsgToLogFile("startMediaUpload(" + noteIdent + ", " + phonenumber + ", " + sendToUserId + ", " + currentChatUserId + ");");

		String imgID = null, smallImgID = null, audioID = null, attachmentID = null;
		boolean uploadFailed = false;

		DataAdapter botherMeNotesDbHelper = new DataAdapter();
		botherMeNotesDbHelper.open(false);

		DataAdapter.BotherMeNoteInfo noteToSend = botherMeNotesDbHelper.fetchBotherMeNote("ident = \"" + noteIdent + "\"");

		botherMeNotesDbHelper.close();

		if (noteToSend == null) {
			writeXmppMsgToLogFile("startMediaUpload: noteToSend == null -> return null");
			return null;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		boolean encrypt = prefs.getBoolean("encryptNotes", true);

		String encryptPW = App.ENCRYPT_NOTE_PW;
		boolean encrypt_per_user_passphrase = false;

		if (encrypt) {
			if ((encryptPW = getStringFromContactDBbyUserid(uploadIdentUserId, 16)) != null && !encryptPW.equals("")) {
				encrypt_per_user_passphrase = true;
			} else {
				encryptPW = App.ENCRYPT_NOTE_PW;
			}
		}

		boolean bigImage = (noteToSend.hasDrawing() || noteToSend.getSheetType() >= 0) && (getStringFromContactDBbyUserid(uploadIdentUserId, 7).equals("ios") || getStringFromContactDBbyUserid(uploadIdentUserId, 7).equals("win"));

		if (!noteToSend.hasDrawing() && !noteToSend.hasPhoto() && !noteToSend.hasVideo()) {

			if (noteToSend.hasAudio()) {
				if (mCurrentMediaBuffer != null && mCurrentMediaBufferNoteIdent != null && mCurrentMediaBufferNoteIdent.equals(noteToSend.getIdent())) {
					if (!sendMediaBufferToNOS(mCurrentMediaBuffer, mCurrentMediaBufferMediaID, 2, phonenumber, noteToSend.getIdent(), true)) {
						uploadFailed = true;
					} else {
						audioID = mCurrentMediaBufferMediaID;
						// null global vars after successfull upload
						mCurrentMediaBufferNoteIdent = null;
						mCurrentMediaBufferMediaID = null;
						mCurrentMediaBuffer = null;
					}
				}

				if (audioID == null && !uploadFailed) {
					int sendFileLen = (int) botherMeNotesDbHelper.getFileStreamPath(DataAdapter.getAudioFileName(noteToSend.getId())).length();
					if (sendFileLen > 0) {
						ByteBuffer buffer = ByteBuffer.allocate(8 + sendFileLen);
						buffer.putLong(sendFileLen);

						byte[] readBuffer = new byte[sendFileLen];

						FileInputStream fin = null;
						try {
							fin = botherMeNotesDbHelper.openAudioFileInput(noteToSend.getId());
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}

						try {
							fin.read(readBuffer);
						} catch (IOException e) {
							e.printStackTrace();
						}

						try {
							fin.close();
						} catch (IOException e) {
							e.printStackTrace();
						}

						buffer.put(readBuffer);

						audioID = FileTransferActivity.md5(buffer.array());
						byte[] encryptBuffer = compress(buffer.array());

						ByteBuffer encryptedBuffer = null;
						if (encrypt) {
							try {
								if (mEncryptNoteSalt == null || mEncryptNoteKey == null || mEncryptNotePW == null || !mEncryptNotePW.equals(encryptPW)) {
									mEncryptNotePW = encryptPW;
									mEncryptNoteSalt = SecureRandom.getInstance("SHA1PRNG").generateSeed(16);
									mEncryptNoteKey = generateKey(mEncryptNotePW, mEncryptNoteSalt);

								}
								encryptBuffer = encodeBuffer(mEncryptNoteKey, mEncryptNoteSalt, encryptBuffer);
								encryptedBuffer = ByteBuffer.wrap(encryptBuffer);
							} catch (Exception e) {
								encryptedBuffer = null;
								e.printStackTrace();
							}
						} else {
							encryptedBuffer = ByteBuffer.wrap(encryptBuffer);
						}

						if (encryptedBuffer != null) {
							// since note will get updated + saved with encrypted
							// audio-md5 before send it, in case of different
							// contacts encrypt passwords, we already need the
							// encryptedBuffer-MD5 beforehand -> note: changes raw
							// id to encrypted one of same note for a possible
							// different receiver ident/user!!!
							if (encrypt_per_user_passphrase)
								audioID = FileTransferActivity.md5(encryptedBuffer.array());
						} else {
							// encryption failed: no audio id
							audioID = null;
						}
						
						String.format(": send audio to nos: audioId=%s", audioID);
						if (!sendMediaBufferToNOS(encryptedBuffer, audioID, 2,
													phonenumber, noteToSend.getIdent(), false)) {
							uploadFailed = true;
						}
					}
				}
			} else if (mNoteToSend.hasAttachment()) {
				String[] attachments = mNoteToSend.localPath.split(";");

				// use ptr, if possible,
				// actually we have only the single (last) CurrentImgData ...
				if (mMediaBufferMediaIDs == null || mMediaBufferMediaIDs.length == 0) {
					mMediaBufferMediaIDs = new String[attachments.length];
				}

				attachmentID = "";

				for (int i = 0; i < attachments.length; i++) {
					if (!uploadFailed) {
						String path = App.mDownloadFolder + "/" + attachments[i];
						int sendFileLen = isInsideFolder(App.mDownloadFolder + "/", path) ? (int) new File(path).length() : 0;
						if (sendFileLen > 0) {

							String attachmentMediaID = null;

							if (mCurrentMediaBuffer != null &&
								mCurrentMediaBufferNoteIdent != null && 
								mCurrentMediaBufferNoteIdent.equals(mNoteToSend
														.getIdent()) &&
														mCurrentLocalPathIx == i) {
								
								if (!sendMediaBufferToNOS(mCurrentMediaBuffer, mCurrentMediaBufferMediaID, 3,
																		phonenumber, mNoteToSend.getIdent(), true)) {
									uploadFailed = true;
								} else {
									attachmentMediaID = mCurrentMediaBufferMediaID;
									// null global vars after successfull upload
									mCurrentMediaBufferNoteIdent = null;
									mCurrentMediaBufferMediaID = null;
									mCurrentMediaBuffer = null;
								}
								
							} else {
								if (i < mCurrentLocalPathIx) {
									attachmentMediaID = mMediaBufferMediaIDs[i];
								}
							}

							if (attachmentMediaID != null) {
								attachmentID += attachmentMediaID + ";";
							} else {
								if (!uploadFailed) {
									ByteBuffer buffer = ByteBuffer.allocate(8 + sendFileLen);
									buffer.putLong(sendFileLen);

									byte[] readBuffer = new byte[sendFileLen];

									FileInputStream fin = null;
									try {
										fin = new FileInputStream(path);
									} catch (FileNotFoundException e) {
										e.printStackTrace();
									}

									try {
										fin.read(readBuffer);
									} catch (IOException e) {
										e.printStackTrace();
									}

									try {
										fin.close();
									} catch (IOException e) {
										e.printStackTrace();
									}

									buffer.put(readBuffer);

									String mediaID = FileTransferActivity.md5(buffer.array());

									byte[] encryptBuffer = compress(buffer.array());

									ByteBuffer encryptedBuffer = null;
									if (encrypt) {
										try {
											if (mEncryptNoteSalt == null
													|| mEncryptNoteKey == null || mEncryptNotePW == null
													|| !mEncryptNotePW.equals(encryptPW)) {
												mEncryptNotePW = encryptPW;
												mEncryptNoteSalt = SecureRandom.getInstance("SHA1PRNG").generateSeed(16);
												mEncryptNoteKey = generateKey(mEncryptNotePW, mEncryptNoteSalt);
											}
											encryptBuffer = encodeBuffer(mEncryptNoteKey, mEncryptNoteSalt, encryptBuffer);
											encryptedBuffer = ByteBuffer.wrap(encryptBuffer);
										} catch (Exception e) {
											encryptedBuffer = null;
											e.printStackTrace();
										}
									} else {
										encryptedBuffer = ByteBuffer.wrap(encryptBuffer);
									}

									if (encryptedBuffer != null) {
										if (encrypt_per_user_passphrase) {
											mediaID = FileTransferActivity.md5(encryptedBuffer.array());
										} // else mediaID stays same as for symetric encryption

										String.format(": send attachment to nos: attachmentId=%s", mediaID);
										
										mCurrentLocalPathIx = i;
										mMediaBufferMediaIDs[i] = mediaID;

										if (!sendMediaBufferToNOS(encryptedBuffer, mediaID, 3,
												phonenumber, mNoteToSend.getIdent(), false)) {
											uploadFailed = true;
										}
										attachmentID += mediaID + ";";
									}
								}
							}
						}
					}
				}
				if (!uploadFailed) {
					mCurrentLocalPathIx = 0; // if uploaded all successful, reset ptr
											// for next chat item
					if (mMediaBufferMediaIDs != null)
						mMediaBufferMediaIDs = new String[0];
				}
			}

		} else {

			if (mCurrentMediaBuffer != null && mCurrentMediaBufferNoteIdent != null && mCurrentMediaBufferNoteIdent.equals(noteToSend.getIdent())) {
				if (!sendMediaBufferToNOS(mCurrentMediaBuffer, mCurrentMediaBufferMediaID, 1, phonenumber, noteToSend.getIdent(), true)) {
					uploadFailed = true;
				} else {
					if (bigImage) {
						imgID = mCurrentMediaBufferMediaID;
					} else {
						smallImgID = mCurrentMediaBufferMediaID;
					}
					// null global vars after successfull upload
					mCurrentMediaBufferNoteIdent = null;
					mCurrentMediaBufferMediaID = null;
					mCurrentMediaBuffer = null;
				}
			}

			if (imgID == null && smallImgID == null && !uploadFailed) {
				int sendFileLen = 0, otherFileLen = 0;
				if (bigImage) {
					sendFileLen = (int) botherMeNotesDbHelper.getFileStreamPath(DataAdapter.getResultFileName(noteToSend.getId())).length();
				} else {
					if (noteToSend.hasDrawing()) {
						sendFileLen = (int) botherMeNotesDbHelper.getFileStreamPath(DataAdapter.getDrawingFileName(noteToSend.getId())).length();
					}
				}

				if ((noteToSend.hasPhoto() || noteToSend.hasVideo()) && !bigImage) {
					otherFileLen = (int) botherMeNotesDbHelper.getFileStreamPath(DataAdapter.getPhotoFileName(noteToSend.getId())).length();
				}

				if (sendFileLen > 0 || otherFileLen > 0) {
					ByteBuffer buffer = ByteBuffer.allocate(8 + sendFileLen + 8 + otherFileLen);
					buffer.putLong(sendFileLen);

					if (bigImage || noteToSend.hasDrawing()) {
						byte[] readBuffer = new byte[sendFileLen];

						FileInputStream fin = null;
						try {
							if (bigImage) {
								fin = botherMeNotesDbHelper.openResultFileInput(noteToSend.getId());
							} else {
								fin = botherMeNotesDbHelper.openDrawingFileInput(noteToSend.getId());
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}

						try {
							fin.read(readBuffer);
						} catch (IOException e) {
							e.printStackTrace();
						}

						try {
							fin.close();
						} catch (IOException e) {
							e.printStackTrace();
						}

						buffer.put(readBuffer);
					}

					buffer.putLong(otherFileLen);

					if (noteToSend.hasPhoto() || noteToSend.hasVideo()) {
						byte[] readBuffer = new byte[otherFileLen];

						FileInputStream fin = null;
						try {
							fin = botherMeNotesDbHelper.openPhotoFileInput(noteToSend.getId());
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}

						try {
							fin.read(readBuffer);
						} catch (IOException e) {
							e.printStackTrace();
						}

						try {
							fin.close();
						} catch (IOException e) {
							e.printStackTrace();
						}

						buffer.put(readBuffer);
					}

					String md5 = FileTransferActivity.md5(buffer.array());
					byte[] encryptBuffer = buffer.array();

					if (encrypt) {
						try {
							if (mEncryptNoteSalt == null || mEncryptNoteKey == null || mEncryptNotePW == null || !mEncryptNotePW.equals(encryptPW)) {
								mEncryptNotePW = encryptPW;
								mEncryptNoteSalt = SecureRandom.getInstance("SHA1PRNG").generateSeed(16);
								mEncryptNoteKey = generateKey(mEncryptNotePW, mEncryptNoteSalt);
							}
							encryptBuffer = encodeBuffer(mEncryptNoteKey, mEncryptNoteSalt, encryptBuffer);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					//build enc-test to out buffer
					String encTest = "#TiJaStTtEpW";
					String encTestPW = "#ThisIsJustAStringToTestTheEncPW";

					byte[] encTestData = encTest.getBytes();
					byte[] encTestPWData = encTestPW.getBytes();

					if (encrypt) {
						try {
							if (mEncryptNoteSalt == null
									|| mEncryptNoteKey == null || mEncryptNotePW == null
									|| !mEncryptNotePW.equals(encryptPW)) {
								mEncryptNotePW = encryptPW;
								mEncryptNoteSalt = SecureRandom.getInstance("SHA1PRNG").generateSeed(16);
								mEncryptNoteKey = generateKey(mEncryptNotePW, mEncryptNoteSalt);
							}
							encTestPWData = encodeBuffer(mEncryptNoteKey, mEncryptNoteSalt, encTestPWData);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					ByteBuffer finalBuffer = ByteBuffer.allocate(encryptBuffer.length+encTestData.length+encTestPWData.length);
					finalBuffer.put(encryptBuffer);
					finalBuffer.put(encTestData);
					finalBuffer.put(encTestPWData);
					
					ByteBuffer encryptedBuffer = finalBuffer;
					
					if (encrypt_per_user_passphrase) {
						// since ident/userid in list with redundantly saved
						// encrypted-md5, in case of different contacts
						// encrypt-pw, we need the encryptedBuffer-MD5
						// beforehand -> note: changes raw id to encrypted one
						// of same note for a possible different receiver
						// ident/user!!!
						md5 = FileTransferActivity.md5(encryptedBuffer.array());
					}// else md5 stays same:
					// for fileprocessing while uploading ALWAYS original
					// md5/id = with same encrypted encryptBuffer.array()
					// for uploading ALWAYS encrypted encryptBuffer.array()
					if (bigImage)
						imgID = md5 + "i";
					else
						smallImgID = md5 + "a";					
					
					if (bigImage) {
						String.format(": send images to nos: img_id=%s", imgID);
						sendPreviewToNOS(imgID, 1, phonenumber, noteToSend, encrypt ? encryptPW : null);
						if (!sendMediaBufferToNOS(encryptedBuffer, imgID, 1,
												phonenumber, noteToSend.getIdent(), false)) {
							uploadFailed = true;
						}
					} else {
						String.format(": send images to nos: img_id=%s", smallImgID);
						sendPreviewToNOS(smallImgID, 1, phonenumber, noteToSend, encrypt ? encryptPW : null);
						if (!sendMediaBufferToNOS(encryptedBuffer, smallImgID, 1,
												phonenumber, noteToSend.getIdent(), false)) {
							uploadFailed = true;
						}
					}
				}
			}
		}

		return new MediaUploadResult(bigImage ? imgID : smallImgID, audioID, attachmentID, uploadFailed);
	}

	private static boolean isInsideFolder(String folder, String path) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Loads buffer with file data from NOS
	 */
	private ByteBuffer loadMediaBufferFromNOS(String mediaID, int mediaType, String phoneNumber) {

		String.format("loadMediaBufferFromNOS: mediaID=%s, mediaType=%d", mediaID, mediaType);
		
		writeXmppMsgToLogFile("loadMediaBufferFromNOS(" + mediaID + ", " + mediaType + ", " + phoneNumber + ");");

		ByteBuffer buffer = null;

		try {
			String appDeviceId = XMPPPhonenumber.getAppDeviceId();

			URL url = new URL("https://www.media-host.example/xmpp/note_media.php" + "?type=get" + "&id=" + mediaID + "&devid=" + appDeviceId + "&pn=" + phoneNumber + "&mtype=" + mediaType);

			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setAllowUserInteraction(false);
			urlConnection.setInstanceFollowRedirects(true);
			
			urlConnection.setConnectTimeout(7000);
			urlConnection.setReadTimeout(7000);
			
			urlConnection.setRequestMethod("GET");
			String key = "mediauser:" + App.XMPP_URLS_PASSWORD;

			String encoded = Base64.encodeToString(key.getBytes(), Base64.DEFAULT).trim();
			urlConnection.setRequestProperty("Authorization", "Basic " + encoded);

			urlConnection.connect();

			int reply = urlConnection.getResponseCode();

			if (reply == 200) {
				InputStream is = urlConnection.getInputStream();

				int bufferSize = 8192;
				BufferedInputStream inBuffer = new BufferedInputStream(is, bufferSize);
				ByteArrayOutputStream resultBuffer = new ByteArrayOutputStream(bufferSize);

				int len = 0, res = 0;
				byte[] buf = new byte[bufferSize];
				while ((res = inBuffer.read(buf)) != -1) {
					resultBuffer.write(buf, 0, res);
					len += res;
				}

				if (len > 0) {
					buffer = ByteBuffer.wrap(resultBuffer.toByteArray());
				}
			}

		} catch (IOException e) {
			
			writeXmppMsgToLogFile("loadMediaBufferFromNOS id=" + mediaID + ", network err: " + e);
			if (!mSilent) {
				ShowNetworkError(e);
			}
			
			String.valueOf("loadMediaBufferFromNOS: " + e);
		}

		if (buffer == null) {
			writeXmppMsgToLogFile("loadMediaBufferFromNOS id=" + mediaID + ", return null");
		} else {
			writeXmppMsgToLogFile("loadMediaBufferFromNOS id=" + mediaID + ", return len=" + buffer.capacity());
		}

		return buffer;
	}
}
