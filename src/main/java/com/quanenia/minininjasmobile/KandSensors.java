/*
 * Forwards each accelerometer reading's three axis values to the kernel. Both static setters must
 * run before a KandSensors is built.
 */
package com.quanenia.minininjasmobile;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Hands the accelerometer's readings to the kernel.
 */
public class KandSensors implements SensorEventListener {

    private static Context context;
    private static Kernel ker;

    public static void setContext(Context c) {
        context = c;
    }

    public static void setKernel(Kernel k) {
        ker = k;
    }

    /** Registers the accelerometer at rate readings per second. */
    public KandSensors(int rate) {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The period is given in microseconds: rate 50 gives 20000. A rate of 0 throws
        // ArithmeticException.
        sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 1000000 / rate);
    }

    public void onSensorChanged(SensorEvent event) {
        ker.SensorEventHandler(event.values[0], event.values[1], event.values[2]);
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
