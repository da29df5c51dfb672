/*
 * Drives the native components the way the system reaches them: services are built through
 * Robolectric, broadcasts are sent to the application and the main looper is then idled, and
 * alarms are fired by hand. Helpers shared from PluginCallsTest supply a step sensor and consent,
 * count pending jobs and read widget text. Each test then checks the stored state through the
 * static store methods. That state covers step samples, screen events, sleep rows, charge samples
 * and queued actions. The tests also check the notifications, alarms and jobs left in the
 * Robolectric shadows.
 */
package com.obrenex.fitness;

import static com.obrenex.fitness.PluginCallsTest.consent;
import static com.obrenex.fitness.PluginCallsTest.pendingJobs;
import static com.obrenex.fitness.PluginCallsTest.started;
import static com.obrenex.fitness.PluginCallsTest.stepSensor;
import static com.obrenex.fitness.PluginCallsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.SleepClassifyEvent;
import com.google.android.gms.location.SleepSegmentEvent;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Jobs 13-20: the native parts, started as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class NativePartsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    /**
     * Receivers run on the main looper, so idling it after sendBroadcast lets them finish before
     * the next assertion.
     */
    private void broadcast(Intent in) {
        app.sendBroadcast(in);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    private static String body(Notification n) {
        // String.valueOf turns the CharSequence into a String for assertEquals, and turns a
        // missing text into "null" instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private List<long[]> screen() {
        return FormaService.screenEvents(app);
    }

    @Test
    public void formaServiceCountsStepsLiveAndStoresScreenEvents() {
        // The sensor is added before the service is created, so a step counter is there when the
        // service starts listening.
        Sensor sensor = stepSensor();
        ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(app));
        int widget = wm.createWidget(FormaWidget.class, R.layout.widget_forma);
        // This sample from ten minutes ago is the baseline: the later reading of 2250 gives 2250 −
        // 1000 = 1,250 steps for today.
        StepStore.saveSample(app, System.currentTimeMillis() - 600_000, 1000);
        ServiceController<FormaService> ctl = Robolectric.buildService(FormaService.class).create();
        Notification n = shadowOf(ctl.get()).getLastForegroundNotification();
        assertEquals(FormaService.NID, shadowOf(ctl.get()).getLastForegroundNotificationId());
        // Before any sensor event the foreground notification shows 0 steps, 0.0 km and the
        // default goal of 8,000.
        assertEquals("0 steps", title(n));
        assertEquals("0.0 km · goal 8,000", body(n));

        SensorManager sm = app.getSystemService(SensorManager.class);
        // A single reading is expected to be stored as a second sample and to update both the
        // notification and the bound widget.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{2250}).build());
        assertEquals(2, StepStore.samples(app).size());
        n = shadowOf(nm).getNotification(FormaService.NID);
        assertEquals("1,250 steps", title(n));
        assertEquals("0.9 km · goal 8,000", body(n));
        assertEquals("1,250", text(wm.getViewFor(widget), R.id.w_steps));

        // The three screen broadcasts are stored in arrival order, each with its own code in the
        // second column.
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals(3, screen().size());
        assertEquals(15, screen().get(0)[1]);
        assertEquals(16, screen().get(1)[1]);
        assertEquals(18, screen().get(2)[1]);
        // A power-connected broadcast records a charge sample but adds no screen event.
        broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals(1, ChargeJob.samples(app).size());
        assertEquals(3, screen().size());

        // After destroy the sensor listener is gone and screen broadcasts are no longer stored, so
        // both registrations end with the service.
        ctl.destroy();
        assertTrue(shadowOf(sm).getListeners().isEmpty());
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(3, screen().size());
    }

    @Test
    public void formaServiceNotificationSpeaksArabic() {
        // Storing language "ar" and goal 10000 in the widget prefs switches the wording and the
        // goal; build() is called directly, without starting the service.
        FormaWidget.prefs(app).edit().putString("lang", "ar").putLong("goal", 10000).apply();
        Notification n = FormaService.build(app, 12345);
        assertEquals("12,345 خطوة", title(n));
        assertEquals("8.9 كم · الهدف 10,000", body(n));
    }

    @Test
    public void widgetFillsOnUpdateAddsWaterAndOpensTheApp() throws Exception {
        ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(app));
        // The widget is created first, so its id can be put in the update broadcast.
        int id = wm.createWidget(FormaWidget.class, R.layout.widget_forma);
        // Water is not set, so it reads 0; kcal is shown against a kcal goal of 2,000 because none
        // is stored.
        FormaWidget.prefs(app).edit().putLong("goal", 6000).putInt("kcal", 420).putInt("cups", 10).apply();
        // An explicit component and an id array, the way the system sends APPWIDGET_UPDATE to a
        // provider.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app, FormaWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        View v = wm.getViewFor(id);
        assertEquals("steps of 6,000", text(v, R.id.w_steps_l));
        assertEquals("420 / 2,000", text(v, R.id.w_kcal));
        assertEquals("0 / 10", text(v, R.id.w_water));
        assertEquals("cups of water", text(v, R.id.w_water_l));

        // The click fires the button's PendingIntent, and idling the looper lets the broadcast
        // run: water goes from 0 to 1 and notification 40002 confirms the cup.
        v.findViewById(R.id.w_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 / 10", text(wm.getViewFor(id), R.id.w_water));
        assertEquals(app.getString(R.string.forma_water_logged, 1), title(shadowOf(nm).getNotification(40002)));

        wm.getViewFor(id).findViewById(R.id.w_root).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // Once the stored day is a past date, a later prefs() call is expected to read water and
        // kcal as 0.
        FormaWidget.prefs(app).edit().putString("day", "2000-01-01").apply();
        assertEquals(0, FormaWidget.prefs(app).getInt("water", -1));
        assertEquals(0, FormaWidget.prefs(app).getInt("kcal", -1));
    }

    private ShadowAlarmManager.ScheduledAlarm alarmFor(int id) {
        // Finds the alarm whose saved intent carries the given "id" extra; the first match wins,
        // and the method returns null when nothing matches.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getIntExtra("id", -1) == id) return a;
        }
        return null;
    }

    @Test
    public void reminderFiresWithItsActionsAndArmsTheNextDay() throws Exception {
        // Seconds and milliseconds are zeroed, so a reminder at this hour and minute is due now
        // and the next one is exactly a day later.
        Calendar due = Calendar.getInstance();
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        // Four actions are given, but only three are expected on the notification, and the fourth
        // is left off.
        Reminders.setAll(app, new JSONArray("[{id:3,h:" + due.get(Calendar.HOUR_OF_DAY) + ",m:" + due.get(Calendar.MINUTE)
                + ",type:'water',extra:'e',title:'Drink',body:'A cup now',"
                + "actions:[{id:'drank',title:'Done'},{id:'later',title:'Later'},{id:'go',title:'Open',open:true},"
                + "{id:'x',title:'Fourth'}]}]"));
        // the alarm due this minute goes off: it is gone until FIRE arms the next day's
        PendingIntent alarm = alarmFor(3).operation;
        // Cancelling and then sending imitates an alarm going off and leaving the schedule, so the
        // alarm found afterwards can only be one armed by FIRE.
        app.getSystemService(AlarmManager.class).cancel(alarm);
        alarm.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification n = shadowOf(nm).getNotification(3);
        assertEquals("Drink", title(n));
        assertEquals("A cup now", body(n));
        assertEquals(3, n.actions.length);
        // The action with open:true launches MainActivity carrying the notification id and the
        // action id as extras.
        Intent open = shadowOf(n.actions[2].actionIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(3, open.getIntExtra("forma_nid", 0));
        assertEquals("go", open.getStringExtra("forma_action"));
        due.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(due.getTimeInMillis(), alarmFor(3).triggerAtTime);

        // Once the list is empty, FIRE for id 3 posts nothing, so a reminder fires only while it
        // is still in the stored list.
        nm.cancelAll();
        Reminders.setAll(app, new JSONArray());
        broadcast(new Intent(app, Reminders.class).setAction(Reminders.FIRE).putExtra("id", 3));
        assertNull(shadowOf(nm).getNotification(3));
    }

    @Test
    public void reminderActionsSnoozeLogWaterOrQueue() throws Exception {
        String json = new JSONObject().put("id", 6).put("title", "Walk").toString();
        long now = System.currentTimeMillis();
        // "later" is expected to arm a snooze one hour ahead (within 1 s) that carries the same
        // json back, and to replace the notification with the "later" text.
        broadcast(new Intent(app, Reminders.class).setAction(Reminders.ACT)
                .putExtra("nid", 6).putExtra("act", "later").putExtra("json", json));
        ShadowAlarmManager.ScheduledAlarm snooze = alarms.getScheduledAlarms().get(0);
        assertEquals(now + 3_600_000L, snooze.triggerAtTime, 1000);
        assertEquals(json, shadowOf(snooze.operation).getSavedIntent().getStringExtra("json"));
        assertEquals(app.getString(R.string.forma_later), title(shadowOf(nm).getNotification(6)));

        // "drank" adds one cup to the water count in the widget prefs and confirms it on the same
        // notification.
        broadcast(new Intent(app, Reminders.class).setAction(Reminders.ACT).putExtra("nid", 6).putExtra("act", "drank"));
        assertEquals(1, FormaWidget.prefs(app).getInt("water", 0));
        assertEquals(app.getString(R.string.forma_water_logged, 1), title(shadowOf(nm).getNotification(6)));

        // "log" removes the notification and queues the action; take() returns two entries with
        // "log" last, so an earlier action in this test was queued too.
        broadcast(new Intent(app, Reminders.class).setAction(Reminders.ACT).putExtra("nid", 6).putExtra("act", "log"));
        assertNull(shadowOf(nm).getNotification(6));
        JSONArray queued = Actions.take(app);
        assertEquals(2, queued.length());
        assertEquals("log", queued.getJSONObject(1).getString("type"));
    }

    @Test
    public void bootReArmsAlarmsAndWithConsentRestartsTracking() throws Exception {
        stepSensor();
        // The reminder list is written straight to prefs, where boot reads it from.
        Reminders.prefs(app).edit().putString("list", "[{id:1,h:6,m:0},{id:2,h:22,m:0}]").apply();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // One alarm per stored reminder, with no service started while consent is missing.
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertFalse(started(FormaService.class));
        // FLAG_NO_CREATE only returns an existing PendingIntent, so a non-null result shows that
        // boot registered one for SleepStore under request code 0.
        assertNotNull(PendingIntent.getBroadcast(app, 0, new Intent(app, SleepStore.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));

        consent();
        // With consent given, a package update starts live tracking and leaves exactly one pending
        // job.
        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertTrue(started(FormaService.class));
        assertEquals(1, pendingJobs());
    }

    @Test
    public void sleepStoreStoresDetectorEventsDedupedAndPruned() {
        // Two segments start at now − 8 h and one lies six days back; only the segment ending at
        // now − h is expected to remain.
        long now = System.currentTimeMillis(), h = 3_600_000L;
        Intent in = new Intent(app, SleepStore.class);
        SafeParcelableSerializer.serializeIterableToIntentExtra(List.of(
                new SleepSegmentEvent(now - 8 * h, now - h, SleepSegmentEvent.STATUS_SUCCESSFUL, 0, 0),
                new SleepSegmentEvent(now - 8 * h, now - 2 * h, SleepSegmentEvent.STATUS_SUCCESSFUL, 0, 0),
                new SleepSegmentEvent(now - 6 * 24 * h, now - 6 * 24 * h + h, SleepSegmentEvent.STATUS_SUCCESSFUL, 0, 0)),
                in, "com.google.android.location.internal.EXTRA_SLEEP_SEGMENT_RESULT");
        // The classify event's time is given in whole seconds, as an int, which is what the
        // constructor takes.
        SafeParcelableSerializer.serializeIterableToIntentExtra(List.of(
                new SleepClassifyEvent((int) ((now - h) / 1000), 90, 2, 3, 0, 0, 0, false, 0)),
                in, "com.google.android.location.internal.EXTRA_SLEEP_CLASSIFY_RESULT");
        // Delivering the same intent twice still leaves one row of each kind, so rows are
        // deduplicated across deliveries.
        new SleepStore().onReceive(app, in);
        new SleepStore().onReceive(app, in);
        List<long[]> seg = SleepStore.read(app, "seg");
        assertEquals(1, seg.size());
        assertEquals(now - 8 * h, seg.get(0)[0]);
        assertEquals(now - h, seg.get(0)[1]);
        List<long[]> cls = SleepStore.read(app, "cls");
        assertEquals(1, cls.size());
        assertEquals(90, cls.get(0)[1]);
        assertEquals(3, cls.get(0)[3]);
    }

    @Test
    public void chargeJobRecordsASampleAndIsScheduledOnChargeOnly() {
        // onStartJob is called with null parameters, and one charge sample is recorded.
        Robolectric.buildService(ChargeJob.class).create().get().onStartJob(null);
        assertEquals(1, ChargeJob.samples(app).size());
        // Scheduling twice leaves one job that needs charging, is persisted and repeats
        // periodically.
        ChargeJob.schedule(app);
        ChargeJob.schedule(app);
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertTrue(jobs.get(0).isRequireCharging());
        assertTrue(jobs.get(0).isPersisted());
        assertTrue(jobs.get(0).isPeriodic());
    }

    @Test
    public void stepJobReadsTheSensorAndSavesTheSample() throws Exception {
        Sensor sensor = stepSensor();
        StepStore.schedule(app);
        assertEquals(1, pendingJobs());
        // true means the job carries on in the background, so the test waits up to 2 s for a
        // sensor listener and then up to 2 s for the sample.
        assertTrue(Robolectric.buildService(StepStore.class).create().get().onStartJob(null));
        SensorManager sm = app.getSystemService(SensorManager.class);
        for (int i = 0; i < 100 && shadowOf(sm).getListeners().isEmpty(); i++) Thread.sleep(20);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{4321}).build());
        for (int i = 0; i < 100 && StepStore.samples(app).isEmpty(); i++) Thread.sleep(20);
        assertEquals(4321, StepStore.samples(app).get(0)[1]);
    }

    @Test
    public void dayTotalsHandleACounterResetAndDropImplausibleGaps() {
        // The counter goes 12000→12400 (+400), then drops to 500, which is a reset counted as 500
        // new steps. It then jumps 89 500 in a minute, which is dropped, and finally rises
        // 90000→90100 (+100), for a total of 1,000.
        long t = System.currentTimeMillis() - 3_600_000L;
        StepStore.saveSample(app, t, 12000);
        StepStore.saveSample(app, t + 60_000, 12400);
        StepStore.saveSample(app, t + 120_000, 500);
        StepStore.saveSample(app, t + 180_000, 90000);
        StepStore.saveSample(app, t + 240_000, 90100);
        assertEquals(Long.valueOf(400 + 500 + 100), StepStore.days(app).get(FormaWidget.today()));
    }
}
