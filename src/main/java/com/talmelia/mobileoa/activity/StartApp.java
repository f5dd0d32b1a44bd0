/*
 * Login screen: it restores the saved address, user name and, when remembering is on, the
 * password. It then validates the three fields and runs HttpAPI.login on a worker thread. The
 * worker posts a Message whose what is 1, 0 or 2, and the main-thread handler turns that into
 * LoginSplashActivity, a wrong-credentials toast or a network toast. With no network, the button
 * opens the offline UserActivity instead. getUserInfo saves the profile fields into "softinfo"
 * under the same keys SplashActivity uses, then opens TabHostActivity.
 */
package com.talmelia.mobileoa.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.talmelia.mobileoa.R;
import com.talmelia.mobileoa.baseactivity.BaseActivity;
import com.talmelia.mobileoa.utils.CommonUtil;
import com.talmelia.mobileoa.utils.HttpAPI;
import com.talmelia.mobileoa.utils.OurApplication;
import com.talmelia.mobileoa.utils.Utils;
import com.talmelia.mobileoa.view.WFProgressDialog;

import java.util.List;

public class StartApp extends BaseActivity {
    private HttpAPI httpapi;
    private Button logbtn;
    private SharedPreferences sp;
    private AutoCompleteTextView url;
    private AutoCompleteTextView username;
    private TextView password;
    private CheckBox cbox;
    private Dialog proDialog;
    /**
     * Filled from user-info entry 20 when at least 21 entries arrive, else "1".
     */
    private String showFlag = "1";
    InputMethodManager imm;

    private ImageView bg_title;
    private View line1;
    private LinearLayout ll_address;

