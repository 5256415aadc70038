/*
 * Chooses which attribute map the experiment store reads or writes; setAttribute without a scope
 * uses USER.
 */
package com.apptimize;

public enum AttributeScope {
    USER,
    DEVICE
}
