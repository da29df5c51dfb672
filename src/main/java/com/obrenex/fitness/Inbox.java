/*
 * Fetches a JSON reply from the inbox server on a background thread and turns it into
 * notifications, one per unseen message id and one per newer version. check gates each attempt on
 * a running flag, a two-minute gap since the last attempt and a stored device id, and stamps the
 * attempt time before the thread starts, so a failed fetch still waits out the gap. Seen ids sit
 * in one string set shared with markSeen, and both sides merge with the stored set under the class
 * lock before writing.
 */
package com.obrenex.fitness;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Polls the server inbox for messages and update notices. Each
 *  message id is remembered and shown only once; a newer version is
 *  announced at most once per version. Polls at most once every two
 *  minutes unless forced. */
final class Inbox {

  private static final String PREFS = "forma_inbox";
  private static final String URL_INBOX =
      "https://updates.example/apps/forma/api/inbox.php";
  static final String CH_NEWS = "forma_news";
  private static final long MIN_GAP = 2 * 60 * 1000L;
  /**
   * Set before the worker starts and cleared in its finally block, so a fetch that throws still
   * releases it.
   */
  private static volatile boolean running = false;

  private Inbox() {}

  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /* ====== public surface ====== */

  /** Remembers the given message ids as already shown. */
  static synchronized void markSeen(Context c, JSONArray msgs) {
    Set<String> done =
        new HashSet<>(prefs(c).getStringSet("done", new HashSet<>()));
    for (int i = 0; i < msgs.length(); i++) {
      // optLong gives 0 for a non-numeric entry, so every such entry is stored as "0".
      done.add(String.valueOf(msgs.optLong(i)));
    }
    prefs(c).edit().putStringSet("done", done).apply();
  }

  /** One non-blocking check (throttled). Safe to call from anywhere.
   *  @param force skip the two-minute throttle. */
  static void check(Context c, boolean force) {
    SharedPreferences sp = prefs(c);
    long now = System.currentTimeMillis();
    // force skips only the time gap; an attempt already in flight still blocks the call.
    if (running || (!force && now - sp.getLong("at", 0) < MIN_GAP)) return;
    SharedPreferences f = FormaWidget.prefs(c);
    String device = f.getString("device", "");
    String ver = f.getString("ver", "");
    // Without a device id nothing is stamped, so the next call tries again at once.
    if (device.isEmpty()) return;
    running = true;
    sp.edit().putLong("at", now).apply();
    // The application context outlives a caller that may be a short-lived receiver or service.
    final Context app = c.getApplicationContext();
    new Thread(() -> {
      try { run(app, device, ver, "ar".equals(f.getString("lang", "en"))); }
      catch (Exception ignored) {}
      finally { running = false; }
    }).start();
  }

  /* ====== the fetch ====== */

