/*
 * Hosts the app's main tab bar, showing five tab screens, or four when the "mailShowFlag"
 * preference is off, and reopening the saved tab. It also keeps unread counts on the to-do and
 * mail badges. A background thread fetches the to-do and mail lists, stores the counts in the
 * "softinfo" preferences, and posts them to a Handler that updates the badges on the UI thread. A
 * "com.updatesize.action" broadcast starts a fresh fetch. onCreate also re-downloads a start-page
 * logo when the server reports a newer timestamp, and the options menu offers exit, re-login,
 * sign-in and deletion of downloaded files.
 */
package com.talmelia.mobileoa.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.readystatesoftware.viewbadger.BadgeView;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.talmelia.mobileoa.R;
import com.talmelia.mobileoa.utils.CommonUtil;
import com.talmelia.mobileoa.utils.ExitManager;
import com.talmelia.mobileoa.utils.FileUtil;
import com.talmelia.mobileoa.utils.FileUtils;
import com.talmelia.mobileoa.utils.HttpAPI;
import com.talmelia.mobileoa.utils.OurApplication;
import com.talmelia.mobileoa.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.List;

@SuppressWarnings({ "deprecation", "unused" })
public class TabHostActivity extends TabActivity {

    // xUtils client, used here only to download the logo file in updateLogo.
    private HttpUtils http = new HttpUtils();

    // OkHttp client for the asynchronous logo-timestamp request.
    private OkHttpClient mOkHttpClient = new OkHttpClient();

    private TabHost tabHost;
    
    private Intent noticeIntent;

    private Intent todoIntent;

    private Intent emailIntent;

    private Intent userIntent;

    private Intent moreIntent;

    // Static, so it holds the "softinfo" preferences from the most recent onCreate.
    private static SharedPreferences sp;
    
    public static String sessioncookie;
    
    // Mail count as text. It keeps its previous value when a fetch returns too few entries, while
    // mailsize is reset to 0.
    private String mailsizestr;

    // Unread mail count from the last getSizeThread run; addbadgemail reads it to decide between
    // showing and hiding the badge.
    private int mailsize;

    // The same mail count, saved to the preference "mailcount".
    private int countInt;

    // To-do count as text. Like mailsizestr, it keeps its old value when a fetch finds no items.
    private String todosizestr;

    // To-do list size minus its first two entries; addbadgetodo shows the badge only when this is
    // non-zero.
    private int todosize;

    // Current fetch thread. Each refresh replaces the reference and starts a new thread, and
    // earlier threads keep running until they finish.
    private getSizeThread gts;

    // Must exist before the first fetch thread starts, because the thread posts its results here.
    private Handler messageHandler;

    // Last text passed to addbadgetodo, recorded even when the badge is hidden.
    public static String todoBadgeStr;

    // Last text passed to addbadgemail, recorded even when the badge is hidden.
    public static String mailBadgeStr;

    public static BadgeView todobadge;

    public static BadgeView mailbadge;

    public TabWidget widget;

    // True between onResume and onPause.
    public static boolean isForeground = false;

    public static String todourl;

    private SharedPreferences.Editor edit;

    private ImageView Email_iv;

    private ImageView todo_iv;

    public static String dept;

    // Registered in onCreate and unregistered in onDestroy.
    private UpdateReceiver receiver;

    private HttpAPI httpapi;
    
