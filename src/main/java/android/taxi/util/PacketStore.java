package android.taxi.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.taxi.activities.WinManager;
import android.taxi.events.order.Packet;
import android.taxi.services.MainService;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Persistent store that keeps the last packet of each type (table packets of TaxiDbHelper), so
 * that it survives a restart. The content is the Base64 text of the packet's wire form, header
 * included. Not to be confused with android.taxi.net.ResendQueue.
 * <p>
 * Errors are logged and never thrown: a packet that cannot be stored or read back counts as absent.
 */
public class PacketStore
{
	private static final String TAG = "PacketStore";

	private static final String TABLE = "packets";

	private static TaxiDbHelper helper;

	/** Application context the helper was opened with; a new application gets a new helper. */
	private static Context helperContext;

	private PacketStore()
	{
	}

	/** Null if nothing is stored for the type, or if the stored packet cannot be read. */
	public static Packet loadPacket(byte type)
	{
		return load(type, null);
	}

	public static synchronized void savePacket(byte type, Packet packet)
	{
		if (packet == null)
		{
			deletePacket(type);
			return;
		}
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			packet.write(new DataOutputStream(bytes));
			SQLiteDatabase db = database(null);
			if (db == null)
				return;
			ContentValues values = new ContentValues();
			values.put("type", Integer.valueOf(type));
			values.put("content", ByteCodec.encode(bytes.toByteArray()));
			db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
		catch (Exception e)
		{
			Log.e(TAG, "savePacket(" + type + ") failed", e);
		}
	}

	public static synchronized void deletePacket(byte type)
	{
		try
		{
			SQLiteDatabase db = database(null);
			if (db != null)
				db.delete(TABLE, "type = ?", new String[] { String.valueOf(type) });
		}
		catch (Exception e)
		{
			Log.e(TAG, "deletePacket(" + type + ") failed", e);
		}
	}

	/** True if a readable packet of the type is stored. */
	public static boolean hasPacket(byte type, Context context)
	{
		return load(type, context) != null;
	}

	private static synchronized Packet load(byte type, Context context)
	{
		Cursor cursor = null;
		try
		{
			SQLiteDatabase db = database(context);
			if (db == null)
				return null;
			cursor = db.query(TABLE, new String[] { "content" }, "type = ?", new String[] { String.valueOf(type) }, null, null, null);
			if (!cursor.moveToFirst())
				return null;
			byte[] bytes = ByteCodec.decode(cursor.getString(0));
			return Packet.read(new DataInputStream(new ByteArrayInputStream(bytes)));
		}
		catch (Exception e)
		{
			Log.e(TAG, "loadPacket(" + type + ") failed", e);
			return null;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * The database of the given context, else of MainService if it runs, else of the current
	 * screen; null if there is none of them.
	 */
	private static SQLiteDatabase database(Context context)
	{
		Context app = applicationContext(context);
		if (app == null)
		{
			Log.w(TAG, "no context, packet store unavailable");
			return null;
		}
		if (helper == null || helperContext != app)
		{
			helper = new TaxiDbHelper(app);
			helperContext = app;
		}
		return helper.getWritableDatabase();
	}

	private static Context applicationContext(Context context)
	{
		if (context == null && MainService.isRunning())
		{
			try
			{
				context = MainService.getInstance();
			}
			catch (IllegalStateException e)
			{
				// stopped meanwhile
			}
		}
		if (context == null)
			context = WinManager.getCurrentActivity();
		if (context == null)
			return null;
		Context app = context.getApplicationContext();
		return app != null ? app : context;
	}
}
