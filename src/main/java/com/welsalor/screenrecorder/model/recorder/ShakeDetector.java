/*
 * Detects shakes from accelerometer events. Each sample is marked by comparing its squared
 * acceleration magnitude with threshold, then added to a time-ordered linked list covering about
 * 500 ms. The listener fires, and the list is cleared, when the list spans at least 250 ms and at
 * least three quarters of its samples are over threshold. Samples are reused through a free-list
 * pool, so steady sensor events do not allocate. register must run before events arrive, and
 * unregister stops them.
 */
package com.welsalor.screenrecorder.model.recorder;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Detects shakes from accelerometer samples.
 */

public class ShakeDetector implements SensorEventListener {
    /**
     * Compared with x²+y²+z², not with the magnitude itself. Static, so every detector shares it.
     * Example: 150 corresponds to about 12.2 m/s², which is a little above gravity's 9.81.
     */
    public static int threshold = 150;
    private static final long WINDOW_NS = 500L * 1000000;
    private static final long MIN_SPAN_NS = 250L * 1000000;

    public interface ShakeListener {
        void onShake();
    }

    private final SampleWindow window = new SampleWindow();
    private final ShakeListener listener;
    private Sensor sensor;
    private SensorManager sensorManager;

    public static int getThreshold() {
        return threshold;
    }

    public static void setThreshold(int value) {
        threshold = value;
    }

    public ShakeDetector(ShakeListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true at once if already registered, and false if the device has no accelerometer.
     */
    public boolean register(SensorManager sensorManager) {
        if (sensor != null) {
            return true;
        }
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            this.sensorManager = sensorManager;
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
        return sensor != null;
    }

    float lastX = 0, lastY = 0, lastZ = 0;
    long lastTime = 0;

    public void unregister() {
        if (sensor != null) {
            sensorManager.unregisterListener(this, sensor);
            sensorManager = null;
            sensor = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        final boolean matchesThreshold = isShake(event);
        final long timestamp = event.timestamp;
        window.add(timestamp, matchesThreshold);
        if (window.isShaking()) {
            Log.d("afafsfasfafa", "onSensorChanged: ");
            // Clearing prevents the same samples from firing again on the next event, so a new
            // shake needs a fresh 250 ms span.
            window.clear();
            listener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Ignore
    }

    static class SampleWindow {
        private static final int MIN_QUEUE_SIZE = 4;
        private final EntryPool pool = new EntryPool();
        private Sample head;
        private Sample tail;
        private int count;
        private int shakeCount;

        void add(long timestamp, boolean isShaking) {
            // Samples older than 500 ms before the new one are dropped first, so the window slides
            // with each event.
            trim(timestamp - WINDOW_NS);
            Sample entry = pool.obtain();
            entry.timestamp = timestamp;
            entry.shaking = isShaking;
            entry.next = null;
            if (tail != null) {
                tail.next = entry;
            }
            tail = entry;
            if (head == null) {
                head = entry;
            }
            count++;
            if (isShaking) {
                shakeCount++;
            }
        }



        void clear() {
            while (head != null) {
                Sample entry = head;
                head = entry.next;
                pool.recycle(entry);
            }
            tail = null;
            count = 0;
            shakeCount = 0;
        }

        void trim(long minTimestamp) {
            // At least four samples are always kept regardless of their age. The age test uses a
            // subtraction rather than a direct comparison.
            while (count >= MIN_QUEUE_SIZE && head != null && minTimestamp - head.timestamp > 0) {
                Sample entry = head;
                if (entry.shaking) {
                    shakeCount--;
                }
                count--;
                head = entry.next;
                if (head == null) {
                    tail = null;
                }
                pool.recycle(entry);
            }
        }

        List<Sample> toList() {
            List<Sample> list = new ArrayList<Sample>();
            for (Sample entry = head; entry != null; entry = entry.next) {
                list.add(entry);
            }
            return list;
        }

        // shaking when the window spans enough time and at least three quarters of its samples exceed the threshold
        boolean isShaking() {
            // Example: with count 10, (10>>1)+(10>>2) = 5+2 = 7 samples over threshold are needed.
            return tail != null && head != null && tail.timestamp - head.timestamp >= MIN_SPAN_NS && shakeCount >= (count >> 1) + (count >> 2);
        }
    }

    /**
     * A stack of spare samples: recycle pushes onto it, and obtain pops one or allocates when it
     * is empty.
     */
    static class EntryPool {
        private Sample head;

        Sample obtain() {
            return head == null ? new Sample() : pop();
        }

        void recycle(Sample entry) {
            entry.next = head;
            head = entry;
        }

        private Sample pop() {
            Sample entry = head;
            head = entry.next;
            return entry;
        }
    }

    static class Sample {
        long timestamp;
        boolean shaking;
        Sample next;
    }

    private boolean isShake(SensorEvent event) {

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // The squared magnitude avoids a square root on every event, which is why threshold is
        // also a squared value.
        return (double) (x * x + y * y + z * z) > threshold;
    }
}