    private String SDPATH;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab);
        gts = new getSizeThread();
        httpapi = HttpAPI.getInstance(this);
        // Registered with ExitManager, whose exit() is called from the exit dialog.
        ExitManager.getInstance().addActivity(this);
        
        SDPATH = Environment.getExternalStorageDirectory().getPath();
        sp = getSharedPreferences("softinfo", MODE_PRIVATE);
        edit = sp.edit();
        
        // Lets other components trigger a recount by broadcasting "com.updatesize.action".
        receiver = new UpdateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.updatesize.action");
        registerReceiver(receiver, filter);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification this app has shown.
        mNotificationManager.cancelAll();

        CommonUtil.getversion();

        // The host must be fetched before addSpec adds tabs to it.
        tabHost = getTabHost();

        initPicasso();
        // Saved index of the tab to reopen: each tab screen saves its place among all five tabs,
        // so without the mail tab the tabs after it sit one position earlier.
        int tabIndex = sp.getInt("currentTab", 0);
        if (!sp.getBoolean("mailShowFlag", false) && tabIndex > 2) {
            tabIndex--;
        }

        // Writes the framework's private mCurrentTab field by reflection. If the field is missing,
        // the exception is only printed and startup continues.
        try {
            Field field = tabHost.getClass().getDeclaredField("mCurrentTab");
            field.setAccessible(true);
            field.setInt(tabHost, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The intents must exist before addSpec uses them as tab contents.
        initIntent();

        addSpec();
        // Reset to -1 so the setCurrentTab(tabIndex) below always switches, even when tabIndex is
        // 0. Otherwise TabHost sees the index as current and does nothing.
        try {
            Field field = tabHost.getClass().getDeclaredField("mCurrentTab");
            field.setAccessible(true);
            field.set(tabHost, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.e("hw", "TAB  ID :" + tabIndex);

        tabHost.setCurrentTab(tabIndex);

        widget = (TabWidget) findViewById(android.R.id.tabs);

        messageHandler = new MyHandler();

        // First count fetch. Later fetches come only from UpdateReceiver.
        try {
            gts = new getSizeThread();
            gts.start();
        } catch (Exception e) {
            Log.e("hw", "exception:" + e);
        }
        // The logo refresh is skipped for one particular application name.
        if(!"ZhaoShang".equalsIgnoreCase(OurApplication.appName)){
            updateLogo();
        }
    }

    // Builds a Picasso instance whose OkHttp downloader caches under
    // FileUtils.SD_PATH/<host-port>/cache, the same directory the delete-data menu item removes,
    // and makes it global. Any exception is swallowed, including the one Picasso throws when a
    // singleton is already set, for example when the activity is created again.
    private void initPicasso() {
        
        try {
            
            String hostport = Utils.getUrl(this);

            Picasso picasso = new Picasso.Builder(getApplicationContext())
                    .downloader(new OkHttpDownloader(new File(FileUtils.SD_PATH + "/" + hostport + "/cache"))).build();

            Picasso.setSingletonInstance(picasso);
        } catch (Exception e) {
        }
    }
    
    public static String getImageSPKey(String url){
        if(TextUtils.isEmpty(url)){
            return "";
        }
        try {
            url=url.toLowerCase();
            String host = url;
            String portStr = "";
            if (url.startsWith("http:") || url.startsWith("https:")) {
                URL tm = new URL(url);
                host = tm.getHost();
                int port = tm.getPort();
                if(port>0){
                    portStr = "."+port;
                }else{
                    portStr = "";
                }


            }
            return host+portStr;
        } catch (Exception e) {
        }
        return "";
    }
    
    // Runs two server lookups. Column 3 returns the logo's update time as "yyyy-MM-dd HH:mm", and
    // only when that time is newer than the one stored for this server, or the logo file is
    // missing, is Column 2 queried for the image path, which is then downloaded.
    private void updateLogo() {
        String url = sp.getString("user.url", "")
                + "/oanames.nsf/AjaxGetDataNew?ReadForm&DBPath=weboa/zongbu/logo.nsf&View=viewLogo&Key=APPSTARTPAGE&Column=3";

        // The stored "sessionid" preference is sent as the Cookie header.
        Request request = new Request.Builder().url(url).addHeader("Cookie", sp.getString("sessionid", "")).build();

        mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) { // 请求成功
                    // The whole body is taken as the timestamp. If it does not parse, the outer
                    // catch drops it and nothing changes.
                    final String logoUpdateTime = response.body().string();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    try {
                        // res[0] is the final logo file and res[1] is the download target, which
                        // is renamed to res[0] after a successful download.
                        final String[] res = Utils.getSaveImgDir(TabHostActivity.this);
                        final File file = new File(res[0]);
                        final long logoTime = sdf.parse(logoUpdateTime).getTime();

                        String url = sp.getString("user.url","");
                        if(!TextUtils.isEmpty(url)){
                            String key = getImageSPKey(url);
                            // With no stored time the default is 0, so any parsed timestamp is
                            // larger and the first run always downloads.
                            if (logoTime > sp.getLong(key, 0) || !file.exists()) {
                                // Runs on OkHttp's callback thread, not the UI thread.
                                String logoPath = httpapi.getValue(sp.getString("user.url", "")
                                        + "/oanames.nsf/AjaxGetDataNew?ReadForm&DBPath=weboa/zongbu/logo.nsf&View=viewLogo&Key=APPSTARTPAGE&Column=2");

                                if (logoPath != null) {
                                    try {
                                        http.download(sp.getString("user.url", "") + logoPath, res[1], true, false,
                                                new RequestCallBack<File>() {

                                                    @Override
                                                    public void onStart() {

                                                    }

                                                    @Override
                                                    public void onLoading(long total, long current,
                                                            boolean isUploading) {

                                                    }

                                                    @Override
                                                    public void onSuccess(ResponseInfo<File> responseInfo) {
                                                        // The old logo is removed first so the rename can
                                                        // take its place.
                                                        if (file.exists()) {
                                                            file.delete();
                                                        }
                                                        responseInfo.result.renameTo(file);
                                                        // Clears Universal Image Loader's caches so views
                                                        // reload the new file instead of a cached copy.
                                                        ImageLoader.getInstance().clearDiscCache();
                                                        ImageLoader.getInstance().clearMemoryCache();
                                                        
                                                        String url = sp.getString("user.url","");
                                                        if(!TextUtils.isEmpty(url)){
                                                            // The time is saved only after a successful
                                                            // download, so a failed download is retried on the
                                                            // next launch.
                                                            edit.putLong(getImageSPKey(url), logoTime);
                                                            edit.commit();
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(HttpException error, String msg) {

                                                    }
                                                });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        
                    } catch (Exception e) {
                    }

                } else {
                    // Closing the unread body of an unsuccessful response releases the connection.
                    response.body().close();
                }

            }

            @Override
            public void onFailure(Request request, IOException e) {
            }
        });
        

    }

    @Override
    protected void onPause() {
        isForeground = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        isForeground = true;
        super.onResume();
    }

    private void initIntent() {
        noticeIntent = new Intent(this, NoticeActivity.class);
        
        todoIntent = new Intent(this, ToDoActivity.class);
        emailIntent = new Intent(this, EmailActivity.class);
        userIntent = new Intent(this, UserActivity.class);
        moreIntent = new Intent(this, MoreActivity.class);
    }

    // Each indicator is inflated from tab_icon2 with its own label and icon. The badges are
    // attached to the to-do and mail icons, so those icons must be created before any badge call.
    // The tab order gives the indices used in onCreate: 0 notices, 1 to-do, 2 mail, then contacts
    // and more.
    private void addSpec() {

        View MainPage = LayoutInflater.from(this).inflate(R.layout.tab_icon2, null);
        TextView mainpage_tv = (TextView) MainPage.findViewById(R.id.tv_1);
        mainpage_tv.setText(R.string.myapp_shouye);
        ImageView mainpage_iv = (ImageView) MainPage.findViewById(R.id.iv);
        mainpage_iv.setImageResource(R.drawable.widget_bar_news);

        View Todo = LayoutInflater.from(this).inflate(R.layout.tab_icon2, null);
        TextView todo_tv = (TextView) Todo.findViewById(R.id.tv_1);
        todo_tv.setText(R.string.myapp_todo);
        todo_iv = (ImageView) Todo.findViewById(R.id.iv);
        todo_iv.setImageResource(R.drawable.widget_bar_tweet);
        
        // The badge stays hidden until addbadgetodo calls show().
        todobadge = new BadgeView(this, todo_iv);

        View Email = LayoutInflater.from(this).inflate(R.layout.tab_icon2, null);
        TextView Email_tv = (TextView) Email.findViewById(R.id.tv_1);
        Email_tv.setText(R.string.myapp_mail);
        Email_iv = (ImageView) Email.findViewById(R.id.iv);
        Email_iv.setImageResource(R.drawable.widget_bar_mail);
        mailbadge = new BadgeView(this, Email_iv);

        View Calendar = LayoutInflater.from(this).inflate(R.layout.tab_icon2, null);
        TextView Calendar_tv = (TextView) Calendar.findViewById(R.id.tv_1);
        Calendar_tv.setText(R.string.myapp_calendar);
        ImageView Calendar_iv = (ImageView) Calendar.findViewById(R.id.iv);
        Calendar_iv.setImageResource(R.drawable.widget_bar_calendar);

        View User = LayoutInflater.from(this).inflate(R.layout.tab_icon2, null);
        TextView User_tv = (TextView) User.findViewById(R.id.tv_1);
        User_tv.setText(R.string.myapp_tongxunlu);
        ImageView User_iv = (ImageView) User.findViewById(R.id.iv);
        User_iv.setImageResource(R.drawable.widget_bar_active);

        View More = LayoutInflater.from(this).inflate(R.layout.tab_icon2, null);
        TextView More_tv = (TextView) More.findViewById(R.id.tv_1);
        More_tv.setText(R.string.myapp_more);
        ImageView More_iv = (ImageView) More.findViewById(R.id.iv);
        More_iv.setImageResource(R.drawable.widget_bar_more);

        tabHost.addTab(tabHost.newTabSpec("01").setIndicator(MainPage).setContent(noticeIntent));

        tabHost.addTab(tabHost.newTabSpec("02").setIndicator(Todo).setContent(todoIntent));
        // Without the mail tab, the user tab takes index 2, which is why onCreate lowers saved
        // indices above 2.
        if (sp.getBoolean("mailShowFlag", false)) {
            tabHost.addTab(tabHost.newTabSpec("03").setIndicator(Email).setContent(emailIntent));
        }
        tabHost.addTab(tabHost.newTabSpec("05").setIndicator(User).setContent(userIntent));
        tabHost.addTab(tabHost.newTabSpec("06").setIndicator(More).setContent(moreIntent));
    }
    
    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    public void addbadgetodo(String todosize1) {

        // Rebuilt if missing, anchored to the same to-do icon.
        if (todobadge == null){
            todobadge = new BadgeView(this, todo_iv);
        }

        todoBadgeStr = todosize1;
        if (todosize != 0) {
            todobadge.setText(todosize1);
            todobadge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
            todobadge.show();
        } else {
            todobadge.hide();
        }
    }

    public void addbadgemail(String mailsize1) {
        if (mailbadge == null)
            mailbadge = new BadgeView(this, Email_iv);
        mailBadgeStr = mailsize1;
        // Same rule as addbadgetodo: it depends on the mailsize field, which getSizeThread resets
        // to 0 on each run, and a count of 0 hides the badge.
        if (mailsize != 0) {
            mailbadge.setText(mailsize1);
            mailbadge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
            mailbadge.show();
        } else {
            mailbadge.hide();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        Log.e("hw", "111111111111111menu");
        MenuInflater inflater = getMenuInflater();
        // 填充菜单xml文件
        inflater.inflate(R.menu.main_page, menu);
        return true;
    }

    /**
     * 点击菜单
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items are matched by their order attribute rather than their id: 100 exits, 90 re-logs
        // in, 9 opens sign-in and 101 deletes downloaded data. The method returns false even for
        // items it handles.
        switch (item.getOrder()) {
            case 100:
                exitdailog();
                break;
            case 90:
                relogin();
                break;
            case 9:
                Intent myIntent = new Intent(this, SiginInActivity.class);
                startActivity(myIntent);
                break;
            case 101:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("提示").setMessage("您确定要删除已下载的数据吗?")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes both logo files, the Picasso cache directory and the
                                // attachment directory stored under "attachMentDic". The
                                // "complete" toast appears only when all four deletions return
                                // true.
                                String attachMentDic = sp.getString("attachMentDic", "");
                                String[] res = Utils.getSaveImgDir(TabHostActivity.this);
                                Boolean flag0 = FileUtil.deleteFile(res[0]);
                                Boolean flag1 = FileUtil.deleteFile(res[1]);
                                String hostport = Utils.getUrl(TabHostActivity.this);
                                Boolean dicFlag = FileUtil.deleteDirectory(FileUtils.SD_PATH + "/"+hostport+"/cache");
                                Boolean flag = FileUtil.deleteDirectory(attachMentDic);
                                Toast.makeText(TabHostActivity.this,
                                        flag && dicFlag && flag0 && flag1 ? "删除完成" : "有文件在使用中,没有删除此文件", Toast.LENGTH_LONG)
                                        .show();
                            }
                        }).setNeutralButton("取消", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
                break;

            default:
                break;
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // On confirmation, starts StartApp, clears the cached user and department data and the to-do
    // flag, commits the activity's shared editor, and finishes this activity.
    protected void relogin() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确定要重新登录吗?");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent entry = new Intent(TabHostActivity.this, StartApp.class);
                startActivity(entry);
                OurApplication.toDoFlag = 0;
                OurApplication.allUserData = null;
                OurApplication.allDepData = null;
                edit.commit();
                finish();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    // On confirmation, removes the "loginflag" preference, clears the cached data, and lets
    // ExitManager close its registered activities.
    protected void exitdailog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确定要退出吗?");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor ed = sp.edit();
                ed.remove("loginflag");
                OurApplication.allUserData = null;
                OurApplication.allDepData = null;
                OurApplication.toDoFlag = 0;
                ed.commit();
                ExitManager.getInstance().exit();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    // Toasts must be created on the UI thread
    private void showLongToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(TabHostActivity.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    // Created in onCreate with the no-argument constructor, so it handles messages on the UI
    // thread. Message 1 updates the mail badge and message 2 the to-do badge.
    class MyHandler extends Handler {
        public MyHandler() {
        }

        public MyHandler(Looper L) {
            super(L);
        }

        // 子类必须重写此方法,接受数据
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                String badgevalue = (String) msg.obj;
                Log.e("hw", "handleMessage...... " + badgevalue);
                addbadgemail(badgevalue);
            } else if (msg.what == 2) {
                String badgevalue = (String) msg.obj;
                Log.e("hw", "handleMessage...... " + badgevalue);
                addbadgetodo(badgevalue);
            }
        }
    }

    // Fetches the to-do list, then the mail list, and sends both counts to messageHandler. A first
    // entry of the form "ERROR_<text>" makes a toast: "ERROR_timeout" splits into two parts and
    // shows "timeout", while "ERROR_a_b" splits into three and shows the generic message. A to-do
    // error ends the run with no badge update, but a mail error only shows the toast and the run
    // continues.
    private class getSizeThread extends Thread {
        @SuppressWarnings("unchecked")
        public void run() {
            Log.e("TEST", "getSizeThread--------");

            List<String> todo = httpapi.getTodoList();
            if (todo != null && todo.size() > 0) {
                String errortip = todo.get(0);
                if (errortip.startsWith("ERROR_")) {
                    String[] tip = errortip.split("_");
                    if (tip.length == 2) {
                        showLongToast(tip[1]);
                    } else {
                        showLongToast("获取代办信息失败,请稍候重试");
                    }
                    return;
                }
            }

            // Reset before parsing, so a list with two or fewer entries yields a count of 0.
            todosize = 0;
            if (todo != null && todo.size()>2) {
                todosize = todo.size() - 2;
                todosizestr = String.valueOf(todosize);
                Log.e("hw", " todosize   :" + todosizestr);

                String[] todostr = todo.get(2).split("§");
                if(todostr.length>6){
                    todourl  = todostr[6];
                }
            }
            Log.v("hw", "URLLLLLLLLLL   待办" + todourl);

            String mailBaseUrl = "";
            // The key is read exactly as spelled. When it is empty, the general "user.url" server
            // is used.
            String emailurl = sp.getString("emai_url", null);

            if (!TextUtils.isEmpty(emailurl))
                mailBaseUrl = emailurl;
            else
                mailBaseUrl = sp.getString("user.url", "");

            // The user name is URI-encoded so spaces and non-ASCII characters survive in the
            // query.
            String url = mailBaseUrl + "/weboa/common/winfreeinfo.nsf/getmail?OpenAgent&UserName="
                    + Uri.encode(sp.getString("user.username", ""));
            List<String> email = httpapi.getMailList(url);
            
            if (email != null && email.size() > 0) {
                String errortip = email.get(0);
                if (errortip.startsWith("ERROR_")) {
                    String[] tip = errortip.split("_");
                    if (tip.length == 2) {
                        showLongToast(tip[1]);
                    } else {
                        showLongToast("获取邮件信息失败,请稍候重试");
                    }
                }
            }

             mailsize = 0;
             countInt = 0;
             if (email != null && email.size()>2) {
             String countStr = email.get(2);
             // The count is the text after the last "%" in the third entry; for example, "a%b%7"
             // gives "7". A non-numeric tail makes parseInt throw, which ends the thread before
             // any badge update.
             String count = countStr.substring(countStr.lastIndexOf("%") + 1);
             mailsizestr = count;
             countInt = Integer.parseInt(count);
             mailsize = countInt;
             Log.v("hw", "countnumber: %% %%" + countInt);
             }

            Log.e("hw", email + " hnc  log");
            // A local editor shadows the field, and the preferences are opened again by name.
            SharedPreferences softinfo = getSharedPreferences("softinfo", MODE_PRIVATE);
            SharedPreferences.Editor edit = softinfo.edit();
            edit.putInt("mailcount", countInt);
            edit.putString("todourl", todourl);
            edit.commit();

            // Mail is posted before to-do, and each object may be null if that count was never
            // parsed.
            Message messagea = new Message();
            messagea.what = 1;
            messagea.obj = mailsizestr;
            messageHandler.sendMessage(messagea);
            Message messageb = new Message();
            messageb.what = 2;
            messageb.obj = todosizestr;
            messageHandler.sendMessage(messageb);
        }

    }

    // Each matching broadcast starts another fetch thread. Threads running at the same time write
    // the same count fields.
    public class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("com.updatesize.action")) {
                gts = new getSizeThread();
                gts.start();
            }
        }
    }
}
