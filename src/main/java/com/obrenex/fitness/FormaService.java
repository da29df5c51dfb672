/*
 * Runs as a foreground service that turns step-counter readings into a live notification and
 * widget update, while a runtime receiver logs screen events and charger connects. onCreate posts
 * the notification first, then registers the sensor listener, the receiver and the first inbox
 * poll, and onDestroy undoes all three. Readings are throttled twice: a sample goes to StepStore
 * at most once a minute, and the notification and widget are redrawn at most every 20 seconds.
 * Screen events live in their own preferences file as time:type records joined by semicolons,
 * pruned to four days on each write.
 */
package com.obrenex.fitness;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The live counter. A foreground service that listens to the step
 *  counter sensor, keeps an ongoing notification with today's steps
 *  and goal progress, refreshes the widget, records screen events
 *  and periodically checks the inbox. */
public class FormaService extends Service implements SensorEventListener {

  static final String CH_LIVE = "forma_live";
  static final int NID = 1001;
  private static final long KEEP = 4 * 24 * 60 * 60 * 1000L;

  /**
   * lastCount starts at -1 so the first reading always counts as a change, and lastSave and
   * lastNotify start at 0 so that first change both saves and redraws.
   */
  private long lastSave = 0, lastCount = -1, lastNotify = 0;
  private final Handler tick = new Handler(Looper.getMainLooper());
  private final Runnable inbox = new Runnable() {
    @Override public void run() {
      Inbox.check(FormaService.this, false); // gated to once/2min inside
      // Re-posts itself every 15 minutes until onDestroy removes it.
      tick.postDelayed(this, 15 * 60 * 1000L);
    }
  };

  /** Stores screen on/off and unlock events as small rotating records;
   *  a charger connect is handed to ChargeJob. */
  private final BroadcastReceiver screen = new BroadcastReceiver() {
    @Override public void onReceive(Context c, Intent in) {
      String a = in.getAction();
      // Screen on/off and unlock are stored as UsageEvents' codes 15, 16 and 18; 0 means the intent
      // is not a screen event, as for a charger connect.
      int type = Intent.ACTION_SCREEN_ON.equals(a) ? UsageEvents.Event.SCREEN_INTERACTIVE
        : Intent.ACTION_SCREEN_OFF.equals(a) ? UsageEvents.Event.SCREEN_NON_INTERACTIVE
        : Intent.ACTION_USER_PRESENT.equals(a) ? UsageEvents.Event.KEYGUARD_HIDDEN : 0;
      if (Intent.ACTION_POWER_CONNECTED.equals(a)) ChargeJob.record(c);
      if (type > 0) saveScreen(c, System.currentTimeMillis(), type);
      if (type == UsageEvents.Event.KEYGUARD_HIDDEN) Inbox.check(c, false); // an unlock = one check
    }
  };

  /**
   * Any failure to start is swallowed, so the caller gets no sign that the service is not running.
   */
  public static void start(Context c) {
    try { ContextCompat.startForegroundService(c, new Intent(c, FormaService.class)); }
    catch (Exception ignored) {}
  }

  @Override public void onCreate() {
    super.onCreate();
    NotificationManager nm = getSystemService(NotificationManager.class);
    if (nm != null) {
      NotificationChannel ch = new NotificationChannel(
        CH_LIVE, "Step counter", NotificationManager.IMPORTANCE_LOW);
      ch.setShowBadge(false);
      nm.createNotificationChannel(ch);
    }
    // The notification is built from the stored daily total before the sensor has reported,
    // because startForeground has to follow startForegroundService promptly.
    Notification n = build(this, todaySteps(this));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
      startForeground(NID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH);
    else startForeground(NID, n);

    SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
    Sensor s = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
    if (s != null) sm.registerListener(this, s, SensorManager.SENSOR_DELAY_NORMAL,
      30 * 1000000); // batched: up to 30 s report latency

    IntentFilter f = new IntentFilter();
    f.addAction(Intent.ACTION_SCREEN_ON);
    f.addAction(Intent.ACTION_SCREEN_OFF);
    f.addAction(Intent.ACTION_USER_PRESENT);
    f.addAction(Intent.ACTION_POWER_CONNECTED);
    // Screen on and off broadcasts reach only receivers registered at runtime, so events are
    // logged only while this service is alive.
    registerReceiver(screen, f);

    tick.postDelayed(inbox, 20_000); // first inbox check shortly after start
  }

  /**
   * START_STICKY asks the system to recreate the service after it is killed; the intent is ignored
   * because all setup happens in onCreate.
   */
  @Override public int onStartCommand(Intent i, int flags, int id) { return START_STICKY; }
  @Override public IBinder onBind(Intent i) { return null; }

