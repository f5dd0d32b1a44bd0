/*
 * Robolectric test of a first launch with nothing saved. It checks the application object, its
 * name and push key, and that CrashHandler is the default handler. It then checks that the
 * launcher's splash screen starts the login screen, which shows its address, account, password,
 * remember-me and login views.
 */
package com.talmelia.mobileoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.baidu.android.pushservice.PushManager;
import com.talmelia.mobileoa.activity.SplashActivity;
import com.talmelia.mobileoa.activity.StartApp;
import com.talmelia.mobileoa.utils.CrashHandler;
import com.talmelia.mobileoa.utils.OurApplication;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends OaTestBase {

	@Test
	public void launcherWithNothingSavedEndsOnLoginScreen() throws Exception {
		assertTrue(app instanceof OurApplication);
		assertEquals("Standard", OurApplication.appName);
		assertEquals("oa-push-key", PushManager.apiKey);
		// assertSame shows CrashHandler.init ran during startup and nothing replaced the handler
		// afterwards.
		assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		Intent next = nextStarted(splash);
		assertEquals(StartApp.class.getName(), next.getComponent().getClassName());

		StartApp login = Robolectric.buildActivity(StartApp.class, next).setup().get();
		for (int id : new int[] { R.id.login_http, R.id.login_account, R.id.login_password,
				R.id.login_checkbox_rememberMe, R.id.login_btn_login }) {
			assertTrue(login.findViewById(id).isShown());
		}
		// The splash screen finishes itself once it has handed over to login.
		assertTrue(splash.isFinishing());
	}
}
