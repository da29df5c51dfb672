package com.obrenex.fitness;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start (README): MainActivity launched from its launcher intent under Robolectric, the
 * Android host. This example takes the web layer's place: it calls a few plug-in methods by name and
 * prints what comes back. The plain test command skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent starts MainActivity as a tap on the app icon would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Pairs of method name and data as JSON text. The loop steps by two, so the array must
        // keep an even length. org.json accepts the unquoted keys and single quotes.
        String[] calls = {
            "status", "{}",
            "requestPermission", "{}",
            "setWidget", "{goal:8000,kcal:350,water:3,cups:8,lang:'en',device:'demo-device',ver:'2.1.4'}",
            "setReminders", "{list:[{id:1,h:9,m:0,type:'water',title:'Water',body:'Time for a cup'}]}",
            "startLive", "{}",
            "events", "{}",
        };
        for (int i = 0; i < calls.length; i += 2) {
            String method = calls[i];
            activity.call("Sleep", method, calls[i + 1], (ret, err) ->
                    System.out.println("Sleep." + method + " -> " + (err != null ? "error: " + err : ret)));
            // Robolectric shows no permission dialog, so the grant and its result are fed in by
            // hand. The pending call is answered only then.
            if (method.equals("requestPermission")) {
                // the person taps Allow
                shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
                // The request code is taken from the last request so that the activity passes the
                // result on to the waiting plug-in.
                activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                        new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, new int[]{PackageManager.PERMISSION_GRANTED});
            }
        }
        // FormaService, started by startLive, is running: an unlock checks the inbox.
        Robolectric.buildService(FormaService.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // Running the main looper delivers the unlock broadcast to its receivers.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Waits for two notifications, at most 100 × 50 ms = 5 s. With fewer, it prints what there
        // is and does not fail.
        for (int i = 0; i < 100 && shadowOf(nm).size() < 2; i++) Thread.sleep(50);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
