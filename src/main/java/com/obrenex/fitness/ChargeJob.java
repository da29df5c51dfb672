package com.obrenex.fitness;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/** Records timestamps while the device is charging: a persisted
 *  periodic job that only runs on charge, plus direct calls when the
 *  charger is connected. Samples older than four days are dropped. */
public class ChargeJob extends JobService {

  private static final String PREFS = "forma_sleep";
  private static final int ID = 4711;
  /**
   * 4 days = 4 × 86,400,000 = 345,600,000 ms.
   */
  private static final long KEEP = 4 * 24 * 60 * 60 * 1000L;

  public static void schedule(Context c) {
    JobScheduler js = c.getSystemService(JobScheduler.class);
    // An already pending job is left alone, so repeated calls neither duplicate it nor restart its
    // period.
    if (js == null || js.getPendingJob(ID) != null) return;
    // runs only while charging, every ~15 minutes
    JobInfo ji = new JobInfo.Builder(ID, new ComponentName(c, ChargeJob.class))
      .setRequiresCharging(true)
      .setPeriodic(15 * 60 * 1000L)
      .setPersisted(true)
      .build();
    js.schedule(ji);
  }

  public static synchronized void record(Context c) {
    long now = System.currentTimeMillis();
    StringBuilder sb = new StringBuilder();
    for (long t : samples(c))
      if (now - t < KEEP && now - t > 60000) sb.append(t).append(',');
    sb.append(now);
    c.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
      .putString("chg", sb.toString()).apply();
  }

  public static List<Long> samples(Context c) {
    SharedPreferences sp = c.getSharedPreferences(PREFS, MODE_PRIVATE);
    List<Long> out = new ArrayList<>();
    // An empty stored value splits to a single "" which is skipped; malformed entries are ignored.
    for (String s : sp.getString("chg", "").split(","))
      if (!s.isEmpty()) try { out.add(Long.parseLong(s)); } catch (NumberFormatException ignored) {}
    return out;
  }

  /**
   * The work is finished synchronously, so false tells the scheduler nothing is still running.
   */
  @Override public boolean onStartJob(JobParameters p) { record(this); return false; }
  @Override public boolean onStopJob(JobParameters p) { return false; }
}
