/*
 * Flattens a jsoup node tree into a list of maps, one per text or image leaf, each carrying the
 * style and attribute keys inherited from its ancestors and a "text" value rebuilt as simple HTML
 * markup. resolution drives three passes over the shared listHtml field: resolutionList walks the
 * tree depth first and appends leaves, cleanList drops leaves without text, and composeList joins
 * neighbouring text leaves from the same top-level node. The static helpers turn HTML fragments
 * into plain text or Spanned text through Android's Html class, and getHtml fetches a page through
 * HttpManager.
 */
package com.wj.manager;

import android.text.Html;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Node;

public class HtmlManager {

	/**
	 * Created lazily by the first getInstance call and shared afterwards, so listHtml and mapHtml
	 * are shared by every caller.
	 */
	private static HtmlManager htmlManager;
	private ArrayList<Map<String, Object>> listHtml;
	private HashMap<String, Object> mapHtml;

	public static HtmlManager getInstance() {
		if (htmlManager == null)
			htmlManager = new HtmlManager();
		return htmlManager;
	}

	/**
	 * Both working fields are reset here, so one call must finish before another starts. An empty
	 * or null list yields an empty result.
	 */
	public ArrayList<Map<String, Object>> resolution(List<Node> list) {
		listHtml = new ArrayList<Map<String, Object>>();
		mapHtml = new HashMap<String, Object>();
		if (CommonManager.isNotEmpty(list)) {
			listHtml = resolutionList(list, -1);
			CommonManager.logList(listHtml);
			listHtml = cleanList(listHtml);
			listHtml = composeList(listHtml);
			CommonManager.logList(listHtml);
		}
		return listHtml;
	}

	/**
	 * Each node starts from a copy of the keys its ancestors set, so every leaf below an element
	 * gets that element's keys.
	 */
	@SuppressWarnings("null")
	private ArrayList<Map<String, Object>> resolutionList(List<Node> list, int root) {
		// Here mapHtml is the map the parent built for itself, so copying it passes the parent's
		// keys, including its "root", down to each child. At the top level it is the empty map set
		// up by resolution.
		HashMap<String, Object> inherited = new HashMap<String, Object>(mapHtml);
		if (CommonManager.isNotEmpty(list))
			for (int i = 0; i < list.size(); i++) {
				mapHtml = new HashMap<String, Object>(inherited);
				// "root" is the index of the top-level node this leaf descends from; composeList
				// only joins leaves whose roots are equal.
				if (root == -1)
					mapHtml.put("root", i);
				else
					mapHtml.put("root", root);
				Node node = list.get(i);
				if (CommonManager.isNotEmpty(node.nodeName()))
					mapHtml.put("type", node.nodeName());
				else
					mapHtml.put("type", "unknow");
				Attributes attributes = node.attributes();
				if (CommonManager.isNotEmpty(attributes))
					for (int j = 0; j < attributes.size(); j++) {
						Attribute attribute = attributes.asList().get(j);
						String attributeKey = attribute.getKey();
						String attributeValue = attribute.getValue();
						if (CommonManager.isNotEmpty(attributeKey) && CommonManager.isNotEmpty(attributeValue))
							if (CommonManager.compare(attributeKey, "style")) {
								// A style such as "color:red;font-weight:bold" becomes separate
								// "color" and "font-weight" keys, which the wrapping below reads.
								String[] styles = attributeValue.split("\\;");
								if (styles != null)
									for (int k = 0; k < styles.length; k++) {
										String attr = styles[k];
										if (CommonManager.isNotEmpty(attr)) {
											String[] attrs = attr.split("\\:");
											if (attrs != null && attrs.length > 1) {
												String attrKey = attrs[0];
												String attrValue = attrs[1];
												if (CommonManager.isNotEmpty(attrKey) && CommonManager.isNotEmpty(attrValue))
													mapHtml.put(attrKey, attrValue);
											}
										}
									}
							} else
								mapHtml.put(attributeKey, attributeValue);
					}
				// Only these formatting tags are remembered. Each leaf holds a single "tag", so a
				// nested tag replaces an outer one.
				if (CommonManager.compare(node.nodeName(), "em") || CommonManager.compare(node.nodeName(), "h1") || CommonManager.compare(node.nodeName(), "h2") || CommonManager.compare(node.nodeName(), "h3") || CommonManager.compare(node.nodeName(), "h4") || CommonManager.compare(node.nodeName(), "h5") || CommonManager.compare(node.nodeName(), "h6") || CommonManager.compare(node.nodeName(), "i") || CommonManager.compare(node.nodeName(), "big") || CommonManager.compare(node.nodeName(), "small") || CommonManager.compare(node.nodeName(), "strike") || CommonManager.compare(node.nodeName(), "strong") || CommonManager.compare(node.nodeName(), "sub") || CommonManager.compare(node.nodeName(), "sup") || CommonManager.compare(node.nodeName(), "tt") || CommonManager.compare(node.nodeName(), "u"))
					mapHtml.put("tag", node.nodeName());
				List<Node> listTemp = node.childNodes();
				if (listTemp.size() > 0)
					resolutionList(listTemp, CommonManager.toInt(mapHtml.get("root")));
				else {
					String text = null;
					if (CommonManager.compare(node.nodeName(), "#text")) {
						// A "hrefText" attribute inherited from an ancestor replaces the node's
						// own text.
						String hrefText = toHtml((String) mapHtml.get("hrefText"));
						if (CommonManager.isNotEmpty(hrefText))
							text = hrefText;
						else
							text = toHtml(node.outerHtml());
						text = CommonManager.toDBC(cleanBlank(text));
						if (CommonManager.isNotEmpty(text)) {
							// Wrappers nest in a fixed order, with align innermost and color
							// outermost: "Hi" with tag "strong" and color "red" becomes <font
							// color="red"><strong>Hi</strong></font>.
							String textTemp = text;
							String align = (String) mapHtml.get("align");
							if (CommonManager.isNotEmpty(align))
								textTemp = "<div align=\"" + align + "\">" + textTemp + "</div>";
							String tag = (String) mapHtml.get("tag");
							if (CommonManager.isNotEmpty(tag))
								textTemp = "<" + tag + ">" + textTemp + "</" + tag + ">";
							String font_weight = (String) mapHtml.get("font-weight");
							if (CommonManager.isNotEmpty(font_weight))
								if (CommonManager.compare(font_weight, "bold"))
									textTemp = "<b>" + textTemp + "</b>";
							String color = (String) mapHtml.get("color");
							if (CommonManager.isNotEmpty(color))
								textTemp = "<font color=\"" + color + "\">" + textTemp + "</font>";
							if (CommonManager.isNotEmpty(textTemp))
								text = textTemp;
						}
						mapHtml.put("text", text);
					} else if (CommonManager.compare(node.nodeName(), "img")) {
						mapHtml.put("text", node.attr("src"));
						mapHtml.put("alt", node.attr("alt"));
					}
					// Only childless nodes are added. Nodes other than #text and img get no "text"
					// of their own, so cleanList drops them unless an attribute supplied that key.
					listHtml.add(mapHtml);
					mapHtml = new HashMap<String, Object>();
				}
			}
		return listHtml;
	}

