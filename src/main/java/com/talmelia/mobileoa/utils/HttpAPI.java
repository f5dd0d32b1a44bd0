package com.talmelia.mobileoa.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.squareup.okhttp.OkHttpClient;
import com.talmelia.mobileoa.bean.Department;
import com.talmelia.mobileoa.bean.User;
import com.talmelia.mobileoa.service.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
*该类定义访问lotus网址的一系列API
*/
public class HttpAPI {
	/**
	 * Shared instance handed out by getInstance, so every caller works with the same preferences,
	 * editor, client and in-memory password.
	 */
	private static HttpAPI instance;
	/**
	 * Backing store for the session: "user.url", "user.username", "user.pwd", "user.checked",
	 * "loginflag", "sessionid" and related keys all live here.
	 */
	private SharedPreferences sp;
	public static final String UTF_8 = "UTF-8";
	/**
	 * One editor is kept for the object's lifetime, and every write through it takes effect only
	 * after commit().
	 */
	private SharedPreferences.Editor edit;
	/**
	 * Created afresh by each login, so its cookie store holds that session's cookies, which
	 * syncCookieX later copies.
	 */
	private DefaultHttpClient client;
	private Context context;
	private final static int RETRY_TIME = 3;
	private final static int TIMEOUT_CONNECTION = 10000;
	/**
	 * Used by getValue as both the connect and the read timeout: 20000 ms.
	 */
	private final static int TIMEOUT_SOCKET = 20000;
	/**
	 * Return codes of getNetworkType; 0 is returned when none of these applies.
	 */
	public final static int NETTYPE_WIFI = 0x02;   //wifi
	public final static int NETTYPE_CMNET = 0x04;  //移动net
	public final static int NETTYPE_CMWAP = 0x03;  //移动wap
	private  final OkHttpClient okHttpClient = new OkHttpClient();
	/**
	 * Kept in memory even when the user chose not to save it, so getSPPwd can still supply it for
	 * automatic relogins during this run.
	 */
	private String pwd = "";//不保存密码时只留在内存中，供本次运行重新登录

	public HttpAPI(Context context) {
		// Opens the private "softinfo" preferences and its editor once, so every method reads and
		// writes the same file.
		this.context = context;
		sp = context.getSharedPreferences("softinfo", Context.MODE_PRIVATE);
		edit = sp.edit();
	
	}
	/**
	 * The first call builds the instance with its context; later calls return that instance and
	 * ignore the context they pass.
	 */
	public static HttpAPI getInstance(Context context) {
		if(instance == null)
			instance = new HttpAPI(context);
		return instance;
	}

	private Map<String,String> cache = new HashMap<String,String>();

	/**
	 * Returns the cached string for k if one is present; on a miss k is fetched as a URL through
	 * Tools.getUrl with a 20000 ms timeout. The result is then the body text, or null for a
	 * non-200 status or any exception.
	 */
	public String getValue(String k){
		String v = cache.get(k);
		if(v == null){
			v = new Tools().getUrl(k,TIMEOUT_SOCKET);
			if(v != null && !"".equals(v) ){
				
			}
		}
		return v;
	}

	public void clearCache(){
		// Empties the lookup map used by getValue.
		cache.clear();
	}
	
    /**
     * Copies the current client's cookies into the WebView as plain "name=value" pairs, without a
     * domain attribute.
     */
    public void syncCookieX(String weburl){
        // Before any login this creates a client with an empty store. The cookie list is then
        // empty rather than null, so the WebView cookies are still wiped below and none are added.
        if(client==null)client=new DefaultHttpClient();
        List<Cookie> cookies = client.getCookieStore().getCookies();
        if (cookies != null) {

            // createInstance must run before CookieSyncManager.getInstance() at the sync call, or
            // that call fails.
            CookieSyncManager.createInstance(context);
           CookieManager cookieManager = CookieManager.getInstance();
           cookieManager.setAcceptCookie(true);//允许Cookies

            // Clears every WebView cookie first, so pages see only the cookies copied from this
            // session.
            cookieManager.removeAllCookie();
            for(int i = 0; i<cookies.size();i++) {
                Cookie cookie = cookies.get(i);
                String cookieString = cookie.getName() + "=" + cookie.getValue();
               cookieManager.setCookie(weburl, cookieString);//将cookies同步
            }
           CookieSyncManager.getInstance().sync();
        }
    }
    
