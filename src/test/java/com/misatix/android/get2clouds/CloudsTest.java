package com.misatix.android.get2clouds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Clouds;

/** Cloud profiles, sync, the file manager and file transfers, against the stand-ins of stubs/server/standin/Clouds. */
@RunWith(RobolectricTestRunner.class)
public class CloudsTest {
	static final String ENCPW = "cloudpass1";
	final List<ActivityController<?>> opened = new ArrayList<>();

	@Before
	public void freshProcess() {
		// the state a new app process starts with
		auth.mCurrentAuthProfile = -2;
		auth.gConnectedForFileSystem = false;
		CloudFileManagerActivity.mCloudStatusText = CloudFileManagerActivity.mCloudQuotaText = null;
		CloudFileManagerActivity.mCloudRoot = CloudFileManagerActivity.mCurrentFolder = null;
		CloudFS.mTimestampCloudDirsWrittenToCloud = 0;
		ProgressActivity.starting = false;
	}

	@After
	public void close() {
		for (ActivityController<?> c : opened) c.pause().stop().destroy();
	}

	<T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		opened.add(c);
		return c.get();
	}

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
		Intent[] found = {null};
		waitFor(cls.getSimpleName(), () -> {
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
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Row of a provider under "add cloud" in the cloud picker, with no profile yet. */
	static int providerRow(int provider) {
		for (int i = 0; i < FileTransferActivity.CloudTypeChoices.length; i++)
			if (FileTransferActivity.CloudTypeChoices[i] == provider) return 5 + i;
		throw new IllegalArgumentException("no provider " + provider);
	}

	@Test
	public void createSftpProfileAndConnect() {
		// the cloud screen without a profile sends the user to the cloud picker
		CloudFileManagerActivity cfm = open(CloudFileManagerActivity.class, new Intent().setData(Uri.parse("0")));
		Intent toPicker = next(CloudPickerActivity.class);
		CloudPickerActivity picker = open(CloudPickerActivity.class, toPicker);
		clickRow(picker.findViewById(R.id.list), providerRow(1));

		CloudSettingsActivity settings = open(CloudSettingsActivity.class, next(CloudSettingsActivity.class));
		type(settings, R.id.username, Clouds.SFTP_USER);
		type(settings, R.id.password, Clouds.SFTP_PASSWORD);
		type(settings, R.id.sftphost, "nas.example");
		type(settings, R.id.sftpport, "" + Clouds.SFTP_PORT);
		type(settings, R.id.encpw, ENCPW);
		settings.onDone(null);
		assertTrue(settings.isFinishing());
		waitFor("sign-in", () -> !auth.mAuthIsRunning);
		assertEquals(1, FileTransferActivity.getSharedPreferencesInt("authDataOK0"));
		assertEquals(0, FileTransferActivity.getSharedPreferencesInt("privateProfile"));
		assertEquals("./", FileTransferActivity.getSharedPreferencesString("sftppath0"));

		// back in the cloud screen, the new profile is signed in and its quota shown
		picker.finish();
		cfm.onActivityResult(4563, Activity.RESULT_CANCELED, null);
		assertEquals(0, CloudFileManagerActivity.mSelectedProfile);
		waitFor("quota", () -> !auth.mAuthIsRunning && CloudFileManagerActivity.mCloudQuotaText != null);
		cfm.onCloudInfo(null);
		String info = next(XMPPAlertActivity.class).getStringExtra("ALERT_MSG");
		assertTrue(info, info.contains("Connected: SFTP (NAS)"));
		assertTrue(info, info.matches("(?s).*Total: [0-9.,]+ GB, free: [0-9.,]+ GB.*"));
		assertTrue(FileTransferActivity.getSharedPreferencesLong("quota0") > 0);
	}
}
