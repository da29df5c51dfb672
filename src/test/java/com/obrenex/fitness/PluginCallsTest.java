/*
 * Calls each plug-in method by name with JSON arguments and checks both the answer and what the
 * call leaves behind. That covers started services, pending jobs, alarms, notifications, stored
 * prefs, widget views and started activities. Calls that answer at once go through Web.call, which
 * returns the answer object. Calls that answer later, such as the permission prompt and the step
 * read, go through the activity's call with a callback that collects the answers. Each test starts
 * with the fresh application Robolectric gives it, so there is no consent, no sensor and no job
 * until a helper adds them. The static helpers are shared with NativePartsTest.
 */
package com.obrenex.fitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;


import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSensor;

/** Jobs 1-12: the plug-in's calls, made by name through the bridge as the web layer makes them. */
@RunWith(RobolectricTestRunner.class)
public class PluginCallsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Grants ACTIVITY_RECOGNITION on the shadow application; this is the consent that the status,
     * steps and service checks depend on.
     */
    static void consent() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
    }

    /**
     * Without this step counter in the sensor manager shadow, steps answers available false.
     */
    static Sensor stepSensor() {
        Sensor s = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class)).addSensor(s);
        return s;
    }

    /**
     * Consumes queued started-service intents until one matches. The intents it reads are used up,
     * so a later call only sees services started after that point.
     */
    static boolean started(Class<?> service) {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (i.getComponent().getClassName().equals(service.getName())) return true;
        }
        return false;
    }

    /**
     * Counts every pending job, whatever its id.
     */
    static int pendingJobs() {
        return RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs().size();
    }

    @Test
    public void statusAnswersGrantedAskedCharging() throws Exception {
        // On a fresh application nothing is granted or asked, the battery is not charging, and no
        // service has been started.
        JSObject r = new Web().call("status", "{}");
        assertFalse(r.getBoolean("granted"));
        assertFalse(r.getBoolean("asked"));
        assertFalse(r.getBoolean("charging"));
        assertFalse(started(FormaService.class));
    }

    @Test
    public void statusWhileChargingRecordsASampleAndSchedulesChargeJobOnce() throws Exception {
        // With the BatteryManager shadow reporting charging, two status calls still leave just one
        // job, id 4711, which requires charging, and one charge sample that events returns.
        shadowOf(app.getSystemService(BatteryManager.class)).setIsCharging(true);
        Web web = new Web();
        assertTrue(web.call("status", "{}").getBoolean("charging"));
        web.call("status", "{}");
        assertEquals(1, pendingJobs());
        assertTrue(app.getSystemService(JobScheduler.class).getPendingJob(4711).isRequireCharging());
        assertEquals(1, web.call("events", "{}").getJSONArray("charging").length());
    }

    @Test
    public void statusWithConsentStartsTheServiceAndTellsThatConsentWasAsked() throws Exception {
        consent();
        Web web = new Web();
        // Calling requestPermission marks consent as asked; since consent is already granted,
        // status then starts the service.
        web.call("requestPermission", "{}");
        JSObject r = web.call("status", "{}");
        assertTrue(r.getBoolean("granted"));
        assertTrue(r.getBoolean("asked"));
        assertTrue(started(FormaService.class));
    }

    /** requestPermission through the bridge, answered by the person with Allow or Deny. */
    private static JSObject askPermission(boolean allow) {
        stepSensor();
        Web web = new Web();
        List<JSObject> answers = new ArrayList<>();
        web.activity.call("Sleep", "requestPermission", "{}", (ret, err) -> answers.add(ret));
        // The call must have asked the activity for ACTIVITY_RECOGNITION, and must not answer
        // until the result comes back.
        ShadowActivity.PermissionsRequest req = shadowOf(web.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACTIVITY_RECOGNITION, req.requestedPermissions[0]);
        assertTrue(answers.isEmpty());
        // Granting before the result is delivered keeps the shadow's permission state in line with
        // an Allow answer.
        if (allow) consent();
        web.activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Throws if the result did not produce an answer.
        return answers.get(0);
    }

    @Test
    public void requestPermissionGrantedStartsServiceAndStepJob() throws Exception {
        assertTrue(askPermission(true).getBoolean("granted"));
        assertTrue(started(FormaService.class));
        // 4712 is the step job's id, next to the charge job's 4711.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(4712));
    }

    @Test
    public void requestPermissionDeniedStartsNothing() throws Exception {
        assertFalse(askPermission(false).getBoolean("granted"));
        assertFalse(started(FormaService.class));
        assertEquals(0, pendingJobs());
    }

    @Test
    public void stepsReadsTheCounterAndAnswersDayTotals() throws Exception {
        consent();
        Sensor sensor = stepSensor();
        // A baseline of 1000 from ten minutes ago, so the reading of 1500 gives 500 steps for
        // today and a second stored sample.
        StepStore.saveSample(app, System.currentTimeMillis() - 600_000, 1000);
        Web web = new Web();
        List<Object> answers = new ArrayList<>();
        // steps waits for a sensor reading before it answers, so the test polls for the listener
        // and then for the answer, up to 2 s each.
        web.activity.call("Sleep", "steps", "{}", (ret, err) -> answers.add(ret));
        SensorManager sm = app.getSystemService(SensorManager.class);
        for (int i = 0; i < 100 && shadowOf(sm).getListeners().isEmpty(); i++) Thread.sleep(20);
        shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensor, new float[]{1500}).build());
        for (int i = 0; i < 100 && answers.isEmpty(); i++) Thread.sleep(20);
        JSObject r = (JSObject) answers.get(0);
        assertTrue(r.getBoolean("available"));
        assertEquals(500, r.getJSONObject("days").getLong(FormaWidget.today()));
        assertEquals(2, StepStore.samples(app).size());
    }

    @Test
    public void stepsWithoutSensorOrConsentAnswersEmptyDays() throws Exception {
        // With no sensor, steps answers unavailable with empty days; with a sensor but no consent,
        // it answers available but not granted.
        JSObject r = new Web().call("steps", "{}");
        assertFalse(r.getBoolean("available"));
        assertEquals(0, r.getJSONObject("days").length());
        stepSensor();
        r = new Web().call("steps", "{}");
        assertTrue(r.getBoolean("available"));
        assertFalse(r.getBoolean("granted"));
    }

    @Test
    public void startLiveRunsOnlyWithConsent() throws Exception {
        // Without consent startLive answers running false and starts nothing.
        assertFalse(new Web().call("startLive", "{}").getBoolean("running"));
        assertFalse(started(FormaService.class));
        consent();
        assertTrue(new Web().call("startLive", "{}").getBoolean("running"));
        assertTrue(started(FormaService.class));
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private static int reminderId(ShadowAlarmManager.ScheduledAlarm a) {
        return shadowOf(a.operation).getSavedIntent().getIntExtra("id", -1);
    }

    @Test
    public void setRemindersReplacesTheWholeSchedule() throws Exception {
        Web web = new Web();
        // wd uses Calendar numbering, so 2 arms a weekly alarm on a Monday, while a reminder
        // without wd repeats daily.
        web.call("setReminders", "{list:[{id:1,h:7,m:30,type:'water'},{id:2,h:21,m:0,wd:2,type:'sleep'}]}");
        assertEquals(2, alarms().size());
        long now = System.currentTimeMillis();
        // Every alarm lies in the future: the daily one within 24 h, the weekly one within 7 days.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms()) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(a.triggerAtTime);
            assertTrue(a.triggerAtTime > now);
            if (reminderId(a) == 1) {
                assertEquals(7, c.get(Calendar.HOUR_OF_DAY));
                assertEquals(30, c.get(Calendar.MINUTE));
                assertTrue(a.triggerAtTime - now <= 86_400_000L);
            } else {
                assertEquals(Calendar.MONDAY, c.get(Calendar.DAY_OF_WEEK));
                assertEquals(21, c.get(Calendar.HOUR_OF_DAY));
                assertTrue(a.triggerAtTime - now <= 7 * 86_400_000L);
            }
        }
        // Each call replaces the whole schedule: id 1 is removed here, and an empty argument
        // object clears every alarm.
        web.call("setReminders", "{list:[{id:2,h:21,m:0,wd:2}]}");
        assertEquals(1, alarms().size());
        assertEquals(2, reminderId(alarms().get(0)));
        web.call("setReminders", "{}");
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void takeActionsHandsQueuedActionsOverOnce() throws Exception {
        // A "log" action received by Reminders is queued with its extra, and takeActions hands it
        // over once and then answers an empty list.
        new Reminders().onReceive(app, new Intent(app, Reminders.class).setAction(Reminders.ACT)
                .putExtra("nid", 5).putExtra("act", "log").putExtra("extra", "run"));
        Web web = new Web();
        JSONArray a = web.call("takeActions", "{}").getJSONArray("actions");
        assertEquals(1, a.length());
        assertEquals("log", a.getJSONObject(0).getString("type"));
        assertEquals("run", a.getJSONObject(0).getString("extra"));
        assertEquals(0, web.call("takeActions", "{}").getJSONArray("actions").length());
    }

    @Test
    public void getLaunchAnswersTheTapOnceAndLaunchReachesListenersWhileRunning() throws Exception {
        // The launch intent's forma_* extras are expected back as the action, type, extra and nid
        // fields of getLaunch.
        Intent tap = new Intent(app, MainActivity.class).putExtra("forma_action", "tap")
                .putExtra("forma_type", "water").putExtra("forma_extra", "x").putExtra("forma_nid", 3);
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class, tap).setup();
        List<Object> answers = new ArrayList<>();
        ctl.get().call("Sleep", "getLaunch", "{}", (ret, err) -> answers.add(ret));
        ctl.get().call("Sleep", "getLaunch", "{}", (ret, err) -> answers.add(ret));
        JSObject first = (JSObject) answers.get(0);
        assertEquals("tap", first.getString("action"));
        assertEquals("water", first.getString("type"));
        assertEquals("x", first.getString("extra"));
        assertEquals(3, first.getInt("nid"));
        // The second getLaunch has no action, so the tap is answered only once.
        assertFalse(((JSObject) answers.get(1)).has("action"));

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Reminders.confirm is called for id 4 before the launch, and afterwards no notification
        // with id 4 remains.
        Reminders.confirm(app, 4, "shown");
        List<Object> events = new ArrayList<>();
        ctl.get().call("Sleep", "addListener", "{eventName:'launch'}", (ret, err) -> events.add(ret));
        // A new intent for the running activity reaches the "launch" listener instead of waiting
        // for getLaunch.
        ctl.newIntent(new Intent(app, MainActivity.class).putExtra("forma_action", "done")
                .putExtra("forma_nid", 4));
        assertEquals("done", ((JSObject) events.get(0)).getString("action"));
        assertNull(shadowOf(nm).getNotification(4));
    }

    @Test
    public void setWidgetStoresValuesAndABoundWidgetShowsThem() throws Exception {
        ShadowAppWidgetManager wm = shadowOf(android.appwidget.AppWidgetManager.getInstance(app));
        int id = wm.createWidget(FormaWidget.class, R.layout.widget_forma);
        Web web = new Web();
        // Every value is stored and the bound widget refreshes at once, with the step label now in
        // Arabic.
        web.call("setWidget", "{goal:9000,kcal:300,kcalGoal:1800,water:2,cups:6,stride:0.8,lang:'ar',device:'d1',ver:'2.1.4'}");
        assertEquals("d1", FormaWidget.prefs(app).getString("device", ""));
        assertEquals(0.8f, FormaWidget.prefs(app).getFloat("stride", 0), 0.001);
        View v = wm.getViewFor(id);
        assertEquals("خطوة من 9,000", text(v, R.id.w_steps_l));
        assertEquals("300 / 1,800", text(v, R.id.w_kcal));
        assertEquals("2 / 6", text(v, R.id.w_water));
        // An empty call keeps the stored device id, while the label goes back to English with the
        // default goal of 8,000.
        web.call("setWidget", "{}");
        assertEquals("d1", FormaWidget.prefs(app).getString("device", ""));
        assertEquals("steps of 8,000", text(wm.getViewFor(id), R.id.w_steps_l));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void seenMsgsStoresTheIdsAsInboxReadsThem() throws Exception {
        // The ids are stored as strings in the "done" set of the inbox prefs.
        new Web().call("seenMsgs", "{ids:[7,12]}");
        assertTrue(Inbox.prefs(app).getStringSet("done", null).containsAll(List.of("7", "12")));
    }

    @Test
    public void screenEventsAnswersOnlyTheWindow() throws Exception {
        // A window from 2000 to 3000 returns the events at 2000 and 3000, so both ends are
        // included.
        FormaService.saveScreen(app, 1000, 15);
        FormaService.saveScreen(app, 2000, 16);
        FormaService.saveScreen(app, 3000, 18);
        JSONArray e = new Web().call("screenEvents", "{from:2000,to:3000}").getJSONArray("events");
        assertEquals(2, e.length());
        assertEquals(2000, e.getJSONArray(0).getLong(0));
        assertEquals(18, e.getJSONArray(1).getLong(1));
    }

    @Test
    public void openAppSettingsOpensThisAppsDetails() throws Exception {
        // Opens the system details page for this package, addressed by a "package:" URI.
        new Web().call("openAppSettings", "{}");
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:com.obrenex.fitness", i.getDataString());
    }

    @Test
    public void eventsAnswersSegmentsClassifyRowsAndChargeSamplesInTheWindow() throws Exception {
        long now = System.currentTimeMillis(), h = 3_600_000L;
        // The segments run from −30 h to −23 h and from −40 h to −30 h; the classify rows sit at
        // −25 h and −1 h.
        SleepStore.append(app, "seg", List.of(new long[]{now - 30 * h, now - 23 * h, 0},
                new long[]{now - 40 * h, now - 30 * h, 0}), 0);
        SleepStore.append(app, "cls", List.of(new long[]{now - 25 * h, 80, 1, 2},
                new long[]{now - h, 90, 1, 2}), 0);
        ChargeJob.record(app);
        // Without bounds, only the segment ending 23 h ago, the classify row at −1 h and the
        // charge sample just taken come back.
        JSObject r = new Web().call("events", "{}");
        assertEquals(now - 30 * h, r.getJSONArray("segments").getJSONArray(0).getLong(0));
        assertEquals(1, r.getJSONArray("segments").length());
        assertEquals(1, r.getJSONArray("classify").length());
        assertEquals(now - h, r.getJSONArray("classify").getJSONArray(0).getLong(0));
        assertEquals(1, r.getJSONArray("charging").length());
        // With a window from −50 h to −24 h, both segments and the −25 h classify row come back,
        // but not the charge sample taken now.
        r = new Web().call("events", "{from:" + (now - 50 * h) + ",to:" + (now - 24 * h) + "}");
        assertEquals(2, r.getJSONArray("segments").length());
        assertEquals(1, r.getJSONArray("classify").length());
        assertEquals(0, r.getJSONArray("charging").length());
    }
}
