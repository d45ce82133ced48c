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
	static final String BERT_NUMBER = "555123456789";
	/** Bert's {user id, XMPP password}; his connection and what it received. */
	static String[] bert;
	static XMPPTCPConnection bertPhone;
	static final BlockingQueue<Message> bertInbox = new LinkedBlockingQueue<>();
	Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		RegistrationTest.registerRealNumber("1701234567");
		// the user allows the app to look up the phone book's numbers at the server
		RegistrationTest.tapPreference(RegistrationTest.openSettings(), "userAllowedSendingContacts");
		if (bert == null) {
			bert = RegistrationTest.standInAccount(BERT_NUMBER, "pw12345");
			bertPhone = RegistrationTest.connectAs(bert);
			bertPhone.addAsyncStanzaListener(s -> bertInbox.add((Message) s), s -> s instanceof Message && ((Message) s).getBody() != null);
		}
		bertInbox.clear();
	}

	@After
	public void tearDown() {
		new RegistrationTest().forgetRegistration();
	}

	// ---- helpers ----

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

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
		XMPPTransfer.SyncContact(true, true, true, BERT_NUMBER);
		assertEquals(bert[0], XMPPTransfer.getStringFromContactDBbyPhonenumber(BERT_NUMBER, 1));
	}

	/** The activity the caller started for a result, created and shown. */
	static <T extends Activity> T next(Activity caller, Class<T> cls, IntentForResult[] started) {
		started[0] = shadowOf(caller).getNextStartedActivityForResult();
		assertNotNull("nothing started for a result", started[0]);
		assertEquals(cls.getName(), started[0].intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, started[0].intent).setup().get();
	}

	static void giveBack(Activity caller, IntentForResult started, Activity done) {
		shadowOf(caller).receiveResult(started.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		idle();
	}

	/** The activity the caller started, created and shown. */
	static <T extends Activity> T started(Activity caller, Class<T> cls) {
		Intent next = shadowOf(caller).getNextStartedActivity();
		assertNotNull("nothing started", next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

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
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
			Message m = bertInbox.poll(200, TimeUnit.MILLISECONDS);
			if (m != null && m.getBody().contains(part)) return m.getBody();
		}
		throw new AssertionError("Bert received no message with " + part);
	}

	/** The note in a message body, decrypted as the receiving app does (password: the chat's, else the app's). */
	static DataAdapter.BotherMeNoteInfo noteIn(String body, String password) throws Exception {
		String b64 = body.substring(body.indexOf("<noteenc>") + 9, body.indexOf("</noteenc>"));
		byte[] buffer = Base64.decode(b64, Base64.DEFAULT);
		byte[] key = XMPPTransfer.generateKey(password, java.util.Arrays.copyOfRange(buffer, 0, 16));
		DataAdapter.BotherMeNoteInfo note = new DataAdapter.BotherMeNoteInfo(0, 0, 0, -1);
		note.ReadFromBuffer(XMPPTransfer.decompress(XMPPTransfer.decodeBuffer(key, buffer)));
		return note;
	}

	/** Bert's app sends a note to this app, in the app's own message format. */
	static void bertSends(DataAdapter.BotherMeNoteInfo note, String extraTags) throws Exception {
		note.setSentTime(System.currentTimeMillis());
		byte[] salt = new byte[16];
		new java.security.SecureRandom().nextBytes(salt);
		byte[] key = XMPPTransfer.generateKey(App.ENCRYPT_NOTE_PW, salt);
		String b64 = Base64.encodeToString(XMPPTransfer.encodeBuffer(key, salt, XMPPTransfer.compress(note.WriteToBuffer())), Base64.DEFAULT);
		long now = System.currentTimeMillis() / 1000;
		String body = "<noteenc>" + b64 + "</noteenc><userid>" + bert[0] + "</userid><time>" + now + "</time><os>android</os><vcode>2000</vcode>"
				+ "<phone>" + BERT_NUMBER + "</phone><recnr>" + XMPPPhonenumber.ReadPhonenumber() + "</recnr><name>Bert</name>" + extraTags
				+ "<msgid>" + java.util.UUID.randomUUID().toString().replace("-", "") + "</msgid>";
		bertPhone.sendStanza(StanzaBuilder.buildMessage().to(JidCreate.from(myId() + "@xmpp-server.example")).ofType(Message.Type.normal).setBody(body).build());
	}

	static DataAdapter.BotherMeNoteInfo newNote(String text) {
		long now = System.currentTimeMillis();
		DataAdapter.BotherMeNoteInfo note = new DataAdapter.BotherMeNoteInfo(0, now, now + 7 * 86400000L, -1);
		note.setText(text);
		note.setMsgFrom(bert[0]);
		note.setMsgTo(myId());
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
		waitFor("Bert in the contact list", () -> rowOf(list, bert[0]) >= 0);
		shadowOf(list).performItemClick(rowOf(list, bert[0]));
		assertTrue(contacts.isFinishing());
		giveBack(picker, pick[0], contacts);

		ChatViewActivity chat = started(picker, ChatViewActivity.class);
		assertEquals(bert[0], chat.mChatWith);
		assertNotEquals(chat.getString(R.string.chatUnknownPartner), chat.getTitle().toString());
	}

	@Test
	public void job2_textNotesGoBothWays() throws Exception {
		knowBert();
		ChatViewActivity chat = Robolectric.buildActivity(ChatViewActivity.class,
				new Intent(app, ChatViewActivity.class).putExtra("EXTRA_CHAT_WITH", bert[0])).setup().get();
		((EditText) chat.findViewById(R.id.chatInput)).setText("Hello Bert");
		chat.onSendText(null);
		String body = bertReceives("<noteenc>");
		assertTrue(body.contains("<userid>" + myId() + "</userid>"));
		assertEquals("Hello Bert", noteIn(body, App.ENCRYPT_NOTE_PW).getText());

		// Bert answers: the note lands in the chat and on the chat list
		bertSends(newNote("Hi, how are you?"), "");
		waitFor("Bert's note in the chat", () -> {
			chat.loadNotes();
			return chat.mNotes.size() == 2;
		});
		assertTrue(chat.mNoteTexts.getItem(1), chat.mNoteTexts.getItem(1).endsWith("Hi, how are you?"));
		ChatPickerActivity picker = Robolectric.buildActivity(ChatPickerActivity.class).setup().get();
		ListView rows = picker.findViewById(R.id.list);
		int row = rowOf(rows, bert[0]);
		assertTrue(row > 0);
		assertEquals("Hi, how are you?", ((ChatGroup) rows.getAdapter().getItem(row)).subtitle.toString());
	}
}
