/*
 * Shows the contact directory as an expandable list of departments, with top-level department
 * names as groups and names containing a backslash as children. MyTask decides on a background
 * thread whether to reuse department.txt and user.txt in a per-server folder on external storage,
 * or to fetch departments and users through HttpAPI and rewrite both files. Its onPostExecute then
 * parses department.txt back into group and child lists and binds the adapter. The static lists
 * group and names hold data only between loaddata filling them and savaDeptData writing and
 * clearing them. Tapping a child opens UserInformationActivity only when some known user belongs
 * to that department.
 */
package com.talmelia.mobileoa.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.talmelia.mobileoa.R;
import com.talmelia.mobileoa.adapter.ListViewAdapter;
import com.talmelia.mobileoa.baseactivity.BaseActivity;
import com.talmelia.mobileoa.bean.Department;
import com.talmelia.mobileoa.bean.User;
import com.talmelia.mobileoa.utils.CommonUtil;
import com.talmelia.mobileoa.utils.FileUtils;
import com.talmelia.mobileoa.utils.HttpAPI;
import com.talmelia.mobileoa.utils.OurApplication;
import com.talmelia.mobileoa.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class UserActivity extends BaseActivity {
	private ExpandableListView listview;
	/**
	 * Static and shared by every instance; loaddata appends to these lists and savaDeptData
	 * empties them, so they are empty except during a refresh.
	 */
	public static List<String> group;
	public static List<String> names;
	private ArrayList<User> readdata;
	private HttpAPI httpapi;
	private static final int updateTx = 1;
	/**
	 * Users from the most recent getAllUser call; saveUserArray serializes exactly this list to
	 * user.txt.
	 */
	public static ArrayList<User> data;
	private List<Department> deptdata;
	private File file;
	private File userfile;
	private ProgressBar probar;
	private ListViewAdapter adapter;
	/**
	 * Refresh cycle in days, read from "updateUserDay"; when empty, data is fetched only if both
	 * cache files are missing.
	 */
	private String sUpdateTime;
	private Long preUpdateTime;
	/**
	 * Cache folder for the configured server; stays null when user.url is empty or cannot be
	 * parsed.
	 */
	private String dir;
	/**
	 * "1" shows every top-level department as a group; any other value shows only the department
	 * whose trimmed name equals userDeptTmp.
	 */
	private String showFlag = "1";
	private String userDeptTmp;
    private ImageButton refreshbtn;
    private ImageButton searchbar;
	private String updatecycle;
	
	/**
	 * Lists the adapter is built from; onPostExecute replaces them with the lists parsed from
	 * department.txt.
	 */
	private List<String> newgroup;
	private List<String> newnames;

	/**
	 * Created with the activity, so messages run on the main thread; it stores the refresh time
	 * only when a cycle is set, because that time is read only in the cycle branch of MyTask.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case updateTx:
				if (!TextUtils.isEmpty(sUpdateTime)) {
					mEditor.putLong("wf_update_data_time", System.currentTimeMillis());
					mEditor.commit();
				}
				break;
			}
		}
	};
	private List<String> cachedNames;
	private List<String> cachedGroups;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userlist);

		try {
			// Picasso gets the on-disk cache only when the network type is 0, the same value the
			// refresh dialog treats as no network; the empty catch also absorbs a second
			// setSingletonInstance call.
			int ntype = Utils.getNetworkType(UserActivity.this);
			if (ntype == 0) {
				String hostport = Utils.getUrl(getApplicationContext());
				// 增加图片缓存
				if (!TextUtils.isEmpty(hostport)) {
					Picasso picasso = new Picasso.Builder(getApplicationContext())
							.downloader(
									new OkHttpDownloader(new File(FileUtils.SD_PATH + "/" + hostport + "/cache")))
							.build();
					Picasso.setSingletonInstance(picasso);
				}
			}
		} catch (Exception e) {
		}

		sUpdateTime = mPreferences.getString("updateUserDay", "");

		String urlpath = mPreferences.getString("user.url", "");
		try {
			if (!TextUtils.isEmpty(urlpath)) {
				// URL.getPort returns -1 when no port is written, so no suffix is added; with port
				// 8443 the folder becomes host + ".8443", and a value without http: or https: is
				// used whole as the folder name.
				urlpath = urlpath.toLowerCase();
				String host = urlpath;
				String portStr = "";
				if (urlpath.startsWith("http:") || urlpath.startsWith("https:")) {
					URL tm = new URL(urlpath);
					host = tm.getHost();
					int port = tm.getPort();
					if (port > 0) {
						portStr = "." + port;
					} else {
						portStr = "";
					}
				}
				dir = android.os.Environment.getExternalStorageDirectory() + "/winfreeinfo/" + host + portStr;
			}
		} catch (Exception e) {
		}

		SharedPreferences preferences = getSharedPreferences("softinfo", MODE_PRIVATE);
		showFlag = preferences.getString("showFlag", "1");
		// Department of the current user, compared in loaddata when showFlag is not "1".
		userDeptTmp = preferences.getString("userdeptTmp", null);

		group = new ArrayList<String>();
		names = new ArrayList<String>();
		newgroup = new ArrayList<String>();
		newnames = new ArrayList<String>();
		httpapi = HttpAPI.getInstance(this);

		updatecycle = mPreferences.getString("updatecycle", null);

		CommonUtil.getversion();

		probar = (ProgressBar) findViewById(R.id.progreessBar_user);
        refreshbtn=(ImageButton)findViewById(R.id.refreshbtn_user);
        refreshbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder ad = new AlertDialog.Builder(UserActivity.this);
				ad.setTitle("更新通讯录数据");
				ad.setMessage("该操作可能需要等待较长时间，确定要执行吗？");
				ad.setIcon(R.drawable.ic_menu_about);
				ad.setPositiveButton("确定",new DialogInterface.OnClickListener() {
					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							int ntype = Utils.getNetworkType(UserActivity.this);
			        		if(ntype == 0){
			        			Toast.makeText(UserActivity.this, "网络异常无法更新", Toast.LENGTH_SHORT).show();
			        		}else{
								// Deleting the whole cache folder makes both cache files missing,
								// and dropping the departments kept in memory, so MyTask refetches
								// both from the network.
								deleteSDCardFolder(new File(dir));
								OurApplication.allDepData = null;
								MyTask task = new MyTask();
								task.execute();
			        		}
						}
					});
				ad.setNegativeButton("取消",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				ad.show();
								
			}
		});
        searchbar=(ImageButton)findViewById(R.id.searchbar);
		searchbar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(UserActivity.this, UserSearchActivity.class);
				UserActivity.this.startActivity(intent);
			}
		});

		listview = (ExpandableListView) findViewById(R.id.list);
		// 隐藏指示分组的箭头图片。相当：android:groupIndicator="@null"
		listview.setGroupIndicator(null);
		// First load; it reuses cached files when the rules in doInBackground allow, otherwise it
		// fetches from the network.
		MyTask task = new MyTask();
		task.execute();

		listview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			// Field of the listener, so the text from a previous click remains if getChild throws
			// before it is reassigned.
			String bundlevalue = "";

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
					long id) {

				try {
					// The user list kept in memory is preferred; otherwise user.txt is read, which
					// also fills OurApplication.allUserData.
					if (OurApplication.allUserData != null && OurApplication.allUserData.size() > 0) {
						readdata = OurApplication.allUserData;
						Log.e("TEST", "user from 内存");
					} else {
						readUserData();
					}
					// The adapter is rebuilt from the same lists only to look up the text of the
					// tapped child.
					adapter = new ListViewAdapter(UserActivity.this, newgroup, newnames);
					bundlevalue = adapter.getChild(groupPosition, childPosition).toString();
					// When no user data could be loaded, the check is skipped and the detail
					// screen opens anyway.
					if (readdata != null) {
						boolean isNull = false;
						for (int i = 0; i < readdata.size(); i++) {
							User user = readdata.get(i);
							// The match is on exact equality between the user's department and the
							// child text, so a child with no matching user shows a toast instead
							// of opening.
							if (user.getDept().equals(bundlevalue)) {
								isNull = true;
								break;
							}
						}
						if (!isNull) {
							Toast.makeText(UserActivity.this, "此部门暂无联系人", Toast.LENGTH_SHORT).show();
							return false;
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Intent intent = new Intent(UserActivity.this, UserInformationActivity.class);
				Bundle myBundle = new Bundle();
				myBundle.putString("deptname", bundlevalue);
				intent.putExtras(myBundle);
				startActivity(intent);

				return false;
			}

		});
	}

	/**
	 * 读已缓存的用户数据
	 */
	private void readUserData() {

		// Any failure, including a rejected class, leaves readdata and allUserData unchanged,
		// because the exception is swallowed.
		try {
			File path = new File(dir);
			if (!path.exists()) {
				path.mkdirs();
			}
			File file = new File(dir, "user.txt");

			ObjectInputStream is = openUserStream(file);
			try {
				readdata = (ArrayList<User>) is.readObject();
			} finally {
				is.close();
			}
			// Duplicates are removed with a HashSet, which relies on User's equals and hashCode
			// and does not keep the original order.
			Set<User> ts = new HashSet<User>();
			ts.addAll(readdata);
			OurApplication.allUserData = new ArrayList<User>(ts);
			Log.e("TEST", "user from sd卡");
		} catch (Exception e) {
		}

	}

	/**
	 * 打开用户缓存文件，只还原用户数据所用的类
	 */
	private static ObjectInputStream openUserStream(File file) throws IOException {
		// Each class named in the stream passes through resolveClass before readObject can build
		// it, so a disallowed class aborts the whole read.
		return new ObjectInputStream(new FileInputStream(file)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				int dims = 0;
				// Counts leading '[' characters; for example "[[Ljava.util.ArrayList;" gives 2.
				while (dims < name.length() && name.charAt(dims) == '[') {
					dims++;
				}
				// A name of exactly dims + 1 characters, such as "[I", is a primitive array and is
				// allowed.
				if (dims > 0 && name.length() == dims + 1) {
					return super.resolveClass(desc);
				}
				// Strips the "[L" prefix and the trailing ';' from object arrays:
				// "[[Ljava.util.ArrayList;" becomes "java.util.ArrayList".
				String element = dims > 0 ? name.substring(dims + 1, name.length() - 1) : name;
				if (!element.startsWith("java.lang.") && !element.startsWith("java.util.")
						&& !element.startsWith("com.talmelia.mobileoa.bean.")) {
					throw new InvalidClassException(name, "unexpected class in user data");
				}
				return super.resolveClass(desc);
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = false;
		// Only the key-down of Back is consumed, so the first press shows the exit hint instead of
		// leaving the screen.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			exitBy2Click();
			flag = true;
		}

		return flag || super.dispatchKeyEvent(event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mEditor.putInt("currentTab", 3);
		mEditor.commit();
	}

	/**
	 * Static, so the two-press state is shared by all instances; the timer resets it 2000 ms after
	 * the first press.
	 */
	private static Boolean isExit = false;

	private void exitBy2Click() {
		if (isExit == false) {
			isExit = true; // 准备退出
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
				}
			}, 2000); // 2秒后复位退出标记

		} else {
			exit();
		}
	}

	/**
	 * Departments come from memory when present, otherwise from the network, which also fills the
	 * memory copy for later refreshes.
	 */
	private void loaddata() throws Exception {
		try {
			// 获取部门信息（优先使用内存缓存）
			if (OurApplication.allDepData != null && OurApplication.allDepData.size() > 0) {
				deptdata = OurApplication.allDepData;
			} else {
				deptdata = httpapi.getDepts();
				OurApplication.allDepData = deptdata;
			}

			for (int i = 0; i < deptdata.size(); i++) {
				Department depuser = deptdata.get(i);
				String deptname = depuser.getName();

				Log.e("hw", deptname);
				// A name containing a backslash, such as "Sales\East", becomes a child entry; a
				// name without one, such as "Sales", becomes a group.
				if (deptname.indexOf("\\") != -1) {
					names.add(deptname);
				} else {
					if ("1".equals(showFlag)) {
						group.add(deptname);
					} else {
						if(!TextUtils.isEmpty(userDeptTmp)){
							// The comparison uses the trimmed name, but the untrimmed name is what
							// gets added.
							if (userDeptTmp.equals(deptname.trim())) {
								group.add(deptname);
							}
						}
					}

				}

			}
		} catch (Exception e2) {
			e2.printStackTrace();
			Log.v("hw", "DEPT   data异常" + e2);
		}
	}

	private void saveUserArray() {

		try {

			// Writes the whole list as one object, the shape that readUserData casts back to
			// ArrayList<User>.
			ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(userfile));
			os.writeObject(data);
			os.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			Log.v("hw", "save user exception!");
			e.printStackTrace();
		}

	}

	// 将部门数据缓存本地
	public void savaDeptData() throws IOException {

		// The file format is the child names, then a line of 21 dashes, then the group names;
		// onPostExecute splits on that dash line.
		BufferedWriter bw = new BufferedWriter(new FileWriter(this.file, false));
		for (String s : names) {
			bw.write(s);
			bw.newLine();
		}
		bw.write("---------------------");
		bw.newLine();
		for (String ss : group) {
			bw.write(ss);
			bw.newLine();
		}

		// Clearing stops a later loaddata from appending onto the old entries of these static
		// lists.
		names.clear();
		group.clear();
		bw.close();
	}

	/** 递归删除 */
	public static void delete_(File file) {
		if (file.isFile()) {
			file.delete();
			return;
		}

		if (file.isDirectory()) {
			File[] childFiles = file.listFiles();
			if (childFiles == null || childFiles.length == 0) {
				file.delete();
				return;
			}

			for (int i = 0; i < childFiles.length; i++) {
				// Each child is removed through deleteSDCardFolder, so subfolders are renamed
				// before they are deleted.
				deleteSDCardFolder(childFiles[i]);
			}
			file.delete();
		}
	}

	/**
	 * 删除SDCard中指定的文件夹
	 * 
	 * @param dir
	 */
	public static void deleteSDCardFolder(File dir) {
		if (dir.exists()) {
			// 先给要删除的文件夹改名，再删除改名后的文件夹
			File to = new File(dir.getAbsolutePath() + System.currentTimeMillis());
			dir.renameTo(to);
			if (to.isDirectory()) {
				String[] children = to.list();
				// 递归删除目录中的子目录下
				for (int i = 0; i < children.length; i++) {
					File temp = new File(to, children[i]);
					if (temp.isDirectory()) {
						deleteSDCardFolder(temp);
					} else {
						if (!temp.delete()) {
							Log.d("deleteSDCardFolder", "DELETE FAIL");
						}
					}
				}
				// Deleting the directory only succeeds once every child has been removed.
				to.delete();
			}
		}
	}

	private class MyTask extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			probar.setVisibility(ProgressBar.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			String result = "success";
			// 判断是否存在SDcard
			if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {

				String urlpath = mPreferences.getString("user.url", "");
				if (!TextUtils.isEmpty(urlpath)) {
					try {
						File path = new File(dir);
						if (!path.exists()) {
							path.mkdirs();
						}
						file = new File(path, "department.txt");
						// With department.txt present and network type 0, nothing is read here;
						// user data is read later on a child click.
						if (file.exists() && Utils.getNetworkType(UserActivity.this) == 0) {
							result = "success";
						} else {
							userfile = new File(path, "user.txt");
							if (TextUtils.isEmpty(sUpdateTime)) {
								// 未设置更新周期，只在第一次时更新
								if (!file.exists() && !userfile.exists()) {
									try {

										// The order matters: loaddata fills the static lists,
										// savaDeptData writes and clears them, and only then are
										// the users fetched.
										loaddata();

										file.createNewFile();
										savaDeptData();

										// 从网络获取用户信息
										data = (ArrayList<User>) httpapi.getAllUser();

										Set<User> ts = new HashSet<User>();
										ts.addAll(data);
										OurApplication.allUserData = new ArrayList<User>(ts);

										userfile.createNewFile();
										saveUserArray();
										// Sends the message so the handler stores the refresh time
										// on the main thread.
										mhandler.sendEmptyMessage(updateTx);

									} catch (Exception e) {
										e.printStackTrace();
										// An "error" result makes onPostExecute delete the whole
										// cache folder, so the next run fetches everything again.
										result = "error";
									}
								} else {
									readUserData();
									result = "success";
								}
							} else {
								// 有更新周期，在更新周期后更新
								Integer updateTime = Integer.parseInt(sUpdateTime);
								preUpdateTime = mPreferences.getLong("wf_update_data_time", 0);
								// && binds tighter than ||, so this reads as (both files missing)
								// || expired. With a cycle of "7", the limit is 7*24*60*60*1000 =
								// 604800000 ms. If no time was ever stored, preUpdateTime is 0, so
								// any cycle has already expired.
								if (!file.exists() && !userfile.exists()
										|| (System.currentTimeMillis() - preUpdateTime) > (updateTime * 24 * 60 * 60
												* 1000L)) {
									try {

										loaddata();

										file.createNewFile();
										savaDeptData();

										// 从网络获取用户信息
										data = (ArrayList<User>) httpapi.getAllUser();

										Set<User> ts = new HashSet<User>();
										ts.addAll(data);
										OurApplication.allUserData = new ArrayList<User>(ts);

										userfile.createNewFile();
										saveUserArray();

										mhandler.sendEmptyMessage(updateTx);

									} catch (Exception e) {
										e.printStackTrace();
										result = "error";
									}
								} else {
									readUserData();
									result = "success";
								}

							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				result = "NO SDCard";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			probar.setVisibility(ProgressBar.GONE);
			// Runs on the main thread, so it is safe to touch the progress bar, toasts and list
			// here.
			if (result.equals("NO SDCard")) {
				Toast.makeText(UserActivity.this, "SD卡异常", Toast.LENGTH_SHORT).show();
			} else if (result.equals("error")) {
				Toast.makeText(UserActivity.this, "数据读取异常", Toast.LENGTH_SHORT).show();
				// Removes the partial cache so the next MyTask sees both files missing and fetches
				// again.
				deleteSDCardFolder(new File(dir));
			} else if (result.equals("success")) {
				try {
					int count = 0;
					cachedNames = new ArrayList<String>();
					cachedGroups = new ArrayList<String>();
					
					// 读缓存的信息
					String urlpath = mPreferences.getString("user.url", "");
					if (!TextUtils.isEmpty(urlpath)) {
						File path = new File(dir);
						if (!path.exists()) {
							path.mkdirs();
						}
						File file = new File(dir, "department.txt");
						BufferedReader br = new BufferedReader(new FileReader(file));

						while (true) {
							String str = br.readLine();
							if (str == null) {
								break;
							}
							// Lines before the first run of two or more dashes are child names
							// (cachedNames). Lines after exactly one separator are groups
							// (cachedGroups). A department named only with dashes would be read as a
							// separator.
							if (!str.matches("---*")&&count==0) {
								cachedNames.add(str);							
							} else if (str.matches("---*")) {
								count++;
								continue;
							}
							// Lines after a second dash line make count 2 and are ignored.
							if (count == 1) {
								cachedGroups.add(str);
							}
						}
						
						br.close();
						// The parsed lists replace the ones the click handler uses, keeping clicks
						// consistent with what is shown.
						newnames=cachedNames;
						newgroup=cachedGroups;
					}
					listview.setAdapter(new ListViewAdapter(UserActivity.this, newgroup, newnames));

					String deptinfo = mPreferences.getString("userdept", null);
					if (deptinfo != null) {

						for (int i = 0; i < newgroup.size(); i++) {

							// Every group whose name is a prefix of the user's stored department
							// is expanded, so more than one group may open.
							if (deptinfo.startsWith(newgroup.get(i))) {
								// 设置部门默认打开
								listview.expandGroup(i);
							}
						}
					}
				} catch (Exception e1) {
					Toast.makeText(UserActivity.this, "读取数据异常...", Toast.LENGTH_SHORT).show();
					e1.printStackTrace();
				}
			}
		}
	}

}
