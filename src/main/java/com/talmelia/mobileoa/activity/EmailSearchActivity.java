/*
 * Searches the user's mail on a server and lists the hits. Two radio groups set the shared fields
 * folder_str and mode, and pressing Enter calls searchEmailData. That method turns the typed words
 * into an OR query, URL-encodes it, builds the search URL from a stored base URL and runs
 * getDataAsyncTask. The task fetches lines through HttpAPI off the main thread and splits each
 * line into a row map in arrayList. onPostExecute then binds arrayList to the list through
 * EmailDataAdapter. Tapping a row opens OpenWindowActivity with a rewritten mail URL and marks the
 * row read.
 */
package com.talmelia.mobileoa.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talmelia.mobileoa.R;
import com.talmelia.mobileoa.adapter.EmailDataAdapter;
import com.talmelia.mobileoa.utils.HttpAPI;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class EmailSearchActivity extends SwipeBackActivity {
	private LinearLayout empty_view;
	private EditText search_mail_edit;
	private ListView search_mail_list;
	private SharedPreferences preferences;
	private ArrayList<HashMap<String, String>> arrayList;
	private RadioGroup group_Folder, group_query;
	/**
	 * Folder parameter of the search URL; onCreate starts it at the inbox and group_Folder
	 * replaces it with INBOX or WEBSENT.
	 */
	private String folder_str;
	/**
	 * Index into array: 0 subject, 1 body, 2 sender, 3 the empty prefix, so a word is sent with no
	 * field clause; it starts at 0 as an int field.
	 */
	private int mode;
	

	private Button confirm;
	private static final String SUBJECT = "[Subject] contains ";
	private static final String BODY = "[Body] contains ";
	private static final String FROM = "[From] contains ";
	/**
	 * Prefixes each search word gets, indexed by mode; they are joined with " OR " in
	 * searchEmailData.
	 */
	private String[] array = { SUBJECT, BODY, FROM, "" };

	private static final String INBOX = "($Inbox)";
	private static final String WEBSENT = "($WebSent)";
	private EmailDataAdapter eda;
	private HttpAPI httpapi = HttpAPI.getInstance(this);
	private SwipeBackLayout swipeBackLayout;
	
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before setContentView, so this call
		// must stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉应用标题栏。
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchmail);
		Log.e("hw", "onCreate");
		folder_str = "($Inbox)";
		initView();
		initListener();
		// Read only at search time, for the mail base URL; it is ready long before the user can
		// press Enter.
		preferences = getSharedPreferences("softinfo", MODE_PRIVATE);
		search_mail_edit.setFocusable(true);//判断控件获取焦点
          search_mail_edit.setFocusableInTouchMode(true);//控件获得焦点
          search_mail_edit.requestFocus();//请求焦点
          // Waits 300 ms so the freshly created window can attach before the keyboard is asked
          // for; a request made too early can be ignored.
          new Handler().postDelayed(new Runnable(){
              public void run() {
                  InputMethodManager inputManager =(InputMethodManager) 
                  EmailSearchActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                  inputManager.showSoftInput(search_mail_edit, 0);
              }
          }, 300);
	}

	private void initListener() {
		group_Folder.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Any id other than the two folder buttons falls back to the inbox.
						switch (checkedId) {
						case R.id.search_mail_inbox:
							folder_str = INBOX;
							break;
						case R.id.search_mail_websent:
							folder_str = WEBSENT;
							break;
						default:
							folder_str = INBOX;
							break;
						}
					}
				});

		group_query.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Each case stores the index of the matching prefix in array; an unknown
						// id falls back to subject search.
						switch (checkedId) {
						case R.id.search_mail_sunject:
							mode = 0;
							break;
						case R.id.search_mail_body:
							mode = 1;
							break;
						case R.id.search_mail_from:
							mode = 2;
							break;
						case R.id.search_mail_all:
							mode = 3;
							break;
						default:
							mode = 0;
							break;
						}
					}
				});

		// The confirm button and a tap on the empty view both just close the screen.
		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		empty_view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		search_mail_list
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// This map is the list element the adapter holds, so changing it below
						// changes what the adapter draws.
						@SuppressWarnings("unchecked")
						HashMap<String, String> map = (HashMap<String, String>) parent
								.getItemAtPosition(position);
						// Recolours the tapped title at once, before the adapter redraws the row.
						TextView itemtitle = (TextView) view.findViewById(R.id.ItemTitle);
						itemtitle.setTextColor(getResources().getColor(R.color.black));
						// 打开对应的页面
						String url = map.get("Itemurl");
						String flag = map.get("ItemImage");
						Log.i("hw", "flag::::::::::" + flag);
						// Keeps only the text before the first "|", e.g. "db/Inbox/12|x" becomes
						// "db/Inbox/12"; a "|" at index 0 fails the > 0 test and is kept.
						if (url.indexOf("|") > 0) {
							url = url.substring(0, url.indexOf("|"));
						}
						// Replaces every occurrence, so "db/Inbox/12" becomes "db/MobileInbox/12",
						// and "WebSent" becomes "MobileSent" the same way.
						String newurl = url.replace("Inbox", "MobileInbox")
								.replace("WebSent", "MobileSent");
						Log.i("hw", "new url ::::" + newurl);
						Intent openWelcomeActivityIntent = new Intent();
						Bundle myBundelForName = new Bundle();// 传递相应的url，供获取正确的页面
						myBundelForName.putString("url", newurl);
						openWelcomeActivityIntent.putExtras(myBundelForName);
						openWelcomeActivityIntent.setClass(
								EmailSearchActivity.this,
								OpenWindowActivity.class);// 打开详细页面
						// The receiving screen must read this exact key, "shwoType".
						openWelcomeActivityIntent.putExtra("shwoType", "email");
						startActivity(openWelcomeActivityIntent);
						// 改变是否被点击的状态
						map.put("ItemFlag", "True");
						eda.notifyDataSetChanged();
					}
				});
		
		// Any touch on the list hides the keyboard; returning false leaves the touch to the list,
		// so scrolling and item clicks still work.
		search_mail_list.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				View view = EmailSearchActivity.this.getWindow().peekDecorView();  
		        if (view != null) {
		            InputMethodManager inputmanger = (InputMethodManager)EmailSearchActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);  
		            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);  
		        } 
		        return false;
			}
		});
	}

	/**
	 * Takes the search URL as params[0] and returns a status word, "finish", "no_net", "no_data"
	 * or "error", which onPostExecute uses to pick its reaction.
	 */
	private class getDataAsyncTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			// 获得当前网络类型
			String result = "finish";
			int type = httpapi.getNetworkType(EmailSearchActivity.this);
			// A network type of 0 is treated as no connection, so no request is made and arrayList
			// is left as it was.
			if (type == 0) {
				result = "no_net";
			} else {
				String url = params[0];
				try {
					// A new list on every run, so an adapter bound earlier keeps its old list
					// until onPostExecute rebinds.
					arrayList = new ArrayList<HashMap<String, String>>();
					List<String> data = httpapi.getMailList(url);
					
					if (data != null && data.size() > 0) {
						String errortip = data.get(0);
						// A first line such as "ERROR_Timeout" splits into two parts and its text
						// is shown; a message with more underscores gives more parts, so the
						// generic text is shown.
						if (errortip.startsWith("ERROR_")) {
							final String[] tip = errortip.split("_");
							// Toast 必须在主线程显示
							runOnUiThread(new Runnable() {
								public void run() {
									if (tip.length == 2) {
										Toast.makeText(EmailSearchActivity.this, tip[1], Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(EmailSearchActivity.this, "获取代办信息失败,请稍候重试", Toast.LENGTH_LONG).show();
									}
								}
							});
							// "finish" makes onPostExecute bind the still empty arrayList, so the
							// list shows the empty view.
							result = "finish";
							return result;
						}
					}

					if (data != null && data.size() > 0 && data.get(0).startsWith("ERROR_")) {
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(EmailSearchActivity.this, "获取邮件信息失败,请稍候重试", Toast.LENGTH_LONG).show();
							}
						});
						result = "finish";
						return result;
					}
					Log.e("hw", "size:"+data.size());
					if (data.size() != 0) {
						Log.e("hw", data.get(0));
						for (int i = 0; i < data.size(); i++) {
							// Each line must split on "§" into at least six fields: 0 time, 1
							// image flag, 2 title, 4 sender, 5 URL, with field 3 unused; fewer
							// fields throw and end in "error".
							String[] myStr = data.get(i).split("§");
							HashMap<String, String> map = new HashMap<String, String>();
							Log.e("hw", "length:"+myStr.length);
							map.put("ItemFrom", myStr[4]);
							// Each new row starts unread; a tap sets it to "True".
							map.put("ItemFlag", "False");
							map.put("ItemTitle", myStr[2]);
							map.put("ItemImage", myStr[1]);
							map.put("ItemTime", myStr[0]);							
							map.put("Itemurl", myStr[5]);
							arrayList.add(map);
						}
					} else
						result = "no_data";
				} catch (Exception e) {
					Log.e("hw", e.toString());
					result = "error";
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// The result string picks the toast. "finish" without an error binds a new adapter, and
			// "no_data" binds this search's empty list, so the empty view shows.
			if (result.equals("no_net")) {
				Toast.makeText(EmailSearchActivity.this, "网络连接异常！",
						Toast.LENGTH_SHORT).show();
			} else if (result.equals("no_data")) {
				Toast.makeText(EmailSearchActivity.this, "未查询到数据",
						Toast.LENGTH_SHORT).show();
				eda = new EmailDataAdapter(EmailSearchActivity.this, arrayList);
				search_mail_list.setAdapter(eda);
			} else if (result.equals("error")) {
				Toast.makeText(EmailSearchActivity.this, "查询数据异常！请重试",
						Toast.LENGTH_SHORT).show();
			} else {
				// 适配器：适配邮件列表
				eda = new EmailDataAdapter(
						EmailSearchActivity.this, arrayList);
				search_mail_list.setAdapter(eda);
			}
		}
	}

	/**
	 * Builds the query and URL for the given mode and starts a new fetch; a blank or all-space
	 * entry only shows a prompt.
	 */
	protected void searchEmailData(int mode) {
		String editStr = search_mail_edit.getText().toString().trim();
		if (!editStr.equals("")) {
			InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            if(inputMethodManager.isActive()){
                    //强制隐藏软键盘
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
			// Splits on single spaces, e.g. "budget report" in mode 0 becomes "[Subject] contains
			// budget OR [Subject] contains report"; two spaces in a row give an empty word.
			String[] strArr = editStr.split(" ");
			StringBuffer toEncodeSB = new StringBuffer();
			for (int i = 0; i < strArr.length; i++) {
				if (i == 0) {
					toEncodeSB = toEncodeSB.append(array[mode] + strArr[i]);
				} else {
					toEncodeSB = toEncodeSB.append(" OR " + array[mode]
							+ strArr[i]);
				}
			}
			try {
				// The whole query is encoded as UTF-8, so its spaces and brackets are escaped for
				// the Query parameter.
				String encodedStr = URLEncoder.encode(toEncodeSB.toString(),
						"UTF-8");
				// The key is spelled "emai_url"; if it is empty or missing the base comes from
				// "user.url", and otherwise from an empty string.
				String emailurl = preferences.getString("emai_url", null);
				String mailBaseUrl;
				if (!(TextUtils.isEmpty(emailurl))) {
					mailBaseUrl = emailurl;
				} else {
					mailBaseUrl = preferences.getString("user.url", "");
				}
				// The folder value goes in without encoding, and both date parameters are sent
				// empty, so no date limit is given.
				String url = mailBaseUrl
						+ "/"
						+ httpapi.getSPMailpath()
						+ "/searchmailmobile?OpenAgent&Folder=" 
						+ folder_str
						+ "&Query="
						+ encodedStr
						+ "&AfterDate=&BeforDate=";
				Log.v("hw", "URL:" + url);
				// An AsyncTask can run only once, so each search creates its own task.
				getDataAsyncTask task = new getDataAsyncTask();
				task.execute(url);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(this, "请输入关键字", Toast.LENGTH_SHORT).show();
		}
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;
		// Enter starts the search in the currently selected mode, once a press (on its down
		// event), and is consumed, so the edit box never gets a newline.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			ret = true;
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				searchEmailData(mode);
			}
		} else { // do the default
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	private void initView() {
		search_mail_list = (ListView) findViewById(R.id.search_mail_list);
		empty_view = (LinearLayout) findViewById(R.id.search_mail_empty);
		// The list shows empty_view whenever it has no adapter or no rows, which is before the
		// first search and after a search with no hits.
		search_mail_list.setEmptyView(empty_view);
		group_Folder = (RadioGroup) findViewById(R.id.group_folder);
		group_query = (RadioGroup) findViewById(R.id.group_query);
		search_mail_edit = (EditText) findViewById(R.id.search_mail_text);
		confirm = (Button) findViewById(R.id.search_mail_confirm);

	}

	public void onConfigurationChanged(Configuration newConfig) {
		Log.e("hw", "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		} else {
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			}
		}
	}

}
