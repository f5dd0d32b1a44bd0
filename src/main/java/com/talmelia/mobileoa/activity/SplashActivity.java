/*
 * Shows a full-screen launch image for at least two seconds while a background task tries a silent
 * login with the address, user name and password saved in the "softinfo" preferences. The login is
 * attempted only when an earlier session stored "userinfoflag" and some network is active. On
 * success, the main thread asks HttpAPI for the user-info list, copies its entries into the same
 * preferences and opens TabHostActivity. Otherwise it opens the StartApp login screen. Either way
 * the splash finishes itself so Back cannot return to it.
 */
package com.talmelia.mobileoa.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.talmelia.mobileoa.R;
import com.talmelia.mobileoa.baseactivity.BaseActivity;
import com.talmelia.mobileoa.service.StringUtils;
import com.talmelia.mobileoa.utils.CommonUtil;
import com.talmelia.mobileoa.utils.HttpAPI;
import com.talmelia.mobileoa.utils.OurApplication;
import com.talmelia.mobileoa.utils.Utils;

import java.util.List;

public class SplashActivity extends BaseActivity {

    /**
     * Codes returned by getNetworkType; 0 means no active network, and loadingCache skips the
     * login in that case.
     */
    public static final int NETTYPE_WIFI = 0x01;
    public static final int NETTYPE_CMWAP = 0x02;
    public static final int NETTYPE_CMNET = 0x03;
    /**
     * Boxed results of loadingCache, unboxed again in onPostExecute.
     */
    private static final Boolean FAILURE = false;
    private static final Boolean SUCCESS = true;
    private HttpAPI httpapi;
    private ImageView imageview;
    private SharedPreferences sp;
    /**
     * Taken from user-info entry 20 when the list is long enough, else "1", and saved under
     * "showFlag".
     */
    private String showFlag = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 全屏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Window features must be requested before setContentView, which is why the title and
        // fullscreen setup come first.
        setContentView(R.layout.activity_splash);
        CommonUtil.getversion();
        httpapi = HttpAPI.getInstance(this);
        sp = this.getSharedPreferences("softinfo", MODE_PRIVATE);

