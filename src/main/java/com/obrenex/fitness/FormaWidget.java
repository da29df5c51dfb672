/*
 * Renders the home-screen widget from the widget preferences file, which also holds the goals,
 * language and counters read by the service and the inbox. prefs performs the daily reset lazily:
 * the first read on a new day zeroes water and kcal before returning. refresh and onUpdate build
 * the same views for every placed widget, and addWater bumps the cup count and then redraws with
 * today's stored steps.
 */
package com.obrenex.fitness;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Steps, calories and water at a glance. Goals and language come
 *  from SharedPreferences; water and calories reset each day. */
public class FormaWidget extends AppWidgetProvider {

  static final String PREFS = "forma_widget";

  static String today() {
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
  }

  static SharedPreferences prefs(Context c) {
    SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    if (!today().equals(p.getString("day", "")))
      p.edit().putString("day", today()).putInt("water", 0).putInt("kcal", 0).apply();
    return p;
  }

  /**
   * Synchronized so two quick calls each see the other's write: from 3 cups they give 4 and then
   * 5, not 4 twice.
   */
  static synchronized int addWater(Context c) {
    SharedPreferences p = prefs(c);
    int v = p.getInt("water", 0) + 1;
    p.edit().putInt("water", v).apply();
    refresh(c, FormaService.todaySteps(c));
    return v;
  }

  static void refresh(Context c, long steps) {
    AppWidgetManager m = AppWidgetManager.getInstance(c);
    int[] ids = m.getAppWidgetIds(new ComponentName(c, FormaWidget.class));
    // With no widgets placed, ids is empty and no views are built.
    for (int id : ids) m.updateAppWidget(id, views(c, steps));
  }

  static RemoteViews views(Context c, long steps) {
    SharedPreferences p = prefs(c);
    boolean ar = "ar".equals(p.getString("lang", "en"));
    NumberFormat nf = NumberFormat.getIntegerInstance(Locale.US);
    long goal = p.getLong("goal", 8000);
    RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_forma);
    v.setTextViewText(R.id.w_steps, nf.format(steps));
    v.setTextViewText(R.id.w_steps_l,
      (ar ? "خطوة من " : "steps of ") + nf.format(goal));
    // Same capping as the notification: the max is the goal floored at 1, and the bar fills at the
    // goal.
    v.setProgressBar(R.id.w_bar, (int) Math.max(goal, 1), (int) Math.min(steps, goal), false);
    v.setTextViewText(R.id.w_kcal,
      nf.format(p.getInt("kcal", 0)) + " / " + nf.format(p.getInt("kcalGoal", 2000)));
    v.setTextViewText(R.id.w_kcal_l, ar ? "سعر" : "kcal");
    v.setTextViewText(R.id.w_water, p.getInt("water", 0) + " / " + p.getInt("cups", 8));
    v.setTextViewText(R.id.w_water_l, ar ? "كوباية مياه" : "cups of water");
    Intent open = new Intent(c, MainActivity.class)
      .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    v.setOnClickPendingIntent(R.id.w_root, PendingIntent.getActivity(c, 40001, open,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    // The add button broadcasts to Reminders with act set to drank and nid 40002, rather than
    // calling addWater directly.
    Intent act = new Intent(c, Reminders.class).setAction(Reminders.ACT)
      .putExtra("act", "drank").putExtra("nid", 40002);
    v.setOnClickPendingIntent(R.id.w_add, PendingIntent.getBroadcast(c, 40002, act,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    return v;
  }

  @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
    long steps = FormaService.todaySteps(c);
    for (int id : ids) m.updateAppWidget(id, views(c, steps));
  }
}
