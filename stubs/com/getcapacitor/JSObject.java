// Stand-in for Capacitor, the host that loads the plugin; not the real library.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSONObject whose put throws no checked exception. */
public class JSObject extends JSONObject {

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            // A value JSONObject rejects throws here, whereas Capacitor's JSObject ignores the
            // failure and returns itself.
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
