/*
 * Keeps the app's launch limits as static state: a launch count, an expiration time, a total
 * play-time budget and a per-launch timeout. init() must run first, because it builds the
 * encrypted StorageMgr that every other method reads or writes through, and then calls
 * readRestrictions() to load the stored values into the static fields and build the sRestriction
 * bit mask. Callers then use canStart() and start() around each launch, and the timeout methods
 * charge elapsed play time back to storage. None of the methods synchronize on the shared fields.
 */
package com.cyreria.androidwrapper.base;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

public final class ConfigurationMgr {
	private static final String TAG = "com.cyreria.androidwrapper.base.ConfigurationMgr";
	private static String FIRST_KEY_WRAPPER = "77FNVANBC1XNHCE6W9NN0LGFL46QDY";
	// INFO Permanent storage
	private static int sCurrentLaunchIndex = 0;
	private static long sRestrictionCurrentLaunchTimeout = 0; 
	private static int sRestrictioMaxLaunchIndex = 0; 
	private static long sRestrictionExpirationDateTime = 0;
	// INFO Temporary storage
	// Bit mask: 1 = max launch count, 2 = one-start timeout, 4 = total timeout, 8 = expiration date
	private static int sRestriction = 0;
	
	
	private static Context sContext = null;	
	static StorageMgr sStorageMgr = null;
	
	/**
	 * Replaces the whole mask with the total-timeout bit alone and leaves storage untouched; the
	 * next readRestrictions() rebuilds the mask from storage.
	 */
	public static void setRestriction() {
		sRestriction = 4;
	}

	/**
	 * Each section maps a negative or missing value to a sentinel, Integer.MAX_VALUE >> 3 =
	 * 268435455 or Long.MAX_VALUE >> 3, and sets its bit only when the value is below that
	 * sentinel. For example, MAX_COUNT_OF_LAUNCH = 5 sets bit 1, while -1 becomes 268435455 and
	 * leaves bit 1 clear.
	 */
	public static void readRestrictions() {
		sRestriction = 0;

		// ---- Section 1 CURRENT_LAUNCH_INDEX ------------------
		// INFO Permanent storage
		sCurrentLaunchIndex = sStorageMgr.getIntParam("WRAPPER_BASE", "NONE", "CURRENT_LAUNCH_INDEX", 0);

		// ---- Section 2 MAX_COUNT_OF_LAUNCH ------------------
		sRestrictioMaxLaunchIndex = sStorageMgr.getIntParam("WRAPPER_BASE", "NONE", "MAX_COUNT_OF_LAUNCH", -1);
		if (0 > sRestrictioMaxLaunchIndex) { // INFO Negative means unlimited
			sRestrictioMaxLaunchIndex = Integer.MAX_VALUE >> 3;
		} 
		if ((Integer.MAX_VALUE >> 3) > sRestrictioMaxLaunchIndex) {
			sRestriction = 1 | sRestriction;
		}

		// ---- Section 3 EXPIRATION_DATE_TIME ------------------
		sRestrictionExpirationDateTime = sStorageMgr.getLongParam("WRAPPER_BASE", "NONE", "EXPIRATION_DATE_TIME");
		// getLongParam returns -1 for a missing or unreadable row, so an absent expiration counts
		// as unlimited; a set value is compared with System.currentTimeMillis().
		if (0 > sRestrictionExpirationDateTime) { // INFO Negative means unlimited
			sRestrictionExpirationDateTime = Long.MAX_VALUE >> 3;
		}
		if ((Long.MAX_VALUE >> 3) > sRestrictionExpirationDateTime) {
			sRestriction = 8 | sRestriction;
		}

		// ---- Section 4 TIMEOUT_TOTAL ------------------
		long  sRestrictionTotalTimeOut = sStorageMgr.getIntParam("WRAPPER_BASE", "NONE", "TIMEOUT_TOTAL", -1) * 1000; // INFO For milliseconds
		// TIMEOUT_TOTAL is stored in seconds, so 600 becomes 600000 ms and sets bit 4; a stored -1
		// becomes -1000, which is still negative and so unlimited.
		if (0 > sRestrictionTotalTimeOut) { // INFO Negative means unlimited
			sRestrictionTotalTimeOut = Long.MAX_VALUE >> 3;
		}
		if ((Long.MAX_VALUE >> 3) > sRestrictionTotalTimeOut) {
			sRestriction = 4 | sRestriction;
		}

		// ---- Section 5 TIMEOUT_ONE_START ------------------
		long  sRestrictionOneStartTimeOut = sStorageMgr.getIntParam("WRAPPER_BASE", "NONE", "TIMEOUT_ONE_START", -1) * 1000; // INFO For milliseconds
		if (0 > sRestrictionOneStartTimeOut) { // INFO Negative means unlimited
			sRestrictionOneStartTimeOut = Long.MAX_VALUE >> 3;
		}
		if ((Long.MAX_VALUE >> 3) > sRestrictionOneStartTimeOut) {
			sRestriction = 2 | sRestriction;
		}
		// The launch timeout is the one-start limit when one is set and the total limit otherwise,
		// and the Long.MAX_VALUE >> 3 sentinel when both are unlimited; with 300 s one-start and
		// 600 s total it is 300000 ms.
		if (sRestrictionOneStartTimeOut == Long.MAX_VALUE >> 3) {
			sRestrictionCurrentLaunchTimeout = sRestrictionTotalTimeOut;
		} else {
			sRestrictionCurrentLaunchTimeout = sRestrictionOneStartTimeOut;
		}
		Log.d(TAG, "readRestrictions() sRestrictionCurrentLaunchTimeout = '" + sRestrictionCurrentLaunchTimeout + "'");
		Log.d(TAG, "readRestrictions() sCurrentLaunchIndex = '" + sCurrentLaunchIndex + "'");
		Log.d(TAG, "readRestrictions() sRestrictioMaxLaunchIndex = '" + sRestrictioMaxLaunchIndex + "'");
		Log.d(TAG, "readRestrictions() sRestrictionExpirationDateTime = '" + sRestrictionExpirationDateTime + "'");
		Log.d(TAG, "readRestrictions() sRestriction = '" + sRestriction + "'");
	}
	
