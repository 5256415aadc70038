/*
 * A read-only view of an allotted variant; TestVariant implements it and is the object handed to
 * listeners.
 */
package com.apptimize;

public interface ApptimizeTestInfo {

    String getTestName();

    String getVariantName();

    boolean isEnrolled();

    Long getVariantId();
}
