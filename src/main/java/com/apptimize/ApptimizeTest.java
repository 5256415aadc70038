/*
 * Every subclass must supply baseline, the variant the tests expect as the fallback.
 */
package com.apptimize;

// A test that a caller extends: each variant is a public method without arguments, named after the variant.
public abstract class ApptimizeTest {

    public abstract void baseline();
}
