package com.talmelia.mobileoa.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talmelia.mobileoa.R;
import com.talmelia.mobileoa.adapter.TodoDataAdapter;
import com.talmelia.mobileoa.baseactivity.BaseActivity;
import com.talmelia.mobileoa.pullrefresh.PullToRefreshBase;
import com.talmelia.mobileoa.pullrefresh.PullToRefreshListView;
import com.talmelia.mobileoa.service.StringUtils;
import com.talmelia.mobileoa.utils.CommonUtil;
import com.talmelia.mobileoa.utils.HttpAPI;
import com.talmelia.mobileoa.utils.OurApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ToDoActivity extends BaseActivity implements View.OnClickListener,RadioGroup.OnCheckedChangeListener{
	private TextView texttitle;
	private ListView todolist;
	private RadioGroup radioGroup;
	private RadioButton radiotodo;
	/**
	 * Raw server responses: element 0 may carry an "ERROR_" marker, rows start at index 2, and a
	 * size of 2 means no rows.
	 */
	private List data_todo;
	private List data_did;
	/**
	 * Reassigned for every parsed row, by both refreshMyTask and loadmoreThread, off the main
	 * thread.
	 */
	private HashMap<String, String> map;
	/**
	 * Replaced by each full done load in doInBackground and appended to by myHandler;
	 * listadapter_done wraps the current instance.
	 */
	private ArrayList<HashMap<String, String>> listItem_done;
	/**
	 * Time of the last automatic to-do refresh, read from preferences; onDestroy writes 0 so the
	 * next onCreate refreshes.
	 */
	private Long toDoUpateTime=0L;
	
	private SharedPreferences sp;
	private SharedPreferences.Editor edit;
	private ImageButton refreshbutton;
	private TextView textview;
	private ProgressBar progressBar;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private PullToRefreshListView mPullListView;
	private TodoDataAdapter listadapter_todo;
	private TodoDataAdapter listadapter_done;
	private HttpAPI httpapi;
	/**
	 * Only the latest task is kept here; a new trigger does not cancel earlier tasks, so several
	 * may run at once.
	 */
	private refreshMyTask refreshTask;
	private ToUpdateReceiver receiver;
	/**
	 * Start index of the next done page: a full done load asks for 1 and resets this to 21, and
	 * each successful page adds 20, so pages start at 21, 41, 61 and so on.
	 */
	private int startcount=21;
	
	public static final int MSG_SUCCESS = 1;
	public static final int MSG_FAILURE = 0;
	/**
	 * Created with the activity on the main thread, so messages from loadmoreThread are handled
	 * there and may touch views.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				// msg.obj is the list loadmoreThread built; appending and notifying shows the new
				// rows under the old ones.
				listItem_done.addAll((List<HashMap<String, String>>) msg.obj);
				listadapter_done.notifyDataSetChanged();	
				// Advanced only on success, so a failed page is asked for again from the same
				// start.
				startcount=startcount+20;
				Log.v("hw", "已办数量起始数："+startcount);
				
				// Both cases end the pull-up footer, or it would stay in its loading state.
				mPullListView.onPullUpRefreshComplete();
				break;
			case MSG_FAILURE:
				Toast.makeText(ToDoActivity.this, "加载失败", Toast.LENGTH_LONG).show();
			    mPullListView.onPullUpRefreshComplete();
				break;
					}
			};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.v("hw", "待办  页面  oncreate");
		
		setContentView(R.layout.activity_todo);
		// Paired with unRegistRece in onDestroy.
		registRece();
		
		
		mPullListView = (PullToRefreshListView) findViewById(R.id.pull_down_view_todo);		
		// The to-do tab starts checked and is not paged, so pull-up and scroll loading stay off
		// until the done list has rows.
		mPullListView.setPullLoadEnabled(false);
		mPullListView.setScrollLoadEnabled(false);
		
		radioGroup = (RadioGroup) this.findViewById(R.id.seg_radio);
		// Checked before the listener is set, so onCheckedChanged does not run for the initial
		// state.
		radioGroup.check(R.id.todo_thing);
		// refreshMyTask reads this button in onPreExecute to decide which list to load.
		radiotodo = (RadioButton) findViewById(R.id.todo_thing);//待办按钮	
		radioGroup.setOnCheckedChangeListener(this);
		
		httpapi=HttpAPI.getInstance(this);
		Log.v("hw", "start11111111111111111111111");
		
		CommonUtil.getversion();
		sp=this.getSharedPreferences("softinfo",
				Context.MODE_PRIVATE);
	    edit=sp.edit();
	    // Not committed here; it is written by the commit below or by the one in onPause.
	    edit.putInt("currentTab", 1);
	    toDoUpateTime=sp.getLong("toDoUpateTime", 0);//判断是否该刷新待办
	    refreshbutton=(ImageButton) findViewById(R.id.refreshbtn_todo);
	    textview=(TextView) findViewById(R.id.textview_todo);
	    progressBar=(ProgressBar) findViewById(R.id.progreessBar_todo);
		texttitle=(TextView) findViewById(R.id.todo_text);
		todolist = mPullListView.getRefreshableView();//待办列表
		
		
		// 10 * 60 * 1000 = 600000 ms; a stored stamp of 0 always passes. The stamp is saved when
		// the task starts, whether or not it then succeeds.
		if(System.currentTimeMillis() - toDoUpateTime > 10 * 60 * 1000){
			Log.e("TEST", "刷新代办");
			refreshTask=new refreshMyTask();
			refreshTask.execute();
			edit.putLong("toDoUpateTime", System.currentTimeMillis());
 			edit.commit();
		}
		
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				refreshTask=new refreshMyTask();
				refreshTask.execute();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {

				// Runs on a plain thread; its rows come back through myHandler, not through
				// refreshMyTask.
				new loadmoreThread().start();
			}

			
		});
		
		// Set once to the current time here; nothing else shown updates this label.
		setLastUpdateTime();
		loadTodo();
		
		
		final Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		
		Log.v("hw", "start");
		
		refreshbutton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Shows the loading text and bar; on success hidepro hides them together with the
				// button itself.
				textview.setVisibility(View.VISIBLE);
		        progressBar.setVisibility(View.VISIBLE);
				refreshbutton.startAnimation(operatingAnim);
				refreshTask=new refreshMyTask();
				refreshTask.execute();
			}
		});
		
	}
	
	@Override
	protected void onPause() {
	super.onPause();
	// Records tab index 1 as current whenever this screen pauses.
	edit.putInt("currentTab", 1);
 	edit.commit();
	}

	private String formatDateTime(long time) {
		// A time of 0 gives an empty label; any other value is formatted as month-day and 24-hour
		// time.
		if (0 == time) {
			return "";
		}

		return mDateFormat.format(new Date(time));
	}

	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	
	//待办列表的监听事件
		public void loadTodo(){
			try{
		    // Only installs the click handler; it works with whichever adapter is on the list at
		    // click time.
		    todolist.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		    	 	@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
		    	 		
		    	 		// Each row is a map built by refreshMyTask or loadmoreThread; "Itemurl"
		    	 		// holds field 6 of the server row.
		    	 		HashMap<String, String> data= (HashMap<String, String>) todolist.getItemAtPosition(position);
		    	 		
		    	 		String url=data.get("Itemurl");
		    	 		
		    	 		Intent openWelcomeActivityIntent=new Intent(ToDoActivity.this,OpenWindowActivity.class);
		    	 		// The key is spelled "shwoType"; OpenWindowActivity has to read the same
		    	 		// spelling.
		    	 		openWelcomeActivityIntent.putExtra("shwoType", "todo");
				    	openWelcomeActivityIntent.putExtra("url", url);
				    	// The detail screen ends with result code 1 to make onActivityResult
				    	// reload the list.
				    	startActivityForResult(openWelcomeActivityIntent,1);
		    	 	   
		    	 	}														
		    });
			}catch(Exception e){Log.v("hw", "异常"+e);}
		}
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
			// Switches on resultCode, not requestCode, so any screen started for a result that
			// returns 1 triggers a reload.
			switch (resultCode) {
			case 1:
				Log.v("hw", "收到回传");
				refreshTask=new refreshMyTask();
				refreshTask.execute();
				break;
			}
		}
		

		/**
		 * Static, so shared by all instances; the Timer clears it from a background thread 2000 ms
		 * after the first press.
		 */
		private static Boolean isExit = false;
		
		 
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
		       boolean isover = false;
		        // Only the back key's down event is consumed; every other event is passed on.
		        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
		                && event.getAction() == KeyEvent.ACTION_DOWN) {
		            exitBy2Click(); 
		            isover = true;
		        }
		        return isover || super.dispatchKeyEvent(event);
		    } 
		
		private void exitBy2Click() {
		        
		        // First back press sets the flag and shows a toast; a second press before the
		        // timer fires calls exit().
		        if (!isExit) {
		            isExit = true; 
		            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
		            Timer tExit = new Timer();
		            tExit.schedule(new TimerTask() {
		                @Override
		                public void run() {
		                    isExit = false; 
		                }
		            }, 2000);  

		        } else {
		        	
		        	exit();
		        }
		    }
		
		//获得手机网络类型
		public static final int NETTYPE_WIFI = 0x02;               //wifi
		public static final int NETTYPE_CMWAP = 0x03;            //cmwap
		public static final int NETTYPE_CMNET = 0x04;              //cmnet

		/**
		 * Returns 4 for mobile whose extra info is "cmnet" in any case or empty, 3 for mobile with
		 * other extra info, 2 for wifi.
		 */
		public int getNetworkType() {
			int netType = 0;
			ConnectivityManager connManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
			
			// This returns 0 when there is no active network and for any type other than mobile or
			// wifi.
			if (networkInfo == null) {
				return netType;
			}
		     
		    int nType = networkInfo.getType();
		    if (nType == ConnectivityManager.TYPE_MOBILE) {
		       String extraInfo = networkInfo.getExtraInfo();
		       if(!StringUtils.isEmpty(extraInfo)){
		       if (extraInfo.toLowerCase().equals("cmnet")) {
		         netType = NETTYPE_CMNET;
		    } else {
		       netType = NETTYPE_CMWAP;
		    }
		    }else{
		       netType = NETTYPE_CMNET;
		    }
		  } else if (nType == ConnectivityManager.TYPE_WIFI) {
		   netType = NETTYPE_WIFI;
		  }
		  return netType ;
		 } 
		

		
		//隐藏所有
		private void hidepro(){
			// Used after a successful load, so the refresh button is hidden as well as the
			// progress views.
			refreshbutton.setVisibility(View.GONE);
			textview.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		}
		
		//显示刷新
		private void showbtn(){
			// Used after a failed load, leaving only the refresh button to retry.
			textview.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			refreshbutton.setVisibility(View.VISIBLE);
		}
			
		// 已办字体事件监听
		public void didthing() {
			mPullListView.setPullLoadEnabled(true);
			Toast.makeText(this, "did", Toast.LENGTH_LONG).show();

		}
		
		public void onClick(View v) {
			
			didthing();
		}
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.todo_thing:
				// The to-do list is never paged, so both load modes are switched off.
				mPullListView.setPullLoadEnabled(false);
				mPullListView.setScrollLoadEnabled(false);
				texttitle.setText(getResources().getString(R.string.todo_title_todo));
				todolist.setAdapter(listadapter_todo);
				break;
			case R.id.did_thing:
				texttitle.setText(getResources().getString(R.string.todo_title_did));
				// The first switch to the done tab has no adapter yet; the tab is already checked,
				// so the new task loads the done list, and the list shows no adapter until it
				// finishes.
				if(listadapter_done==null){
					progressBar.setVisibility(View.VISIBLE);
					refreshTask=new refreshMyTask();
					refreshTask.execute();
				}
				todolist.setAdapter(listadapter_done);
				// Pull-up loading stays off here; done pages come only through scroll loading.
				mPullListView.setPullLoadEnabled(false);
				// As after the done list's load: scroll loading is on when it holds more than 15 rows.
				if(listadapter_done!=null&&listadapter_done.getCount()>15){
					mPullListView.setScrollLoadEnabled(true);
				}
				break;
			}
		}
		
		//刷新和加载数据task
		private class refreshMyTask extends AsyncTask<String, Integer, String> {
			// 本次加载的是待办还是已办，以开始时选中的为准
			private boolean todo;
			/**
			 * Built fresh per task and handed to a new adapter in onPostExecute.
			 */
			private ArrayList<HashMap<String, String>> listItem_todo;

			@Override
			protected void onPreExecute() {
				Log.i("hw", "onPreExecute() called");
				// Read on the main thread once, so switching tabs during the load does not change
				// which list this task fills.
				todo = radiotodo.isChecked();
			}

			@Override
			protected String doInBackground(String... params) {
			/*============
			   获取代办数据
			============*/
			
			int nettype = getNetworkType();
			Log.v("hw", "网络状态        ："+nettype+"refresh   task");

			
			// "no_net" falls to the last else branch of onPostExecute, which shows the network
			// toast.
			if(nettype==0){
					return "no_net";
			}
			
			if(todo){
			listItem_todo = new ArrayList<HashMap<String, String>>();
			
				try {
					data_todo=httpapi.getTodoList();
					if(data_todo!=null&&data_todo.size()>0){
				        // Element 0 is taken as a String. For example "ERROR_timeout" splits into
				        // two parts and shows "timeout"; any other part count shows the generic
				        // message.
				        String errortip = (String) data_todo.get(0);
				        if (errortip.startsWith("ERROR_")) {
				            final String[] tip = errortip.split("_");
				            // Toast 只能在主线程显示
				            runOnUiThread(new Runnable() {
				                public void run() {
				            if (tip.length == 2) {
				                Toast.makeText(ToDoActivity.this, tip[1], Toast.LENGTH_LONG).show();
				            } else {
				                Toast.makeText(ToDoActivity.this, "获取代办信息失败,请稍候重试", Toast.LENGTH_LONG).show();
				            }
				                }
				            });
				            // Returned as "finish", so onPostExecute installs the still-empty list
				            // and sets the badge to "0" and hides it.
				            return "finish";//错误直接退出
				        }
					}
					// Size 2 is the header only, with no rows.
					if (data_todo.size()==2) {
						  return "no_todo";
						}
					
					// Row fields by index: 0 time, 1 and 5 the two steps, 3 sender, 4 title, 6
					// url; a row with fewer than 7 fields makes the whole load return "error".
					for (int i=2;i<data_todo.size();i++) {
						String[] str=((String) data_todo.get(i)).split("§");

						if(str.length<7){
							throw new Exception();
						}
						map = new HashMap<String, String>();
						map.put("ItemTitle", str[4]);
						map.put("ItemTime", str[0]);
						map.put("Itemfrom", "发送人:"+str[3]+" 流程:"+str[1]+"->"+str[5]);
						map.put("Itemurl", str[6]);
						listItem_todo.add(map);
						} 
						
					String todourl=((String) data_todo.get(2)).split("§")[6];
					SharedPreferences preferences = getSharedPreferences("softinfo",Context.MODE_PRIVATE);                            
					SharedPreferences.Editor edit = preferences.edit();
					edit.putString("todourl", todourl);
					edit.commit();
					
					Thread.sleep(100);
				} catch (Exception e) {	
					Log.v("hw","     loaddata exception   " + e);
					return "error";
				} 
				
				return "finish";		
			 }else
			 {
				
				 listItem_done = new ArrayList<HashMap<String, String>>();
			 
				try {
					// A full done load always starts from item 1; later pages come from
					// loadmoreThread.
					data_did=httpapi.getDidList(1);
					
					
					if(data_did==null||data_did.size()==2){
						return "no_todo";
					}
					
					
					  Log.v("hw", "aa "+data_did.size()+"数目");
					
					 // Same row layout as the to-do list, without the sender.
					 for (int i=2;i<data_did.size();i++) {
				
						String[] str=((String) data_did.get(i)).split("§");
						if(str.length<7){
							// Thrown as InterruptedException because that is the only exception
							// caught below, which turns it into "error".
							throw new InterruptedException();
						}
						map = new HashMap<String, String>();
						map.put("ItemTitle", str[4]);
						map.put("ItemTime", str[0]);
						map.put("Itemfrom", "流程:"+str[1]+"->"+str[5]);
						map.put("Itemurl", str[6]);
						listItem_done.add(map);
						} 
						
				} catch (InterruptedException e) {	
					e.printStackTrace();
					return "error";
				}
				
			
			}
			
			return "finish";
			}
			
			@Override
			protected void onProgressUpdate(Integer... progresses) {
			}

			@Override
			protected void onPostExecute(String result) {
				Log.i("hw", "onPostExecute(Result result) called");
				
				
				// The result goes to the list this task loaded; each list is shown only while its
				// tab is still checked.
				if (todo) {
					// Results are matched by string: "finish", "error", "no_todo", anything else
					// (such as "no_net") as a network failure.
					if(result.equals("finish")){
						hidepro();
						listadapter_todo = new TodoDataAdapter(ToDoActivity.this, listItem_todo);
						// The adapter is kept either way, but only put on the list if the to-do
						// tab is still checked.
						if (radiotodo.isChecked()) todolist.setAdapter(listadapter_todo);
						// The badge shows the row count and is hidden when it is 0.
						String newBadgeStr = String.valueOf(listItem_todo.size());
						
						if(TabHostActivity.todobadge != null){
							 TabHostActivity.todobadge.setText(newBadgeStr);
							 if(listItem_todo.isEmpty()){
								 TabHostActivity.todobadge.hide();
							 }else{
								 TabHostActivity.todobadge.show();
							 }
						    }
						
					}else if(result.equals("error")){
						
						showbtn();
						Toast.makeText(ToDoActivity.this, "加载数据异常！请重试", Toast.LENGTH_SHORT).show();
					
					}else if(result.equals("no_todo")){ 
						
						hidepro();
						listadapter_todo = new TodoDataAdapter(ToDoActivity.this, listItem_todo);
						if (radiotodo.isChecked()) todolist.setAdapter(listadapter_todo);
						
						Toast.makeText(ToDoActivity.this, "暂无待办！", Toast.LENGTH_SHORT).show();
						if(TabHostActivity.todobadge != null){
							 TabHostActivity.todobadge.hide();
						    }
					}else{
						showbtn();
						Toast.makeText(ToDoActivity.this, "网络连接异常！", Toast.LENGTH_SHORT).show();
					}
					
				// Ends the pull-down header for every outcome.
				mPullListView.onPullDownRefreshComplete();	
					
			 } else {
				if(result.equals("finish")){
					hidepro();
					// Reset so the first page after this reload starts right after the fresh first
					// page.
					startcount=21;
					listadapter_done= new TodoDataAdapter(ToDoActivity.this, listItem_done);
					// More than 15 rows turns on scroll loading, only while the done tab is shown.
					if(listItem_done.size()>15 && !radiotodo.isChecked()){
						mPullListView.setScrollLoadEnabled(true);	
					}
					if (!radiotodo.isChecked()) todolist.setAdapter(listadapter_done);
					
				}else if(result.equals("error")){
					
					showbtn();
					Toast.makeText(ToDoActivity.this, "加载数据异常！", Toast.LENGTH_SHORT).show();
				
				}else if(result.equals("no_todo")){ 
					
					hidepro();
					listadapter_done = new TodoDataAdapter(ToDoActivity.this, listItem_done);
					if (!radiotodo.isChecked()) todolist.setAdapter(listadapter_done);
					
					Toast.makeText(ToDoActivity.this, "暂无已办！", Toast.LENGTH_SHORT).show();
				}else{
					showbtn();
					Toast.makeText(ToDoActivity.this, "网络连接异常！", Toast.LENGTH_SHORT).show();
				}
				
					
			    // Ends the pull-down header for every outcome of a done load.
			    mPullListView.onPullDownRefreshComplete();	

				}
				
			}
		}

		@Override
		protected void onDestroy() {
			// Resetting the stamp to 0 makes the next onCreate pass the ten-minute check.
			edit.putLong("toDoUpateTime", 0);
			edit.commit();
			
			unRegistRece();
			super.onDestroy();
		}

		@Override
		protected void onResume() {
			int flag=OurApplication.toDoFlag;
			// A flag of 1 in OurApplication asks for one reload on resume; it is cleared so later
			// resumes do not repeat it.
			if(1==flag){
				refreshTask = new refreshMyTask();
				refreshTask.execute();
				OurApplication.toDoFlag = 0;
			}
			super.onResume();
		}
		
		private void registRece(){
			receiver = new ToUpdateReceiver();
			IntentFilter filter = new IntentFilter();
			// Must match the action string checked in onReceive.
			filter.addAction("com.updatesize.action");
			registerReceiver(receiver, filter);
		}
		
		private void unRegistRece(){
			if(receiver!=null){
				unregisterReceiver(receiver);
			}
		}
		
		public class ToUpdateReceiver extends BroadcastReceiver{

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// The null check guards broadcasts without an action before the string comparison.
				if(action!=null&&action.equals("com.updatesize.action")){
					refreshTask = new refreshMyTask();
					refreshTask.execute();
				}

			}

		}
		
		/**
		 * This runs off the main thread; the page's rows are appended to listItem_done on the main
		 * thread by myHandler. Any exception, including a row with fewer than 7 fields, is reported
		 * as MSG_FAILURE.
		 */
		class loadmoreThread extends Thread {
	        public void run() {
	            // Rows go into a local list, so listItem_done is only changed by myHandler on the
	            // main thread.
	            List<HashMap<String, String>> more = new ArrayList<HashMap<String, String>>();
	            try {
	                // startcount is read from this thread while myHandler updates it on the main
	                // thread.
	                List moredata = httpapi.getDidList(startcount);
	                for (int i = 2; i < moredata.size(); i++) {
	                    String[] str = ((String) moredata.get(i)).split("§");
	                    map = new HashMap<String, String>();
	                    map.put("ItemTitle", str[4]);
	                    map.put("ItemTime", str[0]);
	                    map.put("Itemfrom", "流程:"+str[1]+"->"+str[5]);
	                    map.put("Itemurl", str[6]);
	                    more.add(map);
	                }
	            } catch (Exception e) {
	                myHandler.sendEmptyMessage(MSG_FAILURE);
	                return;
	            }
	            // Passes the rows as msg.obj for the MSG_SUCCESS case.
	            myHandler.obtainMessage(MSG_SUCCESS, more).sendToTarget();
	        }
	    }
		
}
