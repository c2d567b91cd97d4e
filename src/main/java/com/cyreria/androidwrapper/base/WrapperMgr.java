/*
 * Wraps the launch of a configured game activity, measures play time minus paused periods, and
 * records the outcome through ConfigurationMgr before the process exits. init must run first,
 * because startActivity does nothing without a Context. launchGameMgr starts a watcher thread that
 * polls once per second. onPauseMng and onResumeMng keep a nesting counter whose closed intervals
 * add up in sTotalUnaccountedTime, and updateLostTime subtracts that total from the elapsed time.
 * Most shared fields and ConfigurationMgr calls are touched only while holding sPropertiesSyncObj.
 */
package com.cyreria.androidwrapper.base;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class WrapperMgr
{
	/**
	 * The watcher acts only on values 0 and 3. From state 3 it writes 1 or 2 when it launches
	 * something, and stopSecondActivity writes 0.
	 */
	private static int sSecondActivityState = 0;
	/**
	 * Chooses which of the four branches (0 to 3) the watcher takes while sSecondActivityState is
	 * 3.
	 */
	private static int sSecondActivityFinishedAction = 0;
	private static int sSecondActivityStartParam = 0;
	/**
	 * Depth of nested pauses: nonzero means a pause is open, and sStoppedTime then holds when the
	 * outermost pause began.
	 */
	private static int sTimeStoppedIndex = 0;
	private static long sStoppedTime = 0;
	/**
	 * Written by the watcher thread when it begins. While it is still 0, updateLostTime records a
	 * play time of 0.
	 */
	private static long sStartTime = 0;
	private static long sTotalUnaccountedTime = 0;
	private static Context sContext = null;
	/**
	 * Lock that guards the fields above and calls into ConfigurationMgr, shared with the watcher
	 * thread.
	 */
	public static Object sPropertiesSyncObj = new Object();
	/**
	 * While either of these stays empty, StartSecondActivity does nothing.
	 */
	private static String secondPackage = "";
	private static String secondActivityName = "";

	public static void SetSecondActivity(String packageName, String activityName) {
		secondPackage = packageName;
		secondActivityName = activityName;		
	}

	public static void StartSecondActivity() {
		Log.d( "com.cyreria.androidwrapper.base.WrapperMgr", "StartSecondActivity() " + secondPackage + " -- "+ secondActivityName);
		if(!"".equals(secondPackage) && !"".equals(secondActivityName))
			startActivity(secondPackage, secondActivityName);
	}

	/**
	 * Stores the context used to launch activities and initializes ConfigurationMgr with it.
	 * isInit turns true once a non-null context has been passed.
	 */
	public static void init( Context ctx )
	{
		Log.d( "com.cyreria.androidwrapper.base.WrapperMgr", "init()" );
		sContext = ctx;
		ConfigurationMgr.init( ctx );
	}

	public static boolean isInit()
	{
		return ( null != sContext );
	}

	static boolean sLaunchGameMgrAlreadyLaunched = false;

	/**
	 * Example: start 10,000, now 70,000, closed pauses 5,000, and an open pause since 65,000 give
	 * l = 10,000 and timeInGame = 50,000. That value is stored, and when a timeout restriction is
	 * active the remaining timeout is reduced by it.
	 */
	private static void updateLostTime()
	{
		Log.d( "com.cyreria.androidwrapper.base.WrapperMgr", "updateLostTime()" );
		long timeInGame = 0;
		synchronized ( sPropertiesSyncObj )
		{
			if ( 0 != sStartTime )
			{
				long l = 0;
				// While a pause is open, the length of that ongoing pause is subtracted as well.
				if ( 0 == sTimeStoppedIndex )
				{
					l = sTotalUnaccountedTime;
				}
				else
				{
					l = sTotalUnaccountedTime + System.currentTimeMillis() - sStoppedTime;
				}
				timeInGame = System.currentTimeMillis() - sStartTime - l;
				// Wall-clock changes can push the difference below zero, so it is floored.
				if ( timeInGame < 0 )
				{
					timeInGame = 0;
				}
			}
			Log.d( "com.cyreria.androidwrapper.base.WrapperMgr", "updateLostTime() timeInGame = '" + timeInGame + "'" );
			ConfigurationMgr.setTimeInGame( timeInGame );
			if( true == ConfigurationMgr.isRestrictedByTimeout() )
			{
				ConfigurationMgr.reduceTimeoutForTime( timeInGame );
			}
		}
	}

	/**
	 * Ends the process at once, so every caller saves state before calling it.
	 */
	private static void killSelf()
	{
		Log.d( "com.cyreria.androidwrapper.base.WrapperMgr", "killSelf()" );
		android.os.Process.killProcess( android.os.Process.myPid() );
	}

	private static void setMainActivityStartParam( int param )
	{
		Log.d( "com.cyreria.androidwrapper.base.WrapperMgr", "setMainActivityStartParam() param = '" + param + "'" );
		// Persisted through the storage manager, so getMainActivityStartParam can read it on a
		// later start; it reads 0 when nothing was stored.
		ConfigurationMgr.sStorageMgr.setIntParam( "WRAPPER_MAIN_ACTIVITY", "NONE", "START_TYPE", param );
	}

	/**
	 * Silently skips the launch when init has not supplied a context.
	 */
	private static void startActivity( String packageName, String activityName )
	{
		if( null != sContext )
		{
			Intent i = new Intent( Intent.ACTION_MAIN );
			i.addCategory( Intent.CATEGORY_OPENABLE );
			i.setClassName( packageName, activityName );
			i.setFlags( 0);
			sContext.startActivity( i );
		}
	}

	private static void stopSecondActivity()
	{
		Log.d( "com.cyreria.androidwrapper.base.WrapperMgr", "stopSecondActivity()" );
		synchronized ( sPropertiesSyncObj )
		{
			sSecondActivityState = 0;
		}
	}

	public static int getSecondActivityStartParam()
	{
		Log.d( "com.cyreria.androidwrapper.base.WrapperMgr", "getSecondActivityStartParam()" );
		synchronized ( sPropertiesSyncObj )
		{
			Log.d( "com.cyreria.androidwrapper.base.WrapperMgr", "getSecondActivityStartParam() sSecondActivityStartParam = '" + sSecondActivityStartParam + "'" );
			return sSecondActivityStartParam;
		}
	}

	/**
	 * Package and activity names come from storage with "NONE" as the default. Restrictions are
	 * re-read before the launch, so the watcher sees current limits.
	 */
	public static void startGame()
	{
		Log.d( "com.cyreria.androidwrapper.base.WrapperMgr", "startGame()" );
		String packageString = ConfigurationMgr.sStorageMgr.getStringParam( "WRAPPER_BASE", "NONE", "GAME_PACKAGE", "NONE" );
		String gameActivityString = ConfigurationMgr.sStorageMgr.getStringParam( "WRAPPER_BASE", "NONE", "GAME_ACTIVITY", "NONE" );

		ConfigurationMgr.readRestrictions();

		startActivity(
				packageString,
				gameActivityString );
	}

	public static int getMainActivityStartParam()
	{
		Log.d( "com.cyreria.androidwrapper.base.WrapperMgr", "getMainActivityStartParam()" );

		synchronized ( sPropertiesSyncObj )
		{
			return ConfigurationMgr.sStorageMgr.getIntParam( "WRAPPER_MAIN_ACTIVITY", "NONE", "START_TYPE", 0 );
		}
	}

	public static void exitFromMainActivity()
	{
		Log.d( "com.cyreria.androidwrapper.base.WrapperMgr", "exitFromMainActivity()" );
		setMainActivityStartParam( 0 );
	}

	/**
	 * Does the same as exitWithKill but leaves the process running. Clearing the flag lets a later
	 * launchGameMgr call start a new watcher.
	 */
	public static void exitWithoutKill()
	{
		StartSecondActivity();
		Log.d( "com.cyreria.androidwrapper.base.WrapperMgr", "exitWithoutKill()" );
		updateLostTime();
		setMainActivityStartParam( 2 );
		synchronized ( sPropertiesSyncObj )
		{
			sLaunchGameMgrAlreadyLaunched = false;
		}
	}

	public static void exitWithKill()
	{
		StartSecondActivity();
		Log.d( "com.cyreria.androidwrapper.base.WrapperMgr", "exitWithKill()" );
		updateLostTime();
		setMainActivityStartParam( 2 );
		synchronized ( sPropertiesSyncObj )
		{
			sLaunchGameMgrAlreadyLaunched = false;
		}
		killSelf();
	}

	/**
	 * Only the outermost pause stamps the time. For example, pause, pause, resume, resume measures
	 * one interval, from the first pause to the last resume.
	 */
	public static void onPauseMng()
	{
		if ( false == ConfigurationMgr.canStart() )
		{
			return;
		}
		Log.d( "com.cyreria.androidwrapper.base.WrapperMgr", "onPause()" );

		{
			Log.d( "com.cyreria.androidwrapper.base.WrapperMgr", "stopDiscountTime()" );

			synchronized ( sPropertiesSyncObj )
			{

				if ( 0 == sTimeStoppedIndex )
				{
					sStoppedTime = System.currentTimeMillis();
				}
				++sTimeStoppedIndex;

				Log.d( "com.cyreria.androidwrapper.base.WrapperMgr", "stopDiscountTime() sStoppedTime = '" + sStoppedTime + "' sTimeStoppedIndex = '" + sTimeStoppedIndex + "'" );
			}
		}
	}

	public static void onResumeMng()
	{
		if ( false == ConfigurationMgr.canStart() )
		{
			return;
		}
		Log.d( "com.cyreria.androidwrapper.base.WrapperMgr", "onResume()" );

		{
			Log.d( "com.cyreria.androidwrapper.base.WrapperMgr", "resumeDiscountTime()" );

			synchronized ( sPropertiesSyncObj )
			{

				// An unmatched resume leaves the counter at 0 instead of making it negative.
				if ( 0 < sTimeStoppedIndex )
				{
					{
						if ( 0 == --sTimeStoppedIndex )
						{
							sTotalUnaccountedTime += ( System.currentTimeMillis() - sStoppedTime );
						}
					}
				}
				Log.d( "com.cyreria.androidwrapper.base.WrapperMgr", "resumeDiscountTime() sTotalUnaccountedTime = '" + sTotalUnaccountedTime + "' sTimeStoppedIndex = '" + sTimeStoppedIndex + "'" );
			}
		}
	}

	public static void launchGameMgr()
	{
		Log.d( "com.cyreria.androidwrapper.base.WrapperMgr", "launchGameMgr()" );
		synchronized ( sPropertiesSyncObj )
		{

			// The flag is set before the checks below, so a call that returns early still blocks
			// later calls until an exit clears it.
			if ( true == sLaunchGameMgrAlreadyLaunched )
			{
				Log.d( "com.cyreria.androidwrapper.base.WrapperMgr", "sLaunchGameMgrAlreadyLaunched() WORKAROUND" );
				return;
			}
			sLaunchGameMgrAlreadyLaunched = true;

			// When ConfigurationMgr refuses the start, the play time is saved and the process ends
			// without launching a watcher.
			if ( false == ConfigurationMgr.canStart() )
			{
				updateLostTime();
				killSelf();
				return;
			}

			// With no restrictions, no watcher thread is started.
			if( ConfigurationMgr.getRestrictions() == 0 )
				return;

			ConfigurationMgr.start();

		}//synchronized

		// Watches the play time once per second while the timeout restriction is active
		Runnable r = new Runnable()
		{ 
			@Override public final void run() 
			{ 
				long previousTime = System.currentTimeMillis();
				long startTime = previousTime;
				// The start time is taken inside the thread, so updateLostTime calls made before
				// it runs record 0.
				WrapperMgr.sStartTime = startTime;										
				while( ConfigurationMgr.isRestrictedByTimeout() )
				{
					long currentTime = System.currentTimeMillis();

					// This is raw wall time; pauses are removed in the comparison below through
					// tmpUnaccountedTime.
					long totalInGameTime = currentTime - startTime;
					long currentTimeout;
					int tmpSecondActivityFinishedAction;
					int tmpSecondActivityState;
					long tmpIndex;
					long tmpUnaccountedTime;

					// Takes a snapshot under the lock, so the switch can launch activities and
					// sleep without holding the lock.
					synchronized ( sPropertiesSyncObj )
					{
						currentTimeout = ConfigurationMgr.getCurrentTimeOut();
						tmpSecondActivityFinishedAction = WrapperMgr.sSecondActivityFinishedAction;
						tmpSecondActivityState = WrapperMgr.sSecondActivityState;
						tmpIndex = sTimeStoppedIndex;
						tmpUnaccountedTime = sTotalUnaccountedTime;
					}


					switch ( tmpSecondActivityState )
					{
					case 0:
						// system clock moved backwards
						if( currentTime < previousTime )
						{
							// Stores 3 as the start type before saving the time and ending the
							// process.
							WrapperMgr.setMainActivityStartParam( 3 );
							updateLostTime();
							killSelf();
							break;
						}

						// No timeout is checked while a pause is open. Example: timeout 60,000,
						// elapsed 65,000 and pauses 4,000 give 61,000, which exceeds the timeout,
						// so the game is ended.
						if ( 0 == tmpIndex )
						{

							if( currentTimeout < totalInGameTime - tmpUnaccountedTime )
							{

								// Stores 1 as the start type for this timeout exit.
								WrapperMgr.setMainActivityStartParam( 1 );

								updateLostTime();

								//start second activity 
								StartSecondActivity();
								killSelf();
							}
						}					
						break;
					case 3:

						// Action 0 only resets the state; action 1 also stores start type 0 and
						// ends the process. Actions 2 and 3 move to state 1 or 2, then launch the
						// stored activity or service name in the game package.
						switch ( tmpSecondActivityFinishedAction )
						{
						case 0:

							stopSecondActivity();
							break;

						case 1:

							stopSecondActivity();
							WrapperMgr.setMainActivityStartParam( 0 );
							updateLostTime();
							killSelf();
							break;

						case 2:
							Log.d( "com.cyreria.androidwrapper.base.WrapperMgr", "startSecondActivity()" );
							synchronized ( sPropertiesSyncObj )
							{
								sSecondActivityState = 1;
							}
							startActivity(
									ConfigurationMgr.sStorageMgr.getStringParam( "WRAPPER_BASE", "NONE", "GAME_PACKAGE", "NONE" ),
									ConfigurationMgr.sStorageMgr.getStringParam( "WRAPPER_BASE", "NONE", "SECOND_ACTIVITY", "NONE" ) );
							break;

						case 3:
							Log.d( "com.cyreria.androidwrapper.base.WrapperMgr", "startBackgroundService()" );
							synchronized ( sPropertiesSyncObj )
							{
								sSecondActivityState = 2;
							}
							startActivity(
									ConfigurationMgr.sStorageMgr.getStringParam( "WRAPPER_BASE", "NONE", "GAME_PACKAGE", "NONE" ),
									ConfigurationMgr.sStorageMgr.getStringParam( "WRAPPER_BASE", "NONE", "SECOND_BACKGROUND_SERVICE", "NONE" ) );  
							break;
						}					
						break;
					}

					// Remembered so the next pass can detect the clock going backwards.
					previousTime = currentTime;
					try
					{ 
						// An interrupt is ignored. The loop ends only when the timeout restriction
						// lifts, or when the process is killed.
						Thread.sleep( 1000 );
					} catch ( InterruptedException e ) {
					} 
				} 
			} 
		}; 
		new Thread( r ).start(); 
	} 


	/**
	 * This accessor and the ones below delegate to ConfigurationMgr while holding the shared lock,
	 * so they never interleave with the watcher's snapshot.
	 */
	public static long getCurrentTimeOut()
	{
		synchronized ( sPropertiesSyncObj )
		{
			return ConfigurationMgr.getCurrentTimeOut();
		}
	}

	public static int getLostCountOfLaunch()
	{
		synchronized ( sPropertiesSyncObj )
		{
			return ConfigurationMgr.getLostCountOfLaunch();
		}
	}

	public static void setTimeOneStart( long timeStart )
	{
		synchronized ( sPropertiesSyncObj )
		{
			ConfigurationMgr.setNewTimeOneStart( timeStart );
		}
	}

	public static void setCountOfLaunch( int launch )
	{
		synchronized ( sPropertiesSyncObj )
		{
			ConfigurationMgr.setCountOfLaunch( launch );
		}
	}

	public static boolean isRestrictedByTimeout()
	{
		synchronized ( sPropertiesSyncObj )
		{
			return ConfigurationMgr.isRestrictedByTimeout();
		}
	}

	public static void buyTimeForGame( int timeInSec )
	{
		synchronized ( sPropertiesSyncObj )
		{
			// Passes the amount negated and in milliseconds, so 30 seconds becomes −30,000, the
			// opposite sign from what updateLostTime passes.
			ConfigurationMgr.reduceTimeoutForTime( - 1000 * timeInSec );
		}
	}

	public static void buyFull()
	{
		synchronized ( sPropertiesSyncObj )
		{
			ConfigurationMgr.setFullAccess();
		}
	}

	public static boolean canStart()
	{
		synchronized ( sPropertiesSyncObj )
		{
			return ConfigurationMgr.canStart();
		}
	}

	public static boolean isNoRestrictions()
	{
		synchronized ( sPropertiesSyncObj )
		{
			// True exactly when getRestrictions returns 0, the same condition under which
			// launchGameMgr skips the watcher.
			return ( 0 == ConfigurationMgr.getRestrictions() );
		}
	}

	public static void setNewExpirationDateTimeForLaunch( long dateTime )
	{
		synchronized ( sPropertiesSyncObj )
		{
			ConfigurationMgr.setNewExpirationDateTimeForLaunch( dateTime );
		}
	}

	public static boolean isExpiredDate()
	{
		synchronized ( sPropertiesSyncObj )
		{
			return ConfigurationMgr.isExpiredDate();
		}
	}

	public static int getRestrictioMaxLaunch()
	{
		synchronized ( sPropertiesSyncObj )
		{
			return ConfigurationMgr.getRestrictionMaxLaunch();
		}
	}

	public static int getCurrentLaunch()
	{
		synchronized ( sPropertiesSyncObj )
		{
			return ConfigurationMgr.getCurrentLaunch();
		}
	}

	public static long getTimeInGame()
	{
		synchronized ( sPropertiesSyncObj )
		{
			return ConfigurationMgr.getTimeInGame();
		}
	}
}
