/*
 * Tests KandActivity and its helpers under Robolectric by checking what they hand to the kernel
 * object ker, which records touches, keys, sensor readings and licence and purchase results. setUp
 * launches the game the way the launcher does through start, which first sets up permissions, a
 * Play billing binding or its absence, an Android ID and an accelerometer, and tearDown ends the
 * wrapper session. Shared helpers drain the main looper (idle), poll a condition set on other
 * threads (await), search the log (logged) and build multi-pointer touch events (ev). BillingTest
 * reuses start and idle.
 */
package com.quanenia.minininjasmobile;

import static android.Manifest.permission.*;
import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.amobee.adsdk.AmobeeAdPlaceholder;
import com.android.vending.billing.MarketBillingService;
import com.cyreria.androidwrapper.base.WrapperMgr;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KandActivityTest {
    /**
     * Bind intent for Play's billing service. start either routes it to a MarketBillingService
     * instance or declares its action unbindable, and that choice is how the play flag decides
     * whether billing exists.
     */
    static final Intent PLAY = new Intent(MarketBillingService.BIND_ACTION).setPackage(MarketBillingService.PLAY_PACKAGE);
    ActivityController<KandActivity> ctl;
    KandActivity a;
    Kernel ker;

    /** Starts the game as the launcher does, through WrapperMgr.startGame; play: Play billing is there. */
    static ActivityController<KandActivity> start(boolean play) {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before launch; the startup test expects device data such as the Android ID set
        // below to reach the kernel.
        shadowOf(app).grantPermissions(READ_PHONE_STATE, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        if (play)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(PLAY, new ComponentName(
                    MarketBillingService.PLAY_PACKAGE, MarketBillingService.class.getName()), new MarketBillingService(app));
        else
            shadowOf(app).declareActionUnbindable(PLAY.getAction());
        // startsFromLauncherWithDeviceDataViewsAndLifecycle expects ker.deviceid to equal this
        // value, and the user test expects it inside the user id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        // The accelerometer is added so that getDefaultSensor returns it, both for the activity
        // and for the sensor event sent in the startup test.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        WrapperMgr.init(Robolectric.setupActivity(android.app.Activity.class)); // as the launcher activity does
        // a launch limit makes the wrapper count launches
        WrapperMgr.setCountOfLaunch(3);
        // startGame only records an activity start; the next started intent is then built and
        // driven through setup (create, start, resume) by hand.
        WrapperMgr.startGame();
        ActivityController<KandActivity> c = Robolectric.buildActivity(KandActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Runs the work the activity posted during setup, so callers see its results as soon as
        // start returns.
        idle();
        return c;
    }

    static void idle() {
        // Runs every task on the main looper that is due now, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    static void await(Callable<Boolean> done) throws Exception {
        // Polls up to 300 times at 10 ms, about three seconds, then asserts once more so a timeout
        // fails on the condition's final value.
        for (int i = 0; i < 300 && !done.call(); i++)
            Thread.sleep(10);
        assertTrue(done.call());
    }

    /**
     * Joins each recorded touch array and clears the list, so successive calls report only the
     * events since the previous call.
     */
    String touches() {
        StringBuilder b = new StringBuilder();
        for (int[] t : ker.touches) b.append(Arrays.toString(t));
        ker.touches.clear();
        return b.toString();
    }

    /** A touch event with pointers 0, 1, ... at the given x, y pairs. */
    static MotionEvent ev(int action, int... xy) {
        // An odd trailing value is dropped by the integer division, and each pointer id equals its
        // index.
        PointerProperties[] p = new PointerProperties[xy.length / 2];
        PointerCoords[] c = new PointerCoords[p.length];
        for (int i = 0; i < p.length; i++) {
            p[i] = new PointerProperties(); p[i].id = i;
            c[i] = new PointerCoords(); c[i].x = xy[2 * i]; c[i].y = xy[2 * i + 1];
        }
        // Down time, event time, meta and button state, device, edge flags, source and flags are
        // all 0 and both precisions are 1, so only the action, pointer count and coordinates vary.
        return MotionEvent.obtain(0, 0, action, p.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Before public void setUp() {
        ctl = start(true);
        a = ctl.get();
        ker = a.ker;
    }

    @After public void tearDown() {
        WrapperMgr.exitWithoutKill();
    }

    @Test public void startsFromLauncherWithDeviceDataViewsAndLifecycle() throws Exception {
        // The launch limit set in start makes the wrapper count launches, so the first launch
        // reads 1.
        assertEquals(1, WrapperMgr.getCurrentLaunch());
        assertEquals("dev1", ker.deviceid);
        assertEquals(a.getPackageName(), ker.packagename);
        assertEquals(a.getFilesDir().getAbsolutePath(), ker.appdatadir);
        assertNotNull(ker.macaddress);
        assertTrue(KandActivity.layout.getChildAt(0) instanceof KandGL1View);
        assertTrue(KandActivity.layout.getChildAt(1) instanceof AmobeeAdPlaceholder);
        assertSame(KandActivity.layout, ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        SensorManager sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {1, 2, 3}).build());
        assertArrayEquals(new float[] {1, 2, 3}, ker.reading, 0);
        ctl.pause();
        // The three-second sleep while paused exceeds the bound asserted below, so that check can
        // only pass if the paused span is left out of time in game.
        Thread.sleep(3000);
        ctl.stop();
        // Lifecycle steps since launch also leave entries in ker.touches; the expected string
        // fixes both their values and their order.
        assertEquals("[200, 0, 0, 0][101, 0, 0, 0][200, 1, 0, 0][100, 0, 0, 0][200, 2, 0, 0]", touches());
        WrapperMgr.exitWithoutKill();
        assertTrue(WrapperMgr.getTimeInGame() < 3000); // the pause is not play time
    }

    @Test public void touchesAndKeys() {
        ker.touches.clear();
        // Shifting a pointer index by this amount and OR-ing it into ACTION_POINTER_DOWN or
        // ACTION_POINTER_UP names the pointer that changed, for example 2 << idx for the third
        // pointer.
        int idx = ACTION_POINTER_INDEX_SHIFT;
        assertTrue(a.onTouchEvent(ev(ACTION_DOWN, 10, 20)));
        a.onTouchEvent(ev(ACTION_POINTER_DOWN | 1 << idx, 10, 20, 30, 40));
        a.onTouchEvent(ev(ACTION_POINTER_DOWN | 2 << idx, 10, 20, 30, 40, 50, 60));
        a.onTouchEvent(ev(ACTION_MOVE, 11, 21, 31, 41, 51, 61));
        a.onTouchEvent(ev(ACTION_POINTER_UP | 2 << idx, 11, 21, 31, 41, 51, 61));
        a.onTouchEvent(ev(ACTION_CANCEL, 11, 21, 31, 41));
        a.onTouchEvent(ev(ACTION_UP, 12, 22));
        // ACTION_OUTSIDE is not consumed, so onTouchEvent returns false and adds nothing to
        // ker.touches.
        assertFalse(a.onTouchEvent(ev(ACTION_OUTSIDE, 1, 1)));
        // Each array is action (0 down, 1 up, 2 move), pointer id, x and y. Pointer-down and
        // pointer-up add only the pointer named by the index bits, and move adds every pointer.
        // Cancel is recorded as an up of pointer 0 alone at 11, 21.
        assertEquals("[0, 0, 10, 20][0, 1, 30, 40][0, 2, 50, 60][2, 0, 11, 21][2, 1, 31, 41][2, 2, 51, 61]"
                + "[1, 2, 51, 61][1, 0, 11, 21][1, 0, 12, 22]", touches());
        for (int k : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_SEARCH})
            assertTrue(a.onKeyUp(k, new KeyEvent(KeyEvent.ACTION_UP, k)));
        // Keys other than back, menu and search are not consumed and leave ker.keys unchanged.
        assertFalse(a.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        assertEquals(Arrays.asList("back", "menu", "search"), ker.keys);
    }

    @Test public void licenceChecks() {
        a.CheckLicense();
        // The licence check finishes through posted work, hence the idle; the result detail is the
        // licensing library's NOT_LICENSED, while CheckAmazonLicense answers 4 at once.
        idle();
        assertEquals(2, ker.licenceresult);
        assertEquals(ServerManagedPolicy.NOT_LICENSED, ker.licenceresultdetail);
        a.CheckAmazonLicense();
        assertEquals(4, ker.amzlicenceresult);
    }

    @Test public void amazonPurchaseOffBeforeUserAndFailing() {
        // With the static in-app flag off, the request ends at 4 straight away.
        a.RequestAmazonPurchase("sku");
        assertEquals(4, ker.amzpurchaseover);
        // bAmazonInAppPurchase is static, so the finally block sets it false again even if an
        // assertion fails, keeping later tests unaffected.
        KandActivity.bAmazonInAppPurchase = true;
        try {
            KandActivity.bAmazonReceivedUser = false;
            a.RequestAmazonPurchase("sku");
            assertEquals(5, ker.amzpurchaseover);
            ctl.pause().stop().restart().start().resume(); // registers the observer, asks for the user
            idle();
            assertTrue(KandActivity.bAmazonReceivedUser);
            // The user id is expected to contain the Android ID that start stored.
            assertEquals("user-dev1", a.getCurrentUser());
            a.RequestAmazonPurchase("sku");
            idle();
            // Once a user is known, the same request reaches 3 after the looper drains.
            assertEquals(3, ker.amzpurchaseover);
        } finally {
            KandActivity.bAmazonInAppPurchase = false;
        }
    }

    @Test public void ads() {
        // Type 0 asks for a banner and type 1 for an interstitial, as the log tags checked below
        // show.
        a.GetAd("space7", 0);
        idle();
        assertEquals(View.VISIBLE, a.amobeeAdPlaceholder.getVisibility());
        assertTrue(logged("AdManager", "banner request for space7"));
        // The search text keeps the log's own spelling, because logged matches substrings exactly.
        assertTrue(logged("KERNEL", "Ad not recieved"));
        a.GetAd("inter9", 1);
        idle();
        assertTrue(logged("AmobeeInterstitial", "interstitial request for inter9"));
        a.StopAd();
        assertEquals(View.INVISIBLE, a.amobeeAdPlaceholder.getVisibility());
    }

    @Test public void alertAndProgressDialog() {
        a.Alert(0, "Title", "Text", "OK");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(d).getTitle());
        assertEquals("Text", shadowOf(d).getMessage());
        assertEquals("OK", d.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(d.isShowing());
        for (int start : new int[] {30, 10}) { // a bar, shown again from its new start
            // Flags 2 | 4 give a horizontal bar. The second pass starts at 10 after the first was
            // set to 60, so it shows that each start resets progress to its own start value.
            a.StartProgressDialog("Loading", 2 | 4, start);
            assertTrue(KandActivity.progressBar.isShowing());
            assertEquals(ProgressDialog.STYLE_HORIZONTAL, shadowOf(KandActivity.progressBar).getProgressStyle());
            assertEquals(start, KandActivity.progressBar.getProgress());
            assertEquals("Loading", shadowOf(KandActivity.progressBar).getMessage());
            a.UpdateProgressDialog(60);
            assertEquals(60, KandActivity.progressBar.getProgress());
            a.DismissProgressDialog();
            assertFalse(KandActivity.progressBar.isShowing());
        }
    }

    @Test public void httpResultsFillSlots() {
        // what selects the outcome and arg1 the slot; with what 1 and arg2 5, the body keeps its
        // first five characters, so hello world becomes hello and hi stays whole. The what 0
        // message stores code 2 with its text.
        Message.obtain(a.handler, 1, 2, 5, "hello world").sendToTarget();
        Message.obtain(a.handler, 1, 4, 5, "hi").sendToTarget();
        Message.obtain(a.handler, 0, 3, 0, "timeout").sendToTarget();
        idle();
        assertEquals(1, KandActivity.httpResponses[2].Code);
        assertEquals("hello", KandActivity.httpResponses[2].ReponseBody);
        assertEquals("hi", KandActivity.httpResponses[4].ReponseBody);
        assertEquals(2, KandActivity.httpResponses[3].Code);
        assertEquals("timeout", KandActivity.httpResponses[3].ReponseBody);
    }

    @Test public void alTrackCountsBuffers() throws Exception {
        ALTrack t = new ALTrack(AudioManager.STREAM_MUSIC, 22050, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 1024, AudioTrack.MODE_STREAM, 2048, 4, 2);
        assertEquals(4, t.NeedUpdate());
        t.nwrite(new byte[1024], 0, 1024, 0);
        assertFalse(logged("KERNEL", "write failed"));
        // postEventFromNative is a private static method of AudioTrack, called by reflection with
        // a weak reference to the track; its handler runs only once the looper is idled.
        Method post = AudioTrack.class.getDeclaredMethod("postEventFromNative", Object.class, int.class, int.class, int.class, Object.class);
        post.setAccessible(true);
        for (int i = 0; i < 3; i++) // the first two notifications are the down count
            post.invoke(null, new WeakReference<AudioTrack>(t), 4, 0, 0, null);
        idle();
        assertEquals(1, t.NeedUpdate());
    }

    @Test public void mp3JobsFromAssets() throws Exception {
        // Every data source reports a 100 ms duration, so playback completes only as the main
        // looper's clock advances.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        final ShadowMediaPlayer[] mp = new ShadowMediaPlayer[1];
        // Captures the shadow of the player that the worker thread creates, so its state and
        // volumes can be read from here.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mp[0] = shadow);
        AsyncMediaPlayer p = new AsyncMediaPlayer(new KandMP3());
        // the worker finds no job, then the job and its notify come before it waits
        synchronized (ReflectionHelpers.getField(p, "messenger")) {
            p.init();
            Thread worker = ReflectionHelpers.getField(p, "thread");
            // While this thread holds the messenger's monitor the worker cannot enter its
            // synchronized section, so BLOCKED shows it is waiting there; play then queues the job
            // before the worker can reach its wait.
            await(() -> worker.getState() == Thread.State.BLOCKED);
            p.play("silence.mp3", 1, 0.8f);
        }
        // the volume is set just after start
        await(() -> mp[0] != null && mp[0].getState() == ShadowMediaPlayer.State.STARTED && mp[0].getLeftVolume() == 0.8f);
        p.pause();
        await(() -> mp[0].getState() == ShadowMediaPlayer.State.PAUSED);
        p.resume();
        p.setVolume(0.2f, 0.3f);
        await(() -> mp[0].getRightVolume() == 0.3f);
        assertEquals(ShadowMediaPlayer.State.STARTED, mp[0].getState());
        // With a play count of 1, the first 150 ms pass the 100 ms end once and the player keeps
        // playing; the next 150 ms complete it.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150));
        assertEquals(ShadowMediaPlayer.State.STARTED, mp[0].getState()); // repeated once
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, mp[0].getState());
        p.stop();
        await(() -> mp[0].getState() == ShadowMediaPlayer.State.END);
        // A file missing from assets is expected to show only as a log line, not as an exception
        // in the test.
        p.play("missing.mp3", 0, 1f);
        await(() -> logged("KERNEL", "AsyncMediaPlayer Exception"));
    }

    @Test public void locationFix() {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(48.5);
        l.setLongitude(2.25);
        // The simulated fix is delivered through the looper, so idle must run before the static
        // fields are read.
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
        assertTrue(KandActivity.location_defined);
        assertEquals(48.5, KandActivity.latitude, 0);
        assertEquals(2.25, KandActivity.longitude, 0);
    }

    @Test public void rendererHandsSurfaceEventsAndStartsGameLoop() throws Exception {
        // mRenderer is a private field of GLSurfaceView, read by reflection so the renderer's
        // callbacks can be called directly; null GL arguments are passed since only what reaches
        // ker is checked.
        Field f = GLSurfaceView.class.getDeclaredField("mRenderer");
        f.setAccessible(true);
        GLSurfaceView.Renderer r = (GLSurfaceView.Renderer) f.get(KandActivity.view);
        r.onSurfaceCreated(null, null);
        assertEquals(1, ker.glInits);
        // ker.gameThread is polled, not checked once, because the game loop sets it apart from the
        // test thread.
        await(() -> "Game loop".equals(ker.gameThread));
        r.onSurfaceChanged(null, 800, 480);
        assertEquals(800, ker.surface[0], 0);
        assertEquals(480, ker.surface[1], 0);
        // drawing is set before the frame and expected false after it, so onDrawFrame clears it.
        KandGL1View.drawing = true;
        r.onDrawFrame(null);
        assertEquals(1, ker.glRenders);
        assertFalse(KandGL1View.drawing);
    }
}
