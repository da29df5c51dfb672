/*
 * Exposes Capacitor methods that let the web layer manage activity-recognition consent and read
 * step totals, sleep-detector records, screen events and charging samples. It also lets the web
 * layer replace the reminder schedule and push widget settings. Inside the plugin, consent is
 * checked through granted(); receivers that run without the plugin use the static allowed(). Once
 * consent exists, status, done and the boot path in Reminders start the sleep subscription and
 * FormaService. Launch actions from notifications arrive through getLaunch on a cold start or as a
 * "launch" event from handleOnNewIntent. Buttons that don't open the app are queued natively and
 * drained through takeActions.
 */
package com.obrenex.fitness;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.Map;

import org.json.JSONArray;

/**
 * Bridges the native sleep detector, step counter, reminders and widget
 * to the web layer.
 */
@CapacitorPlugin(
    name = "Sleep",
    permissions = {
        @Permission(alias = "activity", strings = {Manifest.permission.ACTIVITY_RECOGNITION})
    }
)
public class SleepPlugin extends Plugin {

    // Below Android 10, activity recognition is not a runtime permission, so the result is true
    // without asking.
    private boolean granted() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            getPermissionState("activity") == PermissionState.GRANTED;
    }

    /** Resubscribes, reports state and records a charging sample when
     *  plugged in right now. */
    @PluginMethod
    public void status(PluginCall call) {
        // A charging sample is recorded only if the device is plugged in at the moment of the
        // call, while the ChargeJob schedule is renewed on every call.
        Context c = getContext();
        boolean charging = isCharging();
        if (charging) ChargeJob.record(c);
        ChargeJob.schedule(c);
        boolean ok = granted();
        // While consent holds, every status call repeats the sleep subscription and the service
        // start.
        if (ok) {
            SleepStore.subscribe(c);
            FormaService.start(c);
        }
        JSObject ret = new JSObject();
        ret.put("granted", ok);
        // "asked" lets the web layer tell a user who was never asked from one who declined.
        ret.put("asked", SleepStore.prefs(c).getBoolean("asked", false));
        ret.put("charging", charging);
        call.resolve(ret);
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        // The flag is set before the dialog appears, so a dismissed request still counts as asked.
        SleepStore.prefs(getContext()).edit().putBoolean("asked", true).apply();
        if (granted()) { done(call); return; }
        // The result comes back through permDone, which is named here as the callback.
        requestPermissionForAlias("activity", call, "permDone");
    }

    @PermissionCallback
    private void permDone(PluginCall call) { done(call); }

    private void done(PluginCall call) {
        // Permission is read again here instead of relying on what the dialog reported, so the
        // same path serves both the already-granted case and the callback.
        boolean ok = granted();
        if (ok) {
            SleepStore.subscribe(getContext());
            FormaService.start(getContext());   // start immediately, no reboot needed
            StepStore.schedule(getContext());
        }
        JSObject ret = new JSObject();
        ret.put("granted", ok);
        call.resolve(ret);
    }

    /** Daily step totals from the step store. */
    @PluginMethod
    public void steps(PluginCall call) {
        Context c = getContext();
        // If consent or the step sensor is missing, the call resolves with empty days and both
        // flags, so the web layer can tell which one failed.
        if (!granted() || !StepStore.available(c)) {
            JSObject r = new JSObject();
            r.put("available", StepStore.available(c));
            r.put("granted", granted());
            r.put("days", new JSObject());
            call.resolve(r);
            return;
        }
        StepStore.schedule(c);
        // Recording and reading run off the calling thread. record runs first so the totals
        // include the latest count, and the call resolves from the worker thread.
        new Thread(() -> {
            StepStore.record(c);
            JSObject days = new JSObject();
            for (Map.Entry<String, Long> e : StepStore.days(c).entrySet()) {
                days.put(e.getKey(), e.getValue());
            }
            JSObject r = new JSObject();
            r.put("available", true);
            r.put("granted", true);
            r.put("days", days);
            call.resolve(r);
        }).start();
    }

    /** Consent check for native components that run outside the plugin. */
    static boolean allowed(Context c) {
        // Static counterpart of granted() that uses the platform permission check, for code that
        // holds only a Context.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(c,
                Manifest.permission.ACTIVITY_RECOGNITION)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /** Start (or confirm) the live step-counter service. */
    @PluginMethod
    public void startLive(PluginCall call) {
        boolean ok = granted();
        if (ok) FormaService.start(getContext());
        JSObject ret = new JSObject();
        ret.put("running", ok);
        call.resolve(ret);
    }

    /** Replace the native reminder schedule. list: [{id,h,m,wd,type,extra,title,body,actions}] */
    @PluginMethod
    public void setReminders(PluginCall call) {
        try {
            // A missing "list" becomes an empty array, which cancels every stored reminder through
            // setAll.
            JSONArray list = call.getArray("list", new JSArray());
            Reminders.setAll(getContext(), list);
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    /** Drain queued notification actions. */
    @PluginMethod
    public void takeActions(PluginCall call) {
        JSObject ret = new JSObject();
        try {
            // The queue is converted to a JSArray through its string form. Any failure returns an
            // empty list instead of rejecting the call.
            ret.put("actions", new JSArray(Actions.take(getContext()).toString()));
        } catch (Exception e) {
            ret.put("actions", new JSArray());
        }
        call.resolve(ret);
    }

    /** Cold-start launch action (from a notification tap / widget tap). */
    @PluginMethod
    public void getLaunch(PluginCall call) {
        // forma_action is removed after reading, so a later call (for example after the web view
        // reloads) doesn't replay the same launch action.
        JSObject ret = launch(getActivity() == null ? null : getActivity().getIntent());
        if (getActivity() != null) getActivity().getIntent().removeExtra("forma_action");
        call.resolve(ret);
    }

    // Returns an empty object when the intent has no action. nid defaults to 0 and is set only by
    // "open" notification buttons.
    private static JSObject launch(Intent in) {
        JSObject ret = new JSObject();
        if (in != null && in.hasExtra("forma_action")) {
            ret.put("action", in.getStringExtra("forma_action"));
            ret.put("type", in.getStringExtra("forma_type"));
            ret.put("extra", in.getStringExtra("forma_extra"));
            ret.put("nid", in.getIntExtra("forma_nid", 0));
        }
        return ret;
    }

    /** Process already alive: widget push / reminder tap while the app
     *  is open fires straight into JS. */
    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        JSObject ret = launch(intent);
        if (ret.has("action")) {
            // The extra is cleared before the event is sent, so a later getLaunch on the same
            // intent doesn't return it again.
            intent.removeExtra("forma_action");
            notifyListeners("launch", ret);
        }
        int nid = ret.optInt("nid", 0);
        // Only intents from "open" buttons carry a positive nid, and cancelling it clears the
        // notification the button came from.
        if (nid > 0) {
            NotificationManager nm =
                    getContext().getSystemService(NotificationManager.class);
            if (nm != null) nm.cancel(nid);
        }
    }

    /** Widget data + preferences pushed from JS (goal, water, language). */
    @PluginMethod
    public void setWidget(PluginCall call) {
        Context c = getContext();
        SharedPreferences.Editor ed =
                FormaWidget.prefs(c).edit();
        // Each value missing from the call falls back to a default, for example a goal of 8000 or
        // a stride of 0.72.
        ed.putLong("goal", call.getInt("goal", 8000));
        ed.putInt("kcal", call.getInt("kcal", 0));
        ed.putInt("kcalGoal", call.getInt("kcalGoal", 2000));
        ed.putInt("water", call.getInt("water", 0));
        ed.putInt("cups", call.getInt("cups", 8));
        ed.putFloat("stride", call.getFloat("stride", 0.72f));
        ed.putString("lang", call.getString("lang", "en"));
        // device and ver are written only when the call includes them, so stored values survive
        // calls that leave them out.
        if (call.getString("device") != null) ed.putString("device", call.getString("device"));
        if (call.getString("ver") != null) ed.putString("ver", call.getString("ver"));
        ed.apply();
        // The widget is redrawn at once with the new settings and the current step count.
        FormaWidget.refresh(c, FormaService.todaySteps(c));
        call.resolve();
    }

    /** Marks message ids as seen. */
    @PluginMethod
    public void seenMsgs(PluginCall call) {
        Inbox.markSeen(getContext(), call.getArray("ids", new JSArray()));
        call.resolve();
    }

    /** Screen events whose start lies inside a time range, as [start, end] ms pairs. */
    @PluginMethod
    public void screenEvents(PluginCall call) {
        long from = call.getLong("from", 0L);
        // With no bounds given, the range covers everything from epoch 0 up to now.
        long to = call.getLong("to", System.currentTimeMillis());
        JSArray out = new JSArray();
        for (long[] e : FormaService.screenEvents(getContext())) {
            // Filtering uses only the start time with inclusive bounds, so an event that starts
            // inside the range is kept even if it ends after to.
            if (e[0] < from || e[0] > to) continue;
            JSArray pair = new JSArray();
            pair.put(e[0]);
            pair.put(e[1]);
            out.put(pair);
        }
        JSObject ret = new JSObject();
        ret.put("events", out);
        call.resolve(ret);
    }

    /** Opens this app's settings page. */
    @PluginMethod
    public void openAppSettings(PluginCall call) {
        Intent in = new Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName()));
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(in);
        call.resolve();
    }

    /** Raw detector dump for a [from,to] wall-clock window. */
    @PluginMethod
    public void events(PluginCall call) {
        // The default window is the last 24 hours.
        long from = call.getLong("from", System.currentTimeMillis() - 86400000L);
        long to = call.getLong("to", System.currentTimeMillis());
        Context c = getContext();
        JSArray seg = new JSArray();
        JSArray cls = new JSArray();
        JSArray chg = new JSArray();
        for (long[] r : SleepStore.read(c, "seg")) {
            // A segment is kept when it overlaps the window, meaning it ends at or after from and
            // starts at or before to. For example, with from=1000 and to=2000, a segment from 500
            // to 1500 is kept. Rows with fewer than three fields are skipped.
            if (r.length < 3 || r[1] < from || r[0] > to) continue;
            seg.put(row(r));
        }
        for (long[] r : SleepStore.read(c, "cls")) {
            // Classify rows are filtered on their timestamp alone and must have all four fields.
            if (r.length < 4 || r[0] < from || r[0] > to) continue;
            cls.put(row(r));
        }
        for (long ts : ChargeJob.samples(c)) {
            if (ts >= from && ts <= to) chg.put(ts);
        }
        JSObject ret = new JSObject();
        ret.put("segments", seg);
        ret.put("classify", cls);
        ret.put("charging", chg);
        call.resolve(ret);
    }

    // Copies every field of the record in order, so rows keep whatever length was stored.
    private static JSArray row(long[] r) {
        JSArray a = new JSArray();
        for (long v : r) a.put(v);
        return a;
    }

    private boolean isCharging() {
        BatteryManager bm = (BatteryManager)
                getContext().getSystemService(Context.BATTERY_SERVICE);
        return bm != null && bm.isCharging();
    }
}