	public static void init(Context _context) {
		Log.d(TAG, "init()");
		TelephonyManager manager = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
		// The device id becomes the master key that StorageMgr encrypts stored values with.
		String masterKey = manager.getDeviceId();
		sContext = _context;
		sStorageMgr = new StorageMgr(_context, "wrapper_storage.sql", FIRST_KEY_WRAPPER , masterKey);
		readRestrictions();
	}
	
   static long getCurrentTimeOut() {
		return sRestrictionCurrentLaunchTimeout;
	}
	
	static int getLostCountOfLaunch() {
		Log.d(TAG, "getLostCountOfLaunch()");
		// Clamped at zero, so a maximum of 5 with a current index of 7 gives 0 rather than -2.
		int count = sRestrictioMaxLaunchIndex - sCurrentLaunchIndex;
		if (0 > count) {
			count = 0;
		}
		Log.d(TAG,"getLostCountOfLaunch() count = '" +  count + "'");
		return count;
	}
	
	static int getRestrictionMaxLaunch() {
		return sRestrictioMaxLaunchIndex;
	}
	
	static int getCurrentLaunch() {
		return sCurrentLaunchIndex;
	}
	
	/**
	 * Increments and persists the index without checking canStart(), so calling canStart() first
	 * is up to the caller.
	 */
	static boolean start() {
		Log.d(TAG, "start()");
		sCurrentLaunchIndex = sCurrentLaunchIndex + 1;
		sStorageMgr.setIntParam("WRAPPER_BASE", "NONE", "CURRENT_LAUNCH_INDEX", sCurrentLaunchIndex);		
		return true;
	}
	
	/**
	 * sContext is set only by init(), so this returns false before init(); the expiration time may
	 * equal the current millisecond, but the index must stay strictly below the maximum.
	 */
	static boolean canStart() {
		Log.d(TAG, "canStart()");
		return sContext != null 
			&& sRestrictionExpirationDateTime >= System.currentTimeMillis() 
				&& sCurrentLaunchIndex < sRestrictioMaxLaunchIndex;
	}

	static int getRestrictions() {
		Log.d(TAG, "getRestrictions()");
		return sRestriction;
	}
	
	static boolean isRestrictedByTimeout() {
		// one-start timeout or total timeout
		return (sRestriction & (2 | 4)) != 0;
	}
	
