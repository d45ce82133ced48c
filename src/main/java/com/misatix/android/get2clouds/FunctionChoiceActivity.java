/*
 * Home screen that opens the app's other screens and creates new notes, and also holds the
 * marketplace category tree in static fields shared across the process. loadCategories parses a
 * raw JSON resource once, or again on reload, and readCategories builds the tree depth-first.
 * onStart keeps asking for the master-lock password on a background thread while the app is
 * locked. A note screen opened by startNoteScreen is started for a result. onActivityResult then
 * forwards a saved note to the overlay, or deletes the new note when the screen returns without
 * RESULT_OK.
 */
package com.misatix.android.get2clouds;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Launcher and home screen: the app's functions, the bottom button bar, and the marketplace
 * category tree (res/raw/categories: key paths such as "x/y", the mini jobs last).
 */
public class FunctionChoiceActivity extends AppCompatActivity
{
	public static Category categories = null;
	public static Map<String, String> catNames = null;
	/** Set while a master-lock password is stored and not yet entered in this process. */
	public static boolean mAppIsLocked = true;

	/**
	 * Synchronized, so concurrent callers parse at most once. The new tree and name map are built
	 * in locals and assigned only after the whole array parses, so a failure leaves the previous
	 * values, or null on a first load.
	 */
	public static synchronized void loadCategories(boolean reload)
	{
		if (categories != null && !reload) return;
		try (InputStream in = App.getContext().getResources().openRawResource(R.raw.categories))
		{
			Map<String, String> names = new HashMap<>();
			Category root = new Category();
			root.children = readCategories(new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8)), names);
			catNames = names;
			categories = root;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Recurses into each "children" array and records every key in one flat map. A key repeated
	 * anywhere in the tree keeps the last val read in depth-first order.
	 */
	private static ArrayList<Category> readCategories(JSONArray arr, Map<String, String> names) throws Exception
	{
		ArrayList<Category> list = new ArrayList<>();
		for (int i = 0; i < arr.length(); i++)
		{
			JSONObject o = arr.getJSONObject(i);
			Category c = new Category();
			c.key = o.getString("key");
			c.val = o.getString("val");
			names.put(c.key, c.val);
			if (o.has("children")) c.children = readCategories(o.getJSONArray("children"), names);
			list.add(c);
		}
		return list;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_choice);
		// On recreation the saved state is non-null, so the launching intent is not handled again
		// and the chat or wallet is not reopened.
		if (savedInstanceState == null)
			handleExtras(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		handleExtras(intent);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		App.setCurrentActivity(this);
		// With no stored password the lock is simply cleared. Otherwise the loop ends only when
		// mAppIsLocked is cleared elsewhere, or when an empty answer closes this screen. Every
		// prompt after the first is flagged as a retry.
		if (mAppIsLocked && !FileTransferActivity.getSharedPreferencesString("masterPassword").isEmpty())
		{
			new Thread(() -> {
				boolean retry = false;
				while (mAppIsLocked)
				{
					if (ToastActivity.AskForMasterLockPW(retry, true).isEmpty())
					{
						runOnUiThread(this::finish);
						return;
					}
					retry = true;
				}
			}).start();
		}
		else mAppIsLocked = false;
	}

	/** A notification opens the chat of its note, or the bitcoin wallet for incoming coins. */
	private void handleExtras(Intent intent)
	{
		String chatWith = intent.getStringExtra("EXTRA_CHAT_WITH");
		if (chatWith != null)
		{
			Intent chat = new Intent(this, ChatViewActivity.class);
			chat.putExtra("EXTRA_CHAT_WITH", chatWith);
			startActivity(chat);
		}
		else if (intent.getBooleanExtra("clearance", false))
			startActivity(new Intent(this, OmegaActivity.class).putExtra("currency", 0));
	}

	public void onWallet(View v)
	{
		startActivity(new Intent(this, OmegaActivity.class));
	}

	public void onDollarWallet(View v)
	{
		startActivity(new Intent(this, OmegaActivity.class).putExtra("currency", 1));
	}

	/** Chats, to pick whom to call. */
	public void onVideoCall(View v)
	{
		startActivity(new Intent(this, ChatPickerActivity.class).putExtra("EXTRA_ISVIDEO_CALL", true));
	}

	public void onVoiceCall(View v)
	{
		startActivity(new Intent(this, ChatPickerActivity.class).putExtra("EXTRA_ISVOICE_CALL", true));
	}

	public void onFindService(View v)
	{
		startActivity(new Intent(this, FindServiceActivity.class));
	}

