/* Stand-in for Capacitor's Plugin (the Android bridge is not served as a build): the base of a
 * native plug-in, with its activity, its permission aliases and its event listeners. */
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {

    static final int PERMISSION_REQUEST = 9001;

    private BridgeActivity activity;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();
    private PluginCall permissionCall;
    private String permissionCallback;

    void load(BridgeActivity activity) { this.activity = activity; }

    public Context getContext() { return activity; }

    public BridgeActivity getActivity() { return activity; }

    private String[] permissions(String alias) {
        for (Permission p : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (p.alias().equals(alias)) return p.strings();
        }
        return new String[0];
    }

    public PermissionState getPermissionState(String alias) {
        // An unknown alias gives GRANTED and a refusal gives PROMPT here; Capacitor gives null for
        // the first and can report DENIED.
        for (String p : permissions(alias)) {
            if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) return PermissionState.PROMPT;
        }
        return PermissionState.GRANTED;
    }

    /** Asks the activity; its result goes to the @PermissionCallback method named. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        permissionCall = call;
        permissionCallback = callbackName;
        activity.requestPermissions(permissions(alias), PERMISSION_REQUEST);
    }

    void permissionResult() {
        PluginCall call = permissionCall;
        if (call == null) return;
        permissionCall = null;
        try {
            Method m = getClass().getDeclaredMethod(permissionCallback, PluginCall.class);
            m.setAccessible(true);
            m.invoke(this, call);
        } catch (ReflectiveOperationException e) {
            call.reject(String.valueOf(e.getCause() == null ? e : e.getCause()));
        }
    }

    /** The web layer's addListener(eventName, callback): the call is kept and answered on each event. */
    @PluginMethod
    public void addListener(PluginCall call) {
        listeners.computeIfAbsent(call.getString("eventName"), k -> new ArrayList<>()).add(call);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        for (PluginCall call : listeners.getOrDefault(eventName, new ArrayList<>())) call.resolve(data);
    }

    protected void handleOnNewIntent(Intent intent) {}
}
