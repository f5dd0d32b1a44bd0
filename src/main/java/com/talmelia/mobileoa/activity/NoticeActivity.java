/*
 * Opens the notice board by posting the stored username and password to the server's
 * names.nsf?Login form. The form's RedirectTo points at the notice page, so the WebView lands
 * there after signing in. The notice path comes from the "preaddress" preference saved at login,
 * which defaults to "weboa/zongbu". The overridden initWebViewClient routes to OpenNoticeActivity.
 * Pausing stores tab 0 under "currentTab". Back steps through history first, then asks for a
 * second press within two seconds before exit().
 */
package com.talmelia.mobileoa.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.widget.Toast;

import com.talmelia.mobileoa.baseactivity.BaseWebActivity;
import com.talmelia.mobileoa.utils.CommonUtil;
import com.talmelia.mobileoa.utils.HttpAPI;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("SetJavaScriptEnabled")
public class NoticeActivity extends BaseWebActivity
{

	private SharedPreferences sp;
	private SharedPreferences.Editor edit;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sp = getSharedPreferences("softinfo", Activity.MODE_PRIVATE);
		edit = sp.edit();
		CommonUtil.getversion();
		CookieManager cookieManager = CookieManager.getInstance();
		String oa_url = sp.getString("user.url", "");
		cookieManager.getCookie(oa_url);

		String preaddress= sp.getString("preaddress", "weboa/zongbu");


		layout.setEnableGesture(false);

		// 先登录，再跳转到公告页面
		String redirectTo = "/" + preaddress + "/infoissue.nsf/WebApp?ReadForm";
		// With user.url "B", this posts to "B/names.nsf?Login".
		String loginUrl = sp.getString("user.url", "") + "/names.nsf?Login";
		// Each value is URL-encoded so characters such as '&' or '=' cannot split the form. A
		// password "a&b" is sent as "a%26b", and the slashes and '?' in redirectTo are escaped
		// too.
		String loginData = "Username=" + encodeFormValue(sp.getString("user.username", ""))
				+ "&Password=" + encodeFormValue(HttpAPI.getInstance(this).getSPPwd())
				+ "&RedirectTo=" + encodeFormValue(redirectTo);
		// The plain notice URL, without the login step, is what initPullRefresh gets.
		String	url=sp.getString("user.url", "") + redirectTo;
		Log.e("hw","加载地址 gonggao"+"/" +preaddress+"/infoissue.nsf/WebApp?ReadForm");
		// The form body is sent as UTF-8 bytes in a POST.
		mWebView.postUrl(loginUrl, loginData.getBytes(Charset.forName("UTF-8")));

		// NARROW_COLUMNS reflows the page text to fit the screen width.
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

		super.initPullRefresh(url);

	}

	/**
	 * URLEncoder always supports UTF-8, so the catch only keeps the checked exception out of
	 * callers' signatures and returns the raw value.
	 */
	private static String encodeFormValue(String value)
	{
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return value;
		}
	}

	@Override
	protected void initWebViewClient(Activity activity, Class<?> cls)
	{
		// Ignores both arguments; links from the notice list always go to OpenNoticeActivity.
		super.initWebViewClient(this, OpenNoticeActivity.class);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.e("hw","onPause");
		edit.putInt("currentTab", 0);
		edit.commit();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Resets the pull-to-refresh header each time the screen comes back.
		mPullWebView.resetHeaderLayout();
	}

	@Override
	protected void initData()
	{


	}
	@Override  
	//设置回退html页面的时候跳转，点击返回按钮的时候  
	public boolean onKeyDown(int keyCode, KeyEvent event)   
	{  
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack())   
		{  
			mWebView.goBack();// 返回前一个页面  
			return true;  
		}

		else if ((keyCode == KeyEvent.KEYCODE_BACK) && !mWebView.canGoBack())   
		{  
			exitBy2Click();
			return true;  
		}

		return false;  
	}  

	/**
	 * Static and shared across instances, apart from MoreActivity's flag of the same name.
	 */
	private static Boolean isExit = false;
	private void exitBy2Click() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
				}
			}, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务

		} else {
			exit();
		}
	}

	@Override
	protected void doCanRefreshEnable(boolean flag)
	{
		mPullWebView.setPullRefreshEnabled(flag);
	}
}
