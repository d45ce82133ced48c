package com.misatix.android.get2clouds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import standin.SignInClouds;

/**
 * The clouds a profile signs in to (OneDrive, SugarSync, Box, Dropbox, Google Drive), each against its
 * stand-in in stubs/server/standin/SignInClouds: the user adds the profile and signs in (on the provider's
 * page, SugarSync with user and password in the settings), then two profiles sync a folder both ways.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SignInCloudsTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{2}")
	public static List<Object[]> providers() {
		return Arrays.asList(new Object[][]{{2, "onedrive", "Microsoft OneDrive"}, {3, "sugarsync", "SugarSync"}, {4, "box", "Box"},
				{6, "dropbox", "Dropbox"}, {7, "gdrive", "Google Drive"}});
	}

	final int provider;
	final String folder, name;
	final CloudsTest clouds = new CloudsTest();

	public SignInCloudsTest(int provider, String folder, String name) {
		this.provider = provider;
		this.folder = folder;
		this.name = name;
	}

	@Before
	public void freshProcess() {
		clouds.freshProcess();
		auth.mAuthIsRunning = false;
	}

	@After
	public void close() {
		clouds.close();
	}

	static HttpURLConnection request(String method, String url, String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(method);
		if (form != null) {
			c.setDoOutput(true);
			try (OutputStream os = c.getOutputStream()) {
				os.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		c.getResponseCode();
		return c;
	}

	/** The browser page the app opened. */
	static Uri browserPage() {
		Uri[] found = {null};
		CloudsTest.waitFor("browser", () -> {
			for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
				if (Intent.ACTION_VIEW.equals(i.getAction()) && i.getData() != null && "https".equals(i.getData().getScheme())) found[0] = i.getData();
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * The user signs in on the provider's page: in the browser, which follows the redirect to the app,
	 * or (Box) in the app's web viewer, which the user closes if the page does not go on.
	 */
	void signInOnProviderPage(String password) throws IOException {
		Intent web = provider == 4 ? CloudsTest.next(WebViewerActivity.class) : null;
		String page = web != null ? web.getStringExtra("EXTRA_WEBVIEW_URL") : browserPage().toString();
		assertEquals(200, request("GET", page, null).getResponseCode()); // the sign-in form
		String redirect = request("POST", page, "user=" + URLEncoder.encode(SignInClouds.USER, "UTF-8") + "&password=" + password).getHeaderField("Location");
		if (web != null) {
			ActivityController<WebViewerActivity> viewer = Robolectric.buildActivity(WebViewerActivity.class, web).setup();
			viewer.get().webClient.onPageFinished(viewer.get().mWebView, redirect);
			viewer.pause().stop().destroy();
		} else {
			request("GET", redirect, null);
		}
		CloudsTest.waitFor("sign-in", () -> !auth.mAuthIsRunning);
	}

	/** Adds a profile as the user does: the provider in the cloud picker, then its settings with the sign-in. */
	CloudSettingsActivity addProfile(String password) throws IOException {
		int profiles = Math.max(0, FileTransferActivity.getSharedPreferencesInt("cloudCount"));
		CloudPickerActivity picker = clouds.open(CloudPickerActivity.class, new Intent());
		CloudsTest.clickRow(picker.findViewById(R.id.list), CloudsTest.providerRow(provider) + profiles);
		CloudSettingsActivity settings = clouds.open(CloudSettingsActivity.class, CloudsTest.next(CloudSettingsActivity.class));
		if (provider == 3) {
			CloudsTest.type(settings, R.id.username, SignInClouds.USER);
			CloudsTest.type(settings, R.id.password, password);
		} else {
			signInOnProviderPage(password);
		}
		CloudsTest.type(settings, R.id.encpw, CloudsTest.ENCPW);
		picker.finish();
		return settings;
	}

	@Test
	public void signInAndSyncBothWays() throws IOException {
		File account = CloudsTest.emptyFolder(new File(StandIns.DIR, folder));
		for (int p = 0; p < 2; p++) { // profile 1: the same account, as another device
			addProfile(SignInClouds.PASSWORD).onDone(null);
			CloudsTest.waitFor("sign-in", () -> !auth.mAuthIsRunning);
			assertEquals(1, FileTransferActivity.getSharedPreferencesInt("authDataOK" + p));
		}
		// an access token that has expired is renewed
		String token = FileTransferActivity.getSharedPreferencesString("accessToken0");
		FileTransferActivity.putSharedPreferencesLong("expirationTime0", 0);

		clouds.syncBothWays(account.getPath());
		assertNotEquals(token, FileTransferActivity.getSharedPreferencesString("accessToken0"));
		assertTrue(FileTransferActivity.getSharedPreferencesLong("expirationTime0") > System.currentTimeMillis());
		assertEquals("Connected: " + name, CloudFileManagerActivity.mCloudStatusText);
		assertEquals(2000, FileTransferActivity.getSharedPreferencesLong("quota1")); // MB
		assertEquals(1999, FileTransferActivity.getSharedPreferencesLong("avail1"));
	}

	@Test
	public void refusedSignInIsNotConnected() throws IOException {
		File account = CloudsTest.emptyFolder(new File(StandIns.DIR, folder));
		addProfile("wrong-password").onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, FileTransferActivity.getSharedPreferencesInt("authDataOK0"));
		assertEquals("", FileTransferActivity.getSharedPreferencesString("accessToken0"));

		CloudsTest.write(FileTransferActivity.getSharedPreferencesString("folder0"), "x.txt", "x", 5);
		CloudFileManagerActivity cfm = clouds.open(CloudFileManagerActivity.class, new Intent().setData(Uri.parse("0")));
		CloudsTest.waitFor("sign-in", () -> !auth.mAuthIsRunning);
		cfm.onSync(null);
		CloudsTest.waitFor("sync", () -> !App.mSyncIsRunning);
		assertEquals(2, App.mFiletransferErrCode);
		assertEquals(CloudFileManagerActivity.SyncStatus.NOTCONNECTED, CloudFileManagerActivity.mSyncStatus);
		assertEquals("Cannot connect to the cloud.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, account.list().length);
	}
}
