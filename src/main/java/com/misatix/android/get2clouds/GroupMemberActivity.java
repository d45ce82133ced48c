/*
 * Lists a chat group's members in a sectioned list and, when started with selectMembers, lets the
 * user tick members and hands back their ids as the activity result. onCreate reads the intent
 * extras, builds groupUsers from XMPPTransfer lookups, gives each member a type bucket, appends a
 * trailing "add" entry and sorts the list by type and then by name. MemberAdapter draws that list,
 * showing a section header wherever the type changes. Row clicks, checkbox changes, long-press
 * deletion and the add-members dialog all change groupUsers in place, and in select mode they call
 * updateResult so the pending result follows the ticked entries.
 */
package com.misatix.android.get2clouds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GroupMemberActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Key for all group lookups here; it comes from the "groupId" extra.
	 */
	public String groupId;
	/**
	 * Shared by the activity and MemberAdapter, which read it by index. It is kept sorted by type
	 * then name, so the type 5 add entry is always the last element.
	 */
	public ArrayList<XMPPTransfer.GroupMember> groupUsers;
    /**
     * Stays null when the "lastMsgUsers" extra is absent, and the member loop checks for that.
     */
    public ArrayList<String> messageUserIds;

	public ListView mListView;
	/**
	 * Finds the list on first use and attaches the item click listener once, so callers should go
	 * through this getter rather than reading mListView directly.
	 */
	public ListView getListView() {
		if (mListView == null) {
			mListView = findViewById(R.id.list);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					onListItemClick((ListView)parent, v, position, id);
				}});
		}
		return mListView;
	}

	/**
	 * Select mode turns on row checkboxes, the OK menu item and the userids result.
	 */
	public boolean selectMembers;

	@Override
	public void onStart() {
		super.onStart();
		App.setCurrentActivity(this);
        fixEdge2Edge();
    }

    /**
     * On API 30 and above, pads the top layout by the system bar insets plus 8 px on each side, so
     * a 63 px status bar gives a top padding of 71. On older versions it does nothing.
     */
    public void fixEdge2Edge() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            LinearLayout top = findViewById(R.id.top);
            if (top != null) {
                top.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                        Insets barInsets = insets.getInsets(WindowInsets.Type.systemBars());
                        top.setPadding(barInsets.left+8, barInsets.top+8, barInsets.right+8, barInsets.bottom+8);
                        return insets;
                    }
                });
            }
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.group_members);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		selectMembers = getIntent().getBooleanExtra("selectMembers", false);
		setTitle((selectMembers?R.string.sendTo:R.string.members));

		groupId = getIntent().getStringExtra("groupId");
		String msgSender = getIntent().getStringExtra("msgSender");
		String [] lastMsgUsers = getIntent().getStringArrayExtra("lastMsgUsers");
		if (lastMsgUsers != null) {
			messageUserIds = new ArrayList<String>(Arrays.asList(lastMsgUsers));
		}

		// The password prompt runs on its own thread, so onCreate carries on building the list
		// while it is open. The answer is stored only when it differs from the string compared
		// below.
		if (getIntent().getBooleanExtra("setEncPW", false)) {
			new Thread(new Runnable() {
				public void run() {
					String userid = XMPPTransfer.getStringFromContactDBbyUserid(groupId, 2);

					String encPW = XMPPAlertActivity.AskForEncPW(App.getContext().getString(R.string.enterNewEncPW), userid);
					if (!encPW.equals("cAnCeLeD#NOS"))
						XMPPTransfer.updateXMPPContactInDBbyUserid(groupId, encPW, 16);
				}
			}).start();
		}

		new XMPPTransfer(false);
		XMPPTransfer.GroupMember[] allUserids = XMPPTransfer.getChatGroupUsers(groupId);
		// dynamically set the name
		groupUsers = new ArrayList<XMPPTransfer.GroupMember>();
		for (XMPPTransfer.GroupMember user: allUserids) {
			String name = XMPPTransfer.getStringFromContactDBbyUserid(user.userid, 2);
			String phone = XMPPTransfer.getStringFromContactDBbyUserid(user.userid, 4);
			// Display name: with neither name nor phone it uses the placeholder, with a name it
			// becomes "name (formatted phone)", and with only a phone it uses the raw phone. So
			// name is never null, which the comparators rely on.
			if ((name == null || name.length() == 0) && (phone == null || phone.length() == 0)) {
				user.name = getString(R.string.undisclosedMember);
			}
			else if (name != null && name.length() != 0) {
				user.name = name + " ("+App.XMPPGlobals.getPhoneNrToShow(phone)+")";
			}
			else {
				user.name = phone;
			}

			// type 0 == last message sender
			if (msgSender != null && msgSender.equals(user.userid)) {
				user.checked = !XMPPTransfer.getBoolFromContactDBbyUserid(user.userid, 10);
				user.type = 0;
				groupUsers.add(user);
			}
			// type 1 == last message users
			else if (messageUserIds != null && messageUserIds.contains(user.userid)) {
				
				user.checked = !XMPPTransfer.getBoolFromContactDBbyUserid(user.userid, 10);
				user.type = 1;
				groupUsers.add(user);
			}
			else {
				// Times are in seconds, shifted by the server offset. The cutoff is 30 days, or
				// 2,592,000 s, so with now = 10,000,000 a lastTime of 7,408,001 counts as active
				// and 7,408,000 as inactive.
				long now = System.currentTimeMillis()/1000 + App.mDiffNosServerTimeVsLocalTime;
				// users without activity within the last month count as inactive
				if (user.lastTime > now-30*24*60*60) {
					// type 2 == group request accepted
					if (user.state == 1) {
						user.type = 2;
						groupUsers.add(user);
					}
					else {
						// type 3 == other active
						user.type = 3;
						groupUsers.add(user);
					}
				}
				// type 4 == inactive
				else {
					user.type = 4;
					groupUsers.add(user);
				}
			}
		}
		// type 5 == (+) add new user(s)
		XMPPTransfer.GroupMember newEntry = new XMPPTransfer.GroupMember();
		newEntry.name = "";
		newEntry.type = 5;
		newEntry.checked = false;
		groupUsers.add(newEntry);
		
		Collections.sort(groupUsers, new Comparator<XMPPTransfer.GroupMember>() {

			public int compare(XMPPTransfer.GroupMember arg0, XMPPTransfer.GroupMember arg1) {
				// Types run 0 to 5, so subtracting them cannot overflow.
				if (arg0.type != arg1.type)
					return arg0.type-arg1.type;
				return arg0.name.compareTo(arg1.name);
			}});
		// A saved ":"-joined id string replaces the database-based ticks. A member is checked when
		// its userid occurs anywhere in that string, and the add entry, with no userid, stays
		// unchecked.
		if (savedInstanceState != null) {
			String reserved = savedInstanceState.getString("checked");
			if (reserved != null) {
				for (XMPPTransfer.GroupMember member: groupUsers) {
					// reinitiate selected members
					member.checked = (member.userid != null && reserved.contains(member.userid));
				}
			}
		}

		MemberAdapter adapter = new MemberAdapter();
		getListView().setAdapter(adapter);

		getListView().setLongClickable(true);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
				if (v == null)
					return true;
				// Ignores the press when only the add entry is left or the pressed row is the add
				// entry.
				if (groupUsers.size() <= 1)
					return true;

				final XMPPTransfer.GroupMember gm = groupUsers.get(position);
				if (gm.type == 5)
					return true;

				IconContextMenu iconContextMenu = new IconContextMenu(GroupMemberActivity.this);
				iconContextMenu.addItem(R.string.delete, R.drawable.delete, 2379001, false);
				iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
					public void onClick(int menuId) {
						if (menuId == 2379001) {
							// Deletes the member from storage, then removes it from the list by
							// the position captured at press time and redraws the list.
							XMPPTransfer.deleteChatGroupUser(groupId, gm.userid);
							groupUsers.remove(position);
							((MemberAdapter)getListView().getAdapter()).notifyDataSetChanged();
							getListView().invalidateViews();
							if (selectMembers) {
								updateResult();
							}
						}
					}
				});
				Dialog dlg = iconContextMenu.createMenu(gm.name, 0);
				dlg.show();
				App.fixDlgStyle(dlg);
				return true;
			}
		});

		getListView().setBackgroundColor(Color.WHITE);

		// In select mode the first result holds the preselected ids; otherwise the result is a
		// plain OK with no data.
		if (selectMembers)
			updateResult();
		else
			setResult(RESULT_OK, null);
	}

	/**
	 * Rebuilds the result on each call from the checked entries, in list order. The add entry is
	 * never checked, so it adds no null id.
	 */
	public void updateResult() {
		ArrayList<String> users = new ArrayList<String>();
		for (XMPPTransfer.GroupMember user: groupUsers) {
			if (user.checked)
				users.add(user.userid);
		}
		Intent intent = new Intent();
		intent.putStringArrayListExtra("userids", users);
		setResult(RESULT_OK, intent);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		try {
			// Builds ":id1:id2" from the checked members. A RuntimeException is printed and
			// skipped so super.onSaveInstanceState still runs.
			String reserved = "";
			for (XMPPTransfer.GroupMember member: groupUsers) {
				if (member.checked) {
					reserved += ":"+member.userid;
				}
			}
			outState.putString("checked", reserved);
		}
		catch (java.lang.RuntimeException e) {
			e.printStackTrace();
		}

		super.onSaveInstanceState(outState);
	}

	/**
	 * Reads groupUsers directly, so every change to that list must be followed by
	 * notifyDataSetChanged or invalidateViews. getItemId returns 0 for every row.
	 */
	public class MemberAdapter extends BaseAdapter  {
		public int getCount() {
			return groupUsers.size();
		}

		public Object getItem(int position) {
			return groupUsers.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public int getViewTypeCount() {
			return 1;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final View view;

			if (convertView == null) {
				view = getLayoutInflater().inflate(R.layout.group_member_row, parent, false);
			}
			else  {
				view = convertView;
			}

			bindView(position, view);

			return view;
		}

		public final void bindView(int position, View view) {
			// The position tag is read back by onCheckedChanged through the checkbox's
			// grandparent, so the checkbox must sit two levels below this row view.
			view.setTag(position);

			TextView sectionHeader = view.findViewById(R.id.sectionHeader);

			XMPPTransfer.GroupMember member = groupUsers.get(position);

			// set group header if type changes
			if (position == 0 || groupUsers.get(position-1).type != member.type)  {
				sectionHeader.setVisibility(View.VISIBLE);
				switch(member.type) {
					case 0: 
						sectionHeader.setText(getString(R.string.membertypeLastSender));
						break;
					case 1: 
						sectionHeader.setText(getString(R.string.membertypeLastMessage));
						break;
					case 2: 
						sectionHeader.setText(getString(R.string.membertypeApprovedActive));
						break;
					case 3: 
						sectionHeader.setText(getString(R.string.membertypeOtherActive));
						break;
					case 4: 
						sectionHeader.setText(getString(R.string.membertypeInactive));
						break;
					case 5:
						sectionHeader.setText(getString(R.string.membertypeAddFurther));
						break;
				}
			} 
			else  { 
				sectionHeader.setVisibility(View.GONE); 
			}
			CheckBox checkbox = view.findViewById(R.id.use_contact);
			checkbox.setVisibility((member.type == 5)?View.GONE:View.VISIBLE);
			// The tag is set first, so a listener left on a recycled checkbox that fires here
			// writes this member's own value back to the same position.
			checkbox.setChecked(member.checked);
			if (selectMembers) {
				checkbox.setOnCheckedChangeListener(GroupMemberActivity.this);
			}
			else{
				checkbox.setVisibility(View.GONE);
			}

			ImageView profile_pic = view.findViewById(R.id.profile_pic);
			profile_pic.setClipToOutline(true);
			// The lookup also runs for the add entry, but the type 5 check wins and shows the add
			// icon; otherwise a non-empty URI is loaded and anything else falls back to the
			// default picture.
			Uri imageUri = XMPPTransfer.getContactImageURIbyUserid(member.userid);
			if (member.type == 5) {
				profile_pic.setImageResource(R.drawable.add);
			}
			else if (imageUri != null && !imageUri.equals(Uri.EMPTY)) { 
				profile_pic.setImageURI(imageUri); 
			}
			else { 
				profile_pic.setImageResource(R.drawable.user_profile); 
			}
			((TextView)view.findViewById(R.id.name)).setText(member.name);
		}
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
		// Add new user(s)
		if (position == groupUsers.size()-1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.addToGroup);

			final List<XMPPTransfer.XMPPContact> contactsLst = XMPPTransfer.getAllRegisteredContactsFromDB();
			final ArrayList<XMPPTransfer.GroupMember> newUsers = new ArrayList<XMPPTransfer.GroupMember>();
			// Candidates are non-group contacts that are not already in groupUsers, not the user's
			// own numbers and not one of the numbers listed below.
			for (XMPPTransfer.XMPPContact contact: contactsLst) {
				//only add registered persons
				if (contact.isGroup != 0)
					continue;

				boolean notInGroup = true;
				for (XMPPTransfer.GroupMember user: groupUsers) {
					if (user.userid != null && user.userid.equals(contact.userid)) {
						notInGroup = false;
						break;
					}
				}
				// remove entries for own phones (display of own user since that device is not part)
				boolean isMyOwnPhone = (contact.regPhonenumber != null && contact.regPhonenumber.length() > 0 && 
					(contact.regPhonenumber.equals(App.XMPPGlobals.getMyXmppPhoneNr()) ||
					 contact.regPhonenumber.equals(App.XMPPGlobals.getMyXmppPhoneNrAdd())));

				if (notInGroup && !isMyOwnPhone) {
					if (contact.regPhonenumber != null && (contact.regPhonenumber.equals("55566727777877678") || 
														contact.regPhonenumber.equals("55566727772265") || 
														contact.regPhonenumber.equals("55515021502"))) {
						continue;
					}
					
					// New members get state 1 and type 4, so once added they sort into the
					// inactive section just above the add entry.
					XMPPTransfer.GroupMember member = new XMPPTransfer.GroupMember();
					member.name = contact.name+" ("+App.XMPPGlobals.getPhoneNrToShow(contact.orgPhonenumber)+")";
					member.userid = contact.userid;
					member.checked = false;
					member.state = 1;
					member.type = 4;
					newUsers.add(member);
				}
			}
			if (newUsers.size() > 0) {
				Collections.sort(newUsers, new Comparator<XMPPTransfer.GroupMember> () {
					public int compare(XMPPTransfer.GroupMember arg0, XMPPTransfer.GroupMember arg1) {
						return arg0.name.compareTo(arg1.name);
					}});

				ArrayList<String> namesArray = new ArrayList<String>();
				for (XMPPTransfer.GroupMember item: newUsers) {
					namesArray.add(item.name);
				}
				// Dialog indexes match newUsers indexes because the names are built from the
				// sorted newUsers, so which maps straight back to a candidate.
				builder.setMultiChoiceItems(namesArray.toArray(new String[namesArray.size()]), null, 
						new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						newUsers.get(which).checked = isChecked;
					}
				});

				builder.setNegativeButton(android.R.string.no, null);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Dialog alertDialog = (AlertDialog)dialog;
						// Only ticked candidates are added; they arrive checked, and the re-sort
						// puts the add entry back at the end.
						for (int i=0; i<newUsers.size(); i++) {
							if (newUsers.get(i).checked) {
								groupUsers.add(newUsers.get(i));
							}
						}
						// keep order ("add a user" is always the last item)
						Collections.sort(groupUsers, new Comparator<XMPPTransfer.GroupMember> (){
							public int compare(XMPPTransfer.GroupMember arg0, XMPPTransfer.GroupMember arg1) {
								if (arg0.type != arg1.type)
									return arg0.type-arg1.type;
								return arg0.name.compareTo(arg1.name);
							}});

						try {
							alertDialog.dismiss();
						} catch (Exception e) {
						}
						getListView().invalidateViews();
						
						// The id string is groupId plus ":"+userid for every checked member, old
						// or new, for example "g:u1:u2".
						String ids = groupId;
						for (XMPPTransfer.GroupMember user: groupUsers) {
							if (user.checked)
								ids += ":"+user.userid;
						}
						// adds user to database
						XMPPTransfer.updateChatGroupUsers(ids, false);
						if (selectMembers) {
							updateResult();
						}
					}
				});

				Dialog dlg = builder.create();
				dlg.show();
				App.fixDlgStyle(dlg);
			}
			else {
				// With no candidates, the yes/no prompt runs off the UI thread, and an answer of 1
				// opens the contact picker with groups disallowed.
				new Thread(new Runnable() {
					public void run() {
						if (ToastActivity.YesNoMessageBox(getString(R.string.noValidContacts)+"\n"+getString(R.string.createNewContact)+"?") == 1) {
							Intent intent = new Intent(GroupMemberActivity.this, ContactPickerActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.putExtra("allow_groups", false);
							startActivity(intent);
						}
					}
				}).start();
			}
		}
		else {
			// Outside select mode a member tap does nothing. Here setChecked also fires
			// onCheckedChanged, which stores the same value and calls updateResult again.
			if (selectMembers) {
				groupUsers.get(position).checked = !groupUsers.get(position).checked;
				((CheckBox) v.findViewById(R.id.use_contact)).setChecked(groupUsers.get(position).checked);
				updateResult();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (selectMembers) {
			// The OK item, id 2379101, is always shown in the action bar and is built only in
			// select mode.
			menu.add(0, 2379101, Menu.NONE, getString(android.R.string.ok));
			MenuItem[] menuItems = new MenuItem[]{menu.getItem(0)};
			menuItems[0].setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// OK finishes with the last result from updateResult, while Home in select mode
			// replaces it with RESULT_CANCELED first.
			case 2379101:
				finish();
				break;
			case android.R.id.home:
				if (selectMembers) {
					setResult(RESULT_CANCELED, null);
				}
				finish();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Recovers the row position from the tag that bindView set on the checkbox's grandparent
		// view.
		int position = (Integer)((View)buttonView.getParent().getParent()).getTag();
		groupUsers.get(position).checked = isChecked;
		updateResult();
	}
}
