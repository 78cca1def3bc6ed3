// Stand-in for Capacitor, the host that loads the plugin; not the real library.
package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Has no returnType element, unlike Capacitor's PluginMethod, where it defaults to promise.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginMethod {
}
