/*
 * Shows the members of one department, named by the "deptname" extra, in a list whose rows can
 * start a call or a text message. User records come from the application-wide list when it holds
 * any; otherwise they come from a serialized cache file in a per-server folder on external
 * storage, read through a stream that rejects unexpected classes. Users in the matching department
 * get a portrait address and a session cookie before going to UserAdapter. When the adapter
 * reports a tap through doCallMSG, the phone field is split into one or more numbers: a single
 * number is dialled or texted at once, and several are offered in a picker dialog.
 */
package com.talmelia.mobileoa.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talmelia.mobileoa.R;
import com.talmelia.mobileoa.adapter.UserAdapter;
import com.talmelia.mobileoa.bean.User;
import com.talmelia.mobileoa.utils.OurApplication;
import com.talmelia.mobileoa.utils.PhoneNumTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class UserInformationActivity extends SwipeBackActivity implements UserAdapter.IdoCallMSG {
	private ListAdapter adapter;
	private String updatecycle;
	private String portraitUrl;
	/**
	 * Starts as an empty list, so when no server URL is stored the cache read is skipped and the
	 * screen shows an empty list instead of taking the cache-failure path.
	 */
	private List<User> data = new ArrayList<User>();
	private List<User> users = new ArrayList<User>(); // 部门用户
	private ListView userlist;
	private TextView text;
	private SharedPreferences sp;
	/**
	 * Screen width in pixels, rewritten on every onCreate; being static, it can be read without an
	 * instance.
	 */
	public static int deviceWidth;
	String deptname;
	private String SDPATH;
	private Dialog selDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_information);
		// Server URL, session id and update cycle are read from the private "softinfo"
		// preferences, and a missing URL reads as an empty string.
		sp = getSharedPreferences("softinfo", MODE_PRIVATE);
		updatecycle = sp.getString("updatecycle", null);

		Bundle myBundelForGetName = getIntent().getExtras();
		// This department name drives both the bar title and the user filter below.
		deptname = myBundelForGetName.getString("deptname");
		initActonBar(deptname);
		deviceWidth = this.getResources().getDisplayMetrics().widthPixels;// 获取屏幕信息
		portraitUrl = sp.getString("user.url", "");

		SDPATH = Environment.getExternalStorageDirectory().getPath()
				+ "/winfreeinfo/";

		userlist = (ListView) findViewById(R.id.userlist);
		userlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				User rowview = (User) userlist
						.getItemAtPosition(position);
				// Tapping a row only shows that user's name; calling and texting arrive through
				// the adapter's callback instead.
				String username = rowview.getUsername();
				Toast.makeText(UserInformationActivity.this, username,
						Toast.LENGTH_SHORT).show();
			}

		});

		if (OurApplication.allUserData != null
				&& OurApplication.allUserData.size() > 0) {
			// Uses the shared list itself rather than a copy, so the setPortrait and setCookie
			// calls below also change the application-wide User objects.
			data = OurApplication.allUserData;
		} else {
			// 读取通讯录的缓存
			try {
				String urlpath = sp.getString("user.url", "");
				if (!TextUtils.isEmpty(urlpath)) {
					String urllc = urlpath.toLowerCase();
					String host = urllc;
					String portStr = "";
					try {
						// For an http or https URL, only the host and an explicit port name the
						// folder. A URL on port 8443 gives a folder ending in ".8443", while a URL
						// with no port gives getPort() of -1 and no suffix. Any other string is
						// used whole, lowercased.
						if (urllc.startsWith("http:")
								|| urllc.startsWith("https:")) {
							URL tm = new URL(urllc);
							host = tm.getHost();
							int port = tm.getPort();
							if (port > 0) {
								portStr = "." + port;
							} else {
								portStr = "";
							}
						}
						final String directory = Environment
								.getExternalStorageDirectory()
								+ "/winfreeinfo/" + host + portStr;
						File path = new File(directory);

						if (!path.exists()) {// 判断有没该路径，没有则创建
							path.mkdirs();
						}
						File file = new File(directory, "user.txt");
						ObjectInputStream is = openUserCache(file);
						// The stream is closed in finally, so the file handle is released even
						// when readObject fails. Any failure sets data to null, which sends
						// control to the delete-and-warn branch below.
						try {
							data = (List<User>) is.readObject();
						} finally {
							is.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
						data = null;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		users = new ArrayList<User>();
		if (data != null) {
			Log.e("hw", data.size() + "");
			for (int i = 0; i < data.size(); i++) {
				User user = data.get(i);

				// Only users whose department equals the extra exactly are shown. The portrait
				// address is the stored server URL plus the agent path plus the user name.
				if (user.getDept().equals(deptname)) {
					String portraiturl = portraitUrl
							+ "/oanames.nsf/GetUserPortrait?OpenAgent&UserName="
							+ user.getUsername();
					user.setPortrait(portraiturl);
					user.setCookie(sp.getString("sessionid", ""));
					users.add(user);
				}
			}
			adapter = new UserAdapter(UserInformationActivity.this, users,
					UserInformationActivity.this);
			userlist.setAdapter(adapter);
		} else {

			// 缓存读取失败，删除缓存文件并提示重新登录
			String urlpath = sp.getString("user.url", "");
			// Rebuilds the same folder path as the read branch, so the file deleted is the one
			// that failed to load, then asks the user to log in again.
			if (!TextUtils.isEmpty(urlpath)) {
				String urllc = urlpath.toLowerCase();
				String host = urllc;
				try {
					String portStr = "";
					if (urllc.startsWith("http:") || urllc.startsWith("https:")) {
						URL tm = new URL(urllc);
						host = tm.getHost();
						int port = tm.getPort();
						if (port > 0) {
							portStr = "." + port;
						} else {
							portStr = "";
						}
					}
					final String directory = Environment
							.getExternalStorageDirectory() + "/winfreeinfo/"
							+ host + portStr;

					File path = new File(directory);

					if (!path.exists()) {// 判断有没该路径，没有则创建
						path.mkdirs();
					}
					File file = new File(directory, "user.txt");

					file.delete();
					Toast.makeText(UserInformationActivity.this,
							"读取联系人数据异常，请重新登录", Toast.LENGTH_SHORT).show();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static ObjectInputStream openUserCache(File file) throws IOException {
		return new ObjectInputStream(new FileInputStream(file)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				String name = desc.getName();
				int dims = 0;
				while (dims < name.length() && name.charAt(dims) == '[') {
					dims++;
				}
				String base = name.substring(dims);
				if (dims > 0) {
					if (base.startsWith("L") && base.endsWith(";")) {
						base = base.substring(1, base.length() - 1);
					} else {
						return super.resolveClass(desc);
					}
				}
				if (!isUserCacheClass(base)) {
					throw new InvalidClassException(name,
							"unexpected class in user cache");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Accepts any class in the package of User or in packages below it, plus classes directly
	 * inside java.lang or java.util. Both of those prefixes are ten characters long, so
	 * indexOf('.', 10) finds a dot only in a deeper package: java.util.ArrayList passes, but
	 * java.util.concurrent.ConcurrentHashMap does not.
	 */
	private static boolean isUserCacheClass(String name) {
		String userName = User.class.getName();
		String beanPackage = userName.substring(0, userName.lastIndexOf('.') + 1);
		if (name.startsWith(beanPackage)) {
			return true;
		}
		if (name.startsWith("java.lang.") || name.startsWith("java.util.")) {
			return name.indexOf('.', 10) < 0;
		}
		return false;
	}

	// 根据号码获取发送短信或打电话的号码
	public String[] getCallPhoneSendMsg(String phoneNum) {
		// Returns null only for empty input. One or two characters give an empty array, and 3 to
		// 10 characters are returned unchanged without disposePhoneNum. Longer all-digit strings
		// are cut into equal chunks, trying 7 first, then 8, then 11: 14 digits become two 7-digit
		// numbers, 16 become two 8-digit ones, 22 become two 11-digit ones, and a plain 11-digit
		// string stays one number.
		List<String> resPhone = new ArrayList<String>();
		if (TextUtils.isEmpty(phoneNum)) {
			Toast.makeText(this, "号码为空", Toast.LENGTH_SHORT).show();
			return null;
		} else if (phoneNum.length() > 0 && phoneNum.length() < 3) {
		} else if (phoneNum.length() >= 3 && phoneNum.length() < 11) {
			resPhone.add(phoneNum);
		} else if (phoneNum.length() % 7 == 0
				&& phoneNum.matches("^([0-9]{7,1000}$)")) {// 判断长度为七的倍数且都为数字则认定为有多个固定电话号码
			for (int i = 0; i < phoneNum.length() / 7; i++) {
				String string = phoneNum.substring(i * 7, (i + 1) * 7);
				String tmpString = PhoneNumTool.disposePhoneNum(string);
				if (tmpString.length() >= 3) {
					resPhone.add(tmpString);
				}
			}
		} else if (phoneNum.length() % 8 == 0
				&& phoneNum.matches("^([0-9]{8,1000}$)")) {// 判断长度为八的倍数且都为数字则认定为有多个固定电话号码
			for (int i = 0; i < phoneNum.length() / 8; i++) {
				String string = phoneNum.substring(i * 8, (i + 1) * 8);
				String tmpString = PhoneNumTool.disposePhoneNum(string);
				if (tmpString.length() >= 3) {
					resPhone.add(tmpString);
				}
			}
		} else if (phoneNum.length() % 11 == 0
				&& phoneNum.matches("^([0-9]{11,1000}$)")) {// 判断长度为11的倍数且都为数字则认定为有多个手机号码
			for (int i = 0; i < phoneNum.length() / 11; i++) {
				String string = phoneNum.substring(i * 11, (i + 1) * 11);
				String tmpString = PhoneNumTool.disposePhoneNum(string);
				if (tmpString.length() >= 3) {
					resPhone.add(tmpString);
				}
			}
		} else if (phoneNum.length() >= 11 && phoneNum.length() < 15) {
			// Reached by 11 to 14 characters that did not split evenly, such as 13 digits; the
			// whole string is cleaned as one number.
			String string = PhoneNumTool.disposePhoneNum(phoneNum);
			if (string.length() >= 3) {
				resPhone.add(string);
			}
		} else if (phoneNum.length() >= 15) {
			// Input of 15 or more characters that did not split evenly is treated as a list.
			// Chinese and ASCII punctuation, spaces, slashes and opening brackets all become
			// commas before splitting, and each piece is kept only if it still has at least 3
			// characters after disposePhoneNum.
			String phones = phoneNum.replace("，", ",").replace("、", ",")
					.replace(" ", ",").replace("；", ",").replace(";", ",")
					.replace(".", ",").replace("\\", ",").replace("/", ",")
					.replace("(", ",").replace("（", ",").replace(":", ",")
					.replace("：", ",").trim();
			String[] resPhoneArr = phones.split(",");
			for (String phone : resPhoneArr) {
				String string = PhoneNumTool.disposePhoneNum(phone);
				if (string.length() >= 3) {
					resPhone.add(string);
				}
			}
		}
		return resPhone.toArray(new String[resPhone.size()]);
	}

	@Override
	public void doCallMSG(final String action, String cellPhone) {
		// A null result, from an empty field, has already shown a toast. An empty array, as for a
		// two-character field, does nothing.
		final String[] phones = getCallPhoneSendMsg(cellPhone);
		if (phones != null && phones.length > 0) {
			if (phones.length == 1) {
				doCallOrSendMSG(action, phones[0]);

			} else {
				showSelectDailog(action, phones);
			}
		}

	}

	private void showSelectDailog(final String action, final String[] items) {
		// Each entry in the picker uses the same action that was chosen on the row.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				doCallOrSendMSG(action, items[which]);
			}
		});
		selDialog = builder.create();
		selDialog.show();
	}

	private void doCallOrSendMSG(String action, String phone) {
		// Only ACTION_SENDTO and ACTION_CALL are handled, and any other action string is ignored.
		// ACTION_CALL dials directly instead of opening the dialer, so the app needs the call
		// permission.
		if (Intent.ACTION_SENDTO.equals(action)) {
			Uri smsToUri = Uri.parse("smsto:" + phone);
			Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
			startActivity(intent);
		} else if (Intent.ACTION_CALL.equals(action)) {
			Uri uri = Uri.parse("tel:" + phone);
			Intent intent = new Intent(Intent.ACTION_CALL, uri);
			startActivity(intent);
		}
	}

	// 自定义ActionBar
	protected void initActonBar(String title) {

		// Hides the home icon and the default title so that the inflated custom view fills the
		// bar.
		getActionBar().setDisplayShowHomeEnabled(false);// 去掉图标
		getActionBar().setDisplayShowTitleEnabled(false);// 不显示为文字
		getActionBar().setDisplayShowCustomEnabled(true);
		LayoutInflater mInflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		// mTitleView是一个自定义的layout
		View mTitleView = mInflater.inflate(R.layout.custom_actionbar_web,
				null);
		getActionBar().setCustomView(mTitleView,
				new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
						ActionBar.LayoutParams.MATCH_PARENT));
		TextView centerTextview = (TextView) mTitleView.findViewById(R.id.text);
		centerTextview.setText(title);
		ImageButton button = (ImageButton) mTitleView.findViewById(R.id.button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The custom bar's button closes this screen.
				finish();
			}
		});
	}
}
