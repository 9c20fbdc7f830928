/*
 * Exercises the main screen and the news screens against the stub server, reaching pages through
 * MainActivity's static adapter, pager and indicator and finding rows by the text they show. The
 * helpers build on one another. row finds a shown row by its text, click taps it the way the list
 * would, and tapCentreTab and pull fake touches. pickGroup joins them to carry a group choice from
 * SelectTypeActivity back into the main screen as an activity result. The paging tests route one
 * path each to a LocalServer and count the rows once page 2 has been added.
 */
package com.jaltero.yq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.jaltero.yq.activity.DetailActivity;
import com.jaltero.yq.activity.MainActivity;
import com.jaltero.yq.activity.SearchActivity;
import com.jaltero.yq.activity.SelectTypeActivity;
import com.jaltero.yq.activity.SentimentNewsActivity;
import com.jaltero.yq.activity.SettingActivity;
import com.jaltero.yq.fragment.BaseFragment;
import com.jaltero.yq.unit.Constants;
import com.wj.manager.CommonManager;
import com.wj.manager.ThreadPoolManager;
import com.wj.manager.UserManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/** The main screen, the news lists, group selection, monitoring and keyword news. */
@Config(qualifiers = "h1600dp")
public class NewsJobsTest extends AppTest {

	/**
	 * The user encode under which these tests store and read group ids and names.
	 */
	private static final String USER = "E5A1C001";

	private static String title(int position) {
		return String.valueOf(MainActivity.adapter.getPageTitle(position));
	}

	/** The list of the main screen's page at that position. */
	private static ListView list(int position) {
		// Goes through the adapter for the fragment of that page, whose view holds the list.
		Fragment page = (Fragment) MainActivity.adapter.instantiateItem(MainActivity.pager, position);
		return page.getView().findViewById(android.R.id.list);
	}