	/**
	 * Writes -1 to all four limits, which readRestrictions() reads back as unlimited, so the mask
	 * ends at 0; the stored launch index keeps its value.
	 */
	public static void setFullAccess() {
		sStorageMgr.setLongParam("WRAPPER_BASE", "NONE", "TIMEOUT_TOTAL", -1);
		sStorageMgr.setLongParam("WRAPPER_BASE", "NONE", "TIMEOUT_ONE_START", -1);
		
		sStorageMgr.setLongParam("WRAPPER_BASE", "NONE", "EXPIRATION_DATE_TIME", -1);
		sStorageMgr.setIntParam("WRAPPER_BASE", "NONE", "MAX_COUNT_OF_LAUNCH", -1);
		readRestrictions();
	}	
	
	/**
	 * Resets the stored launch index to 0 but not sCurrentLaunchIndex in memory, which keeps its
	 * old value until readRestrictions() runs again.
	 */
	static void setCountOfLaunch(int countOfLaunch) {
		Log.d(TAG, "setCountOfLaunch() count ='" + countOfLaunch + "' + isTemp = '");
		sRestrictioMaxLaunchIndex = countOfLaunch;
		sStorageMgr.setIntParam("WRAPPER_BASE", "NONE", "CURRENT_LAUNCH_INDEX", 0);
		sStorageMgr.setIntParam("WRAPPER_BASE", "NONE", "MAX_COUNT_OF_LAUNCH", sRestrictioMaxLaunchIndex);
		Log.d(TAG, "addCountOfLaunch() sMaxLaunchIndex = '" + sRestrictioMaxLaunchIndex + "'");
	}
	
	static void setNewExpirationDateTimeForLaunch(long _dateTime) {
		Log.d(TAG, "setNewDateTimeForLaunch() dateTime = '" + _dateTime + "'");
		sRestrictionExpirationDateTime = _dateTime;
		sStorageMgr.setLongParam("WRAPPER_BASE", "NONE", "EXPIRATION_DATE_TIME", _dateTime);
	}

	static boolean isExpiredDate() {
		return sRestrictionExpirationDateTime < System.currentTimeMillis();
	}
	
	/**
	 * Only the stored value changes; readRestrictions() later reads it as seconds, and the current
	 * launch timeout changes only after that reload.
	 */
	static void setNewTimeOneStart(long _dateTime) {
		Log.d(TAG, "setNewDateTimeForLaunch() dateTime = '" + _dateTime + "'");
		sStorageMgr.setLongParam("WRAPPER_BASE", "NONE", "TIMEOUT_ONE_START", _dateTime);
	}
	
	/**
	 * Charges elapsed milliseconds against the stored total budget, and only when bit 4 is set.
	 * With 600 s stored and 90000 ms elapsed it stores (600000 - 90000) / 1000 = 510; an elapsed
	 * time over the budget stores 0.
	 */
	static void reduceTimeoutForTime(long _timeStart) {
		Log.d(TAG, "reduceTimeoutForTime() timeInGame = '" + _timeStart + "'" );
		if ((0 != _timeStart) && (0 != (sRestriction & 4)) ) {
			long timerLastCount = sStorageMgr.getIntParam("WRAPPER_BASE", "NONE", "TIMEOUT_TOTAL", 0) * 1000;
			timerLastCount = timerLastCount - _timeStart;
			if (0 > timerLastCount) {
				timerLastCount = 0;
			}
			sStorageMgr.setIntParam("WRAPPER_BASE", "NONE", "TIMEOUT_TOTAL", (int) (timerLastCount / 1000));
		}
	}
	
	/**
	 * Stored in whole seconds with truncation, so 1999 ms is stored as 1; a value of 0 is not
	 * written, and the earlier stored value stays.
	 */
	static void setTimeInGame(long _timeStart) {
		Log.d(TAG, "setTimeInGame timeInGame = '" + _timeStart + "'" );
		if ((0 != _timeStart) ) {
			sStorageMgr.setIntParam("WRAPPER_BASE", "NONE", "CURRENT_TIME_IN_GAME", (int) (_timeStart / 1000));
		}
	}
	
	/**
	 * Returns milliseconds (stored seconds times 1000), or 0 when nothing has been stored.
	 */
	static long getTimeInGame() {
		int timeInGame = sStorageMgr.getIntParam("WRAPPER_BASE", "NONE", "CURRENT_TIME_IN_GAME", 0);
		Log.d(TAG, "getTimeInGame timeInGame = '" + timeInGame * 1000 + "'" );
		return timeInGame * 1000;
	}
}
