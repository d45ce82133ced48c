/*
 * Shows the list of chats, searches it, and routes the user into a chat, a new group or contact
 * picking. fillDrawer refills groupTitles in place from the message database, using getGroup to
 * turn one partner id into a ChatGroup row, and in search mode appends contact, group and
 * message-hit sections before attaching a fresh ChatGroupAdapter. Taps go through startChatWith,
 * which asks for the chat's four-digit PIN when one is stored and saves the partner id under the
 * "currentChatWith" preference. Long-press menus, row icons and the options menu edit contact
 * fields or notes, and several of them then call fillDrawer again. App.mPickerLastChat chooses
 * between a full rebuild (-1) and a one-row reload in onResume and onNewIntent.
 */
package com.misatix.android.get2clouds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.misatix.android.get2clouds.webrtc.CallActivity;

import java.io.InputStream;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

/**
 * Static fields here are shared by every instance and outlive a single screen within the process,
 * which is why the search text is reset in onCreate and the password inputs are reset by the
 * dialog handlers.
 */
public class ChatPickerActivity extends AppCompatActivity
{
    public ListView mListView;
    /**
     * Finds R.id.list on the first call and caches it; onCreate stores the same view in
     * mDrawerList, so both fields refer to the one ListView that carries the adapter and the
     * pull-gesture touch listener.
     */
    public ListView getListView()
    {
        if (mListView == null)
            mListView = findViewById(R.id.list);
        return mListView;
    }

    public ListView mDrawerList;

    /**
     * Shared search filter: an empty string means normal list mode, anything else makes fillDrawer
     * build the search sections. Being static, it would carry over into a new instance, so
     * onCreate empties it before wiring the search box.
     */
    public static String mSearchText = "";
    public int maxNotesToShow = 20;
    public View mMoreView = null;

    /**
     * Rows behind the list adapter, so a ListView position is used directly as an index here.
     * Index 0 is the header fillDrawer adds first. Rows with a null partnerId are headers; among
     * them only the new-message header has a non-null subtitle, which the click handlers use to
     * recognise it.
     */
    public ArrayList<ChatGroup> groupTitles = new ArrayList<>();

    /**
     * Counter value offered by getUnusedLivingGroupName when the name for the saved counter was
     * already taken; OnNewGroup's OK handler saves it to the "livingGroupCounter" preference when
     * it is positive.
     */
    public static int mOfferedLivingGroupCounter;
    /**
     * Dialog built by AskUserForPrivateEncPW, kept static so the match checks can reach its OK
     * button; set back to null by the cancel handler and by a successful OK.
     */
    public static AlertDialog alertPrivPW;
    /**
     * Last values typed into the two password boxes, written by CheckPasswordMatch on every edit
     * and used to prefill the boxes when the dialog is built again.
     */
    public static String encPWFromUser1;
    public static String encPWFromUser2;
    /**
     * Option chosen in the single-choice list of onPrivateEncrytPW, read by that dialog's OK
     * handler to decide between showing, changing and deleting the password.
     */
    public static ChatViewActivity.EncPwAlertMode encPwAlertMode = ChatViewActivity.EncPwAlertMode.CHANGE;
    public static Handler myHandler = new Handler();

    /**
     * Makes fillDrawer open the contact picker by itself at most once per instance, the first time
     * the normal list holds nothing but its header.
     */
    public boolean autoEnteredContacts = false;

    /**
     * Builds one ChatGroup row for a partner id. The title is field 2 for groups and field 30
     * otherwise; a non-empty person name gets the displayed form of the field-3 phone appended,
     * while an empty name is passed on unchanged. Unless field 15 holds a PIN, the last note with
     * a send or receive time supplies the preview text, the preview icon and the row time. The
     * caller owns db and must have it open; this method only uses and closes its own cursors.
     */
    public ChatGroup getGroup(DataAdapter db, String partnerId)
    {
        boolean isGroup = XMPPTransfer.getBoolFromContactDBbyUserid(partnerId, 19);

        String nameFromPhone = XMPPTransfer.getStringFromContactDBbyUserid(partnerId, isGroup ? 2 : 30);
        if (nameFromPhone != null && nameFromPhone.length() > 0)
            if (!isGroup)
                nameFromPhone += " " + App.XMPPGlobals.getPhoneNrToShow(XMPPTransfer.getStringFromContactDBbyUserid(partnerId, 3));
        String displayName = nameFromPhone;
        Uri image = XMPPTransfer.getContactImageURIbyUserid(partnerId);
        Uri lastNoteImage = Uri.parse("android.resource://com.misatix.android.get2clouds/" + R.drawable.rounded_rectangle);
        String pin = XMPPTransfer.getStringFromContactDBbyUserid(partnerId, 15);

        DataAdapter.BotherMeNoteInfo botherMeNote = null;
        // chats protected by a PIN show no preview of their last message
        if (pin == null || pin.length() == 0)
        {
            // LIKE with a trailing % matches every msgGroup that starts with the partner id,
            // including values that carry a suffix after the id; moveToLast takes the final row
            // the cursor returns as the preview note.
            Cursor cur = db.fetchAllBotherMeNotesWhere("msgGroup LIKE '" + partnerId + "%' AND (receiveTime>0 OR sentTime>0)");
            if (cur.moveToLast())
            {
                botherMeNote = DataAdapter.createBotherMeNoteInfoFromCursor(cur);
                // The selfie icon is used only for received notes with the selfie flag. Otherwise
                // && binds tighter than ||, so the saved preview file is used when the note has a
                // sheet type other than -1, or when it is a received note with a photo; a sent
                // photo with sheet type -1 keeps the rounded-rectangle icon.
                if (botherMeNote.getReceiveTime() != 0 && botherMeNote.hasSelfieCheckSet())
                {
                    lastNoteImage = Uri.parse("android.resource://com.misatix.android.get2clouds/" + R.drawable.selfie_check);
                }
                else if (botherMeNote.getSheetType() != -1 || botherMeNote.getReceiveTime() > 0 && botherMeNote.hasPhoto())
                {
                    lastNoteImage = Uri.fromFile(db.getFileStreamPath(DataAdapter.getPreviewFileName(botherMeNote.getId())));
                }
            }
            cur.close();
        }

        // Counted even for PIN-protected chats, so the row can carry this number as its unseen
        // value while the preview stays hidden.
        Cursor curErr = db.fetchAllBotherMeNotesWhere("msgGroup LIKE '" + partnerId + "%' AND sendState = 6");
        int unseen = curErr.getCount();
        curErr.close();

        boolean isBlocked = XMPPTransfer.getBoolFromContactDBbyUserid(partnerId, 10);
        // botherMeNote is still null when a PIN is set or no timed note exists; the row time is
        // then 0, otherwise the note's creation time divided by 1000.
        Spannable subt2 = EmojiSupport.getEmotifiedText(App.textFromNote(botherMeNote), 24, true);
        ChatGroup retValue = new ChatGroup(displayName, partnerId, lastNoteImage, subt2, image, unseen, isBlocked, isGroup, (botherMeNote == null ? 0 : botherMeNote.getCreationTime() / 1000));

        return retValue;
    }

