// Stand-in for Capacitor, the host that loads the plugin; not the real library.
package com.getcapacitor;

import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

public class Plugin {
    BridgeActivity bridge;

    public Context getContext() {
        return bridge;
    }

    /** Asks Android for the alias's permissions; the answer runs callbackName with call. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) {
                bridge.requestPermissions(this, permission.strings(), call, callbackName);
            }
        }
    }
}
