/*
 * Carries no state; the tests pass a fresh instance to the manager.
 */
package com.apptimize;

public class ApptimizeOptions {
}
