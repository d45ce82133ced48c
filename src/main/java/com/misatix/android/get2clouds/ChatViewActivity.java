/*
 * Shows one chat's notes and sends new ones, starting from the chat id in the intent or the one
 * last stored in preferences. openChat settles the chat, loadNotes reads its notes from the
 * database into two parallel lists (note objects and row texts), and a tap on a row dispatches by
 * note kind to the offer dialog, the appointment answer, the gallery or a download. New notes come
 * either from the text field or from a note screen that fills a draft note made beforehand;
 * onActivityResult then sends that draft to the chat or deletes it. mDraftNoteId is the one piece
 * of state shared across these steps and survives recreation through the saved instance state.
 */
package com.misatix.android.get2clouds;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.misatix.android.get2clouds.webrtc.CallActivity;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The chat with one contact or group (EXTRA_CHAT_WITH, a 32-character user or group id). It shows
 * the notes of that chat from DataAdapter, oldest first, sends typed text notes and the notes made
 * by the note screens, and hands the confirmation of an offer or payment request note to
 * OfferConfirmHandler.
 */
public class ChatViewActivity extends AppCompatActivity {

    public enum EncPwAlertMode { SHOW, CHANGE, DELETE }

    /** True while this screen is in front. XMPPTransfer reopens the chat then for a new note. */
    public static boolean isActive = false;
    /** Server-corrected time in ms when this screen was last in front. */
    public static long lastActiveTime = 0;

    /** Set while an offer or payment confirmation runs; OfferConfirmHandler clears it. */
    public volatile boolean buttonHandlingRunning = false;
    /**
     * The 32-character id of the contact or group; it is matched against the first 32 characters
     * of each note's msgGroup and is written as msgTo and msgGroup on every note sent from here.
     */
    public String mChatWith;
    public String mChatName = "";

    // request codes of the note screens and the photo picker
    static final int REQ_TEXT_NOTE = 4101;
    /**
     * Each note screen has its own code so onActivityResult knows whether to expect an EXTRA_ID
     * result, a picked picture or a calendar note that returns nothing.
     */
    static final int REQ_DRAW_NOTE = 4102;
    static final int REQ_PICK_PHOTO = 4103;
    static final int REQ_PHOTO_NOTE = 4104;
    static final int REQ_CALENDAR_EVENT = 4105;

    /** Note made for a note screen and not yet sent; deleted again when the screen is cancelled. */
    public long mDraftNoteId = -1;

