/*
 * Schedules daily reminder notifications from a list sent by the web layer, and handles what
 * happens when they fire or are acted on. setAll cancels the alarms of the previously stored list,
 * saves the new list as JSON in private preferences and arms each entry through schedule. schedule
 * finds the next matching day and passes the time to at. When an alarm fires, onReceive posts the
 * notification and arms the next day, and boot or app-update broadcasts re-arm the whole stored
 * list. Notification buttons either open MainActivity or return here as ACT broadcasts: a snooze
 * sets a one-hour alarm that carries its own JSON, and other actions are queued for the app.
 */
package com.obrenex.fitness;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native reminders — each reminder is a daily AlarmManager at an exact
 * time. The JS side hands us the whole list (with localized title/body).
 *
 * Tap launches the app straight into an action; water can also be
 * logged right from the notification.
 */
public class Reminders extends BroadcastReceiver {
    static final String CH = "forma";
    static final String PREFS = "forma_rem";
    /**
     * FIRE marks alarm broadcasts and ACT marks notification-button broadcasts; onReceive
     * dispatches on these two actions plus the boot and package-replaced actions.
     */
    static final String FIRE = "com.obrenex.fitness.FIRE";
    static final String ACT = "com.obrenex.fitness.ACT";
    static final String BOOT = Intent.ACTION_BOOT_COMPLETED;

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Creating the channel is skipped when it already exists, so confirm and post can call this
     * before every notification.
     */
    static void channel(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm != null && nm.getNotificationChannel(CH) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CH, "Forma reminders", NotificationManager.IMPORTANCE_HIGH);
            ch.enableVibration(true);
            nm.createNotificationChannel(ch);
        }
    }

    static void setAll(Context c, JSONArray list) {
        // Old alarms are cancelled by their stored ids before the list is replaced, because the
        // new list may drop or renumber reminders. Only the id is needed, since extras play no
        // part in PendingIntent matching.
        JSONArray old = list(c);
        for (int i = 0; i < old.length(); i++) {
            cancel(c, old.optJSONObject(i).optInt("id"));
        }
        // apply writes to disk in the background, but the in-memory value is updated at once, so
        // the schedule calls below and later list calls already see the new JSON.
        prefs(c).edit().putString("list", list.toString()).apply();
        for (int i = 0; i < list.length(); i++) schedule(c, list.optJSONObject(i));
    }

    static JSONArray list(Context c) {
        // A missing key yields an empty array, and stored text that fails to parse also yields an
        // empty array, so callers never receive null.
        try { return new JSONArray(prefs(c).getString("list", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    /**
     * Returns the first entry whose id matches, or null. Entries without an "id" field read as 0
     * through optInt, so they match a lookup for id 0.
     */
    static JSONObject find(Context c, int id) {
        JSONArray a = list(c);
        for (int i = 0; i < a.length(); i++) {
            if (a.optJSONObject(i).optInt("id") == id) return a.optJSONObject(i);
        }
        return null;
    }

    private static PendingIntent firePI(Context c, int id, JSONObject r) {
        Intent i = new Intent(c, Reminders.class).setAction(FIRE).putExtra("id", id);
        if (r != null) i.putExtra("json", r.toString());
        // Request code id+10000 keeps alarm PendingIntents apart from tap intents (id+20000) and
        // button intents (30000 and up). FLAG_UPDATE_CURRENT replaces the extras of an existing
        // match, so re-arming a reminder swaps its alarm instead of adding a second one.
        return PendingIntent.getBroadcast(c, id + 10000, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void cancel(Context c, int id) {
        AlarmManager am = c.getSystemService(AlarmManager.class);
        // The PendingIntent is rebuilt without json; it still matches the armed one because
        // matching ignores extras.
        if (am != null) am.cancel(firePI(c, id, null));
    }

    /** Next occurrence of a full reminder spec {id,h,m,wd}. */
    static void schedule(Context c, JSONObject r) {
        // Hour and minute are set on today's date in the device time zone, and a missing h or m
        // reads as 0.
        if (r == null) return;
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.HOUR_OF_DAY, r.optInt("h"));
        cal.set(Calendar.MINUTE, r.optInt("m"));
        int wd = r.optInt("wd", 0); // 0 = every day
        long now = System.currentTimeMillis();
        // Steps forward one day at a time, for at most eight additions, until the time is more
        // than 5 s away and the weekday matches (wd uses Calendar.DAY_OF_WEEK, 1 = Sunday).
        // Example: it is Monday 10:00 and h=9. With wd=0, today 9:00 has passed, so the loop moves
        // to Tuesday 9:00. With wd=2, it moves on through to next Monday 9:00. The 5 s margin
        // makes a reminder that is rescheduled the moment it fires skip to a later day.
        for (int n = 0; n < 8; n++) {
            if (cal.getTimeInMillis() > now + 5000
                    && (wd <= 0 || cal.get(Calendar.DAY_OF_WEEK) == wd)) break;
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }
        // No spec is attached, so the alarm carries only the id. On firing, the spec is looked up
        // again and the reminder repeats the next day.
        at(c, r.optInt("id"), cal.getTimeInMillis(), null);
    }

    /** One-shot alarm at a time + reminder spec (FIRE reposts it). */
    static void at(Context c, int id, long when, JSONObject r) {
        AlarmManager am = c.getSystemService(AlarmManager.class);
        if (am == null) return;
        PendingIntent pi = firePI(c, id, r);
        // From Android 12, exact alarms need a special grant. Without it, an inexact alarm is
        // used, which the system may deliver late. Both kinds still wake the device while idle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
        }
    }

    @Override
    public void onReceive(Context c, Intent in) {
        String a = in.getAction();
        // Alarms are lost on reboot and on app update, so the whole stored list is re-armed from
        // preferences.
        if (BOOT.equals(a) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(a)) {
            JSONArray l = list(c);
            for (int i = 0; i < l.length(); i++) schedule(c, l.optJSONObject(i));
            // Passive tracking also survives reboots (only once the
            // activity-recognition consent has been granted).
            if (SleepPlugin.allowed(c)) {
                FormaService.start(c);
                SleepStore.subscribe(c);
                StepStore.schedule(c);
            }
            return;
        }
        if (FIRE.equals(a)) {
            int id = in.getIntExtra("id", 0);
            JSONObject r;
            // Snoozed alarms carry their full spec in "json", and daily alarms look theirs up by
            // id. A reminder removed by setAll after it was armed therefore finds nothing, and the
            // method returns without posting.
            try {
                r = in.hasExtra("json")
                        ? new JSONObject(in.getStringExtra("json"))
                        : find(c, id);
            } catch (Exception e) { r = null; }
            if (r == null) return;
            post(c, id, r);
            // daily repeat (snoozed alarms carry their own json and skip)
            if (!in.hasExtra("json")) schedule(c, r);
            return;
        }
        if (ACT.equals(a)) {
            int nid = in.getIntExtra("nid", 0);
            String act = in.getStringExtra("act");
            String json = in.getStringExtra("json");
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            if ("later".equals(act) && json != null) {
                try {
                    // A snooze gets a fresh id from the current second modulo 900, in the range
                    // 9000–9899. For example, at 1,000,050 s the id is 9000 + 150 = 9150. The
                    // alarm fires an hour later with its json, is posted under that id and is not
                    // repeated.
                    at(c, 9000 + (int) ((System.currentTimeMillis() / 1000) % 900),
                            System.currentTimeMillis() + 3600_000L, new JSONObject(json));
                } catch (Exception ignored) {}
                // Posting under the same nid replaces the reminder notification with a short-lived
                // confirmation.
                confirm(c, nid, c.getString(R.string.forma_later));
                return;
            }
            // Every action except a snooze is queued, "drank" included; SleepPlugin.takeActions
            // later reads the queue back for the web layer.
            Actions.queue(c, act, in.getStringExtra("extra"));
            if ("drank".equals(act)) {
                // The count returned by addWater is inserted into the confirmation text.
                int n = FormaWidget.addWater(c);
                confirm(c, nid, c.getString(R.string.forma_water_logged, n));
            } else if (nm != null) {
                nm.cancel(nid); // other actions are handled in-app
            }
        }
    }

    /** Small self-dismissing confirmation notification. */
    static void confirm(Context c, int nid, String text) {
        // The confirmation is silent, cancels itself after 3.5 s and is posted under nid, so it
        // replaces whatever notification held that id.
        channel(c);
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        nm.notify(nid, new NotificationCompat.Builder(c, CH)
                .setSmallIcon(R.drawable.ic_stat_forma)
                .setColor(0xFF8FD43A)
                .setContentTitle(text)
                .setTimeoutAfter(3500)
                .setSilent(true)
                .setAutoCancel(true)
                .build());
    }

    /**
     * The notification is posted under the reminder id, so a repeat replaces the previous copy.
     * The tap intent's forma_* extras are read by SleepPlugin.launch, and CLEAR_TOP brings an
     * existing MainActivity to the front.
     */
    static void post(Context c, int id, JSONObject r) {
        channel(c);
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        Intent tap = new Intent(c, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("forma_action", "tap")
                .putExtra("forma_type", r.optString("type"))
                .putExtra("forma_extra", r.optString("extra"));
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CH)
                .setSmallIcon(R.drawable.ic_stat_forma)
                .setColor(0xFF8FD43A)
                .setContentTitle(r.optString("title"))
                .setContentText(r.optString("body"))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(r.optString("body")))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(c, id + 20000, tap,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Only the first three entries in "actions" become buttons.
        JSONArray acts = r.optJSONArray("actions");
        for (int i = 0; acts != null && i < acts.length() && i < 3; i++) {
            JSONObject ac = acts.optJSONObject(i);
            // Request codes step by 4 per id, so each reminder's three buttons get distinct codes.
            // For example, id 5 gets 30020, 30021 and 30022.
            int code = id * 4 + 30000 + i;
            PendingIntent pi;
            // Buttons marked "open" launch the app with forma_nid, so
            // SleepPlugin.handleOnNewIntent can clear the notification. Other buttons return here
            // as ACT broadcasts.
            if (ac.optBoolean("open")) {
                Intent in = new Intent(c, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("forma_action", ac.optString("id"))
                        .putExtra("forma_type", r.optString("type"))
                        .putExtra("forma_extra", r.optString("extra"))
                        .putExtra("forma_nid", id);
                pi = PendingIntent.getActivity(c, code, in,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                // The full spec travels in the button intent, so a "later" snooze can re-post the
                // reminder without looking it up.
                Intent in = new Intent(c, Reminders.class).setAction(ACT)
                        .putExtra("nid", id)
                        .putExtra("act", ac.optString("id"))
                        .putExtra("extra", r.optString("extra"))
                        .putExtra("json", r.toString());
                pi = PendingIntent.getBroadcast(c, code, in,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
            b.addAction(0, ac.optString("title"), pi);
        }
        nm.notify(id, b.build());
    }
}
