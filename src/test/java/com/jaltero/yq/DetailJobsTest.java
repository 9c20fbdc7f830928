package com.jaltero.yq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.jaltero.yq.activity.DetailActivity;
import com.jaltero.yq.activity.LoginActivity;
import com.jaltero.yq.activity.PicsActivity;
import com.jaltero.yq.activity.SearchActivity;
import com.jaltero.yq.activity.SentimentNewsActivity;
import com.jaltero.yq.adapter.ListAdapter;
import com.jaltero.yq.adapter.PagerAdapter;
import com.wj.manager.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/** Jobs 11–13: the news detail with its page scripts and more menu, the picture gallery, and search. */
public class DetailJobsTest extends AppTest {

	@Before
	public void login() {
		LoginActivity login = start(LoginActivity.class);
		((EditText) login.findViewById(R.id.name_edit)).setText("13800000001");
		((EditText) login.findViewById(R.id.password_edit)).setText("123456");
		login.findViewById(R.id.login_btn).performClick();
		// the login waits a second for the account's serial id: let the clock run
		assertTrue(waitUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = started();
			return "E5A1C001".equals(UserManager.getEncode()) && next != null && !next.getComponent().getClassName().endsWith("ProductTourActivity");
		}));
	}

	/** Drops the screens opened so far and returns the latest one (null when none). */
	private static Intent started() {
		Intent last = null;
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
			last = i;
		return last;
	}

	private static DetailActivity detail(String type, String showType, String id, String highLight) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
		intent.putExtra("type", type).putExtra("detail_show_type", showType).putExtra("id", id).putExtra("high_light", highLight)
				.putExtra("read", "0").putExtra("color_number", "#E64A19");
		return start(DetailActivity.class, intent);
	}

	private static ShadowWebView web(Activity detail) {
		return shadowOf(((PullToRefreshWebView) detail.findViewById(R.id.web)).getRefreshableView());
	}

	/** The page the detail loaded into its WebView, once it came. */
	private static String page(Activity detail) {
		ShadowWebView web = web(detail);
		assertTrue(waitUntil(() -> web.getLastLoadDataWithBaseURL() != null));
		return web.getLastLoadDataWithBaseURL().data;
	}

	/** Runs a page script's call into the app and waits for the script the app sends back. */
	private static String script(Activity detail, Runnable call, String prefix) {
		ShadowWebView web = web(detail);
		call.run();
		assertTrue(prefix, waitUntil(() -> String.valueOf(web.getLastLoadedUrl()).startsWith(prefix)));
		return web.getLastLoadedUrl();
	}

	private static DetailActivity.NewsJavaScriptInterface news(Activity detail) {
		return (DetailActivity.NewsJavaScriptInterface) web(detail).getJavascriptInterface("news");
	}

	@Test
	public void job11_detail() {
		// type 0: a news with pictures, editor note, weibos, keyword charts and related news
		DetailActivity detail = detail("0", "1", "101", null);
		String html = page(detail);
		assertTrue(html, html.contains("<h1>京津冀启动重污染天气联合应急响应</h1>") && html.contains("三地统一发布橙色预警"));
		assertTrue(html.contains("id='pic_text_1'") && html.contains("id='pic_2'") && html.contains("联防联控是治霾的关键一步"));
		assertTrue(html.contains("news.clickWeibo(0)") && html.contains("统计图表：雾霾") && html.contains("id='news_hot'"));
		DetailActivity.NewsJavaScriptInterface news = news(detail);
		assertTrue(script(detail, () -> news.loadChart(1), "javascript:setEchartsOpion(1,{").contains("\"series\""));
		assertTrue(script(detail, news::loadNews, "javascript:addNewsHot(").contains("news.clickNewsHot(0)"));
		// the more menu: SMS, copy link, share
		String link = com.jaltero.yq.unit.Constants.HTTP_URL + "news/101.html";
		detail.findViewById(R.id.header_right_btn).performClick();
		detail.findViewById(R.id.pic1).performClick();
		Intent sms = started();
		assertEquals(sms.toString(), Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("京津冀启动重污染天气联合应急响应 " + link, sms.getStringExtra("sms_body"));
		detail.findViewById(R.id.pic2).performClick();
		ClipboardManager clip = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(link, clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("链接已复制到剪贴板", ShadowToast.getTextOfLatestToast());
		detail.findViewById(R.id.pic3).performClick();
		Intent share = started();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
		// the web link opens as type 4 and loads its URL
		news.clickWebLink();
		assertTrue(waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
		Activity web = next();
		assertTrue(waitUntil(() -> link.equals(web(web).getLastLoadedUrl())));
		// type 1 (a weibo from the detail) and type 2 (a search result) mark the keyword
		news.clickWeibo(0);
		assertTrue(waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
		String wb = page(next());
		assertTrue(wb, wb.contains("<div class='forwarder'>转发：空气质量指数已超过四百。</div>"));
		assertTrue(page(detail("2", "1", "102", "医保")).contains("<font color=\"red\">医保</font>"));
		// type 3: the image sign's chart page
		html = page(detail("3", "4", "1", null));
		assertTrue(html.contains("舆情图表") && html.contains("id='chart_5'"));
	}

	@Test
	public void job12_gallery() {
		DetailActivity detail = detail("0", "1", "101", null);
		page(detail);
		news(detail).clickPic(1);
		assertTrue(waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
		PicsActivity pics = (PicsActivity) next();
		ViewPager pager = pics.findViewById(R.id.pics_pager);
		PagerAdapter adapter = (PagerAdapter) pager.getAdapter();
		assertEquals(3, adapter.getCount());
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(2);
		waitUntil(() -> false, 200);
		Bundle args = adapter.getItem(2).getArguments();
		assertTrue(args.getString("pic").endsWith("files/n101c.png"));
	}

	@Test
	public void job13_search() {
		SearchActivity search = start(SearchActivity.class);
		ListView hot = search.findViewById(R.id.list1);
		assertTrue(waitUntil(() -> hot.getAdapter() != null && hot.getAdapter().getCount() == 5));
		assertTrue(texts(search), texts(search).contains("雾霾"));
		search.findViewById(R.id.search_layout1).performClick();
		EditText edit = search.findViewById(R.id.keyword_edit);
		assertTrue(edit.hasFocus());
		// an empty search only focuses the field
		search.findViewById(R.id.search_btn2).performClick();
		waitUntil(() -> false, 300);
		assertNull(started());
		// searches are saved and open the keyword news as type 2
		for (String word : new String[] { "雾霾", "房价" }) {
			edit.setText(word);
			search.findViewById(R.id.search_btn2).performClick();
			assertTrue(waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
			Intent intent = started();
			assertEquals(SentimentNewsActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals("2", intent.getStringExtra("type"));
			assertEquals(word, intent.getStringExtra("keyword"));
		}
		ListView history = search.findViewById(R.id.list2);
		boolean two = waitUntil(() -> history.getAdapter().getCount() == 2);
		assertTrue(((ListAdapter) history.getAdapter()).getList() + edit.getText().toString(), two);
		edit.setText("房");
		assertTrue(((ListAdapter) history.getAdapter()).getList() + edit.getText().toString(), waitUntil(() -> history.getAdapter().getCount() == 1 && "房价".equals(((ListAdapter) history.getAdapter()).getList().get(0).get("title"))));
		edit.setText("");
		search.findViewById(R.id.del_btn).performClick();
		assertTrue(waitUntil(() -> history.getAdapter().getCount() == 0));
	}
}
