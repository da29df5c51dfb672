/* Stand-in for Capacitor's PluginCall (the Android bridge is not served as a build): the web
 * layer's data for one call, and the way its answer goes back to the caller. */
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

public class PluginCall {

    /** Whoever made the call: gets each answer, the data or the error. */
    public interface Callback { void answer(JSObject data, String error); }

    private final JSObject data;
    private final Callback callback;

    public PluginCall(JSObject data, Callback callback) {
        this.data = data;
        this.callback = callback;
    }

    public String getString(String name) { return getString(name, null); }

    public String getString(String name, String def) {
        Object v = data.opt(name);
        return v instanceof String ? (String) v : def;
    }

    public Integer getInt(String name, Integer def) {
        Object v = data.opt(name);
        return v instanceof Number ? ((Number) v).intValue() : def;
    }

    public Long getLong(String name, Long def) {
        Object v = data.opt(name);
        return v instanceof Number ? ((Number) v).longValue() : def;
    }

    public Float getFloat(String name, Float def) {
        Object v = data.opt(name);
        return v instanceof Number ? ((Number) v).floatValue() : def;
    }

    public JSArray getArray(String name, JSArray def) {
        JSONArray a = data.optJSONArray(name);
        try { return a == null ? def : new JSArray(a.toString()); } catch (JSONException e) { return def; }
    }

    public void resolve() { resolve(new JSObject()); }

    public void resolve(JSObject ret) { callback.answer(ret, null); }

    public void reject(String msg) { callback.answer(null, msg); }
}
