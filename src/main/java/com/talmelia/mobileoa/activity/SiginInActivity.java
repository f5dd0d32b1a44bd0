/*
 * A check-in screen that uses the Baidu location SDK to get coordinates and a street address and
 * shows the address. On the check-in button, it posts "gps" and "Address" to the server's sign-in
 * form with the stored session cookie. isFirstLoc separates a plain locate, which only toasts,
 * from a check-in, which uploads on the next good fix. Each handled result stops the client and
 * shows the relocate button. postData runs inside the listener callback and dismisses the progress
 * dialog the check-in button opened.
 */
package com.talmelia.mobileoa.activity;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.talmelia.mobileoa.R;
import com.talmelia.mobileoa.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class SiginInActivity extends SwipeBackActivity
{
    /**
     * Created in onCreate with the application context, restarted by both buttons, and stopped in
     * onStop.
     */
    public LocationClient mLocationClient = null;
    public BDLocationListener myListener = new MyLocationListener();
    private TextView text;
    private Button button;
    private Button reloc;
    /**
     * Holds "longitude,latitude", e.g. "116.40,39.91", from the last good fix.
     */
    private String lonLat;
    private SharedPreferences sp;

    private String address;
    /**
     * A new dialog on each check-in press; postData or the failed-location path dismisses it.
     */
    private ProgressDialog pd;
    private SwipeBackLayout layout;

    private LocationClientOption.LocationMode tempMode = LocationClientOption.LocationMode.Hight_Accuracy;
    private String tempcoor = "bd09ll";
    /**
     * True means the next fix is only reported. False means the next good fix is uploaded. It
     * returns to true after any upload attempt or failed check-in fix.
     */
    boolean isFirstLoc = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_in);
        CommonUtil.getversion();//定位回调在主线程中上传签到
        sp = getSharedPreferences("softinfo", MODE_PRIVATE);
        //定位

        mLocationClient = new LocationClient(getApplicationContext());
        mLocationClient.registerLocationListener(myListener);

        //按钮
        button = (Button) findViewById(R.id.button_checkin);
        reloc = (Button) findViewById(R.id.button_reloc);
        //显示
        text = (TextView) findViewById(R.id.textView);

        layout = getSwipeBackLayout();

        //初始化定位
        InitLocation();

        initData();

        reloc.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Leaves isFirstLoc unchanged, so this is a plain locate unless a check-in is
                // already pending.
                text.setText(SiginInActivity.this.getResources().getString(R.string.hold));
                mLocationClient.start();
            }
        });

        button.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Must be cleared before start() so the listener uploads on the coming fix.
                isFirstLoc = false;
                // 获取位置
                mLocationClient.start();

                pd = new ProgressDialog(SiginInActivity.this);

                // Back can cancel the dialog, but a touch outside it cannot.
                pd.setCancelable(true);
                pd.setCanceledOnTouchOutside(false);
                pd.setTitle("提示");
                pd.setMessage("正在签到，请稍候...");
                pd.show();
            }
        });
    }

    /**
     * 上传签到信息
     */
    private void postData()
    {
        String preurl = sp.getString("user.url", "");
        final String destUrl = preurl + "/weboa/common/msigninlog.nsf/SigninForm?CreateDocument";
        Log.v("hw", destUrl);
        HttpPost httpRequest = new HttpPost(destUrl);
        // The "sessionid" preference is sent verbatim as the Cookie header to carry the login
        // session.
        httpRequest.addHeader("Cookie", sp.getString("sessionid", ""));
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("gps", lonLat));
        params.add(new BasicNameValuePair("Address", address));
        try
        {
            // UTF-8 form encoding keeps a Chinese address intact.
            httpRequest.setEntity(new UrlEncodedFormEntity(
                    params, HTTP.UTF_8));
            HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                String strResult = EntityUtils.toString(httpResponse.getEntity());
                Log.e("hw", "result " + strResult);
                // Success means "SUCCESS" appears anywhere in a 200 body. Other 200 bodies show a
                // plain failure, while non-200 codes and exceptions ask the user to retry.
                if (strResult.indexOf("SUCCESS") != -1)
                {
                    Toast.makeText(SiginInActivity.this, "签到成功", Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(SiginInActivity.this, "签到失败", Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                Toast.makeText(SiginInActivity.this, "签到失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e)
        {
            Log.v("hw", "exception " + e);
            Toast.makeText(SiginInActivity.this, "签到失败，请稍后重试", Toast.LENGTH_SHORT).show();
        }
        // Resetting the flag keeps later fixes from uploading again.
        isFirstLoc = true;
        pd.dismiss();
    }

    private void initData()
    {

        // Replaces the action bar with a custom view whose button finishes the activity.
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View mTitleView = mInflater.inflate(R.layout.custom_actionbar_web, null);
        getActionBar().setCustomView(mTitleView, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

        ImageButton imgbutton = (ImageButton) mTitleView.findViewById(R.id.button);

        TextView textview = (TextView) mTitleView.findViewById(R.id.text);
        textview.setText("签到");
        imgbutton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                SiginInActivity.this.finish();
            }
        });
    }

    /**
     * 初始化百度地图定位
     */
    private void InitLocation()
    {
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true); // 打开gps
        // setCoorType is called twice; the later call with tempcoor wins, and both values are
        // "bd09ll".
        option.setCoorType("bd09ll"); // 设置坐标类型
        option.setLocationMode(tempMode); // 设置定位模式
        option.setCoorType(tempcoor); // 返回的定位结果是百度经纬度，默认值gcj02
        int span = 2000;
        // A 2000 ms span would repeat fixes, but the listener stops the client after each handled
        // result, so each start gives one result.
        option.setScanSpan(span); // 设置发起定位请求的间隔时间为2000ms
        option.setIsNeedAddress(true); // 返回的定位结果包含地址信息
        mLocationClient.setLocOption(option);

        // This first fix arrives with isFirstLoc true, so it only toasts and shows the address.
        mLocationClient.start(); // 启动定位
    }

    @Override
    protected void onStop()
    {
        // 在activity执行onStop时执行mLocationClient.stop()，停止定位
        if (mLocationClient != null)
        {
            mLocationClient.stop();
        }
        // Puts the label back to the hold text once the screen is hidden.
        text.setText(SiginInActivity.this.getResources().getString(R.string.hold));
        super.onStop();
    }

    public class MyLocationListener implements BDLocationListener
    {

        @Override
        public void onReceiveLocation(BDLocation location)
        {
            if (location != null)
            {
                int locType = location.getLocType();
                String locStr = String.valueOf(locType);

                // Only network and GPS fixes count; any other type goes to the failure branch.
                if (location.getLocType() == BDLocation.TypeNetWorkLocation
                        || location.getLocType() == BDLocation.TypeGpsLocation)
                     {
                      Log.v("hw", "loctype:"+locStr);

                    StringBuffer sb = new StringBuffer(256);

                    sb.append(location.getLongitude());
                    sb.append(",");
                    sb.append(location.getLatitude());
                    lonLat = sb.toString();//获取经纬度
                    address = location.getAddrStr();

                    text.setText(address);

                    if (isFirstLoc)
                    {
                        Toast.makeText(SiginInActivity.this, "定位成功", Toast.LENGTH_SHORT).show();
                    }

                    if (!isFirstLoc)
                    {
                        postData();
                    }

                }
                else
                {
                    // For a plain locate, the failure branch only toasts. During a check-in it
                    // also resets the flag and closes the dialog, since no upload follows.
                    if (isFirstLoc)
                    {
                        Toast.makeText(SiginInActivity.this, "定位失败,请重试", Toast.LENGTH_SHORT).show();
                    }
                    if (!isFirstLoc)
                    {
                        Toast.makeText(SiginInActivity.this, "定位失败，请重新签到", Toast.LENGTH_SHORT).show();
                        isFirstLoc = true;
                        pd.dismiss();
                    }
                }

                // Runs after every non-null result; a null location skips this, and the client
                // keeps running.
                mLocationClient.stop();	//停止定位
                reloc.setVisibility(View.VISIBLE); //将重新定位按钮设置为可见

            }
        }

    }

}
