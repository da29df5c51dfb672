/* Stand-in for Capacitor's PluginMethod (the Android bridge is not served as a build): marks a
 * method that the web layer may call by name. */
package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Takes no returnType, unlike Capacitor's annotation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginMethod {}
