// Stand-in for Capacitor, the host that loads the plugin; not the real library.
// It registers and creates plugins and routes calls and permission answers to them. No WebView
// and no JavaScript: the caller of call() stands for the web pages.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Map<Integer, Runnable> permissionCallbacks = new HashMap<>();
    private int lastRequestCode;

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the @PluginMethod methodName of the plugin named pluginName with data. */
    public PluginCall call(String pluginName, String methodName, JSObject data) {
        PluginCall call = new PluginCall(data);
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("\"" + pluginName + "\" plugin is not implemented on android");
        } else {
            // Runs the plugin method at once on the caller's thread, whereas Capacitor hands
            // plugin calls to its own background handler thread.
            invoke(plugin, methodName, PluginMethod.class, call);
        }
        return call;
    }

    void requestPermissions(Plugin plugin, String[] permissions, PluginCall call, String callbackName) {
        permissionCallbacks.put(++lastRequestCode, () -> invoke(plugin, callbackName, PermissionCallback.class, call));
        requestPermissions(permissions, lastRequestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Runnable callback = permissionCallbacks.remove(requestCode);
        if (callback != null) {
            callback.run();
        }
    }

    private static void invoke(Plugin plugin, String name, Class<? extends Annotation> marker, PluginCall call) {
        for (Method method : plugin.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(marker)) {
                try {
                    method.setAccessible(true);
                    method.invoke(plugin, call);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
        }
        call.reject("Method " + name + " not found");
    }
}
