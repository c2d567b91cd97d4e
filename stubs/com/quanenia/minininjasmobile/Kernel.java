/*
 * Stand-in for the game's native engine (not part of this project): it receives the calls that
 * KandActivity, KandGL1View and KandSensors make and keeps what it is handed, and the fields the
 * activity writes and reads, so that a run can read them back.
 */
package com.quanenia.minininjasmobile;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Kernel {

    public int licenceresult, licenceresultdetail, amzlicenceresult, amzlicenceresultdetail;
    public int purchaseover, amzpurchaseover;
    public String deviceid, localelanguage, appsourcedir, packagename, applibdir, appdatadir, macaddress;

    /** Handed events: touches {code, pointer, x, y}, keys by name, the last reading and GL size. */
    public final List<int[]> touches = new ArrayList<int[]>();
    public final List<String> keys = new ArrayList<String>();
    public float[] reading;
    public float[] surface;
    public int glInits, glRenders, shaderReloads;
    public String gameThread;

    private final KandActivity activity;

    public Kernel(KandActivity activity) {
        this.activity = activity;
    }

    /** The game loop; here it records the thread it runs on. */
    public void rungame() {
        gameThread = Thread.currentThread().getName();
        Log.d("KERNEL", "rungame on " + gameThread);
    }

    public synchronized void TouchEventHandler(int code, int pointer, int x, int y) {
        touches.add(new int[] {code, pointer, x, y});
    }

    public void SensorEventHandler(float x, float y, float z) {
        reading = new float[] {x, y, z};
    }

    public void glInit() {
        glInits++;
    }

    public void glResize(int width, int height, float xdpi, float ydpi) {
        surface = new float[] {width, height, xdpi, ydpi};
    }

    public void glRender() {
        glRenders++;
    }

    public void ShaderReload() {
        shaderReloads++;
    }

    public void VibrStop() {
        ((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
    }

    public void backButtonPressed() {
        keys.add("back");
    }

    public void menuButtonPressed() {
        keys.add("menu");
    }

    public void searchButtonPressed() {
        keys.add("search");
    }
}
