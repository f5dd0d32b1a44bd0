/*
 * Opens a mail page from the server in the web view of BaseWebActivity, titled "写邮件" for the
 * compose path and "更多邮件" for anything else. The caller passes a relative path in the "url" extra.
 * onCreate joins the server base URL, the stored "emailpath" and that path, appends
 * "&OpenMode=app" and loads the result. initData builds the custom action bar: onCreate fills its
 * title view, and its button finishes the activity.
 */
package com.talmelia.mobileoa.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talmelia.mobileoa.R;
import com.talmelia.mobileoa.baseactivity.BaseWebActivity;

@SuppressLint("SetJavaScriptEnabled") 
public class EmailDataBaseActivity extends BaseWebActivity {
	
	private TextView text;
	private ImageButton button;
	private String url;
	
	   @Override
	   protected void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      // text is assigned in initData, so it must already be set when super.onCreate returns.
	      // The "url" extra must be present, because equals is called on it.
	      url = getIntent().getStringExtra("url");
	      if(url.equals("/mobileMemo?openForm")){
	    	  text.setText("写邮件");
	      }else{
		      text.setText("更多邮件");   
	      }
	      SharedPreferences preferences = getSharedPreferences("softinfo",  MODE_PRIVATE);
		  String userMailpath = preferences.getString("emailpath", "");
		  // "emai_url" wins when it is stored, falling back to "user.url". If the stored
		  // "emai_url" is empty, the check below reads "user.url" from mPreferences instead. For
		  // example, base "B", emailpath "P" and extra "/mobileMemo?openForm" give
		  // "B/P/mobileMemo?openForm&OpenMode=app".
		  String mailBaseUrl = preferences.getString("emai_url", preferences.getString("user.url", ""));
		  Log.e("hw", "usermailpath："+userMailpath);
		  if(TextUtils.isEmpty(mailBaseUrl)){ 
				mailBaseUrl = mPreferences.getString("user.url", "");	        	
	        }
		  String logurl = mailBaseUrl+"/"+ userMailpath + url +"&OpenMode=app";
	      Log.i("hw","地址："+logurl);
	      mWebView.loadUrl(logurl);
	      mPullWebView.setPullRefreshEnabled(false);
	      super.initWebViewClient(this, TestBaseActivity.class);
	   }

	@Override
	protected void initData() {	
		getActionBar().setDisplayShowHomeEnabled(false);
	    getActionBar().setDisplayShowTitleEnabled(false);
	    getActionBar().setDisplayShowCustomEnabled(true);   
	    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View mTitleView = inflater.inflate(R.layout.custom_actionbar_web, null);
	    getActionBar().setCustomView(mTitleView,new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
	    text = (TextView) mTitleView.findViewById(R.id.text);
	    button = (ImageButton) mTitleView.findViewById(R.id.button);
	    button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});	
	}

	@Override
	protected void doCanRefreshEnable(boolean canRefresh) {		
	}
	@Override
	protected void initWebViewClient(Activity mActivity, Class<?> targetActClass){
		// Always passes this activity in place of the one given, keeping only the target class.
		super.initWebViewClient(this, targetActClass); 	
	}		
}
