/*
 * Shows the user's mail list in a pull-to-refresh list and keeps the mail tab badge in
 * TabHostActivity matched to the unread count. Every load runs MyTask. Its doInBackground checks
 * the network, fetches lines from the mail agent URL through HttpAPI and parses them into row
 * maps. Its onPostExecute picks the screen state from the returned result string and binds the
 * rows. A load starts in onCreate, on pull-down, on the refresh button and on each
 * "com.updatesize.action" broadcast. The "softinfo" preferences supply the server URL and user
 * name, and they record the current tab and the first mail URL.
 */
package com.talmelia.mobileoa.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.readystatesoftware.viewbadger.BadgeView;
import com.talmelia.mobileoa.R;
import com.talmelia.mobileoa.adapter.EmailDataAdapter;
import com.talmelia.mobileoa.baseactivity.BaseActivity;
import com.talmelia.mobileoa.pullrefresh.PullToRefreshBase;
import com.talmelia.mobileoa.pullrefresh.PullToRefreshListView;
import com.talmelia.mobileoa.service.StringUtils;
import com.talmelia.mobileoa.utils.CommonUtil;
import com.talmelia.mobileoa.utils.HttpAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class EmailActivity extends BaseActivity implements View.OnClickListener {

	private PullToRefreshListView mPullListView;
	private ListView maillist;
	private ProgressBar probar;
	private TextView textview;
	/**
	 * Replaced by a new task on each load; a task that is still running is not cancelled first.
	 */
	private MyTask mTask; 
	private HttpAPI httpapi;
	private ImageButton refreshBtn,toMail,search_btn;
	private EmailUpdateReceiver receiver;
	private SharedPreferences sp;
	private SharedPreferences.Editor edit;
	private BadgeView mailbadge;
	/**
	 * Parsed from the third response line on each load, and lowered on the UI thread when an
	 * unread mail is opened for the first time.
	 */
	private int mailBadgeValue;
	private PopupWindow menuWindow;
	
	private boolean mIsStart = true;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("hw", "邮件页面  oncreate");
		setContentView(R.layout.activity_email);
		// The receiver is registered before the first load starts, and onDestroy unregisters it.
		registRece();
		toMail = (ImageButton) this.findViewById(R.id.toMailData);
		toMail.setOnClickListener(this);
		mPullListView = (PullToRefreshListView) findViewById(R.id.pull_down_view_email);	
				

		// Only pull-down refresh is active; onPullUpToRefresh below is left empty.
		mPullListView.setPullLoadEnabled(false);
		mPullListView.setScrollLoadEnabled(false);	
		CommonUtil.getversion();					
		sp = this.getSharedPreferences("softinfo", MODE_PRIVATE); 
		edit = sp.edit();
		refreshBtn = (ImageButton) findViewById(R.id.refreshbtn_mail);
		search_btn = (ImageButton) findViewById(R.id.email_search_btn);
		probar = (ProgressBar) findViewById(R.id.progreessBar_mail);
		textview = (TextView) findViewById(R.id.textview_mail);
		httpapi = HttpAPI.getInstance(this);	
		maillist = mPullListView.getRefreshableView();
		maillist.setHeaderDividersEnabled(true);		
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<ListView> refreshView) {
				mIsStart = true;
				mTask = new MyTask();
				mTask.execute();				
			}
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
			}
		});			
		// The last-update label is set once here with the current time, not again after later
		// refreshes.
		setLastUpdateTime();
		mTask = new MyTask();
		mTask.execute();		
		// Loaded once and reused for every press of the refresh button.
		final Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip);		
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		refreshBtn.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				//开始执行
				refreshBtn.startAnimation(operatingAnim);
				textview.setVisibility(View.VISIBLE);
				probar.setVisibility(View.VISIBLE);
				mTask = new MyTask();
				mTask.execute();
			}
		});	
		search_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(EmailActivity.this, EmailSearchActivity.class);
				startActivity(intent);
			}
		});

	}
	@Override
	protected void onPause() {
		super.onPause();
		// Records tab index 2 as "currentTab" in "softinfo" each time this screen leaves the
		// foreground.
		edit.putInt("currentTab", 2);
		edit.commit();
	}
	private String formatDateTime(long time) {
		// A zero time gives an empty label instead of a formatted epoch date.
		if (0 == time) {
			return "";
		}		
		return mDateFormat.format(new Date(time));
	}
	private void setLastUpdateTime(){
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);		
	}	
	 @Override  
	    public boolean dispatchKeyEvent(KeyEvent event) {  
	        // Only the ACTION_DOWN of back counts as a press, so its matching ACTION_UP does not
	        // count as the second press. Other events are passed on.
	        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {  
	            exitBy2Click();		// 调用双击退出函数
	            return true;
	        }   
	          return super.dispatchKeyEvent(event);  
	    }
	    
	    /**
	     * 双击退出函数
	     */
	    private static Boolean isExit = false;
	    /**
	     * isExit is static, so every instance of this activity shares one pending-exit flag. The
	     * first press sets it and schedules a reset after 2000 ms, and a second press while it is
	     * still true calls exit().
	     */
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
	            }, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务

	      } else {
	             exit();
	     }
	}
	/**
	 * Returns 0 when there is no active network and for other network types. Returns NETTYPE_WIFI
	 * for wifi. On mobile, empty extra info or "cmnet" in any case gives NETTYPE_CMNET and anything
	 * else gives NETTYPE_CMWAP.
	 */
	public int getNetworkType(){
		int netType = 0;
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null){
			return netType;
		}
		int nType = networkInfo.getType();

		if (nType == ConnectivityManager.TYPE_MOBILE){
			String extraInfo = networkInfo.getExtraInfo();
			if (!StringUtils.isEmpty(extraInfo)){
				if (extraInfo.toLowerCase().equals("cmnet")){
					netType = NETTYPE_CMNET;
				}
				else{
					netType = NETTYPE_CMWAP;
				}
			}
			else{
				netType = NETTYPE_CMNET;
			}
		}
		else if (nType == ConnectivityManager.TYPE_WIFI){
			netType = NETTYPE_WIFI;
		}
		return netType;
   }
	/**
	* NetworkType
	*/
	public static final int NETTYPE_WIFI = 2;
	public static final int NETTYPE_CMWAP = 3;
	public static final int NETTYPE_CMNET = 4;
	
	/**
	 * doInBackground ends with one of "no_net", "finish", "no_email" or "error", and onPostExecute
	 * compares against these literals. A new outcome therefore needs a matching branch there.
	 * listItem is created fresh on each run that reaches the network.
	 */
	private class MyTask extends AsyncTask<String,Integer, String> {
		private ArrayList<HashMap<String, String>> listItem;
		@Override
		protected void onPreExecute() {
			Log.i("hw", "onPreExecute() called");
		}

		@Override
		protected String doInBackground(String... params) {	
			// Runs on the background thread. A result of 0 ends the load before any request is
			// made.
			int nettype = getNetworkType();
			Log.v("hw", "网络状态        ："+nettype);
				if(nettype == 0){
					return "no_net";		//无网络提示
				}else{
		            // Each run fills its own list. onPostExecute builds the adapter from it.
		            listItem = new ArrayList<HashMap<String, String>>();    
		            try{
		            	// The base URL comes from "emai_url" when it is non-empty and from
		            	// "user.url" otherwise. The stored user name is URI-encoded into the
		            	// UserName query parameter.
		            	String emailurl =	sp.getString("emai_url", null);
		            	String  mailBaseUrl ;
		            	if(!TextUtils.isEmpty(emailurl)){ 		            		
		            		mailBaseUrl = emailurl;
		            	}else{
		            		mailBaseUrl = sp.getString("user.url","");
		            	}		            		
						String url = mailBaseUrl+"/weboa/common/winfreeinfo.nsf/getmail?OpenAgent&UserName="+Uri.encode(sp.getString("user.username", ""));   
						List<String> data = httpapi.getMailList(url);	
						// An error reply puts "ERROR_" at the start of its first line. Splitting
						// on "_" gives two parts only when the message has no further underscore:
						// "ERROR_timeout" shows "timeout", while "ERROR_a_b" shows the generic
						// text. The task still returns "finish", so onPostExecute binds the empty
						// list and keeps the previous badge value.
						if (data != null && data.size() >0 ){
							String errortip = data.get(0);
							if(errortip.startsWith("ERROR_")){
								final String[] tip = errortip.split("_");
								// Toast 只能在主线程显示
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if(tip.length == 2){
											Toast.makeText(EmailActivity.this, tip[1], Toast.LENGTH_LONG).show();
										}else{
											Toast.makeText(EmailActivity.this, "获取代办信息失败,请稍候重试", Toast.LENGTH_LONG).show();
										}
									}
								});
								return "finish";
							}
						}
						// Index 2 carries the unread count after its last "%", and mail rows start
						// at index 3. For example, "unread%5" gives 5. With no "%", lastIndexOf
						// returns -1 and the whole string is parsed, and a non-number throws into
						// the catch. Fewer than three lines gives "no_email".
						if(data.size() >= 3){			
							String countStr = data.get(2);
							String count = countStr.substring(countStr.lastIndexOf("%")+1);
							mailBadgeValue = TextUtils.isEmpty(count) ? 0 : Integer.parseInt(count);
							for (int i =3;i<data.size();i++){
								// The "§" fields are read as follows: 0 is the time, 1 is the
								// image flag that the click handler tests for "Y", 2 is the title,
								// 4 is the sender and 5 is the url. Field 3 is not read. A row
								// with fewer than six fields throws, and the catch turns that into
								// "error".
								String[] fields = data.get(i).split("§");						
						        HashMap<String,String>map = new HashMap<String,String>();
								map.put("ItemFrom", fields[4]);
								// Starts as "False" and becomes "True" once the row is opened, so
								// each row lowers the badge at most once.
								map.put("ItemFlag", "False");
								map.put("ItemTitle", fields[2]);
								map.put("ItemImage", fields[1]);
								map.put("ItemTime", fields[0]);
								map.put("Itemurl",fields[5]);
								listItem.add(map);
							}
							
						    // The first row's url, if there is a row, is saved as "mailurl".
						    if (data.size() > 3) {
						    String mailurl = data.get(3).split("§")[5];
							// A local editor on the same "softinfo" file that sp reads.
							SharedPreferences preferences = getSharedPreferences("softinfo", MODE_PRIVATE);
							SharedPreferences.Editor edit = preferences.edit();
							edit.putString("mailurl", mailurl);
							edit.commit();
						    }
							// Waits 100 ms before reporting "finish".
							Thread.sleep(100);
							return "finish";
						}else{	
								return "no_email";				//无邮件
						}
		            }
		            catch(Exception ex){
		            	// Any exception thrown while fetching or parsing ends the run with
		            	// "error".
		            	Log.v("hw", "     loaddata exception   "+ex);
		                return "error";
		            }
				}
		}
		@Override		
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			Log.i("hw", "onPostExecute(Result result) called");
			// The final else branch is reached by "no_net".
			if(result.equals("finish")){
				refreshBtn.setVisibility(View.GONE);
				textview.setVisibility(View.GONE);
				probar.setVisibility(View.GONE);				
				// The badge text is only set for a positive count; a count of 0 hides the tab
				// badge.
				if(mailBadgeValue == 0 && TabHostActivity.mailbadge != null){
					TabHostActivity.mailbadge.hide();
				}
				if(mailBadgeValue > 0){
					String refreshBadge = String.valueOf(mailBadgeValue);
					Log.v("hw", "------------------>  "+refreshBadge);
					if(TabHostActivity.mailbadge != null){
						mailbadge = TabHostActivity.mailbadge;
						mailbadge.setText(refreshBadge);
						mailbadge.show();
					}
				}				
				// Each successful load installs a new adapter and a new click listener, and the
				// listener works on this run's adapter.
				final EmailDataAdapter eda = new EmailDataAdapter(EmailActivity.this, listItem);
				maillist.setAdapter(eda);
				
				maillist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						@SuppressWarnings("unchecked")
						HashMap<String,String> map = (HashMap<String, String>) maillist.getItemAtPosition(position);
						String ItemFlag = map.get("ItemFlag");	
						String url=map.get("Itemurl");
						String flag = map.get("ItemImage");
						Log.i("hw", "flag::::::::::"+flag);
						// Only the part before the first "|" is kept, and only when "|" is not the
						// first character. After that, every "Inbox" becomes "MobileInbox". For
						// example, "db/Inbox/x|y" becomes "db/MobileInbox/x".
						if(url.indexOf("|")>0){
								url = url.substring(0, url.indexOf("|"));
						}
						String newurl = url.replace("Inbox", "MobileInbox");
						Log.i("hw", "new url ::::"+newurl);
						Intent openWelcomeActivityIntent = new Intent();
						Bundle myBundelForName=new Bundle();
						myBundelForName.putString("url", newurl);
						openWelcomeActivityIntent.putExtras(myBundelForName);
						openWelcomeActivityIntent.setClass(EmailActivity.this,OpenWindowActivity.class);
						openWelcomeActivityIntent.putExtra("shwoType", "email");
						startActivity(openWelcomeActivityIntent);						
						// Only a row flagged "Y" that has not yet been opened from this list
						// lowers the count. Going from 1 to 0 hides the badge, and a positive
						// count updates its text.
						if(flag.equals("Y") && ItemFlag.equals("False")){
							mailBadgeValue --;
							if(TabHostActivity.mailbadge != null){
								mailbadge = TabHostActivity.mailbadge;
								if(mailBadgeValue == 0){
									mailbadge.hide();
								}else if(mailBadgeValue > 0){
									String newBadgeStr = String.valueOf(mailBadgeValue);
									mailbadge.setText(newBadgeStr);
								}						
							}
							map.put("ItemFlag","True");
							eda.notifyDataSetChanged();
						}
					}
				});
			}else if(result.equals("error")){
				// "error" and the no-network branch show the refresh button again so the user can
				// retry, while "no_email" keeps it hidden.
				textview.setVisibility(View.GONE);
				probar.setVisibility(View.GONE);
				refreshBtn.setVisibility(View.VISIBLE);
				Toast.makeText(EmailActivity.this, "加载数据异常！请重试", Toast.LENGTH_SHORT).show();
			}else if(result.equals("no_email")){
				textview.setVisibility(View.GONE);
				probar.setVisibility(View.GONE);
				refreshBtn.setVisibility(View.GONE);
				Toast.makeText(EmailActivity.this, "暂无邮件！", Toast.LENGTH_SHORT).show();
			}else{
				textview.setVisibility(View.GONE);
				probar.setVisibility(View.GONE);
				refreshBtn.setVisibility(View.VISIBLE);
				Toast.makeText(EmailActivity.this, "网络连接异常！", Toast.LENGTH_SHORT).show();
			}
			// Both refresh indicators are reset whatever the result was.
			mPullListView.onPullDownRefreshComplete();
			mPullListView.onPullUpRefreshComplete();
		}
	}				
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// The popup buttons also use this listener. write_mail and more_mail can only arrive after
		// this case has created menuWindow, which they then dismiss.
		case R.id.toMailData:
         LayoutInflater inflater = EmailActivity.this.getLayoutInflater();    
         View layout = inflater.inflate(R.layout.popupwindow_row,     
                 null);
         
         Button writeEmail = (Button) layout.findViewById(R.id.write_mail);
         Button moreEmail = (Button) layout.findViewById(R.id.more_mail);
         writeEmail.setOnClickListener(this);
         moreEmail.setOnClickListener(this);
         
        // For example, 120 dp at density 1.5 gives 180 px.
        final int popupWidth = Dp2Px(EmailActivity.this,120);
         // 创建PopupWindow对象     
         menuWindow = new PopupWindow(layout,popupWidth,ViewGroup.LayoutParams.WRAP_CONTENT);    
         // 设置此参数获得焦点，否则无法点击     
         menuWindow.setFocusable(true);    
         //设置点击窗口外边窗口消失     
         menuWindow.setOutsideTouchable(true);    
         //更新popupwindow的状态
         menuWindow.update();
         // 需要设置一下此参数，点击外边可消失    
         menuWindow.setBackgroundDrawable(new BitmapDrawable());    
         //设置popupwindow出现的位置    
         menuWindow.showAsDropDown(v, 0, 15);
         break;
         
		case R.id.write_mail:
				 Intent intenta = new Intent();
				 intenta.setClass(EmailActivity.this,EmailDataBaseActivity.class);
				 // These are relative paths. EmailDataBaseActivity prefixes the server base and
				 // the mail path, and it picks its title by an exact match against
				 // "/mobileMemo?openForm".
				 intenta.putExtra("url", "/mobileMemo?openForm");
                 startActivity(intenta);
                 menuWindow.dismiss();
				break;
				
		case R.id.more_mail:
				 Intent intentb = new Intent();
				 intentb.setClass(EmailActivity.this,EmailDataBaseActivity.class);            
				 // Requests the mobile inbox view from entry 1 with 20 entries.
				 String urlstr = "/$$MobileMore?openform&viewname=($MobileInbox)&start=1&count=20";
				 intentb.putExtra("url", urlstr);
                 startActivity(intentb);
                 menuWindow.dismiss();
				break;
			default:
				break;
		}		
	}
	public int Dp2Px(Context context,float dp){
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at density 1.33 gives 13.3
		// + 0.5 = 13.8, cast to 13.
		return (int) (dp*scale+0.5f);
	}
	public int Px2Dp(Context context,float px){
		final float scale = context.getResources().getDisplayMetrics().density;
		// Uses the same rounding in reverse: 45 px at density 2 gives 22.5 + 0.5 = 23.
		return (int) (px/scale + 0.5f);
	}
	private void registRece() {
		receiver = new EmailUpdateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.updatesize.action");
		registerReceiver(receiver, filter);
	}
	@Override
	protected void onDestroy() {
		unRegistRece();
		super.onDestroy();
	}
	private void unRegistRece() {
		// receiver is null only if onCreate never reached registRece.
		if (receiver != null){
			unregisterReceiver(receiver);
		}
	}

	public class EmailUpdateReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Each broadcast of this action starts a full reload of the list.
			if (action != null && action.equals("com.updatesize.action")){
					mIsStart = true;
					mTask = new MyTask();
					mTask.execute();
			}
		}
	}
}
