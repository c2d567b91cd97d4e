/*
 * Stores string settings in a SQLite table named data, one row per category, language and field,
 * with each value encrypted by Crypto under the master key. The constructor seeds the database
 * once from an asset database of the same file name, re-encrypting its values from the first key
 * when one is given. It then binds the database to the device through a UID row and rebuilds the
 * database when that UID does not match. Each get or set opens its own DBHelper connection and
 * closes it before returning. The typed getters and setters all pass strings through getParam()
 * and setParam().
 */
package com.cyreria.androidwrapper.base;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cyreria.androidwrapper.security.Crypto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public final class StorageMgr {
	private final String TMP_DB_NAME         = "tmp_db.sql";
	private String sDBName      = null;
	private Context			sContext    	  = null;
	/**
	 * Key under which the asset database's values are decrypted during seeding; when it is null,
	 * the values are copied as stored.
	 */
	private String mFirstKey = null;
	/**
	 * Key for each value written by setParam() and read by getParam(); when it is null, getParam()
	 * returns the stored text without decrypting.
	 */
	private String mMasterKey = null;

	public StorageMgr(Context _context, String _dbName, String _firstKey, String _masterKey) {
		sDBName = _dbName;
		sContext = _context;
		mFirstKey = _firstKey;
		mMasterKey = _masterKey;
		if (null != sContext) {
			TelephonyManager manager = (TelephonyManager) sContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			String devID = "" + manager.getDeviceId();
			// Built from the hash of the device id, which is fixed for a given String, so the same
			// device id gives the same UID on every construction.
			String UID = new UUID((long) (devID.hashCode() << 1), (long) devID.hashCode() << 32)
					.toString();
			createDataBaseIfNeed();
			// the database is bound to the device; a foreign one is recreated
			String param = getStringParam("DEVICE", "NONE", "UID", "NONE");
			// A fresh database has no UID row and gets this device's UID. A different UID deletes
			// the file and seeds it again, because the seeding marker row is deleted with it.
			if (param.equals("NONE")) {
				setStringParam("DEVICE", "NONE", "UID", UID);
			} else if (!param.equals(UID)) {
				sContext.deleteDatabase(sDBName);
				createDataBaseIfNeed();
				setStringParam("DEVICE", "NONE", "UID", UID);
			}
		}
	}

	/**
	 * Failures are printed and ignored, and deleting a key that has no row changes nothing.
	 */
	public final void deleteParam(final String _category, final String _language,
			final String _field) {
		SQLiteDatabase db = null;
		try {
			DBHelper dbUtils = new DBHelper(sContext, sDBName);
			db = dbUtils.getWritableDatabase();
			db.execSQL("DELETE FROM data WHERE category = ? AND language = ? AND field = ?",
					new Object[] { _category, _language, _field });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != db) {
				db.close();
			}
		}
	}

	private String getParam(final String _category, final String _language,
			final String _field, final String defVal) {
		// When no row is found or the query fails, defVal is returned as given. Only found values
		// are decrypted; one that does not decrypt (another device's key) also reads as defVal.
		String resultBuffer = defVal;

		Cursor cursor = null;
		boolean isSucsess = false;
		SQLiteDatabase db = null;
		try {
			DBHelper dbUtils = new DBHelper(sContext, sDBName);
			db = dbUtils.getWritableDatabase();
			cursor = db.rawQuery("SELECT value FROM data WHERE category = ? AND language = ? AND field = ?",
					new String[] { _category, _language, _field });

			if (null != cursor && 0 != cursor.getCount()) {
				cursor.moveToFirst();
				resultBuffer = cursor.getString(0);
				isSucsess = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cursor) {
				cursor.close();
			}

			if (null != db) {
				db.close();
			}
		}

		if (isSucsess) {
			if (null != mMasterKey) {
				resultBuffer = Crypto.decrypt(mMasterKey, resultBuffer);
				if (null == resultBuffer) {
					resultBuffer = defVal;
				}
			}
		}

		return resultBuffer;
	}

	/**
	 * Deleting before inserting keeps one row per key as long as rows are written through here.
	 * The value is encrypted before the database opens, and the method returns false when either
	 * statement throws.
	 */
	private boolean setParam(final String _category, final String _language,
			final String _field, final String _value) {

		boolean resultBuffer = true;
		SQLiteDatabase db = null;

		String crypto = Crypto.encrypt(mMasterKey, _value);
		try {
			DBHelper dbUtils = new DBHelper(sContext, sDBName);
			db = dbUtils.getWritableDatabase();

			db.execSQL("DELETE FROM data WHERE category = ? AND language = ? AND field = ?",
					new Object[] { _category, _language, _field });
			db.execSQL("INSERT INTO data (category, language, field, value) VALUES (?, ?, ?, ?)",
					new Object[] { _category, _language, _field, crypto });
		} catch (Exception e) {
			e.printStackTrace();
			resultBuffer = false;
		} finally {
			if (null != db) {
				db.close();
			}
		}

		return resultBuffer;
	}

	public final boolean setLongParam(final String _category,
			final String _language, final String _field, final long _value) {
		return setParam(_category, _language, _field, "" + _value);
	}

	public final boolean setIntParam(final String _category,
			final String _language, final String _field, final int _value) {

		return setParam(_category, _language, _field, "" + _value);
	}

	public final boolean setStringParam(final String _category,
			final String _language, final String _field, final String _value) {
		// String concatenation turns a null value into the text "null" before it is stored.
		return setParam(_category, _language, _field, "" + _value);
	}

	public final String getStringParam(final String _category,
			final String _language, final String _field, final String _defVal) {
		return getParam(_category, _language, _field, _defVal);
	}

	/**
	 * Takes no default: a missing, undecryptable or non-numeric value all read as -1, which
	 * ConfigurationMgr treats as unlimited.
	 */
	public final long getLongParam(final String _category,
			final String _language, final String _field) {
		String strVal = getParam(_category, _language, _field, "-1");
		long retVal = -1;

		try {
			retVal = Long.parseLong(strVal.trim());
		} catch (Exception e) {
		}

		return retVal;
	}

	/**
	 * The default is passed to getParam() as text, so a missing row parses back to _defVal; an
	 * unparseable value also falls back to _defVal after the exception is printed.
	 */
	public final int getIntParam(final String _category,
			final String _language, final String _field, final int _defVal) {
		String strVal = getParam(_category, _language, _field, "" + _defVal);
		int retVal = _defVal;

		try {
			retVal = Integer.parseInt(strVal.trim());
		}  catch (Exception exception) {
        	exception.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Does its work only while the DB_CHECK/DB_CREATED marker does not read YES. It copies the
	 * asset named like sDBName to a temporary file, empties the data table, copies every row
	 * across, then writes the marker and deletes the temporary file.
	 */
	private void createDataBaseIfNeed() {

		String param = getStringParam("DB_CHECK", "NONE", "DB_CREATED", "NO");
		if (!param.equalsIgnoreCase("YES")) {
			Log.d(this.getClass().getSimpleName(), "unpackDataBaseStart");

			// читаем таблицу из assets
			String sDBFullName = sContext.getFilesDir() + "/" + TMP_DB_NAME;
			try {
				InputStream iStr = sContext.getAssets().open(sDBName);
				OutputStream oStr = new FileOutputStream(sDBFullName);
				byte[] buffer = new byte[1024];
				int length = 0;
				// Bytes are copied in 1024-byte chunks until read() returns -1.
				while ((length = iStr.read(buffer)) > 0) {
					oStr.write(buffer, 0, length);
				}
				oStr.flush();
				oStr.close();
				iStr.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			SQLiteDatabase tmpDb = null;
			SQLiteDatabase db = null;
			Cursor cursor = null;

			try {
				db = new DBHelper(sContext, sDBName).getWritableDatabase();
				// Emptying the table first makes the seeded rows replace any rows already present
				// rather than add to them.
				db.delete("data", null, null);
				tmpDb = SQLiteDatabase.openDatabase(sDBFullName, null, SQLiteDatabase.OPEN_READWRITE);
				cursor = tmpDb.rawQuery("SELECT value, category, language, field FROM data",
						null);
				if (null != cursor) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						// re-encrypt values from the first key to the master key
						String crypto = cursor.getString(0);
						if (null != mFirstKey) {
							crypto = Crypto.decrypt(mFirstKey, crypto);
							crypto = Crypto.encrypt(mMasterKey, crypto);
						}
						String category = cursor.getString(1);
						String language = cursor.getString(2);
						String field = cursor.getString(3);
						// Values are put into the SQL text as quoted literals, so each single
						// quote is doubled: it's becomes it''s, and the stored value keeps one
						// quote.
						db.execSQL("INSERT INTO data (category, language, field, value) VALUES ('"
								+ category.replace("'", "''")+ "', '"
								+ language.replace("'", "''")+ "', '"
								+ field.replace("'", "''")+ "', '"
								+ crypto.replace("'", "''")+ "')");
						cursor.moveToNext();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (null != cursor) {
					cursor.close();
				}
				if (null != tmpDb) {
					tmpDb.close();
				}
				if (null != db) {
					db.close();
				}
			}
			// The marker is written after the copy whatever its outcome, so the next construction
			// does not seed again.
			setStringParam("DB_CHECK", "NONE", "DB_CREATED", "YES");
			// удаляем файл
			File fDel = new File(sDBFullName);
			if (fDel.delete()) {
				Log.d(this.getClass().getSimpleName(), sDBFullName + " deleted");
			}
			Log.d(this.getClass().getSimpleName(), "unpackDataBaseEnd");
		}
	}

	/**
	 * The schema version is fixed at 1; onCreate makes the data table the first time a database
	 * file is opened.
	 */
	final class DBHelper extends SQLiteOpenHelper {

		private final String mDBName;

		protected DBHelper(final Context _context, final String _name) {
			super(_context, _name, null, 1);
			mDBName = _name;
		}

		@Override
		public final void onCreate(final SQLiteDatabase _db) {
			_db.execSQL("CREATE TABLE data (language TEXT, category TEXT, field TEXT, value TEXT)");
		}

		@Override
		public final void onUpgrade(final SQLiteDatabase _db,
				final int _oldVersion, final int _newVersion) {
			_db.execSQL("DROP TABLE IF EXISTS " + mDBName);
			_db.execSQL("CREATE TABLE data (language TEXT, category TEXT, field TEXT, value TEXT)");
		}
	}
}
