/*
 * Samples the device's cumulative step-counter sensor on a persisted periodic job, stores each
 * reading as a timestamp:value pair in shared preferences, and derives per-day step totals and a
 * short-term delta from those readings. schedule registers the job; onStartJob runs record on a
 * worker thread, which waits briefly for one sensor event and hands the value to saveSample.
 * saveSample, samples, days and sinceLast all share one preference string under key "s", written
 * as "ts:val;ts:val;…". saveSample is static synchronized, so writes from different threads do not
 * overlap.
 */
package com.obrenex.fitness;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class StepStore extends JobService {

    private static final String PREFS = "forma_steps";
    private static final int ID = 4712;
    /**
     * 14 days in milliseconds, i.e. 1,209,600,000.
     */
    private static final long KEEP = 14L * 24 * 60 * 60 * 1000;   // 14 días

    /** Hay sensor de pasos acumulados en el dispositivo. */
    public static boolean available(Context ctx) {
        SensorManager sm = (SensorManager) ctx.getSystemService(SENSOR_SERVICE);
        return sm != null && sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null;
    }

    /** Agenda el muestreo periódico (~15 min) en cuanto haya sensor. */
    public static void schedule(Context ctx) {
        JobScheduler js = ctx.getSystemService(JobScheduler.class);
        // An already pending job is left untouched, so repeated calls do not reset its schedule.
        if (js == null || js.getPendingJob(ID) != null) return;
        if (!available(ctx)) return;
        js.schedule(new JobInfo.Builder(ID,
                        new ComponentName(ctx, StepStore.class))
                .setPeriodic(15L * 60 * 1000)
                .setPersisted(true)      // sobrevive al reinicio del telefono
                .build());
    }

    /** Lee un muestreo del contador y lo guarda. Devuelve el valor o -1. */
    public static long record(Context ctx) {
        SensorManager sm = (SensorManager) ctx.getSystemService(SENSOR_SERVICE);
        Sensor s = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (s == null) return -1;
        // A one-element array lets the listener, running on another thread, hand back its result;
        // it stays -1 if no event arrives.
        final long[] val = {-1};
        final CountDownLatch latch = new CountDownLatch(1);
        // Events are delivered on this thread's looper, so they can arrive while the calling
        // thread is blocked in await.
        HandlerThread th = new HandlerThread("forma-steps");
        th.start();
        SensorEventListener l = new SensorEventListener() {
            public void onSensorChanged(SensorEvent e) {
                val[0] = (long) e.values[0];
                latch.countDown();
            }
            public void onAccuracyChanged(Sensor s, int a) {}
        };
        try {
            sm.registerListener(l, s, SensorManager.SENSOR_DELAY_NORMAL,
                    new Handler(th.getLooper()));
            // Waits at most 3 seconds; the timeout result is ignored, so a timeout simply leaves
            // -1.
            latch.await(3, TimeUnit.SECONDS);
        } catch (Exception ignored) {
        } finally {
            sm.unregisterListener(l);
            th.quitSafely();
        }
        // The float reading is truncated to long, and the save time is the wall clock now, not the
        // event time.
        if (val[0] >= 0) saveSample(ctx, System.currentTimeMillis(), val[0]);
        return val[0];
    }

    /** Guarda una muestra, descartando las más antiguas que KEEP. */
    public static synchronized void saveSample(Context ctx, long ts, long val) {
        // Age is measured against now, not ts, and the whole string is rebuilt on every call.
        long now = System.currentTimeMillis();
        StringBuilder b = new StringBuilder();
        for (long[] r : samples(ctx)) {
            if (now - r[0] < KEEP) b.append(r[0]).append(':').append(r[1]).append(';');
        }
        b.append(ts).append(':').append(val);
        ctx.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString("s", b.toString()).apply();
    }

    /** Pasos desde el último muestreo válido de HOY (0 si no hay reciente). */
    public static long sinceLast(Context ctx, long current) {
        // The last entry is the latest one appended, not the one with the greatest timestamp.
        List<long[]> s = samples(ctx);
        if (s.isEmpty()) return 0;
        long[] last = s.get(s.size() - 1);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Compares calendar days in the default time zone; a reading from yesterday gives 0.
        if (!f.format(new Date(last[0])).equals(f.format(new Date()))) return 0;
        // For example, current 5230 and last 5000 give 230; a negative delta (counter reset) or
        // one of 60000 or more gives 0.
        long d = current - last[1];
        return (d >= 0 && d < 60000) ? d : 0;
    }

    /** Acceso a las muestras guardadas (ts, valor acumulado). */
    static List<long[]> samples(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, MODE_PRIVATE);
        List<long[]> out = new ArrayList<>();
        // An empty store splits into one empty part, which fails the length check, so the result
        // is an empty list.
        for (String part : sp.getString("s", "").split(";")) {
            String[] p = part.split(":");
            if (p.length == 2) {
                try {
                    out.add(new long[]{Long.parseLong(p[0]),
                            Long.parseLong(p[1])});
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return out;
    }

    /** Pasos por día en los últimos dias con datos: "YYYY-MM-DD" -> pasos. */
    public static Map<String, Long> days(Context ctx) {
        List<long[]> s = samples(ctx);
        // Sorted because the stored order is the order of appending, which need not follow the
        // timestamps.
        s.sort((a, b) -> Long.compare(a[0], b[0]));
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Map<String, Long> out = new LinkedHashMap<>();
        for (int i = 1; i < s.size(); i++) {
            // If the counter went down, the new value counts as steps since the reset; for
            // example, 8000 followed by 300 adds 300.
            long d = s.get(i)[1] >= s.get(i - 1)[1]
                    ? s.get(i)[1] - s.get(i - 1)[1] : s.get(i)[1]; // reinicio
            if (d < 0 || d > 60000) continue;
            String day = f.format(new Date(s.get(i)[0]));  // atribuido al dia de la muestra posterior
            // LinkedHashMap keeps days in the order first seen, which is chronological after the
            // sort.
            out.put(day, (out.containsKey(day) ? out.get(day) : 0) + d);
        }
        return out;
    }

    @Override
    public boolean onStartJob(final JobParameters p) {
        // Runs off the main thread because record blocks for up to 3 seconds; false means the job
        // is not retried.
        new Thread(() -> { record(StepStore.this); jobFinished(p, false); }).start();
        // true tells the system that work continues after this method returns.
        return true;
    }

    /**
     * Returning true asks the system to reschedule the job if it is stopped early.
     */
    @Override
    public boolean onStopJob(JobParameters p) { return true; }
}
