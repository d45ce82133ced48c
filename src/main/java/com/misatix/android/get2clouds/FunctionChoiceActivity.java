package com.misatix.android.get2clouds;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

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

	public void onFindService(View v)
	{
		startActivity(new Intent(this, FindServiceActivity.class));
	}

	public void onSeller(View v)
	{
		startActivity(new Intent(this, SellerActivity.class));
	}

	public void onTextNote(View v)
	{
		startActivity(new Intent(this, TextNoteActivity.class).putExtra("EXTRA_IS_FROM_CHAT", false));
	}

	public void onDrawNote(View v)
	{
		startActivity(new Intent(this, DrawNoteActivity.class).putExtra("EXTRA_IS_FROM_CHAT", false));
	}

	public void onPhotoNote(View v)
	{
		startActivity(new Intent(this, PhotoNoteActivity.class).putExtra("EXTRA_IS_FROM_CHAT", false));
	}

	public void onCalendarEvent(View v)
	{
		startActivity(new Intent(this, CalendarEventActivity.class).putExtra("EXTRA_IS_FROM_CHAT", false));
	}
}