    /**
     * Same copy as syncCookieX but from a given list, and each cookie carries a "domain="
     * attribute. An empty list leaves the WebView cookies untouched, because nothing is removed in
     * that case.
     */
    public void syncCookie(String weburl,List<Cookie> cookies) {
        if (!cookies.isEmpty()) {
            CookieSyncManager.createInstance(context);
           CookieManager cookieManager = CookieManager.getInstance();
           cookieManager.setAcceptCookie(true);//允许Cookies

            cookieManager.removeAllCookie();
            for (Cookie cookie : cookies) {
                String cookieString = cookie.getName() + "=" + cookie.getValue() + "; "
                        + "domain=" + cookie.getDomain();
               cookieManager.setCookie(weburl, cookieString);//将cookies同步
            }
           CookieSyncManager.getInstance().sync();
        }
    }
	
	/**
	 * 利用用户名和密码登录
	 * @return "error" 表示请求失败或没有Cookie，"wrong"表示用户名密码错误，"right"表示正确
	 */
    public String login(String url,String code1,String code2,boolean save){
    	// Stays "error" unless a branch below changes it. Any exception is swallowed by the empty
    	// catch, so network or encoding failures also come back as "error".
    	String result = "error";
		try {
			if("ZhaoShang".equals(OurApplication.appName) ){//招商的域名必须是https://开头
				if( !url.startsWith("https:")){
					url = "https://"+url.replace("http://", "");					
				}
			}else{
				if(!url.startsWith("http:")&&!url.startsWith("https:"))
					url = "http://"+url;
			}
			url = url.replace("："	, ":").toLowerCase();
		     // A new client replaces the field, so cookies from an earlier session are not carried
		     // over. Connect and read timeouts are both 30 s.
		     client = new DefaultHttpClient();
	         client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30*1000); //设置连接超时和 Socket 超时
	         client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30*1000);

			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("Username", code1));
			params.add(new BasicNameValuePair("Password", code2));

			// Credentials go as a UTF-8 form post to the base URL plus "/names.nsf?login".
			HttpPost postMethod = new HttpPost(url+"/names.nsf?login");
			postMethod.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
			
			HttpResponse rop = client.execute(postMethod);
		    Log.e("hw", "code -------" + rop.getStatusLine().getStatusCode());
			// Only status 200 is examined further; any other status yields "error" and changes no
			// preferences.
			if (rop.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String resultStr = EntityUtils.toString(rop.getEntity());
				// The server signals bad credentials with this marker in an otherwise normal 200
				// page, so the body has to be searched. "loginflag" is set to "N" in that case.
				if (resultStr.contains("_%INCORRECTPASSWORD%_")) {
					result = "wrong";
					edit.putString("loginflag", "N");
					edit.commit();
				} else {
					//Cookie转存
					List<Cookie> cookies = client.getCookieStore().getCookies();
					String sessionid = "";
					String sessioncookie = "";
					String sessiondomain = "";
					// With no cookies at all nothing is saved and the result remains "error".
					if(!cookies.isEmpty()){
						// The WebView gets the same session cookies, so pages it loads are
						// authenticated too.
						syncCookie(url, cookies);
						// Takes the first cookie in list order named either DomAuthSessId or
						// LtpaToken. If neither is present, the three session strings stay empty
						// but the login still reports "right".
						for(int i=0;i<cookies.size();i++){
							if("DomAuthSessId".equals(cookies.get(i).getName())){
								// Stored as "name=value" because later requests send the
								// "sessionid" preference verbatim as their Cookie header.
								sessionid = cookies.get(i).getName()+"="+cookies.get(i).getValue();
								sessioncookie = cookies.get(i).getValue();
								sessiondomain = cookies.get(i).getDomain();
								break;
							}else if("LtpaToken".equals(cookies.get(i).getName())){
								sessionid = cookies.get(i).getName()+"="+cookies.get(i).getValue();
								sessioncookie = cookies.get(i).getValue();
								sessiondomain = cookies.get(i).getDomain();
								break;
							}
						}
						edit.putString("user.url", url);
						edit.putString("user.username", code1);
						// Kept in memory whatever the save choice, so the relogins in the fetch
						// methods work even when the password is not stored.
						pwd = code2;
						// Saving stores the password and sets "user.checked" to "0"; otherwise the
						// password is removed and the flag is "1". The retry paths pass
						// "0".equals(user.checked) back as save, so the choice survives automatic
						// relogins.
						if(save){
							edit.putString("user.seepwd", code2);
							edit.putString("user.pwd", code2);
							edit.putString("user.checked", "0");
						}else{
							edit.remove("user.seepwd");
							edit.remove("user.pwd");
							edit.putString("user.checked", "1");
						}
						edit.putString("loginflag", "Y");
						edit.putString("sessionid", sessionid);
						edit.putString("sessioncookie", sessioncookie);
						edit.putString("sessiondomain", sessiondomain);
						edit.remove("currentTab");//重新登录后，清空上次的第一个Tab
						// One commit writes all of the keys above together.
						edit.commit();	
						result = "right";
					}
				}	
			} else {
					result = "error";			
			}
		} catch (Exception e) {}
    	return result;
    }


	public List getTodoList() {
		List list = new ArrayList();
		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 5000); // 设置连接超时和
																	// Socket 超时
			httpclient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 5000);
			String edurl = sp.getString("user.url", "")
					+ "/weboa/common/winfreeinfo.nsf/gettodo?OpenAgent&UserName="
					+ Uri.encode(sp.getString("user.username", ""));
			HttpGet httpget1 = new HttpGet(edurl);
			httpget1.addHeader("Cookie", sp.getString("sessionid", ""));
			HttpResponse response = httpclient.execute(httpget1);
			HttpEntity entity = response.getEntity();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					entity.getContent(), UTF_8)); // 获取UTF-8编码
			String line;
			while ((line = reader.readLine()) != null) {
				list.add(line);
			}
			reader.close();
			// 取完结果后要shutdown
			httpclient.getConnectionManager().shutdown();
		} catch (Exception e) {
			// 请求失败时重新登录
			login(sp.getString("user.url", ""),sp.getString("user.username", ""), getSPPwd(),"0".equals(""+sp.getString("user.checked", "")) );
			list = null;	
		}
		return list;
	}


	/**
	 * Same flow as getTodoList, but the caller supplies the complete URL. A failure likewise
	 * triggers a relogin and returns null.
	 */
	public List getMailList(String url) {
		List list = new ArrayList();
		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 5000); // 设置连接超时和
																	// Socket 超时
			httpclient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 5000);

			HttpGet httpget1 = new HttpGet(url);
			httpget1.addHeader("Cookie", sp.getString("sessionid", ""));
			HttpResponse response = httpclient.execute(httpget1);
			HttpEntity entity = response.getEntity();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					entity.getContent(), UTF_8)); // 获取UTF-8编码
			String line;

			while ((line = reader.readLine()) != null) {
				list.add(line);
			}
			reader.close();
			// 取完结果后要shutdown
			httpclient.getConnectionManager().shutdown();
		} catch (Exception e) {
			login(sp.getString("user.url", ""),sp.getString("user.username", ""), getSPPwd(),"0".equals(""+sp.getString("user.checked", "")) );
			list = null;		
		}
		return list;
	}

	public List getUserInfo(){
        List list  = new ArrayList();
        try {
            DefaultHttpClient httpclient = new DefaultHttpClient();
            httpclient.getParams().setParameter(
                    CoreConnectionPNames.CONNECTION_TIMEOUT, 15000); // 设置连接超时和 Socket 超时
            httpclient.getParams().setParameter(
                    CoreConnectionPNames.SO_TIMEOUT, 15000);
            String devicetoken = sp.getString("DeviceToken", "");
            String postdevice = "&DeviceToken="+devicetoken;
            String devicetype = "&DeviceType="+"Android";
            String url = sp.getString("user.url", "")
                    + "/weboa/common/winfreeinfo.nsf/getUserInfo?OpenAgent"+devicetype+postdevice+"&UserName="
                    + Uri.encode(sp.getString("user.username", ""));
			HttpGet httpget1 = new HttpGet(url);
            httpget1.addHeader("Cookie", sp.getString("sessionid", ""));
            HttpResponse response = httpclient.execute(httpget1);
            HttpEntity entity = response.getEntity();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    entity.getContent(), UTF_8)); // 获取UTF-8编码
            String line;
            while ((line = reader.readLine()) != null) {
                list.add(line);
            }
            reader.close();
            // 取完结果后要shutdown
            httpclient.getConnectionManager().shutdown();

            //保存updateUserDay
            if(list!=null&&list.size()>=14){
                // When the response has at least 14 lines, the 14th (index 13) is saved as
                // "updateUserDay"; shorter responses skip this.
                String updateUserDay = (String)list.get(13);
                edit.putString("updateUserDay", updateUserDay);
                edit.commit();
            }
        }catch (Exception e){
            e.printStackTrace();
            list = null;
        }
        return list;
    }

	//获得所有员工通讯录
	public List<User> getAllUser(String deptname) {
		// Downloads the person XML view and keeps only users whose enclosing DEPT matches
		// deptname, via the two-argument getUsers. Any exception gives null and no relogin.
		List<User> list = new ArrayList<User>();
		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30*1000); //设置连接超时和 Socket超时
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 25*1000);
			// 打开Person xml 文件
			String url = sp.getString("user.url", "")+ "/weboa/common/winfreeinfo.nsf/PersonXMLView/$First?OpenDocument";
			HttpGet httpget1 = new HttpGet(url);
			httpget1.addHeader("Cookie", sp.getString("sessionid", ""));
			HttpResponse response = httpclient.execute(httpget1);
			HttpEntity entity = response.getEntity();
			list = getUsers(entity.getContent(),deptname);
			httpclient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
			list = null;		
		}
		return list;
	}

	//获得所有员工通讯录
	public List<User> getAllUser() {
        Log.v("hw","zheli         li");
		// Same download as the filtered variant, but every user in the XML is returned.
		List<User> list = new ArrayList<User>();
		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();	
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30*1000); //设置连接超时和 Socket超时
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 25*1000);

			// 打开Person xml 文件
			String url = sp.getString("user.url", "")+ "/weboa/common/winfreeinfo.nsf/PersonXMLView/$First?OpenDocument";
            Log.v("hw",url);
		    HttpGet httpget1 = new HttpGet(url);
			httpget1.addHeader("Cookie", sp.getString("sessionid", ""));			
			HttpResponse response = httpclient.execute(httpget1);
			HttpEntity entity = response.getEntity();
			list = getUsers(entity.getContent());
			httpclient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
			list = null;		
		}
		return list;
	}

	//从xml文件中获取用户信息 包括，姓名，电话，邮箱等等
	public List<User> getUsers(InputStream inputStream) throws Exception {
		// Created at START_DOCUMENT, which is the parser's first event, so the list exists before
		// any user is added.
		List<User> userChild = null;
		User user = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(inputStream, "UTF-8");
			int eventType = parser.getEventType();
			// Updated at each DEPT start tag and never reset. A user after a closed DEPT keeps
			// that department's name, and a user before any DEPT gets "".
			String curdept ="";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					userChild = new ArrayList<User>();
					break;
				case XmlPullParser.START_TAG:
                    if("DEPT".equals(parser.getName()))
                        curdept = parser.getAttributeValue(0);
					// A P element starts a user and tagged children fill it: N gives the username
					// (plus the English name from attribute X), A the cellphone, B the phone
					// number and C the mail address.
					if ("P".equals(parser.getName())) {
						user = new User();
						user.setDept(curdept);
					} else if ("N".equals(parser.getName())) {
						String ename = parser
								.getAttributeValue(null, "X");
						if(!TextUtils.isEmpty(ename)){
							user.setEnglishName(ename);
							user.setSearEname();
						}
						// Steps onto the element's text event so getText returns the value. The
						// loop's own next() then lands on the closing tag.
						eventType = parser.next();											
						user.setUsername(parser.getText());						
					} else if ("A".equals(parser.getName())) {
						eventType = parser.next();
						user.setCellphone(parser.getText());
					}else if ("B".equals(parser.getName())) {
						eventType = parser.next();
						user.setPhonnumber(parser.getText());
					}else if ("C".equals(parser.getName())) {
						eventType = parser.next();
						user.setMailadd(parser.getText());
					}					
					break;
				case XmlPullParser.END_TAG:
					if ("P".equals(parser.getName())) {
						// The user is added only when its P element closes, so a P cut off by
						// malformed XML is dropped.
						userChild.add(user);
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e1) {
		
		}
		return userChild;
	}


	//传进来一个进来，区别 部门
	public List<User> getUsers(InputStream inputStream,String deptname) throws Exception {
		// Same parse as the single-argument getUsers, with a department filter at each P end tag.
		List<User> userChild = null;
		User user = null;
		try {
		
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(inputStream, "UTF-8");
			int eventType = parser.getEventType();
			String curdept ="";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					userChild = new ArrayList<User>();
					break;
				case XmlPullParser.START_TAG:
					if("DEPT".equals(parser.getName()))
						curdept = parser.getAttributeValue(0);					
					if ("P".equals(parser.getName())) {
						user = new User();
						user.setDept(curdept);
					} else if ("N".equals(parser.getName())) {
						String ename = parser
								.getAttributeValue(null, "X");
						if(!TextUtils.isEmpty(ename)){
							user.setEnglishName(ename);
							user.setSearEname();
						}
						eventType = parser.next();											
						user.setUsername(parser.getText());						
					} else if ("A".equals(parser.getName())) {
						eventType = parser.next();
						user.setCellphone(parser.getText());
					}else if ("B".equals(parser.getName())) {
						eventType = parser.next();
						user.setPhonnumber(parser.getText());
					}else if ("C".equals(parser.getName())) {
						eventType = parser.next();
						user.setMailadd(parser.getText());
					}					
					break;
				case XmlPullParser.END_TAG:					
					// Exact, case-sensitive comparison. For example, with deptname "Sales" a P
					// inside a DEPT whose first attribute is "Sales" is added, while one under
					// "sales" is not.
					if ("P".equals(parser.getName()) && curdept.equals(deptname)) {
						userChild.add(user);
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e1) {
			Log.i("hw","\u951f\u65a4\u62f7\u951f\u5c4a\u5e38\u951f\u65a4\u62f7userChild "+e1);
		}
		Log.i("hw","END parser XML"+userChild.size());
		return userChild;
	}

	//获得所有部门名称
	public List<Department> getDepts() throws Exception {
		// Stays null until START_DOCUMENT is seen. Network exceptions are not caught here and
		// propagate to the caller; only XML errors are absorbed.
		List<Department> deptchild = null;
		Department dept = null;
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30*1000); //设置连接超时和 Socket超时
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 25*1000);
			// 打开部门 xml 文件
			String url = sp.getString("user.url", "")+ "/weboa/common/winfreeinfo.nsf/getdeptxml";
			HttpGet httpget1 = new HttpGet(url);
			httpget1.addHeader("Cookie", sp.getString("sessionid", ""));
			HttpResponse response = httpclient.execute(httpget1);
			HttpEntity entity = response.getEntity();
			parser.setInput(entity.getContent(), "UTF-8");
			int eventType = parser.getEventType();
			String name = "";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					deptchild = new ArrayList<Department>();
					break;
				case XmlPullParser.START_TAG:
					name = parser.getName();
					// Here the department name is the text following the DEPT tag, unlike the
					// person XML where it is an attribute.
					if (name.equals("DEPT")) {
						dept = new Department();
						eventType = parser.next();
						dept.setName(parser.getText());
					}
					break;
				case XmlPullParser.END_TAG:
					if ("DEPT".equals(parser.getName())) {
						deptchild.add(dept);
					}
					break;
				}
				eventType = parser.next();
			}
			httpclient.getConnectionManager().shutdown();
		} catch (XmlPullParserException e1) {
			
		}
		Log.i("hw","END parser XML");
		return deptchild;
	}
	
	/**
	 * Fetches one page of finished items: Start is the caller's offset and Count is fixed at 20.
	 * For example, start 40 asks for items 40 onward. A failure triggers a relogin and returns
	 * null, as in getTodoList.
	 */
	public List getDidList(int start) {
		List list = new ArrayList();
		try {
			DefaultHttpClient httpclient = getClient();
			String edurl = sp.getString("user.url", "")
					+ "/weboa/common/winfreeinfo.nsf/getdone?OpenAgent&UserName="
					+ Uri.encode(sp.getString("user.username", "")) + "&Start=" + start+"&Count=20";
	        Log.v("hw",edurl);
			HttpGet httpget1 = new HttpGet(edurl);
			httpget1.addHeader("Cookie", sp.getString("sessionid", ""));
			HttpResponse response = httpclient.execute(httpget1);
			HttpEntity entity = response.getEntity();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					entity.getContent(), UTF_8)); // 获取UTF-8编码
			String line;
			while ((line = reader.readLine()) != null) {
				list.add(line);
			}
			reader.close();
			// 取完结果后要shutdown
			httpclient.getConnectionManager().shutdown();
		} catch (Exception e) {
			
			login(sp.getString("user.url", ""),sp.getString("user.username", ""), getSPPwd(),"0".equals(""+sp.getString("user.checked", "")) );
			list = null;
			
		}
		return list;
	}
	
	/**
	 * 获取DefaultHttpClient,设置连接和Socket的超时
	 */
	private DefaultHttpClient getClient() throws Exception {
		// Connect timeout is 30 s and read timeout is 25 s, the same values getAllUser and
		// getDepts set inline.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30*1000); //设置连接超时和 Socket超时
		httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 25*1000);
		return httpclient;	
	}
	
	/**
	 * 获取返回内容的字符串
	 * 
	 */
	public String getHttpIS(String urlstr) throws Exception {
		// Lines are appended without separators, so line breaks in the body are lost. The body is
		// decoded as gb2312, whereas the list fetches use UTF-8.
		StringBuilder sb = new StringBuilder();
		try {
			// No timeouts are set on this connection. A malformed URL is caught and yields the
			// empty string, while other I/O errors propagate.
			URL url = new URL(urlstr);
			HttpURLConnection httpconnection = (HttpURLConnection) url
					.openConnection();
			httpconnection.addRequestProperty("Cookie", sp.getString("sessionid", ""));
			InputStream is = httpconnection.getInputStream();
			// Read after getInputStream, which has already sent the request, so the status message
			// is available for the log.
			String response = httpconnection.getResponseMessage();
			Log.e("hw",response);
			InputStreamReader isr = new InputStreamReader(is, "gb2312");
			BufferedReader br = new BufferedReader(isr);

			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			br.close();
			httpconnection.disconnect();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		return sb.toString();
	}	
	
	/**
	 * 
	 * 保存文件
	 */
	
	public void saveFile(String url,Context context) throws Exception {
		// The destination is the first path from Utils.getSaveImgDir. An existing file there is
		// overwritten.
		String[] res = Utils.getSaveImgDir(context);//得到保存文件的地址
		File file = new File(res[0]);		
		DefaultHttpClient httpclient = new DefaultHttpClient();
		//设置连接超时和 Socket超时
		httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000); 
		httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 15000);
		HttpGet httpget1 = new HttpGet(url);
		httpget1.addHeader("Cookie", sp.getString("sessionid", ""));
		HttpResponse response = httpclient.execute(httpget1);
		HttpEntity entity = response.getEntity();
		InputStream is = entity.getContent();
		// Copies the body in 1 KB chunks until read returns -1. The status is not checked, so
		// whatever body the server sends is written.
		FileOutputStream fos = new FileOutputStream(file);		
		byte[] buffer = new byte[1024];
		int len ;
		while((len = is.read(buffer)) != -1){
			fos.write(buffer, 0, len);
		}
		is.close();
		fos.close();
		httpclient.getConnectionManager().shutdown();
	}

	/**
	 * 获取访问网络方式，wifi或 net 或wap
	 */
	public int getNetworkType(Context context) {
	       // Stays 0 when there is no active network or the active one is neither mobile nor
	       // Wi-Fi.
	       int nettype = 0;
	       ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	       NetworkInfo networkInfo = manager.getActiveNetworkInfo();
	       if (networkInfo == null) {
	       } else {
	           int nType = networkInfo.getType();
	           if (nType ==ConnectivityManager.TYPE_MOBILE) {
	               // On mobile, an extra info of "cmnet" in any letter case gives NETTYPE_CMNET
	               // and any other non-empty value gives NETTYPE_CMWAP. An empty value falls back
	               // to NETTYPE_CMNET.
	               String extraInfo = networkInfo.getExtraInfo();
	               if(!StringUtils.isEmpty(extraInfo)){
	                   if (extraInfo.toLowerCase().equals("cmnet")) {
	                       nettype = NETTYPE_CMNET;
	                   }else {
	                       nettype = NETTYPE_CMWAP;
	                   }
	               }else{
	                   nettype = NETTYPE_CMNET;
	               }
	           }else if (nType == ConnectivityManager.TYPE_WIFI) {
	               nettype = NETTYPE_WIFI;
	           }
	       }
	       return nettype;
	}

    public String getSPURL(){
    	// Base URL as normalised and stored by the last successful login; empty before any login.
    	return sp.getString("user.url", "");
    }
	
    public String getSPUsername(){
    	return sp.getString("user.username", "");
    }

    public String getSPPwd(){
    	// Returns the saved password when the user chose to save it, otherwise the in-memory copy
    	// from the last login in this run. The result is empty if neither exists.
    	return sp.getString("user.pwd", pwd);
    }
    
    public String getSPMailpath(){
    	// Reads a mail path that none of the shown methods write.
    	return sp.getString("emailpath", "");
    }
    


    /**
     * Inner class so that getUrl can read the enclosing object's preferences for the session
     * cookie.
     */
    public class Tools{
		/**
		 * Uses overtime for both the connect and read timeouts. A 200 response returns the body
		 * decoded as gb2312 with line breaks dropped; any other status or any exception returns
		 * null.
		 */
		public String getUrl(String url,int overtime) {

			try {
				
				DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
				Log.v("hw","2");
				defaultHttpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, overtime);
				defaultHttpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, overtime);
				HttpGet httpget1 = new HttpGet(url);
				Log.v("hw","3");
				httpget1.addHeader("Cookie", sp.getString("sessionid", ""));
				HttpResponse httpResponse = defaultHttpClient.execute(httpget1);
				
				if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {  //200
					HttpEntity entity = httpResponse.getEntity();
					
					BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(),"gb2312"));
					 StringBuilder sb = new StringBuilder();
					 String line;		
			         while ((line = reader.readLine()) != null) {
			        	 sb.append(line);					
							
			         }
			         reader.close();
			         defaultHttpClient.getConnectionManager().shutdown();
			         return sb.toString();			
				} //200
				defaultHttpClient.getConnectionManager().shutdown();
			}catch(Exception e){
				Log.v("hw", "异常 :    "+e);
				e.printStackTrace();
			}			
			return null;
		}
    }

}
