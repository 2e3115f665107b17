/*
 * An SQLite helper for a route cache table keyed by a unique hash. It also offers an MD5 hex
 * helper for building such hashes.
 */
package android.taxi.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.security.MessageDigest;

public class RouteCacheHelper extends SQLiteOpenHelper {

  public static String md5(String text) {
  	try {
  		MessageDigest md = MessageDigest.getInstance("MD5");
  		md.update(text.getBytes("UTF-8"));
  		// Each byte is masked to 0..255 before formatting, so -1 prints as "ff" and the result is
  		// 32 lowercase hex characters.
  		byte[] array = md.digest();
  		StringBuffer sb = new StringBuffer();
  		for (int i = 0, SIZE = array.length; i < SIZE; ++i)
  			sb.append(String.format("%02x", array[i] & 0xff));
  		return sb.toString();
  	} catch (Exception e) {
  	}
  	// Any failure, including a null text, returns null instead of throwing.
  	return null;
  }

	public RouteCacheHelper(Context context) {
		// A null database name makes SQLiteOpenHelper use an in-memory database, so the cache
		// lasts only as long as the open helper's connection.
		super(context, null, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The unique index on RCHASH makes a second insert with the same hash fail, so each hash
		// has at most one cached row.
		for (String sql : new String[] {
			String.format("CREATE TABLE %s" + "(_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
					+ "RCHASH TEXT NOT NULL, "
					+ "RCPOINTS TEXT NOT NULL, "
					+ "RCCREATED DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, "
					+ "RCUSECOUNT INTEGER NOT NULL DEFAULT 0, "
					+ "RCDATA TEXT NOT NULL)", "ROUTECACHE"),
			String.format("CREATE UNIQUE INDEX IDX_RCHASH ON %s(RCHASH)", "ROUTECACHE"), }) {
			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
