package com.obrenex.fitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1-12: the plug-in's calls, made by name through the bridge as the web layer makes them. */
@RunWith(RobolectricTestRunner.class)
public class PluginCallsTest {

    @Test
    public void statusAnswersGrantedAskedCharging() throws Exception {
        JSObject r = new Web().call("status", "{}");
        assertFalse(r.getBoolean("granted"));
        assertFalse(r.getBoolean("asked"));
        assertFalse(r.getBoolean("charging"));
    }
}