	@SuppressWarnings("rawtypes")
	private ArrayList<Map<String, Object>> cleanList(ArrayList<Map<String, Object>> list) {
		if (CommonManager.isNotEmpty(list))
			for (int i = 0; i < list.size(); i++) {
				Map map = list.get(i);
				String text = (String) map.get("text");
				if (!CommonManager.isNotEmpty(text)) {
					// Stepping i back after a removal re-checks the entry that shifted into this
					// index.
					list.remove(i);
					i--;
				}
			}
		return list;
	}

	@SuppressWarnings("rawtypes")
	private ArrayList<Map<String, Object>> composeList(ArrayList<Map<String, Object>> list) {
		if (CommonManager.isNotEmpty(list))
			for (int i = 1; i < list.size(); i++) {
				Map mapP = list.get(i - 1);
				Map mapN = list.get(i);
				// A missing "type" counts as text, so such entries can be joined too.
				boolean typeP = true;
				boolean typeN = true;
				if (CommonManager.isNotEmpty((String) mapP.get("type")))
					typeP = CommonManager.compare((String) mapP.get("type"), "#text");
				if (CommonManager.isNotEmpty((String) mapN.get("type")))
					typeN = CommonManager.compare((String) mapN.get("type"), "#text");
				int rootP = CommonManager.toInt(mapP.get("root"));
				int rootN = CommonManager.toInt(mapN.get("root"));
				if (typeP && typeN && (rootP == rootN)) {
					String textP = (String) mapP.get("text");
					String textN = (String) mapN.get("text");
					// For example, three #text leaves that all have root 0 collapse into one entry
					// holding their three texts concatenated. Stepping i back compares the merged
					// entry with the next one.
					mapP.put("text", textP + textN);
					list.set(i - 1, mapP);
					list.remove(i);
					i--;
				}
			}
		return list;
	}

	/**
	 * Wraps each segment ending in "<br />" in a paragraph, and the appended "<br />" closes the
	 * last segment: "a<br />b" becomes "<p>a</p><p>b</p>". Empty input gives "". Because "." does
	 * not cross line breaks, any text before a newline inside a segment is left outside the
	 * paragraph.
	 */
	public String changeHtml(String content) {
		String dest = "";
		if (CommonManager.isNotEmpty(content)) {
			String source = content.trim() + "<br />";
			Pattern p = Pattern.compile("(.*?)<br />");
			Matcher m = p.matcher(source);
			dest = m.replaceAll("<p>$1</p>");
		}
		return dest;
	}

	/**
	 * Trims the input, then deletes every tab, carriage return and line feed; null or empty input
	 * gives "".
	 */
	public static String cleanBlank(String content) {
		String dest = "";
		if (CommonManager.isNotEmpty(content)) {
			String source = content.trim();
			Pattern p = Pattern.compile("\t|\r|\n");
			Matcher m = p.matcher(source);
			dest = m.replaceAll("");
		}
		return dest;
	}

	/**
	 * Returns the plain text of the rendered HTML. When the input is empty or rendering throws,
	 * the input is returned unchanged.
	 */
	public static String toHtml(String html) {
		String result = html;
		if (CommonManager.isNotEmpty(html))
			try {
				result = Html.fromHtml(html).toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		return result;
	}

	/**
	 * Unlike toHtml, this returns the styled Spanned text, and returns null when the input is
	 * empty or rendering throws.
	 */
	@SuppressWarnings("deprecation")
	public static CharSequence toHtmlCharSequence(String html) {
		CharSequence htmlTemp = null;
		if (CommonManager.isNotEmpty(html))
			try {
				htmlTemp = Html.fromHtml(html);
			} catch (Exception e) {
				e.printStackTrace();
			}
		return htmlTemp;
	}

	/**
	 * Builds a new HttpManager for each request and returns its GET result.
	 */
	public String getHtml(String url) {
		return new HttpManager('t').connectHttpGet(url);
	}

}
