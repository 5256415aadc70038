/*
 * Tags each tracked event map under its type key; numbers come in a tracked form and a recorded
 * form.
 */
package com.apptimize;

public enum EventType {
    EVENT,
    TRACKED_NUMBER,
    RECORDED_NUMBER
}
