package com.talmelia.mobileoa;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.talmelia.mobileoa.activity.LoginSplashActivity;
import com.talmelia.mobileoa.activity.TabHostActivity;
import com.talmelia.mobileoa.utils.HttpAPI;
import com.talmelia.mobileoa.utils.OurApplication;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import oaserver.OaServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Runs the OA server stand-in for a test class and gives each test a fresh app on a wifi network. */
@RunWith(RobolectricTestRunner.class)
public abstract class OaTestBase {

	protected static OaServer server;
	/** The server's data: a copy of stubs/server/data that a test may change. */
	protected static File data;
	protected Application app;
	protected SharedPreferences sp;
	private HttpServer other;
	/** The Cookie header of each request the second server answered. */
	protected final List<String> served = Collections.synchronizedList(new ArrayList<>());

	@BeforeClass
	public static void startServer() throws Exception {
		data = Files.createTempDirectory("oa-data").toFile();
		copyData();
		server = OaServer.start(0, data);
	}

	/** Each test starts from the sample data. */
	private static void copyData() throws Exception {
		Path from = Paths.get("stubs/server/data");
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Path to = data.toPath().resolve(from.relativize(f).toString());
				if (!Files.isDirectory(to)) {
					Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void freshApp() throws Exception {
		copyData();
		java.lang.reflect.Field instance = HttpAPI.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		OurApplication.allUserData = null;
		OurApplication.allDepData = null;
		TabHostActivity.todobadge = null;
		TabHostActivity.mailbadge = null;
		app = RuntimeEnvironment.getApplication();
		sp = app.getSharedPreferences("softinfo", Context.MODE_PRIVATE);
		setNetwork(ConnectivityManager.TYPE_WIFI);
	}

	@After
	public void stopOther() {
		if (other != null) other.stop(0);
	}

	/** A second server on loopback answering every request with the given body and a session cookie (data the stand-in cannot give). */
	protected String serve(String body) throws Exception {
		stopOther();
		other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", ex -> {
			served.add(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Set-Cookie", "DomAuthSessId=other");
			ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		other.start();
		return "http://127.0.0.1:" + other.getAddress().getPort();
	}

	protected void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	protected static String address() {
		return "127.0.0.1:" + server.port();
	}

	protected static String url() {
		return "http://" + address();
	}

	/** Logs in as the app does: HttpAPI.login, then LoginSplashActivity stores the user info and opens the main screen. */
	protected void login(String user, String password) throws Exception {
		if (!"right".equals(HttpAPI.getInstance(app).login(address(), user, password, true))) {
			fail("login failed");
		}
		nextStarted(Robolectric.buildActivity(LoginSplashActivity.class).setup().get());
	}

	/**
	 * Runs the main looper, its clock following real time, until the condition holds; background threads and
	 * AsyncTasks run for real.
	 */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the next activity the app starts (Robolectric keeps one list for the whole app). */
	protected static Intent nextStarted(Activity activity) throws Exception {
		Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}
}
