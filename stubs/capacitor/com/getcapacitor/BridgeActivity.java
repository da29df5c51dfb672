/* Stand-in for Capacitor's BridgeActivity (the Android bridge is not served as a build): creates
 * the registered plug-ins, lets the web layer's side call their methods by name, and hands them
 * new intents and permission results. It shows no web view. */
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public void registerPlugin(Class<? extends Plugin> plugin) { pluginClasses.add(plugin); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> cls : pluginClasses) {
            try {
                Plugin p = cls.getDeclaredConstructor().newInstance();
                p.load(this);
                plugins.put(cls.getAnnotation(CapacitorPlugin.class).name(), p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + cls.getName(), e);
            }
        }
    }

    /** The web layer's Capacitor.Plugins.&lt;plugin&gt;.&lt;method&gt;(data), its data as JSON text. */
    public void call(String plugin, String method, String data, PluginCall.Callback callback) {
        PluginCall call;
        try {
            call = new PluginCall(new JSObject(data), callback);
        } catch (JSONException e) {
            callback.answer(null, e.getMessage());
            return;
        }
        Plugin p = plugins.get(plugin);
        try {
            Method m = p == null ? null : p.getClass().getMethod(method, PluginCall.class);
            if (m == null || !m.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException();
            // Runs the plug-in method synchronously on the caller's thread, unlike Capacitor,
            // which queues plug-in calls onto its own background thread.
            m.invoke(p, call);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            call.reject(plugin + "." + method + " is not implemented");
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (Plugin p : plugins.values()) p.handleOnNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != Plugin.PERMISSION_REQUEST) return;
        for (Plugin p : plugins.values()) p.permissionResult();
    }
}
