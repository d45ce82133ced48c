/*
 * Runs the app's chat features end to end under Robolectric against a second XMPP account, Bert,
 * whose client reads and writes the app's message format directly. setUp resets the app statics
 * that outlive a test, registers this device and, on the first test only, creates Bert's account
 * and connection. An async listener on that connection feeds bertInbox, which bertReceives drains.
 * The tests drive activities by hand: nextStart pops what a screen started, next and started build
 * that activity, and giveBack returns its result to the caller. waitFor advances the main looper
 * while background threads run. noteIn and bertSends mirror the note format: a 16-byte salt, a key
 * from password plus salt, compression, encryption, then Base64 inside <noteenc>.
 */
package com.misatix.android.get2clouds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The messenger against the stand-ins: this app registered as +49 170 1234567, the other side a
 * second account on the stand-in XMPP server (Bert, 555123456789), a plain XMPP client here that
 * reads and writes the app's own message format.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * Bert's phone number: knowBert looks it up at the server, the keypad test types its digits,
	 * and bertSends puts it in the <phone> tag.
	 */
	static final String BERT_NUMBER = "555123456789";
	/** Bert's {user id, XMPP password}; his connection and what it received. */
	static String[] bert;
	/**
	 * Opened once, on the first setUp, and kept for every later test in the same JVM because the
	 * field is static. The listener added there keeps feeding bertInbox for the whole run.
	 */
	static XMPPTCPConnection bertPhone;
	/**
	 * Filled on the connection's listener thread and read by bertReceives on the test thread. The
	 * blocking queue carries the messages between the two threads with no extra locking. setUp
	 * clears it, so a message left from an earlier test cannot satisfy a later assertion.
	 */
	static final BlockingQueue<Message> bertInbox = new LinkedBlockingQueue<>();
	Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Contact access is granted up front for the tests that read the phone book. job4 denies
		// it again to exercise adding a contact without phone book access.
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		// the app's statics outlive a test: the contacts DB and phone book observer of the last one
		App.XMPPGlobals.mXMPPContactsObserver = null;
		// The helper is private and static, so reflection sets it to null. The next use then
		// builds a new helper instead of reusing the one tied to the previous test's database.
		java.lang.reflect.Field contactsDb = App.class.getDeclaredField("mContactsDatabaseHelper");
		contactsDb.setAccessible(true);
		contactsDb.set(null, null);
		// myId() and the <recnr> tag that bertSends writes both depend on this registration, so it
		// must come before anything that talks to Bert.
		RegistrationTest.registerRealNumber("1701234567");
		// the user allows the app to look up the phone book's numbers at the server
		RegistrationTest.tapPreference(RegistrationTest.openSettings(), "userAllowedSendingContacts");
		// Only the first test creates Bert's account and connection. Later tests reuse them
		// through the static fields.
		if (bert == null) {
			bert = RegistrationTest.standInAccount(BERT_NUMBER, "pw12345");
			bertPhone = RegistrationTest.connectAs(bert);
			// The filter passes only Messages with a body. The cast in the first lambda relies on
			// it, and presence and other body-less stanzas never reach the inbox.
			bertPhone.addAsyncStanzaListener(s -> bertInbox.add((Message) s), s -> s instanceof Message && ((Message) s).getBody() != null);
		}
		bertInbox.clear();
		// the app's statics outlive a test: the contact list's rebuild flag and filters
		ContactPickerActivity.cclRunning = false;
		ContactPickerActivity.searchText = "";
		ContactPickerActivity.onlyShowAppUsers = false;
		// Registration opened screens of its own. Clearing them here keeps nextStart in the test
		// from returning one of them.
		drain();
	}

	/** Forgets what the app started so far (the registration's screens and the like). */
	static void drain() {
		// Clears the application-wide record of starts, which the activity shadows read from, so
		// any caller's nextStart begins empty.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();  // both lists: started, and started for a result
	}

	@After
	public void tearDown() {
		new RegistrationTest().forgetRegistration();
	}

	// ---- helpers ----

	static void idle() {
		// Runs every task already due on the main looper without moving its clock. Delayed tasks
		// need waitFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each round first moves the main looper clock forward 300 ms, running any delayed tasks. It
	 * then checks the condition and sleeps 50 ms of real time so XMPP and database threads can
	 * progress. The condition is checked before the deadline assertion, so a condition met in the
	 * last round still passes. After about 20 s of wall time the assertion fails, and its message
	 * includes the latest toast.
	 */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			if (condition.getAsBoolean()) return;
			assertTrue("timed out waiting for " + what + "; last toast: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
		}
	}

	static String myId() {
		return App.XMPPGlobals.getMyXmppUserid();
	}

	/** Bert as a contact of the app: his number looked up at the server, as the keypad does. */
	static void knowBert() {
		// Syncs the single number the way the keypad lookup does. The assertion confirms the
		// server answered with Bert's user id before any test relies on it.
		XMPPTransfer.SyncContact(true, true, true, BERT_NUMBER);
		assertEquals(bert[0], XMPPTransfer.getStringFromContactDBbyPhonenumber(BERT_NUMBER, 1));
	}

	/**
	 * What the app started next, leaving out the refreshes of the chat screens (App.updateCurrentActivity
	 * starts the screen in front again when a note was sent or came in).
	 */
	static IntentForResult nextStart(Activity caller) {
		// Every call to getNextStartedActivityForResult removes the entry it returns. Intents
		// skipped here are therefore gone for later calls.
		for (IntentForResult r; (r = shadowOf(caller).getNextStartedActivityForResult()) != null; ) {
			String cls = r.intent.getComponent() == null ? "" : r.intent.getComponent().getShortClassName();
			if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(r.intent.getAction()))
				continue;  // the system's permission prompts
			// A start is skipped only when it carries FLAG_ACTIVITY_SINGLE_TOP and targets
			// ChatViewActivity or ChatPickerActivity. Example: after a sent note, a single-top
			// restart of ChatViewActivity is skipped. A plain start of ChatViewActivity without
			// that flag is returned.
			if ((r.intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0 || !cls.endsWith("ChatViewActivity") && !cls.endsWith("ChatPickerActivity"))
				return r;
		}
		// Null when nothing is left to report. job5 uses this to show that a wrong PIN opened no
		// chat.
		return null;
	}

	/** The activity the caller started for a result, created and shown. */
	static <T extends Activity> T next(Activity caller, Class<T> cls, IntentForResult[] started) {
		// The start goes into the caller's one-element array so the test can later hand it to
		// giveBack, which needs the original intent to match the request.
		started[0] = nextStart(caller);
		assertNotNull("nothing started for a result", started[0]);
		assertEquals(cls.getName(), started[0].intent.getComponent().getClassName());
		// setup() takes the activity through create, start, resume and visible, so its views exist
		// for findViewById.
		return Robolectric.buildActivity(cls, started[0].intent).setup().get();
	}

	static void giveBack(Activity caller, IntentForResult started, Activity done) {
		// The finished activity's result code and data are delivered to the caller as if it had
		// returned. The intent identifies which startActivityForResult call is being answered.
		// idle() then runs work that onActivityResult posted.
		shadowOf(caller).receiveResult(started.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		idle();
	}

	/** The activity the caller started, created and shown. */
	static <T extends Activity> T started(Activity caller, Class<T> cls) {
		// Does the same as next, for tests that never return a result to the caller.
		IntentForResult start = nextStart(caller);
		assertNotNull("nothing started", start);
		Intent next = start.intent;
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/**
	 * The chat list holds ChatGroup rows and the contact list holds Contact rows, so a row matches
	 * either kind by partner or user id. It returns -1 when absent, which the waitFor conditions
	 * compare against.
	 */
	static int rowOf(ListView list, String partnerId) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof ChatGroup && partnerId.equals(((ChatGroup) item).partnerId)
					|| item instanceof Contact && partnerId.equals(((Contact) item).userId)) return i;
		}
		return -1;
	}

	/** Bert's next message that holds this text (other messages, e.g. acknowledgements, are skipped). */
	static String bertReceives(String part) throws InterruptedException {
		// Polls in 200 ms slices until one message contains the given text or about 20 s pass.
		// Non-matching messages are discarded, so a later call cannot see them.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
			Message m = bertInbox.poll(200, TimeUnit.MILLISECONDS);
			if (m != null && m.getBody().contains(part)) return m.getBody();
		}
		throw new AssertionError("Bert received no message with " + part);
	}

	/** The note in a message body, decrypted as the receiving app does (password: the chat's, else the app's). */
	static DataAdapter.BotherMeNoteInfo noteIn(String body, String password) throws Exception {
		// The 9 is the length of "<noteenc>". The body must hold both tags, or an index of -1
		// makes substring throw.
		String b64 = body.substring(body.indexOf("<noteenc>") + 9, body.indexOf("</noteenc>"));
		byte[] buffer = Base64.decode(b64, Base64.DEFAULT);
		// The decoded buffer starts with the 16-byte salt that bertSends writes. The key comes
		// from that salt and the password, so a wrong password yields a wrong key.
		byte[] key = XMPPTransfer.generateKey(password, java.util.Arrays.copyOfRange(buffer, 0, 16));
		DataAdapter.BotherMeNoteInfo note = new DataAdapter.BotherMeNoteInfo(0, 0, 0, -1);
		// Undoes bertSends in reverse order: decrypt first, then decompress.
		note.ReadFromBuffer(XMPPTransfer.decompress(XMPPTransfer.decodeBuffer(key, buffer)));
		return note;
	}

	/** Bert's app sends a note to this app, in the app's own message format. */
	static void bertSends(DataAdapter.BotherMeNoteInfo note, String extraTags) throws Exception {
		// Set before serializing so the sent time travels inside the encrypted buffer.
		note.setSentTime(System.currentTimeMillis());
		byte[] salt = new byte[16];
		// A fresh random salt per call gives a fresh key and ciphertext each time, even for an
		// identical note.
		new java.security.SecureRandom().nextBytes(salt);
		// Always the app's password. Notes from Bert are therefore never encrypted with a chat's
		// own password.
		byte[] key = XMPPTransfer.generateKey(App.ENCRYPT_NOTE_PW, salt);
		String b64 = Base64.encodeToString(XMPPTransfer.encodeBuffer(key, salt, XMPPTransfer.compress(note.WriteToBuffer())), Base64.DEFAULT);
		// The <time> tag is in seconds, while the note's own times are in milliseconds.
		long now = System.currentTimeMillis() / 1000;
		String body = "<noteenc>" + b64 + "</noteenc><userid>" + bert[0] + "</userid><time>" + now + "</time><os>android</os><vcode>2000</vcode>"
				+ "<phone>" + BERT_NUMBER + "</phone><recnr>" + XMPPPhonenumber.ReadPhonenumber() + "</recnr><name>Bert</name>" + extraTags
				+ "<msgid>" + java.util.UUID.randomUUID().toString().replace("-", "") + "</msgid>";
		// Addressed to this app's user id at the XMPP domain, as a normal-type message with the
		// body built above.
		bertPhone.sendStanza(StanzaBuilder.buildMessage().to(JidCreate.from(myId() + "@xmpp-server.example")).ofType(Message.Type.normal).setBody(body).build());
	}

	static DataAdapter.BotherMeNoteInfo newNote(String text) {
		long now = System.currentTimeMillis();
		// Valid from now for seven days: 7 × 86400000 = 604800000 ms. The long literal keeps the
		// sum with now in long arithmetic.
		DataAdapter.BotherMeNoteInfo note = new DataAdapter.BotherMeNoteInfo(0, now, now + 7 * 86400000L, -1);
		note.setText(text);
		note.setMsgFrom(bert[0]);
		note.setMsgTo(myId());
		// The group is set to Bert's id, the value rowOf later looks up as a partner id in the
		// chat list.
		note.setMsgGroup(bert[0]);
		note.setBugMeMode(2);
		return note;
	}

	// ---- the jobs ----

	@Test
	public void job1_aPickedContactOpensItsChat() throws Exception {
		knowBert();
		ChatPickerActivity picker = Robolectric.buildActivity(ChatPickerActivity.class).setup().get();
		// no chats yet: the contact picker opens by itself
		IntentForResult[] pick = new IntentForResult[1];
		ContactPickerActivity contacts = next(picker, ContactPickerActivity.class, pick);
		ListView list = contacts.findViewById(R.id.list);
		// The contact list fills in the background, so the test waits for Bert's row before
		// tapping it.
		waitFor("Bert in the contact list", () -> rowOf(list, bert[0]) >= 0);
		// Clears the starts queued while the list loaded, so the picker's next start is the chat.
		drain();
		shadowOf(list).performItemClick(rowOf(list, bert[0]));
		// Picking a contact finishes the contact picker with its result, which giveBack then
		// delivers to the chat picker.
		assertTrue(contacts.isFinishing());
		giveBack(picker, pick[0], contacts);

		ChatViewActivity chat = started(picker, ChatViewActivity.class);
		assertEquals(bert[0], chat.mChatWith);
		// The title is not the unknown-partner text, which shows that Bert's id was resolved to a
		// contact.
		assertNotEquals(chat.getString(R.string.chatUnknownPartner), chat.getTitle().toString());
	}

	@Test
	public void job2_textNotesGoBothWays() throws Exception {
		knowBert();
		ChatViewActivity chat = Robolectric.buildActivity(ChatViewActivity.class,
				new Intent(app, ChatViewActivity.class).putExtra("EXTRA_CHAT_WITH", bert[0])).setup().get();
		((EditText) chat.findViewById(R.id.chatInput)).setText("Hello Bert");
		chat.onSendText(null);
		// Acknowledgements and other bodies without <noteenc> are skipped until the note itself
		// arrives.
		String body = bertReceives("<noteenc>");
		assertTrue(body.contains("<userid>" + myId() + "</userid>"));
		// No chat password is set, so the note decrypts with the app's password.
		assertEquals("Hello Bert", noteIn(body, App.ENCRYPT_NOTE_PW).getText());

		// Bert answers: the note lands in the chat and on the chat list
		bertSends(newNote("Hi, how are you?"), "");
		// loadNotes re-reads the chat each round. Two notes are this app's "Hello Bert" plus
		// Bert's answer.
		waitFor("Bert's note in the chat", () -> {
			chat.loadNotes();
			return chat.mNotes.size() == 2;
		});
		// endsWith, because the row text can carry more than the note text before it.
		assertTrue(chat.mNoteTexts.getItem(1).toString().endsWith("Hi, how are you?"));
		ChatPickerActivity picker = Robolectric.buildActivity(ChatPickerActivity.class).setup().get();
		ListView rows = picker.findViewById(R.id.list);
		int row = rowOf(rows, bert[0]);
		// The row must be found and must not be the first row of the list.
		assertTrue(row > 0);
		assertEquals("Hi, how are you?", ((ChatGroup) rows.getAdapter().getItem(row)).subtitle.toString());
	}

	/** Opens the chat with this partner as the chat list does. */
	ChatViewActivity openChat(String partnerId) {
		return Robolectric.buildActivity(ChatViewActivity.class, new Intent(app, ChatViewActivity.class).putExtra("EXTRA_CHAT_WITH", partnerId)).setup().get();
	}

	static void type(ChatViewActivity chat, String text) {
		((EditText) chat.findViewById(R.id.chatInput)).setText(text);
		chat.onSendText(null);
	}

	/**
	 * idle() runs what the button's listener posted to the main looper.
	 */
	static void click(android.app.Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		idle();
	}

	/** Taps the view with this id in the list row of this partner. */
	static void tapInRow(ChatPickerActivity picker, String partnerId, int id) {
		ListView list = picker.findViewById(R.id.list);
		// The row view comes fresh from the adapter rather than from the laid-out list, so the tap
		// reaches the listeners that getView installs.
		View row = list.getAdapter().getView(rowOf(list, partnerId), null, list);
		row.findViewById(id).performClick();
		idle();
	}

	static void longPressRow(ListView list, int row) {
		View v = list.getAdapter().getView(row, null, list);
		// The list is never laid out, so the long-press listener is called directly with the row
		// as both position and id.
		list.getOnItemLongClickListener().onItemLongClick(list, v, row, row);
		idle();
	}

	@Test
	public void job3_groupIsMadeSentToRenamedAndLeft() throws Exception {
		knowBert();
		ChatPickerActivity picker = Robolectric.buildActivity(ChatPickerActivity.class).setup().get();
		// Pops the contact picker's start so that next() below finds the member screen.
		shadowOf(picker).getNextStartedActivityForResult(); // the contact picker it opens with no chats
		assertTrue(shadowOf(picker).clickMenuItem(R.id.menu_new_group));
		AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
		RegistrationTest.editTexts(nameDialog).get(0).setText("Climbers");
		click(nameDialog, DialogInterface.BUTTON_POSITIVE);
		// The new group's id is read from the preference the picker stores as the current chat.
		String group = PreferenceManager.getDefaultSharedPreferences(app).getString("currentChatWith", "");
		assertEquals("Climbers", XMPPTransfer.getStringFromContactDBbyUserid(group, 2));

		// the members: Bert added from the registered contacts
		IntentForResult[] membersStart = new IntentForResult[1];
		GroupMemberActivity members = next(picker, GroupMemberActivity.class, membersStart);
		ListView memberList = members.findViewById(R.id.list);
		shadowOf(memberList).performItemClick(memberList.getAdapter().getCount() - 1); // "add"
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		// The first entry of the add dialog is chosen. knowBert guarantees Bert is among the
		// registered contacts.
		shadowOf(add).clickOnItem(0);
		click(add, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, XMPPTransfer.getChatGroupUsers(group).length);
		assertEquals(bert[0], XMPPTransfer.getChatGroupUsers(group)[0].userid);
		// The home button ends the member screen, and giveBack then lets the picker open the
		// group's chat.
		shadowOf(members).clickMenuItem(android.R.id.home);
		giveBack(picker, membersStart[0], members);

		// the group's chat opens; a note to it reaches Bert as a group note
		ChatViewActivity chat = started(picker, ChatViewActivity.class);
		assertEquals(group, chat.mChatWith);
		type(chat, "Who is in on Saturday?");
		String body = bertReceives("<noteenc>");
		// The group tags are checked as one string, so <grpname> must follow <grpid> directly.
		assertTrue(body.contains("<grpid>" + group + "</grpid><grpname>Climbers</grpname>"));
		assertEquals("Who is in on Saturday?", noteIn(body, App.ENCRYPT_NOTE_PW).getText());
		// Chats shows the group's row with its note
		ChatPickerActivity chats = Robolectric.buildActivity(ChatPickerActivity.class).setup().get();
		ListView chatRows = chats.findViewById(R.id.list);
		View groupRow = chatRows.getAdapter().getView(rowOf(chatRows, group), null, chatRows);
		// The encryption-password control is visible on a group's row in the chat list.
		assertEquals(View.VISIBLE, groupRow.findViewById(R.id.encPW).getVisibility());

		// renamed in the group's settings (from the contact list's "edit"): the members hear of it
		ContactPickerActivity contacts = Robolectric.buildActivity(ContactPickerActivity.class).setup().get();
		ListView list = contacts.findViewById(R.id.list);
		waitFor("the group in the contact list", () -> rowOf(list, group) >= 0);
		drain();
		// The long press opens an icon context menu, and clickMenu picks its entry by label.
		longPressRow(list, rowOf(list, group));
		clickMenu(ShadowAlertDialog.getLatestAlertDialog(), app.getString(R.string.editContact));
		IntentForResult[] prefStart = new IntentForResult[1];
		GroupPreferencesActivity prefs = next(contacts, GroupPreferencesActivity.class, prefStart);
		((EditText) prefs.findViewById(R.id.groupName)).setText("Boulderers");
		// The back key saves the edited name. The assertions that follow show the rename is stored
		// and announced to the members.
		prefs.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		assertEquals("Boulderers", XMPPTransfer.getStringFromContactDBbyUserid(group, 2));
		body = bertReceives("<grpmsg>nameChanged</grpmsg>");
		assertTrue(body.contains("<grpid>" + group + "</grpid><grpname>Boulderers</grpname>"));

		// leaving tells the members who left
		prefs = Robolectric.buildActivity(GroupPreferencesActivity.class, prefStart[0].intent).setup().get();
		prefs.onLeaveGroup(null);
		// The leave message carries this app's user id inside <grpmsg>.
		body = bertReceives("<grpmsg>" + myId() + "</grpmsg>");
		assertTrue(body.contains("<grpid>" + group + "</grpid>"));
	}

	/** A phone book with one raw contact (id 5): Carla, who does not use the app. */
	public static class PhoneBook extends android.content.ContentProvider {
		static final String CARLA = "+49 151 5550123";
		/**
		 * The provider answers with no rows until a test sets this, which simulates adding Carla
		 * to the phone book. Being static, it must be reset at the start of each test that uses
		 * it.
		 */
		static boolean hasCarla = false;

		@Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
			// When the caller asks for no projection, three default columns are used: raw contact
			// id, number and display name.
			String[] cols = projection != null ? projection : new String[] {android.provider.ContactsContract.Data.RAW_CONTACT_ID,
					android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER, android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
			android.database.MatrixCursor c = new android.database.MatrixCursor(cols);
			// Carla's row is returned only when she exists and the query is unfiltered, names raw
			// contact 5 in its selection text, or passes "5" as its first argument. Any other
			// query gets an empty cursor.
			if (hasCarla && (selection == null || selection.contains("= 5 ") || args != null && args[0].equals("5"))) {
				Object[] values = new Object[cols.length];
				// Each column gets a value by name: the number, the display name, "0" for starred,
				// and "5" for any other column. Example: a projection {RAW_CONTACT_ID, NUMBER}
				// yields the row {"5", CARLA}.
				for (int i = 0; i < cols.length; i++)
					values[i] = cols[i].equals(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER) ? CARLA
							: cols[i].equals(android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME) ? "Carla Cruz"
							: cols[i].equals(android.provider.ContactsContract.RawContacts.STARRED) ? "0" : "5";
				c.addRow(values);
			}
			return c;
		}
		@Override public boolean onCreate() { return true; }
		@Override public String getType(android.net.Uri uri) { return null; }
		/**
		 * Writes to the phone book are accepted and ignored, so the rows never change except
		 * through hasCarla.
		 */
		@Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
		@Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
	}

	static String blocks() {
		try {
			java.io.File f = new java.io.File(StandIns.DIR, "blocks.txt");
			// A missing file reads as "". A wait for a block's absence therefore passes even
			// before any block was ever written.
			return f.exists() ? new String(java.nio.file.Files.readAllBytes(f.toPath())) : "";
		} catch (java.io.IOException e) {
			// The IOException is rethrown unchecked because blocks() is called from
			// BooleanSupplier lambdas, which cannot throw checked exceptions.
			throw new AssertionError(e);
		}
	}

	@Test
	public void job4_contactsAreSearchedAddedEditedBlockedAndSyncedWithThePhoneBook() throws Exception {
		// added in the app (no phone book access): found at the server by its number
		shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		// Stored before the activity is built, so the count is already in place when the screen is
		// created.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("contactsPushCount", 4).apply(); // asked often enough before
		ContactPickerActivity contacts = Robolectric.buildActivity(ContactPickerActivity.class).setup().get();
		assertTrue(shadowOf(contacts).clickMenuItem(R.id.contacts_add));
		AlertDialog addDialog = ShadowAlertDialog.getLatestAlertDialog();
		RegistrationTest.editTexts(addDialog).get(0).setText("Bert");
		RegistrationTest.editTexts(addDialog).get(1).setText(BERT_NUMBER);
		click(addDialog, DialogInterface.BUTTON_POSITIVE);
		// The added number is looked up at the server in the background, so the test waits until
		// the contact table maps it to Bert's id.
		waitFor("Bert registered", () -> bert[0].equals(XMPPTransfer.getStringFromContactDBbyPhonenumber(BERT_NUMBER, 1)));
		ListView list = contacts.findViewById(R.id.list);
		waitFor("Bert in the list", () -> rowOf(list, bert[0]) >= 0);

		// search
		((EditText) contacts.findViewById(R.id.searchInput)).setText("zora");
		// The search filter applies asynchronously, so both the filtered-out and the found state
		// are waited for.
		waitFor("Bert filtered out", () -> rowOf(list, bert[0]) == -1);
		((EditText) contacts.findViewById(R.id.searchInput)).setText("ber");
		waitFor("Bert found", () -> rowOf(list, bert[0]) >= 0);
		((EditText) contacts.findViewById(R.id.searchInput)).setText("");

		// edit: renamed
		longPressRow(list, rowOf(list, bert[0]));
		clickMenu(ShadowAlertDialog.getLatestAlertDialog(), app.getString(R.string.editContact));
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		RegistrationTest.editTexts(edit).get(0).setText("Bert the climber");
		click(edit, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Bert the climber", XMPPTransfer.getStringFromContactDBbyUserid(bert[0], 2));

		// blocked: the server learns it, and a blocked contact cannot be picked
		longPressRow(list, rowOf(list, bert[0]));
		clickMenu(ShadowAlertDialog.getLatestAlertDialog(), app.getString(R.string.blockUser));
		// The flag read at index 10 turns true on block and back to false on unblock.
		assertTrue(XMPPTransfer.getBoolFromContactDBbyUserid(bert[0], 10));
		// The server's block file lists a block as the blocker's id, a space, then the blocked id.
		waitFor("the block at the server", () -> blocks().contains(myId() + " " + bert[0]));
		shadowOf(list).performItemClick(rowOf(list, bert[0]));
		// Picking a blocked contact leaves the picker open and shows the blocked toast instead of
		// returning him.
		assertFalse(contacts.isFinishing());
		assertEquals(app.getString(R.string.contactBlocked), ShadowToast.getTextOfLatestToast());
		longPressRow(list, rowOf(list, bert[0]));
		clickMenu(ShadowAlertDialog.getLatestAlertDialog(), app.getString(R.string.unblockUser));
		assertFalse(XMPPTransfer.getBoolFromContactDBbyUserid(bert[0], 10));
		waitFor("the unblock at the server", () -> !blocks().contains(myId() + " " + bert[0]));

		// the phone book: access granted, then Carla is added there; the app follows the change
		PhoneBook.hasCarla = false;
		// Registered under the contacts authority, so the app's phone book queries reach
		// PhoneBook.
		Robolectric.buildContentProvider(PhoneBook.class).create(android.provider.ContactsContract.AUTHORITY);
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		// The grant is delivered straight to the activity as if the system dialog had answered,
		// with both permissions granted.
		contacts.onRequestPermissionsResult(48236, new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
				new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED, android.content.pm.PackageManager.PERMISSION_GRANTED});
		// Granting access makes the app register its phone book observer.
		assertNotNull(App.XMPPGlobals.mXMPPContactsObserver);
		// The first import is finished once no contact-import thread is running.
		waitFor("the first import", () -> App.mSystemContactThreadCount == 0);
		String carla = XMPPTransfer.NormalizePhonenumber(PhoneBook.CARLA);
		assertNull(XMPPTransfer.getStringFromContactDBbyPhonenumber(carla, 2));
		PhoneBook.hasCarla = true;
		App.XMPPGlobals.mContactsSelfChangedTime = 0;
		// A change on the contacts URI wakes the app's observer, which imports the phone book
		// again and now finds Carla.
		app.getContentResolver().notifyChange(android.provider.ContactsContract.Contacts.CONTENT_URI, null);
		waitFor("Carla from the phone book", () -> "Carla Cruz".equals(XMPPTransfer.getStringFromContactDBbyPhonenumber(carla, 2)));
		// The raw contact id 5 comes from the provider's row for Carla.
		assertEquals(5, XMPPTransfer.getXMPPContactFromDB(carla, 5).rawContactID);
	}

	@Test
	public void thePhoneBookIsFollowedFromAStartWithContactsAccess() throws Exception {
		// the app starts again with contacts access from an earlier start; Carla is then added to the phone book
		PhoneBook.hasCarla = false;
		Robolectric.buildContentProvider(PhoneBook.class).create(android.provider.ContactsContract.AUTHORITY);
		// onCreate runs again with contact access already granted in setUp, which simulates a
		// later start of the app.
		app.onCreate();
		waitFor("the first import", () -> App.mSystemContactThreadCount == 0);
		String carla = XMPPTransfer.NormalizePhonenumber(PhoneBook.CARLA);
		PhoneBook.hasCarla = true;
		App.XMPPGlobals.mContactsSelfChangedTime = 0;
		app.getContentResolver().notifyChange(android.provider.ContactsContract.Contacts.CONTENT_URI, null);
		waitFor("Carla from the phone book", () -> "Carla Cruz".equals(XMPPTransfer.getStringFromContactDBbyPhonenumber(carla, 2)));
	}

	static void clickMenu(AlertDialog menu, String item) {
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			if (((IconContextMenu.IconContextMenuItem) menu.getListView().getAdapter().getItem(i)).text.toString().contains(item)) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		throw new AssertionError("no menu item " + item);
	}

	@Test
	public void job5_pinKeepsTheChatClosedAndTheChatPasswordEncryptsItsNotes() throws Exception {
		knowBert();
		// This first note creates Bert's row in the chat list, which the padlock and password taps
		// below need.
		type(openChat(bert[0]), "First note");
		bertReceives("<noteenc>");
		ChatPickerActivity picker = Robolectric.buildActivity(ChatPickerActivity.class).setup().get();

		// the PIN, set on the chat's padlock
		tapInRow(picker, bert[0], R.id.chatAccess);
		AlertDialog pinDialog = ShadowAlertDialog.getLatestAlertDialog();
		RegistrationTest.editTexts(pinDialog).get(0).setText("1234");
		click(pinDialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("1234", XMPPTransfer.getStringFromContactDBbyUserid(bert[0], 15));

		// a wrong PIN keeps the chat closed, the right one opens it
		ListView list = picker.findViewById(R.id.list);
		// Clears earlier starts, so nextStart after the wrong PIN sees only what that tap started.
		drain();
		shadowOf(list).performItemClick(rowOf(list, bert[0]));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		RegistrationTest.editTexts(ask).get(0).setText("9999");
		click(ask, DialogInterface.BUTTON_POSITIVE);
		assertNull(nextStart(picker));
		assertFalse(picker.isFinishing());
		shadowOf(list).performItemClick(rowOf(list, bert[0]));
		ask = ShadowAlertDialog.getLatestAlertDialog();
		RegistrationTest.editTexts(ask).get(0).setText("1234");
		click(ask, DialogInterface.BUTTON_POSITIVE);
		assertEquals(bert[0], started(picker, ChatViewActivity.class).mChatWith);

		// the chat's own password: set twice alike, then the chat's notes are encrypted with it
		picker = Robolectric.buildActivity(ChatPickerActivity.class).setup().get();
		tapInRow(picker, bert[0], R.id.encPW);
		AlertDialog pw = ShadowAlertDialog.getLatestAlertDialog();
		RegistrationTest.editTexts(pw).get(0).setText("rope4ever");
		RegistrationTest.editTexts(pw).get(1).setText("rope4eve");
		// The OK button stays disabled while the two entries differ.
		assertFalse(pw.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		RegistrationTest.editTexts(pw).get(1).setText("rope4ever");
		click(pw, DialogInterface.BUTTON_POSITIVE);
		assertEquals("rope4ever", XMPPTransfer.getStringFromContactDBbyUserid(bert[0], 16));
		type(openChat(bert[0]), "Secret plan");
		// <noteencop>1</noteencop> marks a note encrypted with the chat's own password, which
		// noteIn confirms by decrypting with it.
		String body = bertReceives("<noteencop>1</noteencop>");
		assertEquals("Secret plan", noteIn(body, "rope4ever").getText());

		// shown on request, then deleted: notes go with the app's password again
		tapInRow(picker, bert[0], R.id.encPW);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE); // "show" is preselected
		// The password is shown wrapped in quotes.
		assertEquals("\"rope4ever\"", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		tapInRow(picker, bert[0], R.id.encPW);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choice).clickOnItem(2); // delete
		click(choice, DialogInterface.BUTTON_POSITIVE);
		// After deletion the stored chat password reads as "", and notes fall back to the app's
		// password.
		assertEquals("", XMPPTransfer.getStringFromContactDBbyUserid(bert[0], 16));
		type(openChat(bert[0]), "Plain again");
		body = bertReceives("<noteenc>");
		assertFalse(body.contains("<noteencop>"));
		assertEquals("Plain again", noteIn(body, App.ENCRYPT_NOTE_PW).getText());
	}

	@Test
	public void job6_aNumberOnTheKeypadGivesItsUserId() throws Exception {
		ContactPickerActivity contacts = Robolectric.buildActivity(ContactPickerActivity.class).setup().get();
		assertTrue(shadowOf(contacts).clickMenuItem(R.id.keypad));
		IntentForResult[] padStart = new IntentForResult[1];
		KeypadActivity pad = next(contacts, KeypadActivity.class, padStart);
		// The keypad opens with a three-character country prefix, which the three onDel calls
		// remove before Bert's digits are typed.
		assertEquals("+49", ((EditText) pad.findViewById(R.id.phoneNumber)).getText().toString());
		for (int i = 0; i < 3; i++) pad.onDel(null);
		for (char digit : BERT_NUMBER.toCharArray()) pad.onInput(String.valueOf(digit));
		assertEquals(BERT_NUMBER, ((EditText) pad.findViewById(R.id.phoneNumber)).getText().toString());
		pad.onGo(null);
		// The lookup at the server runs in the background and finishes the keypad when it answers.
		waitFor("the keypad's lookup", pad::isFinishing);
		assertEquals(bert[0], shadowOf(pad).getResultIntent().getStringExtra("userid"));
		giveBack(contacts, padStart[0], pad);
		assertTrue(contacts.isFinishing());
		// The contact picker forwards the keypad's user id as the first element of its own
		// "contact_data" result and finishes.
		assertEquals(bert[0], shadowOf(contacts).getResultIntent().getStringArrayExtra("contact_data")[0]);
	}

	/** The phone's calendar: one calendar (id 1); the events written to it. */
	public static class Calendar extends android.content.ContentProvider {
		/**
		 * Shared by all tests because it is static. job7 clears it before it registers the
		 * provider.
		 */
		static final java.util.List<android.content.ContentValues> events = new java.util.ArrayList<>();

		@Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
			android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
			// The calendar list always answers one row of two values. MatrixCursor rejects a row
			// whose length differs from the projection, so callers must ask for exactly two
			// columns.
			if (uri.getPath().startsWith("/calendars")) c.addRow(new Object[] {1, "Phone"});
			return c;
		}
		@Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			if (uri.getPath().startsWith("/events")) events.add(values);
			// The returned id is the list size after insertion, so the first event gets id 1.
			return android.content.ContentUris.withAppendedId(uri, events.size());
		}
		@Override public boolean onCreate() { return true; }
		@Override public String getType(android.net.Uri uri) { return null; }
		@Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void job7_appointmentsAreSentAndAnswered() throws Exception {
		knowBert();
		shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		Calendar.events.clear();
		Robolectric.buildContentProvider(Calendar.class).create(android.provider.CalendarContract.AUTHORITY);
		ChatViewActivity chat = openChat(bert[0]);

		// sent: made on the appointment screen, put in the phone's calendar and sent to Bert
		chat.onAttach(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		IntentForResult[] eventStart = new IntentForResult[1];
		CalendarEventActivity event = next(chat, CalendarEventActivity.class, eventStart);
		((EditText) event.findViewById(R.id.eventTitle)).setText("Climbing gym");
		((EditText) event.findViewById(R.id.eventLocation)).setText("North wall");
		// Creating the event writes it to the phone's calendar and finishes the screen. The chat
		// then sends it once giveBack delivers the result.
		event.onCreateButton(null);
		assertTrue(event.isFinishing());
		assertEquals("Climbing gym", Calendar.events.get(0).getAsString(android.provider.CalendarContract.Events.TITLE));
		giveBack(chat, eventStart[0], event);
		String body = bertReceives("<noteenc>");
		DataAdapter.BotherMeNoteInfo sent = noteIn(body, App.ENCRYPT_NOTE_PW);
		assertTrue(sent.hasEvent());
		// The note's text is the invitation in iCalendar form, parsed back here.
		ICalendarEvent invitation = ICalendarEvent.initFromText(sent.getText());
		assertEquals("Climbing gym", invitation.name);
		assertEquals(myId(), invitation.creator);
		assertEquals(2, invitation.attendees.size());

		// Bert accepts while the chat is open: the chat's refresh applies his reply to the invitation
		DataAdapter.BotherMeNoteInfo accepted = newNote("BEGIN:VCALENDAR\nMETHOD:REPLY\nVERSION:2.0\nBEGIN:VEVENT\nUID:" + invitation.UID
				+ "\nORGANIZER:" + myId() + "\nATTENDEE;PARTSTAT=ACCEPTED:" + bert[0] + "\nSEQUENCE:0\nEND:VEVENT\nEND:VCALENDAR\n");
		// Both calendar notes from Bert, the reply here and the invitation below, use the same
		// type value.
		accepted.type = 128;
		bertSends(accepted, "");
		waitFor("Bert's reply in the chat", () -> {
			chat.loadNotes();
			return chat.mNotes.size() == 2;
		});
		chat.loadNotes();
		// Bert's reply was applied to the invitation, which is the first note. Its second attendee
		// is now ACCEPTED.
		assertEquals("ACCEPTED", ICalendarEvent.initFromText(chat.mNotes.get(0).getText()).attendees.get(1).status);

		// received: Bert's invitation, accepted here; Bert gets the reply
		ICalendarEvent his = new ICalendarEvent().initNew(bert[0]);
		his.creator = bert[0];
		his.attendees.get(0).userid = bert[0];
		his.attendees.get(1).userid = myId();
		his.name = "Dinner";
		// Starts in 24 h (86400000 ms) and ends 25 h (90000000 ms) from now, a one-hour event.
		his.startDate = new java.util.Date(System.currentTimeMillis() + 86400000L);
		his.endDate = new java.util.Date(System.currentTimeMillis() + 90000000L);
		DataAdapter.BotherMeNoteInfo note = newNote(his.toText());
		note.type = 128;
		bertSends(note, "");
		waitFor("the invitation in the chat", () -> {
			chat.loadNotes();
			return chat.mNotes.size() == 3;
		});
		assertTrue(chat.mNoteTexts.getItem(2).toString().contains("Dinner"));
		// Tapping the invitation opens a dialog, and its positive button accepts.
		chat.onNoteClick(chat.mNotes.get(2));
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// (Bert acknowledges nothing, so the app sends its unacknowledged invitation again along with the reply)
		DataAdapter.BotherMeNoteInfo reply = noteIn(bertReceives("<noteenc>"), App.ENCRYPT_NOTE_PW);
		while (reply.getText().contains("Climbing gym")) reply = noteIn(bertReceives("<noteenc>"), App.ENCRYPT_NOTE_PW);
		assertTrue(reply.getText(), reply.getText().contains("METHOD:REPLY") && reply.getText().contains("PARTSTAT=ACCEPTED:" + myId()));
		assertEquals("ACCEPTED", ICalendarEvent.initFromText(chat.mNotes.get(2).getText()).getMyAttendStatus());
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void job8_theChatsPhotosArePagedThrough() throws Exception {
		knowBert();
		ChatViewActivity chat = openChat(bert[0]);
		// two photo notes, sent from the chat; their photos go to the media server
		for (int colour : new int[] {android.graphics.Color.RED, android.graphics.Color.BLUE}) {
			// Each pass writes a 200×150 image filled with one colour to its own cache file, named
			// by the colour's int value.
			android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(200, 150, android.graphics.Bitmap.Config.ARGB_8888);
			picture.eraseColor(colour);
			java.io.File file = new java.io.File(app.getCacheDir(), "picture" + colour + ".png");
			try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
				picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
			}
			chat.onAttach(null);
			// The third attach entry starts a content pick, which is answered with the file's URI.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
			IntentForResult pick = nextStart(chat);
			assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
			shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
			IntentForResult[] photoStart = new IntentForResult[1];
			PhotoNoteActivity photo = next(chat, PhotoNoteActivity.class, photoStart);
			android.view.SurfaceView view = photo.findViewById(R.id.surfaceView);
			// Robolectric creates no real surface, so the fake holder's callbacks are driven by
			// hand. Without a layout, the width and height may be zero.
			for (android.view.SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
				c.surfaceCreated(view.getHolder());
				c.surfaceChanged(view.getHolder(), 0, view.getWidth(), view.getHeight());
			}
			photo.onSaveButtonClick(null);
			// Saving runs in the background and finishes the screen when done.
			waitFor("the photo note saved", photo::isFinishing);
			giveBack(chat, photoStart[0], photo);
			// Each photo note carries an <imgid> tag for its upload.
			assertTrue(bertReceives("<noteenc>").contains("<imgid>"));
		}
		assertEquals(2, chat.mNotes.size());

		// the second photo tapped in the chat opens the gallery on it; the first is one page back
		chat.onNoteClick(chat.mNotes.get(1));
		GalleryActivity gallery = started(chat, GalleryActivity.class);
		androidx.recyclerview.widget.RecyclerView pages = gallery.findViewById(R.id.recyclerView);
		GalleryActivity.MediaAdapter media = (GalleryActivity.MediaAdapter) pages.getAdapter();
		assertEquals(2, media.getItemCount());
		// mIndex 1 is the tapped second photo, and page 0 holds the first note.
		assertEquals(1, media.mIndex);
		assertEquals(chat.mNotes.get(0).getId(), media.media.get(0).getId());
		assertEquals(app.getString(R.string.justNow), gallery.getTitle().toString());
		// a page tapped opens its photo in the phone's viewer
		android.content.pm.ResolveInfo viewer = new android.content.pm.ResolveInfo();
		viewer.activityInfo = new android.content.pm.ActivityInfo();
		viewer.activityInfo.packageName = "com.example.viewer";
		viewer.activityInfo.name = "View";
		// A viewer is registered for viewing image/gif, so the page's view intent resolves.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("image/gif"), viewer);
		pages.measure(0, 0);
		// Measuring and laying out let the RecyclerView create holders. When the page still has
		// none, one is created and bound by hand.
		pages.layout(0, 0, 480, 800);
		GalleryActivity.MyViewHolder holder = (GalleryActivity.MyViewHolder) pages.findViewHolderForAdapterPosition(media.mIndex);
		if (holder == null) {
			holder = media.createViewHolder(pages, 0);
			media.bindViewHolder(holder, media.mIndex);
		}
		// Nothing is asserted after the tap. The test passes as long as opening the viewer does
		// not throw.
		holder.mainImage.performClick();
	}

	@Test
	public void job9_aTypedEmojiCodeShowsAsItsPicture() throws Exception {
		knowBert();
		ChatViewActivity chat = openChat(bert[0]);
		type(chat, "Great climb :smile:");
		bertReceives("<noteenc>");
		chat.loadNotes();
		android.text.Spanned row = (android.text.Spanned) chat.mNoteTexts.getItem(0);
		// The emoji code becomes exactly one ImageSpan in the chat row.
		assertEquals(1, row.getSpans(0, row.length(), android.text.style.ImageSpan.class).length);
		ChatPickerActivity picker = Robolectric.buildActivity(ChatPickerActivity.class).setup().get();
		ListView rows = picker.findViewById(R.id.list);
		android.text.Spannable subtitle = ((ChatGroup) rows.getAdapter().getItem(rowOf(rows, bert[0]))).subtitle;
		assertTrue(subtitle.toString(), subtitle.toString().startsWith("Great climb"));
		android.text.style.ImageSpan[] pictures = subtitle.getSpans(0, subtitle.length(), android.text.style.ImageSpan.class);
		assertEquals(1, pictures.length);
		// The subtitle keeps the code text, and the picture's span starts exactly where ":smile:"
		// begins.
		assertEquals(subtitle.toString().indexOf(":smile:"), subtitle.getSpanStart(pictures[0]));
		// the notification icon of a note: its first emoji, none for a code that names no picture
		assertEquals((long) EmojiSupport.mEmoPics[0], EmojiSupport.getFirstEmoId("Great climb :smile:"));
		assertEquals(0, EmojiSupport.getFirstEmoId("Great climb :nosuchface:"));
		// the pictures of a received note's placeholders take their places, and the text around them stays
		bertSends(newNote("2 > 1 <imgsrc#" + "a".repeat(32) + "> see <memoji#" + "b".repeat(32) + "> and <memoji#" + "c".repeat(32) + "> end"), "");
		waitFor("the note's pictures", () -> {
			chat.loadNotes();
			// The wait ends once the note ending in "end" no longer contains any '#', meaning
			// every placeholder was replaced.
			return chat.mNotes.stream().anyMatch(n -> n.getText().endsWith("end") && !n.getText().contains("#"));
		});
		String text = chat.mNotes.stream().filter(n -> n.getText().endsWith("end")).findFirst().get().getText();
		// Each placeholder became an img tag followed by one extra space, which gives the double
		// spaces once the regex collapses the tags to IMG.
		assertEquals("2 > 1 IMG  see IMG  and IMG  end", text.replaceAll("<img src=\"[^\"]*\"/>", "IMG"));
	}

	/** Bert sends two files from his send screen, not loaded at once: a tap on the note in his chat loads them. */
	@Test
	public void job10_aTappedTransferNoteBringsItsFiles() throws Exception {
		knowBert();
		ChatViewActivity chat = openChat(bert[0]);
		// The returned id identifies the transfer, and the chat note is found through its ident.
		String id = CloudsTest.bertSendsFiles(false, "May", "agenda-may.txt", "1. budget", "minutes-may.txt", "all agreed");
		waitFor("the transfer note in the chat", () -> {
			chat.loadNotes();
			return chat.mNotes.stream().anyMatch(n -> id.equals(n.getIdent()));
		});
		int row = 0;
		while (!id.equals(chat.mNotes.get(row).getIdent())) row++;
		shadowOf((ListView) chat.findViewById(R.id.chatNotes)).performItemClick(row);
		// the send screen lists the pool's jobs
		assertEquals(com.misatix.android.get2clouds.job.TransferJob.DOWNLOAD, App.mJobPool.getJob(0).mTransferType);
		waitFor("the download", () -> App.mJobPool.getJobsSize() == 0);
		// When the download completes, Bert gets a <filetrans> status naming the transfer id as
		// received.
		assertTrue(bertReceives("<filetrans>").contains("<downloadid>" + id + "</downloadid><status>received</status>"));
		// The download folder is read as a map from file name to content.
		java.util.TreeMap<String, String> got = CloudsTest.tree(App.mDownloadFolder);
		assertEquals("1. budget", got.get("agenda-may.txt"));
		assertEquals("all agreed", got.get("minutes-may.txt"));
	}

	@Test
	public void aContactsVideoCallStartsFromTheChat() throws Exception {
		knowBert();
		// home's "Video call" opens the chat list: the contact picked gets the call
		FunctionChoiceActivity home = Robolectric.buildActivity(FunctionChoiceActivity.class).setup().get();
		home.findViewById(R.id.home_video_call).performClick();
		ChatPickerActivity picker = started(home, ChatPickerActivity.class);
		IntentForResult[] pick = new IntentForResult[1];
		ContactPickerActivity contacts = next(picker, ContactPickerActivity.class, pick);
		ListView list = contacts.findViewById(R.id.list);
		waitFor("Bert in the contact list", () -> rowOf(list, bert[0]) >= 0);
		shadowOf(list).performItemClick(rowOf(list, bert[0]));
		giveBack(picker, pick[0], contacts);
		// The picker's next start is the chat, carrying the video-call extra that makes it place
		// the call.
		Intent chatIntent = nextStart(picker).intent;
		assertTrue(chatIntent.getBooleanExtra("EXTRA_ISVIDEO_CALL", false));
		ChatViewActivity chat = Robolectric.buildActivity(ChatViewActivity.class, chatIntent).setup().get();

		// Bert's phone rings (XMPP videochat invite), and the call screen joins the same room
		String invite = bertReceives("videochat<type>1</type>");
		IntentForResult[] call = new IntentForResult[1];
		// The lambda cannot assign a local, so the start is kept in a one-element array.
		waitFor("the call screen", () -> (call[0] = nextStart(chat)) != null);
		assertEquals(com.misatix.android.get2clouds.webrtc.CallActivity.class.getName(), call[0].intent.getComponent().getClassName());
		String room = call[0].intent.getStringExtra("ROOMID");
		assertTrue(invite, invite.contains("<roomname>" + room + "</roomname><isAudioCall>0</isAudioCall>"));
		assertTrue(call[0].intent.getBooleanExtra("VIDEO_CALL", false));
		assertEquals(bert[0], call[0].intent.getStringExtra("SENDERID"));
		// The call screen's data is the call server address configured for the test.
		assertEquals("https://calls.example:8081", call[0].intent.getDataString());
		assertTrue(App.mVideoChatIsActive);
		assertEquals(bert[0], App.mVideoChatWith);
		// These statics outlive the test, and a later test would otherwise find a video call still
		// active.
		App.mVideoChatIsActive = false;
		App.mCurrentRoomName = null;
	}
}
