/*
 * Drives the app's cloud, file-manager and transfer screens under Robolectric by calling their
 * handlers directly. Activities are opened through open, which records their controllers so close
 * can end them. waitFor idles the main looper and polls until background sign-in, sync or job
 * threads report they are done. addProfile writes profiles straight into shared preferences, write
 * fills local folders with backdated modification times, and tree snapshots folders into sorted
 * path-to-text maps for comparison. freshProcess resets the static fields the activities share, so
 * each test starts from the state a new process would have.
 */
package com.misatix.android.get2clouds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import standin.Clouds;

/** Cloud profiles, sync, the file manager and file transfers, against the stand-ins of stubs/server/standin/Clouds. */
@RunWith(RobolectricTestRunner.class)
public class CloudsTest {
	/**
	 * Encryption password written into every profile; syncBothWays decodes a stored cloud file
	 * with it to check the stored bytes.
	 */
	static final String ENCPW = "cloudpass1";
	/**
	 * Controllers of every activity opened through open, in opening order, so close can run their
	 * lifecycle to the end.
	 */
	final List<ActivityController<?>> opened = new ArrayList<>();

	/**
	 * Runs before each test because the fields below are static and would otherwise carry one
	 * test's cloud root, folder or sign-in state into the next.
	 */
	@Before
	public void freshProcess() {
		// the state a new app process starts with
		auth.mCurrentAuthProfile = -2;
		auth.gConnectedForFileSystem = false;
		CloudFileManagerActivity.mCloudStatusText = CloudFileManagerActivity.mCloudQuotaText = null;
		CloudFileManagerActivity.mCloudRoot = CloudFileManagerActivity.mCurrentFolder = null;
		FileManagerActivity.mCurrentFolder = null;
		CloudFS.mTimestampCloudDirsWrittenToCloud = 0;
		ProgressActivity.starting = false;
		// Registers 1 << 20 blocks with half of them free and available, so free-space checks on
		// the download folder see room to write.
		ShadowStatFs.registerStats(App.mDownloadFolder, 1 << 20, 1 << 19, 1 << 19);
	}

	/**
	 * Pauses, stops and destroys every activity the test opened, so none stays resumed after the
	 * test.
	 */
	@After
	public void close() {
		for (ActivityController<?> c : opened) c.pause().stop().destroy();
	}

