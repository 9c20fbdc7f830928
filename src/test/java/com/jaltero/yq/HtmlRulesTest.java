/*
 * Feeds one HTML fragment through HtmlManager.resolution and checks the records it returns, each a
 * map whose "text" holds either a styled text, plain text or an image source, with "root" and
 * "alt" where they apply. The body's three top-level nodes (two p elements and a div) give four
 * records.
 */
package com.jaltero.yq;

import static org.junit.Assert.assertEquals;

import com.wj.manager.HtmlManager;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** HtmlManager's rules: flattening to leaves, wrapping a text in its styles, merging neighbouring texts. */
@RunWith(RobolectricTestRunner.class)
public class HtmlRulesTest {

	@Test
	public void flattensWrapsAndMergesTexts() {
		String html = "<p style=\"color:red;font-weight:bold\" align=\"center\"><em>Hi</em>\t there</p><p>x<br><img src=\"a.png\" alt=\"A\"></p>"
				+ "<div><span>one</span><span>ＡＢ　&amp;</span></div>";
		// The roots are the body's child nodes, so a record's "root" is the index of the top-level
		// node it came from.
		List<Map<String, Object>> list = HtmlManager.getInstance().resolution(Jsoup.parseBodyFragment(html).body().childNodes());
		assertEquals(4, list.size());
		// the styles reach every leaf below, innermost first: div align, tag, b, font; neighbouring texts are merged
		assertEquals("<font color=\"red\"><b><em><div align=\"center\">Hi</div></em></b></font><font color=\"red\"><b><div align=\"center\">there</div></b></font>",
				list.get(0).get("text"));
		// a leaf without text (br) is dropped, an image keeps its source and alt, texts of other roots stay apart
		assertEquals("x", list.get(1).get("text"));
		// The image sits under the second p, so its root is 1.
		assertEquals(1, list.get(2).get("root"));
		assertEquals("a.png", list.get(2).get("text"));
		assertEquals("A", list.get(2).get("alt"));
		// The two spans merge into one text, and the full-width letters and ideographic space come
		// back as AB and a plain space.
		assertEquals("oneAB &", list.get(3).get("text"));
	}
}