	public void onSeller(View v)
	{
		startActivity(new Intent(this, SellerActivity.class));
	}

	/**
	 * Request codes let onActivityResult tell a returning note screen from the photo picker.
	 */
	static final int REQ_NOTE = 4201;
	static final int REQ_PICK_PHOTO = 4202;

	/** The note a note screen was opened with, until it returns. */
	public long mNoteId = -1;

	public void onTextNote(View v)
	{
		startNoteScreen(TextNoteActivity.class, newNote());
	}

	public void onDrawNote(View v)
	{
		startNoteScreen(DrawNoteActivity.class, newNote());
	}

	/** A photo note starts from a picked picture. */
	public void onPhotoNote(View v)
	{
		try
		{
			startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQ_PICK_PHOTO);
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(App.getContext(), R.string.photoNotRead, Toast.LENGTH_SHORT).show();
		}
	}

	/** A new empty note on the default sheet, for a note screen to fill. */
	public long newNote()
	{
		// The server offset is in seconds, so it is scaled to milliseconds. An offset of 3 adds
		// 3000 ms to the local time.
		long timeNow = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
		DataAdapter.BotherMeNoteInfo note = new DataAdapter.BotherMeNoteInfo(0, timeNow, 0,
				PreferenceManager.getDefaultSharedPreferences(this).getInt("defaultSheetType", 0));
		note.setHueValue(TemplateManager.getHueValue(note.getSheetType()));
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(false);
		// The id assigned by the database identifies the note for the note screen and for a later
		// delete.
		long id = dataAdapter.createBotherMeNote(note);
		dataAdapter.close();
		return id;
	}

	public void startNoteScreen(Class<?> noteScreen, long id)
	{
		// Remembered so that onActivityResult can delete this note if the screen returns without
		// saving.
		mNoteId = id;
		startActivityForResult(new Intent(this, noteScreen).putExtra("EXTRA_ID", id).putExtra("EXTRA_IS_FROM_CHAT", false), REQ_NOTE);
	}

	/** Copies the picked picture into a new note's photo file and opens the photo note screen. */
	public void startPhotoNote(Uri photo)
	{
		long id = newNote();
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(false);
		// If the picture cannot be opened or copied, the adapter is closed and the half-made note
		// is deleted, so no empty photo note is left behind.
		try (InputStream in = getContentResolver().openInputStream(photo); FileOutputStream out = dataAdapter.openPhotoFileOutput(id))
		{
			byte[] buffer = new byte[8192];
			// Copying stops as soon as read returns 0 or -1.
			for (int len; (len = in.read(buffer)) > 0; )
				out.write(buffer, 0, len);
			DataAdapter.BotherMeNoteInfo note = dataAdapter.fetchBotherMeNote(id);
			note.setHasPhoto(true, 0);
			dataAdapter.updateBotherMeNote(note);
		}
		catch (Exception e)
		{
			dataAdapter.close();
			DataAdapter.DeleteNote(id);
			Toast.makeText(App.getContext(), R.string.photoNotRead, Toast.LENGTH_SHORT).show();
			return;
		}
		dataAdapter.close();
		startNoteScreen(PhotoNoteActivity.class, id);
	}

	/**
	 * A saved note asked to stay on top goes to the overlay (NotificationService); a note screen
	 * left without saving drops its new note.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A picked picture starts a photo note. A saved note screen goes to the overlay only when
		// asked to stay on top. Any other note-screen result deletes the remembered note.
		if (requestCode == REQ_PICK_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null)
			startPhotoNote(data.getData());
		else if (requestCode == REQ_NOTE && resultCode == RESULT_OK && data != null)
		{
			if (data.getBooleanExtra("EXTRA_ALWAYS_ONTOP", false))
				sendBroadcast(new Intent("com.misatix.android.get2clouds.ACTION_OVERLAY").setClass(this, NotificationService.Receiver.class)
						.putExtra("EXTRA_ID", data.getLongExtra("EXTRA_ID", -1)));
		}
		else if (requestCode == REQ_NOTE && mNoteId != -1)
			DataAdapter.DeleteNote(mNoteId);
		// Cleared after every note-screen result, so a later result cannot delete the same note
		// again.
		if (requestCode == REQ_NOTE)
			mNoteId = -1;
	}

	public void onCalendarEvent(View v)
	{
		startActivity(new Intent(this, CalendarEventActivity.class).putExtra("EXTRA_IS_FROM_CHAT", false));
	}
}
