package com.misatix.android.get2clouds;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * List adapter with two row types: type 0 is a plain TextView header and type 1 is the full
 * chatgroup_row layout.
 */
public class ChatGroupAdapter extends ArrayAdapter<ChatGroup> {
	public boolean offerSelfieCheck;
	public boolean hasRegisteredPhonenumber;
	/**
	 * Epoch seconds. Until this time passes, every bound row recounts its unseen messages from the
	 * database instead of using the stored count.
	 */
	public static long updateUnseenUntil;

	@Override
	public int getItemViewType(int position) {
		ChatGroup chatGroup = getItem(position);
		// A row is a full chat row when it has a partnerId or a subtitle. The same test guards the
		// chat-row fields in getView, because header rows lack those views.
		return (chatGroup.partnerId != null) || (chatGroup.subtitle != null) ? 1 : 0;
	}

	public class ViewHolder {
		public TextView name;
		public TextView subtitle;
		public ImageView contactPic;
		public String partnerId;
		public ImageView encPW;
		public ImageView chatAccess;
		public ImageView unseenEye;
		public ImageView translate;
		public TextView lastTime;
	}

	public ChatGroupAdapter(Context aContext, int aResource, List<ChatGroup> objects, boolean offerSC) {
		super(aContext, aResource, objects);

		offerSelfieCheck = offerSC;
		// Read once at construction, so a number registered later shows up only in a new adapter.
		hasRegisteredPhonenumber = !XMPPPhonenumber.ReadPhonenumber().equals("");
	}

