/*
 * Sets up process-wide state when the app starts: onCreate opens the "softinfo" preferences,
 * starts the push service with the manifest api_key, installs the crash handler, configures the
 * image loader and reads the manifest channel into appName. Static fields hold data that screens
 * share, such as the thread pool, the user and department lists and the tab state. Image requests
 * go through CustomImageDownloader, which reads the same preferences on every request to attach
 * the session cookie, so sp must be assigned before the loader is initialised.
 */
package com.talmelia.mobileoa.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.baidu.android.pushservice.PushManager;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.readystatesoftware.viewbadger.BadgeView;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.talmelia.mobileoa.R;
import com.talmelia.mobileoa.bean.Department;
import com.talmelia.mobileoa.bean.User;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 
 * 全局变量类
 */
public class OurApplication extends Application {
	
	/**
	 * Static, so any screen can read or change it without a reference to this object; both start
	 * at 0.
	 */
	public static int mCurrentTab = 0;
	public static int toDoFlag = 0;
	
	//线程池
	public static ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
	//所有user数据
	public static ArrayList<User> allUserData = null;
	/**
	 * Both lists are null until assigned, so readers must check for null before iterating.
	 */
	public static List<Department> allDepData =null;
	
	private static OurApplication application = new OurApplication();
	/**
	 * Filled from the manifest "channel" meta-data in onCreate.
	 */
	public static String appName="";
	public static long logoUpdateTime=0;
	
	/**
	 * Assigned in onCreate and read by CustomImageDownloader on each image request.
	 */
	private SharedPreferences sp;
	/**
	 * Badge views and latest URLs for the to-do and mail items, kept on this object so the getters
	 * and setters below can share them.
	 */
	private BadgeView todobadge;
	private BadgeView mailbadge;
	private String todolatesturl;
	private String maillatesturl;
	
	
	public String getTodolatesturl() {
		return todolatesturl;
	}
	public BadgeView getTodobadge() {
		return this.todobadge;
	}
	public void setTodobadge(BadgeView todobadge) {
		this.todobadge = todobadge;
	}
	public BadgeView getMailbadge() {
		return this.mailbadge;
	}
	public void setMailbadge(BadgeView mailbadge) {
		this.mailbadge = mailbadge;
	}
	public void setTodolatesturl(String todolatesturl) {
		this.todolatesturl = todolatesturl;
	}
	public String getMaillatesturl() {
		return this.maillatesturl;
	}
	public void setMaillatesturl(String maillatesturl) {
		this.maillatesturl = maillatesturl;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// These preferences also hold the session id that the image downloader sends as a cookie.
		sp = getSharedPreferences("softinfo", MODE_PRIVATE);
		
		//百度云服务
		PushManager.startWork(getApplicationContext(), 0,  
			        Utils.getMetaValue(this, "api_key"));
		
		CrashHandler crashHandler = CrashHandler.getInstance(); 
		crashHandler.init(getApplicationContext()); 
		
		// Must follow the assignment of sp, because the downloader installed here reads sp on
		// every request.
		initImageLoader();
		ApplicationInfo appInfo;
		try {
			// GET_META_DATA is needed for metaData to be filled. Without any meta-data the bundle
			// is null, the exception is swallowed and appName keeps its previous value. If only
			// the "channel" key is absent, getString returns null and appName becomes null.
			appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			String msg=appInfo.metaData.getString("channel"); 
			appName=msg;
		} catch (Exception e) {}
	}
	
	public static OurApplication getInstance() {
		return application;
	}
	/**
	 * 图片加载的设置
	 */
	public static void initImageLoader(Context context) {
		// Builds a standalone configuration that caches in "winfreeinfo". It uses three loader
		// threads at priority 3 (NORM_PRIORITY 5 minus 2), processes requests LIFO so the most
		// recently requested image loads first, and sets 20 s connect and 30 s read timeouts.
		File cacheDir = StorageUtils.getOwnCacheDirectory(context,"winfreeinfo");// 获取到缓存的目录地址
		// 创建配置ImageLoader,可以不用
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				// 线程池内加载的数量
				.memoryCacheExtraOptions(1024, 1024).threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				// 你可以通过自己的内存缓存实现
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new UsingFreqLimitedMemoryCache(20 * 1024 * 1024)) // 缓存用软引用
				.memoryCacheSize(10 * 1024 * 1024).discCacheSize(5 * 1024 * 1024)
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.discCacheFileCount(50000) // 缓存的文件数量
				.discCache(new UnlimitedDiscCache(cacheDir))// 自定义缓存路径
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.imageDownloader(
						new BaseImageDownloader(context, 20 * 1000,
								30 * 1000)).writeDebugLogs().build(); // 设置图片下载器
		// 全局初始化此配置
		ImageLoader.getInstance().init(config);
	}

	@SuppressWarnings("deprecation")
	public void initImageLoader() {
		// Images are cached in memory and on disk. ic_empty is shown for an empty URI or a failed
		// load, and the aje drawable is shown while loading.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
		.cacheOnDisc(true)// 设置下载的图片是否缓存在SD卡中
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showStubImage(R.drawable.aje)
				.showImageOnFail(R.drawable.ic_empty).build();
		// Caches in imageLoader/cache. Unlike the static variant, this configuration installs
		// CustomImageDownloader, so image requests to the server carry the session cookie.
		File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(),"imageLoader/cache");// 获取到缓存的目录地址
		// 创建配置ImageLoader(所有的选项都是可选的,只使用那些你真的想定制),这个可以设定在APPLACATION里面,设置为全局的配置参数
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.defaultDisplayImageOptions(defaultOptions)// 设置图片下载和显示的工具类
				.imageDownloader(new CustomImageDownloader(getApplicationContext()))
				.discCache(new UnlimitedDiscCache(cacheDir))// 自定义缓存路径
				.build();
		ImageLoader.getInstance().init(config);
	}

	// 自定义的图片下载器
	private class CustomImageDownloader extends BaseImageDownloader {
		public CustomImageDownloader(Context context) {
			super(context);
		}
		@Override
		protected HttpURLConnection createConnection(String url, Object extra)
				throws IOException {
			// If no user.url is stored, Uri.parse("").getHost() returns null and
			// equalsIgnoreCase(null) is false, so the request is sent without a cookie.
			HttpURLConnection conn = super.createConnection(url, extra);
			 // An image request to the OA server's host carries the stored session id as its cookie.
			 // It is read per request, so a later login is used without re-initialising the loader.
			 if (conn.getURL().getHost().equalsIgnoreCase(Uri.parse(sp.getString("user.url", "")).getHost())) {
				 conn.setRequestProperty("Cookie", sp.getString("sessionid", ""));//请求加cookie
			 }
			return conn;
		}
	}
	
	// picasso加载图片缓存设置
	private void loadImageCache() {
		// Makes a Picasso instance whose OkHttp downloader caches under FileUtils.SD_PATH +
		// "cache" and installs it as the singleton. Picasso.setSingletonInstance throws if a
		// singleton already exists, so this can succeed only once, and only before the default
		// instance is first created.
		Picasso picasso = new Picasso.Builder(this)
				.downloader(
						new OkHttpDownloader(new File(FileUtils.SD_PATH
								+ "cache"))).build();

		Picasso.setSingletonInstance(picasso);
	}
}
