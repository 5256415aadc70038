/*
 * The codes that the logger's error tracker queues; TYPE_MISMATCH is the only one.
 */
package com.apptimize;

public enum ErrorCode {
    TYPE_MISMATCH
}
