/*
 * Opens database "taxi" at schema version 2, with a packets table holding one content text per
 * integer type. Upgrading from version 1 drops and recreates that table, discarding its rows.
 */
package android.taxi.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class TaxiDbHelper extends SQLiteOpenHelper
{

	public TaxiDbHelper(Context context)
	{
		super(context, "taxi", null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		String sql = "create table packets (" + " type integer primary key not null," + " content TEXT not null" + ")";
		db.execSQL(sql);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if (oldVersion == 1)
		{
			db.execSQL("drop table packets");
			onCreate(db);
		}
	}

}
