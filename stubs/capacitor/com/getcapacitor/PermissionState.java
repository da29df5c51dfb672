/* Stand-in for Capacitor's PermissionState (the Android bridge is not served as a build). */
package com.getcapacitor;

/**
 * Has no DENIED or PROMPT_WITH_RATIONALE, unlike Capacitor's enum.
 */
public enum PermissionState { GRANTED, PROMPT }
