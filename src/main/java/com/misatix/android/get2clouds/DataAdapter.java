/*
 * Stores notes in an SQLite table and keeps each note's side files in one data directory: drawing,
 * photo, audio, sheet, result, preview and numbered memoji images. It also converts notes to and
 * from a line-based key=value text form. BotherMeNoteInfo holds one note's values, packs sheet
 * type and hue into one column value, and reads its content flags from bits of type. DataAdapter
 * picks the data directory in reInit, which may switch to an SD card found by scanning the mount
 * table in a static initializer. Callers must call open before any query or write and close
 * afterwards, because the constructor opens and closes the database only to create or upgrade the
 * schema.
 */
package com.misatix.android.get2clouds;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class DataAdapter
{
	/**
	 * Mutable holder for one note. DataAdapter's insert and update methods read its public fields
	 * directly, and the same values travel as text through WriteToX and ReadFromX.
	 */
	public static class BotherMeNoteInfo
	{
		/**
		 * Row _id in the table, which createBotherMeNote sets after a successful insert. The short
		 * constructors leave it 0, and ReadFromX sets it to -1, so a note read from text is not
		 * linked to any row.
		 */
		public long id;
		/**
		 * Bit set of content flags tested by the methods below, e.g. hasDrawing tests 1, hasPhoto
		 * 2, hasAudio 4, hasVideo 8, hasScaledPhoto 0x10 and hasAttachment 0x2000.
		 */
		public int type;
		public String text;
		/**
		 * Holds the low 9 bits (0 to 511) of the stored color column; sheetType holds the bits
		 * above them.
		 */
		public int hueValue;
		public int sheetType;
		public boolean hasSolidColor;
		public int targetSaturation;
		/**
		 * 0xff000000 is the default here: WriteToX omits it and ReadFromX restores it.
		 */
		public int paintColor;
		public int fontType;
		public int fontSize;
		public int fontAlign;
		public long creationTime;
		public long expirationTime;
		public long autoDeleteTime;
		public long receiveTime;
		public long sentTime;
		public int alarmType;
		public long alarmTime;
		public String alarmSound;
		public long alarmEventId;
		public int snoozeInterval;
		public int bugMeMode;
		public String msgFrom;
		public String msgTo;
		public String msgGroup;
		public String msgSenderJid;
		public String msgSenderName;
		public String fontPath;
		public int sendState;
		/**
		 * When null is passed to the full constructor, a new value is generated as an MD5 of the
		 * phone number, the current time and a random number.
		 */
		public String ident;
		public int photoCenterX;
		public int photoCenterY;
		public float photoScale;
		public int photoAngle;
		public boolean selfieCheck;
		public float rating;
		public String localPath;
		public String imgId;

		public BotherMeNoteInfo()
		{
		}

		/**
		 * Builds a new note with default styling: no text, hue 0, saturation 130, paint color
		 * 0xff000000, font size 30, align 1, and zero for every time except the two given. ident
		 * is null, so the full constructor generates one. Font type and font path are then
		 * replaced from the default shared preferences; a missing font type falls back to 1 when
		 * sheetType is above 0 and to 0 otherwise.
		 */
		public BotherMeNoteInfo(int type, long creationTime, long expirationTime, int sheetType)
		{
			// sheetType is shifted into the packed form the full constructor expects, with hue
			// bits 0; e.g. sheetType 2 passes 1024, which unpacks to sheetType 2 and hueValue 0.
			this(0, type, null, sheetType << 9, false, 130, 0xff000000, 0, 30, 1, null, creationTime, expirationTime, 0, 0, 0, 0, 0, null, 0, 0, 0, null, null, null, null,
					null, 0, null, 0, 0, 1.0f, 0, false, -1.0f, null,
					null);
			SharedPreferences Settings = PreferenceManager.getDefaultSharedPreferences(App.getContext());
			fontType = Settings.getInt("defaultFontType", (sheetType > 0) ? 1 : 0);
			fontPath = Settings.getString("defaultFontPath", null);
		}
		
		/**
		 * Same defaults as the four-argument constructor, but keeps the given ident instead of
		 * generating one.
		 */
		public BotherMeNoteInfo(int type, long creationTime, long expirationTime, int sheetType, String ident)
		{
			this(0, type, null, sheetType << 9, false, 130, 0xff000000, 0, 30, 1, null, creationTime, expirationTime, 0, 0, 0, 0, 0, null, 0, 0, 0, null, null, null, null,
					null, 0, ident, 0, 0, 1.0f, 0, false, -1.0f, null,
					null);
			SharedPreferences Settings = PreferenceManager.getDefaultSharedPreferences(App.getContext());
			fontType = Settings.getInt("defaultFontType", (sheetType > 0) ? 1 : 0);
			fontPath = Settings.getString("defaultFontPath", null);
		}
		
		/**
		 * Used by createBotherMeNoteInfoFromCursor with column values in table order;
		 * sheetTypeAndHueValue is the packed value of the color column.
		 */
		public BotherMeNoteInfo(long id, int type, String text, int sheetTypeAndHueValue, boolean hasSolidColor, int targetSaturation, int paintColor, int fontType, int fontSize, int fontAlign, String fontPath,
				long creationTime,
				long expirationTime, long autoDeletionTime, long receiveTime, long sentTime, int alarmType, long alarmTime, String alarmSound, long alarmEventId, int snoozeInterval, int bugMeMode, String msgFrom, String msgTo, String msgGroup, String msgSenderJid,
				String msgSenderName, int sendState, String ident, int photoCenterX, int photoCenterY, float photoScale, int photoAngle, boolean selfieCheck, float rating,
				String localPath,
				String imgId)
		{
			this.id = id;
			this.type = type;
			this.text = text;

			// Unpacks the color value, the inverse of (sheetType << 9) | hueValue used when rows
			// are written; e.g. 1666 gives hueValue 1666 & 511 = 130 and sheetType 1666 >> 9 = 3.
			this.hueValue = sheetTypeAndHueValue & 0x1ff;
			this.sheetType = sheetTypeAndHueValue >> 9;
			this.hasSolidColor = hasSolidColor;
			this.targetSaturation = targetSaturation;
			this.paintColor = paintColor;
			this.fontType = fontType;
			this.fontSize = fontSize;
			this.fontAlign = fontAlign;
			this.creationTime = creationTime;
			this.expirationTime = expirationTime;
			this.autoDeleteTime = autoDeletionTime;
			this.receiveTime = receiveTime;
			this.sentTime = sentTime;
			this.alarmType = alarmType;
			this.alarmTime = alarmTime;
			this.alarmSound = alarmSound;
			this.alarmEventId = alarmEventId;
			this.snoozeInterval = snoozeInterval;
			this.bugMeMode = bugMeMode;
			this.msgFrom = msgFrom;
			this.msgTo = msgTo;
			this.msgGroup = msgGroup;
			this.msgSenderJid = msgSenderJid;
			this.msgSenderName = msgSenderName;
			this.fontPath = fontPath;
			this.sendState = sendState;
			// A null ident is replaced here, so every object built through this constructor has
			// one, including rows whose ident column is NULL. For such a row each fetch produces a
			// different new value, which is stored only if the note is later updated.
			if (ident == null)
			{
				TelephonyManager tManager = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
				Random rand = new Random();
				ident = FileTransferActivity.md5((String.valueOf(XMPPPhonenumber.ReadPhonenumber()) + System.currentTimeMillis() + rand.nextInt(100000)).getBytes());
			}
			this.ident = ident;
			this.photoCenterX = photoCenterX;
			this.photoCenterY = photoCenterY;
			this.photoScale = photoScale;
			this.photoAngle = photoAngle;
			this.selfieCheck = selfieCheck;
			this.rating = rating;
			this.localPath = localPath;
			this.imgId = imgId;
		}

		/**
		 * Byte form of WriteToX. Keys, decimal numbers and URL-encoded strings are all ASCII, so
		 * the platform charset used by getBytes does not change the result.
		 */
		public final byte[] WriteToBuffer()
		{
			return WriteToX().getBytes();
		}

		/**
		 * Inverse of WriteToBuffer: decodes the bytes with the platform charset and parses them
		 * through ReadFromX.
		 */
		public void ReadFromBuffer(byte[] data)
		{
			ReadFromX(new String(data));
		}

		/**
		 * Most fields are written only when they differ from the default that ReadFromX supplies
		 * for a missing key, so the two methods must keep the same defaults. solidColor,
		 * targetSaturation, creationTime, expirationTime and appVersion are always written. id,
		 * receiveTime, alarmSound, alarmEventId, fontPath, localPath and imgId are not included.
		 */
		public final String WriteToX()
		{
			ValueMap m = new ValueMap();
			if (type != 0)
				m.addInt("type", type);
			if (sheetType != 0)
				m.addInt("sheetType", sheetType);
			if (hueValue != 0)
				m.addInt("hueValue", hueValue);
			// Written as 1 or 0 every time; ReadFromX treats any value other than 1 as false.
			m.addInt("solidColor", hasSolidColor ? 1 : 0);
			m.addInt("targetSaturation", targetSaturation);
			if (paintColor != 0xff000000)
				m.addInt("paintColor", paintColor);
			if (fontType != 0)
				m.addInt("fontType", fontType);
			if (fontSize != 30)
				m.addInt("fontSize", fontSize);
			if (fontAlign != 1)
				m.addInt("fontAlign", fontAlign);
			m.addLong("creationTime", creationTime);
			m.addLong("expirationTime", expirationTime);
			if (autoDeleteTime != 0)
				m.addLong("autoDeleteTime", autoDeleteTime);
			if (sentTime != 0)
				m.addLong("sentTime", sentTime);
			if (alarmType != 0)
				m.addInt("alarmType", alarmType);
			if (alarmTime != 0)
				m.addLong("alarmTime", alarmTime);
			if (snoozeInterval != 0)
				m.addInt("snoozeInterval", snoozeInterval);
			if (bugMeMode != 0)
				m.addInt("bugMeMode", bugMeMode);

			if (sendState != 0)
				m.addInt("sendState", sendState);

			// Strings are URL-encoded so that a line break or '=' inside them cannot split a line
			// or separate a key from its value in ValueMap. '+' for a space is replaced by %20,
			// which URLDecoder also turns back into a space; e.g. "a=b c" becomes "a%3Db%20c".
			// Null and empty strings are left out and come back as null.
			if (text != null && text.length() > 0)
				try
				{
					String encodedText = URLEncoder.encode(text, "UTF-8").replace("+", "%20");
					m.addString("text", encodedText);
				}
				catch (UnsupportedEncodingException e)
				{
				}

			if (msgFrom != null && msgFrom.length() > 0)
				try
				{
					String encodedMsgFrom = URLEncoder.encode(msgFrom, "UTF-8").replace("+", "%20");
					m.addString("msgFrom", encodedMsgFrom);
				}
				catch (UnsupportedEncodingException e)
				{
				}

			if (msgTo != null && msgTo.length() > 0)
				try
				{
					String encodedMsgTo = URLEncoder.encode(msgTo, "UTF-8").replace("+", "%20");
					m.addString("msgTo", encodedMsgTo);
				}
				catch (UnsupportedEncodingException e)
				{
				}

			if (msgGroup != null && msgGroup.length() > 0)
				try
				{
					String encodedMsgGroup = URLEncoder.encode(msgGroup, "UTF-8").replace("+", "%20");
					m.addString("msgGroup", encodedMsgGroup);
				}
				catch (UnsupportedEncodingException e)
				{
				}

			if (msgSenderJid != null && msgSenderJid.length() > 0)
				try
				{
					String encodedMsgSenderJid = URLEncoder.encode(msgSenderJid, "UTF-8").replace("+", "%20");
					m.addString("msgSenderJid", encodedMsgSenderJid);
				}
				catch (UnsupportedEncodingException e)
				{
				}

			if (msgSenderName != null && msgSenderName.length() > 0)
				try
				{
					String encodedMsgSenderName = URLEncoder.encode(msgSenderName, "UTF-8").replace("+", "%20");
					m.addString("msgSenderName", encodedMsgSenderName);
				}
				catch (UnsupportedEncodingException e)
				{
				}

			if (ident != null && ident.length() > 0)
				try
				{
					String encodedIdent = URLEncoder.encode(ident, "UTF-8").replace("+", "%20");
					m.addString("ident", encodedIdent);
				}
				catch (UnsupportedEncodingException e)
				{
				}

			if (photoCenterX != 0)
				m.addInt("photoCenterX", photoCenterX);
			if (photoCenterY != 0)
				m.addInt("photoCenterY", photoCenterY);
			if (photoScale != 1.0f)
				m.addFloat("photoScale", photoScale);
			if (photoAngle != 0)
				m.addInt("photoAngle", photoAngle);
			// Only true is written, as 1.
			if (selfieCheck != false)
				m.addInt("selfieCheck", selfieCheck ? 1 : 0);
			if (rating != -1.0f)
				m.addFloat("rating", rating);

			// ReadFromX does not read this key back.
			m.addInt("appVersion", App.mVersionCode);

			return m.writeString();
		}

		/**
		 * Replaces the note's fields with values parsed from WriteToX text, falling back to the
		 * same defaults WriteToX omits. id becomes -1. receiveTime, alarmSound, fontPath,
		 * localPath and imgId keep their current values, because the text carries none of them.
		 */
		public void ReadFromX(String data)
		{
			ValueMap m = new ValueMap(data);
			id = -1;
			type = m.getInt("type", 0);
			sheetType = m.getInt("sheetType", 0);
			hueValue = m.getInt("hueValue", 0);
			hasSolidColor = m.getInt("solidColor", 0) == 1;
			// Without a stored value, the default depends on solidColor: 224 for a solid-color
			// note, 130 otherwise.
			targetSaturation = m.getInt("targetSaturation", hasSolidColor ? 224 : 130);
			paintColor = m.getInt("paintColor", 0xff000000);
			fontType = m.getInt("fontType", 0);
			fontSize = m.getInt("fontSize", 30);
			fontAlign = m.getInt("fontAlign", 1);
			creationTime = m.getLong("creationTime", 0);
			expirationTime = m.getLong("expirationTime", 0);
			autoDeleteTime = m.getLong("autoDeleteTime", 0);
			sentTime = m.getLong("sentTime", 0);
			alarmType = m.getInt("alarmType", 0);
			alarmTime = m.getLong("alarmTime", 0);
			alarmEventId = 0; // the event link is not taken over from the serialized data
			snoozeInterval = m.getInt("snoozeInterval", 0);
			bugMeMode = m.getInt("bugMeMode", 0);

			sendState = m.getInt("sendState", 0);

			// A missing key yields null and skips decoding; a present value is decoded from the
			// %-escaped form WriteToX writes.
			text = m.getString("text", null);
			if (text != null)
				try
				{
					String decodedText = URLDecoder.decode(text, "UTF-8");
					text = decodedText;
				}
				catch (UnsupportedEncodingException e)
				{
				}

			msgFrom = m.getString("msgFrom", null);
			if (msgFrom != null)
				try
				{
					String decodedMsgFrom = URLDecoder.decode(msgFrom, "UTF-8");
					msgFrom = decodedMsgFrom;
				}
				catch (UnsupportedEncodingException e)
				{
				}

			msgTo = m.getString("msgTo", null);
			if (msgTo != null)
				try
				{
					String decodedMsgTo = URLDecoder.decode(msgTo, "UTF-8");
					msgTo = decodedMsgTo;
				}
				catch (UnsupportedEncodingException e)
				{
				}

			msgGroup = m.getString("msgGroup", null);
			if (msgGroup != null)
				try
				{
					String decodedMsgGroup = URLDecoder.decode(msgGroup, "UTF-8");
					msgGroup = decodedMsgGroup;
				}
				catch (UnsupportedEncodingException e)
				{
				}

			msgSenderJid = m.getString("msgSenderJid", null);
			if (msgSenderJid != null)
				try
				{
					String decodedMsgSenderJid = URLDecoder.decode(msgSenderJid, "UTF-8");
					msgSenderJid = decodedMsgSenderJid;
				}
				catch (UnsupportedEncodingException e)
				{
				}

			msgSenderName = m.getString("msgSenderName", null);
			if (msgSenderName != null)
				try
				{
					String decodedMsgSenderName = URLDecoder.decode(msgSenderName, "UTF-8");
					msgSenderName = decodedMsgSenderName;
				}
				catch (UnsupportedEncodingException e)
				{
				}

			ident = m.getString("ident", null);
			if (ident != null)
				try
				{
					String decodedIdent = URLDecoder.decode(ident, "UTF-8");
					ident = decodedIdent;
				}
				catch (UnsupportedEncodingException e)
				{
				}

			photoCenterX = m.getInt("photoCenterX", 0);
			photoCenterY = m.getInt("photoCenterY", 0);
			photoScale = m.getFloat("photoScale", 1);
			photoAngle = m.getInt("photoAngle", 0);
			// Any stored integer other than 1 reads as false.
			selfieCheck = m.getInt("selfieCheck", 0) == 1 ? true : false;
			rating = m.getFloat("rating", -1);
		}

		/**
		 * HashMap of string keys to string values with a text form of one "key=value\n" line per
		 * entry. Line order follows HashMap iteration and does not matter to the parser.
		 */
		@SuppressWarnings("serial")
		public class ValueMap extends HashMap<String, String>
		{
			public ValueMap()
			{
				super();
			}

			/**
			 * Parses writeString output: each line is split at '=' and its first two pieces become
			 * key and value. Values from WriteToX contain no '=' because strings are URL-encoded.
			 * The trailing newline adds no empty entry, since split drops trailing empty strings.
			 */
			public ValueMap(String data)
			{
				final String[] parts = data.split("\n");
				for (String part : parts)
				{
					String[] vals = part.split("=");
					super.put(vals[0], vals[1]);
				}
			}

			public final String writeString()
			{
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<String, String> el : entrySet())
				{
					sb.append(el.getKey());
					sb.append("=");
					sb.append(el.getValue());
					sb.append("\n");
				}
				return sb.toString();
			}

			/**
			 * Returns defaultValue only when the key is missing. A present non-numeric value makes
			 * the parse throw NumberFormatException to the caller, and getInt and getFloat behave
			 * the same way.
			 */
			public long getLong(String name, long defaultValue)
			{
				String strValue = super.get(name);
				if (strValue == null)
					return defaultValue;
				else
					return Long.parseLong(strValue);
			}

			public int getInt(String name, int defaultValue)
			{
				String strValue = super.get(name);
				if (strValue == null)
					return defaultValue;
				else
					return Integer.parseInt(strValue);
			}

			/**
			 * The int default is widened to float; ReadFromX passes 1 for photoScale and -1 for
			 * rating.
			 */
			public float getFloat(String name, int defaultValue)
			{
				String strValue = super.get(name);
				if (strValue == null)
					return defaultValue;
				else
					return Float.parseFloat(strValue);
			}

			public String getString(String name, String defaultValue)
			{
				String strValue = super.get(name);
				if (strValue == null)
					return defaultValue;
				else
					return strValue;
			}

			/**
			 * Numbers are stored as decimal strings; e.g. the int 0xff000000 becomes "-16777216",
			 * which getInt parses back to the same bits.
			 */
			public void addLong(String name, long value)
			{
				super.put(name, "" + value);
			}

			public void addInt(String name, int value)
			{
				super.put(name, "" + value);
			}

			public void addFloat(String name, float value)
			{
				super.put(name, "" + value);
			}

			public void addString(String name, String value)
			{
				super.put(name, value);
			}
		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public boolean hasDrawing()
		{
			return (type & 1) > 0;
		}

		public boolean hasPhoto()
		{
			return (type & 2) > 0;
		}

		public boolean hasAudio()
		{
			return (type & 4) > 0;
		}

		public boolean hasVideo()
		{
			return (type & 8) > 0;
		}

		public boolean hasEvent()
		{
			return (type & 0x80) > 0;
		}

		public boolean isVideoChat()
		{
			return (type & 0x100) > 0;
		}

		public boolean isFileTransfer()
		{
			return (type & 0x200) > 0;
		}

		public boolean hasCompleteFiles()
		{
			// True in three cases: the attachment bit 0x2000 is clear and App.mVersionCode is
			// below 1843; bit 0x800 is set; or App.mVersionCode is below 1831. With version 1850,
			// for example, the result depends only on bit 0x800.
			return ((type & 0x2000) == 0 && App.mVersionCode < 1843) ? true : (type & 0x800) > 0 || App.mVersionCode < 1831;
		}

		public boolean isShareCloud()
		{
			return (type & 0x400) > 0;
		}

		public boolean isFileOffer()
		{
			return (type & 0x4000) > 0;
		}

		public boolean isFileOrder()
		{
			return (type & 0x8000) > 0;
		}

		public boolean isPayment()
		{
			return (type & 0x10000) > 0;
		}

		public boolean isPaymentConfirm()
		{
			return (type & 0x40000) > 0;
		}
		
		public boolean isEncryptedWithOwnPW()
		{
			return (type & 0x20000) > 0; 
		}
		
		public boolean hasLocation()
		{
			return (type & 0x80000) > 0; 
		}
		
		public boolean isServiceRequest()
		{
			return (type & 0x100000) > 0; 
		}
		
		public boolean isServiceResponse()
		{
			return (type & 0x200000) > 0; 
		}
		
		public boolean isInternal()
		{
			return (type & 0x400000) > 0; 
		}
		
		public void setHasDrawing(boolean hasIt)
		{
			// Clears bit 1 first, so the flag matches hasIt either way.
			type &= ~1;
			if (hasIt)
				type |= 1;
		}

		public void setHasPhoto(boolean hasIt, int flags)
		{
			// Clears the photo bit 2 and bits 0x10, 0x20 and 0x40 whether or not a photo is set,
			// so a previous scaling flag is dropped; bit 0x800 keeps its state. With hasIt, bits
			// 2, 0x10 and 0x800 are set together with the caller's flags, so hasScaledPhoto
			// becomes true. E.g. flags 0x20 adds 0x832.
			type &= (~2 & ~0x10 & ~0x20 & ~0x40);
			if (hasIt)
				type |= 0x812 | flags; // 0x800 = completeFiles flag
		}

		public void setHasVideo(boolean hasIt)
		{
			// Only bit 8 is cleared, so a 0x800 bit set together with a video stays when the video
			// is removed.
			type &= ~8;
			if (hasIt)
				type |= 0x808; // 0x800 = completeFiles flag
		}

		/**
		 * Sets the bit hasScaledPhoto tests and stores the transform. setPhotoNoScaling clears the
		 * bit but leaves these four fields unchanged, and they are still written.
		 */
		public void setPhotoScaling(int centerX, int centerY, float scale, int angle)
		{
			type |= 0x10;
			photoCenterX = centerX;
			photoCenterY = centerY;
			photoScale = scale;
			photoAngle = angle;
		}

		public void setPhotoNoScaling()
		{
			type &= ~0x10;
		}

		public boolean hasScaledPhoto()
		{
			return ((type & 0x10) != 0);
		}

		public boolean hasAttachment()
		{
			return ((type & 0x2000) != 0);
		}

		public int getPhotoCenterX()
		{
			return photoCenterX;
		}

		public int getPhotoCenterY()
		{
			return photoCenterY;
		}

		public float getPhotoScale()
		{
			return photoScale;
		}

		public int getPhotoAngle()
		{
			return photoAngle;
		}

		public void setText(String text)
		{
			this.text = text;
		}

		/**
		 * Never returns null; a missing text reads as "".
		 */
		public String getText()
		{
			return (this.text == null) ? "" : this.text;
		}

		public void setHueValue(int hueValue)
		{
			this.hueValue = hueValue;
		}

		public int getHueValue()
		{
			return hueValue;
		}

		/**
		 * Also replaces hueValue with TemplateManager's hue for the sheet type, so a different hue
		 * must be set with setHueValue afterwards.
		 */
		public void setSheetType(int sheetType)
		{
			this.sheetType = sheetType;
			hueValue = TemplateManager.getHueValue(sheetType);
		}

		public int getSheetType()
		{
			return sheetType;
		}

		public void setPaintColor(int paintColor)
		{
			this.paintColor = paintColor;
		}

		public int getPaintColor()
		{
			return paintColor;
		}

		public void setFontType(int fontType)
		{
			this.fontType = fontType;
		}

		public int getFontType()
		{
			return fontType;
		}

		public void setFontSize(int fontSize)
		{
			this.fontSize = fontSize;
		}

		public int getFontSize()
		{
			return fontSize;
		}

		public void setFontAlign(int fontAlign)
		{
			this.fontAlign = fontAlign;
		}

		public int getFontAlign()
		{
			return fontAlign;
		}

		public void setCreationTime(long time)
		{
			creationTime = time;
		}

		public long getCreationTime()
		{
			return creationTime;
		}

		public void setExpirationTime(long time)
		{
			expirationTime = time;
		}

		public long getExpirationTime()
		{
			return expirationTime;
		}

		/**
		 * Counts days on a 7-day scale that ends at expirationTime, using local time shifted by
		 * App.mDiffNosServerTimeVsLocalTime seconds. E.g. for a note expiring 7 days after
		 * creation, checked 2 days after creation, now minus expiration is -5 days and the result
		 * is -5 + 7 = 2. The result is clamped to 0..7, and a note without an expiration time
		 * gives 0.
		 */
		public float getAgeInDays()
		{
			if (expirationTime != 0)
			{
				// The offset is in seconds, so it is multiplied by 1000; dividing by the float
				// 86,400,000 (milliseconds per day) keeps fractional days.
				float days = (App.mDiffNosServerTimeVsLocalTime * 1000L + System.currentTimeMillis() - expirationTime) / (1000 * 60 * 60 * 24f) + 7f;
				if (days > 7f)
					days = 7f;
				if (days < 0f)
					days = 0f;
				return days;
			}
			return 0f;
		}

		public int getAlarmType()
		{
			return alarmType;
		}

		public long getAlarmTime()
		{
			return alarmTime;
		}

		public String getAlarmSound()
		{
			return alarmSound;
		}

		public boolean hasSolidColor()
		{
			return hasSolidColor;
		}

		public void setSolidColor(boolean hasSolid)
		{
			hasSolidColor = hasSolid;
		}

		public int getTargetSaturation()
		{
			return targetSaturation;
		}

		public void setTargetSaturation(int targetSaturation)
		{
			this.targetSaturation = targetSaturation;
		}

		public int getBugMeMode()
		{
			return bugMeMode;
		}

		public void setBugMeMode(int bugMeMode)
		{
			this.bugMeMode = bugMeMode;
		}

		public String getMsgFrom()
		{
			return msgFrom;
		}

		public void setMsgFrom(String msgFrom)
		{
			this.msgFrom = msgFrom;
		}

		public String getMsgTo()
		{
			return msgTo;
		}

		public void setMsgTo(String msgTo)
		{
			this.msgTo = msgTo;
		}

		public String getMsgGroup()
		{
			return msgGroup;
		}

		public void setMsgGroup(String msgGroup)
		{
			this.msgGroup = msgGroup;
		}

		/**
		 * Returns the part before the first '#'; e.g. "abc#xyz" gives "abc". A null or empty
		 * value, or one starting with '#', is returned unchanged.
		 */
		public String getMsgSenderJid()
		{
			if (msgSenderJid == null || msgSenderJid.isEmpty())
			{
				return msgSenderJid;
			}

			String[] parts = msgSenderJid.split("#");
			if (parts.length > 0 && parts[0] != null && !parts[0].isEmpty())
			{
				return parts[0];
			}
			return msgSenderJid;
		}

		public void setMsgSenderJid(String msgSenderJid)
		{
			this.msgSenderJid = msgSenderJid;
		}

		/**
		 * Names starting with "00" are passed through App.XMPPGlobals.getPhoneNrToShow, and its
		 * result is returned instead of the stored value.
		 */
		public String getMsgSenderName()
		{
			if (msgSenderName != null && msgSenderName.startsWith("00"))
			{
				return App.XMPPGlobals.getPhoneNrToShow(msgSenderName);
			}
			return msgSenderName;
		}

		public void setMsgSenderName(String msgSenderName)
		{
			this.msgSenderName = msgSenderName;
		}

		public String getFontPath()
		{
			return fontPath;
		}

		public void setFontPath(String fontPath)
		{
			this.fontPath = fontPath;
		}

		public void setAutoDeleteTime(long time)
		{
			autoDeleteTime = time;
		}

		public long getAutoDeleteTime()
		{
			return autoDeleteTime;
		}

		public void setReceiveTime(long time)
		{
			receiveTime = time;
		}

		public long getReceiveTime()
		{
			return receiveTime;
		}

		public void setSentTime(long time)
		{
			sentTime = time;
		}

		public long getSentTime()
		{
			return sentTime;
		}

		/**
		 * State 4 restarts the note's lifetime: creationTime and sentTime become the
		 * server-corrected current time, and expirationTime is set 7 days (604,800,000 ms) later.
		 * Any other state only stores the number.
		 */
		public void setSendState(int sendState)
		{
			this.sendState = sendState;
			if (sendState == 4)
			{
				creationTime = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
				expirationTime = creationTime + 7 * (1000 * 60 * 60 * 24);
				sentTime = creationTime;
			}
		}

		public int getSendState()
		{
			return sendState;
		}

		public String getIdent()
		{
			return ident;
		}

		public void setSelfieCheck(boolean selfieCheck)
		{
			this.selfieCheck = selfieCheck;
		}

		public boolean hasSelfieCheckSet()
		{
			return selfieCheck;
		}

		public void setRating(float rating)
		{
			this.rating = rating;
		}
	}

	/**
	 * Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade with the old and new numbers,
	 * so a new column needs a step there as well as in onCreate.
	 */
	private static final String DATABASE_NAME = "data.db";
	private static final int DATABASE_VERSION = 25;

	/**
	 * Mount paths found by ParseMountPoints and shared by all instances; each stays null when no
	 * matching mount was found.
	 */
	public static String externalSdcard;
	public static String internalSdcard;

	/**
	 * Table used by every query. It is not final, and open compares it with "allnotes" to decide
	 * how a failed open is handled.
	 */
	public String DB_TABLE = "bothermenotes";
	/**
	 * A new helper and connection are made on each open; db is usable only between open and close.
	 */
	public DatabaseHelper dbHelper;
	public SQLiteDatabase db;

	/**
	 * Set by reInit from the "storeDataOnSD" preference and may be reset to false there. When
	 * true, sdPath is the directory getDataPath and openFileOutput use.
	 */
	public boolean storeOnSD = false;
	public String sdPath;

	/**
	 * Scans the mounts once when the class loads, so the static card paths are known before the
	 * first reInit.
	 */
	static
	{
		ParseMountPoints();
	}

	/**
	 * Opens data.db through a DatabaseContext built from the context and this adapter rather than
	 * through the plain context. The schema it creates and upgrades uses the enclosing adapter's
	 * DB_TABLE.
	 */
	public class DatabaseHelper extends SQLiteOpenHelper
	{
		public DatabaseHelper(final Context context, DataAdapter dataAdapter)
		{
			super(new DatabaseContext(context, dataAdapter), DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Creates the full version-25 schema in one statement. "color" holds sheetType << 9 |
		 * hueValue, and the NOT NULL columns need a value on every insert, which
		 * createBotherMeNote supplies.
		 */
		@Override
		public void onCreate(final SQLiteDatabase db)
		{
			db.execSQL("create table " + DB_TABLE + " (_id integer primary key autoincrement, " + "type integer not null, " + "text text, " + "color integer not null, " + "hasSolidColor short not null,"
					+ "targetSaturation integer not null, "
					+ "paintColor integer not null, " + "fontType integer not null, " + "fontSize integer not null, " + "fontAlign integer not null, " + "fontPath text, "
					+ "creationTime integer not null,"
					+ "expirationTime integer not null," + "autoDeleteTime integer not null," + "receiveTime integer not null," + "sentTime integer not null," + "alarmType integer not null,"
					+ "alarmTime integer not null," + "alarmSound text," + "alarmEventId integer not null," + "snoozeInterval integer not null," + "bugMeMode short not null," + "msgFrom text," + "msgTo text,"
					+ "msgGroup text," + "msgSenderJid text," + "msgSenderName text," + "sendState integer not null," + "ident text," + "photoCenterX integer not null," + "photoCenterY integer not null,"
					+ "photoScale real not null," + "photoAngle integer not null," + "selfieCheck integer not null," + "rating real not null, " + "localPath text, " + "imgId text)");
		}

		/**
		 * Each step runs when oldVersion is at or below its start and newVersion reaches its
		 * target, so an upgrade from any older version applies every later ALTER in order. E.g.
		 * going from 20 to 25 adds selfieCheck, rating, targetSaturation, localPath and imgId. The
		 * paintColor default 4278190080 is 0xff000000 read as unsigned, which getInt returns as
		 * the int 0xff000000.
		 */
		@Override
		public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// SQLite supported data types are: INTEGER (every integer) REAL (floating points) TEXT (strings) BLOB (binary objects) and NULL
			if (oldVersion == 1 && newVersion >= 2)
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN paintColor INTEGER DEFAULT 4278190080");
			if (oldVersion <= 2 && newVersion >= 3)
			{
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN fontType INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN fontSize INTEGER DEFAULT 30");
			}
			if (oldVersion <= 3 && newVersion >= 4)
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN fontAlign INTEGER DEFAULT 1");
			if (oldVersion <= 4 && newVersion >= 5)
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN alarmTime INTEGER DEFAULT 0");
			if (oldVersion <= 5 && newVersion >= 6)
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN alarmType INTEGER DEFAULT 0");
			if (oldVersion <= 6 && newVersion >= 7)
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN alarmSound TEXT");
			if (oldVersion <= 7 && newVersion >= 8) // Android SQLite does not support booleans
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN hasSolidColor SHORT DEFAULT 0");
			if (oldVersion <= 8 && newVersion >= 9)
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN bugMeMode SHORT DEFAULT 0");
			if (oldVersion <= 9 && newVersion >= 10)
			{
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN msgFrom TEXT");
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN msgTo TEXT");
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN msgGroup TEXT");
			}
			if (oldVersion <= 10 && newVersion >= 11)
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN fontPath TEXT");
			if (oldVersion <= 11 && newVersion >= 12) // event connection
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN alarmEventId INTEGER DEFAULT 0");
			// Rows from before this version get 10, while the note constructors in this file give
			// 0.
			if (oldVersion <= 12 && newVersion >= 13) // snoozeInterval
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN snoozeInterval INTEGER DEFAULT 10");
			if (oldVersion <= 13 && newVersion >= 14) // autoDeleteTime, receiveTime
			{
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN autoDeleteTime INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN receiveTime INTEGER DEFAULT 0");
			}
			if (oldVersion <= 14 && newVersion >= 15) // sentTime
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN sentTime INTEGER DEFAULT 0");
			if (oldVersion <= 15 && newVersion >= 16) // sendState
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN sendState INTEGER DEFAULT 0");
			if (oldVersion <= 16 && newVersion >= 17) // ident
			{
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN ident TEXT");
			}
			if (oldVersion <= 17 && newVersion >= 18) // photo scaling parameters
			{
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN photoCenterX INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN photoCenterY INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN photoScale REAL DEFAULT 1");
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN photoAngle INTEGER DEFAULT 0");
			}
			if (oldVersion <= 18 && newVersion >= 19)
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN msgSenderJid TEXT");
			if (oldVersion <= 19 && newVersion >= 20)
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN msgSenderName TEXT");
			if (oldVersion <= 20 && newVersion >= 21) // selfie check
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN selfieCheck INTEGER DEFAULT 0");
			if (oldVersion <= 21 && newVersion >= 22) // rating
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN rating REAL DEFAULT -1");
			// Existing rows receive 130, the same value the short constructors use.
			if (oldVersion <= 22 && newVersion >= 23) // targetSaturation
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN targetSaturation INTEGER DEFAULT 130");
			if (oldVersion <= 23 && newVersion >= 24) // localPath
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN localPath TEXT");
			if (oldVersion <= 24 && newVersion >= 25) // imgId
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN imgId TEXT");
		}

		public void onConfigure(SQLiteDatabase db)
		{
			super.onConfigure(db);

			Cursor cursor = db.rawQuery("PRAGMA busy_timeout = 5000", null);
			if (cursor != null)
			{
				cursor.moveToFirst();
				cursor.close();
			}
			db.enableWriteAheadLogging();
		}
	}

	/**
	 * Only chooses the storage location and lets the helper create or upgrade the schema. The
	 * database is closed again when the constructor returns, so callers must call open before use.
	 */
	public DataAdapter()
	{
		reInit();
	}

	/**
	 * Fills externalSdcard and internalSdcard from the mount table, reading the "mount" output
	 * first and /proc/mounts only if that gave nothing. Only lines naming vfat, exfat, sdcardfs,
	 * fuse or esdfs are considered. The first line passing the card tests becomes externalSdcard,
	 * and the first other matching line becomes internalSdcard. Values already set are kept, since
	 * both assignments require null.
	 */
	public static void ParseMountPoints()
	{
		String state = Environment.getExternalStorageState();

		String AllMountPoints = "";
		try
		{
			// An error is printed and leaves AllMountPoints empty, which triggers the /proc/mounts
			// fallback below.
			Process process1 = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
			process1.waitFor();
			InputStream in = process1.getInputStream();
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) >= 0)
			{
				String str = new String(buffer, 0, read);
				AllMountPoints += str;
			}
			in.close();
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		if (AllMountPoints.length() == 0)
		{
			try
			{
				Process process = new ProcessBuilder("cat", "/proc/mounts").redirectErrorStream(true).start();
				process.waitFor();
				InputStream in = process.getInputStream();
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) >= 0)
				{
					String str = new String(buffer, 0, read);
					AllMountPoints += str;
				}
				in.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		String[] allLines = AllMountPoints.split("\n");
		for (String line : allLines)
		{
			if (!line.contains("vfat") && !line.contains("exfat") && !line.contains("sdcardfs") && !line.contains("fuse") && !line.contains("esdfs"))
				continue;

			// Two layouts are handled. In "device on /mount type fstype (options)" from mount, the
			// path is field 2 and the type is field 4. In "device /mount fstype options 0 0" from
			// /proc/mounts, they are fields 1 and 2. E.g. "/dev/fuse /storage/XXXX fuse rw 0 0"
			// has 6 fields but field 1 is not "on", so n = 1 and n2 = 2.
			String parts[] = line.split("\\s");
			int n = 2;
			int n2 = 4;
			if (parts.length <= 5 || !parts[1].equals("on"))
			{
				n = 1;
				n2 = 2;
			}

			// A line counts as a card when it is a vold block device, an extSd or sdcard1 path on
			// fuse or sdcardfs, or a non-emulated esdfs, sdcardfs or fuse mount under /storage.
			// The example above passes the third test.
			if (parts[0].contains("block/vold")
					|| (
							(parts[n].contains("extSd") || parts[n].contains("sdcard1")) &&
							(parts[0].contains("dev/fuse") || parts[n2].equals("sdcardfs"))
					)
					|| ((parts[n2].equals("esdfs") || parts[n2].equals("sdcardfs") || parts[0].contains("dev/fuse")) && parts[n].contains("/storage") && !parts[n].contains("emulated")))
			{
				// The card is accepted only while external storage reports mounted, no card is set
				// yet and the path contains none of the excluded names. A rejected line falls
				// through to the internal check.
				if (state.equals(Environment.MEDIA_MOUNTED) &&
						externalSdcard == null &&
						!(parts[n].contains("sdcard0")) &&
						!(parts[n].contains("emmc")) &&
						!(parts[n].contains("asec")) &&
						!(parts[n].contains("media_rw/sdcard1")) &&
						!(parts[n].contains("container")))
				{
					externalSdcard = parts[n];
					continue;
				}
			}

			// the first other matching mount point becomes the internal sdcard
			if (parts[0].contains("dev/fuse") ||
					parts[n2].equals("sdcardfs") ||
					(parts[n2].equals("fuse")) ||
					(parts[n2].equals("esdfs") && parts[n].contains("storage")) ||
					(parts[0].contains("block/vold") &&
					 (parts[n].contains("sdcard") || parts[n].contains("emmc"))))
			{
				if (internalSdcard == null && !parts[0].contains("knox"))
				{
					internalSdcard = parts[n];
				}
			}
		}

		// When an internal mount was found and storage is mounted, the internal path becomes the
		// platform's external storage directory, unless that directory is the card found above.
		String ES = Environment.getExternalStorageDirectory().getPath();
		if (internalSdcard != null && !ES.equals(externalSdcard) && state.equals(Environment.MEDIA_MOUNTED))
			internalSdcard = ES;
	}

	/**
	 * Chooses where the database and side files live. With "storeDataOnSD" set, the card is used
	 * if one was found or if get2clouds/data.db already exists on the internal mount. Otherwise,
	 * or when a test open fails, the preference is turned off and the app files directory is used.
	 * Each branch ends with an open and close, so the schema is created or upgraded in the chosen
	 * place.
	 */
	public void reInit()
	{
		SharedPreferences Settings = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		storeOnSD = Settings.getBoolean("storeDataOnSD", false);
		if (storeOnSD)
		{
			if (externalSdcard == null)
				ParseMountPoints();

			// No card and no existing database on the internal mount leaves nothing to use, so the
			// preference is also cleared for later starts.
			if (externalSdcard == null && (internalSdcard == null || !new File(internalSdcard + File.separator + "get2clouds" + File.separator + "data.db").exists()))
			{
				Settings.edit().putBoolean("storeDataOnSD", false).apply();
				storeOnSD = false;
			}
			else
			{
				// If externalSdcard is null here, the check above guarantees the internal database
				// exists, so the override below always replaces this path.
				sdPath = externalSdcard + File.separator + "get2clouds";

				// prefer internal sdcard if database exists there
				if (internalSdcard != null)
				{
					File f = new File(internalSdcard + File.separator + "get2clouds" + File.separator + "data.db");
					if (f.exists())
						sdPath = internalSdcard + File.separator + "get2clouds";
				}

				// Test open on the chosen path; an exception moves storage back to the app
				// directory and clears the preference.
				try
				{
					open(true);
					close();
				}
				catch (Exception e)
				{
					Settings.edit().putBoolean("storeDataOnSD", false).apply();
					storeOnSD = false;
				}
			}
		}
		if (!storeOnSD)
		{
			// Exceptions are ignored here; for any table other than "allnotes", open ends the
			// process itself when the database cannot be opened.
			try
			{
				open(true);
				close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * noWriteLock true asks the helper for a readable database, which SQLiteOpenHelper still opens
	 * for writing when it can; false demands a writable one. Returns this so calls can be chained.
	 */
	public DataAdapter open(boolean noWriteLock)
	{
		dbHelper = new DatabaseHelper(App.getContext(), this);
		try
		{
			if (noWriteLock == true)
				db = dbHelper.getReadableDatabase();
			else
				db = dbHelper.getWritableDatabase();
		}
		catch (SQLiteException e)
		{
			e.toString();
			// For the "allnotes" table the exception reaches the caller. For any other table the
			// process waits 666 ms and then terminates itself.
			if (DB_TABLE.equals("allnotes"))
			{
				throw e;
			}
			// Kill the process when the database file cannot be accessed
			try
			{
				Thread.sleep(666);
			}
			catch (Exception f)
			{
			}
			android.os.Process.killProcess(android.os.Process.myPid());
		}

		return this;
	}

	/**
	 * Closes the helper and with it db; open must be called again before any further query.
	 */
	public void close()
	{
		dbHelper.close();
	}

	/**
	 * Inserts the note as a new row and, on success, stores the new row id in data.id. Empty
	 * strings are written as NULL, and the color column receives the packed sheet type and hue.
	 * The result is -1 when SQLiteDatabase.insert fails.
	 */
	public long createBotherMeNote(BotherMeNoteInfo data)
	{
		ContentValues cv = new ContentValues();
		cv.put("type", data.type);
		if (data.text == null || data.text.length() == 0)
			cv.putNull("text");
		else
			cv.put("text", data.text);
		cv.put("color", (data.sheetType << 9) | data.hueValue);
		cv.put("hasSolidColor", data.hasSolidColor ? 1 : 0);
		cv.put("targetSaturation", data.targetSaturation);
		cv.put("paintColor", data.paintColor);
		cv.put("fontType", data.fontType);
		cv.put("fontSize", data.fontSize);
		cv.put("fontAlign", data.fontAlign);
		cv.put("creationTime", data.creationTime);
		cv.put("expirationTime", data.expirationTime);
		cv.put("autoDeleteTime", data.autoDeleteTime);
		cv.put("receiveTime", data.receiveTime);
		cv.put("sentTime", data.sentTime);
		cv.put("alarmType", data.alarmType);
		cv.put("alarmTime", data.alarmTime);
		cv.put("alarmSound", data.alarmSound);
		cv.put("alarmEventId", data.alarmEventId);
		cv.put("snoozeInterval", data.snoozeInterval);
		cv.put("bugMeMode", data.bugMeMode);
		cv.put("sendState", data.sendState);

		if (data.msgFrom == null || data.msgFrom.length() == 0)
			cv.putNull("msgFrom");
		else
			cv.put("msgFrom", data.msgFrom);
		if (data.msgTo == null || data.msgTo.length() == 0)
			cv.putNull("msgTo");
		else
			cv.put("msgTo", data.msgTo);
		if (data.msgGroup == null || data.msgGroup.length() == 0)
			cv.putNull("msgGroup");
		else
			cv.put("msgGroup", data.msgGroup);
		if (data.msgSenderJid == null || data.msgSenderJid.length() == 0)
			cv.putNull("msgSenderJid");
		else
			cv.put("msgSenderJid", data.msgSenderJid);
		if (data.msgSenderName == null || data.msgSenderName.length() == 0)
			cv.putNull("msgSenderName");
		else
			cv.put("msgSenderName", data.msgSenderName);
		if (data.fontPath == null || data.fontPath.length() == 0)
			cv.putNull("fontPath");
		else
			cv.put("fontPath", data.fontPath);
		if (data.ident == null || data.ident.length() == 0)
			cv.putNull("ident");
		else
			cv.put("ident", data.ident);
		cv.put("photoCenterX", data.photoCenterX);
		cv.put("photoCenterY", data.photoCenterY);
		cv.put("photoScale", data.photoScale);
		cv.put("photoAngle", data.photoAngle);
		// The boolean is stored as 1 or 0, and createBotherMeNoteInfoFromCursor compares it with
		// 1.
		cv.put("selfieCheck", data.selfieCheck);
		cv.put("rating", data.rating);
		if (data.localPath == null || data.localPath.isEmpty())
			cv.putNull("localPath");
		else
			cv.put("localPath", data.localPath);
		if (data.imgId == null || data.imgId.isEmpty())
			cv.putNull("imgId");
		else
			cv.put("imgId", data.imgId);

		long newId = db.insert(DB_TABLE, null, cv);
		if (newId != -1)
			data.setId(newId);
		return newId;
	}

	/**
	 * Rewrites every column of the row whose _id equals data.id, using the same conversions as
	 * createBotherMeNote. Returns true only when at least one row changed; an id without a row, or
	 * any exception, gives false.
	 */
	public final boolean updateBotherMeNote(BotherMeNoteInfo data)
	{
		ContentValues cv = new ContentValues();
		cv.put("type", data.type);
		if (data.text == null || data.text.length() == 0)
			cv.putNull("text");
		else
			cv.put("text", data.text);
		cv.put("color", (data.sheetType << 9) | data.hueValue);
		cv.put("hasSolidColor", data.hasSolidColor ? 1 : 0);
		cv.put("targetSaturation", data.targetSaturation);
		cv.put("paintColor", data.paintColor);
		cv.put("fontType", data.fontType);
		cv.put("fontSize", data.fontSize);
		cv.put("fontAlign", data.fontAlign);
		cv.put("creationTime", data.creationTime);
		cv.put("expirationTime", data.expirationTime);
		cv.put("autoDeleteTime", data.autoDeleteTime);
		cv.put("receiveTime", data.receiveTime);
		cv.put("sentTime", data.sentTime);
		cv.put("alarmType", data.alarmType);
		cv.put("alarmTime", data.alarmTime);
		cv.put("alarmSound", data.alarmSound);
		cv.put("alarmEventId", data.alarmEventId);
		cv.put("snoozeInterval", data.snoozeInterval);
		cv.put("bugMeMode", data.bugMeMode);
		cv.put("sendState", data.sendState);

		if (data.msgFrom == null || data.msgFrom.length() == 0)
			cv.putNull("msgFrom");
		else
			cv.put("msgFrom", data.msgFrom);
		if (data.msgTo == null || data.msgTo.length() == 0)
			cv.putNull("msgTo");
		else
			cv.put("msgTo", data.msgTo);
		if (data.msgGroup == null || data.msgGroup.length() == 0)
			cv.putNull("msgGroup");
		else
			cv.put("msgGroup", data.msgGroup);
		if (data.msgSenderJid == null || data.msgSenderJid.length() == 0)
			cv.putNull("msgSenderJid");
		else
			cv.put("msgSenderJid", data.msgSenderJid);
		if (data.msgSenderName == null || data.msgSenderName.length() == 0)
			cv.putNull("msgSenderName");
		else
			cv.put("msgSenderName", data.msgSenderName);
		if (data.fontPath == null || data.fontPath.length() == 0)
			cv.putNull("fontPath");
		else
			cv.put("fontPath", data.fontPath);
		if (data.ident == null || data.ident.length() == 0)
			cv.putNull("ident");
		else
			cv.put("ident", data.ident);
		cv.put("photoCenterX", data.photoCenterX);
		cv.put("photoCenterY", data.photoCenterY);
		cv.put("photoScale", data.photoScale);
		cv.put("photoAngle", data.photoAngle);
		cv.put("selfieCheck", data.selfieCheck);
		cv.put("rating", data.rating);
		if (data.localPath == null || data.localPath.isEmpty())
			cv.putNull("localPath");
		else
			cv.put("localPath", data.localPath);
		if (data.imgId == null || data.imgId.isEmpty())
			cv.putNull("imgId");
		else
			cv.put("imgId", data.imgId);

		try
		{
			if (db.update(DB_TABLE, cv, "_id=" + data.id, null) != 0)
				return true;
		}
		catch (Exception e)
		{
		}
		return false;
	}

	public boolean deleteBotherMeNote(long id)
	{
		return deleteBotherMeNote(id, true);
	}

	/**
	 * When the row existed and deleteData is true, also removes the note's preview, drawing,
	 * photo, audio, sheet and result files and its memoji images numbered from 1. Memoji deletion
	 * stops at the first missing number or after number 999. A database error gives false and
	 * touches no files.
	 */
	public boolean deleteBotherMeNote(long id, boolean deleteData)
	{
		boolean success = false;
		try
		{
			if (db.delete(DB_TABLE, "_id=" + id, null) != 0)
				success = true;
		}
		catch (Exception e)
		{
			e.toString();
		}

		if (success && deleteData)
		{
			// A separate adapter resolves the data directory; its constructor runs reInit, which
			// also opens and closes the database once.
			DataAdapter dataAdapter = new DataAdapter();
			File f = dataAdapter.getFileStreamPath(getPreviewFileName(id));
			f.delete();
			f = dataAdapter.getFileStreamPath(getDrawingFileName(id));
			f.delete();
			f = dataAdapter.getFileStreamPath(getPhotoFileName(id));
			f.delete();
			f = dataAdapter.getFileStreamPath(getAudioFileName(id));
			f.delete();
			f = dataAdapter.getFileStreamPath(getSheetFileName(id));
			f.delete();
			f = dataAdapter.getFileStreamPath(getResultFileName(id));
			f.delete();

			int ndx = 1;
			for (; ndx < 1000; ndx++)
			{
				f = dataAdapter.getFileStreamPath(getMemojiFileName(id, ndx));
				if (!f.exists())
					break;
				f.delete();
			}
		}
		return success;
	}

	/**
	 * Returns null when no row has this id, because createBotherMeNoteInfoFromCursor returns null
	 * for an empty cursor.
	 */
	public BotherMeNoteInfo fetchBotherMeNote(long id)
	{
		Cursor t = db.query(
				DB_TABLE,
				new String[] { "_id", "type", "text", "color", "hasSolidColor", "targetSaturation", "paintColor", "fontType", "fontSize", "fontAlign", "fontPath", "creationTime", "expirationTime",
						"autoDeleteTime", "receiveTime", "sentTime",
						"alarmType", "alarmTime", "alarmSound", "alarmEventId", "snoozeInterval", "bugMeMode", "msgFrom", "msgTo", "msgGroup", "msgSenderJid", "msgSenderName", "sendState", "ident", "photoCenterX", "photoCenterY",
						"photoScale", "photoAngle", "selfieCheck", "rating", "localPath", "imgId" },
				"_id=" + id, null, null, null, null);

		if (t != null)
		{
			t.moveToFirst();
			BotherMeNoteInfo info = createBotherMeNoteInfoFromCursor(t);
			t.close();
			return info;
		}
		else
			return null;
	}

	/**
	 * condition is a raw SQL WHERE clause with no arguments. Only the first matching row, in
	 * SQLite's order, is returned; the result is null when nothing matches or condition is null.
	 */
	public BotherMeNoteInfo fetchBotherMeNote(String condition)
	{
		if (condition == null)
			return null;

		Cursor t = db.query(
				DB_TABLE,
				new String[] { "_id", "type", "text", "color", "hasSolidColor", "targetSaturation", "paintColor", "fontType", "fontSize", "fontAlign", "fontPath", "creationTime", "expirationTime",
						"autoDeleteTime", "receiveTime", "sentTime",
						"alarmType", "alarmTime", "alarmSound", "alarmEventId", "snoozeInterval", "bugMeMode", "msgFrom", "msgTo", "msgGroup", "msgSenderJid", "msgSenderName", "sendState", "ident", "photoCenterX", "photoCenterY",
						"photoScale", "photoAngle", "selfieCheck", "rating", "localPath", "imgId" },
				condition, null, null, null, null);

		BotherMeNoteInfo info = null;
		if (t != null)
		{
			t.moveToFirst();
			info = createBotherMeNoteInfoFromCursor(t);
			t.close();
		}
		return info;
	}

	/**
	 * Side files live in sdPath while SD storage is active and in the app's private files
	 * directory otherwise.
	 */
	public String getDataPath()
	{
		if (storeOnSD == true)
			return sdPath;
		return App.getContext().getFilesDir().getPath();
	}

	public static String getDrawingFileName(long id)
	{
		return getDataFileName(id, "drawing_");
	}

	public static String getPhotoFileName(long id)
	{
		return getDataFileName(id, "photo_");
	}

	public static String getAudioFileName(long id)
	{
		return getDataFileName(id, "audio_");
	}

	public static String getSheetFileName(long id)
	{
		return getDataFileName(id, "sheet_");
	}

	public static String getResultFileName(long id)
	{
		return getDataFileName(id, "result_");
	}

	public static String getPreviewFileName(long id)
	{
		return getDataFileName(id, "preview_");
	}

	/**
	 * Uses decimal numbers, unlike getDataFileName; e.g. id 255 and nr 1 give "memoji_255_1.png".
	 */
	public static String getMemojiFileName(long id, long nr)
	{
		return String.format("%s%d_%d.png", "memoji_", id, nr);
	}

	public String getMemojiFullFileName(long id, long nr)
	{
		return getDataPath() + File.separator + getMemojiFileName(id, nr);
	}

	/**
	 * Joins the prefix with the id in lowercase hexadecimal. Audio gets .3gp, every other prefix
	 * .dat, and a null prefix gives only the hex id. E.g. id 255 gives "photo_ff.dat" and
	 * "audio_ff.3gp".
	 */
	public static String getDataFileName(long id, String filePrefix)
	{
		return (filePrefix != null) ? ((filePrefix.equals("audio_")) ? String.format("%s%x.3gp", filePrefix, id) : String.format("%s%x.dat", filePrefix, id)) : String.format("%x.dat", id);
	}

	public FileInputStream openPreviewFileInput(long id) throws FileNotFoundException
	{
		return openFileInput(getPreviewFileName(id));
	}

	public FileInputStream openDrawingFileInput(long id) throws FileNotFoundException
	{
		return openFileInput(getDrawingFileName(id));
	}

	public FileInputStream openPhotoFileInput(long id) throws FileNotFoundException
	{
		return openFileInput(getPhotoFileName(id));
	}

	public FileInputStream openAudioFileInput(long id) throws FileNotFoundException
	{
		return openFileInput(getAudioFileName(id));
	}

	public FileInputStream openSheetFileInput(long id) throws FileNotFoundException
	{
		return openFileInput(getSheetFileName(id));
	}

	public FileInputStream openResultFileInput(long id) throws FileNotFoundException
	{
		return openFileInput(getResultFileName(id));
	}

	/**
	 * Reads from getDataPath in both storage modes and throws FileNotFoundException when the file
	 * is absent.
	 */
	public FileInputStream openFileInput(String name) throws FileNotFoundException
	{
		return new FileInputStream(getDataPath() + File.separator + name);
	}

	/**
	 * Only builds the path in the data directory; nothing is checked or opened.
	 */
	public File getDrawingFile(long id) throws FileNotFoundException
	{
		return new File(getDataPath() + File.separator + getDrawingFileName(id));
	}

	public File getPhotoFile(long id) throws FileNotFoundException
	{
		return new File(getDataPath() + File.separator + getPhotoFileName(id));
	}

	public File getSheetFile(long id) throws FileNotFoundException
	{
		return new File(getDataPath() + File.separator + getSheetFileName(id));
	}

	public File getResultFile(long id) throws FileNotFoundException
	{
		return new File(getDataPath() + File.separator + getResultFileName(id));
	}

	public FileOutputStream openPreviewFileOutput(long id) throws FileNotFoundException
	{
		return openFileOutput(getPreviewFileName(id));
	}

	public FileOutputStream openDrawingFileOutput(long id) throws FileNotFoundException
	{
		return openFileOutput(getDrawingFileName(id));
	}

	public FileOutputStream openPhotoFileOutput(long id) throws FileNotFoundException
	{
		return openFileOutput(getPhotoFileName(id));
	}

	public FileOutputStream openAudioFileOutput(long id) throws FileNotFoundException
	{
		return openFileOutput(getAudioFileName(id));
	}

	public FileOutputStream openSheetFileOutput(long id) throws FileNotFoundException
	{
		return openFileOutput(getSheetFileName(id));
	}

	public FileOutputStream openResultFileOutput(long id) throws FileNotFoundException
	{
		return openFileOutput(getResultFileName(id));
	}

	public FileOutputStream openMemojiFileOutput(long id, long nr) throws FileNotFoundException
	{
		return openFileOutput(getMemojiFileName(id, nr));
	}

	/**
	 * Writes the paths in a big-endian binary layout. Each path has a 20-byte header (the color
	 * widened to an 8-byte long, the stroke width as a float, the line count as a long), followed
	 * by 16 bytes per line holding x0, y0, x1, y1 as floats. E.g. one path with 2 lines takes 20 +
	 * 32 = 52 bytes. The whole content is built in memory before the file is opened, and an
	 * existing file is replaced.
	 */
	public boolean putPathsToDrawingFile(long id, ArrayList<DrawingHelpers.DrawingPath> paths) throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ByteBuffer byteBuffer = ByteBuffer.allocate(8 + 4 + 8);
		ByteBuffer byteBufferLines = ByteBuffer.allocate(4 * 4);
		for (int ndx = 0; ndx < paths.size(); ++ndx)
		{
			DrawingHelpers.DrawingPath dp = paths.get(ndx);
			long numOfLines = dp.lines.size();
			// clear resets the position so the buffer can be reused, and array() then returns all
			// 20 bytes.
			byteBuffer.clear();
			byteBuffer.putLong(dp.paintColor);
			byteBuffer.putFloat(dp.paintStrokeWidth);
			byteBuffer.putLong(numOfLines);
			bos.write(byteBuffer.array());
			for (int ndx2 = 0; ndx2 < dp.lines.size(); ++ndx2)
			{
				DrawingHelpers.Line line = dp.lines.get(ndx2);
				byteBufferLines.clear();
				byteBufferLines.putFloat(line.x0);
				byteBufferLines.putFloat(line.y0);
				byteBufferLines.putFloat(line.x1);
				byteBufferLines.putFloat(line.y1);
				bos.write(byteBufferLines.array());
			}
		}
		bos.close();

		FileOutputStream fos = openDrawingFileOutput(id);
		try
		{
			fos.write(bos.toByteArray());
		}
		finally
		{
			fos.close();
		}
		return true;
	}

	/**
	 * Reads a drawing stored in either of two formats. If the file's bytes contain the text
	 * "java.util.ArrayList", it is read as a Java-serialized ArrayList through
	 * openDrawingObjectStream. Otherwise it is parsed in the layout putPathsToDrawingFile writes,
	 * until the buffer position reaches the file length. An empty file yields an empty list.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<DrawingHelpers.DrawingPath> getPathsFromDrawingFile(long id) throws Exception
	{
		File f = getDrawingFile(id);
		int size = (int) f.length();
		byte[] bytes = new byte[size];

		FileInputStream fis = null;
		fis = openDrawingFileInput(id);
		fis.read(bytes);
		fis.close();

		ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
		String test = new String(byteBuffer.array());
		if (test.contains("java.util.ArrayList"))
		{
			FileInputStream drawingIn = openDrawingFileInput(id);
			try
			{
				ObjectInputStream ois = openDrawingObjectStream(drawingIn);
				ArrayList<DrawingHelpers.DrawingPath> paths = (ArrayList<DrawingHelpers.DrawingPath>) ois.readObject();
				ois.close();
				return paths;
			}
			finally
			{
				drawingIn.close();
			}
		}
		else
		{
			ArrayList<DrawingHelpers.DrawingPath> paths = new ArrayList<DrawingHelpers.DrawingPath>();
			int position = 0;
			while (position < size)
			{
				// The color was widened to a long on write and is narrowed back to int here.
				int color = (int) byteBuffer.getLong();
				float width = byteBuffer.getFloat();

				DrawingHelpers.DrawingPath dp = new DrawingHelpers.DrawingPath();
				dp.paintColor = color;
				dp.paintStrokeWidth = width;
				long numOfLines = byteBuffer.getLong();
				for (int ndx2 = 0; ndx2 < numOfLines; ++ndx2)
				{
					float x0 = byteBuffer.getFloat();
					float y0 = byteBuffer.getFloat();
					float x1 = byteBuffer.getFloat();
					float y1 = byteBuffer.getFloat();
					dp.lines.add(new DrawingHelpers.Line(x0, y0, x1, y1));
				}
				paths.add(dp);
				position = byteBuffer.position();
			}
			return paths;

		}
	}

	/**
	 * Wraps the stream so deserialization resolves only ArrayList, classes nested in
	 * DrawingHelpers, and primitive arrays such as "[F" or "[[I". Any other class name in the
	 * stream throws InvalidClassException before that class is loaded.
	 */
	private static ObjectInputStream openDrawingObjectStream(InputStream in) throws IOException
	{
		return new ObjectInputStream(in)
		{
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				String name = desc.getName();
				if (name.equals(ArrayList.class.getName()) || name.startsWith(DrawingHelpers.class.getName() + "$") || name.matches("\\[+[ZBCSIJFD]"))
					return super.resolveClass(desc);
				throw new InvalidClassException(name, "Unexpected class in drawing file");
			}
		};
	}

	/**
	 * On SD the file is opened by path. Otherwise Context.openFileOutput in MODE_PRIVATE writes
	 * into the app files directory, the same one getDataPath returns in that mode. Either way
	 * existing content is truncated.
	 */
	public FileOutputStream openFileOutput(String name) throws FileNotFoundException
	{
		if (storeOnSD == true)
			return new FileOutputStream(getDataPath() + File.separator + name);
		return App.getContext().openFileOutput(name, Context.MODE_PRIVATE);
	}

	/**
	 * Unlike Context.getFileStreamPath, this follows the SD setting through getDataPath.
	 */
	public File getFileStreamPath(String name)
	{
		return new File(getDataPath() + File.separator + name);
	}

	/**
	 * Builds a note from the cursor's current row, so the caller must have moved to a row. Returns
	 * null for a null or empty cursor and for any exception, such as a column missing from the
	 * projection. A NULL ident column makes the constructor generate a new ident.
	 */
	public static BotherMeNoteInfo createBotherMeNoteInfoFromCursor(final Cursor cur)
	{
		if (cur == null || cur.getCount() == 0)
			return null;

		try
		{
			return new BotherMeNoteInfo(cur.getLong(cur.getColumnIndex("_id")), cur.getInt(cur.getColumnIndex("type")), cur.isNull(cur.getColumnIndex("text")) ? null : cur.getString(cur
					.getColumnIndex("text")),
					cur.getInt(cur.getColumnIndex("color")), cur.getShort(cur.getColumnIndex("hasSolidColor")) == 1, cur.getInt(cur.getColumnIndex("targetSaturation")),
					cur.getInt(cur
							.getColumnIndex("paintColor")),
					cur.getInt(cur.getColumnIndex("fontType")), cur.getInt(cur.getColumnIndex("fontSize")), cur.getInt(cur.getColumnIndex("fontAlign")),
					cur.isNull(cur.getColumnIndex("fontPath")) ? null : cur.getString(cur.getColumnIndex("fontPath")), cur.getLong(cur
							.getColumnIndex("creationTime")), cur
							.getLong(cur.getColumnIndex("expirationTime")), cur.getLong(cur.getColumnIndex("autoDeleteTime")), cur.getLong(cur.getColumnIndex("receiveTime")),
					cur.getLong(cur.getColumnIndex("sentTime")),
					cur.getInt(cur.getColumnIndex("alarmType")), cur.getLong(cur.getColumnIndex("alarmTime")), cur.getString(cur.getColumnIndex("alarmSound")), cur.getLong(cur
							.getColumnIndex("alarmEventId")),
					cur.getInt(cur.getColumnIndex("snoozeInterval")),
					cur.getShort(cur.getColumnIndex("bugMeMode")),
					cur.isNull(cur.getColumnIndex("msgFrom")) ? null : cur.getString(cur.getColumnIndex("msgFrom")), cur.isNull(cur.getColumnIndex("msgTo")) ? null : cur
							.getString(cur.getColumnIndex("msgTo")), cur.isNull(cur.getColumnIndex("msgGroup")) ? null : cur.getString(cur.getColumnIndex("msgGroup")), cur.isNull(cur
									.getColumnIndex("msgSenderJid")) ? null : cur.getString(cur.getColumnIndex("msgSenderJid")), cur.isNull(cur.getColumnIndex("msgSenderName")) ? null : cur
											.getString(cur.getColumnIndex("msgSenderName")),
					cur.getShort(cur.getColumnIndex("sendState")), cur.isNull(cur.getColumnIndex("ident")) ? null : cur.getString(cur.getColumnIndex("ident")), cur.getInt(cur
							.getColumnIndex("photoCenterX")),
					cur.getInt(cur.getColumnIndex("photoCenterY")), cur.getFloat(cur.getColumnIndex("photoScale")), cur.getInt(cur.getColumnIndex("photoAngle")),
					cur.getInt(cur.getColumnIndex("selfieCheck")) == 1, cur.getFloat(cur.getColumnIndex("rating")), 
					cur.isNull(cur.getColumnIndex("localPath")) ? null : cur.getString(cur.getColumnIndex("localPath")), 
					cur.isNull(cur.getColumnIndex("imgId")) ? null : cur.getString(cur.getColumnIndex("imgId")));
		}
		catch (Exception e)
		{
			e.toString();
			return null;
		}
	}

	/**
	 * Returns a cursor over all columns; conditions and order are raw SQL, and null means all rows
	 * in SQLite's order. The caller must close the cursor.
	 */
	public Cursor fetchAllBotherMeNotes(final String conditions, final String order)
	{
		return db.query(
				DB_TABLE,
				new String[] { "_id", "type", "text", "color", "hasSolidColor", "targetSaturation", "paintColor", "fontType", "fontSize", "fontAlign", "fontPath", "creationTime", "expirationTime",
						"autoDeleteTime", "receiveTime", "sentTime",
						"alarmType", "alarmTime", "alarmSound", "alarmEventId", "snoozeInterval", "bugMeMode", "msgFrom", "msgTo", "msgGroup", "msgSenderJid", "msgSenderName", "sendState", "ident", "photoCenterX", "photoCenterY",
						"photoScale", "photoAngle", "selfieCheck", "rating", "localPath", "imgId" },
				conditions, null, null, null, order);
	}

	/**
	 * Returns one row per distinct 32-character msgGroup prefix among notes that have a group.
	 * Groups are ordered so that the one holding the highest note id comes first.
	 */
	public Cursor fetchAllGroups()
	{
		return db.query(false, DB_TABLE, new String[] { "substr(msgGroup,1,32)" }, "msgGroup NOT NULL", null, "substr(msgGroup,1,32)", null, "MAX(_id) DESC", null);
	}

	public Cursor fetchAllBotherMeNotes()
	{
		return fetchAllBotherMeNotes(null, null);
	}

	public Cursor fetchAllBotherMeNotesWhere(final String conditions)
	{
		return fetchAllBotherMeNotes(conditions, null);
	}

	/**
	 * Opens a writable connection, removes the row and its side files, then closes. The
	 * constructor here and the adapter created inside deleteBotherMeNote each also open and close
	 * the database once.
	 */
	public static boolean DeleteNote(long id)
	{
		DataAdapter dataAdapter;
		dataAdapter = new DataAdapter();
		dataAdapter.open(false);
		boolean ret = dataAdapter.deleteBotherMeNote(id, true);
		dataAdapter.close();
		return ret;
	}
}
