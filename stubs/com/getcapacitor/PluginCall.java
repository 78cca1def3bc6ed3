// Stand-in for Capacitor, the host that loads the plugin; not the real library.
package com.getcapacitor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** One call from the web pages: its input, then the result or the error that settles it. */
public class PluginCall {
    private final JSObject data;
    private final CountDownLatch settled = new CountDownLatch(1);
    private volatile JSObject result;
    private volatile String errorMessage;

    PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String key) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : null;
    }

    public void resolve(JSObject result) {
        this.result = result;
        settled.countDown();
    }

    public void reject(String message) {
        this.errorMessage = message;
        settled.countDown();
    }

    /** Waits for the call to be settled on any thread; false when it was not in time. */
    public boolean await(long millis) throws InterruptedException {
        // await, getResult and getErrorMessage exist only in this stub; Capacitor's PluginCall
        // sends the outcome back to the web pages instead.
        return settled.await(millis, TimeUnit.MILLISECONDS);
    }

    public JSObject getResult() {
        return result;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
