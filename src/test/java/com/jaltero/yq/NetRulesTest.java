/*
 * Tests the network layer directly on NetManager, XmlManager and ThreadPoolManager without app
 * screens, using LocalServer for status codes, held requests and a closed server. request is the
 * shared path: it calls getNetData with one id parameter and the data node, waits until the
 * callback adds a new entry to replies, and returns that entry. It also keeps the callback's
 * condition code for the cache tests. setUp fills the managers' static contexts, since their tips
 * and dialogs need one.
 */
package com.jaltero.yq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jaltero.yq.activity.BaseActivity;
import com.jaltero.yq.unit.Constants;
import com.wj.manager.CommonManager;
import com.wj.manager.NetManager;
import com.wj.manager.Task;
import com.wj.manager.ThreadPoolManager;
import com.wj.manager.UserManager;
import com.wj.manager.XmlManager;

import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

/** The rules the requests rest on: parsing, URLs, the thread pool, reply codes, retries and the reply cache. */
public class NetRulesTest extends AppTest {

	/**
	 * The pairs are out of key order and include an empty value, so the URL can keep the given
	 * order while the sign is made over sorted pairs.
	 */
	private static final String[][] PARAMS = { { "b", "中文" }, { "a", "" }, { "c", "1" } };
	/**
	 * One entry per callback in arrival order; request reads its own by the count taken before the
	 * call.
	 */
	private final List<List<List<Map<String, Object>>>> replies = new ArrayList<>();
	/**
	 * The condition code of the latest callback, used as the key of the saved reply.
	 */
	private String conditionCode;