    /**
     * Refills groups in place, so the caller's list keeps its identity, then sets a new adapter on
     * drawerList. Rows come in this order: a header, one row per stored chat that passes the
     * search, and in search mode a contacts section, a groups section and a messages section, each
     * under its own header. groupTitlesSet records partner ids already listed so the contact and
     * group sections skip them; message hits are added without that check. It opens and closes its
     * own DataAdapter.
     */
    public void fillDrawer(Context context, ListView drawerList, ArrayList<ChatGroup> groups)
    {
        groups.clear();
        final Set<String> groupTitlesSet = new HashSet<>();

        // The search header gets a null subtitle while the new-message header gets an empty but
        // non-null one; onItemClick and the long-press handler rely on that difference to treat
        // only the latter as tappable.
        if (mSearchText.length() > 0)
            groups.add(new ChatGroup(getString(R.string.chats), null, null, null, null, 0, false, false, 0));
        else
            groups.add(new ChatGroup(getString(R.string.newMessage), null, null, new SpannableStringBuilder(""), null, 0, false, false, 0));

        DataAdapter db = new DataAdapter();
        db.open(true);
        Cursor cur = db.fetchAllGroups();

        cur.moveToFirst();
        while (!cur.isAfterLast())
        {
            String partnerId = cur.getString(0);
            if (partnerId != null)
            {
                // A stored id may hold parts joined by ':'; name and phone lookups use the first
                // part, while the group flag and getGroup get the whole id. For "a:b", names come
                // from "a".
                String[] phoneNrs = partnerId.split(":");
                boolean isGroup = XMPPTransfer.getBoolFromContactDBbyUserid(partnerId, 19);
                String nameFromPhone = XMPPTransfer.getStringFromContactDBbyUserid(phoneNrs[0], isGroup ? 2 : 30);
                // Fallback names used for search matching: an unnamed group becomes the
                // livingGroup string plus "X", an unnamed person becomes the displayed phone
                // number. getGroup does not apply this fallback, so the shown title can differ
                // from the text searched.
                if (nameFromPhone == null || nameFromPhone.equals(""))
                {
                    if (isGroup)
                        nameFromPhone = App.getContext().getString(R.string.livingGroup) + "X";
                    else if (nameFromPhone == null || nameFromPhone.equals(""))
                        nameFromPhone = App.XMPPGlobals.getPhoneNrToShow(XMPPTransfer.getStringFromContactDBbyUserid(phoneNrs[0], 3));
                }
                String displayName = nameFromPhone;

                // Matching is case-insensitive on the name but a plain case-sensitive substring
                // test on the raw field-3 phone, so typing "12" matches any stored number
                // containing those digits in that order.
                if (mSearchText.length() > 0)
                {
                    boolean validHit = false;

                    if (displayName != null)
                        if (displayName.toLowerCase().contains(mSearchText.toLowerCase()))
                            validHit = true;

                    String stringNr = XMPPTransfer.getStringFromContactDBbyUserid(phoneNrs[0], 3);
                    if (stringNr != null && stringNr.contains(mSearchText))
                        validHit = true;

                    if (!validHit)
                    {
                        // The cursor has to advance before continue, because the moveToNext at the
                        // bottom of the loop is skipped; without it the loop would test the same
                        // row forever.
                        cur.moveToNext();
                        continue;
                    }
                }

                groups.add(getGroup(db, partnerId));

                groupTitlesSet.add(partnerId);
            }
            cur.moveToNext();
        }
        cur.close();

        if (mSearchText.length() > 0)
        {
            // One contact list serves both the contacts section and the groups section below.
            List<XMPPTransfer.XMPPContact> contacts = XMPPTransfer.getAllContactsFromDB(0, true);

            groups.add(new ChatGroup(getString(R.string.contacts), null, null, null, null, 0, false, false, 0));
            for (int i = 0; contacts != null && i < contacts.size(); i++)
            {
                XMPPTransfer.XMPPContact contact = contacts.get(i);
                // Contacts with an empty userid or already shown as a chat row are skipped; a
                // match is a case-insensitive name hit or a substring hit in regPhonenumber.
                if (contact.userid.length() != 0 && !groupTitlesSet.contains(contact.userid))
                {
                    if (contact.name.toLowerCase().contains(mSearchText.toLowerCase())
                        || contact.regPhonenumber != null && contact.regPhonenumber.contains(mSearchText)
                       )
                    {
                        groups.add(getGroup(db, contact.userid));

                        groupTitlesSet.add(contact.userid);
                    }
                }
            }

            groups.add(new ChatGroup(getString(R.string.groups), null, null, null, null, 0, false, false, 0));
            for (int i = 0; contacts != null && i < contacts.size(); i++)
            {
                XMPPTransfer.XMPPContact contact = contacts.get(i);
                // A group contact not yet listed is added when any member's name (field 30) or
                // phone (field 3) matches; break stops at the first matching member, so the group
                // is added once even when several members match.
                if (XMPPTransfer.getBoolFromContactDBbyUserid(contact.userid, 19))
                {
                    if (!groupTitlesSet.contains(contact.userid))
                    {
                        XMPPTransfer.GroupMember[] groupMembers = XMPPTransfer.getChatGroupUsers(contact.userid);
                        if (groupMembers != null && groupMembers.length > 0)
                        {
                            for (int gm = 0; gm < groupMembers.length; gm++)
                            {
                                if (groupMembers[gm].userid.length() != 0)
                                {
                                    String nameFromPhone = XMPPTransfer.getStringFromContactDBbyUserid(groupMembers[gm].userid, 30);
                                    String stringNr = XMPPTransfer.getStringFromContactDBbyUserid(groupMembers[gm].userid, 3);
                                    if ((nameFromPhone != null && nameFromPhone.toLowerCase().contains(mSearchText.toLowerCase())
                                            || stringNr != null && stringNr.contains(mSearchText))
                                    )
                                    {
                                        groups.add(getGroup(db, contact.userid));

                                        groupTitlesSet.add(contact.userid);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            groups.add(new ChatGroup(getString(R.string.messages), null, null, null, null, 0, false, false, 0));
            // The SQL LIKE only narrows the candidates: single quotes in the search text are
            // doubled to keep the literal intact, and rows come back by descending _id. Each
            // candidate is checked again below on cleaned text, so hits that exist only in a
            // payment prefix or in image markup are dropped.
            cur = db.fetchAllBotherMeNotes("text LIKE '%" + mSearchText.replace("'", "''") + "%'", "_id DESC");
            cur.moveToFirst();
            while (!cur.isAfterLast())
            {
                DataAdapter.BotherMeNoteInfo msg = DataAdapter.createBotherMeNoteInfoFromCursor(cur);

                // search only the text part, skipping a payment prefix and <img> tags
                int i;
                String text = msg.getText().toLowerCase();
                if (msg.isPayment())
                    if ((i = text.indexOf(';')) >= 0)
                        text = text.substring(i+1);
                // Each <img ...\"> segment is cut out, and a tag with no closing \"> cuts the text
                // off at the tag. Example: "hi <img src=\"cat.png\">there" becomes "hi there", so
                // a search for "png" that matched in the database no longer counts as a hit.
                while ((i = text.indexOf("<img"))>=0)
                {
                    int i2 = text.indexOf("\">", i);
                    if (i2 >= 0)
                        text = text.substring(0, i) + text.substring(i2 + 2);
                    else
                        text = text.substring(0, i);
                    i = text.indexOf("<img");
                }

                if (text.contains(mSearchText.toLowerCase()))
                {
                    // The partner id is the first 32 characters of msgGroup, the same length
                    // onActivityResult requires of picked ids and that the delete-unregistered
                    // query compares with substr(msgGroup,1,32).
                    String partnerId = msg.getMsgGroup().substring(0, 32);

                    boolean isGroup = XMPPTransfer.getBoolFromContactDBbyUserid(partnerId, 19);
                    String nameFromPhone = XMPPTransfer.getStringFromContactDBbyUserid(partnerId, isGroup ? 2 : 30);
                    if (nameFromPhone == null || nameFromPhone.equals(""))
                    {
                        if (isGroup)
                            nameFromPhone = App.getContext().getString(R.string.livingGroup) + "X";
                        else if (nameFromPhone == null || nameFromPhone.equals(""))
                            nameFromPhone = App.XMPPGlobals.getPhoneNrToShow(XMPPTransfer.getStringFromContactDBbyUserid(partnerId, 3));
                    }
                    String displayName = nameFromPhone;
                    Uri image = null;

                    boolean isBlocked = XMPPTransfer.getBoolFromContactDBbyUserid(partnerId, 10);
                    image = Uri.parse("android.resource://com.misatix.android.get2clouds/" + R.drawable.rounded_rectangle);
                    Spannable text2 = EmojiSupport.getEmotifiedText(App.textFromNote(msg), 24, true);
                    // The bold span starts at the first case-insensitive occurrence in the
                    // emotified text and covers mSearchText.length() characters; for "Hello World"
                    // and "wor", startS is 6 and characters 6 to 8 are bolded. When the term is
                    // not found there, nothing is bolded.
                    int startS = TextUtils.indexOf(text2.toString().toLowerCase(), mSearchText.toLowerCase());
                    if (startS >= 0)
                        text2.setSpan(new StyleSpan(Typeface.BOLD), startS, startS+mSearchText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Title is the locale's date format of the sent time followed by the name. A
                    // hit row carries the rounded-rectangle resource as its contact picture, which
                    // onItemClick checks to keep the search active after opening it; its unseen
                    // count and time are 0.
                    String dateText = DateFormat.getDateFormat(this).format(new Date(msg.getSentTime()));
                    String title = dateText + " " + displayName;
                    groups.add(new ChatGroup(title, partnerId, null, text2, image, 0, isBlocked, isGroup, 0));
                }

                cur.moveToNext();
            }
            cur.close();
        }

        db.close();

         drawerList.setAdapter(new ChatGroupAdapter(context, android.R.layout.simple_spinner_item, groups, false));
         drawerList.setDividerHeight(1);

        // Only in normal mode and only when no chat row was added, since a size of 1 is just the
        // header; pickContact itself also refuses while a picker is already running.
        if (mSearchText.length() == 0 && groups.size() <= 1 && !autoEnteredContacts)
        {
            autoEnteredContacts = true;
            pickContact(1904, true);
        }
    }

    public static boolean showSavedMessageAfterNoteCopy;

    /**
     * Full-screen copy of a contact picture placed over the list by onProfilePic; null means none
     * is shown, and onFullClick removes it.
     */
    public ImageView fullImage = null;

    public void onFullClick(View v)
    {
        if (fullImage == null)
            return;

        // The overlay was inserted into the list's parent LinearLayout, so it is removed from that
        // same parent.
        LinearLayout parent = (LinearLayout)findViewById(R.id.list).getParent();
        parent.removeView(fullImage);
        fullImage = null;
    }

    /**
     * Row-picture handler: while an overlay is shown, a tap on any picture closes it instead of
     * opening another.
     */
    public void onProfilePic(View view)
    {
        if (fullImage != null)
        {
            onFullClick(view);
            return;
        }

        LinearLayout subView = (LinearLayout)view.getParent().getParent();
        ListView subList = (ListView)subView.getParent();
        // The tapped view sits two levels inside a row that is a direct child of the ListView;
        // adding the row's child index to the first visible position gives its adapter position,
        // e.g. first visible 5 and child index 2 give groupTitles index 7. Position 0 is the
        // header, which opens the contact picker instead.
        int position = subList.getFirstVisiblePosition() + subList.indexOfChild(subView);

        if (position > 0)
        {
            Uri imgUri = groupTitles.get(position).contactPic;
            if (imgUri != null && !Uri.EMPTY.equals(imgUri))
            {
                fullImage = new ImageView(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                fullImage.setLayoutParams(params);
                fullImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                fullImage.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onFullClick(v);
                    }
                });
                fullImage.setImageURI(imgUri);
                LinearLayout parent = (LinearLayout)findViewById(R.id.list).getParent();
                // Index 1 places the image right after the parent's first child.
                parent.addView(fullImage, 1);
            }
        }
        else
            pickContact(1904, true);
    }

    /**
     * Partner chosen for a pending shared text or file (App.textForNewMessage or
     * App.urisForNewMessage); while it is null, such a pending share makes onCreate and
     * onNewIntent open the picker. Set from a 1904 result and cleared by startChatWith.
     */
    public String contactForNewMessage = null;
    /**
     * Guards against launching the contact picker twice; set by pickContact and reset when the
     * 1904 result arrives in onActivityResult.
     */
    public boolean subActivityStarted = false;

    /**
     * The result returns to onActivityResult under requestCode; every caller here passes 1904.
     * CLEAR_TOP with SINGLE_TOP lets an already running picker in this task be brought to the
     * front instead of stacking a new one.
     */
    public void pickContact(int requestCode, boolean allow_groups)
    {
        if (subActivityStarted)
            return;
        subActivityStarted = true;

        Intent cpIntent = new Intent(this, ContactPickerActivity.class);
        cpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        cpIntent.putExtra("allow_groups", allow_groups);

        startActivityForResult(cpIntent, requestCode);
    }

    /**
     * Walks every note ordered by sentTime from the last row back to the first, deleting each
     * whose msgGroup starts with partnerId and cancelling its notification, whose id is the note
     * id plus a fixed offset. The list is rebuilt only if every DeleteNote call returned true; the
     * chat's PIN in field 15 is cleared in any case, after the refresh.
     */
    public void deleteChat(String partnerId)
    {
        boolean ok = true;
        DataAdapter db = new DataAdapter();
        db.open(true);
        Cursor cur = db.fetchAllBotherMeNotes(null, "sentTime");

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (cur != null)
        {
            if (cur.moveToLast())
            {
                while (!cur.isBeforeFirst())
                {
                    DataAdapter.BotherMeNoteInfo existingNote = DataAdapter.createBotherMeNoteInfoFromCursor(cur);

                    if (existingNote != null && partnerId != null)
                    {
                        if (existingNote.getMsgGroup() != null)
                        {
                            if (existingNote.getMsgGroup().startsWith(partnerId))
                            {
                                ok &= DataAdapter.DeleteNote(existingNote.getId());
                                nm.cancel((int) existingNote.getId() + 13372344);
                            }
                        }
                    }
                    cur.moveToPrevious();
                }
            }
            cur.close();
        }
        db.close();

        if (ok)
            fillDrawer(this, mDrawerList, groupTitles);

        XMPPTransfer.updateXMPPContactInDBbyUserid(partnerId, "", 15);
    }

    /**
     * Starts from the saved "livingGroupCounter" and counts up until the livingGroup string plus
     * that number is not among the returned names. Example: saved counter 3 with the names for 3
     * and 4 taken returns the name for 5 and sets mOfferedLivingGroupCounter to 5; with no clash
     * it returns the name for 3 and leaves that field as it was.
     */
    public static String getUnusedLivingGroupName()
    {
        List<String> allContacts = XMPPTransfer.getStringsFromContactDB("name", 19);
        String livingGroupName1 = "";
        SharedPreferences defPref = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        int offset = defPref.getInt("livingGroupCounter", 0);

        livingGroupName1 = App.getContext().getResources().getString(R.string.livingGroup) + (offset);
        int livingGroupCounter = 0;
        while (allContacts.contains(livingGroupName1))
        {
            livingGroupCounter++;
            livingGroupName1 = App.getContext().getResources().getString(R.string.livingGroup) + (offset + livingGroupCounter);
        }

        if (livingGroupCounter > 0)
            mOfferedLivingGroupCounter = offset + livingGroupCounter;

        return livingGroupName1;
    }

    /**
     * Asks for a group name, prefilled by getUnusedLivingGroupName, plus whether to set an
     * encryption password. OK creates the group contact locally and opens GroupMemberActivity
     * under request 1906; onActivityResult then opens the new chat from the "currentChatWith"
     * preference saved here.
     */
    public void OnNewGroup()
    {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        final EditText input = new EditText(this);
        input.setMaxLines(1);

        input.setText(getUnusedLivingGroupName());
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins((int) (20 * Resources.getSystem().getDisplayMetrics().density), 0, (int) (20 * Resources.getSystem().getDisplayMetrics().density), 0);
        input.setLayoutParams(params);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(input);

        // One-element array so the checkbox listener, an anonymous class, can change a value the
        // OK handler reads later; a captured local itself cannot be reassigned.
        final boolean[] doEncPW = new boolean[] { false };

        final CheckBox encryptPw = new CheckBox(this);

        encryptPw.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        encryptPw.setText(App.getContext().getResources().getString(R.string.setencpw));
        encryptPw.setPadding(15, 15, 15, 15);
        encryptPw.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());

                boolean isChecked = ((CheckBox) view).isChecked();

                if (isChecked)
                {
                    doEncPW[0] = true;
                }

                else
                {
                    doEncPW[0] = false;
                }

            }
        });

        linearLayout.addView(encryptPw);

        final AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle(R.string.enterGroupName)
                .setNegativeButton(android.R.string.no, null)
                .setView(linearLayout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                        String userName = input.getText().toString();

                        // The name is stripped of forbidden characters, cut to 64 characters and
                        // then passed to getUnusedContactName, so the stored name may differ from
                        // what was typed.
                        userName = XMPPTransfer.removeForbiddenChars(userName);
                        userName = XMPPTransfer.getUnusedContactName(userName.length() > 64 ? userName.substring(0, 64) : userName);

                        Random rand = new Random();
                        // The new group id is the md5 of the own phone number, the current time in
                        // milliseconds and a random number below 100000, so two groups created in
                        // the same millisecond still get different ids unless the random parts
                        // coincide.
                        String partnerID =  FileTransferActivity.md5((XMPPPhonenumber.ReadPhonenumber() + System.currentTimeMillis() + rand.nextInt(100000)).getBytes());
                        XMPPTransfer.XMPPContact xmppContact = new XMPPTransfer.XMPPContact(null, null, partnerID, userName, null, "android", "", false, "", "", true, 0);

                        XMPPTransfer.addXMPPContactToDB(xmppContact, false);

                        // Only names still starting with the livingGroup string advance the
                        // counter: to the offered value when getUnusedLivingGroupName found a
                        // clash, otherwise to the saved value plus 1. A group given another name
                        // leaves the counter alone.
                        if (userName.startsWith(getString(R.string.livingGroup)))
                        {
                            int counterLG = mOfferedLivingGroupCounter;
                            if (counterLG <= 0)
                                counterLG = sharedPreferences.getInt("livingGroupCounter", 0) + 1;
                            sharedPreferences.edit().putInt("livingGroupCounter", counterLG).apply();
                        }

                        sharedPreferences.edit().putString("currentChatWith", partnerID).apply();

                        Intent intentGM = new Intent(ChatPickerActivity.this, GroupMemberActivity.class);
                        intentGM.putExtra("groupId", partnerID);
                        intentGM.putExtra("selectMembers", false);
                        intentGM.putExtra("setEncPW", doEncPW[0]);

                        // Errors from dismiss are ignored so that GroupMemberActivity is still
                        // started.
                        try
                        {
                            arg0.dismiss();
                        }
                        catch (Exception e)
                        {

                        }

                        startActivityForResult(intentGM, 1906);
                    }
                })
                .create();

        // OK is disabled while the trimmed name is empty, e.g. a name of only spaces; the check
        // runs on edits, so the prefilled name starts with OK enabled.
        input.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s) {
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!(s.toString().trim().length() == 0));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        alert.show();
        App.fixDlgStyle(alert);
    }

    /**
     * Counts starts in "numberOfCPStarts" and sets mPickerLastChat to -1 so the following onResume
     * rebuilds the whole list; the list is filled there, not here. It then wires the list, search
     * box and action-bar listeners and finally acts on the launch extras.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_picker);

        App.mPickerLastChat = -1;
        FileTransferActivity.putSharedPreferencesLong("numberOfCPStarts",
                FileTransferActivity.getSharedPreferencesLong("numberOfCPStarts")+1);

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        mDrawerList = findViewById(R.id.list);
        mDrawerList.setLongClickable(true);
        mDrawerList.setOnItemLongClickListener(new ListView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int pos, long id)
            {
                // pos is used directly as an index into groupTitles, which holds exactly the
                // adapter's rows.
                final ChatGroup chatGroup = groupTitles.get(pos);

                if (chatGroup.partnerId != null)
                {
                    IconContextMenu icm = new IconContextMenu(ChatPickerActivity.this);
                    icm.addItem(R.string.delete, R.drawable.delete, 2376001, false);
                    if (chatGroup.partnerBlocked)
                        icm.addItem(R.string.unblockUser, R.drawable.user_profile_checked, 2376003, false);
                    else
                        icm.addItem(R.string.blockUser, R.drawable.user_profile_blocked, 2376002, false);
                    // Add-to-contacts is offered for person chats whose contact record is missing
                    // or has rawContactID 0.
                    if (!chatGroup.isGroup)
                    {
                        XMPPTransfer.XMPPContact contact = XMPPTransfer.getXMPPContactFromDB(chatGroup.partnerId, 1);
                        long rawId = contact != null ? contact.rawContactID : 0;
                        if (rawId == 0)
                            icm.addItem(R.string.addToContacts, R.drawable.contact_book_add, 2376004, false);
                    }

                    icm.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener()
                    {
                        public void onClick(int menuId)
                        {
                            if (menuId == 2376001)
                            {
                                // Deletion waits for confirmation; deleteChat then refreshes the
                                // list itself.
                                AlertDialog dialog = new AlertDialog.Builder(ChatPickerActivity.this)
                                        .setTitle(R.string.app_name)
                                        .setMessage(R.string.delete_chat)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                                deleteChat(chatGroup.partnerId);
                                            }
                                        })
                                        .setNegativeButton(android.R.string.no, null)
                                        .create();

                                dialog.show();
                                App.fixDlgStyle(dialog);
                            }
                            else if (menuId == 2376002)
                            {
                                // Blocking updates the row object and field 10, then rebuilds the
                                // whole list so the change shows.
                                chatGroup.partnerBlocked = true;
                                XMPPTransfer.updateXMPPContactInDBbyUserid(chatGroup.partnerId, true, 10);

                                fillDrawer(ChatPickerActivity.this, mDrawerList, groupTitles);
                            }
                            else if (menuId == 2376003)
                            {
                                chatGroup.partnerBlocked = false;
                                XMPPTransfer.updateXMPPContactInDBbyUserid(groupTitles.get(pos).partnerId, false, 10);

                                fillDrawer(ChatPickerActivity.this, mDrawerList, groupTitles);
                            }
                            else if (menuId == 2376004)
                            {
                                // Opens the system insert-or-edit contact screen prefilled with
                                // the field-3 phone and the row title; request 63926 reaches the
                                // default branch of onActivityResult.
                                Intent addContactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                                addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, XMPPTransfer.getStringFromContactDBbyUserid(chatGroup.partnerId, 3));
                                addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, chatGroup.displayName);
                                addContactIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                                startActivityForResult(addContactIntent, 63926);
                            }
                        }
                    });

                    Dialog iconDlg = icm.createMenu(groupTitles.get(pos).displayName, 0);
                    iconDlg.show();
                    App.fixDlgStyle(iconDlg);

                    return true;
                }
                else if (chatGroup.partnerId == null && chatGroup.subtitle != null)
                {
                    IconContextMenu icm = new IconContextMenu(ChatPickerActivity.this);
                    icm.addItem(R.string.existingUser, R.drawable.send_direct_b, 2378001, false);
                    icm.addItem(R.string.newGroup, R.drawable.send_multi, 2378002, false);
                    icm.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener()
                    {
                        public void onClick(int menuId)
                        {
                            if (menuId == 2378001)
                                pickContact(1904, true);
                            else if (menuId == 2378002)
                                OnNewGroup();
                        }
                    });

                    Dialog iconDlg = icm.createMenu(App.getContext().getResources().getString(R.string.newMessage), 0);
                    iconDlg.show();
                    App.fixDlgStyle(iconDlg);

                    return true;
                }

                return false;
            }
        });

        mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                ChatGroup chatGroup = groupTitles.get(position);
                // In normal mode, tapping the new-message header opens the contact picker.
                if (chatGroup.partnerId == null && chatGroup.subtitle != null)
                {
                    pickContact(1904, true);
                    return;
                }

                if (chatGroup.partnerId != null)
                {
                    // Rows whose picture is the rounded-rectangle resource are message hits, and
                    // for them the search stays. For other rows mSearchText is cleared before the
                    // box is emptied, so the watcher sees equal text and does not rebuild the list
                    // here.
                    if (chatGroup.contactPic == null || !chatGroup.contactPic.getPath().contains("" + R.drawable.rounded_rectangle))
                    {
                        final EditText tv = findViewById(R.id.searchInput);

                        ChatPickerActivity.mSearchText = "";
                        tv.setText("");
                    }

                    // Remembered so onResume and onNewIntent reload just this row when the user
                    // comes back.
                    App.mPickerLastChat = position;

                    startChatWith(chatGroup.partnerId);
                }
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The watcher is attached only after the box is emptied, so this clearing triggers no
        // rebuild.
        final EditText tv = findViewById(R.id.searchInput);
        ChatPickerActivity.mSearchText = "";
        tv.setText("");
        tv.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String currentText = ((EditText)findViewById(R.id.searchInput)).getText().toString();
                try {
                    // Rebuilds only when the text changed in more than letter case, so typing
                    // "ann" after "Ann" keeps the old list and the old mSearchText. Any exception
                    // from fillDrawer is swallowed so typing can go on.
                    if (!currentText.toLowerCase().equals(mSearchText.toLowerCase())) {
                        mSearchText = currentText;
                        fillDrawer(ChatPickerActivity.this, mDrawerList, groupTitles);
                    }
                }
                catch (Exception e)
                {
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        Window window = this.getWindow();

        // The title view is looked up by resource name in this package, falling back to the whole
        // action bar; when neither exists no tap handler is set.
        View actionBarTitleView = window.getDecorView().findViewById(
                getResources().getIdentifier("action_bar_title", "id", this.getPackageName()));
        // fallback for when no action bar title exists.
        if (actionBarTitleView == null) {
            actionBarTitleView = window.getDecorView().findViewById(
                    getResources().getIdentifier("action_bar", "id", this.getPackageName()));
        }
        if (actionBarTitleView != null)
        {
            actionBarTitleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no room name set, a tap does nothing. A room name equal to its
                    // upper-case form, e.g. "ROOM7", goes through
                    // IncomingCallActivity.joinConference; any other name restarts CallActivity as
                    // initiator with App's partner and video flags and fixed VP8 and OPUS codecs.
                    if (App.mCurrentRoomName != null) {
                        if (App.mCurrentRoomName.equals(App.mCurrentRoomName.toUpperCase())) {
                            IncomingCallActivity.joinConference(App.mCurrentRoomName, false);
                        } else {
                            Uri ServerURL = Uri.parse("https://calls.example:8081");

                            // rejoin the running call
                            Intent callIntent = new Intent(ChatPickerActivity.this, CallActivity.class);
                            callIntent.setData(ServerURL);
                            callIntent.putExtra("ROOMID", App.mCurrentRoomName);
                            callIntent.putExtra("IS_INITIATOR", true);
                            callIntent.putExtra("SENDERID", App.mVideoChatWith);

                            callIntent.putExtra("LOOPBACK", false);
                            callIntent.putExtra("VIDEO_CALL", App.mWithVideo);
                            callIntent.putExtra("CAMERA2", App.mWithVideo);
                            callIntent.putExtra("VIDEOCODEC", "VP8");
                            callIntent.putExtra("HWCODEC", true);
                            callIntent.putExtra("CAPTURETOTEXTURE", true);
                            callIntent.putExtra("AUDIOCODEC", "OPUS");


                            startActivity(callIntent);
                        }
                    }
                }
            });
        }


        XMPPPhonenumber.ReadPhonenumberOrAskUser(false, false);

        // One-shot modes for the next chat opened; startChatWith copies each set flag into its
        // intent and clears it.
        mInviteMode = getIntent().getBooleanExtra("EXTRA_INVITE_MODE", false);
        mIsVoiceCall = getIntent().getBooleanExtra("EXTRA_ISVOICE_CALL", false);
        mIsVideoCall = getIntent().getBooleanExtra("EXTRA_ISVIDEO_CALL", false);

        String currentChatWith = null;
        // Jumps straight into the chat saved as "currentChatWith". Without a saved chat the extra
        // is switched off in the stored intent, so a later getIntent() no longer asks for it.
        if (getIntent().getBooleanExtra("EXTRA_FORCE_ENTERING_CHAT", false))
        {
            currentChatWith = sharedPreferences.getString("currentChatWith", null);
            if (currentChatWith == null)
            {
                Intent intent = getIntent();
                intent.putExtra("EXTRA_FORCE_ENTERING_CHAT", false);
                setIntent(intent);
            }
            else
                startChatWith(currentChatWith);
        }

        // A newGroup extra wins over a pending share; the share opens the picker only when no
        // partner is chosen yet.
        if (getIntent().getBooleanExtra("newGroup", false))
            OnNewGroup();
        else if ((App.textForNewMessage != null || App.urisForNewMessage != null) && contactForNewMessage == null)
            pickContact(1904, true);
    }

    public boolean mInviteMode = false;
    public boolean mIsVoiceCall = false;
    public boolean mIsVideoCall = false;

    @Override
    public void onSaveInstanceState(Bundle oldInstanceState)
    {
        super.onSaveInstanceState(oldInstanceState);
    }

    /**
     * Opens ChatViewActivity for partnerId. The invite, voice and video flags are moved into the
     * intent and cleared before any PIN prompt, so cancelling the prompt drops them. With a PIN in
     * field 15, a four-digit number entry must match it exactly; a match saves "currentChatWith"
     * and opens the chat, a mismatch shows a retry toast, and the dialog closes either way.
     * Without a PIN the chat opens at once.
     */
    public void startChatWith(String partnerId)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Intent intent = new Intent(this, ChatViewActivity.class);
        intent.putExtra("EXTRA_CHAT_WITH", partnerId);
        if (mInviteMode)
        {
            intent.putExtra("EXTRA_INVITE_MODE", true);
            mInviteMode = false;
        }
        if (mIsVoiceCall)
        {
            intent.putExtra("EXTRA_ISVOICE_CALL", true);
            mIsVoiceCall = false;
        }
        if (mIsVideoCall)
        {
            intent.putExtra("EXTRA_ISVIDEO_CALL", true);
            mIsVideoCall = false;
        }
        contactForNewMessage = null;

        String pin = XMPPTransfer.getStringFromContactDBbyUserid(partnerId, 15);
        if (pin != null && pin.length() != 0)
        {
            final String correctPIN = pin;
            EditText input = new EditText(this);
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins((int) (20 * Resources.getSystem().getDisplayMetrics().density), 0, (int) (20 * Resources.getSystem().getDisplayMetrics().density), 0);
            input.setLayoutParams(params);
            RelativeLayout container = new RelativeLayout(this);
            container.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(input);

            AlertDialog.Builder alert = new AlertDialog.Builder(this)
                    .setTitle(R.string.enterPinTitle)
                    .setMessage(R.string.enterPinMessage)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface arg0, int arg1)
                        {
                            String userPIN = input.getText().toString();

                            if (userPIN.length() == 4 && userPIN.equals(correctPIN))
                            {
                                sharedPreferences.edit().putString("currentChatWith", partnerId).apply();
                                // Unlike the path without a PIN, the picker finishes here, so it
                                // is not left underneath the chat.
                                finish();
                                startActivity(intent);
                            }
                            else
                                XMPPAlertActivity.ShowToast(getString(R.string.wrongPINRetry));
                            try
                            {
                                arg0.dismiss();
                            }
                            catch (Exception e)
                            {

                            }
                        }
                    });
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
            alert.setView(container);
            final AlertDialog alertDialog = alert.create();

            input.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void afterTextChanged(Editable s) {
                    String pin = input.getText().toString();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
            });

            alertDialog.show();
            App.fixDlgStyle(alertDialog);
        }
        else
        {
            sharedPreferences.edit().putString("currentChatWith", partnerId).apply();
            startActivity(intent);
        }
    }

    /**
     * Shows the stored password from field 16 in quotes. An empty field shows nothing; a value
     * starting with "<encPwChanged>" is replaced by the enterNewEncPW text instead of being shown.
     */
    public void ShowPrivateEncPW(final String partnerId)
    {
        String encPW = XMPPTransfer.getStringFromContactDBbyUserid(partnerId, 16);
        if (encPW == null || encPW.equals(""))
            return;

        if (encPW.startsWith("<encPwChanged>"))
            encPW = App.getContext().getString(R.string.enterNewEncPW);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setMessage("\"" + encPW + "\"");

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });

        Dialog iconDlg = builder.create();
        iconDlg.show();
        App.fixDlgStyle(iconDlg);
    }

    /**
     * Records both inputs in the statics and enables OK only for a first entry of at least six
     * characters that equals the second. Returns a green "=" when valid, a red "=" when equal but
     * too short, and a red "≠" otherwise; e.g. "abc" and "abc" give a red "=" with OK disabled,
     * "secret" twice gives a green "=".
     */
    public final CharSequence CheckPasswordMatch(String NewPW1, String NewPW2, AlertDialog alertPriv)
    {
        encPWFromUser1 = NewPW1;
        encPWFromUser2 = NewPW2;

        CharSequence retValue;
        if (encPWFromUser1.length() >= 6 && encPWFromUser1.equals(encPWFromUser2))
        {
            retValue = Html.fromHtml("<b><big><font color='green'>&nbsp;=</font></big></b>");

            alertPriv.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        }
        else
        {
            if (encPWFromUser1.equals(encPWFromUser2))
                retValue = Html.fromHtml("<b><big><font color='red'>&nbsp;=</font></big></b>");
            else
                retValue = Html.fromHtml("<b><big><font color='red'>&nbsp;&ne;</font></big></b>");

            alertPriv.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }

        return retValue;
    }

    /**
     * Dialog that cannot be cancelled by back or outside taps, for setting a chat's private
     * password. It is prefilled from the statics left by a previous entry. A valid entry is
     * written to field 16 (the chat's note password), field 32 is reset to 0, and the row icon is
     * switched on.
     */
    public void AskUserForPrivateEncPW(final View view, final String partnerId)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.pleaseSetEncryptionPW);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setCancelable(false);

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp;
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        TypedValue typedValue = new TypedValue();
        int[] attribute = new int[] {android.R.attr.dialogPreferredPadding};
        TypedArray array = obtainStyledAttributes(typedValue.data, attribute);
        int padH = array.getDimensionPixelSize(0, -1);
        array.recycle();
        ll.setPadding(padH, 0, padH, 0);
        ll.setLayoutParams(lp);

        final EditText input1 = new EditText(this);
        final EditText input2 = new EditText(this);

        input1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        if (encPWFromUser1 != null)
            input1.setText(encPWFromUser1);
        input2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        if (encPWFromUser2 != null)
            input2.setText(encPWFromUser2);
        else
            input2.setHint(App.getContext().getResources().getString(R.string.confirmPassword));

        // tv2 sits between the two boxes and shows the sign from CheckPasswordMatch; tv3 below
        // them states the minimum length.
        final TextView tv2 = new TextView(this);
        final TextView tv3 = new TextView(this);
        tv3.setText(App.getContext().getResources().getString(R.string.minChars));

        ll.addView(input1);
        ll.addView(tv2);
        ll.addView(input2);
        ll.addView(tv3);


        builder.setView(ll);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                encPWFromUser1 = input1.getText().toString();
                encPWFromUser2 = input2.getText().toString();

                // The OK handler applies CheckPasswordMatch's rule again; the statics are cleared
                // only after a valid save, otherwise they keep the typed values for the next time
                // the dialog is built.
                if (encPWFromUser1.length() >= 6 && encPWFromUser1.equals(encPWFromUser2))
                {
                    XMPPTransfer.updateXMPPContactInDBbyUserid(partnerId, encPWFromUser1, 16);
                    XMPPTransfer.updateXMPPContactInDBbyUserid(partnerId, 0L, 32);

                    ((ImageView) view.findViewById(R.id.encPW)).setImageResource(R.drawable.e2e_on);
                    encPWFromUser1 = null;
                    encPWFromUser2 = null;
                    alertPrivPW = null;
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                encPWFromUser1 = null;
                encPWFromUser2 = null;
                alertPrivPW = null;
            }
        });
        alertPrivPW = builder.create();

        // The OK button exists only once the dialog is showing, so the first match check runs in
        // onShow; empty or short prefilled inputs therefore disable OK from the start.
        alertPrivPW.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dlg)
            {
                tv2.setText(CheckPasswordMatch(input1.getText().toString(), input2.getText().toString(), alertPrivPW));
            }
        });

        // Both boxes recompute the sign and the OK state after every edit, using the current text
        // of both.
        input1.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s) {
                tv2.setText(CheckPasswordMatch(input1.getText().toString(), input2.getText().toString(), alertPrivPW));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        input2.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s) {
                tv2.setText(CheckPasswordMatch(input1.getText().toString(), input2.getText().toString(), alertPrivPW));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        alertPrivPW.show();
        App.fixDlgStyle(alertPrivPW);
    }

    /**
     * Handler for a row's encryption icon; the row's ViewHolder is the tag three parents up. Rows
     * with an empty partner id and three fixed phone numbers are ignored. Without a password,
     * person chats go straight to AskUserForPrivateEncPW and groups get nothing; with one, a
     * chooser offers show, change and delete, and groups only show.
     */
    public void onPrivateEncrytPW(final View view)
    {
        ChatGroupAdapter.ViewHolder viewHolder = (ChatGroupAdapter.ViewHolder)((View)view.getParent().getParent().getParent()).getTag();
        if (viewHolder.partnerId.equals(""))
            return;
        String phoneNr = XMPPTransfer.getStringFromContactDBbyUserid(viewHolder.partnerId, 3);
        if (phoneNr != null && (phoneNr.equals("55566727777877678") || phoneNr.equals("55566727772265") || phoneNr.equals("55515021502")))
            return;
        boolean isGroup = XMPPTransfer.getBoolFromContactDBbyUserid(viewHolder.partnerId, 19);

        String encPw = XMPPTransfer.getStringFromContactDBbyUserid(viewHolder.partnerId, 16);
        if (encPw == null || encPw.equals(""))
        {
            if (!isGroup)
                AskUserForPrivateEncPW(view, viewHolder.partnerId);
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(ChatPickerActivity.this);
            builder.setTitle(R.string.app_name);
            builder.setIcon(R.mipmap.ic_launcher);
            CharSequence items[];
            if (isGroup)
                items = new CharSequence[1];
            else
                items = new CharSequence[3];

            items[0] = App.getContext().getResources().getString(R.string.showPrivateEncryptionPW);
            if (!isGroup)
            {
                items[1] = App.getContext().getResources().getString(R.string.changePrivateEncryptionPW);
                items[2] = App.getContext().getResources().getString(R.string.deletePrivateEncryptionPW);
            }

            // Reset to SHOW because item 0 is preselected and the choice listener runs only when
            // the user taps an item.
            encPwAlertMode = ChatViewActivity.EncPwAlertMode.SHOW;
            builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int item)
                {
                    if (item == 0)
                        encPwAlertMode = ChatViewActivity.EncPwAlertMode.SHOW;
                    else if (item == 1)
                        encPwAlertMode = ChatViewActivity.EncPwAlertMode.CHANGE;
                    else if (item == 2)
                        encPwAlertMode = ChatViewActivity.EncPwAlertMode.DELETE;
                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    if (encPwAlertMode == ChatViewActivity.EncPwAlertMode.CHANGE)
                        AskUserForPrivateEncPW(view, viewHolder.partnerId);
                    else if (encPwAlertMode == ChatViewActivity.EncPwAlertMode.DELETE)
                    {
                        // Deleting clears fields 16 and 32, the same fields that setting a
                        // password writes.
                        XMPPTransfer.updateXMPPContactInDBbyUserid(viewHolder.partnerId, "", 16);
                        XMPPTransfer.updateXMPPContactInDBbyUserid(viewHolder.partnerId, 0L, 32);

                        ((ImageView) view.findViewById(R.id.encPW)).setImageResource(R.drawable.e2e_off);
                    }
                    else if (encPwAlertMode == ChatViewActivity.EncPwAlertMode.SHOW)
                        ShowPrivateEncPW(viewHolder.partnerId);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id) { }
            });

            Dialog iconDlg = builder.create();
            iconDlg.show();
            App.fixDlgStyle(iconDlg);
        }
    }

    /**
     * Toggles translation for one chat under the preference key "lang" plus the partner id. An
     * already stored language is removed. Otherwise the device language code, e.g. "fr", is looked
     * up among the keys of the bundled JSON: a hit stores that code, turns the icon on and toasts
     * the key's value, a miss clears the key and reports no translation.
     */
    public void onTranslate(View view)
    {
        ChatGroupAdapter.ViewHolder viewHolder = (ChatGroupAdapter.ViewHolder) ((View) view.getParent().getParent().getParent()).getTag();
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        String langKey = "lang" + viewHolder.partnerId;
        String langValue = defaultSharedPreferences.getString(langKey, "");
        if (langValue.length() > 0)
        {
            defaultSharedPreferences.edit().remove(langKey).apply();
            viewHolder.translate.setImageResource(R.drawable.translate_off);

            Toast.makeText(this, getString(R.string.noTranslation), Toast.LENGTH_SHORT).show();
            return;
        }

        Context context = this;
        Resources resources = getResources();
        String name = resources.getConfiguration().locale.getLanguage().toLowerCase();
        JSONObject json = new JSONObject();
        try {
            // The JSON is read with one read call into an 8192-byte buffer; if reading or parsing
            // throws, json stays empty and the method ends in the no-translation branch.
            byte[] inputBuffer = new byte[8192];
            InputStream ins = context.getResources().openRawResource(R.raw.languages_goo);
            ins.read(inputBuffer);
            ins.close();
            String jsonStr = new String(inputBuffer);
            json = new JSONObject(jsonStr);
        }
        catch (Exception e)
        {

        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            if (name.equals(key))
            {
                defaultSharedPreferences.edit().putString(langKey, name).apply();
                viewHolder.translate.setImageResource(R.drawable.translate_on);
                try {
                    Toast.makeText(this, json.getString(name), Toast.LENGTH_SHORT).show();
                }
                catch (Exception e)
                {

                }
                return;
            }
        }

        defaultSharedPreferences.edit().remove(langKey).apply();
        viewHolder.translate.setImageResource(R.drawable.translate_off);

        Toast.makeText(this, getString(R.string.noTranslation), Toast.LENGTH_SHORT).show();
    }

    /**
     * Partner for a selfie check, read by onSelfieCheckNew, which saves it as "currentChatWith"
     * and hands it to SelfieCheckActivity in a new task.
     */
    public String useridForNewSelfie;

    public void onSelfieCheckNew()
    {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("currentChatWith", useridForNewSelfie).apply();

        Intent selfieCheckIntent = new Intent(ChatPickerActivity.this, SelfieCheckActivity.class);
        selfieCheckIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        selfieCheckIntent.putExtra("EXTRA_CHAT_WITH", useridForNewSelfie);
        startActivity(selfieCheckIntent);
    }

    /**
     * 78946126 opens the chat for contactForNewMessage whatever the user answered; 91246237 starts
     * the selfie check only when the first permission was granted. Other codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 78946126:
                startChatWith(contactForNewMessage);
                break;

            case 91246237:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    onSelfieCheckNew();
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * 1904 is the contact picker: it frees subActivityStarted, drops a pending share on cancel,
     * and on OK opens the first returned id if it has the 32 characters of a partner id. 1906 is
     * GroupMemberActivity: on OK the picker finishes and opens the chat OnNewGroup saved in
     * "currentChatWith". 1903 is settings, after which onResume runs again to refresh the bar
     * colour and the list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case 1904:
                subActivityStarted = false;
                if (resultCode == RESULT_CANCELED)
                {
                    App.textForNewMessage = null;
                    App.urisForNewMessage = null;
                }
                else if (resultCode == RESULT_OK)
                {
                    contactForNewMessage = null;
                    String[] selected = intent.getStringArrayExtra("contact_data");
                    if (selected.length > 0)
                    {
                        String uId = selected[0];
                        if (uId != null && uId.length() == 32)
                        {
                            contactForNewMessage = uId;
                            startChatWith(contactForNewMessage);
                        }
                    }
                }
                break;

            case 1906:
                if (resultCode == RESULT_OK)
                {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                    String partnerId = sharedPreferences.getString("currentChatWith", null);
                    Intent chatEntry = new Intent(this, ChatViewActivity.class);
                    chatEntry.putExtra("EXTRA_CHAT_WITH", partnerId);

                    finish();
                    startActivity(chatEntry);
                }
                else
                    super.onActivityResult(requestCode, resultCode, intent);
                break;

            case 0:
                if (intent != null)
                {
                    long itemId = intent.getLongExtra("EXTRA_ID", -1);
                    boolean addToFav = intent.getBooleanExtra("EXTRA_ALWAYS_ONTOP", false);
                }

                break;

            case 1903:
                onResume();
                break;

            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    /**
     * A new intent for the running screen first opens the contact picker for a pending share, then
     * refreshes the list.
     */
    @Override
    public void onNewIntent(final Intent intent)
    {
        super.onNewIntent(intent);

        if ((App.textForNewMessage != null || App.urisForNewMessage != null) && contactForNewMessage == null)
            pickContact(1904, true);

        if (App.mPickerLastChat == -1)
            fillDrawer(this, mDrawerList, groupTitles);
        else if (App.mPickerLastChat < groupTitles.size())
        {
            // A deadline three seconds ahead, in seconds, stored on ChatGroupAdapter before the
            // one row is reloaded and the list views are redrawn.
            ChatGroupAdapter.updateUnseenUntil = System.currentTimeMillis()/1000l + 3;
            DataAdapter db = new DataAdapter();
            db.open(true);
            // Like onResume, this runs only when the stored position is still within
            // groupTitles.
            groupTitles.set(App.mPickerLastChat, getGroup(db, groupTitles.get(App.mPickerLastChat).partnerId));
            db.close();
            mDrawerList.invalidateViews();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        App.setCurrentActivity(this);

        fixEdge2Edge();
    }

    /**
     * From API 30 on, pads the top layout by the system-bar insets and returns the insets
     * unchanged so children still receive them; earlier versions keep the layout's own padding.
     */
    public void fixEdge2Edge()
    {
        if (Build.VERSION.SDK_INT >= 30) {
            final LinearLayout top = findViewById(R.id.top);
            if (top != null) {
                top.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                        // set padding of this view to match the insets
                        Insets types = insets.getInsets(WindowInsets.Type.systemBars());
                        top.setPadding(types.left, types.top, types.right, types.bottom);

                        return insets;
                    }
                });
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        ColorDrawable cdActionBar = new ColorDrawable(getResources().getColor(R.color.colorPrimary));
        // Green action bar while a video chat runs, otherwise a fully transparent one.
        if (App.mVideoChatIsActive)
            cdActionBar = new ColorDrawable(Color.rgb(0x00, 0x90, 0x00));
        else
            cdActionBar = new ColorDrawable(Color.argb(0x00, 0x00, 0x00, 0x00));
        ChatPickerActivity.this.getSupportActionBar().setBackgroundDrawable(cdActionBar);

        // Pull gesture on the list: the search bar appears when the list is at its top edge and
        // the finger moves down more than 100 pixels, and hides when the list is at its bottom
        // edge and the finger moves up more than 100. E.g. down at y 200 and a move to 320 give dy
        // 120 and show the bar. Returning false lets the list scroll normally; onPause removes the
        // listener.
        getListView().setOnTouchListener(new View.OnTouchListener()
        {
            float downY;

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                int firstVisibleItem = getListView().getFirstVisiblePosition();
                int itemCount = getListView().getCount();
                int visibleCount = getListView().getChildCount();
                boolean firstItemVisible;
                boolean lastItemVisible;
                // At the top means position 0 is first and its top is flush with the list; at the
                // bottom means the last row is visible and its bottom touches the list's bottom.
                // downY is recorded only when a touch starts at such an edge.
                firstItemVisible = (firstVisibleItem == 0 && getListView().getChildAt(0) != null && getListView().getChildAt(0).getTop() == 0);
                lastItemVisible = (firstVisibleItem + visibleCount == itemCount && getListView().getChildAt(visibleCount-1).getBottom() == getListView().getHeight());
                if (firstItemVisible || lastItemVisible)
                {
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            downY = event.getY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            float dy = event.getY() - downY;

                            if (firstItemVisible && dy > 100)
                            {
                                ((LinearLayout) findViewById(R.id.searchBar)).setVisibility(View.VISIBLE);
                            }
                            if (lastItemVisible && -dy > 100)
                                    ((LinearLayout) findViewById(R.id.searchBar)).setVisibility(View.GONE);
                            break;
                    }
                }
                return false;
            }
        });

        // -1 rebuilds everything; otherwise only the row opened last is reloaded from the
        // database, skipped when the list has since shrunk below that index.
        if (App.mPickerLastChat == -1)
            fillDrawer(this, mDrawerList, groupTitles);
        else if (App.mPickerLastChat < groupTitles.size())
        {
            ChatGroupAdapter.updateUnseenUntil = System.currentTimeMillis()/1000l + 3;
            DataAdapter db = new DataAdapter();
            db.open(true);
            groupTitles.set(App.mPickerLastChat, getGroup(db, groupTitles.get(App.mPickerLastChat).partnerId));
            db.close();
            mDrawerList.invalidateViews();
        }

        // Shown once, then the static flag is cleared.
        if (showSavedMessageAfterNoteCopy)
        {
            Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_LONG).show();
            showSavedMessageAfterNoteCopy = false;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        getListView().setOnTouchListener(null);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Sets, changes or removes the four-digit PIN in field 15 for the tapped row. The OK handler
     * is attached in onShow, because only then does getButton return the button, and replacing its
     * listener keeps the dialog open: an entry that is neither four digits nor empty just returns.
     * With a PIN already set, the old one must match; a wrong old PIN shows a toast, yet the list
     * is still rebuilt and the dialog closed.
     */
    public void onChatAccess(View view)
    {
        ChatGroupAdapter.ViewHolder viewHolder = (ChatGroupAdapter.ViewHolder)((View)view.getParent().getParent().getParent()).getTag();
        final String oldPIN = XMPPTransfer.getStringFromContactDBbyUserid(viewHolder.partnerId, 15);
        if (oldPIN != null && oldPIN.length() > 0)
        {
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            final EditText inputOld = new EditText(this);
            layout.addView(inputOld);
            final EditText inputNew = new EditText(this);
            layout.addView(inputNew);

            AlertDialog.Builder alert = new AlertDialog.Builder(this)
                    .setTitle(R.string.changePinTitle)
                    .setMessage(R.string.changePinMessage)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, null);

            inputOld.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            inputOld.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});

            inputNew.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            inputNew.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});

            alert.setView(layout);

            final AlertDialog alertDialog = alert.create();

            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String newPIN = inputNew.getText().toString();

                            if (inputOld.getText().toString().equals(oldPIN))
                            {
                                // Four digits set the PIN and show a closed padlock; an empty
                                // field removes it and shows an open padlock.
                                if (newPIN.length() == 4)
                                {
                                    viewHolder.chatAccess.setImageResource(R.drawable.padlock_closed);
                                    XMPPTransfer.updateXMPPContactInDBbyUserid(viewHolder.partnerId, newPIN, 15);
                                }
                                else if (newPIN.length() == 0)
                                {
                                    viewHolder.chatAccess.setImageResource(R.drawable.padlock_opened);
                                    XMPPTransfer.updateXMPPContactInDBbyUserid(viewHolder.partnerId, "", 15);
                                }
                                else
                                    return;
                            }
                            else
                                XMPPAlertActivity.ShowToast(getString(R.string.wrongPINRetry));

                            fillDrawer(ChatPickerActivity.this, mDrawerList, groupTitles);
                            try {
                                alertDialog.dismiss();
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    });
                }
            });
            final EditText text2 = inputNew;
            TextWatcher textWatcher = new TextWatcher()
            {
                @Override
                public void afterTextChanged(Editable s) {
                    String pin = text2.getText().toString();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
            };
            inputOld.addTextChangedListener(textWatcher);
            text2.addTextChangedListener(textWatcher);

            alertDialog.show();
            App.fixDlgStyle(alertDialog);
        }
        else
        {
            AlertDialog.Builder alert;
            final EditText input = new EditText(this);
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins((int) (20 * Resources.getSystem().getDisplayMetrics().density), 0, (int) (20 * Resources.getSystem().getDisplayMetrics().density), 0);
            input.setLayoutParams(params);
            RelativeLayout container = new RelativeLayout(this);
            container.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(input);

            alert = new AlertDialog.Builder(this)
                    .setTitle(R.string.setPinTitle)
                    .setMessage(R.string.setPinMessage)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, null);

            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});

            alert.setView(container);

            final AlertDialog alertDialog = alert.create();

            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String newPIN = input.getText().toString();

                            if (newPIN.length() == 4)
                            {
                                viewHolder.chatAccess.setImageResource(R.drawable.padlock_closed);
                                XMPPTransfer.updateXMPPContactInDBbyUserid(viewHolder.partnerId, newPIN, 15);
                            }
                            else if (newPIN.length() == 0)
                            {
                                viewHolder.chatAccess.setImageResource(R.drawable.padlock_opened);
                                XMPPTransfer.updateXMPPContactInDBbyUserid(viewHolder.partnerId, "", 15);
                            }
                            else
                                return;

                            fillDrawer(ChatPickerActivity.this, mDrawerList, groupTitles);
                            try {
                                alertDialog.dismiss();
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    });
                }
            });
            input.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void afterTextChanged(Editable s) {
                    String pin = input.getText().toString();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
            });

            alertDialog.show();
            App.fixDlgStyle(alertDialog);
        }
    }

    /**
     * Adds four items before inflating the XML menu: version text with update (1800), settings
     * (1903), contact sync (1802) and delete-unregistered (1804). Each index is taken before its
     * add so getItem reaches the item just added. If the package lookup throws, none of the four
     * is added.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        try
        {
            String versionName= getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionName += " " + getString(R.string.update);
            int menuItemIndex;
            menuItemIndex = menu.size();
            menu.add(Menu.NONE, 1800, Menu.NONE, versionName);
            menu.getItem(menuItemIndex).setIcon(R.drawable.update);

            menuItemIndex = menu.size();
            menu.add(Menu.NONE, 1903, Menu.NONE, R.string.settings);
            menu.getItem(menuItemIndex).setIcon(R.drawable.settings);

            menuItemIndex = menu.size();
            menu.add(Menu.NONE, 1802, Menu.NONE, R.string.syncContacts);
            menu.getItem(menuItemIndex).setIcon(R.drawable.sync);

            menuItemIndex = menu.size();
            menu.add(Menu.NONE, 1804, Menu.NONE, R.string.deleteUnreg);
            menu.getItem(menuItemIndex).setIcon(R.drawable.delete);
        }
        catch (PackageManager.NameNotFoundException e)
        {

        }

        inflater.inflate(R.menu.messengersettings, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps the delete-unregistered dialog from being offered while its deletion is running; set
     * and cleared inside the OK handler.
     */
    public boolean delRunning = false;

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // app icon in action bar clicked
                finish();
                return true;

            case 1903:
                Intent mainSettings = new Intent(this, MessSettingsActivity.class);
                startActivityForResult(mainSettings, 1903);
                return true;
            case 1800:
                // Opens the store page through a market: URI; failures such as no app handling it
                // are ignored.
                Intent updateIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.misatix.android.get2clouds"));
                updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                try
                {
                    startActivity(updateIntent);
                }
                catch (Exception ee)
                {

                }
                return true;

            case 1802:
                {
                    XMPPTransfer.writeToLogFile("ChatPickerActivity onOptionsItemSelected(MENU_SYNC_CONTACTS_ENTRY): XMPPTransfer.SyncContacts\n");
                    XMPPTransfer.SyncContacts(true, false);
                }
                return true;

            // Collects chats to delete: person chats whose field 6 is empty and group chats with
            // no members; && binds tighter than ||, so the two cases stay separate. The message
            // shows the count over the rows minus the first header, e.g. 3 of 10 rows gives "3/9".
            // OK deletes all notes whose first 32 msgGroup characters equal one of these ids, then
            // rebuilds the list.
            case 1804:
                {
                    final ArrayList<String> toDelete = new ArrayList<>();

                    for (int i=0; i< groupTitles.size(); i++)
                    {
                        String partnerId = groupTitles.get(i).partnerId;
                        if (partnerId != null)
                        {
                            boolean isGroup = XMPPTransfer.getBoolFromContactDBbyUserid(partnerId, 19);
                            String iNr = XMPPTransfer.getStringFromContactDBbyUserid(partnerId, 6);

                            XMPPTransfer.GroupMember[] gm = XMPPTransfer.getChatGroupUsers(partnerId);
                            if ((iNr == null || iNr.length() == 0) && !isGroup || isGroup && (gm == null || gm.length == 0))
                                toDelete.add(partnerId);
                        }
                    }

                    if (toDelete.size() > 0 && !delRunning)
                    {
                        Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.wantToDeleteIt)
                                .setMessage(toDelete.size() + "/" + (groupTitles.size()-1) + " " + "chats are with unregistered contacts.")
                                .setNegativeButton(android.R.string.no, null)
                                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        delRunning = true;

                                        DataAdapter db = new DataAdapter();
                                        db.open(true);
                                        Cursor cur = db.fetchAllBotherMeNotesWhere("substr(msgGroup,1,32) IN ('" + String.join("','", toDelete) + "')");
                                        cur.moveToFirst();
                                        while (!cur.isAfterLast())
                                        {
                                            DataAdapter.BotherMeNoteInfo currentMessage = DataAdapter.createBotherMeNoteInfoFromCursor(cur);
                                            DataAdapter.DeleteNote(currentMessage.getId());
                                            cur.moveToNext();
                                        }
                                        cur.close();
                                        db.close();

                                        fillDrawer(ChatPickerActivity.this, mDrawerList, groupTitles);

                                        delRunning = false;
                                    }
                                }).create();
                        dialog.show();
                        App.fixDlgStyle(dialog);
                    }
                }
                return true;

            default:
                // The new-group entry comes from the inflated XML menu, so it has no numeric case
                // in this switch.
                if (item.getItemId() == R.id.menu_new_group)
                {
                    OnNewGroup();
                    return true;
                }
                return super.onOptionsItemSelected(item);
        }
    }

}
