/*
 * Keeps a JSON array of action records in private preferences under one key: queue re-reads the
 * array, appends one record and writes it back, while take reads it and resets the key to an empty
 * array. Both lock the class, so an append cannot slip between take's read and reset.
 */
package com.obrenex.fitness;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/** A small persisted queue of user actions (type, extra, timestamp);
 *  take() hands back everything queued so far and empties it. */
public final class Actions {

  private Actions() {}

  static synchronized void queue(Context c, String type, String extra) {
    SharedPreferences sp = c.getSharedPreferences("forma_q", Context.MODE_PRIVATE);
    JSONArray a;
    // Unreadable stored text restarts the queue empty.
    try { a = new JSONArray(sp.getString("q", "[]")); } catch (Exception e) { a = new JSONArray(); }
    try { a.put(new JSONObject().put("type", type).put("extra", extra == null ? "" : extra).put("ts", System.currentTimeMillis())); }
    catch (Exception ignored) {}
    sp.edit().putString("q", a.toString()).apply();
  }

  static synchronized JSONArray take(Context c) {
    SharedPreferences sp = c.getSharedPreferences("forma_q", Context.MODE_PRIVATE);
    JSONArray a;
    try { a = new JSONArray(sp.getString("q", "[]")); } catch (Exception e) { a = new JSONArray(); }
    sp.edit().putString("q", "[]").apply();
    return a;
  }
}
