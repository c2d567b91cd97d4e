/*
 * Exercises WrapperMgr's demo restrictions through values kept in ConfigurationMgr's storage.
 * Fields are written with set, ConfigurationMgr.readRestrictions loads them, and WrapperMgr's
 * getters and canStart answer from what was loaded, so each change needs a new readRestrictions.
 * launchGameMgr starts a watcher thread that counts play time and ends the game, and stopWatcher
 * ends that thread at the close of each test that starts it.
 */
package com.cyreria.androidwrapper.base;

import static org.junit.Assert.*;

import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class WrapperMgrTest {
	@Before
	public void init() {
		WrapperMgr.init(RuntimeEnvironment.getApplication());
		// The flag is static, so it is cleared here to let launchGameMgr launch again in every
		// test.
		WrapperMgr.sLaunchGameMgrAlreadyLaunched = false;
	}

	static void set(String field, long value) {
		ConfigurationMgr.sStorageMgr.setLongParam("WRAPPER_BASE", "NONE", field, value);
	}

	static long get(String field) {
		return ConfigurationMgr.sStorageMgr.getLongParam("WRAPPER_BASE", "NONE", field);
	}

	// ends the watcher thread: its loop stops once no timeout restricts the game
	static void stopWatcher() throws InterruptedException {
		WrapperMgr.buyFull();
		Thread.sleep(1100);
	}

	@Test
	public void restrictionsMaskCanStartAndBuyFull() {
		assertTrue(WrapperMgr.isNoRestrictions());
		assertTrue(WrapperMgr.canStart());
		set("MAX_COUNT_OF_LAUNCH", 2);
		set("CURRENT_LAUNCH_INDEX", 2);
		set("TIMEOUT_TOTAL", 600);
		set("EXPIRATION_DATE_TIME", System.currentTimeMillis() + 60000);
		ConfigurationMgr.readRestrictions();
		// The four fields give mask 13. Adding TIMEOUT_ONE_START below raises it to 15, so that
		// field owns bit 2, and with both timeouts set getCurrentTimeOut follows the one-start 60
		// s rather than the 600 s total.
		assertEquals(1 | 4 | 8, ConfigurationMgr.getRestrictions());
		assertEquals(600000, WrapperMgr.getCurrentTimeOut());
		// Launch index 2 has reached the maximum of 2, so no start is left; at index 1 one start
		// remains.
		assertFalse(WrapperMgr.canStart());
		set("CURRENT_LAUNCH_INDEX", 1);
		set("TIMEOUT_ONE_START", 60);
		ConfigurationMgr.readRestrictions();
		assertEquals(15, ConfigurationMgr.getRestrictions());
		assertEquals(60000, WrapperMgr.getCurrentTimeOut());
		assertTrue(WrapperMgr.canStart());
		assertEquals(1, WrapperMgr.getLostCountOfLaunch());
		WrapperMgr.setNewExpirationDateTimeForLaunch(System.currentTimeMillis() - 1);
		assertTrue(WrapperMgr.isExpiredDate());
		assertFalse(WrapperMgr.canStart());
		WrapperMgr.buyFull();
		assertTrue(WrapperMgr.isNoRestrictions());
		assertFalse(WrapperMgr.isRestrictedByTimeout());
		assertTrue(WrapperMgr.canStart());
	}

	@Test
	public void playTimeReducesTotalTimeoutAndBoughtTimeAddsToIt() {
		set("TIMEOUT_TOTAL", 600);
		ConfigurationMgr.readRestrictions();
		// 600 s minus 90.5 s leaves 509, so the half second goes against the player. Bought
		// seconds add to the total, and a reduction larger than what is left stops at 0.
		ConfigurationMgr.reduceTimeoutForTime(90500);
		assertEquals(509, get("TIMEOUT_TOTAL"));
		WrapperMgr.buyTimeForGame(30);
		assertEquals(539, get("TIMEOUT_TOTAL"));
		ConfigurationMgr.reduceTimeoutForTime(600000);
		assertEquals(0, get("TIMEOUT_TOTAL"));
	}

	@Test
	public void launchIsCountedAndWatcherEndsGamePastOneStartTimeout() throws Exception {
		// as the demo licence and the launcher's startGame() set them
		WrapperMgr.setCountOfLaunch(3);
		WrapperMgr.setTimeOneStart(0);
		ConfigurationMgr.readRestrictions();
		WrapperMgr.launchGameMgr();
		// The launch is counted at once: index 1 of 3 leaves 2. With a one-start timeout of 0, the
		// watcher kills the process and sets start param 1.
		assertEquals(1, WrapperMgr.getCurrentLaunch());
		assertEquals(2, WrapperMgr.getLostCountOfLaunch());
		for (int i = 0; i < 200 && !ShadowProcess.wasKilled(Process.myPid()); i++)
			Thread.sleep(50);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertEquals(1, WrapperMgr.getMainActivityStartParam());
		stopWatcher();
		assertEquals(1, get("CURRENT_LAUNCH_INDEX"));
	}

	@Test
	public void pausedTimeIsKeptOutOfPlayTime() throws Exception {
		set("TIMEOUT_TOTAL", 600);
		ConfigurationMgr.readRestrictions();
		WrapperMgr.launchGameMgr();
		Thread.sleep(1500);
		WrapperMgr.onPauseMng();
		Thread.sleep(1100);
		WrapperMgr.onResumeMng();
		// the game ends while paused, as onPause comes before onDestroy
		WrapperMgr.onPauseMng();
		WrapperMgr.exitWithoutKill();
		WrapperMgr.onResumeMng();
		// Only the 1.5 s before the first pause count: getTimeInGame gives 1000 and the total
		// drops from 600 to 598. The 1.1 s spent paused and the resume after exitWithoutKill add
		// nothing, and start param 2 marks an exit without a kill.
		assertEquals(1000, WrapperMgr.getTimeInGame());
		assertEquals(598, get("TIMEOUT_TOTAL"));
		assertEquals(2, WrapperMgr.getMainActivityStartParam());
		stopWatcher();
	}
}
