/*
 * Receives sleep-segment and sleep-classify events from Play services activity recognition and
 * keeps the last five days of them in private preferences. subscribe registers a broadcast
 * PendingIntent that targets this receiver. onReceive turns each event into a long array, and
 * append merges the arrays into one string per key, with colon-separated fields and
 * semicolon-terminated records. read parses that string back for SleepPlugin.events.
 */
package com.obrenex.fitness;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.SleepClassifyEvent;
import com.google.android.gms.location.SleepSegmentEvent;
import com.google.android.gms.location.SleepSegmentRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Native sleep tracking. The OS detector delivers sleep events to this
 * BroadcastReceiver; they are persisted and served to JS on demand.
 */
public class SleepStore extends BroadcastReceiver {

    static final String PREFS = "forma_sleep";
    /**
     * 5 × 24 × 3600 × 1000 = 432,000,000 ms.
     */
    private static final long KEEP = 5L * 24 * 3600 * 1000; // 5 days

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static PendingIntent intent(Context c) {
        // The request code and intent are the same on every call, so resubscribing reuses one
        // PendingIntent. It is mutable so that Play services can attach the event data when
        // delivering it.
        Intent i = new Intent(c, SleepStore.class);
        return PendingIntent.getBroadcast(c, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    static void subscribe(Context c) {
        try {
            // Any failure is swallowed, so callers cannot tell whether the subscription took
            // effect.
            ActivityRecognition.getClient(c).requestSleepSegmentUpdates(
                    intent(c), SleepSegmentRequest.getDefaultSleepSegmentRequest());
        } catch (Exception ignored) {}
    }

    @Override
    public void onReceive(Context c, Intent in) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(in.getAction())) {
            subscribe(c); // re-arm the OS subscription after reboot
            return;
        }
        // One intent may carry both kinds of event, so each kind is checked separately.
        if (SleepSegmentEvent.hasEvents(in)) {
            List<long[]> segs = new ArrayList<>();
            for (SleepSegmentEvent e : SleepSegmentEvent.extractEvents(in)) {
                segs.add(new long[]{
                        e.getStartTimeMillis(), e.getEndTimeMillis(), e.getStatus()});
            }
            // Segments are keyed and deduplicated on their start time (index 0).
            append(c, "seg", segs, 0);
        }
        if (SleepClassifyEvent.hasEvents(in)) {
            List<long[]> cls = new ArrayList<>();
            for (SleepClassifyEvent e : SleepClassifyEvent.extractEvents(in)) {
                cls.add(new long[]{
                        e.getTimestampMillis(), e.getConfidence(),
                        e.getMotion(), e.getLight()});
            }
            append(c, "cls", cls, 0);
        }
    }

    /** Merge new events into storage, drop duplicates + old entries. */
    static synchronized void append(Context c, String key,
                                    List<long[]> add, int tsIndex) {
        // The method is synchronized on the class, so two receivers running at once in one process
        // can't overwrite each other's merge.
        long now = System.currentTimeMillis();
        List<long[]> all = read(c, key);
        all.addAll(add);
        StringBuilder sb = new StringBuilder();
        long last = -1;
        // stable sort by time, dedupe exact-timestamp repeats
        java.util.Collections.sort(all, (x, y) ->
                Long.compare(x[tsIndex], y[tsIndex]));
        for (long[] r : all) {
            // Age is measured on the key timestamp, so a segment that started more than five days
            // ago is dropped even if it ended later.
            if (now - r[tsIndex] > KEEP) continue;
            if (r[tsIndex] == last) continue;
            last = r[tsIndex];
            // For example, a segment {100, 200, 2} is written as "100:200:2;".
            for (int i = 0; i < r.length; i++) {
                sb.append(r[i]).append(i < r.length - 1 ? ":" : ";");
            }
        }
        prefs(c).edit().putString(key, sb.toString()).apply();
    }

    /** key = "seg" (start,end,status) or "cls" (ts,conf,motion,light) */
    static List<long[]> read(Context c, String key) {
        // A missing or empty key gives an empty list. A record with any field that isn't a number
        // is skipped whole, and records of any length are returned, so callers check the length.
        List<long[]> out = new ArrayList<>();
        String raw = prefs(c).getString(key, "");
        for (String rec : raw.split(";")) {
            if (rec.isEmpty()) continue;
            String[] p = rec.split(":");
            long[] r = new long[p.length];
            try {
                for (int i = 0; i < p.length; i++) r[i] = Long.parseLong(p[i]);
                out.add(r);
            } catch (NumberFormatException ignored) {}
        }
        return out;
    }
}