	@Before
	public void setUp() {
		CommonManager.context = app();
		BaseActivity.context = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void xmlParentsOpenListsRepeatedFieldsOpenRecordsAndEmptyRepliesUseTheCache() {
		String[] nodes = { "data", "newsList", "topNewsList", "user", "groups" };
		String xml = "<r><data><code>0000</code><message/></data><newsList><row><newsId>1</newsId><title>a</title></row><row><newsId>2</newsId></row>"
				+ "</newsList><topNewsList/><user><name>x</name><groups><groupId>5</groupId></groups><mobile>1</mobile></user></r>";
		List<List<Map<String, Object>>> lists = XmlManager.getInstance().resolution("k", xml, nodes);
		// Each name in nodes gives one list: a parent of rows gives one record per row, and a
		// parent of fields gives one record without its empty fields. An empty parent gives [{}],
		// and a nested parent (groups in user) gets its own list while its siblings stay in user's
		// record.
		assertEquals("[[{code=0000}], [{newsId=1, title=a}, {newsId=2}], [{}], [{mobile=1, name=x}], [{groupId=5}]]", sorted(lists));
		// a field before any list in the next reply does not reach this one
		XmlManager.getInstance().resolution("k2", "<r><code>9</code><data><code>0000</code></data></r>", nodes);
		assertEquals("[[{code=0000}], [{newsId=1, title=a}, {newsId=2}], [{}], [{mobile=1, name=x}], [{groupId=5}]]", sorted(lists));
		// An empty reply gives no lists at all rather than empty ones.
		assertEquals("[]", XmlManager.getInstance().resolution("k", "", nodes).toString());
		// Once the reply for k is saved, a null reply is answered from that saved copy.
		CommonManager.saveHttpResult("k");
		assertEquals(sorted(lists), sorted(XmlManager.getInstance().resolution("k", null, nodes)));
	}

	@Test
	public void urlCarriesEncodedParamsAndEncryptCodeConditionCodeSkipsEmptyValues() throws Exception {
		String root = "http://h/p.xhtml?";
		// The sign is MD5 of the salt string followed by the pairs sorted by key and not encoded:
		// a=&b=中文&c=1.
		String sign = CommonManager.MD5Encode("YOUR_SIGN_SALT" + "a=&b=中文&c=1");
		assertEquals(root + "b=%E4%B8%AD%E6%96%87&a=&c=1&encryptCode=" + sign, NetManager.createUrl(0, root, "", PARAMS));
		// The condition code keeps the encoded pairs but drops empty values and the sign, and the
		// extra string is appended at its end.
		String code = NetManager.createConditionCode(0, 0, root, "", PARAMS);
		assertTrue(code.contains("b=%E4%B8%AD%E6%96%87") && code.contains("c=1"));
		assertFalse(code.contains("a=") || code.contains("encryptCode"));
		assertTrue(NetManager.createConditionCode(0, 0, root, "&s=1", PARAMS).endsWith("c=1&s=1"));
		// a posted value is sent in UTF-8
		assertEquals("b=%E4%B8%AD%E6%96%87&a=&c=1", EntityUtils.toString(NetManager.getInstance().createEntity(1, root, "", PARAMS)));
	}

	@Test
	public void poolRunsHigherPriorityFirstAndRefusesADuplicate() throws Exception {
		ThreadPoolManager pool = ThreadPoolManager.getInstance();
		List<Integer> refused = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Records the what of each message without an object; the test expects exactly
				// one, with what 5, for the refused duplicate.
				if (msg.obj == null)
					refused.add(msg.what);
			}
		};
		try (LocalServer server = new LocalServer("<data/>")) {
			// The gate holds every answer, so the first THREADPOOLHIGH tasks keep all threads busy
			// and later tasks stay queued.
			server.gate = new CountDownLatch(1);
			for (int i = 0; i < Constants.THREADPOOLHIGH; i++)
				pool.addTask(task(server, "busy" + i, 9), handler);
			// Once every busy task has reached the server and the queue is empty, all threads are
			// taken.
			assertTrue(waitUntil(() -> server.queries.size() == Constants.THREADPOOLHIGH && pool.getTaskQueue().isEmpty()));
			// t1 and t3 share priority 3; the queue puts higher numbers first and keeps insertion
			// order among equals, giving t1, t3, t2, t0.
			int[] priorities = { 1, 3, 2, 3 };
			for (int i = 0; i < priorities.length; i++)
				pool.addTask(task(server, "t" + i, priorities[i]), handler);
			// t2 is already queued, so this task is refused despite its higher priority, and the
			// queue keeps its four tasks.
			pool.addTask(task(server, "t2", 5), handler);
			List<String> order = new ArrayList<>();
			for (Task task : pool.getTaskQueue())
				order.add(task.getConditionCode());
			assertEquals("[t1, t3, t2, t0]", order.toString());
			assertTrue(waitUntil(() -> refused.equals(List.of(5))));
			// pausing drops the queued tasks, and their codes may be asked for again
			pool.pauseAllThread();
			// After the pause, t1 is accepted again as the only queued task.
			pool.addTask(task(server, "t1", 1), handler);
			assertEquals(1, pool.getTaskQueue().size());
			// Opening the gate lets the busy tasks finish, and one more query, from the new t1,
			// reaches the server.
			server.gate.countDown();
			assertTrue(waitUntil(() -> server.queries.size() == Constants.THREADPOOLHIGH + 1));
			// a pool shut down with tasks still queued is destroyed without waiting for them
			pool.shutDown();
			// THREADPOOLHIGH + 1 tasks leave at least one queued when destroy runs.
			for (int i = 0; i <= Constants.THREADPOOLHIGH; i++)
				pool.addTask(task(server, "s" + i, 1), handler);
			Thread destroy = new Thread(pool::destroy);
			destroy.start();
			// The join bounds the wait at 5 seconds; a destroy still running after it fails the
			// test.
			destroy.join(5000);
			assertFalse(destroy.isAlive());
		}
	}

	@Test
	public void failuresRetryThenCodesTipRefreshOrAskForANewPassword() throws Exception {
		UserManager.setAccount("13800000001");
		CommonManager.setSerialId("0");
		// Four 500s use up the first request's tries, and each later request then gets one coded
		// reply in turn.
		try (LocalServer server = new LocalServer("500", "500", "500", "500", reply("2002", "密码错误"), reply("1010", "请修改密码"), reply("1001", "x"))) {
			String url = server.url("x.xhtml?");
			request(url, "1");
			// The failing request is sent four times in all, and the last retry tip says none are
			// left.
			assertEquals(4, server.queries.size());
			assertTrue(ShadowToast.showedToast("正在重新连接(剩余0次)"));
			assertEquals("服务器错误", ShadowToast.getTextOfLatestToast());
			// The failed request still calls back, with no lists.
			assertEquals("[]", replies.get(0).toString());
			request(url, "2");
			assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
			request(url, "3");
			// 1010 opens a dialog with the server's message and shows no toast, so the latest
			// toast is still the one before it.
			assertEquals("请修改密码", "" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
			request(url, "4");
			// 1001 makes the app fetch a new serial id in the background.
			assertTrue(waitUntil(() -> !"0".equals(CommonManager.getSerialId())));
		}
	}

	@Test
	public void aFailedRequestFallsBackToTheSavedReply() throws Exception {
		// The server is closed by hand mid-test, because the repeat request must find it gone.
		LocalServer server = new LocalServer(reply("0000", "成功"));
		String url = server.url("x.xhtml?");
		List<List<Map<String, Object>>> saved = request(url, "1");
		// Saving the reply under the code that request used makes it the fallback for the same
		// request.
		CommonManager.saveHttpResult(conditionCode);
		server.close();
		assertTrue(waitUntil(() -> CommonManager.isHttpConnect(conditionCode)));
		// The repeat fails on the closed port, so the saved reply comes back along with a network
		// error toast.
		assertEquals(saved, request(url, "1"));
		assertEquals("网络错误,请稍后再试", ShadowToast.getTextOfLatestToast());
		// Id 2 has another condition code and nothing saved for it, so it gets no lists.
		assertEquals("[]", request(url, "2").toString());
	}

	private List<List<Map<String, Object>>> request(String url, String id) {
		// The count before the call marks which callback entry belongs to this request.
		int count = replies.size();
		NetManager.getInstance().getNetData((refresh, load, code, lists) -> {
			conditionCode = code;
			replies.add(lists);
		}, 0, 1, true, false, url, "", new String[][] { { "id", id } }, new String[] { "data" }, "");
		// 20 seconds leaves room for the retries of a failing request.
		assertTrue(waitUntil(() -> replies.size() > count, 20000));
		return replies.get(count);
	}

	private static String reply(String code, String message) {
		return "<data><code>" + code + "</code><message>" + message + "</message></data>";
	}

	private static Task task(LocalServer server, String conditionCode, int priority) {
		Task task = new Task();
		task.setTaskType("xmlLists");
		task.setPriority(priority);
		task.setNetStatus(5);
		task.setConnect(true);
		// The condition code is put in the query, so the server's list shows which task was sent.
		task.setUrl(server.url("t.xhtml?" + conditionCode));
		task.setConditionCode(conditionCode);
		return task;
	}

	/** The lists with each record's fields in key order. */
	private static String sorted(List<List<Map<String, Object>>> lists) {
		List<List<Map<String, Object>>> out = new ArrayList<>();
		for (List<Map<String, Object>> list : lists) {
			List<Map<String, Object>> records = new ArrayList<>();
			for (Map<String, Object> map : list)
				records.add(new TreeMap<>(map));
			out.add(records);
		}
		return out.toString();
	}
}
