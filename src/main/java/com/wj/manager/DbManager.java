/*
 * Keeps a local SQLite cache of plates, groups, the user and search entries, and gives callers
 * map-based reads and writes instead of raw SQL. Every method goes through getDatabase, which
 * opens the database once and caches it in db. insert and update first query one row to learn the
 * table's column names, then copy only matching map keys into ContentValues as strings. Reads
 * return a Cursor that cursorToList turns into string maps. All public methods are synchronized on
 * this helper, and most swallow exceptions, so a failed call leaves data unchanged with no error
 * to the caller.
 */
package com.wj.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DbManager extends SQLiteOpenHelper {
	private static String dbName = "iis_yqt.db";
	public SQLiteDatabase db;
	/**
	 * Each entry is a table name and its column list, turned into a statement in onCreate by
	 * prefixing "create table". Add a table here and also add its name to tables, or delAll will
	 * not clear it.
	 */
	private String[] table = {
			" plate(id integer primary key autoincrement,title varchar(256)) ",
			" groups(id integer primary key autoincrement,title varchar(256),plateId integer,plate integer,type integer,pagerShowType integer,groupId integer,more integer) ",
			" user(id integer primary key autoincrement,userLoginStatus varchar(32),userEncode varchar(256),userName varchar(32),userPassword varchar(32),nickName varchar(32),email varchar(256),mobile varchar(32),status varchar(32)) ",
			" search(id integer primary key autoincrement,title varchar(64),type integer) " };
	/**
	 * Table names that delAll clears, one delete per name.
	 */
	private String[] tables = { "plate", "groups", "user",
			"search" };

	public DbManager(Context context) {
		super(context, dbName, null, 3);
	}

	public synchronized void onCreate(SQLiteDatabase db) {
		// Keeps the handle the framework passes in, so getDatabase reuses it instead of opening
		// again.
		this.db = db;
		// One failing statement ends the loop, so tables later in the array are then not created.
		try {
			if (table != null) {
				for (int i = 0; i < table.length; i++) {
					db.execSQL(" create table " + table[i]);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
	}

	/**
	 * Opens lazily and caches the result in db. Returns null if opening throws, which callers then
	 * hit as an exception inside their own try.
	 */
	public synchronized SQLiteDatabase getDatabase() {
		try {
			if (db == null) {
				db = getWritableDatabase();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return db;
	}

	public synchronized Cursor query(String tableName) {
		return query(tableName, null);
	}

	public synchronized Cursor query(String tableName, String where) {
		return query(tableName, where, -1);
	}

	public synchronized Cursor query(String tableName, String where, int limit) {
		return query(tableName, where, limit, null);
	}

	public synchronized Cursor query(String tableName, String where,
			String orderBy) {
		return query(tableName, where, -1, orderBy);
	}

	/**
	 * Every column is returned. orderBy gets case-insensitive descending order appended, so
	 * "title" becomes "title collate NOCASE DESC". A negative limit leaves LIMIT out. Returns null
	 * if the query throws, and the caller must close the cursor.
	 */
	public synchronized Cursor query(String tableName, String where, int limit,
			String orderBy) {
		Cursor c = null;
		try {
			db = getDatabase();
			String mOrderBy = null;
			String mLimit = null;
			if (CommonManager.isNotEmpty(orderBy)) {
				mOrderBy = orderBy + " collate NOCASE DESC";
			}
			if (limit >= 0) {
				mLimit = "" + limit;
			}
			c = db.query(tableName, null, where, null, null, null, mOrderBy,
					mLimit);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return c;
	}

	public synchronized void insert(String tableName, Map<String, Object> map) {
		try {
			if (CommonManager.isNotEmpty(map)) {
				db = getDatabase();
				// Reads at most one row only to learn the column names. Map keys that are not
				// columns are dropped, and each value is stored as its string form, so an Integer
				// 5 is stored as "5".
				Cursor cursor = query(tableName, null, 1);
				String[] keys = cursor.getColumnNames();
				cursor.close();
				ContentValues values = new ContentValues();
				if (CommonManager.isNotEmpty(keys)) {
					for (int i = 0; i < keys.length; i++) {
						Object value = map.get(keys[i]);
						if (value != null) {
							values.put(keys[i], value + "");
						}
					}
				}
				// An id in map is copied like any other column; without one, autoincrement assigns
				// it.
				db.insert(tableName, null, values);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void insertTotal(String tableName,
			List<Map<String, Object>> list) {
		if (CommonManager.isNotEmpty(list)) {
			for (int i = 0; i < list.size(); i++) {
				insert(tableName, list.get(i));
			}
		}
	}

	public synchronized void delAll() {
		try {
			if (CommonManager.isNotEmpty(tables)) {
				for (int i = 0; i < tables.length; i++) {
					del(tables[i]);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public synchronized void del(String tableName) {
		del(tableName, null, null, null);
	}

	/**
	 * Joins column, sign and a bound value, so del("search", "type", "=", "1") runs "type=?" with
	 * "1". If any of the three is empty, every row in the table is deleted.
	 */
	public synchronized void del(String tableName, String column, String sign,
			String val) {
		try {
			db = getDatabase();
			if (CommonManager.isNotEmpty(column)
					&& CommonManager.isNotEmpty(sign)
					&& CommonManager.isNotEmpty(val)) {
				db.delete(tableName, column + sign + "?", new String[] { val });
			} else {
				db.delete(tableName, null, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void update(String tableName, Map<String, Object> map) {
		update(tableName, map, null, null);
	}

	public synchronized void update(String tableName,
			Map<String, Object> map, String where) {
		update(tableName, map, where, null);
	}

	/**
	 * Column names come from one sampled row, so nothing is updated in an empty table. The id
	 * column and the match column are never written. The WHERE clause is where when given,
	 * otherwise column = 'value' taken from map. If both are empty, every row is updated.
	 */
	public synchronized void update(String tableName,
			Map<String, Object> map, String where, String column) {
		try {
			if (CommonManager.isNotEmpty(map)) {
				db = getDatabase();
				Cursor cursor = query(tableName, null, 1);
				if (CommonManager.isNotEmpty(cursor)) {
					if (cursor.getCount() != 0) {
						String[] keys = cursor.getColumnNames();
						ContentValues values = new ContentValues();
						if (CommonManager.isNotEmpty(keys)) {
							for (int j = 0; j < keys.length; j++) {
								if (!CommonManager.compare(keys[j], "id")
										&& !CommonManager.compare(keys[j],
												column)) {
									Object value = map.get(keys[j]);
									if (value != null) {
										values.put(keys[j], value + "");
									}
								}
							}
						}
						String mWhere = null;
						if (CommonManager.isNotEmpty(where)) {
							mWhere = where;
						} else if (CommonManager.isNotEmpty(column)) {
							// Example: column title with map value Tom's gives title = 'Tom''s'.
							mWhere = column
									+ " = '"
									+ cleanSql(map.get(column) + "")
									+ "'";
						}
						db.update(tableName, values, mWhere, null);
					}
					cursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void updateTotal(String tableName,
			List<Map<String, Object>> list) {
		// By default rows are matched on their title value, and title itself is not rewritten.
		updateTotal(tableName, list, "title");
	}

	public synchronized void updateTotal(String tableName,
			List<Map<String, Object>> list, String column) {
		if (CommonManager.isNotEmpty(list)) {
			for (int i = 0; i < list.size(); i++) {
				update(tableName, list.get(i), null, column);
			}
		}
	}
	
	/**
	 * Reads from the cursor's current position to its end and builds one map per row. Every value
	 * is read as a string, and null columns are left out of that row's map. The cursor is not
	 * closed here.
	 */
	public synchronized List<Map<String, Object>> cursorToList(
			Cursor cursor) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (CommonManager.isNotEmpty(cursor)) {
			String[] keys = cursor.getColumnNames();
			if (CommonManager.isNotEmpty(keys)) {
				while (cursor.moveToNext()) {
					Map<String, Object> listItem = new HashMap<String, Object>();
					for (int i = 0; i < keys.length; i++) {
						String value = getString(cursor, keys[i]);
						if (value != null) {
							listItem.put(keys[i], value);
						}
					}
					list.add(listItem);
				}
			}
		}
		return list;
	}
	
	public synchronized String getString(Cursor cursor, String column) {
		String param = null;
		if (CommonManager.isNotEmpty(cursor)) {
			int textColumnIndex = cursor.getColumnIndex(column);
			// getColumnIndex gives -1 for an unknown column, and that case returns null instead of
			// throwing.
			if (textColumnIndex != -1) {
				param = cursor.getString(textColumnIndex);
			}
		}
		return param;
	}

	/**
	 * Doubles each single quote so the text can sit inside a quoted SQL literal. Empty input
	 * returns an empty string.
	 */
	public synchronized String cleanSql(String str) {
		String dest = "";
		if (CommonManager.isNotEmpty(str)) {
			Pattern p = Pattern.compile("'");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("''");
		}
		return dest;
	}
}
