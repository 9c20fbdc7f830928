// Stand-in for the app's server: a loopback HTTP server answering the app's "<path>.xhtml" requests in the XML its
// callers parse (XmlManager), computed from data.xml beside this file; changes are kept in memory until it stops.
// Run: java stubs/server/StubServer.java [port]   (default 8765, bound to 127.0.0.1; logs each request line)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {

	/** The request: its parameters, the user its userEncode names (or null), the address it came to, its time. */
	record Q(Map<String, String> p, Map<String, String> u, String base, long now) {
		String get(String k) {
			String v = p.get(k);
			return v == null || v.equals("null") ? "" : v.trim();
		}
		int num(String k, int def) {
			try { return Integer.parseInt(get(k)); } catch (NumberFormatException e) { return def; }
		}
	}

	static final Map<String, List<Map<String, String>>> db = new HashMap<>(); // element name -> records of data.xml
	static final Map<String, Set<String>> opened = new HashMap<>(); // userEncode -> news ids whose detail was fetched
	static final Set<String> pushed = new HashSet<>(); // "userEncode|push id" already delivered
	static final Set<String> images = new HashSet<>(); // picture paths the data names
	static String salt;
	static final Comparator<Map<String, String>> NEWEST_FIRST = Comparator.comparing(n -> num(n, "age")); // age: minutes before the request

	public static void main(String[] args) throws Exception {
		Path dir = Path.of(System.getProperty("jdk.launcher.sourcefile", "stubs/server/StubServer.java")).toAbsolutePath().getParent();
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dir.resolve("data.xml").toFile()).getDocumentElement();
		salt = root.getAttribute("salt");
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element e) {
				Map<String, String> r = new LinkedHashMap<>();
				NamedNodeMap at = e.getAttributes();
				for (int i = 0; i < at.getLength(); i++)
					r.put(at.item(i).getNodeName(), at.item(i).getNodeValue());
				for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
					if (c instanceof Element) r.put(c.getNodeName(), c.getTextContent().trim());
				db.computeIfAbsent(e.getTagName(), k -> new ArrayList<>()).add(r);
			}
		for (Map<String, String> u : all("user")) {
			u.put("hash", md5(salt + u.get("password")));
			u.put("status", "0");
		}
		for (Map<String, String> r : all("news"))
			for (String f : pictures(r)) images.add("files/" + f);
		for (String k : List.of("templet", "system"))
			one(k).values().stream().filter(v -> v.startsWith("files/")).forEach(images::add);
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", StubServer::handle);
		server.start(); // one thread: requests are answered in turn, so the state needs no locks
		System.out.println("StubServer listening on http://localhost:" + port + "/");
	}

	static void handle(HttpExchange x) throws IOException {
		System.out.println(x.getRequestMethod() + " " + x.getRequestURI());
		Map<String, String> p = params(x.getRequestURI().getRawQuery());
		p.putAll(params(new String(x.getRequestBody().readAllBytes(), UTF_8)));
		String path = x.getRequestURI().getPath().substring(1);
		String[] type = { "text/xml; charset=utf-8" };
		Q q = new Q(p, find("user", "encode", p.get("userEncode")), "http://" + x.getRequestHeaders().getFirst("Host") + "/", System.currentTimeMillis());
		int status = 500;
		byte[] body = null;
		try {
			body = serve(path, q, type);
			status = body == null ? 404 : 200;
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		x.getResponseHeaders().set("Content-Type", type[0]);
		x.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) x.getResponseBody().write(body);
		x.close();
	}

	/** The reply body for a path (null when there is none); type[0] receives its content type. */
	static byte[] serve(String path, Q q, String[] type) throws IOException {
		if (path.endsWith(".xhtml")) {
			String name = path.substring(0, path.length() - 6);
			String xml = name.equals("push/pull") ? push(q) : "<data>" + answer(name, q) + "</data>"; // the push server has its own <root>
			return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(UTF_8);
		}
		Map<String, String> file = find("file", "path", path);
		if (file != null) {
			type[0] = "application/vnd.android.package-archive";
			return apk(path, Integer.parseInt(file.get("size")));
		}
		if (images.contains(path)) {
			type[0] = "image/png";
			return png(path);
		}
		type[0] = "text/html; charset=utf-8";
		Map<String, String> n = path.matches("news/\\d+\\.html") ? find("news", "id", path.replaceAll("\\D", "")) : null;
		if (n == null) return null;
		return ("<html><head><meta charset=\"utf-8\"><title>" + esc(n.get("title")) + "</title></head><body><h3>" + esc(n.get("title")) + "</h3><p>"
				+ esc(n.get("source")) + " " + time(q, n) + "</p><p>" + esc(n.get("text")) + "</p></body></html>").getBytes(UTF_8);
	}

	/** What <data> holds in the answer to path (without ".xhtml"). */
	static String answer(String path, Q q) {
		Map<String, String> u = q.u();
		if (path.startsWith("auth/")) {
			if (u == null) return err("1004", "登录已失效，请重新登录");
			if (!q.get("serialId").equals(serial(u.get("name"))) && !q.get("serialId").equals(serial(u.get("mobile")))) return err("1003", "序列号已失效");
			if ("1".equals(u.get("expired")) && !path.equals("auth/user/resetPassword")) return err("104", "密码已过期，请修改密码");
			u.put("status", path.equals("auth/user/updateUserStatus") ? "0" : "1"); // a signed-in session until logout
		}
		switch (path) {
		case "user/login": {
			Map<String, String> f = byName(q.get("username"));
			if (f == null) return err("2001", "用户不存在");
			boolean temp = q.get("password").equalsIgnoreCase(f.getOrDefault("temp", "-"));
			if (!temp && !q.get("password").equalsIgnoreCase(f.get("hash"))) return err("2002", "密码错误");
			f.put("status", "1");
			f.put("loginTime", fmt(q.now()));
			f.put("isTempPasswordLoginFlag", temp ? "1" : "0");
			return ok("") + user(f);
		}
		case "user/forgotPassword": {
			Map<String, String> f = byName(q.get("username"));
			if (f == null) return err("2001", "用户不存在");
			String pw = String.valueOf(100000 + new Random().nextInt(900000));
			f.put("temp", md5(salt + pw));
			// The temporary password is only printed to this server's console, and no text message
			// goes to the mobile number. The user reads it from the log and logs in with it
			// (user/login accepts the hash stored in "temp").
			System.out.println("SMS to " + f.get("mobile") + ": temporary password " + pw);
			return ok("");
		}
		case "auth/user/detail":
			return ok("") + user(u);
		case "auth/user/modify": {
			String email = q.get("email");
			if (!email.isEmpty() && !email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+")) return err("2003", "邮箱格式不正确");
			u.put("email", email);
			if (!q.get("mobile").isEmpty()) u.put("mobile", q.get("mobile"));
			u.put("updateTime", fmt(q.now()));
			return ok("") + user(u);
		}
		case "auth/user/resetPassword": {
			if (!q.get("password").equalsIgnoreCase(u.get("hash")) && !q.get("password").equalsIgnoreCase(u.getOrDefault("temp", "-")))
				return err("2002", "原密码错误");
			if (q.get("newword").isEmpty()) return err("2003", "新密码不可为空");
			u.put("hash", q.get("newword"));
			u.remove("temp");
			u.remove("expired");
			u.put("updateTime", fmt(q.now()));
			return ok("") + user(u);
		}
		case "auth/user/updateUserStatus":
			return ok("");
		case "auth/user/templet":
			return ok("") + list("templet", List.of(fields(q, one("templet"), "name", "appName", "aboutImage", "headerImage", "loadingImage",
					"loginImage", "customServiceMobile", "plate1001Name", "plate1003Name", "plate1004Name", "plate1006Name")));
		case "sys/common":
			return ok("") + list("download", List.of(fields(q, one("system"), "downloadCenterUrl", "downloadCenterImage")));
		case "sys/serialId":
			return ok("") + list("serial", List.of(f("serialId", serial(q.get("username")))));
		case "sys/uploadDeviceId":
			if (u == null) return err("1004", "登录已失效，请重新登录");
			u.put("deviceId", q.get("deviceId"));
			return ok("");
		case "sys/push":
			return ok("") + list("push", List.of(fields(q, one("system"), "pushUrl", "systemId")));
		case "sys/upgrade": {
			// the newest release offered to the caller: one without "users", or naming the user its serialId belongs to
			Map<String, String> caller = all("user").stream().filter(c -> q.get("serialId").equals(serial(c.get("name")))).findFirst().orElse(Map.of());
			Map<String, String> v = all("version").stream().filter(r -> !r.containsKey("users") || split(r.get("users")).contains(caller.get("name")))
					.max((a, b) -> compareVersion(a.get("code"), b.get("code"))).orElse(Map.of("code", "0"));
			boolean newer = compareVersion(v.get("code"), q.get("version")) > 0;
			return ok("") + list("version", List.of(f("upgradeFlag", newer ? 1 : 0, "forceUpgradeFlag", newer ? v.get("force") : "0",
					"upgradeUrl", newer ? q.base() + v.get("file") : "", "upgradePrompt", newer ? v.get("prompt") : "当前已是最新版本")));
		}
		case "auth/group/userGroup": {
			List<String> rows = all("group").stream().filter(g -> g.get("plate").equals(q.get("plateId"))).map(g -> f("groupId", g.get("id"), "groupName", g.get("name"))).toList();
			return ok(f("maxpage", rows.isEmpty() ? 0 : 1)) + (rows.isEmpty() ? "" : list("groupList", rows));
		}
		case "auth/news/list":
		case "auth/news/all/list": {
			Predicate<Map<String, String>> in = path.equals("auth/news/list") ? n -> n.get("group").equals(q.get("groupId"))
					: n -> inPlate(n, q.get("plateId")) && "1".equals(n.get("recommend"));
			List<Map<String, String>> ns = news(in, NEWEST_FIRST);
			List<String> top = ns.stream().filter(n -> "1".equals(n.get("top")) && q.num("page", 1) == 1).map(n -> row(q, n, "")).toList();
			return paged(q, "", ns.stream().map(n -> row(q, n, "")).toList(), rows -> list("newsList", rows) + list("topNewsList", top));
		}
		case "auth/keyword/keyGroupListCount":
		case "auth/keyword/all/listKeywordCount": {
			List<String> all = all("keyword").stream().filter(k -> path.contains("all") ? inPlate(k, q.get("plateId")) : k.get("group").equals(q.get("groupId")))
					.map(StubServer::keywordRow).toList();
			return paged(q, "", all, rows -> list("keywordList", rows));
		}
		case "auth/search/keyword/getHotNewsTopCount": {
			List<String> rows = all("keyword").stream().sorted(Comparator.comparing(k -> -kwNews(k, 1).size())).limit(10).map(StubServer::keywordRow).toList();
			return ok("") + list("HotNewsList", rows);
		}
		case "auth/keyword/news/list":
		case "auth/search/keyword/news/list":
			return keywordNews(q, path.contains("search"));
		case "auth/news/detail":
		case "auth/keyword/news/detail":
		case "auth/search/keyword/detail": {
			Map<String, String> n = find("news", "id", q.get(path.equals("auth/news/detail") ? "newsId" : "indexId"));
			if (n == null) return err("3001", "信息不存在");
			opened.computeIfAbsent(u.get("encode"), k -> new HashSet<>()).add(n.get("id"));
			return detail(q, n);
		}
		case "auth/img/getImgSign":
			return detail(q, null);
		case "auth/news/keyword/news/list": {
			Map<String, String> n = find("news", "id", q.get("newsId"));
			if (n == null) return err("3001", "信息不存在");
			List<String> kw = split(n.get("kw"));
			List<String> rows = news(o -> o != n && !Collections.disjoint(kw, split(o.get("kw"))), NEWEST_FIRST).stream().limit(5)
					.map(o -> row(q, o, keywordOf(o, kw).get("name")).replaceAll("[\"\\\\\\r\\n]", "")).toList();
			return ok("") + (rows.isEmpty() ? "" : list("newsList", rows));
		}
		case "auth/img/getAddressImg":
		case "auth/img/getUndulateKeyword":
		case "auth/img/getkeyWordDataPercentage":
		case "auth/img/getKeywordPercentage":
		case "auth/img/keywordPieChart":
		case "auth/img/getKeywordMassActiveImg":
			return chart(q, path.substring(9));
		}
		return err("9999", "未知接口：" + path);
	}

	// ---------------------------------------------------------------- answers

	static String user(Map<String, String> u) {
		return list("user", List.of(f("userEncode", u.get("encode"), "userName", u.get("name"), "nickName", u.get("nickName"), "email", u.get("email"),
				"mobile", u.get("mobile"), "status", u.get("status"), "createTime", u.get("createTime"), "updateTime", u.get("updateTime"),
				"loginTime", u.get("loginTime"), "isTempPasswordLoginFlag", u.get("isTempPasswordLoginFlag"))));
	}

	static String keywordRow(Map<String, String> k) {
		List<Map<String, String>> day = kwNews(k, 1);
		long neg = day.stream().filter(n -> "3".equals(n.get("attr"))).count(); // attr 3: negative
		return f("id", k.get("id"), "name", k.get("name"), "title", k.get("name"), "keyword", k.get("name"), "kwBackground", k.get("color"), "dayTotalStat", day.size(),
				"dayTotalStatString", day.size(), "dayNegativeDataString", neg, "percentageDate", day.isEmpty() ? 0 : neg * 100 / day.size());
	}

	/** Keyword news (by keywordId) or search results (by keyword text), filtered by date, origin, options, select, ordered by order/sort. */
	static String keywordNews(Q q, boolean search) {
		Map<String, String> k = search ? find("keyword", "name", q.get("keyword")) : find("keyword", "id", q.get("keywordId"));
		if (!search && k == null) return err("3002", "关键词不存在");
		String text = search ? q.get("keyword") : k.get("name");
		if (text.isEmpty()) return err("2003", "请输入关键词");
		int days = q.num("date", 0), attr = q.num("options", 0), origin = q.num("origin", 0);
		Predicate<Map<String, String>> base = n -> (k != null && split(n.get("kw")).contains(k.get("id")) || search && (n.get("title") + n.get("text")).contains(text))
				&& (days <= 0 || num(n, "age") < days * 1440) && (attr <= 0 || num(n, "attr") == attr) && (!q.get("select").equals("1") || "1".equals(n.get("recommend")));
		Comparator<Map<String, String>> order = Comparator.comparing(n -> q.get("order").equals("2") ? num(n, "hot") : -num(n, "age"));
		List<Map<String, String>> ns = news(base.and(n -> origin <= 0 || num(n, "origin") == origin), q.get("sort").equals("0") ? order : order.reversed());
		List<String> groups = all("origin").stream().map(o -> f("groupValue", o.get("name"), "groupId", o.get("id"),
				"total", all("news").stream().filter(base.and(n -> n.get("origin").equals(o.get("id")))).count())).toList();
		return paged(q, f("kwBackground", k == null ? "#3F51B5" : k.get("color")), ns.stream().map(n -> row(q, n, text)).toList(),
				rows -> list("listGroupResult", groups) + list("newsList", rows));
	}

	/** A news detail (n) or, for null, the chart page of the keyword with the most news this week. */
	static String detail(Q q, Map<String, String> n) {
		Map<String, String> kw;
		List<String> imgs = List.of(), gallery = List.of(), weibos = List.of();
		String main;
		if (n == null) {
			kw = all("keyword").stream().max(Comparator.comparing(k -> kwNews(k, 7).size())).orElse(Map.of());
			main = f("newsId", "sign", "title", "舆情图表：" + kw.getOrDefault("name", "无"), "publishTime", fmt(q.now()), "isType", 1, "isLiteralImg", 1,
					"content", "近七日相关信息 " + (kw.isEmpty() ? 0 : kwNews(kw, 7).size()) + " 条。", "isChartStatisticsIsImg", kw.isEmpty() ? 0 : 1, "isMapIsImg", 1, "isUndulate", 1, "isDataPercentage", 1,
					"isPercentage", 1, "isWordPieChart", 1, "isGraphDataView", 1);
		} else {
			kw = keywordOf(n, split(n.get("kw")));
			imgs = split(n.get("images"));
			gallery = split(n.get("gallery"));
			weibos = news(o -> o != n && o.get("origin").equals("4") && !Collections.disjoint(split(n.get("kw")), split(o.get("kw"))), NEWEST_FIRST).stream()
					.map(o -> f("indexId", o.get("id"), "author", o.get("author"), "content", o.get("text"), "publishTime", time(q, o),
							"highLight", keywordOf(o, split(n.get("kw"))).get("name"))).toList();
			String hl = q.get("highLight"), content = n.get("text"), link = q.base() + "news/" + n.get("id") + ".html";
			if (!hl.isEmpty()) content = content.replace(hl, "<font color=\"red\">" + hl + "</font>");
			for (int i = 0; i < imgs.size(); i++) content += "<br/><!--IMG_" + i + "-->";
			main = f("newsId", n.get("id"), "title", n.get("title"), "publishTime", time(q, n), "origin", n.get("source"), "author", n.get("author"), "content", content,
					"province", n.get("province"), "webLink", link, "wapLink", link, "smsShare", n.get("title") + " " + link, "isType", type(n), "weiBoType", weiboType(n),
					"isLiteralImg", 1, "isImg", imgs.isEmpty() ? 0 : 1, "isImgs", gallery.isEmpty() ? 0 : 1, "isVideoFlag", 0, "isWeblink", 1,
					"isXbwpImg", n.containsKey("note") ? 1 : 0, "xbWeiPing", n.get("note"), "isWeiBoImg", weibos.isEmpty() ? 0 : 1,
					"isForwarder", n.containsKey("forward") ? 1 : 0, "forwarderContent", n.get("forward"), "isChartStatisticsIsImg", kw.isEmpty() ? 0 : 1,
					"isMapIsImg", n.containsKey("province") ? 1 : 0, "isUndulate", 1, "isDataPercentage", 1, "isPercentage", 1, "isWordPieChart", 1, "isGraphDataView", 1,
					"isQuerykeywordNews", kw.isEmpty() ? 0 : 1);
		}
		List<String> pictures = urls(q, "url", gallery);
		return ok("") + list("news", List.of(main)) + list("contentImgs", urls(q, "musicUrl", imgs)) + list("newsSmallImages", pictures) + list("newsWeiBos", weibos)
				+ list("newsBigImages", pictures) + list("newsKeyword", kw.isEmpty() ? List.of() : List.of(f("title", kw.get("name"), "keyword", kw.get("name"))))
				+ list("iamges", urls(q, "url", n != null && type(n) == 2 ? imgs : List.of())) + list("forwarderImages", List.of());
	}

	/** graphData: a JSON object {"title", "labels": [...], "series": [{"name", "data": [...]}...]} counted from the news. */
	static String chart(Q q, String kind) {
		Map<String, String> k = find("keyword", "name", q.get("keyword"));
		if (k == null && !kind.equals("getAddressImg")) return err("3002", "关键词不存在");
		List<Map<String, String>> kn = k == null ? all("news") : kwNews(k, 0);
		List<String> labels = new ArrayList<>();
		List<List<Long>> series = new ArrayList<>();
		String title;
		switch (kind) {
		case "getAddressImg" -> {
			title = "地域分布" + (q.get("province").isEmpty() ? "" : "：" + q.get("province"));
			labels.addAll(new TreeSet<>(kn.stream().map(n -> n.getOrDefault("province", "其他")).toList()));
			series.add(labels.stream().map(p -> kn.stream().filter(n -> p.equals(n.getOrDefault("province", "其他"))).count()).toList());
		}
		case "getUndulateKeyword" -> {
			title = "近七日走势";
			List<Long> counts = new ArrayList<>();
			for (int d = 6; d >= 0; d--) {
				int day = d;
				labels.add(new SimpleDateFormat("MM-dd").format(new Date(q.now() - day * 86400000L)));
				counts.add(kn.stream().filter(n -> num(n, "age") / 1440 == day).count());
			}
			series.add(counts);
		}
		case "getkeyWordDataPercentage" -> {
			title = "本周与上周对比";
			all("origin").forEach(o -> labels.add(o.get("name")));
			for (int w = 0; w < 2; w++) {
				int week = w;
				series.add(perOrigin(kn.stream().filter(n -> num(n, "age") / (7 * 1440) == week).toList()));
			}
		}
		case "getKeywordPercentage" -> {
			title = "情感占比";
			labels.addAll(List.of("正面", "中性", "负面")); // attr 1, 2, 3
			series.add(List.of(1, 2, 3).stream().map(a -> kn.stream().filter(n -> num(n, "attr") == a).count()).toList());
		}
		case "keywordPieChart" -> {
			title = "关键词分布";
			all("keyword").forEach(o -> labels.add(o.get("name")));
			series.add(all("keyword").stream().map(o -> kn.stream().filter(n -> split(n.get("kw")).contains(o.get("id"))).count()).toList());
		}
		default -> {
			title = "来源分析";
			all("origin").forEach(o -> labels.add(o.get("name")));
			series.add(perOrigin(kn));
		}
		}
		String[] names = { "本周", "上周" };
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < series.size(); i++)
			s.append(i > 0 ? "," : "").append("{\"name\":\"").append(series.size() > 1 ? names[i] : title).append("\",\"data\":").append(series.get(i)).append("}");
		return ok(f("graphData", "{\"title\":\"" + title + "\",\"labels\":" + labels.stream().map(l -> "\"" + l + "\"").toList() + ",\"series\":[" + s + "]}"));
	}

	/** Pending push messages for toId "2|userEncode" (to that user or to all), each delivered once. */
	static String push(Q q) {
		String to = q.get("toId").replaceFirst("^2\\|", "");
		if (!q.get("systemId").equals(one("system").get("systemId")) || find("user", "encode", to) == null) return "<root><total>0</total></root>";
		List<Map<String, String>> due = all("push").stream().filter(m -> (m.get("user").isEmpty() || m.get("user").equals(to)) && pushed.add(to + "|" + m.get("id"))).toList();
		return "<root>" + f("total", due.size()) + due.stream().map(m -> {
			Map<String, String> n = find("news", "id", m.get("news"));
			return "<item>" + f("title", m.get("title"), "content", m.get("text")) + "<details>" + f("newsId", m.get("news"), "cid", m.get("cid"), "toCommand", m.get("command"),
					"isType", n == null ? "" : type(n), "colorNumber", n == null ? "" : keywordOf(n, split(n.get("kw"))).get("color"), "read", 0) + "</details><params>"
					+ f("key", "msgId", "value", m.get("id")) + f("key", "sendTime", "value", fmt(q.now())) + "</params></item>";
		}).collect(Collectors.joining()) + "</root>";
	}

	/** One list row of a news item; newsId and indexId both carry its id. */
	static String row(Q q, Map<String, String> n, String highLight) {
		List<String> imgs = pictures(n);
		boolean read = opened.getOrDefault(q.u().get("encode"), Set.of()).contains(n.get("id"));
		Map<String, String> k = keywordOf(n, split(n.get("kw")));
		return f("newsId", n.get("id"), "indexId", n.get("id"), "title", n.get("title"), "titleTag", num(n, "hot") >= 200 ? "热" : "", "origin", n.get("source"),
				"publishTime", time(q, n), "appendStrInfo", n.get("source") + "  " + time(q, n), "highLight", highLight, "isYiDu", read ? 1 : 0, "isType", type(n),
				"weiBoType", weiboType(n), "forwarderId", n.containsKey("forward") ? n.get("id") : "", "colorNumber", k.get("color"),
				"topImage", imgs.isEmpty() ? "" : q.base() + "files/" + imgs.get(0), "isImg", imgs.isEmpty() ? 0 : 1, "isWeiBoImg", type(n) == 2 ? 1 : 0);
	}

	// ---------------------------------------------------------------- data

	static List<Map<String, String>> all(String name) {
		return db.getOrDefault(name, List.of());
	}

	static Map<String, String> one(String name) {
		return all(name).isEmpty() ? Map.of() : all(name).get(0);
	}

	static Map<String, String> find(String name, String key, String value) {
		return all(name).stream().filter(r -> r.get(key) != null && r.get(key).equals(value)).findFirst().orElse(null);
	}

	static Map<String, String> byName(String name) {
		return all("user").stream().filter(u -> !name.isEmpty() && (name.equals(u.get("name")) || name.equals(u.get("mobile")))).findFirst().orElse(null);
	}

	/** Whether the record's group is one of the plate's groups. */
	static boolean inPlate(Map<String, String> r, String plate) {
		return all("group").stream().anyMatch(g -> g.get("plate").equals(plate) && g.get("id").equals(r.get("group")));
	}

	static List<Map<String, String>> news(Predicate<Map<String, String>> filter, Comparator<Map<String, String>> order) {
		return all("news").stream().filter(filter).sorted(order).toList();
	}

	/** The keyword's news of the last days (all for days <= 0). */
	static List<Map<String, String>> kwNews(Map<String, String> k, int days) {
		return all("news").stream().filter(n -> split(n.get("kw")).contains(k.get("id")) && (days <= 0 || num(n, "age") < days * 1440)).toList();
	}

	/** How many of the news come from each origin, in the order of the origins. */
	static List<Long> perOrigin(List<Map<String, String>> ns) {
		return all("origin").stream().map(o -> ns.stream().filter(n -> n.get("origin").equals(o.get("id"))).count()).toList();
	}

	/** The news item's pictures: its content images, then its gallery. */
	static List<String> pictures(Map<String, String> n) {
		return split(n.getOrDefault("images", "") + "," + n.getOrDefault("gallery", ""));
	}

	/** The first of the news item's keywords that is in ids (an empty map when none). */
	static Map<String, String> keywordOf(Map<String, String> n, List<String> ids) {
		return split(n.get("kw")).stream().filter(ids::contains).map(i -> find("keyword", "id", i)).filter(Objects::nonNull).findFirst().orElse(Map.of());
	}

	static String serial(String name) {
		return md5(salt + "serial:" + name).substring(0, 16);
	}

	static int type(Map<String, String> n) {
		return n.get("origin").equals("4") ? 2 : 1;
	}

	static String weiboType(Map<String, String> n) {
		return type(n) == 2 ? n.getOrDefault("weibo", "1") : "";
	}

	static int num(Map<String, String> r, String k) {
		return Integer.parseInt(r.getOrDefault(k, "0"));
	}

	static List<String> split(String s) {
		return s == null ? List.of() : Arrays.stream(s.split(",")).map(String::trim).filter(v -> !v.isEmpty()).toList();
	}

	static int compareVersion(String a, String b) {
		String[] x = a.split("\\."), y = b.isEmpty() ? new String[0] : b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Integer.compare(i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0, i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0);
			if (c != 0) return c;
		}
		return 0;
	}

	// ---------------------------------------------------------------- XML and files

	static String ok(String status) {
		return "<code>0000</code><message>成功</message>" + status;
	}

	static String err(String code, String message) {
		return f("code", code, "message", message);
	}

	/** Leaf elements from name/value pairs; blank values are left out (XmlManager keeps only non-blank texts). */
	static String f(Object... kv) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] != null && !kv[i + 1].toString().isBlank()) s.append('<').append(kv[i]).append('>').append(esc(kv[i + 1].toString())).append("</").append(kv[i]).append('>');
		return s.toString();
	}

	/** The named fields of a record; values naming served files become absolute addresses. */
	static String fields(Q q, Map<String, String> r, String... keys) {
		Object[] kv = new Object[keys.length * 2];
		for (int i = 0; i < keys.length; i++) {
			String v = r.get(keys[i]);
			kv[i * 2] = keys[i];
			kv[i * 2 + 1] = v != null && (v.startsWith("files/") || v.startsWith("android/")) ? q.base() + v : v;
		}
		return f(kv);
	}

	/** A parent element (one of the caller's node names) holding one <row> per record. */
	static String list(String parent, List<String> rows) {
		return "<" + parent + ">" + rows.stream().map(r -> "<row>" + r + "</row>").collect(Collectors.joining()) + "</" + parent + ">";
	}

	/** The status with maxpage and totalCount added, then the payload made of the requested page's rows (none for an empty page;
	 *  page from 1, pagesize default 20). */
	static String paged(Q q, String status, List<String> rows, Function<List<String>, String> payload) {
		int size = Math.max(1, q.num("pagesize", 20)), page = Math.max(1, q.num("page", 1));
		List<String> shown = rows.subList(Math.min(rows.size(), (page - 1) * size), Math.min(rows.size(), page * size));
		return ok(status + f("maxpage", (rows.size() + size - 1) / size, "totalCount", rows.size())) + (shown.isEmpty() ? "" : payload.apply(shown));
	}

	/** One row per served picture, its address in the given field. */
	static List<String> urls(Q q, String field, List<String> names) {
		return names.stream().map(i -> f(field, q.base() + "files/" + i)).toList();
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String time(Q q, Map<String, String> n) {
		// Publish times are worked out from the request time minus the item's age in minutes, so
		// the same item shows a later time on every request rather than a fixed stamp. For
		// example, age 90 at 12:00 gives 10:30, and at 12:05 it gives 10:35.
		return fmt(q.now() - num(n, "age") * 60000L);
	}

	static String fmt(long t) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
	}

	static Map<String, String> params(String s) {
		Map<String, String> m = new HashMap<>();
		if (s != null && !s.isEmpty())
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
			}
		return m;
	}

	static String md5(String s) {
		try {
			StringBuilder h = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))) h.append(String.format("%02x", b));
			return h.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A small picture in a colour taken from its name. */
	static byte[] png(String name) throws IOException {
		BufferedImage img = new BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB);
		var g = img.createGraphics();
		// Every picture is a plain 160×100 block in a colour from the path's hash rather than a
		// stored image. Any path the data names therefore loads, but shows no content.
		g.setColor(new Color(name.hashCode() & 0xFFFFFF));
		g.fillRect(0, 0, 160, 100);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** A package of about the given size: a zip holding one entry of seeded bytes. */
	static byte[] apk(String name, int size) throws IOException {
		byte[] bytes = new byte[size];
		// The single entry is seeded random bytes, so the download has about the requested size
		// and the same content for the same path on every request. It holds no manifest, though,
		// so Android cannot install it as a package.
		new Random(name.hashCode()).nextBytes(bytes);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("assets/stand-in.bin"));
			zip.write(bytes);
		}
		return out.toByteArray();
	}
}
