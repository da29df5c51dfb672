package com.obrenex.fitness;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.JSObject;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;

/** The web layer's side in tests: MainActivity started, plug-in methods called by name. */
final class Web {

    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** Calls Sleep.method(data) through the bridge and waits for its answer; a rejection fails. */
    JSObject call(String method, String data) throws InterruptedException {
        // Holds one answer; only the first answer is read.
        BlockingQueue<Object> answers = new ArrayBlockingQueue<>(1);
        activity.call("Sleep", method, data, (ret, err) -> answers.add(err != null ? err : ret));
        Object a = null;
        // Each pass runs the main looper and then waits 50 ms, so an answer has up to about 5 s.
        for (int i = 0; a == null && i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            a = answers.poll(50, TimeUnit.MILLISECONDS);
        }
        // A rejection arrives as a String and a timeout as null; both fail with the method name.
        if (!(a instanceof JSObject)) throw new AssertionError(method + ": " + a);
        return (JSObject) a;
    }
}
