/*
 * Robolectric tests for Radon_timeclockActivity, which shows a clock server page in a WebView.
 * They cover start-up loading of the saved server URL and default settings, the wake lock across
 * pause and resume, touches mapped to keypad keys and sent to the page as javascript: URLs, and
 * reconnecting over network or wifi. They also drive the menu (settings, APK upgrade over a local
 * HTTPS host, refresh, exit), the radonTCS page bridge, and the WebViewClient's timeout and error
 * pages. Helpers build the activity, pick menu items and touch in dp. RecordingWebView's static
 * URL list is shared, so tests clear it after start-up before asserting.
 */
package nz.veldedor.clock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Radon_timeclockActivityTest {
	/**
	 * URL the activity loads when no MyServerURL has been saved; tests that set no preferences
	 * expect every load to go here.
	 */
	static final String DEFAULT_URL = "https://go.clockserver.example/androidclock/";

	/**
	 * Keeps every URL the WebView is sent, in order (ShadowWebView keeps only the last), and like a WebView
	 * refuses a call off the main thread.
	 */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Static, so it is shared by every WebView and every test using this shadow; tests clear
		 * it after start() so the start-up load is not counted.
		 */
		static final List<String> urls = new ArrayList<>();

		@Implementation
		protected void loadUrl(String url) {
			// The thread check comes first, so a refused call is never recorded; super keeps
			// getLastLoadedUrl working.
			onMainThread();
			urls.add(url);
			super.loadUrl(url);
		}

		@Implementation
		protected void loadData(String data, String mimeType, String encoding) {
			// Checked but not recorded: the timeout and error pages are read through
			// getLastLoadData instead.
			onMainThread();
			super.loadData(data, mimeType, encoding);
		}

		private static void onMainThread() {
			// Test bodies run on the main looper, so their calls pass; a call made on
			// offMainThread's thread throws, and the load it would have made never happens.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				throw new IllegalStateException("WebView called on " + Thread.currentThread().getName());
			}
		}
	}

	/**
	 * setup() drives the activity through create, start and resume, so each call builds a new
	 * activity that reads the preferences as they are now.
	 */
	private static Radon_timeclockActivity start() {
		return Robolectric.buildActivity(Radon_timeclockActivity.class).setup().get();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static ShadowWebView web(Radon_timeclockActivity a) {
		return shadowOf(a.webview);
	}

	/**
	 * The menu must be filled by onCreateOptionsMenu first, or findItem would find nothing for the
	 * id.
	 */
	private static void pick(Radon_timeclockActivity a, int id) {
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onOptionsItemSelected(menu.findItem(id));
	}

	/**
	 * Positions are given in dp and scaled by the screen density into the pixels MotionEvent
	 * takes; only ACTION_DOWN is sent, which is enough for a key to act.
	 */
	private static void touch(Radon_timeclockActivity a, float xDp, float yDp) {
		float d = a.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		a.webview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xDp * d, yDp * d, 0));
	}

	/** Runs a call on another thread, as the WebView calls the page bridge, then runs what it posted. */
	private static void offMainThread(Runnable r) throws InterruptedException {
		// join makes sure the call has finished and queued its posts before idleMainLooper runs
		// them on the main thread.
		Thread t = new Thread(r);
		t.start();
		t.join();
		ShadowLooper.idleMainLooper();
	}

	private static void noNetwork(Radon_timeclockActivity a) {
		// With no active network info the activity sees no connection.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void startLoadsServerUrlAndSavesSettings() {
		prefs().edit().putString("MyServerURL", "https://tc.test/clock/").putString("MyServerTimeout", "5").commit();
		Radon_timeclockActivity a = start();
		assertEquals("https://tc.test/clock/", web(a).getLastLoadedUrl());
		// Five keys: the two written above plus group, company and security key filled in with
		// defaults.
		assertEquals(5, prefs().getAll().size());
		assertEquals("DEMO", prefs().getString("MyGroupCode", null));
		assertEquals("FRODO", prefs().getString("MyCompanyCode", null));
		assertEquals("demo", prefs().getString("MySecurityKey", null));
		// A saved timeout of 5 is not kept and is rewritten as 20, while 45 below survives and an
		// empty value also becomes 20.
		assertEquals("20", prefs().getString("MyServerTimeout", null));

		prefs().edit().putString("MyServerTimeout", "45").commit();
		start();
		assertEquals("45", prefs().getString("MyServerTimeout", null));

		prefs().edit().putString("MyServerTimeout", "").commit();
		start();
		assertEquals("20", prefs().getString("MyServerTimeout", null));
	}

	@Test
	public void wakeLockHeldWhileResumedAndResumeReloads() {
		// The controller is kept so pause and resume can be driven by hand.
		ActivityController<Radon_timeclockActivity> c = Robolectric.buildActivity(Radon_timeclockActivity.class).setup();
		PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
		assertEquals("KeepPowerOn", shadowOf(wl).getTag());
		assertTrue(wl.isHeld());
		c.pause();
		assertFalse(wl.isHeld());
		// Loading a blank page first makes the final assert prove that resume loaded the server
		// URL again.
		c.get().webview.loadUrl("about:blank");
		c.resume();
		assertTrue(wl.isHeld());
		assertEquals(DEFAULT_URL, web(c.get()).getLastLoadedUrl());
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp", shadows = RecordingWebView.class)
	public void touchOnKeySendsKeyThenRestartsScreensaverTimer() {
		Radon_timeclockActivity a = start();
		RecordingWebView.urls.clear();
		touch(a, 740, 200);
		assertEquals(Arrays.asList("javascript:jsUpdateCode('7')", "javascript:start_ss_timer()"), RecordingWebView.urls);
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp", shadows = RecordingWebView.class)
	public void touchOffKeysOnlyRestartsTimerAndEnterWithoutNetworkReconnects() {
		Radon_timeclockActivity a = start();
		RecordingWebView.urls.clear();
		// x 100 lies left of the keypad at 640, so no key is sent, only the timer restart.
		touch(a, 100, 100);
		assertEquals(Arrays.asList("javascript:start_ss_timer()"), RecordingWebView.urls);

		RecordingWebView.urls.clear();
		noNetwork(a);
		// y 620 = 150 + 4×105 + 50 is the bottom row, ENTER; with no network the only load is the
		// server URL, with no key code or timer call.
		touch(a, 740, 620);
		assertEquals(Arrays.asList(DEFAULT_URL), RecordingWebView.urls);
	}

	@Test
	public void keypadLayoutFollowsScreenWidthAndEnterSpansTheBottomRow() {
		Radon_timeclockActivity a = start();
		// screen width in dp, then that layout's keypad top, left, button height, button width
		int[][] layouts = {{799, 80, 295, 45, 90}, {800, 99, 418, 65, 110}, {1024, 125, 515, 78, 155}, {1280, 150, 640, 100, 200}};
		for (int[] l : layouts) {
			int top = l[1], left = l[2], bh = l[3], bw = l[4];
			float row4 = top + 3 * (bh + 5) + bh / 2, row5 = top + 4 * (bh + 5) + bh / 2;
			assertEquals("width " + l[0], "CE", a.getKeypadKey(left + 2 * (bw + 5) + bw / 2, row4, l[0], 600, 1));
			// the gap between two keys is no key, but it lies inside the wide ENTER
			assertEquals("width " + l[0], "", a.getKeypadKey(left + bw + 2, row4, l[0], 600, 1));
			assertEquals("width " + l[0], "ENTER", a.getKeypadKey(left + bw + 2, row5, l[0], 600, 1));
		}
		// Arguments are pixels with density 2, so this is (300, 100) dp on the 799 layout: inside
		// the first key spanning 295–385 and 80–125, which is 7.
		assertEquals("7", a.getKeypadKey(2 * 300, 2 * 100, 2 * 799, 1200, 2));
	}

	@Test
	public void reconnectFollowsNetworkAndWifiState() {
		Radon_timeclockActivity a = start();
		WifiManager wifi = (WifiManager) a.getSystemService(Context.WIFI_SERVICE);
		a.webview.loadUrl("about:blank");
		// With a network, the call loads the server URL and returns true.
		assertTrue(a.connectAndLoadTCS());
		assertEquals(DEFAULT_URL, web(a).getLastLoadedUrl());

		noNetwork(a);
		a.webview.loadUrl("about:blank");
		// While wifi is enabling or disabling, the call returns false.
		for (int state : new int[] {WifiManager.WIFI_STATE_ENABLING, WifiManager.WIFI_STATE_DISABLING}) {
			shadowOf(wifi).setWifiState(state);
			assertFalse(a.connectAndLoadTCS());
		}
		// A saved network is added so there is one for the activity to enable when it turns wifi
		// on.
		int id = wifi.addNetwork(new WifiConfiguration());
		wifi.setWifiEnabled(false);
		// With wifi off, the call turns wifi on, enables the saved network, loads nothing and
		// returns false.
		assertFalse(a.connectAndLoadTCS());
		assertEquals("about:blank", web(a).getLastLoadedUrl());
		assertTrue(wifi.isWifiEnabled());
		assertEquals(id, (int) shadowOf(wifi).getLastEnabledNetwork().first);

		// There is still no active network, yet with wifi now enabled the call loads and returns
		// true.
		assertTrue(a.connectAndLoadTCS());
		assertEquals(DEFAULT_URL, web(a).getLastLoadedUrl());
	}

	@Test
	public void serverSettingsEditWhatNextStartLoadsAndValidateSends() {
		Radon_timeclockActivity a = start();
		pick(a, R.id.ServerSettings);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(WifiSettings.class.getName(), i.getComponent().getClassName());
		WifiSettings s = Robolectric.buildActivity(WifiSettings.class, i).setup().get();
		for (String key : new String[] {"MyServerURL", "MyGroupCode", "MyCompanyCode", "MySecurityKey", "MyServerTimeout"}) {
			// Each settings field opens showing the value start-up saved.
			assertEquals(prefs().getString(key, null), ((EditTextPreference) s.findPreference(key)).getText());
		}
		((EditTextPreference) s.findPreference("MyServerURL")).setText("https://tc.test/");
		((EditTextPreference) s.findPreference("MyGroupCode")).setText("GRP");

		// EditTextPreference.setText stores the value, so the next start loads the new URL.
		Radon_timeclockActivity next = start();
		assertEquals("https://tc.test/", web(next).getLastLoadedUrl());
		((Radon_timeclockActivity.radonTCS) web(next).getJavascriptInterface("radonTCS")).validate();
		// validate passes group, company and security key from the preferences to the page's
		// validateClient.
		assertEquals("javascript:validateClient('GRP','FRODO','demo')", web(next).getLastLoadedUrl());
	}

	@Test
	public void upgradeDownloadsApkAndStartsInstaller() throws Exception {
		Radon_timeclockActivity a = start();
		// the host can't be reached: the failure is told and nothing is installed
		pick(a, R.id.UpgradeApp);
		// The download runs off the main thread; this polls for up to 10 s (100 × 100 ms), idling
		// the main looper so the posted toast can appear.
		for (int n = 0; n < 100 && ShadowToast.getTextOfLatestToast() == null; n++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("download failed: "));
		assertNull(shadowOf(a).getNextStartedActivity());

		// A fixed seed gives the same 50,000 bytes each run, compared with the saved file below.
		byte[] apk = new byte[50000];
		new Random(7).nextBytes(apk);
		char[] pass = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// One key store acts as the host's key and as the trust store, so the connection trusts
		// the host's own certificate.
		try (InputStream in = getClass().getResourceAsStream("/update-host.p12")) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		// The host listens on loopback at the default HTTPS port and serves the bytes at the path
		// the activity requests.
		HttpsServer host = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		host.setHttpsConfigurator(new HttpsConfigurator(ssl));
		host.createContext("/timeclock_update.apk", ex -> {
			ex.sendResponseHeaders(200, apk.length);
			ex.getResponseBody().write(apk);
			ex.close();
		});
		host.start();
		// Connections opened through HttpsURLConnection from here on use this context and so
		// accept the host.
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		try {
			pick(a, R.id.UpgradeApp);
			Intent i = null;
			for (int n = 0; n < 100 && i == null; n++) {
				Thread.sleep(100);
				ShadowLooper.idleMainLooper();
				i = shadowOf(a).getNextStartedActivity();
			}
			File apkFile = new File(Environment.getExternalStorageDirectory(), "timeclock_update.apk");
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			assertEquals("application/vnd.android.package-archive", i.getType());
			assertEquals(apkFile.getAbsolutePath(), i.getData().getPath());
			// The file on external storage must hold exactly the bytes served.
			assertArrayEquals(apk, Files.readAllBytes(apkFile.toPath()));
		} finally {
			// Stopping in finally frees the port even when an assert fails.
			host.stop(0);
		}
	}

	@Test
	public void refreshReloadsServerPage() {
		Radon_timeclockActivity a = start();
		a.webview.loadUrl("about:blank");
		pick(a, R.id.RefreshApplication);
		assertEquals(DEFAULT_URL, web(a).getLastLoadedUrl());
	}

	@Test
	public void exitEndsProcessWithStatusZero() {
		Radon_timeclockActivity a = start();
		// Every permission is allowed except exit, which throws with its status so the test
		// process keeps running.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			pick(a, R.id.exitApp);
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Removing the manager restores normal exits for later tests.
			System.setSecurityManager(null);
		}
	}

	@Test
	@Config(shadows = RecordingWebView.class)
	public void pageBridgeShowsMessageReconnectsAndValidates() throws Exception {
		Radon_timeclockActivity a = start();
		Radon_timeclockActivity.radonTCS bridge = (Radon_timeclockActivity.radonTCS) web(a).getJavascriptInterface("radonTCS");
		bridge.showmsg("Clocked in");
		assertEquals("Clocked in", ShadowToast.getTextOfLatestToast());
		a.webview.loadUrl("about:blank");
		// reload is made on another thread, as the page makes it; RecordingWebView would refuse
		// the load unless the activity posts it to the main thread.
		offMainThread(bridge::reload);
		assertEquals(DEFAULT_URL, web(a).getLastLoadedUrl());
		offMainThread(bridge::validate);
		assertEquals("javascript:validateClient('DEMO','FRODO','demo')", web(a).getLastLoadedUrl());
	}

	@Test
	@Config(shadows = RecordingWebView.class)
	public void pageThatDoesNotFinishInTimeIsReplacedByTimeoutPage() throws Exception {
		Radon_timeclockActivity a = start();
		WebViewClient client = web(a).getWebViewClient();
		// Timeout is set to one second, so the 1.3 s real-time waits pass it before idling runs
		// what was posted.
		a.MyServerTimeout = "1";
		client.onPageStarted(a.webview, DEFAULT_URL, null);
		client.onPageFinished(a.webview, DEFAULT_URL);
		Thread.sleep(1300);
		ShadowLooper.idleMainLooper();
		// A page that finished in time gets no timeout page.
		assertNull(web(a).getLastLoadData());

		client.onPageStarted(a.webview, DEFAULT_URL, null);
		Thread.sleep(1300);
		ShadowLooper.idleMainLooper();
		String page = web(a).getLastLoadData().data;
		assertTrue(page, page.contains("<b>" + DEFAULT_URL + "</b>"));
		assertTrue(page, page.contains("currently is at 1 seconds"));
		// The timeout page names the URL and the timeout and calls radonTCS.reload every 10,000
		// ms.
		assertTrue(page, page.contains("setInterval(\"radonTCS.reload()\",10000)"));
	}

	@Test
	public void pageClientShowsErrorPageCancelsSslErrorsAndKeepsLinksInView() {
		Radon_timeclockActivity a = start();
		WebViewClient client = web(a).getWebViewClient();
		client.onReceivedError(a.webview, WebViewClient.ERROR_HOST_LOOKUP, "no host", DEFAULT_URL);
		String page = web(a).getLastLoadData().data;
		assertTrue(page, page.contains("Error loading TimeClock server from <b>" + DEFAULT_URL + "</b>"));
		// The error page retries with the same 10 s reload script.
		assertTrue(page, page.contains("setInterval(\"radonTCS.reload()\",10000)"));

		boolean[] cancelled = {false};
		client.onReceivedSslError(a.webview, new SslErrorHandler() {
			@Override
			public void cancel() {
				cancelled[0] = true;
			}
		}, null);
		// The client answers an SSL error by cancelling the load.
		assertTrue(cancelled[0]);

		// The client returns true and loads the link in the same WebView itself.
		assertTrue(client.shouldOverrideUrlLoading(a.webview, "https://go.clockserver.example/other"));
		assertEquals("https://go.clockserver.example/other", web(a).getLastLoadedUrl());
	}
}
