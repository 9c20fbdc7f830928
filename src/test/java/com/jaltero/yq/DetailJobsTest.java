/*
 * Tests the detail screen, the picture gallery and search against the test server, after a setup
 * that runs the splash, stores a signed-in user and clears the recorded screens. Detail screens
 * start directly from extras. Because the WebView runs no script, tests read the HTML given to
 * loadDataWithBaseURL, then call the "news" JavaScript interface themselves and wait for the app
 * to reply by loading a javascript: URL. page, script and opened all poll through waitUntil, so a
 * missing reply fails the test after ten seconds instead of hanging it.
 */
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
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.jaltero.yq.activity.DetailActivity;
import com.jaltero.yq.activity.SearchActivity;
import com.jaltero.yq.activity.SentimentNewsActivity;
import com.jaltero.yq.adapter.ListAdapter;
import com.jaltero.yq.adapter.PagerAdapter;
import com.jaltero.yq.unit.Constants;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The detail page (its WebView runs no script here, so the test calls the page's
 * JavascriptInterface as the page's scripts would), the picture gallery and search.
 */
public class DetailJobsTest extends AppTest {

	@Before
	public void signIn() {
		splash();
		seedUser("13800000001", "123456", "E5A1C001");
		// Screens opened during setup are dropped, so none can be taken for one a test opens.
		shadowOf(app()).clearNextStartedActivities();
	}

	/** A detail as a news list gives it. */
	private static DetailActivity detail(String type, String showType, String id, String highLight) {
		// Every detail gets read "0" and the same color; only type, show type, id and highlight
		// change between tests.
		Intent intent = new Intent(app(), DetailActivity.class).putExtra("type", type).putExtra("detail_show_type", showType)
				.putExtra("id", id).putExtra("high_light", highLight).putExtra("read", "0").putExtra("color_number", "#E64A19");
		return start(DetailActivity.class, intent);
	}

	private static WebView webView(Activity detail) {
		return ((PullToRefreshWebView) detail.findViewById(R.id.web)).getRefreshableView();
	}

	/** The page the detail loaded into its WebView, once it came. */
	private static String page(Activity detail) {
		ShadowWebView web = shadowOf(webView(detail));
		// Returns the latest data load only, so a later load replaces what this sees.
		assertTrue(waitUntil(() -> web.getLastLoadDataWithBaseURL() != null));
		return web.getLastLoadDataWithBaseURL().data;
	}

	/** Makes a page script's call into the app and returns the script the app sends back. */
	private static String script(Activity detail, Runnable call, String prefix) {
		ShadowWebView web = shadowOf(webView(detail));
		call.run();
		// A prefix match ignores the script's variable tail, and the prefix doubles as the failure
		// message; String.valueOf turns a missing URL into "null" instead of throwing.
		assertTrue(prefix, waitUntil(() -> String.valueOf(web.getLastLoadedUrl()).startsWith(prefix)));
		return web.getLastLoadedUrl();
	}

	private static DetailActivity.NewsJavaScriptInterface news(Activity detail) {
		return (DetailActivity.NewsJavaScriptInterface) shadowOf(webView(detail)).getJavascriptInterface("news");
	}

	@Test
	public void detailRendersTemplatesChartsLinksAndMoreMenu() throws Exception {
		// type 0: a news with pictures, editor's note, weibos, keyword charts and related news
		DetailActivity detail = detail("0", "1", "101", null);
		String html = page(detail);
		assertTrue(html, html.contains("<h1>京津冀启动重污染天气联合应急响应</h1>") && html.contains("三地统一发布橙色预警"));
		assertTrue(html.contains("id='pic_text_1'") && html.contains("id='pic_2'") && html.contains("联防联控是治霾的关键一步"));
		assertTrue(html.contains("news.clickWeibo(0)") && html.contains("统计图表：雾霾") && html.contains("id='news_hot'"));
		DetailActivity.NewsJavaScriptInterface news = news(detail);
		// Calling onPageFinished by hand makes the app answer with javascript:load().
		assertEquals("javascript:load()", script(detail, () -> shadowOf(webView(detail)).getWebViewClient().onPageFinished(webView(detail), ""), "javascript:load"));
		assertFalse(script(detail, () -> news.loadPicText(1), "javascript:setPic('pic_text',1,'file://").contains("damage_pic"));
		assertTrue(script(detail, () -> news.loadChart(1), "javascript:setEchartsOpion(1,{").contains("\"series\""));
		// related news, a title with quotes staying inside the script's string
		try (LocalServer server = new LocalServer("<r><data><code>0000</code></data><newsList><row><title>他说\"好\"</title></row></newsList></r>")) {
			server.route("/auth/news/keyword/news/list");
			String hot = script(detail, news::loadNews, "javascript:addNewsHot(\"");
			assertTrue(hot, hot.contains("news.clickNewsHot(0)") && hot.contains("他说\\\"好\\\""));
		}
		// a fullscreen video hides the page until it is left
		WebChromeClient chrome = shadowOf(webView(detail)).getWebChromeClient();
		// An empty View and a no-op callback are enough to enter fullscreen.
		chrome.onShowCustomView(new View(detail), () -> {});
		assertEquals(View.GONE, webView(detail).getVisibility());
		chrome.onHideCustomView();
		assertEquals(View.VISIBLE, webView(detail).getVisibility());
		// the more menu: SMS, copy the link, share
		String link = Constants.HTTP_URL + "news/101.html";
		// In the more menu, pic1, pic2 and pic3 are SMS, copy and share, and the link is HTTP_URL
		// plus news/101.html.
		detail.findViewById(R.id.header_right_btn).performClick();
		detail.findViewById(R.id.pic1).performClick();
		Intent sms = nextIntent();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The SMS body is the title, one space, then the link.
		assertEquals("京津冀启动重污染天气联合应急响应 " + link, sms.getStringExtra("sms_body"));
		detail.findViewById(R.id.pic2).performClick();
		ClipboardManager clip = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(link, clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("链接已复制到剪贴板", ShadowToast.getTextOfLatestToast());
		detail.findViewById(R.id.pic3).performClick();
		Intent share = nextIntent();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
		// the web link opens as type 4 and loads its URL
		news.clickWebLink();
		// The SMS and share intents were already taken by nextIntent, so the first recorded intent
		// left is the web-link screen.
		Activity web = start(opened(i -> true));
		assertTrue(waitUntil(() -> link.equals(shadowOf(webView(web)).getLastLoadedUrl())));
		// type 1 (a weibo of the detail) and type 2 (a search result, keyword marked)
		news.clickWeibo(0);
		Activity weibo = start(opened(i -> true));
		assertTrue(page(weibo).contains("<div class='weibo'><div class='info'><img src='img/sina.png'"));
		assertEquals(View.VISIBLE, weibo.findViewById(R.id.header_right_btn).getVisibility()); // the web link's keys stayed with it
		// Type 2 wraps each match of the high_light keyword in a red font tag inside the title.
		assertTrue(page(detail("2", "1", "104", "房价")).contains("地铁沿线<font color=\"red\">房价</font>持续走高"));
		// type 3: the image sign's chart page
		html = page(detail("3", "4", "1", null));
		assertTrue(html.contains("<h3>统计图表：") && html.contains("id='chart_5'"));
	}

	@Test
	public void galleryOpensOnTheTappedPicture() {
		DetailActivity detail = detail("0", "1", "101", null);
		page(detail);
		// Picture index 1 opens at pager position 1 of 3; position 2, the third picture, is
		// n101c.png.
		news(detail).clickPic(1);
		ViewPager pager = start(opened(i -> true)).findViewById(R.id.pics_pager);
		PagerAdapter adapter = (PagerAdapter) pager.getAdapter();
		assertEquals(3, adapter.getCount());
		assertEquals(1, pager.getCurrentItem());
		assertTrue(adapter.getItem(2).getArguments().getString("pic").endsWith("files/n101c.png"));
	}

	@Test
	public void searchHotKeywordsHistoryAndKeywordNews() {
		SearchActivity search = start(SearchActivity.class);
		ListView hot = search.findViewById(R.id.list1);
		// The hot-keyword list arrives from the server, so its five rows need the looper run.
		assertTrue(waitUntil(() -> hot.getAdapter() != null && hot.getAdapter().getCount() == 5));
		assertTrue(texts(search).contains("雾霾"));
		search.findViewById(R.id.search_layout1).performClick();
		EditText edit = search.findViewById(R.id.keyword_edit);
		// an empty search only focuses the field
		edit.clearFocus();
		search.findViewById(R.id.search_btn2).performClick();
		// A condition that never holds makes this just run the looper for 300 ms.
		waitUntil(() -> false, 300);
		assertTrue(edit.hasFocus());
		assertNull(nextIntent());
		// searches are saved and open the keyword news as type 2
		for (String word : new String[] { "雾霾", "房价" }) {
			edit.setText(word);
			search.findViewById(R.id.search_btn2).performClick();
			// opened consumes the intent, so each round sees only the screen its own search
			// opened.
			Intent intent = opened(i -> true);
			assertEquals(SentimentNewsActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals("2", intent.getStringExtra("type"));
			assertEquals(word, intent.getStringExtra("keyword"));
			assertEquals(word, intent.getStringExtra("header_title"));
		}
		// the history shows them, filters as one types and is cleared
		ListView history = search.findViewById(R.id.list2);
		assertTrue(waitUntil(() -> history.getAdapter().getCount() == 2));
		// Of the two saved words, only 房价 contains 房, so one row remains.
		edit.setText("房");
		assertTrue(waitUntil(() -> history.getAdapter().getCount() == 1 && "房价".equals(((ListAdapter) history.getAdapter()).getList().get(0).get("title"))));
		// The field is cleared first, so the count of 0 comes from the delete and not from a
		// filter.
		edit.setText("");
		search.findViewById(R.id.del_btn).performClick();
		assertTrue(waitUntil(() -> history.getAdapter().getCount() == 0));
	}
}
