/*
 * Pins the stored rules behind the lists. PlanConditionManager maps saved filter keys to indexes
 * in lists built from resource arrays. UserManager keeps users, plates and groups in tables read
 * through DbManager. setUp points both managers' static context at the Robolectric application
 * before each test. The helpers build string maps and render a filter's chosen row as
 * index:short_text=value1, with /value2 when present.
 */
package com.wj.manager;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules the lists rest on: the keyword news filters and the stored user, plates and groups. */
@RunWith(RobolectricTestRunner.class)
public class ConditionAndUserRulesTest {

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Both statics are set because each manager reads its own context field.
		CommonManager.context = context;
		UserManager.context = context;
	}

	private static Map<String, Object> map(String... pairs) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Arguments go in key, value pairs; an odd count makes pairs[i + 1] run past the end.
		for (int i = 0; i < pairs.length; i += 2)
			map.put(pairs[i], pairs[i + 1]);
		return map;
	}

	/** The stored choice of each filter is found in the list built from its resource arrays. */
	private String choice(int type) {
		List<Map<String, Object>> list = PlanConditionManager.getList(context, type);
		int index = PlanConditionManager.getIndex(context, list, type);
		// An index of -1 means the stored value matches no row and renders as "-1:", as
		// time_domain year does below.
		return index + ":" + (index < 0 ? "" : list.get(index).get("short_text") + "=" + list.get(index).get("value1")
				+ (list.get(index).containsKey("value2") ? "/" + list.get(index).get("value2") : ""));
	}

	@Test
	public void filtersComeFromTheArrays() {
		// After initData every filter sits at index 0; for example the order filter reads 最新 with
		// values 1 and 1.
		PlanConditionManager.initData(context);
		assertEquals("0:今天=1 0:全部来源=0 0:最新=1/1 0:全部=0 0:推荐=1",
				choice(1) + " " + choice(2) + " " + choice(3) + " " + choice(4) + " " + choice(5));
		// Saved keys move each filter to its matching row: month lands on index 3 with value 30,
		// and asc on 最早 with values 1 and 0.
		PlanConditionManager.setPlanCondition(map("time_domain", "month", "source_web_type", "weibo",
				"order_by", "asc", "attribute", "negative", "newlst_select", "all"));
		assertEquals("3:一月=30 4:微博=4 1:最早=1/0 3:负面=3 1:全部=0",
				choice(1) + " " + choice(2) + " " + choice(3) + " " + choice(4) + " " + choice(5));
		// A map holding only time_domain leaves the source filter unmatched too, so the saved map
		// replaces the whole condition rather than merging into it.
		PlanConditionManager.setPlanCondition(map("time_domain", "year"));
		assertEquals("-1: -1:", choice(1) + " " + choice(2));
		// A type outside 1 to 5 yields an empty list.
		assertEquals(0, PlanConditionManager.getList(context, 6).size());
	}

	@Test
	public void userIsUpsertedByEncodeAndOnlyTheLastIsSignedIn() {
		// The encode contains a quote, to check that it is stored and matched exactly as given.
		UserManager.setUser(map("userEncode", "A'1", "userName", "a", "email", "a@x.cn", "status", "1"));
		UserManager.setUser(map("userEncode", "B2", "userName", "b", "status", "1"));
		assertEquals("B2", UserManager.getUserDB().get("userEncode"));
		// Setting A'1 again updates its row instead of adding one, so the table holds two users
		// and A'1 is signed in with the new email.
		UserManager.setUser(map("userEncode", "A'1", "userName", "a", "email", "new@x.cn", "status", "1"));
		Map<String, Object> user = UserManager.getUserDB();
		assertEquals("A'1 new@x.cn a", user.get("userEncode") + " " + user.get("email") + " " + UserManager.getAccount());
		assertEquals("A'1", UserManager.getEncode());
		assertEquals("1", UserManager.getStatus());
		Cursor cursor = new DbManager(context).query("user");
		assertEquals(2, cursor.getCount());
		cursor.close();

		// An empty map signs nobody in, so the encode reads empty, yet the stored rows stay and
		// getUserDB still returns A'1.
		UserManager.setUser(new HashMap<String, Object>());
		assertEquals("", UserManager.getEncode());
		assertEquals("A'1", UserManager.getUserDB().get("userEncode"));
	}

	@Test
	public void plateAndGroupTablesAreReplacedWhole() {
		List<Map<String, Object>> groups = new ArrayList<Map<String, Object>>();
		groups.add(map("title", "栏目", "pagerShowType", "6", "more", "0"));
		groups.add(map("title", "快讯", "plateId", "1001", "pagerShowType", "1", "groupId", "11", "more", "1"));
		// The later setGroup calls replace the table whole, yet the empty list leaves the one-item
		// set in place; the plate table keeps both rows from its own call.
		UserManager.setGroup(groups);
		UserManager.setPlate(groups);
		UserManager.setGroup(groups.subList(1, 2));
		UserManager.setGroup(new ArrayList<Map<String, Object>>());
		List<Map<String, Object>> stored = UserManager.getGroupDB();
		assertEquals(1, stored.size());
		// Stored columns differ from the map keys: pagerShowType is read back as pager_show_type.
		assertEquals("快讯 1 11 1", stored.get(0).get("title") + " " + stored.get(0).get("pager_show_type") + " "
				+ stored.get(0).get("groupId") + " " + stored.get(0).get("more"));
		assertEquals("快讯", UserManager.getGroupList().get(0).get("title"));
		assertEquals("栏目", UserManager.getPlateDB().get(0).get("title"));
		assertEquals(2, UserManager.getPlateDB().size());

		// Group id and name are keyed by encode and plate id; a pair never set reads 0 for the id
		// and an empty name.
		UserManager.setGroupId("A1", "1001", "11");
		UserManager.setGroupName("A1", "1001", "时政");
		assertEquals("11 时政 0 0 ", UserManager.getGroupId("A1", "1001") + " " + UserManager.getGroupName("A1", "1001") + " "
				+ UserManager.getGroupId("A1", "1004") + " " + UserManager.getGroupId("B1", "1001") + " " + UserManager.getGroupName("B1", "1001"));
	}
}