	@Override
	public boolean isEnabled(int position) {
		// Without a registered phone number, only position 1 is disabled.
		return hasRegisteredPhonenumber || (position != 1);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		final ViewHolder holder;
		final ChatGroup chatGroup = getItem(position);

		if (row == null) {
			holder = new ViewHolder();
			if (getItemViewType(position) == 0) {
				TextView tv = new TextView(getContext());
				row = tv;
				tv.setPadding(8, 8, 8, 8);

				holder.name = tv;
			} else {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				row = inflater.inflate(R.layout.chatgroup_row, parent, false);

				holder.name = (TextView) row.findViewById(R.id.name);
				holder.subtitle = (TextView) row.findViewById(R.id.subtitle);

				holder.contactPic = (ImageView) row.findViewById(R.id.contactpic);
				holder.contactPic.setClipToOutline(true);
				holder.unseenEye = (ImageView) row.findViewById(R.id.unseenEye);

				holder.translate = (ImageView) row.findViewById(R.id.translate);
				holder.encPW = (ImageView) row.findViewById(R.id.encPW);
				holder.chatAccess = (ImageView) row.findViewById(R.id.chatAccess);

				holder.lastTime = (TextView) row.findViewById(R.id.lastTime);
			}
			row.setTag(holder);
		} else {
			// A recycled row comes back with the same view type, so its tag holds a matching
			// ViewHolder.
			holder = (ViewHolder) row.getTag();
		}

		holder.partnerId = chatGroup.partnerId;

		XMPPPhonenumber.ReadPhonenumber();

		if (!isEnabled(position)) {
			row.setBackgroundColor(0x508090A0);
			row.setAlpha(0.8f);
		}

		String displayName = chatGroup.displayName;
		// The resolved name is stored back into chatGroup, so later binds of this entry skip the
		// database lookup.
		if (displayName == null || displayName.equals("")) {
			if (chatGroup.isGroup) {
				displayName = App.getContext().getString(R.string.livingGroup) + "X";
			} else {
				// Use the most recent sender name seen in this chat, else the contact DB entry
				String partnerDisplayName = null;
				DataAdapter data = new DataAdapter();
				data.open(true);
				Cursor cBMN = data.fetchAllBotherMeNotes(null, "sentTime");
				if (cBMN != null) {
					// Walks notes from the newest sentTime backwards. It stops at the first note
					// whose group starts with partnerId and that carries a sender name.
					if (cBMN.moveToLast()) {
						while (true) {
							if (cBMN.isBeforeFirst()) {
								break;
							}

							DataAdapter.BotherMeNoteInfo bini = DataAdapter.createBotherMeNoteInfoFromCursor(cBMN);
							if (bini != null) {
								if ((bini.getMsgSenderName() != null) && !bini.getMsgSenderName().equals("")) {
									if ((bini.getMsgGroup() != null) && bini.getMsgGroup().startsWith(chatGroup.partnerId)) {
										partnerDisplayName = bini.getMsgSenderName();
										break;
									}
								}
							}
							cBMN.moveToPrevious();
						}
					}
					cBMN.close();
				}
				if ((partnerDisplayName == null) || partnerDisplayName.equals("")) {
					// Falls back to contact field 3 when no note supplies a name.
					partnerDisplayName = XMPPTransfer.getStringFromContactDBbyUserid(chatGroup.partnerId, 3);
				}
				data.close();
				displayName = partnerDisplayName;
			}
			chatGroup.displayName = displayName;
		}
		long now = System.currentTimeMillis() / 1000;
		if (now < updateUnseenUntil) {
			DataAdapter data = new DataAdapter();
			data.open(true);
			// Counts notes with sendState 6 in groups whose name starts with partnerId. Single
			// quotes are doubled so they stay inside the SQL literal.
			Cursor c = data.fetchAllBotherMeNotesWhere("msgGroup LIKE '"
					+ String.valueOf(chatGroup.partnerId).replace("'", "''") + "%' AND sendState = 6");
			chatGroup.unseenCount = c.getCount();
			c.close();
			data.close();
		}
		String mSearchText = ChatPickerActivity.mSearchText;
		if (chatGroup.unseenCount > 0) {
			// The count is appended as " [n]", e.g. "Team [3]". The first case-insensitive match
			// of the search text is bolded.
			if ((mSearchText != null) && (mSearchText.length() > 0)) {
				Spannable spannable = new SpannableStringBuilder(chatGroup.displayName + " ["
						+ chatGroup.unseenCount + "]");
				int startPos = TextUtils.indexOf(spannable.toString().toLowerCase(), mSearchText.toLowerCase());
				if (startPos >= 0) {
					spannable.setSpan(new StyleSpan(Typeface.BOLD), startPos, startPos + mSearchText.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				holder.name.setText(spannable);
			} else {
				holder.name.setText(chatGroup.displayName + " [" + chatGroup.unseenCount + "]");
			}
			holder.name.setTextColor(Color.RED);
		} else {
			if ((mSearchText != null) && (mSearchText.length() > 0)) {
				Spannable spannable = new SpannableStringBuilder(chatGroup.displayName);
				int startPos = TextUtils.indexOf(spannable.toString().toLowerCase(), mSearchText.toLowerCase());
				if (startPos >= 0) {
					spannable.setSpan(new StyleSpan(Typeface.BOLD), startPos, startPos + mSearchText.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				holder.name.setText(spannable);
			} else {
				holder.name.setText(chatGroup.displayName);
			}
			holder.name.setTextColor(Color.BLACK);
		}

		if ((chatGroup.partnerId != null) || (chatGroup.subtitle != null)) {
			// An entry with a subtitle but no partnerId gets the new-note icon and no contact
			// icons.
			if (chatGroup.partnerId == null) {
				holder.contactPic.setImageResource(R.drawable.newnote_p);
				holder.encPW.setVisibility(View.GONE);
				holder.chatAccess.setVisibility(View.GONE);
				holder.translate.setVisibility(View.GONE);
			} else {
				holder.contactPic.setVisibility(View.VISIBLE);
				if (chatGroup.partnerBlocked) {
					holder.contactPic.setImageResource(R.drawable.user_profile_blocked);
				} else {
					if ((chatGroup.contactPic == null) || chatGroup.contactPic.equals(Uri.EMPTY)) {
						holder.contactPic.setImageResource(chatGroup.isGroup ? R.drawable.user_group
								: R.drawable.user_profile);
					} else {
						holder.contactPic.setImageURI(chatGroup.contactPic);
					}
				}

				boolean chatContactPin = XMPPTransfer.getBoolFromContactDBbyUserid(chatGroup.partnerId, 19);
				String profileText = XMPPTransfer.getStringFromContactDBbyUserid(chatGroup.partnerId, 6);
				XMPPTransfer.GroupMember[] gm = XMPPTransfer.getChatGroupUsers(chatGroup.partnerId);
				// The picture is half transparent (128) when there is no profile text and no pin,
				// or when it is pinned with no group members. Otherwise it is opaque (255).
				holder.contactPic
						.setImageAlpha((((profileText == null) || (profileText.length() == 0)) && !chatContactPin) ? 128
								: ((chatContactPin && (gm.length == 0)) ? 128 : 255));
				String keyPW = XMPPTransfer.getStringFromContactDBbyUserid(chatGroup.partnerId, 16);
				String phonenumber = XMPPTransfer.getStringFromContactDBbyUserid(chatGroup.partnerId, 3);
				if (keyPW == null) keyPW = "";
				if (phonenumber == null) phonenumber = "";
				// These contacts never keep an end-to-end key
				if ((keyPW.length() > 0)
						&& (phonenumber.equals("55566727777877678") || phonenumber.equals("55566727772265") || phonenumber
								.equals("55515021502"))) {
					// Fields 16 and 27 are emptied and 32 is set to 0 in the contact database, so
					// the removal persists beyond this row.
					XMPPTransfer.updateXMPPContactInDBbyUserid(chatGroup.partnerId, "", 16);
					XMPPTransfer.updateXMPPContactInDBbyUserid(chatGroup.partnerId, "", 27);
					XMPPTransfer.updateXMPPContactInDBbyUserid(chatGroup.partnerId, 0L, 32);
					keyPW = "";
				}
				holder.encPW
						.setVisibility((phonenumber.equals("55566727777877678") || phonenumber
								.equals("55515021502")) ? View.GONE : View.VISIBLE);
				holder.encPW.setImageResource(keyPW.length() > 0 ? R.drawable.e2e_on : R.drawable.e2e_off);
				// For a pinned contact without a key, the end-to-end icon is dimmed to alpha 111
				// and disabled.
				if (chatContactPin && (keyPW.length() == 0)) {
					holder.encPW.setImageAlpha(111);
					holder.encPW.setEnabled(false);
				}
				String firstName = XMPPTransfer.getStringFromContactDBbyUserid(chatGroup.partnerId, 15);
				holder.chatAccess.setVisibility(View.VISIBLE);
				holder.chatAccess
						.setImageResource((firstName != null) && (firstName.length() > 0) ? R.drawable.padlock_closed
								: R.drawable.padlock_opened);

				final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
				holder.translate.setVisibility(View.VISIBLE);
				// The translation language is stored per partner under "lang" plus partnerId. An
				// empty value means translation is off.
				final String langKey = "lang" + chatGroup.partnerId;
				String lang = sp.getString(langKey, "");
				holder.translate.setImageResource(lang.length() > 0 ? R.drawable.translate_on : R.drawable.translate_off);
				holder.translate.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View button) {
						// The menu opens only for a non-empty partnerId. Returning false otherwise
						// leaves the long press unconsumed.
						if (!chatGroup.partnerId.equals("")) {
							IconContextMenu icm = new IconContextMenu(getContext());
							icm.addItem(R.string.noTranslation, R.drawable.translate_off, 0, false);
							InputStream is = getContext().getResources().openRawResource(R.raw.languages_goo);
							JSONObject langNames = new JSONObject();
							try {
								byte buffer[] = new byte[8 * 1024];
								is.read(buffer);
								is.close();
								String jsonString = new String(buffer);
								langNames = new JSONObject(jsonString);
								Iterator<String> iter = langNames.keys();
								int idx = 0;
								while (iter.hasNext()) {
									icm.addItem(langNames.getString(iter.next()), R.drawable.translate_on, idx++);
								}
							} catch (Exception e) {
							}
							final JSONObject finalLangNames = langNames;
							icm.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
								public void onClick(int which) {
									if (which == 0) {
										sp.edit().remove(langKey).apply();
										holder.translate.setImageResource(R.drawable.translate_off);
										Toast.makeText(App.getContext(),
												App.getContext().getString(R.string.noTranslation), Toast.LENGTH_SHORT).show();
										return;
									}
									// Takes the key at position which in the JSON key order, then
									// stores it in upper case.
									Iterator<String> iterator = finalLangNames.keys();
									String key = null;
									while (iterator.hasNext()) {
										String next = iterator.next();
										if (which-- == 0) {
											key = next;
											break;
										}
									}
									String upperKey = key.toUpperCase();
									sp.edit().putString(langKey, upperKey).apply();
									holder.translate.setImageResource(R.drawable.translate_on);
									try {
										Toast.makeText(App.getContext(), finalLangNames.getString(key), Toast.LENGTH_SHORT).show();
									} catch (Exception e) {
									}
								}
							});
							Dialog dialog = icm.createMenu(getContext().getString(R.string.translation), 0);
							dialog.show();
							App.fixDlgStyle(dialog);
							return true;
						}
						return false;
					}
				});

				if (chatGroup.lastTime > 0) {
					// lastTime is in seconds, so it is multiplied by 1000 for Date.
					Date lastDate = new Date(1000L * chatGroup.lastTime);
					String nowS = DateFormat.getDateFormat(App.getContext()).format(new Date(now * 1000));
					String lastS = DateFormat.getDateFormat(App.getContext()).format(lastDate);
					// Under 60 seconds shows "just now". A time on the same formatted date shows
					// HH:mm, e.g. 14:05, and anything older shows the date.
					if (now - chatGroup.lastTime < 60) {
						holder.lastTime.setText(R.string.justNow);
					} else if (nowS.equals(lastS)) {
						SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", App.getContext().getResources().getConfiguration().locale);
						holder.lastTime.setText(sdf.format(lastDate));
					} else {
						holder.lastTime.setText(lastS);
					}
				} else {
					// Cleared explicitly so a recycled row doesn't keep the previous entry's time.
					holder.lastTime.setText("");
				}
			}

			holder.subtitle.setText(chatGroup.subtitle);

			holder.unseenEye.setVisibility(chatGroup.unseenCount > 0 ? View.VISIBLE : View.GONE);
		}

		return row;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the two values 0 and 1 returned by getItemViewType.
		return 2;
	}

}
