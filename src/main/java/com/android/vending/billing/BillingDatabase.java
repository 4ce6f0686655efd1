package com.android.vending.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The purchases waiting to be checked with the server, the send records kept with auto logging,
 * and the log bodies waiting to be sent. Each row starts with the key the delete calls take.
 */
public class BillingDatabase extends SQLiteOpenHelper {
	/**
	 * Order must match the values given to insertPurchase; fewer values than columns makes insert
	 * throw.
	 */
	private static final String[] PURCHASE_COLUMNS = {"state", "pid", "quantity", "currency", "price",
			"transaction_id", "signature", "order_key"};
	private static final String[] SENDED_COLUMNS = {"transaction_id", "signature"};

	public BillingDatabase(Context context) {
		// Version 1 with an empty onUpgrade, so raising it leaves the old tables unchanged.
		super(context, "billing.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE purchase (_id INTEGER PRIMARY KEY AUTOINCREMENT, state TEXT, pid TEXT, "
				+ "quantity TEXT, currency TEXT, price TEXT, transaction_id TEXT, signature TEXT, order_key TEXT)");
		db.execSQL("CREATE TABLE sended (_id INTEGER PRIMARY KEY AUTOINCREMENT, transaction_id TEXT, signature TEXT)");
		// The body is its own key, so the same body is never stored twice.
		db.execSQL("CREATE TABLE log (body TEXT PRIMARY KEY)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Rows of key, state, pid, quantity, currency, price, transactionId, signature, orderKey. */
	public String[][] getPurchaseData() {
		// Ordered by _id, so row 0 is the oldest purchase.
		return select("SELECT * FROM purchase ORDER BY _id");
	}

	/** Rows of key, transactionId, signature. */
	public String[][] getSendedData() {
		return select("SELECT * FROM sended ORDER BY _id");
	}

	/** Rows of one column: the body, which is also the key. */
	public String[][] getLogData() {
		// The log table has no _id; rowid gives insertion order.
		return select("SELECT body FROM log ORDER BY rowid");
	}

	public void insertPurchase(String... values) {
		insert("purchase", PURCHASE_COLUMNS, values);
	}

	public void insertSendedData(String... values) {
		insert("sended", SENDED_COLUMNS, values);
	}

	public void deletePurchase(String key) {
		// The key is column 0 of a getPurchaseData row, returned as text.
		getWritableDatabase().delete("purchase", "_id = ?", new String[] {key});
	}

	public void deleteSendedData(String key) {
		getWritableDatabase().delete("sended", "_id = ?", new String[] {key});
	}

	public void deleteLogData(String key) {
		getWritableDatabase().delete("log", "body = ?", new String[] {key});
	}

	private void insert(String table, String[] columns, String[] values) {
		ContentValues row = new ContentValues();
		for(int i=0; i<columns.length; i++) {
			// Values past the column count are ignored.
			row.put(columns[i], values[i]);
		}
		// A failed insert, such as a duplicate log body, returns -1 instead of throwing, so
		// callers see no error.
		getWritableDatabase().insert(table, null, row);
	}

	private String[][] select(String sql) {
		Cursor cursor = getReadableDatabase().rawQuery(sql, null);
		try {
			// An empty table gives zero rows; getString returns numbers such as _id as text.
			String[][] rows = new String[cursor.getCount()][cursor.getColumnCount()];
			for(int i=0; cursor.moveToNext(); i++) {
				for(int j=0; j<rows[i].length; j++) {
					rows[i][j] = cursor.getString(j);
				}
			}
			return rows;
		} finally {
			cursor.close();
		}
	}
}