    /**
     * Created during construction on the main thread, so handleMessage runs there and may touch
     * views and start activities.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // what == 1 means the server answered "right". The progress dialog is dismissed before
            // finish so it is not left attached to a closed window.
            if (msg.what == 1) {
                Intent loginsplashIntent = new Intent(
                        StartApp.this, LoginSplashActivity.class);
                startActivity(loginsplashIntent);

                if (proDialog != null) {
                    proDialog.dismiss();
                }
                finish();

            } else if (msg.what == 0) {
                if (proDialog != null) {
                    proDialog.dismiss();
                }
                Toast.makeText(StartApp.this,
                        "登录失败,用户名或密码错误!", Toast.LENGTH_SHORT).show();

            } else {
                Toast.makeText(StartApp.this,
                        "网络连接失败或地址输入错误！", Toast.LENGTH_SHORT).show();
                if (proDialog != null) {
                    proDialog.dismiss();
                }
            }

        }

    };

    /**
     * Behaves like SplashActivity.getUserInfo, but also dismisses the progress dialog on an error
     * entry and, after saving a full profile, shows a success toast and moves to TabHostActivity.
     */
    private void getUserInfo() {
        List userinfo = httpapi.getUserInfo();
        if (userinfo != null && userinfo.size() > 0) {
            String errortip = (String) userinfo.get(0);
            // "ERROR_Timeout" shows "Timeout"; an error with more than one underscore falls back
            // to the generic message.
            if (errortip.startsWith("ERROR_")) {
                String[] tip = errortip.split("_");
                if (tip.length == 2) {
                    Toast.makeText(StartApp.this, tip[1], Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(StartApp.this, "获取用户信息失败,请稍候重试", Toast.LENGTH_LONG).show();
                }
                if (proDialog != null) {
                    proDialog.dismiss();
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

        if (userinfo != null) {
            // More than 8 entries is a full profile; setting userinfoflag="true" enables
            // SplashActivity's silent login on later launches.
            if (userinfo.size() > 8) {
                String dept = (String) userinfo.get(2);
                String userdept = (String) userinfo.get(4);
                String preaddress = (String) userinfo.get(8);
                Log.e("hw", "address:" + preaddress);
                String userinfoflag = "true";

                SharedPreferences preferences = getSharedPreferences(
                        "softinfo", MODE_PRIVATE);
                Editor edit = preferences.edit();
                edit.putString("userdept", userdept);
                // "Sales\East" also stores "Sales" as userdeptTmp.
                if (!TextUtils.isEmpty(userdept) && userdept.indexOf("\\") != -1) {
                    edit.putString("userdeptTmp", userdept.split("\\\\")[0]);
                }
                edit.putString("emailpath", dept);
                edit.putString("userinfoflag", userinfoflag);
                edit.putString("preaddress", preaddress);
                edit.putString("showFlag", showFlag);
                edit.commit();
                Toast.makeText(StartApp.this, "登录成功", Toast.LENGTH_SHORT).show();
                // updatecycle is entry 13 and needs at least 15 entries. The same editor is
                // committed again.
                if (userinfo.size() > 14) {
                    String updatecycle = (String) userinfo.get(13);
                    edit.putString("updatecycle", updatecycle);
                    edit.commit();
                }

                redirectTo();
            } else {
                // A short list is read as an error, and the text after the "ERROR_" marker is
                // shown.
                String errorstr = (String) userinfo.get(0);
                String errortoast = errorstr.substring(errorstr
                        .indexOf("ERROR_") + 6);

                Toast toast = Toast.makeText(StartApp.this, errortoast,
                        Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below.
        setContentView(R.layout.login);
        sp = this.getSharedPreferences("softinfo", MODE_PRIVATE);
        httpapi = HttpAPI.getInstance(this);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        CommonUtil.getversion();
        logbtn = (Button) findViewById(R.id.login_btn_login);
        bg_title = (ImageView) findViewById(R.id.bg_title);
        // The header uses the same rule as the splash screen, but falls back to logo_empty.
        if("ZhaoShang".equalsIgnoreCase(OurApplication.appName)){
            bg_title.setBackgroundResource(R.drawable.login_title);
        }else{
            String[] res = Utils.getSaveImgDir(this);
            if (!TextUtils.isEmpty(res[0])) {
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.logo_empty)
                        .showImageOnFail(R.drawable.logo_empty)
                        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                        .cacheInMemory(false).cacheOnDisc(false).build();
                ImageLoader.getInstance().displayImage("file://" + res[0],
                        bg_title, options);
            } else {
                bg_title.setBackgroundResource(R.drawable.logo_empty);
            }
        }
        // Must run before the click listener can fire, because Login reads the url, username,
        // password and cbox fields assigned there.
        iniLoginInfo();
        logbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 无网络时进入离线通讯录
                if (Utils.getNetworkType(StartApp.this) == 0) {
                    Intent intent = new Intent(StartApp.this, UserActivity.class);
                    startActivity(intent);
                    finish();
                    return;
                }
                Login();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Validates in order (address, then user name, then password) and stops at the first empty
     * field with its toast. Only when all three are filled does it show the dialog and start the
     * worker.
     */
    private void Login() {
        imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
        try {
            final String urlstr = url.getText().toString();
            final String usernamestr = username.getText().toString();
            final String passwordstr = password.getText().toString();
            if (TextUtils.isEmpty(urlstr)) {
                Toast.makeText(StartApp.this, "地址必填！", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(usernamestr)) {
                Toast.makeText(StartApp.this, "用户名必填！", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(passwordstr)) {
                Toast.makeText(StartApp.this, "密码必填！", Toast.LENGTH_SHORT).show();
            } else {

                proDialog = WFProgressDialog.createLoadingDialog(StartApp.this, "正在登录...");
                if (proDialog != null && !proDialog.isShowing()) {
                    proDialog.show();
                }
                new Thread() {
                    @Override
                    public void run() {
                        // A new Message has what = 0, so it reads as wrong credentials unless set
                        // otherwise below.
                        Message msg = new Message();
                        if (!TextUtils.isEmpty(urlstr)) {
                            try {
                                // "right" maps to 1 and "wrong" to 0. Any other answer or
                                // exception maps to 2, the network/address failure toast.
                                String f = httpapi.login(urlstr, usernamestr, passwordstr, cbox.isChecked());
                                if (f.equals("right")) {
                                    msg.what = 1;
                                } else if (f.equals("wrong")) {
                                    msg.what = 0;
                                } else {
                                    msg.what = 2;
                                }
                            } catch (Exception e1) {
                                msg.what = 2;
                            }
                        }
                        // Sends the result to the main-thread handler, because the worker thread
                        // cannot update the UI.
                        handler.sendMessage(msg);
                    }
                }.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * A tap down anywhere not consumed by a child hides the keyboard for the focused view, when
     * there is one with a window.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Warns when offline and fills the form from "softinfo". A saved "user.url" marks that a login
     * happened before.
     */
    private void iniLoginInfo() {
        int nettype = Utils.getNetworkType(this);
        if (nettype == 0) {
            Toast.makeText(StartApp.this, "无网络连接...可进入离线通讯录", Toast.LENGTH_SHORT).show();
        }
        url = (AutoCompleteTextView) findViewById(R.id.login_http);
        ll_address = (LinearLayout) findViewById(R.id.ll_address);
        line1 = findViewById(R.id.v_line1);
        // That app name gets a fixed server address, with its input row and divider hidden; other
        // names show the row.
        if("ZhaoShang".equalsIgnoreCase(OurApplication.appName)){
            url.setText("https://oa.customer.example");
            ll_address.setVisibility(View.GONE);
            line1.setVisibility(View.GONE);
        }else{
            ll_address.setVisibility(View.VISIBLE);
            line1.setVisibility(View.VISIBLE);
        }
        username = (AutoCompleteTextView) findViewById(R.id.login_account);
        password = (TextView) findViewById(R.id.login_password);
        cbox = (CheckBox) findViewById(R.id.login_checkbox_rememberMe);
        try {
            String userurl = sp.getString("user.url", null);
            if (userurl != null) {

                Log.e("hw", "yhere  there rrrrhere ");
                if (userurl.startsWith("https")) {
                    url.setText(userurl.substring(8));
                } else if (userurl.startsWith("http")) {
                    if (!userurl.startsWith("https")) {
                        url.setText(userurl.substring(7));
                    }
                }
                if (sp.getString("user.username", "") != null) {
                    username.setText(sp.getString("user.username", ""));
                }
                // "0" means remember the password: the saved plain text from "user.seepwd" is
                // filled in and the box is checked.
                if ("0".equals("" + sp.getString("user.checked", ""))) {
                    if (sp.getString("user.seepwd", "") != null) {
                        password.setText(sp.getString("user.seepwd", ""));
                    }
                    cbox.setChecked(true);
                } else {
                    cbox.setChecked(false);
                }
            } else {
                Log.e("hw", "here  here here ");
                // With no saved address (first run), remembering is on by default.
                cbox.setChecked(true);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Finishing the login screen keeps it off the back stack behind TabHostActivity.
     */
    private void redirectTo() {
        Intent intent = new Intent(StartApp.this, TabHostActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Returning true without adding items leaves the options menu empty.
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

}