	/** The shown row whose text view (id) reads text, or null. */
	private static View row(ListView list, int id, String text) {
		// Only the children laid out at the moment are searched, so a row scrolled off the list
		// counts as missing.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView view = list.getChildAt(i).findViewById(id);
			// isShown skips a matching view that is hidden within its row.
			if (view != null && view.isShown() && text.equals(view.getText().toString()))
				return list.getChildAt(i);
		}
		return null;
	}

	private static void click(ListView list, View row) {
		// The position and id come from the list itself, so the item click listener gets the same
		// arguments as from a real tap.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** Taps the middle of the tab strip. */
	private static void tapCentreTab() {
		View indicator = MainActivity.indicator;
		long t = SystemClock.uptimeMillis();
		// The centre of the strip, where the middle tab sits.
		float x = indicator.getWidth() / 2f, y = indicator.getHeight() / 2f;
		indicator.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		indicator.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Drags a pull-to-refresh list down from its top and lets go. */
	private static void pull(View view) {
		long t = SystemClock.uptimeMillis();
		// The two moves take the finger from 10 to 400 pixels before it lifts, a long pull from
		// the top of the list.
		float[] ys = { 10, 40, 400, 400 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], 10, ys[i], 0));
	}

	/** Taps the "more" tab in the middle, picks a group on the selection screen and hands its result back. */
	private static void pickGroup(MainActivity main, String group) {
		tapCentreTab();
		// The main screen asks for the choice with startActivityForResult, so the request is read
		// from the shadow and the selection screen is started with its intent.
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		SelectTypeActivity select = start(SelectTypeActivity.class, request.intent);
		ListView list = select.findViewById(R.id.list);
		// The group rows load in the background, so the row is awaited before the click.
		assertTrue(await(() -> row(list, R.id.radio, group) != null));
		click(list, row(list, R.id.radio, group));
		assertTrue(select.isFinishing());
		// The result is handed back by hand from the finished selection screen to the main screen.
		shadowOf(main).receiveResult(request.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
	}

	/** Tabs from the groups, the 栏目 tiles, the "more" tab and the exit. */
	@Test
	public void mainScreen() throws Exception {
		signIn("13800000001", "123456");
		MainActivity main = start(MainActivity.class);
		// Pages 0, 3 and 4 carry fixed titles, and the screen opens on page 1.
		assertEquals("栏目 观察 监测", title(0) + " " + title(3) + " " + title(4));
		assertEquals(1, MainActivity.pager.getCurrentItem());
		// ∨ marks the page whose group can be chosen, and it appears once the groups are loaded.
		assertTrue(await(() -> title(1).endsWith("∨")));
		assertTrue(await(() -> UserManager.getGroupDB().size() == 5)); // the groups table is rewritten in the background
		// Page 1's title is the second group in the table followed by ∨.
		assertEquals(title(1), UserManager.getGroupDB().get(1).get("title") + "∨");
		// the titles read on the strip, and the selected one stands apart
		int strip = ((ColorDrawable) MainActivity.indicator.getBackground()).getColor() & 0xffffff;
		assertNotEquals(strip, MainActivity.indicator.getTextColor() & 0xffffff);
		assertNotEquals(strip, MainActivity.indicator.getSelectedColor() & 0xffffff);
		assertNotEquals(MainActivity.indicator.getTextColor(), MainActivity.indicator.getSelectedColor());

		// A tap in the centre of the strip asks SelectTypeActivity for a result.
		tapCentreTab();
		assertEquals(SelectTypeActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		int[] tiles = { R.id.pic1, R.id.pic2, R.id.pic3, R.id.pic4 };
		// Tiles pic1 to pic4 open pages 1 to 4; the pager is set back to page 0 before each tap.
		for (int i = 0; i < 4; i++) {
			MainActivity.pager.setCurrentItem(0, false);
			main.findViewById(tiles[i]).performClick();
			assertEquals(i + 1, MainActivity.pager.getCurrentItem());
		}
		MainActivity.pager.setCurrentItem(0, false);
		// Clearing the started screens makes nextIntent read the intent of the tile tapped next.
		shadowOf(app()).clearNextStartedActivities();
		main.findViewById(R.id.pic5).performClick();
		assertEquals(SearchActivity.class.getName(), nextIntent().getComponent().getClassName());
		main.findViewById(R.id.pic6).performClick();
		assertEquals(SettingActivity.class.getName(), nextIntent().getComponent().getClassName());

		// A cache file dated a minute back must be deleted when the app exits.
		File cached = new File(main.getCacheDir(), "old.xml");
		assertTrue(cached.createNewFile() && cached.setLastModified(System.currentTimeMillis() - 60000));
		main.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("确定退出软件吗?", shadowOf(dialog).getTitle().toString());
		// The dialog alone does not finish the screen.
		assertFalse(main.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(await(main::isFinishing));
		assertFalse(cached.exists());
		assertTrue(waitUntil(() -> ThreadPoolManager.tasklist.isEmpty())); // the requests still running have been answered
	}

	/** The 快讯 page loads its groups and recommended news; a read item shows its mark after a pull. */
	@Test
	public void newsLists() {
		signIn("13800000001", "123456");
		MainActivity main = start(MainActivity.class);
		ListView list = list(1);
		String title = "空气质量今日午后逐步好转";
		// Both rows come from the first load of the page.
		assertTrue(await(() -> row(list, R.id.title, title) != null && row(list, R.id.title, "房价与通勤时间的取舍") != null));
		assertTrue(texts(main).contains("京津冀启动重污染天气联合应急响应"));
		// The group stored for this user under 1001 is named 推荐.
		assertEquals("推荐", UserManager.getGroupName(USER, "1001"));
		// each page looks up its own views, though the pages beside it were made after it
		assertSame(list, ((BaseFragment) MainActivity.adapter.instantiateItem(MainActivity.pager, 1)).findViewById(android.R.id.list));

		click(list, row(list, R.id.title, title));
		Activity detail = next();
		assertEquals(DetailActivity.class, detail.getClass());
		assertEquals("112", detail.getIntent().getStringExtra("id"));
		// When the intent does not mark the news as read, the id is written to the read list in
		// the background, so it is awaited.
		if (!"1".equals(detail.getIntent().getStringExtra("read")))
			assertTrue(await(() -> CommonManager.isInReadList("112")));
		// The adapter is kept so the wait can tell when the pull has put a new one in place.
		Object shown = list.getAdapter();
		pull((View) list.getParent());
		assertTrue(await(() -> list.getAdapter() != shown && row(list, R.id.title, title) != null));
		// circle is the read mark, shown on the reloaded row.
		assertEquals(View.VISIBLE, row(list, R.id.title, title).findViewById(R.id.circle).getVisibility());
	}

	/** Picking 时政 on the 快讯 page returns it and reloads the page with that group's news. */
	@Test
	public void groupSelection() {
		signIn("13800000001", "123456");
		MainActivity main = start(MainActivity.class);
		assertTrue(await(() -> title(1).endsWith("∨")));
		pickGroup(main, "时政");
		ListView list = list(1);
		// The old group's row must be gone, so the page was reloaded rather than added to.
		assertTrue(await(() -> row(list, R.id.title, "异地就医直接结算覆盖全部统筹地区") != null && row(list, R.id.title, "房价与通勤时间的取舍") == null));
		assertEquals("时政∨", title(1));
		// The choice is stored as group 11 under 1001 for this user.
		assertEquals("11", UserManager.getGroupId(USER, "1001"));
	}

	/** 监测 counts the keywords of all groups, then of the group picked; a keyword opens its news. */
	@Test
	public void monitoring() throws Exception {
		signIn("13800000001", "123456");
		MainActivity main = start(MainActivity.class);
		MainActivity.pager.setCurrentItem(4, false);
		ListView list = list(4);
		assertTrue(await(() -> row(list, R.id.title, "雾霾") != null && row(list, R.id.title, "交通") != null));
		// The num view shows the keyword's count.
		assertEquals("4", ((TextView) row(list, R.id.title, "雾霾").findViewById(R.id.num)).getText().toString());
		// a refresh the server refuses keeps the rows shown
		try (LocalServer server = new LocalServer("<data><code>2005</code><message>查询失败</message></data>")) {
			server.route("/auth/keyword/");
			waitUntil(() -> false, Constants.DELAYTIME); // past the interval in which the last reply is reused
			pull((View) list.getParent());
			View header = ((PullToRefreshBase<?>) list.getParent()).getLoadingLayoutProxy();
			// A query shows the server was asked, and the header height back at 0 shows the
			// refresh has ended.
			assertTrue(await(() -> !server.queries.isEmpty() && header.getLayoutParams().height == 0));
			assertNotNull(row(list, R.id.title, "雾霾"));
		}
		// With the server closed, the group choice and its reload go to the stub server again.
		pickGroup(main, "民生");
		assertTrue(await(() -> row(list, R.id.title, "房价") != null && row(list, R.id.title, "雾霾") == null));
		shadowOf(app()).clearNextStartedActivities();
		click(list, row(list, R.id.title, "房价"));
		Intent intent = nextIntent();
		assertEquals(SentimentNewsActivity.class.getName(), intent.getComponent().getClassName());
		// The keyword's id and title travel to the news screen as extras.
		assertEquals("3 房价", intent.getStringExtra("keyword_id") + " " + intent.getStringExtra("header_title"));
	}

	/** A keyword's news with its total, then filtered by source type and by attribute. */
	@Test
	public void keywordNews() {
		signIn("13800000001", "123456");
		Intent intent = new Intent(app(), SentimentNewsActivity.class);
		intent.putExtra("type", "1").putExtra("keyword_id", "1").putExtra("header_title", "雾霾").putExtra("num", "4");
		SentimentNewsActivity news = start(SentimentNewsActivity.class, intent);
		ListView list = news.findViewById(android.R.id.list);
		String weibo = "今早能见度不足两百米，出门记得戴口罩";
		assertTrue(await(() -> row(list, R.id.title, "冬季供暖季空气与水质监测报告") != null && row(list, R.id.title, weibo) != null));
		// The header texts begin with the keyword title.
		assertTrue(texts(news).startsWith("雾霾\n"));

		// This header opens the source-type list, where 微博(2) is a source with two items.
		news.findViewById(R.id.sentiment_news_header_select_layout2).performClick();
		ListView sources = news.findViewById(R.id.list2);
		assertTrue(await(() -> row(sources, R.id.radio, "微博(2)") != null));
		click(sources, row(sources, R.id.radio, "微博(2)"));
		assertTrue(await(() -> row(list, R.id.title, "冬季供暖季空气与水质监测报告") == null && row(list, R.id.title, weibo) != null));
		// The total follows the filter and reads 2条.
		assertTrue(texts(news).contains("2条\n"));

		// a choice closed without saving is dropped, so a later save changes nothing
		news.findViewById(R.id.sentiment_news_header_select_layout4).performClick();
		((RadioGroup) news.findViewById(R.id.group1)).getChildAt(3).performClick();
		news.findViewById(R.id.sentiment_news_header_select_layout4).performClick();
		news.findViewById(R.id.sentiment_news_header_select_layout4).performClick();
		news.findViewById(R.id.save_btn1).performClick();
		// Polls for three seconds while idling the looper, and 1条 must never appear.
		assertFalse(waitUntil(() -> {
			idle(50);
			return texts(news).contains("1条\n");
		}, 3000));
		// The fourth attribute is chosen again and saved this time, which filters the list down to
		// one item.
		news.findViewById(R.id.sentiment_news_header_select_layout4).performClick();
		((RadioGroup) news.findViewById(R.id.group1)).getChildAt(3).performClick();
		news.findViewById(R.id.save_btn1).performClick();
		assertTrue(await(() -> row(list, R.id.title, "空气质量今日午后逐步好转") == null && row(list, R.id.title, weibo) != null));
		assertTrue(texts(news).contains("1条\n"));
	}

	/** Page 1 (rows 1 to 20 of 25) or 2 of a news list, as the server sends it: rows titled 新闻n with their id field. */
	private static String page(String id, int from, int to) {
		StringBuilder rows = new StringBuilder();
		for (int i = from; i <= to; i++)
			rows.append("<row><").append(id).append(">").append(i).append("</").append(id).append("><title>新闻").append(i).append("</title></row>");
		// The reply says 25 rows over 2 pages, so the list asks for page 2 once and adds its new
		// rows.
		return "<data><code>0000</code><maxpage>2</maxpage><totalCount>25</totalCount><listGroupResult><row><groupValue>新闻</groupValue>"
				+ "<total>25</total></row></listGroupResult><newsList>" + rows + "</newsList><topNewsList></topNewsList></data>";
	}

	/** The chosen group's news come in pages: the end of the list in view asks for page 2, whose new rows are added. */
	@Test
	public void newsListPages() throws Exception {
		signIn("13800000001", "123456");
		UserManager.setGroupId(USER, "1001", "11");
		// Page 2 starts again at row 20, so only rows 21 to 25 are new and 25 news rows are listed
		// in all.
		try (LocalServer server = new LocalServer(page("newsId", 1, 20), page("newsId", 20, 25))) {
			server.route("/auth/news/list");
			start(MainActivity.class);
			ListView list = list(1);
			// The 1 is a row the list holds besides the news, and row 20 is not counted twice.
			assertTrue(await(() -> list.getCount() == 1 + 25));
			// The second query asks for page 2 of group 11.
			assertTrue(server.queries.get(1).contains("groupId=11&page=2&"));
		}
	}

	/** Keyword news come in pages: the end of the list in view asks for page 2, whose new rows are added below. */
	@Test
	public void keywordNewsPages() throws Exception {
		signIn("13800000001", "123456");
		try (LocalServer server = new LocalServer(page("indexId", 1, 20), page("indexId", 20, 25))) {
			server.route("/auth/keyword/news/list");
			// The gate holds the first answer, so a second request for page 1 can be tried while
			// it waits.
			server.gate = new CountDownLatch(1);
			Intent intent = new Intent(app(), SentimentNewsActivity.class);
			SentimentNewsActivity news = start(SentimentNewsActivity.class, intent.putExtra("type", "1").putExtra("keyword_id", "1"));
			ListView list = news.findViewById(android.R.id.list);
			// The first load may ask twice for page 1; the second is refused while the first waits.
			assertTrue(await(() -> server.queries.size() == 1));
			// A second of idle time gives the screen the chance to try that second load while the
			// first is held.
			idle(1000);
			server.gate.countDown();
			// The screen shows the last rows of page 1, so page 2 follows; its repeated row 20 is left out.
			assertTrue(await(() -> list.getCount() == 3 + 25));
			// The second query is for page 2, so the refused page 1 request never reached the
			// server.
			assertTrue(server.queries.get(1).contains("&page=2&"));
		}
	}
}