  @Override public void onDestroy() {
    tick.removeCallbacks(inbox);
    // Guarded because unregistering a receiver that is not registered throws.
    try { unregisterReceiver(screen); } catch (Exception ignored) {}
    SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
    if (sm != null) sm.unregisterListener(this);
    super.onDestroy();
  }

  @Override public void onSensorChanged(SensorEvent e) {
    // The step counter reports a running total since boot in values[0], not a per-event delta.
    long c = (long) e.values[0], now = System.currentTimeMillis();
    // A repeated total returns before either throttle timestamp moves.
    if (c == lastCount) return;
    lastCount = c;
    if (now - lastSave > 60_000) { StepStore.saveSample(this, now, c); lastSave = now; }
    if (now - lastNotify > 20_000) { // live, without flooding the notification
      lastNotify = now;
      // Today's stored total plus StepStore.sinceLast for the current reading; the same figure
      // feeds both the notification and the widget.
      long total = todaySteps(this) + StepStore.sinceLast(this, c);
      NotificationManager nm = getSystemService(NotificationManager.class);
      if (nm != null) nm.notify(NID, build(this, total));
      FormaWidget.refresh(this, total);
    }
  }

  @Override public void onAccuracyChanged(Sensor s, int a) {}

  static long todaySteps(Context c) {
    // Looks up today's yyyy-MM-dd key with US digits in StepStore.days; a day with no entry reads
    // as 0.
    String d = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    Long v = StepStore.days(c).get(d);
    return v == null ? 0 : v;
  }

  static Notification build(Context c, long steps) {
    SharedPreferences p = c.getSharedPreferences(FormaWidget.PREFS, MODE_PRIVATE);
    // Distance uses the stored stride in metres, default 0.72, so 10,000 steps give 7.2 km.
    double km = steps * p.getFloat("stride", 0.72f) / 1000.0;
    long goal = p.getLong("goal", 8000);
    boolean ar = "ar".equals(p.getString("lang", "en"));
    String n = NumberFormat.getIntegerInstance(Locale.US).format(steps);
    String title = ar ? n + " خطوة" : n + " steps";
    String text = String.format(Locale.US,
      ar ? "%.1f كم · الهدف %,d" : "%.1f km · goal %,d", km, goal);
    Intent open = new Intent(c, MainActivity.class)
      .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Request code 7 with FLAG_UPDATE_CURRENT reuses one PendingIntent across every redraw.
    PendingIntent pi = PendingIntent.getActivity(c, 7, open,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // The progress maximum is the goal, floored at 1 so a zero goal still gives a valid bar, and
    // steps are capped at the goal: 9,000 steps against 8,000 show a full bar.
    return new NotificationCompat.Builder(c, CH_LIVE)
      .setSmallIcon(R.drawable.ic_stat_forma)
      .setColor(0xFF8FD43A)
      .setContentTitle(title).setContentText(text)
      .setProgress((int) Math.max(goal, 1), (int) Math.min(steps, goal), false)
      .setOngoing(true).setOnlyAlertOnce(true).setShowWhen(false)
      .setSilent(true).setCategory(NotificationCompat.CATEGORY_STATUS)
      .setContentIntent(pi).build();
  }

  // ---- screen events (storage) ----
  static synchronized void saveScreen(Context c, long t, int type) {
    // Synchronized on the class, so two saves cannot both read the old string and drop one record.
    SharedPreferences sp = c.getSharedPreferences("forma_screen", MODE_PRIVATE);
    // Pruning is measured from t, the new event's time, and the whole string is rewritten on each
    // call.
    StringBuilder sb = new StringBuilder();
    for (long[] e : screenEvents(c)) // keep the last 4 days
      if (t - e[0] < KEEP) sb.append(e[0]).append(':').append(e[1]).append(';');
    sb.append(t).append(':').append(type);
    sp.edit().putString("e", sb.toString()).apply();
  }

  static List<long[]> screenEvents(Context c) {
    SharedPreferences sp = c.getSharedPreferences("forma_screen", MODE_PRIVATE);
    List<long[]> out = new ArrayList<>();
    // An empty stored string splits into one empty piece, which fails the two-part check, so no
    // events gives an empty list.
    for (String s : sp.getString("e", "").split(";")) {
      String[] p = s.split(":");
      // A malformed or non-numeric record is skipped on its own instead of discarding the whole
      // log.
      if (p.length == 2) try {
        out.add(new long[]{Long.parseLong(p[0]), Long.parseLong(p[1])});
      } catch (NumberFormatException ignored) {}
    }
    return out;
  }

}
