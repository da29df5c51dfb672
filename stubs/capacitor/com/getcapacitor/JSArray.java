/* Stand-in for Capacitor's JSArray (the Android bridge is not served as a build): a JSON array. */
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

public class JSArray extends JSONArray {

    public JSArray() {}

    public JSArray(String json) throws JSONException { super(json); }
}
