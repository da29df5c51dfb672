package com.obrenex.fitness;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The launcher activity: the web layer's host, with the local plug-in registered. */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must precede super.onCreate, which sets up the bridge with registered plug-ins.
        registerPlugin(SleepPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