	<T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup moves the activity through create, start and resume, so its views and listeners
		// exist before the test touches them.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		opened.add(c);
		return c.get();
	}

	/**
	 * Polls for up to 30 seconds, idling the main looper before each check so that work posted by
	 * background threads runs. It fails the test on timeout and rethrows an interrupt as an
	 * unchecked exception.
	 */
	static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The next activity of this class the app starts, from any thread. */
	static Intent next(Class<?> cls) {
		// One-element array because the lambda can only capture an effectively final local, yet
		// must store the match.
		Intent[] found = {null};
		waitFor(cls.getSimpleName(), () -> {
			// Drains the application's queue of started activities; intents for other classes are
			// popped and dropped, so a later call cannot see them.
			for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void clickRow(ListView list, int position) {
		// Builds a row view from the adapter and fires the click listener with the position also
		// used as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Row of a provider under "add cloud" in the cloud picker, with no profile yet. */
	static int providerRow(int provider) {
		// Provider rows follow five other rows of the picker, so the provider at index 0 of
		// CloudTypeChoices sits at row 5 and the one at index 2 at row 7.
		for (int i = 0; i < FileTransferActivity.CloudTypeChoices.length; i++)
			if (FileTransferActivity.CloudTypeChoices[i] == provider) return 5 + i;
		throw new IllegalArgumentException("no provider " + provider);
	}

	/**
	 * Creates the first profile through the screens, from the empty cloud screen through the
	 * picker and the settings form, then checks sign-in and quota.
	 */
	@Test
	public void createSftpProfileAndConnect() {
		// the cloud screen without a profile sends the user to the cloud picker
		CloudFileManagerActivity cfm = open(CloudFileManagerActivity.class, new Intent().setData(Uri.parse("0")));
		Intent toPicker = next(CloudPickerActivity.class);
		CloudPickerActivity picker = open(CloudPickerActivity.class, toPicker);
		// Provider 1 is the one whose settings take an SFTP host and port; the info text checked
		// below names it.
		clickRow(picker.findViewById(R.id.list), providerRow(1));

		CloudSettingsActivity settings = open(CloudSettingsActivity.class, next(CloudSettingsActivity.class));
		type(settings, R.id.username, Clouds.SFTP_USER);
		type(settings, R.id.password, Clouds.SFTP_PASSWORD);
		type(settings, R.id.sftphost, "nas.example");
		type(settings, R.id.sftpport, "" + Clouds.SFTP_PORT);
		type(settings, R.id.encpw, ENCPW);
		// Saving the form finishes the settings screen and starts sign-in in the background, so
		// the preferences are read only after mAuthIsRunning drops.
		settings.onDone(null);
		assertTrue(settings.isFinishing());
		waitFor("sign-in", () -> !auth.mAuthIsRunning);
		// The first profile becomes the private one, and with no path typed the SFTP path is
		// stored as the current directory.
		assertEquals(1, FileTransferActivity.getSharedPreferencesInt("authDataOK0"));
		assertEquals(0, FileTransferActivity.getSharedPreferencesInt("privateProfile"));
		assertEquals("./", FileTransferActivity.getSharedPreferencesString("sftppath0"));

		// back in the cloud screen, the new profile is signed in and its quota shown
		picker.finish();
		// Hands the cloud screen the result it gets when the picker returns, which makes it pick
		// up the new profile as slot 0.
		cfm.onActivityResult(4563, Activity.RESULT_CANCELED, null);
		assertEquals(0, CloudFileManagerActivity.mSelectedProfile);
		// Quota text appears only after the quota query that follows sign-in, hence the second
		// condition.
		waitFor("quota", () -> !auth.mAuthIsRunning && CloudFileManagerActivity.mCloudQuotaText != null);
		cfm.onCloudInfo(null);
		String info = next(XMPPAlertActivity.class).getStringExtra("ALERT_MSG");
		assertTrue(info, info.contains("Connected: SFTP (NAS)"));
		// The number pattern accepts digits, dots and commas, so it passes whichever grouping and
		// decimal marks the locale uses.
		assertTrue(info, info.matches("(?s).*Total: [0-9.,]+ GB, free: [0-9.,]+ GB.*"));
		assertTrue(FileTransferActivity.getSharedPreferencesLong("quota0") > 0);
	}

	/** A profile as the cloud picker and the cloud settings make it: the first is private, the next corporate. */
	static int addProfile(int provider, String host, int port, String path, String user, String password) {
		// max keeps the first slot at 0 when the stored count reads negative. On empty preferences
		// the first call yields slot 0, and the next call yields slot 1.
		int p = Math.max(0, FileTransferActivity.getSharedPreferencesInt("cloudCount"));
		// A negative private index means no private profile yet. The first call takes the private
		// role and its folder; the second finds privateProfile at 0 and becomes corporate.
		boolean priv = FileTransferActivity.getSharedPreferencesInt("privateProfile") < 0;
		FileTransferActivity.putSharedPreferencesInt(priv ? "privateProfile" : "corporateProfile", p);
		File folder = new File(App.getContext().getFilesDir(), "public/" + (priv ? CloudPickerActivity.PRIVATE_FOLDER : CloudPickerActivity.CORPORATE_FOLDER));
		folder.mkdirs();
		FileTransferActivity.putSharedPreferencesString("profilename" + p, "Cloud " + p);
		FileTransferActivity.putSharedPreferencesInt("cloudProvider" + p, provider);
		FileTransferActivity.putSharedPreferencesString("syncPurpose" + p, priv ? "priv" : "corp");
		FileTransferActivity.putSharedPreferencesString("folder" + p, folder.getPath());
		FileTransferActivity.putSharedPreferencesString("sftphost" + p, host);
		FileTransferActivity.putSharedPreferencesInt("sftpport" + p, port);
		FileTransferActivity.putSharedPreferencesString("sftppath" + p, path);
		FileTransferActivity.putSharedPreferencesString("username" + p, user);
		FileTransferActivity.putSharedPreferencesString("password" + p, password);
		FileTransferActivity.putSharedPreferencesString("encpw" + p, ENCPW);
		// The count is raised last, after every per-slot key exists, so the slot is complete when
		// the app reads the count.
		FileTransferActivity.putSharedPreferencesInt("cloudCount", p + 1);
		return p;
	}

	/**
	 * Deletes the direct entries left by earlier runs, then makes sure the folder exists.
	 */
	static File emptyFolder(File dir) {
		if (dir.listFiles() != null) for (File f : dir.listFiles()) f.delete();
		dir.mkdirs();
		return dir;
	}

	static File write(String folder, String name, String text, int minutesAgo) throws IOException {
		File f = new File(folder, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		// The time is cut to whole seconds before going back, e.g. minutesAgo 60 sets it 3600 s
		// before the current second. Later edits use 30 and 20, so each change is newer than what
		// the sync saw before.
		f.setLastModified((System.currentTimeMillis() / 1000 - minutesAgo * 60L) * 1000);
		return f;
	}

	/**
	 * Recurses with the folder name plus "/" as prefix, so sub/b.txt under dir is keyed
	 * "sub/b.txt". The sorted map lets two folders compare equal whatever order listFiles returns.
	 */
	static TreeMap<String, String> tree(File dir, String prefix, TreeMap<String, String> out) throws IOException {
		for (File f : dir.listFiles())
			if (f.isDirectory()) tree(f, prefix + f.getName() + "/", out);
			else out.put(prefix + f.getName(), new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		return out;
	}

	static TreeMap<String, String> tree(String folder) throws IOException {
		return tree(new File(folder), "", new TreeMap<>());
	}

	/** Switches the cloud screen to slot 0 or 1, as on another device (whose process knows no index time). */
	static void slot(CloudFileManagerActivity cfm, int slot) {
		// Clearing the index time and the root forces the cloud index to be read again, and the
		// wait below ends only once a new root is loaded.
		CloudFS.mTimestampCloudDirsWrittenToCloud = 0;
		CloudFileManagerActivity.mCloudRoot = null;
		if (slot == 0) cfm.onCloud0(null);
		else cfm.onCloud1(null);
		waitFor("cloud index", () -> !auth.mAuthIsRunning && CloudFileManagerActivity.mCloudRoot != null);
	}

	static void sync(CloudFileManagerActivity cfm) {
		cfm.onSync(null);
		// Also asserts error code 0, so callers that expect a question or an error call onSync
		// themselves.
		waitFor("sync", () -> !App.mSyncIsRunning);
		assertEquals(0, App.mFiletransferErrCode);
	}

	/** Long-presses the row of this name, then runs the action and confirms its dialog. */
	static void onSelected(CloudFileManagerActivity cfm, String name, Runnable action, String newName) {
		ListView list = cfm.findViewById(R.id.list);
		// Long-presses every row whose name matches; the action then works on that selection.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((CFSEntry) list.getAdapter().getItem(i)).name.equals(name)) cfm.onItemLongClick(list, null, i, i);
		action.run();
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// A rename dialog holds its text field as the first child of its view; the field is filled
		// before confirming.
		if (newName != null) ((EditText) ((ViewGroup) shadowOf(dlg).getView()).getChildAt(0)).setText(newName);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// An empty sync indicator marks the end of the cloud operation the dialog started.
		waitFor(name, () -> ((android.widget.ImageView) cfm.findViewById(R.id.syncIndicator)).getDrawable() == null);
	}

	/** Answers the sync's question about files deleted in the cloud with "delete". */
	static void answerDelete() {
		Intent i;
		// Skips other toast activities until the one carrying the keep-or-delete choice arrives.
		do i = next(ToastActivity.class); while (!"KEEPCHOICEMSGBOX".equals(i.getStringExtra("MSG_TYPE")));
		assertTrue(i.getStringExtra("MSG").startsWith(RuntimeEnvironment.getApplication().getString(R.string.conflictsOverall) + ";Delete;"));
		// Opened without open, so close does not end it; only its dialog is needed.
		Robolectric.buildActivity(ToastActivity.class, i).setup();
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Item 0 of the choice list is the delete option this helper picks.
		shadowOf(dlg).clickOnItem(0);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Two devices (profiles 0 and 1 on the same cloud folder) sync: what one adds, changes, renames and
	 * deletes reaches the other, until both folders hold the same.
	 */
	void syncBothWays(String cloudFolder) throws IOException {
		// Local folders of the two slots; both profiles point at the same cloud folder.
		String a = FileTransferActivity.getSharedPreferencesString("folder0"), b = FileTransferActivity.getSharedPreferencesString("folder1");
		// All seed files are 60 minutes old, older than every later edit.
		write(a, "a.txt", "alpha", 60);
		write(a, "keep.txt", "keep", 60);
		write(a, "old.txt", "old name", 60);
		write(a, "sub/b.txt", "beta", 60);
		CloudFileManagerActivity cfm = open(CloudFileManagerActivity.class, new Intent().setData(Uri.parse("0")));
		waitFor("cloud index", () -> !auth.mAuthIsRunning && CloudFileManagerActivity.mCloudRoot != null);
		sync(cfm);
		// stored in the cloud under the hashes of their paths, encrypted with the profile's password
		File stored = new File(cloudFolder, CloudFS.GetFilenameHash("/sub/b.txt", false));
		assertEquals("beta", new String(FileTransfer.decode(Files.readAllBytes(stored.toPath()), ENCPW), StandardCharsets.UTF_8));
		assertTrue(new File(cloudFolder, "0E762494212468AF27893487423923DC").exists());

		// Slot 1 has never synced, so its sync pulls everything and its folder must equal slot
		// 0's.
		slot(cfm, 1);
		sync(cfm);
		assertEquals(tree(a), tree(b));

		// Edits on slot 1 at 30 minutes ago outdate the 60-minute copies.
		write(b, "a.txt", "alpha changed", 30);
		write(b, "c.txt", "new on b", 30);
		// Rename and delete run in the cloud through the cloud screen, not in the local folder.
		onSelected(cfm, "old.txt", () -> cfm.onRename(null), "new.txt");
		onSelected(cfm, "keep.txt", () -> cfm.onDelete(null), null);
		sync(cfm);

		// Slot 0's own edits at 20 minutes ago are newer still, so they win over the cloud copies.
		write(a, "sub/b.txt", "beta changed", 20);
		write(a, "d.txt", "new on a", 20);
		slot(cfm, 0);
		// keep.txt was deleted in the cloud but still exists in folder 0, so this sync asks what
		// to do. The helper sync would block on that question, so the answer is given before
		// waiting.
		cfm.onSync(null);
		answerDelete();
		waitFor("sync", () -> !App.mSyncIsRunning);
		// A last sync on slot 1 pulls slot 0's changes, after which both folders must hold the
		// same five files.
		slot(cfm, 1);
		sync(cfm);

		TreeMap<String, String> expected = new TreeMap<>();
		expected.put("a.txt", "alpha changed");
		expected.put("c.txt", "new on b");
		expected.put("d.txt", "new on a");
		expected.put("new.txt", "old name");
		expected.put("sub/b.txt", "beta changed");
		assertEquals(expected, tree(a));
		assertEquals(expected, tree(b));
	}

	@Test
	public void syncBothWaysOverSftp() throws IOException {
		// Both profiles share host, port and path "sync", which the SFTP server maps to this
		// folder.
		File nas = emptyFolder(new File(StandIns.DIR, "sftp/sync")); // the NAS user's folder
		addProfile(1, "nas.example", Clouds.SFTP_PORT, "sync", Clouds.SFTP_USER, Clouds.SFTP_PASSWORD);
		addProfile(1, "nas.example", Clouds.SFTP_PORT, "sync", Clouds.SFTP_USER, Clouds.SFTP_PASSWORD);
		syncBothWays(nas.getPath());
	}

	@Test
	public void syncBothWaysOverNextcloud() throws IOException {
		// The Nextcloud profiles store port -1 and an empty path, so their files land in the
		// account's own folder.
		File account = emptyFolder(new File(StandIns.DIR, "nextcloud/" + Clouds.NEXTCLOUD_USER));
		addProfile(10, Clouds.NEXTCLOUD_HOST, -1, "", Clouds.NEXTCLOUD_USER, Clouds.NEXTCLOUD_PASSWORD);
		addProfile(10, Clouds.NEXTCLOUD_HOST, -1, "", Clouds.NEXTCLOUD_USER, Clouds.NEXTCLOUD_PASSWORD);
		syncBothWays(account.getPath());
	}

	/** Waits until the file manager lists just these names, then returns its list. */
	static ListView listing(FileManagerActivity fm, String... names) {
		ListView list = fm.findViewById(R.id.list);
		TreeSet<String> shown = new TreeSet<>();
		// Polls because the list fills in the background. The names are compared as sets, so row
		// order does not matter, and a missing adapter counts as empty.
		waitFor(Arrays.toString(names), () -> {
			shown.clear();
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) shown.add(((File) list.getAdapter().getItem(i)).getName());
			return shown.equals(new TreeSet<>(Arrays.asList(names)));
		});
		return list;
	}

	static int row(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((File) list.getAdapter().getItem(i)).getName().equals(name)) return i;
		// Failing fast here names the missing row instead of leaving a later index out of range.
		throw new AssertionError("no row " + name);
	}

	static void select(FileManagerActivity fm, ListView list, String name) {
		// Long-press marks the row as the target of the next menu action; the id passed is 0.
		fm.onItemLongClick(list, null, row(list, name), 0);
	}

	static void confirm(String text) {
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// With text, fills the dialog's first field, as the new-folder and rename dialogs need;
		// with null, just confirms.
		if (text != null) ((EditText) ((ViewGroup) shadowOf(dlg).getView()).getChildAt(0)).setText(text);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void fileManagerBrowsesChangesAndPicks() throws IOException {
		File home = emptyFolder(new File(App.mDownloadFolder, "fm"));
		write(home.getPath(), "a.txt", "a", 5);
		write(home.getPath(), "b.txt", "b", 5);
		write(home.getPath(), "d/inner.txt", "inner", 5);
		FileManagerActivity fm = open(FileManagerActivity.class, new Intent().putExtra("folder", home.getPath()));
		ListView list = listing(fm, "a.txt", "b.txt", "d");
		fm.onItemClick(list, null, row(list, "d"), 0);
		listing(fm, "inner.txt");
		fm.onFolderUp(null);
		list = listing(fm, "a.txt", "b.txt", "d");

		// The checks below follow one tree: copy b.txt into e, cut a2.txt into d, delete the
		// top-level b.txt.
		fm.onAddFolder(null);
		confirm("e");
		list = listing(fm, "a.txt", "b.txt", "d", "e");
		assertTrue(new File(home, "e").isDirectory());

		select(fm, list, "a.txt");
		fm.onRename(null);
		confirm("a2.txt");
		list = listing(fm, "a2.txt", "b.txt", "d", "e");

		select(fm, list, "b.txt");
		fm.onCopy(null);
		fm.onItemClick(list, null, row(list, "e"), 0);
		listing(fm, new String[0]);
		// Copy leaves the source in place, so b.txt is listed again at the top level after going
		// up.
		fm.onPaste(null);
		listing(fm, "b.txt");
		fm.onFolderUp(null);
		list = listing(fm, "a2.txt", "b.txt", "d", "e");

		select(fm, list, "a2.txt");
		fm.onCut(null);
		fm.onItemClick(list, null, row(list, "d"), 0);
		listing(fm, "inner.txt");
		// Cut moves the file, so a2.txt disappears from the top level.
		fm.onPaste(null);
		listing(fm, "a2.txt", "inner.txt");
		fm.onFolderUp(null);
		list = listing(fm, "b.txt", "d", "e");

		select(fm, list, "b.txt");
		fm.onDelete(null);
		confirm(null);
		listing(fm, "d", "e");
		TreeMap<String, String> expected = new TreeMap<>();
		expected.put("d/a2.txt", "a");
		expected.put("d/inner.txt", "inner");
		expected.put("e/b.txt", "b");
		assertEquals(expected, tree(home.getPath()));
		// Back closes this screen before a second one is opened in pick mode.
		fm.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // leaves it

		// picked for another screen, e.g. the file to send
		FileManagerActivity picker = open(FileManagerActivity.class, new Intent().putExtra("folder", new File(home, "d").getPath()).putExtra("pickFile", true));
		list = listing(picker, "a2.txt", "inner.txt");
		// In pick mode a file click ends the screen and returns the chosen file's path under
		// "file" in the result.
		picker.onItemClick(list, null, row(list, "inner.txt"), 0);
		assertTrue(picker.isFinishing());
		assertEquals(new File(home, "d/inner.txt").getPath(), shadowOf(picker).getResultIntent().getStringExtra("file"));
	}

	/** Long-presses a row of the cloud picker and picks an entry of its menu. */
	static void pickerMenu(CloudPickerActivity picker, int row, int item) {
		ListView list = picker.findViewById(R.id.list);
		// Calls the long-press listener directly, with the row doubling as id, to open the row's
		// menu.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
	}

	@Test
	public void clearCloudAndDeleteProfile() throws IOException {
		File nas = emptyFolder(new File(StandIns.DIR, "sftp/clear"));
		addProfile(1, "nas.example", Clouds.SFTP_PORT, "clear", Clouds.SFTP_USER, Clouds.SFTP_PASSWORD);
		addProfile(10, Clouds.NEXTCLOUD_HOST, -1, "", Clouds.NEXTCLOUD_USER, Clouds.NEXTCLOUD_PASSWORD);
		write(FileTransferActivity.getSharedPreferencesString("folder0"), "x.txt", "x", 5);
		CloudFileManagerActivity cfm = open(CloudFileManagerActivity.class, new Intent().setData(Uri.parse("0")));
		waitFor("cloud index", () -> !auth.mAuthIsRunning && CloudFileManagerActivity.mCloudRoot != null);
		sync(cfm);
		// After one sync the cloud folder holds exactly three entries.
		assertEquals(3, nas.list().length); // index, lock and x.txt

		// rows: transfer header and row, private header and row (profile 0), corporate header and row
		CloudPickerActivity picker = open(CloudPickerActivity.class, new Intent());
		// Row 3 is profile 0's row; menu item 2 clears its cloud content.
		pickerMenu(picker, 3, 2); // clear cloud
		confirm(null);
		// the clear runs in the app's "ClearCloud" thread, which forgets the index after the files
		waitFor("cloud cleared", () -> nas.list().length == 0 && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("ClearCloud")));
		assertEquals(null, FileTransferActivity.getSharedPreferences("cdent0"));

		// Deleting profile 0 shifts profile 1 down: it becomes slot 0 and stays corporate, the
		// private role is unset, and slot 1 reads -1.
		pickerMenu(picker, 3, 0); // delete
		assertEquals(1, FileTransferActivity.getSharedPreferencesInt("cloudCount"));
		assertEquals(10, FileTransferActivity.getSharedPreferencesInt("cloudProvider0"));
		assertEquals(-1, FileTransferActivity.getSharedPreferencesInt("privateProfile"));
		assertEquals(0, FileTransferActivity.getSharedPreferencesInt("corporateProfile"));
		assertEquals(-1, FileTransferActivity.getSharedPreferencesInt("cloudProvider1"));
	}

	@Test
	public void wrongPasswordOrNoHostEndsInCantConnect() throws IOException {
		// Right user and host with a wrong password, so sign-in reaches the server and is refused.
		addProfile(1, "nas.example", Clouds.SFTP_PORT, "./", Clouds.SFTP_USER, "wrong-password");
		write(FileTransferActivity.getSharedPreferencesString("folder0"), "x.txt", "x", 5);
		CloudFileManagerActivity cfm = open(CloudFileManagerActivity.class, new Intent().setData(Uri.parse("0")));
		waitFor("sign-in", () -> !auth.mAuthIsRunning && CloudFileManagerActivity.mCloudStatusText != null);
		assertEquals("Not connected: SFTP (NAS)", CloudFileManagerActivity.mCloudStatusText);
		assertEquals(0, FileTransferActivity.getSharedPreferencesInt("authDataOK0"));
		cfm.onSync(null);
		waitFor("sync", () -> !App.mSyncIsRunning);
		// Error code 2 goes with the not-connected status and the toast in both cases tested here.
		assertEquals(2, App.mFiletransferErrCode);
		assertEquals(CloudFileManagerActivity.SyncStatus.NOTCONNECTED, CloudFileManagerActivity.mSyncStatus);
		assertEquals("Cannot connect to the cloud.", ShadowToast.getTextOfLatestToast());

		// the host of the settings does not answer
		FileTransferActivity.putSharedPreferencesInt("sftpport0", Clouds.SFTP_PORT + 1);
		FileTransferActivity.putSharedPreferencesString("password0", Clouds.SFTP_PASSWORD);
		ShadowToast.reset();
		cfm.onSync(null);
		waitFor("sync", () -> !App.mSyncIsRunning);
		assertEquals(2, App.mFiletransferErrCode);
		assertEquals("Cannot connect to the cloud.", ShadowToast.getTextOfLatestToast());
		// A failed sync leaves the local file as it was.
		assertEquals("x", tree(FileTransferActivity.getSharedPreferencesString("folder0")).get("x.txt"));
	}

	/** Bert's next message with this text, while the app's main thread runs. */
	static String bertGets(String part) throws InterruptedException {
		// Waits on the contact's inbox, filled by the listener the transfer test installs; the
		// message is then taken through ChatTest.bertReceives.
		waitFor(part, () -> ChatTest.bertInbox.stream().anyMatch(m -> m.getBody().contains(part)));
		return ChatTest.bertReceives(part);
	}

	/** Bert's app uploads the files (name, text, ...) to his bucket and sends their transfer note here; returns its id. */
	static String bertSendsFiles(boolean autoload, String comment, String... files) throws Exception {
		// A nanoTime-based id keeps transfers unique. The folder hashes the contact's account id
		// and adds "/transfer/".
		String id = FileTransferActivity.md5(("bert" + System.nanoTime()).getBytes()), folder = FileTransferActivity.md5(ChatTest.bert[0].getBytes()) + "/transfer/";
		FileTransfer bertsApp = new FileTransfer(-1);
		StringBuilder manifest = new StringBuilder(), names = new StringBuilder();
		// files alternates name and text, so i steps by 2 and file i/2 is uploaded with suffix
		// _i/2, encoded with the sender's password.
		for (int i = 0; i < files.length; i += 2) {
			bertsApp.http("PUT", FileTransfer.SHARE_HOST + folder + "uadtvc" + id + "_" + i / 2, FileTransfer.encode(files[i + 1].getBytes(StandardCharsets.UTF_8), "bertspw"));
			// One line per file of text length, tab and name; for "notes.txt", "see you" that is
			// "7\tnotes.txt\n".
			manifest.append(files[i + 1].length()).append('\t').append(files[i]).append('\n');
			names.append(i > 0 ? ";" : "").append(files[i]);
		}
		// The manifest is stored under the bare id, beside its numbered files.
		bertsApp.http("PUT", FileTransfer.SHARE_HOST + folder + "uadtvc" + id, FileTransfer.encode(manifest.toString().getBytes(StandardCharsets.UTF_8), "bertspw"));
		com.misatix.android.get2clouds.job.TransferJob his = new com.misatix.android.get2clouds.job.TransferJob();
		his.mComment = comment;
		his.mIsOmegaFiletransfer = his.mAutoLoad = autoload;
		// The note's link is the folder, the password, the fixed marker and the id run together,
		// which is how the transfer test below splits a received link.
		DataAdapter.BotherMeNoteInfo note = ChatTest.newNote(bertsApp.buildNoteText(his, "File transfer sent", folder + "bertspw" + "uadtvc" + id, names.toString()));
		note.type = 0x200;
		note.ident = id;
		ChatTest.bertSends(note, "");
		return id;
	}

	/**
	 * Opens the database only for the lookup, and returns an empty string when no note exists yet,
	 * so callers can poll with contains.
	 */
	static String transferNote(String ident) {
		DataAdapter db = new DataAdapter();
		db.open(true);
		DataAdapter.BotherMeNoteInfo note = FileTransfer.findFiletransferNote(db, ident);
		db.close();
		return note == null ? "" : note.getText();
	}

	/**
	 * With the messenger: a photo chosen in the file manager is sent to Bert from the send screen (his
	 * number looked up at the server); it is uploaded to the share host and its note reaches Bert, whose
	 * "received" marks it. Then Bert's transfer note arrives, its file is downloaded and Bert told. The
	 * dashboard lists both.
	 */
	@Test
	public void transferToAContactAndFromOne() throws Exception {
		// The app needs a registered number, contact sending allowed in settings, and a connected
		// second account before a transfer can be addressed.
		RegistrationTest.registerRealNumber("1701234567");
		RegistrationTest.tapPreference(RegistrationTest.openSettings(), "userAllowedSendingContacts");
		String[] bert = ChatTest.bert = RegistrationTest.standInAccount(ChatTest.BERT_NUMBER, "pw12345");
		ChatTest.bertPhone = RegistrationTest.connectAs(bert);
		// Collects every message with a body that reaches the second account, for the helper that
		// waits on its inbox.
		ChatTest.bertPhone.addAsyncStanzaListener(s -> ChatTest.bertInbox.add((Message) s), s -> s instanceof Message && ((Message) s).getBody() != null);
		// finally disconnects the second account and drops the registration even when an assertion
		// fails.
		try {
			File home = emptyFolder(new File(App.mDownloadFolder, "send"));
			write(home.getPath(), "photo.jpg", "not really a photo", 5);
			FileManagerActivity fm = open(FileManagerActivity.class, new Intent().putExtra("folder", home.getPath()));
			select(fm, listing(fm, "photo.jpg"), "photo.jpg");
			fm.onTransfer(null);
			FileTransferActivity send = open(FileTransferActivity.class, next(FileTransferActivity.class));
			type(send, R.id.et_enterRecvNumber, ChatTest.BERT_NUMBER);
			type(send, R.id.et_enterComment, "holiday");
			ArrayList<View> start = new ArrayList<>();
			// The start button is found by its text and clicked.
			send.getWindow().getDecorView().findViewsWithText(start, send.getString(R.string.start), View.FIND_VIEWS_WITH_TEXT);
			start.get(0).performClick();

			// the note reaches Bert; its link opens the photo on the share host
			DataAdapter.BotherMeNoteInfo sent = ChatTest.noteIn(bertGets("<noteenc>"), App.ENCRYPT_NOTE_PW);
			String text = sent.getText(), link = FileTransfer.SHARE_HOST + FileTransfer.transferFolder();
			assertTrue(text, sent.isFileTransfer() && text.startsWith("<b>holiday\nphoto.jpg\n") && text.contains("<i>File transfer sent</i><br><a href=\"" + link));
			// The password sits between the link prefix and the fixed marker, and decodes the
			// uploaded photo.
			String pw = text.substring(text.indexOf(link) + link.length(), text.indexOf("uadtvc"));
			// The first file of a transfer is stored under the note's ident with suffix _0.
			File shared = new File(StandIns.DIR, "sharehost/" + FileTransfer.transferFolder() + "uadtvc" + sent.getIdent() + "_0");
			assertEquals("not really a photo", new String(FileTransfer.decode(Files.readAllBytes(shared.toPath()), pw), StandardCharsets.UTF_8));
			// The send job must leave the pool before the acknowledgement arrives.
			waitFor("the job's end", () -> App.mJobPool.getJobsSize() == 0);
			// Bert's app says "received"
			ChatTest.bertPhone.sendStanza(StanzaBuilder.buildMessage().to(JidCreate.from(ChatTest.myId() + "@xmpp-server.example")).ofType(Message.Type.normal)
					.setBody("<filetrans><downloadid>" + sent.getIdent() + "</downloadid><status>received</status></filetrans><time>" + System.currentTimeMillis() / 1000
							+ "</time><userid>" + bert[0] + "</userid><msgid>" + FileTransferActivity.md5(text.getBytes()) + "</msgid>").build());
			waitFor("received", () -> transferNote(sent.getIdent()).contains("<i>File transfer received</i>"));

			// Bert sends a file, to be loaded at once
			String id = bertSendsFiles(true, "for you", "notes.txt", "see you");
			assertTrue(bertGets("<filetrans>").contains("<downloadid>" + id + "</downloadid><status>received</status>"));
			assertEquals("see you", tree(App.mDownloadFolder).get("notes.txt"));
			assertTrue(transferNote(id).contains("<i>File transfer received</i>"));

			// The dashboard reads both transfers from the stored notes, one per direction.
			DashboardActivity dashboard = open(DashboardActivity.class, new Intent());
			assertEquals("photo.jpg", dashboard.transfersSent.get(0).files);
			assertEquals(bert[0], dashboard.transfersSent.get(0).partner);
			assertEquals("notes.txt", dashboard.transfersReceived.get(0).files);
			assertEquals(bert[0], dashboard.transfersReceived.get(0).partner);
		} finally {
			ChatTest.bertPhone.disconnect();
			new RegistrationTest().forgetRegistration();
		}
	}
}
