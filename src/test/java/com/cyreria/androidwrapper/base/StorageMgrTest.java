/*
 * Checks that WrapperMgr.init opens a storage that keeps a value across instances without storing
 * it as plain text, and that the storage is rebuilt from its asset when the device id changes. It
 * also checks that startGame launches the game package that the asset names.
 */
package com.cyreria.androidwrapper.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageMgrTest {
	static final String GAME = "com.quanenia.minininjasmobile";

	@Test
	public void valuesReadBackEncryptedAcrossInstancesAndForeignDatabaseIsRecreated() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		TelephonyManager tm = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
		// The device id is set before init because the last part of the test shows that a database
		// written under one id is replaced when the id changes.
		shadowOf(tm).setDeviceId("358240051111110");
		WrapperMgr.init(a);
		ConfigurationMgr.sStorageMgr.setLongParam("WRAPPER_BASE", "NONE", "TEST", 42);
		// the game named by the imported asset is started
		WrapperMgr.startGame();
		assertEquals(new ComponentName(GAME, GAME + ".KandActivity"),
				shadowOf(a).getNextStartedActivity().getComponent());
		// a second instance (a next run) reads the value, which is not kept in the clear
		WrapperMgr.init(a);
		assertEquals(42, ConfigurationMgr.sStorageMgr.getLongParam("WRAPPER_BASE", "NONE", "TEST"));
		SQLiteDatabase db = a.openOrCreateDatabase("wrapper_storage.sql", 0, null);
		assertNotEquals("42", DatabaseUtils.stringForQuery(db, "SELECT value FROM data WHERE field = 'TEST'", null));
		db.close();
		// another device: the database is recreated from the asset
		shadowOf(tm).setDeviceId("358240052222220");
		WrapperMgr.init(a);
		// -1 is what getLongParam gives for a field the rebuilt database lacks, while GAME_PACKAGE
		// comes back from the asset.
		assertEquals(-1, ConfigurationMgr.sStorageMgr.getLongParam("WRAPPER_BASE", "NONE", "TEST"));
		assertEquals(GAME, ConfigurationMgr.sStorageMgr.getStringParam("WRAPPER_BASE", "NONE", "GAME_PACKAGE", "NONE"));
	}
}