    /**
     * Kept index-aligned with mNoteTexts: row position n in the list shows mNotes.get(n), which
     * the click listener relies on, so both are rebuilt together in loadNotes only.
     */
    public final List<DataAdapter.BotherMeNoteInfo> mNotes = new ArrayList<>();
    public ArrayAdapter<CharSequence> mNoteTexts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the draft so a note screen that finishes after the activity was recreated
            // can still have its note sent or deleted.
            mDraftNoteId = savedInstanceState.getLong("draftNoteId", -1);
            // The call asked for by the intent was already started before the screen was recreated.
            getIntent().removeExtra("EXTRA_ISVIDEO_CALL");
            getIntent().removeExtra("EXTRA_ISVOICE_CALL");
            getIntent().removeExtra("EXTRA_INVITE_MODE");
        }

        setContentView(R.layout.chat_view);

        mNoteTexts = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<CharSequence>());
        ListView list = findViewById(R.id.chatNotes);
        list.setAdapter(mNoteTexts);
        // The position indexes mNotes directly, valid because loadNotes fills the adapter in the
        // same order.
        list.setOnItemClickListener((parent, view, position, id) -> onNoteClick(mNotes.get(position)));

        openChat(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent keeps getIntent current, so a later recreation strips the call
        // extras of this intent rather than the first one.
        setIntent(intent);
        openChat(intent);
    }

    /** Takes the chat from the intent (or the stored current chat) and shows its notes. */
    public void openChat(Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String chatWith = intent.getStringExtra("EXTRA_CHAT_WITH");
        // Without an id in the intent, the chat stored by the last openChat is reopened; on a
        // first run this is the empty string.
        if (chatWith == null || chatWith.isEmpty())
            chatWith = prefs.getString("currentChatWith", "");
        mChatWith = chatWith;
        // Storing the chat makes it the fallback for any later intent that carries no
        // EXTRA_CHAT_WITH.
        prefs.edit().putString("currentChatWith", mChatWith).apply();

        mChatName = getChatName();
        setTitle(mChatName);
        loadNotes();

        // ChatPickerActivity passes on the call its own starter asked for, once.
        boolean video = intent.getBooleanExtra("EXTRA_ISVIDEO_CALL", false);
        // Invite mode wins over the call flags and only acts while a room name is set; otherwise
        // either flag starts a new call, video taking its type from the video flag.
        if (intent.getBooleanExtra("EXTRA_INVITE_MODE", false) && App.mCurrentRoomName != null)
            inviteToCall();
        else if (video || intent.getBooleanExtra("EXTRA_ISVOICE_CALL", false))
            startCall(video);
    }

    /**
     * Calls this chat's contact as ServiceDetailsActivity calls a seller: a new room, the XMPP
     * invite, then the call screen on the room server.
     */
    public void startCall(final boolean video) {
        // The network send runs off the main thread; the call screen is started from this thread
        // once the invite went out.
        new Thread(() -> {
            // The room name is the md5 of the phone number, the current time in ms and 15 random
            // characters, so two calls by the same user get different rooms.
            String rn = FileTransferActivity.md5((XMPPPhonenumber.ReadPhonenumber() + System.currentTimeMillis() + XMPPPhonenumber.getRandomString(15)).getBytes());
            // The call globals are set before the invite is sent; on a failed send they are reset
            // below, except mWithVideo, which keeps the value of this attempt.
            App.mVideoChatIsActive = true;
            App.mCurrentRoomName = rn;
            App.mWithVideo = video;
            App.mVideoChatWith = mChatWith;
            if (XMPPTransfer.sendVideoChatMsgToContact(mChatWith, 1, rn, !video, false, 0)) {
                Intent callIntent = new Intent(this, CallActivity.class);
                callIntent.setData(Uri.parse("https://calls.example:8081"));
                callIntent.putExtra("ROOMID", rn);
                callIntent.putExtra("IS_INITIATOR", true);
                callIntent.putExtra("SENDERID", mChatWith);
                callIntent.putExtra("LOOPBACK", false);
                callIntent.putExtra("VIDEO_CALL", video);
                callIntent.putExtra("CAMERA2", video);
                callIntent.putExtra("VIDEOCODEC", "VP8");
                callIntent.putExtra("HWCODEC", true);
                callIntent.putExtra("CAPTURETOTEXTURE", true);
                callIntent.putExtra("AUDIOCODEC", "OPUS");
                startActivity(callIntent);
            } else {
                App.mVideoChatIsActive = false;
                App.mCurrentRoomName = null;
                App.mVideoChatWith = "";
                XMPPAlertActivity.ShowToast(App.getContext().getString(R.string.network_problem_retry));
            }
        }, "chatCall").start();
    }

    /** Invites this chat's contact to the running call, as the contact picker's conference does. */
    public void inviteToCall() {
        // The room is read once on the calling thread, while the video flag is read later on the
        // worker thread; the fourth argument is true for a voice-only call.
        final String room = App.mCurrentRoomName;
        new Thread(() -> XMPPTransfer.sendVideoChatMsgToContact(mChatWith, 1, room, !App.mWithVideo, false, 0), "chatInvite").start();
    }

    public boolean isGroupChat() {
        // Contact field 19 decides between group and one-to-one handling here and in sendToChat.
        return XMPPTransfer.getBoolFromContactDBbyUserid(mChatWith, 19);
    }

    /** Group name (field 2) or the contact's name (field 30), else the phone number (field 3). */
    public String getChatName() {
        String name = XMPPTransfer.getStringFromContactDBbyUserid(mChatWith, isGroupChat() ? 2 : 30);
        if (name == null || name.isEmpty())
            name = XMPPTransfer.getStringFromContactDBbyUserid(mChatWith, 3);
        // Example: a one-to-one contact with empty field 30 and phone number in field 3 shows the
        // number as title; with both empty the unknown-partner string is used.
        return (name == null || name.isEmpty()) ? getString(R.string.chatUnknownPartner) : name;
    }

    /** Reads this chat's notes, oldest first, so the newest is the last row. */
    public void loadNotes() {
        mNotes.clear();
        DataAdapter dataAdapter = new DataAdapter();
        // A new adapter is opened per call and closed once the cursor is read, so nothing stays
        // open between reloads.
        dataAdapter.open(true);
        // A group note's msgGroup is "groupid:userid:...", so the chat is its first 32 characters.
        Cursor cursor = dataAdapter.db.query(dataAdapter.DB_TABLE, null, "substr(msgGroup,1,32) = ?",
                new String[] { mChatWith }, null, null, "sentTime, _id");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    DataAdapter.BotherMeNoteInfo note = DataAdapter.createBotherMeNoteInfoFromCursor(cursor);
                    if (note != null)
                        mNotes.add(note);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        dataAdapter.close();

        // The row texts are rebuilt from scratch each time, so a reload after any change shows the
        // current stored state.
        mNoteTexts.clear();
        for (DataAdapter.BotherMeNoteInfo note : mNotes)
            mNoteTexts.add(describeNote(note));
        mNoteTexts.notifyDataSetChanged();
        // Selecting the last row scrolls to the newest note; an empty chat skips this since there
        // is no row to select.
        if (!mNotes.isEmpty())
            ((ListView) findViewById(R.id.chatNotes)).setSelection(mNotes.size() - 1);
    }

    public boolean isFromMe(DataAdapter.BotherMeNoteInfo note) {
        String me = App.XMPPGlobals.getMyXmppUserid();
        // A note with no sender or an empty one counts as the user's own, so locally made notes
        // not yet addressed show as "me".
        return note.getMsgFrom() == null || note.getMsgFrom().isEmpty() || note.getMsgFrom().equals(me);
    }

    /**
     * One list row: sender, time and what the note holds, its text as the chat list shows it
     * (App.textFromNote, which also applies an appointment reply to the stored invitation).
     */
    public CharSequence describeNote(DataAdapter.BotherMeNoteInfo note) {
        String sender;
        if (isFromMe(note))
            sender = getString(R.string.chatMe);
        else if (note.getMsgSenderName() != null && !note.getMsgSenderName().isEmpty())
            sender = note.getMsgSenderName();
        else
            sender = mChatName;

        // The sent time is preferred; a note never sent (sentTime 0) shows its creation time
        // instead.
        long time = note.getSentTime() != 0 ? note.getSentTime() : note.getCreationTime();
        String row = sender + ", " + DateFormat.getTimeFormat(this).format(new Date(time)) + ":\n";

        String text = note.getText();
        String shown = App.textFromNote(note);
        // The description is everything after the first ";d=", so later ';' characters stay part
        // of it, unlike getNoteField which stops at the next ';'.
        int descIdx = text.indexOf(";d=");
        // Three row kinds: appointments and offers or payments return a plain String without the
        // note text, all other notes return a span builder with the emoji-converted text.
        if (note.hasEvent()) {
            row += getString(R.string.chatAppointment);
            // Only an invitation (METHOD:REQUEST) gets its name, start and the user's own
            // attendance status; a reply shows the appointment label alone.
            if (text.contains("METHOD:REQUEST")) {
                ICalendarEvent event = ICalendarEvent.initFromText(text);
                if (event.name != null)
                    row += " " + event.name;
                if (event.startDate != null)
                    row += ", " + DateFormat.getDateFormat(this).format(event.startDate) + " " + DateFormat.getTimeFormat(this).format(event.startDate);
                String myStatus = event.attendees == null ? null : event.getMyAttendStatus();
                if (myStatus != null)
                    row += " (" + myStatus + ")";
            }
        } else if (note.isFileOffer() || note.isPayment()) {
            row += getString(note.isFileOffer() ? R.string.chatPaymentRequest : R.string.chatPayment);
            if (descIdx >= 0)
                row += " " + text.substring(descIdx + 3);
            if (note.isFileOffer())
                row += " " + formatAmount(getOfferCurrency(text), getOfferAmount(text));
            // The status checks run in this order, so a note still marked ";b=1" shows as open
            // even if it also carries an acc or dec field.
            if (text.contains(";b=1"))
                row += " (" + getString(R.string.chatOpen) + ")";
            else if (text.contains(";acc="))
                row += " (" + getString(R.string.chatAccepted) + ")";
            else if (text.contains(";dec="))
                row += " (" + getString(R.string.chatDeclined) + ")";
        } else {
            if (note.hasPhoto())
                row += "[" + getString(R.string.chatPhoto) + "] ";
            else if (note.hasVideo())
                row += "[" + getString(R.string.chatVideo) + "] ";
            else if (note.hasDrawing())
                row += "[" + getString(R.string.chatDrawing) + "] ";
            return new SpannableStringBuilder(row).append(EmojiSupport.getEmotifiedText(shown, 24, true));
        }
        return row;
    }

    /** The value after ";key=" (or "key=" at the start) up to the next ';', or null. */
    public static String getNoteField(String text, String key) {
        // Example: in "typ=0;cur=1;cdo=250" the key "cur" is found at ';' index 5, the '=' at 9,
        // the value runs from 10 to the ';' at 11, giving "1"; a key absent from the text returns
        // null.
        int idx = text.startsWith(key + "=") ? 0 : text.indexOf(";" + key + "=");
        if (idx < 0)
            return null;
        int start = text.indexOf('=', idx) + 1;
        int end = text.indexOf(';', start);
        return end < 0 ? text.substring(start) : text.substring(start, end);
    }

    public static int getOfferCurrency(String text) {
        String cur = getNoteField(text, "cur");
        // A missing currency counts as 0; a value that is not a number throws
        // NumberFormatException.
        return cur == null ? 0 : Integer.parseInt(cur);
    }

    /**
     * The amount in the units OfferConfirmHandler takes, read as Wallet.initiatePayment reads it:
     * pom (currency 0 only), overridden by cdo (cents), which for currency 0 is converted at
     * App.btcRate.
     */
    public static long getOfferAmount(String text) {
        int currency = getOfferCurrency(text);
        long amount = 0;
        String pom = getNoteField(text, "pom");
        if (currency == 0 && pom != null)
            amount = Long.parseLong(pom);
        String cdo = getNoteField(text, "cdo");
        if (cdo != null) {
            long cents = Long.parseLong(cdo);
            // Example: currency 1 with cdo=250 gives 250 × 10000 = 2,500,000, shown by
            // formatAmount as 2.50 $; currency 0 with cdo=250 and a rate of 50000 gives 250 × 1e10
            // / 50000 = 50,000,000, shown as 0.00005000 ₿.
            amount = (currency == 0 ? (long) (cents * 10000000000.0 / App.btcRate) : (long) (cents * 10000.0));
        }
        return amount;
    }

    public static String formatAmount(int currency, long amount) {
        // Currency 0 amounts are in units of 1e-12 coins with eight decimals; any other currency
        // uses units of 1e-6 dollars with two decimals.
        if (currency == 0)
            return String.format("%.8f ₿", amount * 1e-12);
        return String.format("%.2f $", amount * 1e-6);
    }

    public void onNoteClick(DataAdapter.BotherMeNoteInfo note) {
        String text = note.getText();
        // The checks run in this order, so an open request from someone else always opens the
        // payment dialog even if it also has a photo; the user's own offers and invitations fall
        // through to the later cases.
        if (note.isFileOffer() && text.contains(";b=1") && !isFromMe(note)) {
            askToConfirmOffer(note);
        } else if (note.hasEvent() && text.contains("METHOD:REQUEST") && !isFromMe(note)) {
            askToAnswerEvent(note);
        } else if ((note.hasPhoto() || note.hasVideo()) && !note.hasEvent()) {
            Intent intent = new Intent(this, GalleryActivity.class);
            intent.putExtra("chatWith", mChatWith);
            intent.putExtra("noteId", note.getId());
            startActivity(intent);
        } else if (note.isFileTransfer() && !isFromMe(note)) {
            // Only a file sent by someone else is queued for download, with the sender as source.
            App.mJobPool.add(XMPPTransfer.downloadJobFromNote(note, note.getMsgFrom()));
        }
    }

    /**
     * An open offer (typ 0) is accepted, any other request is paid; the confirmation goes to
     * OfferConfirmHandler.
     */
    public void askToConfirmOffer(DataAdapter.BotherMeNoteInfo info) {
        // While a confirmation is running, a further tap shows no dialog, so the same offer cannot
        // be confirmed twice at once.
        if (buttonHandlingRunning)
            return;
        String text = info.getText();
        String typ = getNoteField(text, "typ");
        // A note without typ is treated as type 3, which takes the payment path like every type
        // other than 0.
        final int finalType = typ == null ? 3 : Integer.parseInt(typ);
        final int finalCurrency = getOfferCurrency(text);
        final long finalOAmount = getOfferAmount(text);
        int descIdx = text.indexOf(";d=");
        String description = descIdx >= 0 ? text.substring(descIdx + 3) : "";

        final OfferConfirmHandler confirmHandler = new OfferConfirmHandler(this, finalType, info, finalCurrency, finalOAmount);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(finalType == 0 ? R.string.chatAcceptOfferTitle : R.string.chatPayRequestTitle)
                .setMessage(description + " " + formatAmount(finalCurrency, finalOAmount))
                .setPositiveButton(android.R.string.ok, (dlg, which) -> {
                    // The flag is set before the handler starts; the handler is the one that
                    // clears it, so it stays set if the handler never finishes.
                    buttonHandlingRunning = true;
                    confirmHandler.onClick(dlg, which);
                })
                .setNegativeButton(R.string.chatDeclineOffer, (dlg, which) -> declineOffer(info))
                .setNeutralButton(android.R.string.cancel, null)
                .create();
        dialog.show();
    }

    /** Tells the sender that the offer or request is declined, and marks it so here. */
    public void declineOffer(DataAdapter.BotherMeNoteInfo info) {
        // The decline message is sent on its own thread, while the local change below happens at
        // once, whether or not the send succeeds.
        new Thread(() -> new XMPPTransfer(true).SendAdminXMPPMsg(info.getMsgSenderJid(), "offer declined", info.getIdent(), false), "declineOffer").start();
        // Replacing ";b=1" with ";dec=<server time in seconds>" makes describeNote show the note
        // as declined and onNoteClick stop offering the dialog; App.mDiffNosServerTimeVsLocalTime
        // is in seconds here, added without the ×1000 used for ms.
        info.setText(info.getText().replace(";b=1", String.format(";dec=%d", System.currentTimeMillis() / 1000L + App.mDiffNosServerTimeVsLocalTime)));
        DataAdapter dataAdapter = new DataAdapter();
        dataAdapter.open(false);
        dataAdapter.updateBotherMeNote(info);
        dataAdapter.close();
        loadNotes();
    }

    /** Answers an appointment; ICalendarEvent stores the answer and sends the reply. */
    public void askToAnswerEvent(DataAdapter.BotherMeNoteInfo note) {
        final ICalendarEvent event = ICalendarEvent.initFromText(note.getText());
        // An event without attendees offers nothing to answer, so no dialog is shown.
        if (event.attendees == null)
            return;
        final long noteId = note.getId();
        new AlertDialog.Builder(this)
                .setTitle(R.string.chatAppointment)
                .setMessage(event.name != null ? event.name : "")
                .setPositiveButton(R.string.chatAcceptEvent, (dlg, which) -> {
                    // The answer is stored under this note's id, and the reload shows the new
                    // status in the row.
                    event.setMyAttendStatus("ACCEPTED", noteId);
                    loadNotes();
                })
                .setNegativeButton(R.string.chatDeclineEvent, (dlg, which) -> {
                    event.setMyAttendStatus("DECLINED", noteId);
                    loadNotes();
                })
                .create()
                .show();
    }

    /** Sends the typed text as a note to this chat. */
    public void onSendText(View view) {
        EditText input = findViewById(R.id.chatInput);
        String text = input.getText().toString().trim();
        // Blank text (after trimming) or no chat selected sends nothing and keeps the input as it
        // is.
        if (text.isEmpty() || mChatWith == null || mChatWith.isEmpty())
            return;

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, 7);
        // Both times are shifted by the server offset in seconds ×1000 so they match server time;
        // the due time is seven days ahead.
        long timeNow = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
        long due = cal.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
        // A typed note gets sheet type -1, unlike the drafts from createDraftNote, which take the
        // user's default sheet type.
        DataAdapter.BotherMeNoteInfo note = new DataAdapter.BotherMeNoteInfo(0, timeNow, due, -1);
        note.setText(text);
        addressToChat(note);

        DataAdapter dataAdapter = new DataAdapter();
        dataAdapter.open(false);
        // The note is stored before it is sent, so it appears in the reload below whatever the
        // outcome of the send.
        dataAdapter.createBotherMeNote(note);
        dataAdapter.close();

        sendToChat(note);
        input.setText("");
        loadNotes();
    }

    public void addressToChat(DataAdapter.BotherMeNoteInfo note) {
        note.setMsgTo(mChatWith);
        note.setMsgFrom(App.XMPPGlobals.getMyXmppUserid());
        note.setMsgGroup(mChatWith);
        // These fields mark a note as a chat note; sendStoredNote applies the same values to
        // drafts so both paths send alike.
        note.setBugMeMode(2);
        note.setSelfieCheck(false);
        note.setSendState(4);
    }

    /** A group note goes to the group's members, any other to the contact. */
    public void sendToChat(DataAdapter.BotherMeNoteInfo note) {
        XMPPTransfer xmppTransfer = new XMPPTransfer(true);
        if (isGroupChat()) {
            // Each member's user id is collected and the group note is sent to all of them with
            // the group id.
            XMPPTransfer.GroupMember[] members = XMPPTransfer.getChatGroupUsers(mChatWith);
            String[] userIds = new String[members.length];
            for (int i = 0; i < members.length; i++)
                userIds[i] = members[i].userid;
            xmppTransfer.SendGroupNote(note, mChatWith, userIds);
        } else {
            xmppTransfer.SendNote(note, mChatWith);
        }
    }

    /** Sends the stored note with this id (the note a note screen returned) to this chat. */
    public void sendStoredNote(long id) {
        DataAdapter dataAdapter = new DataAdapter();
        dataAdapter.open(false);
        DataAdapter.BotherMeNoteInfo note = dataAdapter.fetchBotherMeNote(id);
        // The note is addressed and saved while the adapter is open, and sent only after it is
        // closed; a missing id sends nothing but still reloads the list.
        if (note != null) {
            addressToChat(note);
            dataAdapter.updateBotherMeNote(note);
        }
        dataAdapter.close();
        if (note != null)
            sendToChat(note);
        loadNotes();
    }

    /** Offers the screens that make a note for this chat, the gallery and a payment request. */
    public void onAttach(View view) {
        // The item order must match the cases of startChatScreen, which receives the index of the
        // tapped item.
        String[] items = new String[] { getString(R.string.chatTextNote), getString(R.string.chatDrawNote),
                getString(R.string.chatPhotoNote), getString(R.string.chatAppointment),
                getString(R.string.chatGallery), getString(R.string.chatRequestPayment) };
        new AlertDialog.Builder(this)
                .setItems(items, (dlg, which) -> startChatScreen(which))
                .create()
                .show();
    }

    public void startChatScreen(int which) {
        switch (which) {
            case 0:
                startNoteScreen(TextNoteActivity.class, REQ_TEXT_NOTE);
                break;
            case 1:
                startNoteScreen(DrawNoteActivity.class, REQ_DRAW_NOTE);
                break;
            case 2: {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                try {
                    // A device with no app for picking images gets a short message instead of a
                    // crash.
                    startActivityForResult(pick, REQ_PICK_PHOTO);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(App.getContext(), R.string.chatPhotoNotRead, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 3: {
                // CalendarEventActivity fills in the given note and sets its receiver; it returns
                // no result, so the note is checked when it closes.
                mDraftNoteId = createDraftNote();
                Intent intent = new Intent(this, CalendarEventActivity.class);
                intent.putExtra("receiverUserId", mChatWith);
                intent.putExtra("noteId", mDraftNoteId);
                intent.putExtra("EXTRA_IS_FROM_CHAT", true);
                startActivityForResult(intent, REQ_CALENDAR_EVENT);
                break;
            }
            case 4: {
                Intent intent = new Intent(this, GalleryActivity.class);
                intent.putExtra("chatWith", mChatWith);
                // Id 0 asks the gallery for this chat without a particular note.
                intent.putExtra("noteId", 0L);
                startActivity(intent);
                break;
            }
            case 5: {
                // The payment request screen gets no draft; it handles the chat itself from
                // "chatWith".
                Intent intent = new Intent(this, RequestPaymentActivity.class);
                intent.putExtra("isRequest", true);
                intent.putExtra("chatWith", mChatWith);
                startActivity(intent);
                break;
            }
        }
    }

    public void startNoteScreen(Class<?> noteScreen, int requestCode) {
        // The draft is stored before the screen opens so the screen can load it by EXTRA_ID; it is
        // sent or deleted in onActivityResult.
        mDraftNoteId = createDraftNote();
        Intent intent = new Intent(this, noteScreen);
        intent.putExtra("EXTRA_ID", mDraftNoteId);
        intent.putExtra("EXTRA_IS_FROM_CHAT", true);
        startActivityForResult(intent, requestCode);
    }

    /** An empty note for a note screen to fill; it has no chat until it is sent. */
    public long createDraftNote() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, 7);
        long timeNow = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
        long due = cal.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
        // The sheet type comes from the "defaultSheetType" preference, 0 when unset, and the hue
        // is taken from the template of that type.
        DataAdapter.BotherMeNoteInfo note = new DataAdapter.BotherMeNoteInfo(0, timeNow, due, prefs.getInt("defaultSheetType", 0));
        note.setHueValue(TemplateManager.getHueValue(note.getSheetType()));
        DataAdapter dataAdapter = new DataAdapter();
        dataAdapter.open(false);
        long id = dataAdapter.createBotherMeNote(note);
        dataAdapter.close();
        return id;
    }

    public void deleteDraftNote() {
        if (mDraftNoteId != -1)
            DataAdapter.DeleteNote(mDraftNoteId);
        // Resetting to -1 in every case means a second call deletes nothing.
        mDraftNoteId = -1;
    }

    /** Copies the picked picture into a new note's photo file and opens the photo note screen. */
    public void startPhotoNote(Uri photo) {
        mDraftNoteId = createDraftNote();
        boolean copied = false;
        DataAdapter dataAdapter = new DataAdapter();
        dataAdapter.open(false);
        // The draft exists before the copy so its photo file can be opened by id; a stream that
        // cannot be opened or read ends in the catch and leaves copied false.
        try (InputStream in = getContentResolver().openInputStream(photo);
             FileOutputStream out = dataAdapter.openPhotoFileOutput(mDraftNoteId)) {
            byte[] buffer = new byte[8192];
            int len;
            // Reading stops at end of stream, when read returns -1, after copying in 8 KB chunks.
            while ((len = in.read(buffer)) > 0)
                out.write(buffer, 0, len);
            copied = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        DataAdapter.BotherMeNoteInfo note = dataAdapter.fetchBotherMeNote(mDraftNoteId);
        if (copied && note != null) {
            note.setHasPhoto(true, 0);
            dataAdapter.updateBotherMeNote(note);
        }
        dataAdapter.close();

        // A failed copy removes the draft again, so no empty photo note stays behind.
        if (!copied) {
            deleteDraftNote();
            Toast.makeText(App.getContext(), R.string.chatPhotoNotRead, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, PhotoNoteActivity.class);
        intent.putExtra("EXTRA_ID", mDraftNoteId);
        intent.putExtra("EXTRA_IS_FROM_CHAT", true);
        startActivityForResult(intent, REQ_PHOTO_NOTE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_TEXT_NOTE:
            case REQ_DRAW_NOTE:
            case REQ_PHOTO_NOTE:
                if (resultCode == RESULT_OK && data != null && data.getLongExtra("EXTRA_ID", -1) != -1) {
                    long id = data.getLongExtra("EXTRA_ID", -1);
                    // The draft id is cleared before sending so the sent note can no longer be
                    // deleted as a draft.
                    mDraftNoteId = -1;
                    sendStoredNote(id);
                    // A note marked to stay on top is also passed by id to the notification
                    // service receiver.
                    if (data.getBooleanExtra("EXTRA_ALWAYS_ONTOP", false))
                        sendBroadcast(new Intent("com.misatix.android.get2clouds.ACTION_OVERLAY").setClass(this, NotificationService.Receiver.class)
                                .putExtra("EXTRA_ID", id));
                } else {
                    // A cancelled screen or a result without an id removes the draft made for it.
                    deleteDraftNote();
                }
                break;
            case REQ_PICK_PHOTO:
                // Cancelling the picker needs no cleanup because the draft is only made once a
                // picture is chosen.
                if (resultCode == RESULT_OK && data != null && data.getData() != null)
                    startPhotoNote(data.getData());
                break;
            case REQ_CALENDAR_EVENT: {
                DataAdapter dataAdapter = new DataAdapter();
                dataAdapter.open(true);
                DataAdapter.BotherMeNoteInfo note = mDraftNoteId == -1 ? null : dataAdapter.fetchBotherMeNote(mDraftNoteId);
                dataAdapter.close();
                // Since this screen returns no result, the draft only counts as made if it now has
                // an event and non-empty text; otherwise it is deleted.
                if (note != null && note.hasEvent() && !note.getText().isEmpty()) {
                    long id = mDraftNoteId;
                    mDraftNoteId = -1;
                    sendStoredNote(id);
                } else {
                    deleteDraftNote();
                }
                break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved with the draft id, onCreate can restore it after the activity is recreated.
        outState.putLong("draftNoteId", mDraftNoteId);
    }

    @Override
    public void onStart() {
        super.onStart();
        App.setCurrentActivity(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
        // lastActiveTime is in server-corrected ms, set both here and in onPause.
        lastActiveTime = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
        // Reloading on every resume shows notes that arrived or changed while another screen was
        // in front.
        loadNotes();
    }

    @Override
    public void onPause() {
        isActive = false;
        lastActiveTime = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
        super.onPause();
    }

    /** The picker finished itself when it opened this chat, so leaving the chat opens it again. */
    public void backToChatPicker() {
        // The picker is started before this screen finishes so the user lands on it rather than
        // leaving the app.
        startActivity(new Intent(this, ChatPickerActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        backToChatPicker();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up button behaves the same as the back key.
            backToChatPicker();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
