package com.misatix.android.get2clouds;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashSet;
import org.jivesoftware.smack.packet.Message;

public class XMPPTransfer {
	private static byte[] mDecryptNoteSalt = null;
	private static byte[] mDecryptNoteKey = null;
	private static String mDecryptNotePW = null;
	
	static final HashSet<Long> mImgDownloadNotes = new HashSet<Long>();
	static final Object mMediaDownloadLock = new Object();

	public void startMediaDownload(final long noteId) {
		synchronized (mImgDownloadNotes) { //don't start a second download of a note that is already downloading
			if (imgIsDownloading(noteId)) {
				return;
			}
			mImgDownloadNotes.add(new Long(noteId));
		}
		writeXmppMsgToLogFile("startMediaDownload(" + noteId + ");");
		new Thread(new Runnable() {
			@Override
			public void run() {
				writeXmppMsgToLogFile("startMediaDownload(" + noteId + "), thread is running");
				synchronized(mMediaDownloadLock) { //only one media download at a time
					writeXmppMsgToLogFile("startMediaDownload(" + noteId + "), get downloadLock");
					DataAdapter db = new DataAdapter();
					db.open(true);
					DataAdapter.BotherMeNoteInfo newNote = db.fetchBotherMeNote(noteId);
					db.close();

					if (newNote == null) {
						writeXmppMsgToLogFile("startMediaDownload(" + noteId + "), newNote == null");
						return;
					}

					String imgID = newNote.imgId;
					if (imgID != null) {
						String msgFrom = newNote.getMsgFrom();
						String chatWith = newNote.getMsgGroup().substring(0, 32);
						String noteKey = null;
						if (newNote.isEncryptedWithOwnPW()) {
							noteKey = getStringFromContactDBbyUserid(chatWith, 16);
						}
						if ((noteKey == null) || (noteKey.length() == 0)) {
							noteKey = App.ENCRYPT_NOTE_PW;
						}
						String from = getStringFromContactDBbyUserid(msgFrom, 21);

						ByteBuffer tempBuffer = null;
						if ((newNote.hasPhoto()) || (newNote.hasVideo())) {
							loadPreviewFromNOS(imgID, 1, from, newNote, noteKey);
						}
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
						String currentChatWith = prefs.getString("currentChatWith", "");
						if ((App.getChatViewActivityStarted()) && (ChatViewActivity.isActive) && (currentChatWith.equals(chatWith))) {
							Intent intent = new Intent(App.getContext(), ChatViewActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.putExtra("EXTRA_CHAT_WITH", chatWith);
							App.getContext().startActivity(intent);
						} else if ((App.getChatViewActivityStarted()) && (ChatViewActivity.isActive) && (currentChatWith.equals(msgFrom))) {
							Intent intent = new Intent(App.getContext(), ChatViewActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.putExtra("EXTRA_CHAT_WITH", msgFrom);
							App.getContext().startActivity(intent);
						}
						// take the number of filetype. at the moment only one filetyp per note
						int filetyp = 0;
						if ((newNote.hasPhoto()) || (newNote.hasVideo()) || (newNote.hasDrawing())) {
							filetyp = 1;
						} else if (newNote.hasAudio()) {
							filetyp = 2;
						} else if (newNote.hasAttachment()) {
							filetyp = 3;
						}

						if (filetyp > 0) {
							String[] currentAttachmentLocalName = null;
							String attachmentLocalNames = "";
							if (newNote.hasAttachment()) {
								currentAttachmentLocalName = newNote.localPath.split(";");
							}

							String[] currentImgId = imgID.split(";");
							for (int i = 0; i < currentImgId.length; i++) {
								String id = currentImgId[i];

								tempBuffer = loadMediaBufferFromNOS(id, filetyp, from);
								if (tempBuffer != null) {
									byte[] imgbuffer = tempBuffer.array();
									String testString = "";
									boolean useNormalKey = true;
									// photos, videos and drawings may carry a marked block to test the note password
									if ((newNote.hasPhoto()) || (newNote.hasVideo()) || (newNote.hasDrawing())) {
										if (imgbuffer.length > (64+12)){
											byte[] bufferEnd = new byte[12];
											System.arraycopy(imgbuffer, imgbuffer.length - (64+12), bufferEnd, 0, 12);
											String endOfFile = new String(bufferEnd, Charset.forName("UTF-8"));
											if (endOfFile.equals("#TiJaStTtEpW")) {
												// load the last 64 bytes of the file
												byte[] tempBuffer2 = new byte[64];
												System.arraycopy(imgbuffer, imgbuffer.length - 64, tempBuffer2, 0, 64);
												try {

													byte[] orgSalt = Arrays.copyOfRange(tempBuffer2, 0, 16);
													if ((mDecryptNoteSalt == null) ||
															(!java.util.Arrays.equals(orgSalt, mDecryptNoteSalt)) ||
															(mDecryptNoteKey == null) ||
															(mDecryptNotePW == null) ||
															(!mDecryptNotePW.equals(noteKey))) {
														// keep the password for further comparisments
														mDecryptNotePW = noteKey;
														// get the salt for key generation (16 bytes)
														mDecryptNoteSalt = Arrays.copyOfRange(tempBuffer2, 0, 16);
														// generate the key
														mDecryptNoteKey = generateKey(mDecryptNotePW, mDecryptNoteSalt);
													}
													byte[] checkBuffer = decodeBuffer(mDecryptNoteKey, tempBuffer2);
													if (checkBuffer != null) {
														testString = new String(checkBuffer, Charset.forName("UTF-8"));
														if (testString.length() < 32) {
															writeXmppMsgToLogFile("startMediaDownload(" + noteId + "), tempStr.length() = " + testString.length());
															return;
														}
														if (!testString.substring(0, 32).equals("#ThisIsJustAStringToTestTheEncPW")) {
															writeXmppMsgToLogFile("startMediaDownload(" + noteId + "), testString = " + testString.substring(0, 32));
															return;
														}
													}
												} catch (Exception e) {
												}
												useNormalKey = false;
											}
										}
									}
									try {
										byte[] orgSalt = Arrays.copyOfRange(imgbuffer, 0, 16);
										if ((mDecryptNoteSalt == null) ||
												(!java.util.Arrays.equals(orgSalt, mDecryptNoteSalt)) ||
												(mDecryptNoteKey == null) ||
												(mDecryptNotePW == null) ||
												(!mDecryptNotePW.equals(noteKey))) {
											// keep the password for further comparisments
											mDecryptNotePW = noteKey;
											// get the salt for key generation (16 bytes)
											mDecryptNoteSalt = Arrays.copyOfRange(imgbuffer, 0, 16);
											// generate the key
											mDecryptNoteKey = generateKey(mDecryptNotePW, mDecryptNoteSalt);
										}
										imgbuffer = decodeBuffer(mDecryptNoteKey, imgbuffer);

									} catch (Exception e) {
                                        imgbuffer = null;
                                    }
									if ((useNormalKey) && (imgbuffer != null)) {
										imgbuffer = decompress(imgbuffer);
									}
									if (imgbuffer != null) {
										ByteBuffer buffer = ByteBuffer.wrap(imgbuffer);
										int AudioFileSize = (int) buffer.getLong();
										if ((newNote.hasAudio()) && (AudioFileSize > 0)) {
											FileOutputStream aout = null;
											try {
												aout = db.openAudioFileOutput(noteId);
												byte[] tempStore = new byte[AudioFileSize];
												buffer.get(tempStore, 0, AudioFileSize);
												aout.write(tempStore, 0, AudioFileSize);
											} catch (Exception e) {
											} finally {
												if (aout != null) {
													try {
														aout.close();
													} catch (IOException e) {
													}
												}
											}
											continue;
										}
										if ((newNote.hasAttachment()) && (AudioFileSize > 0) && (currentAttachmentLocalName != null) && (i < currentAttachmentLocalName.length) && (currentAttachmentLocalName[i] != null) && (currentAttachmentLocalName[i].length() > 0)) {
											FileOutputStream aout = null;
											String localPathAndName = App.mDownloadFolder + "/" + currentAttachmentLocalName[i];
											if (!isInsideFolder(App.mDownloadFolder + "/.", localPathAndName)) {
												continue;
											}
											localPathAndName = FileTransfer.getFreeFilename(localPathAndName);
											try {
												aout = new FileOutputStream(localPathAndName);
												byte[] tempStore = new byte[AudioFileSize];
												buffer.get(tempStore, 0, AudioFileSize);
												aout.write(tempStore, 0, AudioFileSize);
											} catch (Exception e) {
											} finally {
												if (aout != null) {
													try {
														aout.close();
													} catch (IOException e) {
													}
												}
											}
											attachmentLocalNames += (new File(localPathAndName)).getName() + ";";
											continue;
										}
										if ((newNote.hasDrawing()) && (AudioFileSize > 0)) {
											FileOutputStream aout = null;
											try {
												aout = db.openDrawingFileOutput(noteId);
												byte[] tempStore = new byte[AudioFileSize];
												buffer.get(tempStore, 0, AudioFileSize);
												aout.write(tempStore, 0, AudioFileSize);
											} catch (Exception e) {
											} finally {
												if (aout != null) {
													try {
														aout.close();
													} catch (IOException e) {
													}
												}
											}
										}
										int ImageFileSize = (int) buffer.getLong();
										if (((newNote.hasPhoto()) || (newNote.hasVideo())) && (ImageFileSize > 0)) {
											FileOutputStream out = null;
											try {
												out = db.openPhotoFileOutput(noteId);
												byte[] tempStore = new byte[ImageFileSize];
												buffer.get(tempStore, 0, ImageFileSize);
												out.write(tempStore, 0, ImageFileSize);
											} catch (Exception e) {
											} finally {
												if (out != null) {
													try {
														out.close();
													} catch (IOException e) {
													}
												}
											}
										}
									}
								}
							}
							if ((newNote.hasAttachment()) && (attachmentLocalNames.length() > 0)) {
								db.open(false);
								newNote = db.fetchBotherMeNote(noteId);
								newNote.localPath = attachmentLocalNames;
								db.updateBotherMeNote(newNote);
								db.close();
							}
							DrawingHelpers.renderAndSaveNoteAndPreview(App.getContext(), db, newNote);

							String currentChatWith2 = prefs.getString("currentChatWith", "");
							if ((App.getChatViewActivityStarted()) && (ChatViewActivity.isActive) && (currentChatWith2.equals(chatWith))) {
								Intent intent = new Intent(App.getContext(), ChatViewActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								intent.putExtra("EXTRA_CHAT_WITH", chatWith);
								App.getContext().startActivity(intent);

							} else if ((App.getChatViewActivityStarted()) && (ChatViewActivity.isActive) && (currentChatWith2.equals(msgFrom))) {
								Intent intent = new Intent(App.getContext(), ChatViewActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								intent.putExtra("EXTRA_CHAT_WITH", msgFrom);
								App.getContext().startActivity(intent);
							}
						} else {
							writeXmppMsgToLogFile("startMediaDownload(" + noteId + "), no media type");
							return;
						}
					} else {
						writeXmppMsgToLogFile("startMediaDownload(" + noteId + "), imgID == null");
					}
					synchronized (mImgDownloadNotes) { //the note is no longer downloading
						mImgDownloadNotes.remove(new Long(noteId));
					}
				}
				writeXmppMsgToLogFile("startMediaDownload(" + noteId + "), ready");
			}
		}, "imgDownload").start();
		
	}

	private static boolean isInsideFolder(String folder, String path) {
		try {
			String base = new File(folder).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	private void handleIncomingMessage(Message message) {
		String msg = message.getBody();
		if (msg == null) {
			return;
		}
		handleIncomingMessage(msg, message.getFrom().asUnescapedString());
	}
}
