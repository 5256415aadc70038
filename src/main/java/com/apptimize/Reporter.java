/*
 * Each call receives one flushed batch as a fresh list, in the order the records were queued.
 */
package com.apptimize;

import java.util.List;

// Where flushed records go; the library's caller hands one in.
public interface Reporter {

    void report(List<Object> records);
}
