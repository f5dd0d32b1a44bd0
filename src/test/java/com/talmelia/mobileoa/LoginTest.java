/*
 * Drives the login flow of the app in Robolectric against a local OA server. It covers the login
 * screen, the two splash screens and direct calls on the HttpAPI singleton. loginScreen fills the
 * form and clicks; waitForToast polls for answers that come back from background work. Tests steer
 * each next screen by editing the saved preferences in sp between steps, so the order of steps
 * within a test matters.
 */
package com.talmelia.mobileoa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talmelia.mobileoa.activity.LoginSplashActivity;
import com.talmelia.mobileoa.activity.SplashActivity;
import com.talmelia.mobileoa.activity.StartApp;
import com.talmelia.mobileoa.activity.TabHostActivity;
import com.talmelia.mobileoa.activity.UserActivity;
import com.talmelia.mobileoa.bean.Department;
import com.talmelia.mobileoa.bean.User;
import com.talmelia.mobileoa.utils.FileUtils;
import com.talmelia.mobileoa.utils.HttpAPI;
import com.talmelia.mobileoa.utils.Utils;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import oaserver.OaServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends OaTestBase {

	/**
	 * Each call runs a fresh StartApp through its full lifecycle before filling the fields, so no
	 * state carries over from an earlier screen instance. The screen is returned after the click
	 * so callers can inspect what it started or whether it is finishing.
	 */
	private StartApp loginScreen(String address, String user, String password, boolean remember) {
		StartApp screen = Robolectric.buildActivity(StartApp.class).setup().get();
		((TextView) screen.findViewById(R.id.login_http)).setText(address);
		((TextView) screen.findViewById(R.id.login_account)).setText(user);
		((TextView) screen.findViewById(R.id.login_password)).setText(password);
		((CheckBox) screen.findViewById(R.id.login_checkbox_rememberMe)).setChecked(remember);
		screen.findViewById(R.id.login_btn_login).performClick();
		return screen;
	}

	private void waitForToast(String text) throws Exception {
		// Polls because server answers arrive after the click returns; a null latest toast simply
		// fails the equals check until one appears.
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void savedLoginOpensMainScreenAndFailedOneTheLoginScreen() throws Exception {
		// The first login saves working credentials, so a splash on a mobile network can log in
		// again by itself and open the main screen.
		login("zhangwei", "123456");
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(TabHostActivity.class.getName(), nextStarted(splash).getComponent().getClassName());

		// Only the stored password is spoiled here, so the splash's own login fails and it falls
		// back to the login screen.
		sp.edit().putString("user.pwd", "bad").commit();
		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(StartApp.class.getName(), nextStarted(splash).getComponent().getClassName());

		// A server that logs in but answers no user info.
		sp.edit().putString("user.url", serve("")).commit();
		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Missing user info does not block the main screen as long as the login itself succeeds.
		assertEquals(TabHostActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
	}

	@Test
	public void rightLoginShowsLoadingDialogThenOpensLoginSplash() throws Exception {
		// The network is set before the screen is built so the button takes the online login path
		// rather than the offline one tested below.
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		StartApp screen = loginScreen(address(), "zhangwei", "123456", true);
		// Read right after the click, before nextStarted waits, so the dialog is seen while the
		// login is still running.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		assertEquals(LoginSplashActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
		// By the time LoginSplashActivity starts, the dialog is gone and the login screen finishes
		// itself, so back does not return to it.
		assertFalse(loading.isShowing());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void loginScreenMessages() throws Exception {
		// Empty fields are checked in the order address, user name, password, each with its own
		// toast; the null dialog afterwards shows that none of them reached the network.
		loginScreen("", "zhangwei", "123456", true);
		assertEquals("地址必填！", ShadowToast.getTextOfLatestToast());
		loginScreen(address(), "", "123456", true);
		assertEquals("用户名必填！", ShadowToast.getTextOfLatestToast());
		loginScreen(address(), "zhangwei", "", true);
		assertEquals("密码必填！", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		StartApp screen = loginScreen(address(), "zhangwei", "wrong", true);
		waitForToast("登录失败,用户名或密码错误!");
		// A wrong password gets the server's refusal message and opens nothing.
		assertNull(shadowOf(screen).getNextStartedActivity());
		// An https address whose server speaks no TLS: it answers the handshake as plain HTTP.
		try (ServerSocket plain = new ServerSocket(0)) {
			// Serves one connection: it writes a plain HTTP response where the client expects a
			// TLS handshake. Errors are swallowed because the client may hang up first.
			new Thread(() -> {
				try (Socket s = plain.accept()) {
					s.getOutputStream().write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes());
				} catch (Exception e) {
				}
			}).start();
			loginScreen("https://127.0.0.1:" + plain.getLocalPort(), "zhangwei", "123456", true);
			waitForToast("网络连接失败或地址输入错误！");
		}
		// Clears the toast so the next wait cannot pass on the identical message left by the case
		// above.
		ShadowToast.reset();

		int closed;
		// Binding port 0 and closing at once gives a port that was just free and now has nothing
		// listening, so the connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		loginScreen("127.0.0.1:" + closed, "zhangwei", "123456", true);
		waitForToast("网络连接失败或地址输入错误！");
	}

	@Test
	public void rememberMeKeepsThePasswordForNextTime() throws Exception {
		// nextStarted consumes the started screen, confirming that the login finished before a new
		// screen reads what was remembered.
		nextStarted(loginScreen(address(), "zhangwei", "123456", true));
		StartApp next = Robolectric.buildActivity(StartApp.class).setup().get();
		assertEquals(address(), ((TextView) next.findViewById(R.id.login_http)).getText().toString());
		assertEquals("123456", ((TextView) next.findViewById(R.id.login_password)).getText().toString());

		// Logging in again without remember-me clears the kept password and the checkbox for the
		// following screen.
		nextStarted(loginScreen(address(), "zhangwei", "123456", false));
		next = Robolectric.buildActivity(StartApp.class).setup().get();
		assertEquals("", ((TextView) next.findViewById(R.id.login_password)).getText().toString());
		assertFalse(((CheckBox) next.findViewById(R.id.login_checkbox_rememberMe)).isChecked());
	}

	@Test
	public void withoutNetworkTheButtonOpensOfflineDirectory() {
		// With a network type of -1 the button ignores the empty fields and opens the directory
		// screen directly inside the click.
		setNetwork(-1);
		StartApp screen = loginScreen("", "", "", true);
		assertEquals(UserActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginSplashStoresUserInfoAndOpensMainScreen() throws Exception {
		// Logs in without remember-me; the splash then fetches the user info and writes it into
		// the preferences checked below.
		assertEquals("right", HttpAPI.getInstance(app).login(address(), "lina", "654321", false));
		LoginSplashActivity splash = Robolectric.buildActivity(LoginSplashActivity.class).setup().get();
		waitForToast("登录成功");
		assertFalse(sp.getBoolean("mailShowFlag", true));
		assertEquals("分公司\\销售部", sp.getString("userdept", null));
		// userdeptTmp keeps the part of userdept before the backslash: "分公司\\销售部" gives "分公司".
		assertEquals("分公司", sp.getString("userdeptTmp", null));
		assertEquals("mail/lina.nsf", sp.getString("emailpath", null));
		assertEquals("weboa/fengongsi", sp.getString("preaddress", null));
		assertEquals("0", sp.getString("showFlag", null));
		// Empty strings rather than null show that these keys are written even when the server
		// sends no value.
		assertEquals("", sp.getString("emai_url", null));
		assertEquals("", sp.getString("updatecycle", null));
		assertEquals("", sp.getString("updateUserDay", null));
		assertEquals(TabHostActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
	}

	private static long crashLogs() {
		// listFiles returns null when the folder is missing or unreadable, and that is counted as
		// zero logs.
		File[] logs = new File(FileUtils.SD_PATH).listFiles((dir, name) -> name.startsWith("crash-"));
		return logs == null ? 0 : logs.length;
	}

	@Test
	public void loginSplashShowsServerError() throws Exception {
		login("zhangwei", "123456");
		// An expired session and no preaddress: the splash must show the expiry toast, store
		// nothing and start nothing.
		sp.edit().putString("sessionid", "DomAuthSessId=expired").remove("preaddress").commit();
		LoginSplashActivity splash = Robolectric.buildActivity(LoginSplashActivity.class).setup().get();
		waitForToast("会话已失效请重新登录");
		assertNull(sp.getString("preaddress", null));
		assertNull(shadowOf(splash).getNextStartedActivity());

		// A short answer without the error mark shows its first line.
		sp.edit().putString("user.url", serve("服务器维护中\n请稍后\n")).commit();
		splash = Robolectric.buildActivity(LoginSplashActivity.class).setup().get();
		waitForToast("服务器维护中");
		assertNull(shadowOf(splash).getNextStartedActivity());
		// An empty answer shows nothing and crashes nothing.
		long crashes = crashLogs();
		int asked = served.size();
		sp.edit().putString("user.url", serve("")).commit();
		Robolectric.buildActivity(LoginSplashActivity.class).setup();
		waitUntil(() -> served.size() > asked);
		Thread.sleep(300);
		assertEquals(crashes, crashLogs());
	}

	@Test
	public void loginHandlesAddressAndReportsThreeResults() throws Exception {
		HttpAPI api = HttpAPI.getInstance(app);
		// The three results: "wrong" for a refused password, which also stores loginflag "N";
		// "error" for an unreachable address; "right" on success.
		assertEquals("wrong", api.login(address(), "zhangwei", "bad", true));
		assertEquals("N", sp.getString("loginflag", null));
		assertEquals("error", api.login("127.0.0.1:1", "zhangwei", "123456", true));
		// A full-width colon in the address is still accepted, and the stored user.url matches
		// url().
		assertEquals("right", api.login("127.0.0.1：" + server.port(), "zhangwei", "123456", true));
		assertEquals(url(), sp.getString("user.url", null));
		assertTrue(sp.getString("sessionid", "").matches("DomAuthSessId=\\w+"));
		assertEquals(6, api.getTodoList().size());
		// Changing the stored user name to one with a space leaves the to-do count unchanged.
		sp.edit().putString("user.username", "zhang wei").commit();
		assertEquals(6, api.getTodoList().size());
	}

	@Test
	public void clientCallsNoScreenMakes() throws Exception {
		login("zhangwei", "123456");
		// Calls on HttpAPI that no screen makes, checked against the server's data: departments,
		// users of one department, a single value from a view, a file download and cookie syncing.
		HttpAPI api = HttpAPI.getInstance(app);
		List<Department> depts = api.getDepts();
		assertEquals(8, depts.size());
		assertEquals("分公司\\行政部", depts.get(7).getName());
		List<User> office = api.getAllUser("总部\\总经理办公室");
		assertFalse(office.isEmpty());
		for (User user : office) {
			assertEquals("总部\\总经理办公室", user.getDept());
		}
		String logoQuery = "/oanames.nsf/AjaxGetDataNew?ReadForm&DBPath=weboa/zongbu/logo.nsf&View=viewLogo"
				+ "&Key=APPSTARTPAGE&Column=";
		// Column 3 of the start-page logo entry answers the logo's change time.
		assertEquals("2024-05-20 09:30", api.getHttpIS(url() + logoQuery + "3"));

		// The download is saved to the first path from getSaveImgDir and must match the served
		// file byte for byte.
		api.saveFile(url() + "/weboa/zongbu/logo.nsf/startpage.png", app);
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/weboa/zongbu/logo.nsf/startpage.png").toPath()),
				Files.readAllBytes(new File(Utils.getSaveImgDir(app)[0]).toPath()));

		api.syncCookieX(url());
		assertEquals(sp.getString("sessionid", null), CookieManager.getInstance().getCookie(url()));

		// A second server on port 0 over the same data: getValue answers with a string starting
		// "ERROR_" there. Once that server is stopped, with nothing listening, it returns null.
		OaServer other = OaServer.start(0, new File("stubs/server/data"));
		String path = "http://127.0.0.1:" + other.port() + logoQuery + "2";
		assertTrue(api.getValue(path).startsWith("ERROR_"));
		other.stop();
		assertNull(api.getValue(path));
	}
}
