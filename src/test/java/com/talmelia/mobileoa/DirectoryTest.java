/*
 * Robolectric tests for the contacts directory, member list, search and check-in screens against a
 * local test server. Helpers build the directory screen and wait for its loading to end, flatten
 * the department tree into strings, click children, and fetch rows through each screen's adapter.
 * The tests cover loading and caching the tree and the users in the server's folder on external
 * storage, the cache age rule, refresh with and without network, and phone-number splitting. They
 * also cover refusal of a user cache holding other classes, search by several fields, and check-in
 * with a shadowed geocoder.
 */
package com.talmelia.mobileoa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.talmelia.mobileoa.activity.SiginInActivity;
import com.talmelia.mobileoa.activity.UserActivity;
import com.talmelia.mobileoa.activity.UserInformationActivity;
import com.talmelia.mobileoa.activity.UserSearchActivity;
import com.talmelia.mobileoa.adapter.UserAdapter;
import com.talmelia.mobileoa.bean.User;
import com.talmelia.mobileoa.utils.OurApplication;
import com.talmelia.mobileoa.utils.PhoneNumTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class DirectoryTest extends OaTestBase {

	/** The device's geocoder: the address it gives for any fix. */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			Address a = new Address(Locale.CHINA);
			a.setAddressLine(0, "北京市东城区东长安街" + (int) latitude + "号");
			return Collections.singletonList(a);
		}
	}

	@Before
	public void sdCard() {
		// External storage is marked mounted before every test, so the cache files can land on it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private File cache(String name) {
		// The cache folder is named by host and port, matching the "host.port" form from
		// Utils.getUrl.
		return new File(Environment.getExternalStorageDirectory(), "winfreeinfo/127.0.0.1." + server.port() + "/" + name);
	}

	private UserActivity directory() throws Exception {
		UserActivity a = Robolectric.buildActivity(UserActivity.class, new Intent(app, UserActivity.class)).setup().get();
		// The screen loads in the background, and the hidden progress bar marks the end of
		// loading.
		waitUntil(() -> a.findViewById(R.id.progreessBar_user).getVisibility() == View.GONE);
		return a;
	}

	/** Groups as "name(+ when expanded):child;child;". */
	private static List<String> tree(UserActivity a) {
		ExpandableListView list = a.findViewById(R.id.list);
		ExpandableListAdapter ad = list.getExpandableListAdapter();
		List<String> t = new ArrayList<>();
		for (int g = 0; g < ad.getGroupCount(); g++) {
			// Example: an expanded group 总部 with one child gives "总部+:总部\哨兵;".
			StringBuilder b = new StringBuilder(ad.getGroup(g) + (list.isGroupExpanded(g) ? "+:" : ":"));
			for (int c = 0; c < ad.getChildrenCount(g); c++) {
				b.append(ad.getChild(g, c)).append(';');
			}
			t.add(b.toString());
		}
		return t;
	}

	private static void clickChild(UserActivity a, int group, int child) {
		ExpandableListView list = a.findViewById(R.id.list);
		list.expandGroup(group);
		// performItemClick takes a flat position that counts the children of expanded groups, so
		// the group is expanded first to make the child exist.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
	}

	private void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The expected full tree has 总部 expanded with three departments and 分公司 collapsed with three;
	 * only the first group opens on load.
	 */
	private static final String SERVER_TREE = "[总部+:总部\\总经理办公室;总部\\信息中心;总部\\财务部;, "
			+ "分公司:分公司\\销售部;分公司\\客服部;分公司\\行政部;]";

	/** Row of the named user in a list of users, built by the screen's adapter. */
	private static View row(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((User) list.getAdapter().getItem(i)).getUsername())) {
				// The row is built fresh from the adapter with no view to recycle.
				return list.getAdapter().getView(i, null, list);
			}
		}
		throw new AssertionError(name + " not listed");
	}

	private static List<String> names(ListView list) {
		List<String> n = new ArrayList<>();
		// A hidden list counts as no names, and sorting makes the check ignore row order.
		for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
			n.add(((User) list.getAdapter().getItem(i)).getUsername());
		}
		Collections.sort(n);
		return n;
	}

	/** Runs the main looper with its clock moving (Picasso batches its results) until the condition holds. */
	private static void settle(Callable<Boolean> condition) throws Exception {
		// Allows fifteen seconds, and each round advances the main looper's clock by 250 ms so
		// delayed work runs.
		for (long end = System.currentTimeMillis() + 15000; !condition.call(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		}
	}

	private static void expectStart(android.app.Activity a, String action, String uri) throws Exception {
		Intent i = nextStarted(a);
		assertEquals(action, i.getAction());
		assertEquals(uri, i.getDataString());
	}

	@Test
	public void directoryLoadsFromServerAndOpensDepartmentAndSearch() throws Exception {
		login("zhangwei", "123456");
		UserActivity a = directory();
		assertEquals(SERVER_TREE, tree(a).toString());
		assertTrue(cache("department.txt").isFile() && cache("user.txt").isFile());
		// The update time was stamped during this load, within the last minute.
		assertTrue(System.currentTimeMillis() - sp.getLong("wf_update_data_time", 0) < 60000);

		clickChild(a, 0, 1);
		Intent members = nextStarted(a);
		assertEquals(UserInformationActivity.class.getName(), members.getComponent().getClassName());
		// The member screen receives the full department path, group prefix included.
		assertEquals("总部\\信息中心", members.getStringExtra("deptname"));

		a.findViewById(R.id.searchbar).performClick();
		assertEquals(UserSearchActivity.class.getName(), nextStarted(a).getComponent().getClassName());
	}

	@Test
	public void laterOpensReadCacheUntilCycleEndsOrWithoutNetwork() throws Exception {
		login("zhangwei", "123456");
		directory();
		long fetched = sp.getLong("wf_update_data_time", 0);
		// children come before the first run of dashes, groups after it; a second run ends the list
		String cached = "总部\\哨兵\n------\n总部\n--\n分公司\n";
		// The server doesn't have this tree, so seeing 哨兵 proves the screen read the cache.
		write(cache("department.txt"), cached);
		// A short pause means any new stamp would differ from the saved time.
		Thread.sleep(5);
		assertEquals("[总部+:总部\\哨兵;]", tree(directory()).toString());
		// Reading from the cache leaves the update time untouched.
		assertEquals(fetched, sp.getLong("wf_update_data_time", 0));

		// Eight days back is past the cycle, so the next open fetches from the server again.
		sp.edit().putLong("wf_update_data_time", System.currentTimeMillis() - 8 * 86400000L).commit();
		assertEquals(SERVER_TREE, tree(directory()).toString());

		write(cache("department.txt"), cached);
		// A zero time would call for a fetch, but with no network the screen falls back to the
		// cache.
		sp.edit().putLong("wf_update_data_time", 0).commit();
		setNetwork(-1);
		assertEquals("[总部+:总部\\哨兵;]", tree(directory()).toString());
	}

	@Test
	public void refreshAsksThenReloadsOnlyWithNetwork() throws Exception {
		login("zhangwei", "123456");
		UserActivity a = directory();
		// A stale cache that the refresh has to overwrite.
		write(cache("department.txt"), "总部\\哨兵\n---\n总部\n");
		// A department added on the server since the first load, the last one it lists.
		Files.write(new File(data, "directory.txt").toPath(), "D|总部\\法务部\nP|总部\\法务部|钱进|Qian Jin|13200132000||\n".getBytes(StandardCharsets.UTF_8),
				java.nio.file.StandardOpenOption.APPEND);
		// Refresh asks for confirmation first; the positive button starts the reload.
		a.findViewById(R.id.refreshbtn_user).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		waitUntil(() -> a.findViewById(R.id.progreessBar_user).getVisibility() == View.GONE);
		// The new department appears after 财务部, last in the 总部 group.
		assertEquals(SERVER_TREE.replace("财务部;", "财务部;总部\\法务部;"), tree(a).toString());
		// The cache file was rewritten from the server's data.
		assertFalse(new String(Files.readAllBytes(cache("department.txt").toPath()), StandardCharsets.UTF_8).contains("哨兵"));

		setNetwork(-1);
		a.findViewById(R.id.refreshbtn_user).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Without network, refresh only warns and the user cache stays in place.
		assertEquals("网络异常无法更新", ShadowToast.getTextOfLatestToast());
		assertTrue(cache("user.txt").isFile());
	}

	@Test
	public void ownTopDepartmentOnlyAndEmptyDepartmentSaysSo() throws Exception {
		// lina sees only her own top department.
		login("lina", "654321");
		UserActivity a = directory();
		assertEquals("[分公司+:分公司\\销售部;分公司\\客服部;分公司\\行政部;]", tree(a).toString());
		// 行政部 has no members, so a toast appears instead of the member screen.
		clickChild(a, 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("此部门暂无联系人", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void membersShowNamesCellsPhotosAndCallOrText() throws Exception {
		login("zhangwei", "123456");
		UserActivity a = directory();
		clickChild(a, 0, 1);
		UserInformationActivity info = Robolectric.buildActivity(UserInformationActivity.class, nextStarted(a)).setup().get();
		ListView list = info.findViewById(R.id.userlist);
		// Names come back sorted; 陳國華 is in traditional script.
		assertEquals(Arrays.asList("刘洋", "陳國華"), names(list));

		View chen = row(list, "陳國華"), liu = row(list, "刘洋");
		assertEquals("Chen Guohua", ((TextView) chen.findViewById(R.id.username_2)).getText().toString());
		assertEquals("13700137000", ((TextView) chen.findViewById(R.id.userphone_1)).getText().toString());
		// The photo URLs are read from log lines under the tag TEST, with the raw name under
		// /hrinfophoto/l/.
		String photos = ShadowLog.getLogsForTag("TEST").toString();
		assertTrue(photos.contains(url() + "/hrinfophoto/l/陳國華.jpg") && photos.contains(url() + "/hrinfophoto/l/刘洋.jpg"));
		ImageView chenPhoto = chen.findViewById(R.id.userportrait_1), liuPhoto = liu.findViewById(R.id.userportrait_1);
		// The shared in-memory user object, whose portrait time records the failed fetch.
		User liuUser = OurApplication.allUserData.stream().filter(u -> "刘洋".equals(u.getUsername())).findFirst().get();
		// Picasso shows the photo the server has, and keeps the placeholder (noting the failure time) where it has none
		settle(() -> chenPhoto.getDrawable().getClass().getSimpleName().equals("PicassoDrawable") && liuUser.getPortraitTime() > 0);
		// The server has no photo for 刘洋, so his row keeps the monkey placeholder.
		assertEquals(R.drawable.monkey_true, shadowOf(liuPhoto.getDrawable()).getCreatedFromResId());

		chen.findViewById(R.id.user_call).performClick();
		expectStart(info, Intent.ACTION_CALL, "tel:13700137000");
		liu.findViewById(R.id.user_sendmsg).performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// The chooser lists the numbers from the user's phone fields, in this order.
		assertArrayEquals(new CharSequence[] { "010-62345678", "13800138001", "13900139001" }, shadowOf(chooser).getItems());
		shadowOf(chooser).clickOnItem(1);
		expectStart(info, Intent.ACTION_SENDTO, "smsto:13800138001");
		// A user without a portrait bound to the recycled row: the earlier photo goes.
		new UserAdapter(info, Arrays.asList(new User()), info).getView(0, chen, list);
		// Rebinding the recycled row resets its image to the placeholder.
		assertEquals(R.drawable.monkey_true, shadowOf(chenPhoto.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void phoneFieldsSplitAndCleanAlikeInBothScreens() throws Exception {
		UserInformationActivity info = Robolectric.buildActivity(UserInformationActivity.class,
				new Intent(app, UserInformationActivity.class).putExtra("deptname", "总部")).setup().get();
		UserSearchActivity search = Robolectric.buildActivity(UserSearchActivity.class,
				new Intent(app, UserSearchActivity.class)).setup().get();
		// Each case gives the input, then the expected numbers. Two digits give none, and a run of
		// two joined numbers splits in half: 14 digits into 7 and 7, 22 into 11 and 11. Brackets
		// go, +86 goes, Chinese separators split, and a lone letter drops.
		String[][] cases = {
				{ "12" },
				{ "6234 5678", "6234 5678" },
				{ "62345676234568", "6234567", "6234568" },
				{ "6234567862345679", "62345678", "62345679" },
				{ "1380013800013900139000", "13800138000", "13900139000" },
				{ "(010)62345678", "01062345678" },
				{ "021-6234567", "021-6234567" },
				{ "+86 13800138000；0755-2345678、x", "13800138000", "0755-2345678" } };
		for (String[] c : cases) {
			String[] expected = Arrays.copyOfRange(c, 1, c.length);
			// Both screens must give the same result; the input serves as the assertion message.
			assertArrayEquals(c[0], expected, info.getCallPhoneSendMsg(c[0]));
			assertArrayEquals(c[0], expected, search.getCallPhoneSendMsg(c[0]));
		}
		// An empty field gives null and a toast.
		assertNull(info.getCallPhoneSendMsg(""));
		assertEquals("号码为空", ShadowToast.getTextOfLatestToast());

		// disposePhoneNum strips +86, mobile hyphens and a tel: prefix, and cuts overlong numbers.
		// 0755-123456789012 becomes the twelve characters 075512345678, and a 12-digit mobile
		// keeps its first 11 digits.
		assertEquals("13800138000", PhoneNumTool.disposePhoneNum("+86 138-0013-8000"));
		assertEquals("010-62345678-123", PhoneNumTool.disposePhoneNum("tel:010-62345678-123"));
		assertEquals("075512345678", PhoneNumTool.disposePhoneNum("0755-123456789012"));
		assertEquals("13800138000", PhoneNumTool.disposePhoneNum("138001380009"));
	}

	@Test
	public void userCacheWithForeignClassIsRefusedByAllReaders() throws Exception {
		login("zhangwei", "123456");
		User zhang = new User();
		zhang.setUsername("张伟");
		zhang.setDept("总部\\总经理办公室");
		// A File and a File array, neither of them a User, each placed into an otherwise valid
		// list.
		for (Object foreign : new Object[] { new File("x"), new File[0] }) {
			write(cache("department.txt"), "总部\\总经理办公室\n---\n总部\n");
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(cache("user.txt")))) {
				out.writeObject(new ArrayList<Object>(Arrays.asList(zhang, foreign)));
			}
			// Clearing the in-memory list forces a read of user.txt, and having no network keeps
			// the server out.
			OurApplication.allUserData = null;
			setNetwork(-1);
			UserActivity a = directory();
			clickChild(a, 0, 0);
			Intent members = nextStarted(a);
			// The list stays null: the cache was refused as a whole, not partly loaded.
			assertNull(OurApplication.allUserData);

			ListView list = Robolectric.buildActivity(UserInformationActivity.class, members).setup().get()
					.findViewById(R.id.userlist);
			assertNull(list.getAdapter());
			assertEquals("读取联系人数据异常，请重新登录", ShadowToast.getTextOfLatestToast());
			// The refused cache file is deleted.
			assertFalse(cache("user.txt").exists());
			UserSearchActivity search = Robolectric.buildActivity(UserSearchActivity.class,
					new Intent(app, UserSearchActivity.class)).setup().get();
			query(search, "张伟");
			// Search over the refused cache finds nothing, not even the valid 张伟.
			assertEquals("没有搜索到相关信息", ShadowToast.getTextOfLatestToast());
		}
	}

	private static ListView query(UserSearchActivity search, String text) {
		((SearchView) search.getActionBar().getCustomView().findViewById(R.id.search_view)).setQuery(text, false);
		shadowOf(Looper.getMainLooper()).idle();
		return search.findViewById(R.id.list);
	}

	@Test
	public void searchFindsTraditionalNameBySimplifiedAndCalls() throws Exception {
		login("zhangwei", "123456");
		UserActivity a = directory();
		a.findViewById(R.id.searchbar).performClick();
		UserSearchActivity search = Robolectric.buildActivity(UserSearchActivity.class, nextStarted(a)).setup().get();
		// A query in simplified script finds the name in traditional script.
		ListView list = query(search, "陈国华");
		assertEquals(Arrays.asList("陳國華"), names(list));
		row(list, "陳國華").findViewById(R.id.user_call).performClick();
		expectStart(search, Intent.ACTION_CALL, "tel:13700137000");
	}

	@Test
	public void searchOfCacheByEnglishNameMailNumberOrNothing() throws Exception {
		login("zhangwei", "123456");
		directory();
		// Makes search read user.txt from the cache that directory() wrote.
		OurApplication.allUserData = null;
		UserSearchActivity search = Robolectric.buildActivity(UserSearchActivity.class,
				new Intent(app, UserSearchActivity.class)).setup().get();
		// Matched by English name.
		ListView list = query(search, "howard");
		assertEquals(Arrays.asList("吴昊"), names(list));
		row(list, "吴昊").findViewById(R.id.user_sendmsg).performClick();
		// 吴昊 has no phone, so texting only warns and opens nothing.
		assertEquals("号码为空", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(search).getNextStartedActivity());

		// A mail prefix and a number prefix match as well.
		assertEquals(Arrays.asList("赵敏"), names(query(search, "zhaomin@")));
		assertEquals(Arrays.asList("李娜"), names(query(search, "13500135")));
		assertEquals(Collections.emptyList(), names(query(search, "xyz")));
		assertEquals("没有搜索到相关信息", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Grants fine location and enables GPS; known decides whether a last fix exists, at longitude
	 * 116.3975 and latitude 39.9087.
	 */
	private void deviceFix(boolean known) {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9087);
		fix.setLongitude(116.3975);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, known ? fix : null);
	}

	private SiginInActivity checkInScreen() {
		return Robolectric.buildActivity(SiginInActivity.class, new Intent(app, SiginInActivity.class)).setup().get();
	}

	@Test
	@Config(shadows = DeviceGeocoder.class)
	public void checkInShowsAddressAndPostsIt() throws Exception {
		login("zhangwei", "123456");
		deviceFix(true);
		SiginInActivity s = checkInScreen();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("北京市东城区东长安街39号", ((TextView) s.findViewById(R.id.textView)).getText().toString());
		assertEquals("定位成功", ShadowToast.getTextOfLatestToast());

		int before = server.checkins().size();
		s.findViewById(R.id.button_checkin).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("签到成功", ShadowToast.getTextOfLatestToast());
		List<String> checkins = server.checkins();
		assertEquals(before + 1, checkins.size());
		// The server records the user, a middle field, then longitude before latitude, then the
		// address.
		assertTrue(checkins.get(before), checkins.get(before).matches("zhangwei\\|.*\\|116\\.3975,39\\.9087\\|北京市东城区东长安街39号"));
	}

	@Test
	@Config(shadows = DeviceGeocoder.class)
	public void checkInFailsWithoutFixOrWhenServerRefuses() throws Exception {
		login("zhangwei", "123456");
		deviceFix(false);
		SiginInActivity s = checkInScreen();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("定位失败,请重试", ShadowToast.getTextOfLatestToast());
		int before = server.checkins().size();
		s.findViewById(R.id.button_checkin).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With no fix, check-in is refused before the server is contacted.
		assertEquals("定位失败，请重新签到", ShadowToast.getTextOfLatestToast());

		// Locating again after that only locates.
		deviceFix(true);
		s.findViewById(R.id.button_reloc).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("定位成功", ShadowToast.getTextOfLatestToast());
		// A session the server doesn't know makes it refuse the check-in.
		sp.edit().putString("sessionid", "DomAuthSessId=gone").commit();
		s.findViewById(R.id.button_checkin).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("签到失败", ShadowToast.getTextOfLatestToast());

		// A wrong path on the server makes the request fail, with a different message.
		sp.edit().putString("user.url", url() + "/gone").commit();
		s.findViewById(R.id.button_checkin).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("签到失败，请稍后重试", ShadowToast.getTextOfLatestToast());
		// None of the failed attempts reached the server's record.
		assertEquals(before, server.checkins().size());
	}
}
