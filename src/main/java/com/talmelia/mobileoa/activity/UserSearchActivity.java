/*
 * Lets the user search a user directory by typing into a SearchView in the action bar, then call
 * or text a chosen person. The user list comes from the app-wide list in OurApplication when it
 * has entries. Otherwise it is read from a serialized file cached per server on external storage,
 * and only allowed classes may be loaded from it. Each user then gets a portrait URL built from
 * the stored server URL. Every text change filters the list by the kind of query and shows the
 * matches. A row's call or text action passes the raw phone field through a splitter, which either
 * acts at once or offers a choice dialog.
 */
package com.talmelia.mobileoa.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.spreada.utils.chinese.ZHConverter;
import com.talmelia.mobileoa.R;
import com.talmelia.mobileoa.adapter.UserAdapter;
import com.talmelia.mobileoa.baseactivity.BaseActivity;
import com.talmelia.mobileoa.bean.User;
import com.talmelia.mobileoa.utils.OurApplication;
import com.talmelia.mobileoa.utils.PhoneNumTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity serves both as the SearchView query listener and as the UserAdapter callback, so
 * call and text actions from result rows come back to doCallMSG here.
 */
public class UserSearchActivity extends BaseActivity implements
        SearchView.OnQueryTextListener, UserAdapter.IdoCallMSG {
    private ListView listView;
    private Object[] names;
    private ArrayAdapter<String> adapter;
    private List<User> data;
    /**
     * Two converters, one to simplified and one to traditional Chinese, let a Chinese query match
     * usernames written in either script.
     */
    private ZHConverter converterSIMPLIFIED = ZHConverter.getInstance(ZHConverter.SIMPLIFIED);
    private ZHConverter converterTRADITIONAL = ZHConverter.getInstance(ZHConverter.TRADITIONAL);
    private ArrayList<String> mAllList = new ArrayList<String>();
    /**
     * These patterns are used with String.matches, which must match the whole string, so a key is
     * Chinese only if every character is in the CJK range, and likewise for letters and digits.
     */
    private String ChineseReg = "[\\u4e00-\\u9fa5]+";
    private String EnglishReg = "[A-Za-z]+";
    private String NumberReg = "[0-9]+";
    private SharedPreferences sp;
    /**
     * Base server URL read from the "softinfo" preferences; an empty value skips the file cache in
     * loadData and yields portrait URLs with an empty prefix.
     */
    private String portraitUrl;
    private SearchView searchView;
    private Dialog selDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_search);
        initActionbar();
        // Shows the keyboard when the screen opens and resizes the window so the results list
        // stays above it.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        listView = (ListView) findViewById(R.id.list);
        // The list stays hidden until a non-empty query gives matches.
        listView.setVisibility(View.INVISIBLE);
        sp = getSharedPreferences("softinfo", MODE_PRIVATE);
        portraitUrl = sp.getString("user.url", "");
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The cast assumes the adapter set in updateLayout returns User objects for its
                // rows.
                User rowview = (User) listView.getItemAtPosition(position);
                String username = rowview.getUsername();
                Toast.makeText(UserSearchActivity.this, username,
                        Toast.LENGTH_SHORT).show();
            }
        });

        loadData();
        listView.setTextFilterEnabled(true);
        searchView.setOnQueryTextListener(this);
        searchView.setSubmitButtonEnabled(false);
    }

    public void initActionbar() {
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mTitleView = mInflater.inflate(R.layout.custom_action_bar_layout,null);
        getActionBar().setCustomView(mTitleView,new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.WRAP_CONTENT));
        searchView = (SearchView) mTitleView.findViewById(R.id.search_view);
    }

    /**
     * Fills data either by sharing the application's list or by deserializing the cached file,
     * then overwrites every user's portrait URL.
     */
    public void loadData() {
        if (OurApplication.allUserData != null && OurApplication.allUserData.size() > 0) {
            // The shared list itself is assigned, not copied, so the setPortrait calls below
            // change the same User objects the application holds.
            data = OurApplication.allUserData;
        } else {
            try {
                String urlpath = portraitUrl;
                if (!TextUtils.isEmpty(urlpath)) {
                    String urllc = urlpath.toLowerCase();
                    String host = urllc;
                    String portStr = "";
                    try {
                        if (urllc.startsWith("http:")
                                || urllc.startsWith("https:")) {
                            URL url = new URL(urllc);
                            host = url.getHost();
                            int port = url.getPort();
                            portStr = (port > 0) ? "." + port : "";
                        }
                        // cached user list lives per server under external storage
                        String directory = Environment
                                .getExternalStorageDirectory()
                                + "/winfreeinfo/"
                                + host
                                + portStr;
                        File path = new File(directory);
                        if (!path.exists()) {
                            // On a first run only the folder is created; opening the missing
                            // user.txt then throws FileNotFoundException, which the catch below
                            // swallows, leaving data null.
                            path.mkdirs();
                        }
                        File file = new File(directory, "user.txt");
                        // The subclass checks each class name in the stream with isUserListClass
                        // before it is resolved, so a stream naming any other class fails with
                        // InvalidClassException, and data is left unset.
                        ObjectInputStream input = new ObjectInputStream(
                                new FileInputStream(file)) {
                            @Override
                            protected Class<?> resolveClass(ObjectStreamClass desc)
                                    throws IOException, ClassNotFoundException {
                                if (!isUserListClass(desc.getName())) {
                                    throw new InvalidClassException(desc.getName(),
                                            "unexpected class in user list");
                                }
                                return super.resolveClass(desc);
                            }
                        };
                        try {
                            // An unchecked cast: if the top object is not a List, the
                            // ClassCastException lands in the catch below.
                            data = (List<User>) input.readObject();
                        } finally {
                            // Closing in finally releases the file even when readObject throws.
                            input.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // With no data, no portraits are set and every query returns an empty list.
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                User user = data.get(i);
                String portraiturl = portraitUrl
                        + "/oanames.nsf/GetUserPortrait?OpenAgent&UserName="
                        + user.getUsername();
                user.setPortrait(portraiturl);
            }
        }
    }

    /**
     * Allowlist for deserialization. Array names lose their leading '[' marks. Object elements
     * such as "[Ljava.util.ArrayList;" are reduced to "java.util.ArrayList", and single-letter
     * primitive element types like "[I" are accepted at once. It then accepts classes in User's
     * own package, top-level java.lang classes only (java.lang.String yes,
     * java.lang.reflect.Method no), and anything under java.util, subpackages included.
     */
    private static boolean isUserListClass(String name) {
        String className = name;
        while (className.startsWith("[")) {
            className = className.substring(1);
        }
        if (className.length() != name.length()) {
            if (className.startsWith("L") && className.endsWith(";")) {
                className = className.substring(1, className.length() - 1);
            } else {
                // Reached only for array names whose element is not an "L...;" type; a lone
                // primitive code such as "I" or "J" has length 1.
                return className.length() == 1;
            }
        }
        String beanPackage = User.class.getName().substring(0, User.class.getName().lastIndexOf('.') + 1);
        if (className.startsWith(beanPackage)) {
            return true;
        }
        if (className.startsWith("java.lang.")) {
            return className.indexOf('.', "java.lang.".length()) == -1;
        }
        return className.startsWith("java.util.");
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Clearing the query hides the results rather than showing every user.
        if (TextUtils.isEmpty(newText)) {
            listView.setVisibility(View.INVISIBLE);
            listView.clearTextFilter();
        } else {
            List<User> users = queryUsers(newText);
            updateLayout(users);
        }
        // Returning false lets the SearchView carry on with its default handling.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting only hides the list when empty; matches are already shown as the text
        // changes.
        if(TextUtils.isEmpty(query)){
            listView.setVisibility(View.INVISIBLE);
        }
        return false;
    }

    /**
     * Matches the query against username (both Chinese script forms) and cellphone (also
     * converted), then against the English name and email with spaces removed and lowercased. The
     * contains checks keep each user in the result at most once.
     */
    public List<User> searchItem(String name) {
        List<User> users = new ArrayList<User>();
        String nameSIMPLIFIED = converterSIMPLIFIED.convert(name);
        String nameTRADITIONAL = converterTRADITIONAL.convert(name);
        for (int i = 0; i < data.size(); i++) {
            User user = data.get(i);
            int index = user.getUsername().indexOf(nameTRADITIONAL);
            int index2 = user.getUsername().indexOf(nameSIMPLIFIED);
            String ename = user.getEnglishName();
            String cellphone = user.getCellphone();
            String email = user.getMailadd();
            int numindex = -1;
            int numindex2 = -1;
            if (cellphone != null && !users.contains(user)) {
                numindex = user.getCellphone().indexOf(nameTRADITIONAL);
                numindex2 = user.getCellphone().indexOf(nameSIMPLIFIED);
            }
            if ((index != -1 || index2 != -1) && !users.contains(user)) {
                users.add(user);
            } else if ((numindex != -1 || numindex2 != -1) && !users.contains(user)) {
                users.add(user);
            }
            if (!TextUtils.isEmpty(ename)) {
                String tmpEname = ename.replaceAll(" ", "").toLowerCase();
                String enamekey = name.replaceAll(" ", "").toLowerCase();
                if (tmpEname.contains(enamekey) && !users.contains(user)) {
                    users.add(user);
                }
            }
            if (!TextUtils.isEmpty(email)) {
                String tmpemail = email.replaceAll(" ", "").toLowerCase();
                String emailkey = name.replaceAll(" ", "").toLowerCase();
                if (tmpemail.contains(emailkey) && !users.contains(user)) {
                    users.add(user);
                }
            }
        }
        return  users;
    }

    private List<User> queryUsers(String searcherKey) {
        int type = 0;
        // Spaces are stripped for matching, but the kind is chosen from the raw key, so "张 三" or
        // "li si" contain a space and fall to the mixed kind 0.
        String tmpSearcherKey = searcherKey.replaceAll(" ", "").toLowerCase();
        List<User> users = new ArrayList<User>();
        if (data == null) {
            return users;
        }
        String nameSIMPLIFIED = null;
        String nameTRADITIONAL = null;
        // 1: Chinese, 2: letters, 3: digits, 0: mixed
        if (searcherKey.matches(ChineseReg)) {
            nameSIMPLIFIED = converterSIMPLIFIED.convert(tmpSearcherKey);
            nameTRADITIONAL = converterTRADITIONAL.convert(tmpSearcherKey);
            type = 1;
        } else if (searcherKey.matches(EnglishReg)) {
            type = 2;
        } else if (searcherKey.matches(NumberReg)) {
            type = 3;
        }
        // Each kind tries fields in its own order through else chains, so a user is added once at
        // most, on the first field that contains the key.
        for (int i = 0; i < data.size(); i++) {
            User user = data.get(i);
            if (1 == type) {
                // The Chinese key is matched in both converted forms against the lowercased
                // username, and the cellphone is the fallback.
                String username = user.getUsername().toLowerCase();
                if ((-1 != username.indexOf(nameSIMPLIFIED)) || (-1 != username.indexOf(nameTRADITIONAL))) {
                    users.add(user);
                } else {
                    String phone = user.getCellphone();
                    if (!TextUtils.isEmpty(phone) && -1 != phone.toLowerCase().indexOf(tmpSearcherKey)) {
                        users.add(user);
                    }
                }
            } else if (2 == type) {
                // A letters-only key is tried against email, then the searchable English name,
                // then phone, then username.
                String email = user.getMailadd();
                if (!TextUtils.isEmpty(email) && -1 != email.replace(" ", "").toLowerCase().indexOf(tmpSearcherKey)) {
                    users.add(user);
                } else {
                    String searEname = user.getSearEname();
                    if (!TextUtils.isEmpty(searEname) && -1 != searEname.toLowerCase().indexOf(tmpSearcherKey)) {
                        users.add(user);
                    } else {
                        String phone = user.getCellphone();
                        if (!TextUtils.isEmpty(phone) && -1 != phone.replace(" ", "").toLowerCase().indexOf(tmpSearcherKey)) {
                            users.add(user);
                        } else {
                            String username = user.getUsername();
                            if (-1 != username.toLowerCase().indexOf(tmpSearcherKey)) {
                                users.add(user);
                            }
                        }
                    }
                }
            } else if (3 == type) {
                // A digits-only key tries phone first, since that is the likeliest match, then
                // email and username.
                String phone = user.getCellphone();
                if (!TextUtils.isEmpty(phone) && -1 != phone.replace(" ", "").toLowerCase().indexOf(tmpSearcherKey)) {
                    users.add(user);
                } else {
                    String email = user.getMailadd();
                    if (!TextUtils.isEmpty(email) && -1 != email.replace(" ", "").toLowerCase().indexOf(tmpSearcherKey)) {
                        users.add(user);
                    } else {
                        String username = user.getUsername();
                        if (-1 != username.toLowerCase().indexOf(tmpSearcherKey)) {
                            users.add(user);
                        }
                    }
                }
            } else if (0 == type) {
                // A mixed key tries email, phone, username and then the searchable English name.
                String email = user.getMailadd();
                if (!TextUtils.isEmpty(email) && -1 != email.replace(" ", "").toLowerCase().indexOf(tmpSearcherKey)) {
                    users.add(user);
                } else {
                    String phone = user.getCellphone();
                    if (!TextUtils.isEmpty(phone) && -1 != phone.replace(" ", "").toLowerCase().indexOf(tmpSearcherKey)) {
                        users.add(user);
                    } else {
                        String username = user.getUsername();
                        if (-1 != username.toLowerCase().indexOf(tmpSearcherKey)) {
                            users.add(user);
                        } else {
                            String searEname = user.getSearEname();
                            if (!TextUtils.isEmpty(searEname) && -1 != searEname.toLowerCase().indexOf(tmpSearcherKey)) {
                                users.add(user);
                            }
                        }
                    }
                }
            }
        }
        return users;
    }

    /**
     * A new UserAdapter is built per query with this activity as its callback. No matches hide the
     * list and show a short toast saying nothing was found.
     */
    public void updateLayout(List<User> users) {
        if (users != null && users.size() > 0) {
            ListAdapter adapter = new UserAdapter(this, users, this);
            listView.setAdapter(adapter);
            listView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.INVISIBLE);
            Toast.makeText(UserSearchActivity.this, "没有搜索到相关信息", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void doCallMSG(final String action ,String cellPhone) {
        // A null result (empty field, already reported by a toast) or an empty array (a one- or
        // two-character field) means nothing is done.
        String[] phones = getCallPhoneSendMsg(cellPhone);
        if (phones != null && phones.length > 0) {
            if(phones.length == 1){
                doCallOrSendMSG(action,phones[0]);
            }else {
                showSelectDailog(action,phones);
            }
        }
    }

    /**
     * Lists the candidate numbers; the tapped index selects from the same array, and the chosen
     * action then runs on that number.
     */
    private void showSelectDailog(final String action, final String[] items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(UserSearchActivity.this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doCallOrSendMSG(action,items[which]);
            }
        });
        selDialog = builder.create();
        selDialog.show();
    }

    private void doCallOrSendMSG(String action,String phone) {
        // The literals equal the Intent.ACTION_SENDTO and Intent.ACTION_CALL values. SENDTO opens
        // a message to the number, CALL dials it directly, and any other action is ignored.
        if ("android.intent.action.SENDTO".equals(action)) {
            Uri smsToUri = Uri.parse("smsto:" + phone);
            Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
            startActivity(intent);
        } else if ("android.intent.action.CALL".equals(action)) {
            Uri uri = Uri.parse("tel:" + phone);
            Intent intent = new Intent(Intent.ACTION_CALL, uri);
            startActivity(intent);
        }
    }

    /**
     * Splits a raw phone field into callable numbers: runs of 7, 8 or 11 digits
     * are cut into equal parts, long free text is split on separators.
     */
    public String[] getCallPhoneSendMsg(String phoneNum) {
        List<String> resPhone = new ArrayList<String>();
        if (TextUtils.isEmpty(phoneNum)) {
            Toast.makeText(UserSearchActivity.this, "号码为空", Toast.LENGTH_SHORT).show();
            return null;
        } else {
            // Fields of one or two characters add nothing, so an empty array is returned rather
            // than null.
            if(phoneNum.length() > 0 && phoneNum.length() < 3){
                //不做处理
            } else if (phoneNum.length() >= 3 && phoneNum.length() < 11) {
                // Fields of 3 to 10 characters are kept as they are, without passing through
                // disposePhoneNum.
                resPhone.add(phoneNum);
            } else if (phoneNum.length() % 7 == 0 && phoneNum.matches("^([0-9]{7,1000}$)")) {
                for (int index = 0; index < phoneNum.length() / 7; index++) {
                    String phone = phoneNum.substring(index * 7, (index + 1) * 7);
                    String tmpString = PhoneNumTool.disposePhoneNum(phone);
                    // Parts that come out of disposePhoneNum shorter than three characters are
                    // dropped, both here and in the branches below.
                    if (tmpString.length() >= 3){
                        resPhone.add(tmpString);
                    }
                }
            } else if (phoneNum.length() % 8 == 0 && phoneNum.matches("^([0-9]{8,1000}$)")) {
                for (int index = 0; index < phoneNum.length() / 8; index++) {
                    String phone = phoneNum.substring(index * 8, (index + 1) * 8);
                    String tmpString = PhoneNumTool.disposePhoneNum(phone);
                    if (tmpString.length() >= 3){
                        resPhone.add(tmpString);
                    }
                }
            } else if (phoneNum.length() % 11 == 0 && phoneNum.matches("^([0-9]{11,1000}$)")) {
                for (int index = 0; index < phoneNum.length() / 11; index++) {
                    String phone = phoneNum.substring(index * 11, (index + 1) * 11);
                    String tmpString = PhoneNumTool.disposePhoneNum(phone);
                    if (tmpString.length() >= 3){
                        resPhone.add(tmpString);
                    }
                }
            } else if(phoneNum.length() >= 11 && phoneNum.length() < 15){
                String tmpString = PhoneNumTool.disposePhoneNum(phoneNum);
                if (tmpString.length() >= 3) {
                    resPhone.add(tmpString);
                }
            } else if(phoneNum.length() >= 15){
                // Longer free text has its ASCII and full-width separators (commas, enumeration
                // marks, spaces, semicolons, dots, slashes, opening brackets, colons) turned into
                // commas and is split there. A hyphen is not a separator, and a part that cleans
                // down to fewer than three characters is skipped.
                String[] resPhoneArr = phoneNum.replace("，",",")
                        .replace("、",",").replace(" ",",").replace("；",",")
                        .replace(";",",").replace(".",",").replace("\\",",")
                        .replace("/",",").replace("(",",").replace("（",",")
                        .replace(":",",").replace("：",",").trim().split(",");
                for (String phone : resPhoneArr) {
                    String tmpString = PhoneNumTool.disposePhoneNum(phone);
                    if (tmpString.length() >= 3){
                        resPhone.add(tmpString);
                    }
                }
            }
            String[] result = resPhone.toArray(new String[resPhone.size()]);
            return result;
        }
    }
}
