package com.misatix.android.get2clouds;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import javax.net.ssl.HttpsURLConnection;

public class XMPPTransfer
{
	private boolean												mSilent						= false;

	/**
	 * The derived key and salt are cached across instances and rebuilt only when the password
	 * changes.
	 */
	private static byte []						mEncryptNoteKey				= null;
	private static byte []						mEncryptNoteSalt			= null;
	private static String						mEncryptNotePW				= null;

	/**
	 * This holds the last media buffer whose upload failed, with its note and media id.
	 */
	private static String mCurrentMediaBufferNoteIdent = "";
	private static String mCurrentMediaBufferMediaID = "";
	private static java.nio.ByteBuffer mCurrentMediaBuffer = null;

	private void loadNewProfileImagesFromNOS(List<String> profileImagesNewFNs, boolean forMe,
											 boolean forProfileImageAdd) {
		for (int i = 0; i < profileImagesNewFNs.size(); i++) {
			try {
				boolean	success = false;
				String sourceImageURL = profileImagesNewFNs.get(i);
				URL url = new URL("https://www.appvendor.example/xmpp/profile_images.php?type=get&fn=" + sourceImageURL + "&enc=1");
				HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
				connection.setAllowUserInteraction(false);
				connection.setInstanceFollowRedirects(true);
				connection.setConnectTimeout(7000);
				connection.setReadTimeout(7000);
				connection.setRequestMethod("GET");
				String userCredentials = "transferuser:" + App.XMPP_URLS_PASSWORD;
				String basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes(), Base64.DEFAULT).trim();
				connection.setRequestProperty("Authorization", basicAuth);
				connection.connect();
				int responseCode = connection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream inputStream = connection.getInputStream();
					BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream, 8192);
					ByteArrayOutputStream byteArrayOutputStream  = new ByteArrayOutputStream(8192);
					// read into byte buffer
					byte [] byteBuffer = new byte[8192];
					int readBytesCount = 0;
					while (true) {
						readBytesCount = bufferedInputStream.read(byteBuffer);
						if(readBytesCount == -1)
							break;
						byteArrayOutputStream.write(byteBuffer, 0, readBytesCount);
					}
					byte[] encByteBuffer = byteArrayOutputStream.toByteArray();
					byte[] byteBuf = null;
					if ((encByteBuffer != null) && (encByteBuffer.length > 0)) {
						// decrypt file
						if (sourceImageURL.endsWith(".enc")) {
							// An ".enc" download carries its 16-byte salt at the start, and the
							// key is derived from that salt and the note password.
							byte [] salt = Arrays.copyOfRange(encByteBuffer, 0, 16);
							try {
								byte [] keyBytes = XMPPTransfer.generateKey(App.ENCRYPT_NOTE_PW, salt);
								byte [] decodedData = XMPPTransfer.decodeBuffer(keyBytes, encByteBuffer);
								byteBuf = XMPPTransfer.decompress(decodedData);
							} catch (Exception e) {						
								e.printStackTrace();
								// If decryption or decompression throws, the downloaded bytes are
								// stored unchanged instead of dropping the image.
								byteBuf = encByteBuffer;
							}
						}
						// save to file
						FileOutputStream destImageStream = null;
						if (byteBuf == null)
							byteBuf = encByteBuffer;
						String filesDir = App.getContext().getFilesDir().getPath() + File.separator;
						String destImageFn = "";
						try {
							String destImageURL = "";
							if (forMe) {
								// reuse the suffix of the original image-name if there is one
								String [] ackronimTokens = sourceImageURL.split("_");
								// Only a name that splits into exactly two tokens keeps its
								// suffix, e.g. "abc_123.jpg" becomes "me_123.jpg". Other names get
								// "me_" plus server-adjusted epoch seconds and ".jpg".
								if ((ackronimTokens != null) && (ackronimTokens.length == 2) && (ackronimTokens[1] != null) && (ackronimTokens[1].length() > 0))
									destImageFn = "me_" + ackronimTokens[1];
								else 
									destImageFn = "me_" + String.valueOf((System.currentTimeMillis() / 1000) + App.mDiffNosServerTimeVsLocalTime) + ".jpg";
								destImageURL = filesDir + destImageFn;
							} else {
								// replace() changes every ".enc" in the name, not only the
								// trailing one.
								if (sourceImageURL.endsWith(".enc"))
									sourceImageURL = sourceImageURL.replace(".enc", ".jpg");
								destImageFn = sourceImageURL;
								destImageURL = filesDir + destImageFn;
							}
							File destImageFile = new File(destImageURL);
							// File names come from the server, so any name that resolves outside
							// the files directory is refused before anything is written.
							if (!isInsideDir(filesDir, destImageFile))
								throw new IOException("invalid profile image file name: " + destImageFn);
							destImageStream = new FileOutputStream(destImageFile);
							try {
								destImageStream.write(byteBuf);
								success = true;
							} catch (Exception e) {
								e.printStackTrace();
							}
						} finally {
							if (destImageStream != null) {
								destImageStream.close();
							}
						}
						// get XMPP-id from profile-image-name
						String XMPPid = "";
						// The id is the text before the first underscore. An empty first token
						// gives null, and then the DB is not updated.
						String [] ackronimTokens = sourceImageURL.split("_");
						if ((ackronimTokens != null) && (ackronimTokens.length > 0) && (ackronimTokens[0] != null) && (ackronimTokens[0].length() > 0))
							XMPPid = ackronimTokens[0];
						else
							XMPPid = null;
						// update DB
						if (success) {
							String currentProfileImageFN = "";
							String newProfileImageFN = "";
							if (forMe) {
								newProfileImageFN = destImageFn;
								if (forProfileImageAdd) {
									currentProfileImageFN = getSharedPreferencesString_Cached("ProfileImageAdd");
									putSharedPreferencesString_Cached("ProfileImageAdd", newProfileImageFN);
								} else {
									currentProfileImageFN = getSharedPreferencesString_Cached("ProfileImage");
									putSharedPreferencesString_Cached("ProfileImage", newProfileImageFN);
								}
							} else {
								// This reads field 9, the same field written below, so the
								// previous file for this contact can be removed.
								currentProfileImageFN = getStringFromContactDBbyUserid(XMPPid, 9);
								newProfileImageFN = sourceImageURL;
							}
							// delete image-file
							if ((currentProfileImageFN != null) && (currentProfileImageFN.length() >0) && (!currentProfileImageFN.equals(newProfileImageFN))) {
								String imageFnFullPath = filesDir + currentProfileImageFN;
								imageFnFullPath = imageFnFullPath.replace(".enc", ".jpg");
								File imageFileToDelete = new File(imageFnFullPath);
								if(isInsideDir(filesDir, imageFileToDelete) && imageFileToDelete.exists()){
									imageFileToDelete.delete();
								}
							}
							// After a successful write, the DB receives the local name; for my own
							// image that is the "me_" name.
							sourceImageURL = newProfileImageFN;
						}
						// store the jpg file name in the DB
						if (XMPPid != null) {
							String imageToPutToDb = sourceImageURL.replace(".enc", ".jpg");
							// update DB
							XMPPTransfer.updateXMPPContactInDBbyUserid(XMPPid, imageToPutToDb, 9);
						}
					}	// if ((encByteBuffer != null) && (encByteBuffer.length > 0) 
				}	// if (responseCode == HttpURLConnection.HTTP_OK) {
			} catch (IOException e) {
				// An IOException skips only this image; the loop goes on with the next name.
				XMPPTransfer.writeNetworkErrToLogFile("XMPPTransfer loadNewProfileImagesFromNOS: " + e);
			}
		}
	}
	
	/**
	 * Canonical paths resolve "..", "." and symlinks before comparing. The appended separator
	 * keeps a sibling such as "files2" from matching "files", and it also rejects the directory
	 * itself.
	 */
	private static boolean isInsideDir(String dirPath, File file) throws IOException {
		String basePath = new File(dirPath).getCanonicalPath();
		String targetPath = file.getCanonicalPath();
		return targetPath.startsWith(basePath + File.separator);
	}

	@SuppressLint("TrulyRandom")
	private boolean sendMediaBufferToNOS(java.nio.ByteBuffer mediaBuf, String mediaID, int mediaType, String destinationPhonenumber, String noteIdent, boolean allowAppending) {
		// The whole capacity is sent from index 0 through array(), so the buffer must be
		// heap-backed and its position is ignored.
		final int bufLen = mediaBuf.capacity();
        writeXmppMsgToLogFile("sendMediaBufferToNOS(len=" + bufLen + ", " + mediaID + ", " + mediaType + ", " + destinationPhonenumber + ", " + noteIdent + ");");

        // An empty buffer counts as delivered without any network call.
        if (bufLen == 0) {
            writeXmppMsgToLogFile("sendMediaBufferToNOS id=" + mediaID + ", bufLen == 0 -> return true");
            return true;
        }

		int appendStartIndex = 0;
		boolean success = false;
		try {
            String devid = XMPPPhonenumber.getAppDeviceId();
			// first check if media already on server
			// if yes, append missing bytes if allowed
			// if no, start new file upload
			String urlFind = "https://www.appvendor.example/xmpp/note_media.php?type=find&id=" + mediaID + "&devid=" + devid + "&pn=" + destinationPhonenumber
                            + "&mtype=" + mediaType + "&buflen=" + bufLen;
			URL url = new URL(urlFind);
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.setAllowUserInteraction(false);
			connection.setInstanceFollowRedirects(true);
			connection.setConnectTimeout(7000);
			connection.setReadTimeout(7000);
			connection.setRequestMethod("GET");
			String userCredentials = "transferuser:" + App.XMPP_URLS_PASSWORD;
			String basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes(), Base64.DEFAULT).trim();
			connection.setRequestProperty("Authorization", basicAuth);
			connection.connect();
			int responseCode = connection.getResponseCode();
			if(responseCode == HttpURLConnection.HTTP_OK) {
				// read response
				DataInputStream responseInputStream = new DataInputStream(connection.getInputStream());
				String responseInLine;
				StringBuilder response = new StringBuilder();
				while((responseInLine = responseInputStream.readLine()) != null) {
					response.append(responseInLine);
				}
				responseInputStream.close();
                writeXmppMsgToLogFile("sendMediaBufferToNOS id=" + mediaID + ", find response=" + response.toString());
				// A response of "1" means the server already holds this media.
				if ("1".equals(response.toString())) {
                    return true;
                }
                // number of bytes already on server
                appendStartIndex = Integer.parseInt(response.toString());
                // The server holds at least the whole buffer, so there is nothing to upload.
                if (appendStartIndex >= bufLen) {
                    return true;
                }
			}
            // Appending is requested only when the server holds some bytes and the caller allows
            // it. If the find request is not HTTP 200, appendStartIndex stays 0 and the full
            // buffer is sent.
            String urlPut = "https://www.appvendor.example/xmpp/note_media.php?type=put&id=" + mediaID + "&devid=" + devid + "&pn=" + destinationPhonenumber + "&mtype=" + mediaType + ((appendStartIndex > 0 && allowAppending) ? "&append=1" : "");
            url = new URL(urlPut);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setAllowUserInteraction(false);
            connection.setInstanceFollowRedirects(true);
            connection.setDoInput(true); //output from server expected
            connection.setDoOutput(true);

            connection.setUseCaches(false);
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(7000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty( "Connection", "Keep-Alive" );
            connection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
            userCredentials = "transferuser:" + App.XMPP_URLS_PASSWORD;
            basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes(), Base64.DEFAULT).trim();
            connection.setRequestProperty("Authorization", basicAuth);
            DataOutputStream requestOutputStream = new DataOutputStream(connection.getOutputStream());
            // upload remaining bytes if file already on server
            if (appendStartIndex > 0 && allowAppending) {
                // Example: bufLen 1000 with 600 bytes on the server sends 400 bytes starting at
                // offset 600.
                requestOutputStream.write(mediaBuf.array(), appendStartIndex, bufLen - appendStartIndex);
            } else {
                requestOutputStream.write(mediaBuf.array(), 0, bufLen);
            }
            requestOutputStream.flush();
            requestOutputStream.close();
            // read response
            String responseInLine;
            DataInputStream responseInputStream = new DataInputStream(connection.getInputStream());
            // The body is drained and discarded; only the status code decides success.
            while((responseInLine = responseInputStream.readLine()) != null) {
            }
            responseInputStream.close();
            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                success = true;
            }
        } catch (IOException e) {
            writeXmppMsgToLogFile("sendMediaBufferToNOS id=" + mediaID + ", network err: " + e);
            // mSilent suppresses the user-visible error; the failure is still logged.
            if (!mSilent) {
                XMPPTransfer.ShowNetworkError(e);
            }
        }
        // Only calls with a noteIdent are remembered. These static fields hold a single failure,
        // so a later one overwrites an earlier one. Previews pass null and are never kept.
        if ((!success) && (noteIdent != null)) {
            writeXmppMsgToLogFile("sendMediaBufferToNOS id=" + mediaID + ", !success -> mCurrentMediaBufferNoteIdent=" + noteIdent + ", mCurrentMediaBufferMediaID=" + mediaID);
            // remember the media buffer that failed to reach the server
            mCurrentMediaBufferNoteIdent = noteIdent;
            mCurrentMediaBufferMediaID = mediaID;
            mCurrentMediaBuffer = mediaBuf;
        }
        writeXmppMsgToLogFile("sendMediaBufferToNOS id=" + mediaID + ",  return " + success);

        return success;
	}	
	
	@SuppressLint("TrulyRandom")
	private boolean sendPreviewToNOS(String mediaID, int mediaType, String destinationPhonenumber, DataAdapter.BotherMeNoteInfo noteInfo, String encryptPW) {
        writeXmppMsgToLogFile("sendPreviewToNOS(" + mediaID + ", " + mediaType + ", " + destinationPhonenumber + ");");

		java.nio.ByteBuffer previewBuf = null;

        // Only photo or video notes produce a preview; any other note returns false.
        if (noteInfo.hasPhoto() || noteInfo.hasVideo()) {
            DataAdapter localDb = new DataAdapter();
            String notePreviewImagePath = localDb.getDataPath() + File.separator + DataAdapter.getPreviewFileName(noteInfo.getId());
            File noteFile = new File(notePreviewImagePath);
            boolean fileExists = noteFile.exists();
            // A preview file is built only when none exists yet: a PNG from the photo, or a JPEG
            // thumbnail from the video file.
            if (!fileExists) {
                if (noteInfo.hasPhoto()) {
                    FileOutputStream out = null;
                    Bitmap preview = null;
                    String notePhotoImagePath = localDb.getDataPath() + File.separator
                            + DataAdapter.getPhotoFileName(noteInfo.getId());
                    preview = App.decodeFile(notePhotoImagePath, 96);
                    try {
                        out = localDb.openPreviewFileOutput(noteInfo.getId());
                        preview.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } catch (Exception e) {
                    } finally {
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e) {
                        }
                    }
                } else if (noteInfo.hasVideo()) {
                    // create preview-thumbnail
                    String noteVideoFilePath = localDb.getDataPath() + File.separator + DataAdapter.getPhotoFileName(noteInfo.getId());
                    File videoFile = new File(noteVideoFilePath);
                    fileExists = videoFile.exists();
                    if (fileExists) {
                        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(noteVideoFilePath, MediaStore.Video.Thumbnails.MINI_KIND);
                        try {
                            FileOutputStream fos = new FileOutputStream(noteFile);
                            thumb.setDensity(DisplayMetrics.DENSITY_HIGH);
                            thumb.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            fos.flush();
                            fos.close();                        
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Each pass lowers the value passed to App.decodeFile by 32: 96, 64, then 32. After
            // the third pass it reaches 0 and the loop stops, even if the result is still over 10
            // KB.
            int previewQuality = 96;

            Bitmap bitmap = null;
            ByteArrayOutputStream byteArrayBitmapStream = null;
            byte[] byteArray = null;
            // shrink the preview until it fits into 10 KB
            do {
                bitmap = App.decodeFile(localDb.getDataPath() + File.separator
                        + DataAdapter.getPreviewFileName(noteInfo.getId()), previewQuality);

                byteArrayBitmapStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayBitmapStream);

                byteArray = byteArrayBitmapStream.toByteArray();

                previewQuality -= 32;

            } while ((byteArray.length > 10 * 1024) && (previewQuality > 0));

            if (encryptPW != null) {
                try {
                    // A new random 16-byte salt and key are created only when nothing is cached or
                    // the password differs. If encryption throws, the preview is sent unencrypted.
                    if ((mEncryptNoteSalt == null) || (mEncryptNoteKey == null) || (mEncryptNotePW == null) || (!mEncryptNotePW.equals(encryptPW))) {
                        mEncryptNotePW = encryptPW;
                        // Use this to generate & store the salt:
                        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
                        mEncryptNoteSalt = random.generateSeed(16);
                        mEncryptNoteKey = XMPPTransfer.generateKey(mEncryptNotePW, mEncryptNoteSalt);
                    }
                    byte[] encryptedPreview = XMPPTransfer.encodeBuffer(mEncryptNoteKey, mEncryptNoteSalt, byteArray);
                    byteArray = encryptedPreview;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            byte [] encPWTestBuffer = "#ThisIsJustAStringToTestTheEncPW".getBytes();
            if (encryptPW != null) {
                try {
                    // This repeats the check above, so the test block normally uses the same key
                    // and salt as the preview.
                    if ((mEncryptNoteSalt == null) || (mEncryptNoteKey == null) || (mEncryptNotePW == null) || (!mEncryptNotePW.equals(encryptPW))) {
                        mEncryptNotePW = encryptPW;
                        // Use this to generate & store the salt:
                        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
                        mEncryptNoteSalt = random.generateSeed(16);
                        mEncryptNoteKey = XMPPTransfer.generateKey(mEncryptNotePW, mEncryptNoteSalt);
                    }
                    encPWTestBuffer = XMPPTransfer.encodeBuffer(mEncryptNoteKey, mEncryptNoteSalt, encPWTestBuffer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The buffer layout is preview bytes, then this marker, then the test block. The test
            // block is encrypted only when a password is given.
            byte [] stringTerminator = "#TiJaStTtEpW".getBytes();

            previewBuf = java.nio.ByteBuffer.allocate(byteArray.length + stringTerminator.length + encPWTestBuffer.length);
            previewBuf.put(byteArray);
            previewBuf.put(stringTerminator);
            previewBuf.put(encPWTestBuffer);
        }

		// The preview goes under mediaID + "_pre" as type 1. It has no noteIdent and appending is
		// off, so it is always uploaded whole and never remembered for retry.
		if (previewBuf != null)
			return sendMediaBufferToNOS(previewBuf, mediaID + "_pre", 1, destinationPhonenumber, null, false);
		else
			return false;

	}
}
