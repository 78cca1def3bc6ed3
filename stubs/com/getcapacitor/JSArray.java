// Stand-in for Capacitor, the host that loads the plugin; not the real library.
package com.getcapacitor;

/**
 * Adds nothing to JSONArray, unlike Capacitor's JSArray, which adds helpers such as toList.
 */
public class JSArray extends org.json.JSONArray {
}