  private static void run(Context c, String device, String ver, boolean ar)
      throws Exception {
    // The system property forma.inbox points the app at another inbox server.
    URL url = new URL(System.getProperty("forma.inbox", URL_INBOX) + "?device=" + URLEncoder.encode(device, "UTF-8")
        + "&v=" + URLEncoder.encode(ver, "UTF-8"));
    HttpURLConnection cn = (HttpURLConnection) url.openConnection();
    cn.setConnectTimeout(10000); cn.setReadTimeout(10000);
    // A non-200 status ends the attempt quietly, and the stamp set in check still holds.
    if (cn.getResponseCode() != HttpURLConnection.HTTP_OK) { cn.disconnect(); return; }
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try (InputStream in = cn.getInputStream()) {
      byte[] b = new byte[4096]; int r;
      while ((r = in.read(b)) > 0) bos.write(b, 0, r);
    }
    cn.disconnect();
    JSONObject o = new JSONObject(bos.toString("UTF-8"));
    // A reply without ok set to true is dropped before any id is recorded.
    if (!o.optBoolean("ok")) return;
    channel(c);
    SharedPreferences sp = prefs(c);
    Set<String> done =
        new HashSet<>(sp.getStringSet("done", new HashSet<>()));
    // 1) messages — one notification per id, ever.
    JSONArray msgs = o.optJSONArray("msgs");
    for (int i = 0; msgs != null && i < msgs.length(); i++) {
      JSONObject m = msgs.getJSONObject(i);
      String mid = String.valueOf(m.optLong("id"));
      if (done.contains(mid)) continue;
      done.add(mid);
      // For non-negative ids the slot is 2000 plus the id modulo 1000, so ids 5 and 1005 share
      // slot 2005 and the later replaces the earlier; the same number is the PendingIntent request
      // code.
      post(c, 2000 + (int) (m.optLong("id") % 1000),
          m.optString("title"), m.optString("body"),
          openApp(c, 2000 + (int) (m.optLong("id") % 1000)));
    }
    // 2) one line when a newer version is out — at most once per version.
    String latest = o.optString("latest", "");
    // Announces only when latest beats the installed version and differs from the last one
    // announced; toldVer is saved after the post whether or not a notification manager was found.
    if (!latest.isEmpty() && newer(latest, ver)
        && !latest.equals(sp.getString("toldVer", ""))) {
      String bodyEn = o.optString("msg", "");
      PendingIntent pi = PendingIntent.getActivity(c, 3000,
          new Intent(Intent.ACTION_VIEW,
              Uri.parse(o.optString("url", "https://updates.example/apps/forma")))
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      post(c, 3000,
          ar ? "النسخة " + latest + " متاحة" : "Forma " + latest + " is available",
          bodyEn.isEmpty() ? (ar ? "دوس عشان تحدّث" : "Tap to update") : bodyEn,
          pi);
      sp.edit().putString("toldVer", latest).apply();
    }
    // Seen ids are saved once after the loop, with the ids that markSeen stored meanwhile.
    synchronized (Inbox.class) {
      done.addAll(sp.getStringSet("done", new HashSet<>()));
      sp.edit().putStringSet("done", done).apply();
    }
  }

  /* ====== a notification ====== */

  private static PendingIntent openApp(Context c, int req) {
    Intent open = new Intent(c, MainActivity.class)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Sharing the request code with the notification id gives each slot its own PendingIntent,
    // updated in place.
    return PendingIntent.getActivity(c, req, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private static void post(Context c, int id, String title, String body, PendingIntent pi) {
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    if (nm == null) return;
    // Posting under an id already shown replaces that notification, and auto-cancel removes it on
    // tap.
    nm.notify(id, new NotificationCompat.Builder(c, CH_NEWS)
        .setSmallIcon(R.drawable.ic_stat_forma)
        .setColor(0xFF8FD43A)
        .setContentTitle(title).setContentText(body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)
        .setContentIntent(pi).build());
  }

  private static void channel(Context c) {
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    // Runs on every accepted reply; re-creating an existing channel keeps the user's settings for
    // it.
    if (nm != null) nm.createNotificationChannel(new NotificationChannel(
        CH_NEWS, "News and updates",
        NotificationManager.IMPORTANCE_HIGH));
  }

  /** Dotted version compare, major.minor.patch — by numbers, so
   *  2.1.12 is beyond 2.1.4 as it must be. */
  static boolean newer(String candidate, String installed) {
    // Only the first three parts count, and missing or non-numeric parts read as 0: 2.1 equals
    // 2.1.0, 3.0 beats 2.9.9 at the first part, and an empty installed version reads as 0.0.0.
    String[] a = candidate.split("\\."), b = installed.split("\\.");
    for (int i = 0; i < 3; i++) {
      int x = i < a.length ? parse(a[i]) : 0, y = i < b.length ? parse(b[i]) : 0;
      if (x != y) return x > y;
    }
    // Equal versions are not newer.
    return false;
  }

  private static int parse(String s) {
    // Whitespace is trimmed, so " 4" reads 4, while "4a" reads 0.
    try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
  }
}
