/*
 * Shows a splash background, then fetches the user's profile on a worker thread. When the reply is
 * long enough, it copies chosen fields into the "softinfo" preferences and opens TabHostActivity
 * two seconds later. The background is either a bundled drawable or an image file at a path from
 * Utils.getSaveImgDir, loaded with Universal Image Loader. getUserInfo runs inside
 * GetUserInfoAsyncTask.doInBackground, so every toast it needs goes as a Message to the handler
 * field. That handler was created on the main thread with the activity. The profile is a
 * positional list; each index is read only after a size check shows the list can hold it.
 */
package com.talmelia.mobileoa.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.talmelia.mobileoa.R;
import com.talmelia.mobileoa.baseactivity.BaseActivity;
import com.talmelia.mobileoa.utils.HttpAPI;
import com.talmelia.mobileoa.utils.OurApplication;
import com.talmelia.mobileoa.utils.Utils;

import java.util.List;

public class LoginSplashActivity extends BaseActivity
{
	//xml变量
	private ImageView login_sp_bg;
	
	/**
	 * Obtained in onCreate before the task starts; getUserInfo uses it from the worker thread.
	 */
	private HttpAPI httpapi;
	
	/**
	 * Starts as "1"; getUserInfo sets it from index 20 when the list has at least 21 entries,
	 * resets it to "1" otherwise, and stores it under "showFlag".
	 */
	private String showFlag="1";
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_splash_acivity);
		login_sp_bg=(ImageView) findViewById(R.id.login_sp_bg);
		
		httpapi=HttpAPI.getInstance(this);
		// 启动背景图
		if("ZhaoShang".equalsIgnoreCase(OurApplication.appName))
		{
			login_sp_bg.setBackgroundResource(R.drawable.login_title);
		}
		else
		{
			// An empty res[0] means no saved splash image, so the bundled logo_anim drawable is
			// used instead.
			String[] res=Utils.getSaveImgDir(this);
			if(!TextUtils.isEmpty(res[0]))
			{
				
				// Both the loading and failure placeholders are logo_empty, and memory and disk
				// caching are off, so the file is decoded again on every launch.
				DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.logo_empty)
					.showImageOnFail(R.drawable.logo_empty) // resource or drawable
					.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
					.cacheInMemory(false).cacheOnDisc(false).build();
				ImageLoader.getInstance().displayImage("file://"+res[0], login_sp_bg, options);
			}
			else{
				login_sp_bg.setBackgroundResource(R.drawable.logo_anim);
			}
			
		}
		
		// 获取用户信息
		new GetUserInfoAsyncTask().execute("");
	}
	//获取用户信息
	private void getUserInfo()
	{
		// Runs on the AsyncTask thread. If this returns null, every branch below is skipped, so no
		// toast appears and no navigation happens.
		List userinfo=httpapi.getUserInfo();
		
		// 服务端返回错误信息时提示并结束
		if(userinfo!=null&&userinfo.size()>0)
		{
			String errortip=(String) userinfo.get(0);
			// For example, "ERROR_xyz" splits into two parts and shows "xyz" with code 3.
			// "ERROR_x_y" splits into three parts and shows the generic retry message with code 2.
			if(errortip.startsWith("ERROR_"))
			{
				String[] tip=errortip.split("_");
				if(tip.length==2)
				{
					Message msg=new Message();
					msg.what=3;
					msg.obj=tip[1];
					handler.sendMessage(msg);
				}
				else{
					Message msg=new Message();
					msg.what=2;
					msg.obj="获取用户信息失败,请稍候重试";
					handler.sendMessage(msg);
				}
				// Returning here keeps an error reply from writing any preference.
				return;
			}
		}
		
		// 判断用户权限是否生效
		if(userinfo!=null&&userinfo.size()>=21){
			showFlag=(String) userinfo.get(20);
		}else{
			showFlag="1";
		}
		
		// 判断有无Mail权限
		if(userinfo!=null&&userinfo.size()>=7){
			// A list of 7 or more entries sets mailShowFlag to whether index 6 contains "mail".
			SharedPreferences preferences = getSharedPreferences("softinfo",  MODE_PRIVATE);
			SharedPreferences.Editor edit = preferences.edit();
			String tmpString=(String) userinfo.get(6);
			if(tmpString.contains("mail")){
				edit.putBoolean("mailShowFlag", true);
				edit.commit();
			}else{
				edit.putBoolean("mailShowFlag", false);
				edit.commit();
			}
		}
		// 获取Email的真实地址
		if(userinfo!=null&&userinfo.size()>=15){
			SharedPreferences preferences = getSharedPreferences("softinfo", MODE_PRIVATE);
			SharedPreferences.Editor edit = preferences.edit();
			// Index 14 is stored under "emai_url"; OpenWindowActivity reads that key as the base
			// for "email" pages.
			String tmpString=(String) userinfo.get(14);
			edit.putString("emai_url", tmpString);
			edit.commit();
		}
		
		if(userinfo!=null){
			// More than 8 entries are needed because index 8 is read below; a shorter, non-empty
			// list takes the error branch.
			if(userinfo.size()>8){
				
				//用户信息
				String dept=(String) userinfo.get(2);
				String userdept=(String) userinfo.get(4);
				String preaddress=(String)userinfo.get(8);
				Log.e("hw","address:"+preaddress);
				String userinfoflag="true";
				SharedPreferences preferences = getSharedPreferences("softinfo", MODE_PRIVATE);
				SharedPreferences.Editor edit = preferences.edit();
				edit.putString("userdept", userdept);
				// The regex "\\\\" matches one backslash, so "A\B\C" stores "A" as userdeptTmp.
				// Without a backslash, any earlier userdeptTmp stays as it was.
				if(!TextUtils.isEmpty(userdept)&&userdept.indexOf("\\")!=-1){
					String[] userdepttmp=userdept.split("\\\\");
					edit.putString("userdeptTmp", userdepttmp[0]);
				}
				edit.putString("emailpath", dept);
				edit.putString("userinfoflag", userinfoflag);
				edit.putString("preaddress", preaddress);
				edit.putString("showFlag", showFlag);

				edit.commit();

				Message msg=new Message();
				msg.what=1;
				msg.obj="登录成功";
				handler.sendMessage(msg);
				// Reuses the same editor after the first commit, so a second commit is needed for
				// updatecycle.
				if(userinfo.size()>14){
					String updatecycle=(String) userinfo.get(13);
					edit.putString("updatecycle", updatecycle);
					edit.commit();
				}
				// The Runnable runs on the main thread after 2000 ms. finish() removes the splash
				// from the back stack.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent=new Intent(LoginSplashActivity.this,TabHostActivity.class);
						startActivity(intent);
						finish();
					}
				},2000);
			
			}else if(!userinfo.isEmpty()){
				// A prefixed error returned earlier, so here "ERROR_" can only appear mid-string.
				// "x ERROR_bad" shows "bad"; text without it is shown whole.
				String errorstr=(String) userinfo.get(0);
				String	errortoast=errorstr.contains("ERROR_")?errorstr.substring(errorstr.indexOf("ERROR_")+6):errorstr;
				Message msg=new Message();
				msg.what=3;
				msg.obj=errortoast;
				handler.sendMessage(msg);
			}
			
		}
	}
	/**
	 * All three codes show msg.obj as a short toast; the code only records which path sent it.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				Toast.makeText(LoginSplashActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(LoginSplashActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(LoginSplashActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	/**
     * 获取用户信息的异步多线程
     */
    class GetUserInfoAsyncTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            getUserInfo();
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            super.onPostExecute(params);
        }

    }
	
}