        //加载启动图片
        imageview = (ImageView) findViewById(R.id.loginimage);
        // That app name uses a bundled header image. Other names load the image file whose path is
        // in the first entry of Utils.getSaveImgDir, with no caching, or fall back to logo_anim
        // when that path is empty.
        if("ZhaoShang".equalsIgnoreCase(OurApplication.appName)){
            imageview.setBackgroundResource(R.drawable.login_title);
        }else{
            String[] res = Utils.getSaveImgDir(this);
            if (!TextUtils.isEmpty(res[0])) {
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.logo_empty)
                        .showImageOnFail(R.drawable.logo_empty)
                        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                        .cacheInMemory(false).cacheOnDisc(false).build();
                ImageLoader.getInstance().displayImage("file://" + res[0],
                        imageview, options);
            } else {
                imageview.setBackgroundResource(R.drawable.logo_anim);
            }
        }

        new AsyncTask<Void, Void, Boolean>() {
            private static final int SHOW_TIME_MIN = 2000;//设置显示时间为2s

            @Override
            protected Boolean doInBackground(Void... params) {
                // 初始操作在后台进行
                long start = System.currentTimeMillis();

                Boolean result = loadingCache();

                // Pads the wait to 2000 ms. A login taking 600 ms sleeps 1400 ms; one taking 2500
                // ms does not sleep.
                long costTime = System.currentTimeMillis() - start;

                // 如果耗时少于SHOW_TIME_MIN，则休眠之
                if (SHOW_TIME_MIN - costTime > 0) {
                    try {
                        Thread.sleep(SHOW_TIME_MIN - costTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                return result;
            }

            // Runs on the main thread. getUserInfo runs before TabHostActivity starts, so the
            // preferences it writes are already stored.
            @Override
            protected void onPostExecute(Boolean result) {
                // 在主线程进行跳转操作
                if (result) {
                    getUserInfo();
                    Intent intent = new Intent();
                    intent.setClass(SplashActivity.this, TabHostActivity.class);
                    startActivity(intent);
                    finish();
                } else if (result == false) {
                    Intent intent = new Intent();
                    intent.setClass(SplashActivity.this, StartApp.class);
                    startActivity(intent);
                    finish();
                }
            }
        }.execute();

    }

    /**
     * Reads the user-info list by position. An error entry at index 0 only shows a toast;
     * otherwise each field is saved when the list is long enough to hold it.
     */
    private void getUserInfo() {
        List userinfo = httpapi.getUserInfo();
        if (userinfo != null && userinfo.size() > 0) {
            String errortip = (String) userinfo.get(0);
            // "ERROR_Timeout" splits into two parts and shows "Timeout"; "ERROR_a_b" gives three
            // parts and shows the generic message.
            if (errortip.startsWith("ERROR_")) {
                String[] tip = errortip.split("_");
                if (tip.length == 2) {
                    Toast.makeText(SplashActivity.this, tip[1], Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(SplashActivity.this, "获取用户信息失败,请稍候重试", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }

        if (userinfo != null && userinfo.size() >= 21) {
            showFlag = (String) userinfo.get(20);
        } else {
            showFlag = "1";
        }

        //判断邮箱是否显示
        if (userinfo != null && userinfo.size() >= 7) {
            SharedPreferences preferences = getSharedPreferences(
                    "softinfo", MODE_PRIVATE);
            Editor edit = preferences.edit();
            String tmpString = (String) userinfo.get(6);
            // Entry 6 decides mailShowFlag; any text containing "mail" turns it on.
            if (tmpString.contains("mail")) {
                edit.putBoolean("mailShowFlag", true);
                edit.commit();
            } else {
                edit.putBoolean("mailShowFlag", false);
                edit.commit();
            }
        }
        // 保存邮箱url.
        if (userinfo != null && userinfo.size() >= 15) {
            SharedPreferences preferences = getSharedPreferences(
                    "softinfo", MODE_PRIVATE);
            Editor edit = preferences.edit();
            edit.putString("emai_url", (String) userinfo.get(14));
            edit.commit();
        }

        // More than 8 entries counts as a full profile. Entries 2, 4 and 8 become emailpath,
        // userdept and preaddress, and userinfoflag="true" lets loadingCache try the silent login
        // next time.
        if (userinfo != null) {
            if (userinfo.size() > 8) {
                String dept = (String) userinfo.get(2);
                String userdept = (String) userinfo.get(4);
                String preaddress = (String) userinfo.get(8);
                Log.e("hw","address:"+preaddress);
                String userinfoflag = "true";

                SharedPreferences preferences = getSharedPreferences(
                        "softinfo", MODE_PRIVATE);
                Editor edit = preferences.edit();
                edit.putString("userdept", userdept);
                // Keeps the part before the first backslash, so "Sales\East" also stores "Sales"
                // as userdeptTmp.
                if(!TextUtils.isEmpty(userdept) && userdept.indexOf("\\")!=-1){
                    edit.putString("userdeptTmp", userdept.split("\\\\")[0]);
                }
                edit.putString("emailpath", dept);
                edit.putString("userinfoflag", userinfoflag);
                edit.putString("preaddress", preaddress);
                edit.putString("showFlag", showFlag);
                edit.commit();
                // Reuses the committed editor, so only updatecycle (entry 13) is written again; it
                // needs at least 15 entries.
                if (userinfo.size() > 14) {
                    String updatecycle = (String) userinfo.get(13);
                    edit.putString("updatecycle", updatecycle);
                    edit.commit();
                }
            } else if (!userinfo.isEmpty()) {
                // Lists of 1–8 entries carry a message. Text after "ERROR_" (6 characters) is
                // shown when present, else the whole entry.
                String errorstr = (String) userinfo.get(0);
                String errortoast = errorstr.contains("ERROR_") ? errorstr.substring(errorstr
                        .indexOf("ERROR_") + 6) : errorstr;

                Toast toast = Toast.makeText(SplashActivity.this, errortoast,
                        Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Returns SUCCESS only when HttpAPI.login answers "right". The remember flag passed is true
     * when "user.checked" is "0", the same encoding StartApp reads.
     */
    private Boolean loadingCache() {
        int nettype = getNetworkType();
        if (sp.getString("userinfoflag", null) != null && nettype != 0) {
            String loginResult = httpapi.login(sp.getString("user.url", ""), sp
                    .getString("user.username", ""), httpapi
                    .getSPPwd(), "0".equals("" + sp
                    .getString("user.checked", "")));

            if (loginResult.equals("right")) {
                return SUCCESS;
            }
        }
        return FAILURE;
    }

    /**
     * Returns 0 when there is no active network or its type is neither mobile nor Wi-Fi.
     */
    public int getNetworkType() {
        int netType = 0;

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo == null) {
            return netType;
        }

        int nType = networkInfo.getType();
        // Mobile extra info "cmnet" (any case) or an empty value gives NETTYPE_CMNET; any other
        // non-empty value gives NETTYPE_CMWAP.
        if (nType == ConnectivityManager.TYPE_MOBILE) {
            String extraInfo = networkInfo.getExtraInfo();
            if (!StringUtils.isEmpty(extraInfo)) {
                if (extraInfo.toLowerCase().equals("cmnet")) {
                    netType = NETTYPE_CMNET;
                } else {
                    netType = NETTYPE_CMWAP;
                }
            } else {
                netType = NETTYPE_CMNET;
            }
        } else if (nType == ConnectivityManager.TYPE_WIFI) {
            netType = NETTYPE_WIFI;
        }
        return netType;
    }

    /**
     * Both lifecycle overrides only defer to BaseActivity.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
