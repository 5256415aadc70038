/*
 * Each Flusher owns one Queue built around the given reporter; the experiment store and the logger
 * add their records to these queues.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

// Queues records and hands them to the reporter when flushed.
public class Flusher {

    private final Queue queue;

    public Flusher(Reporter reporter) {
        queue = new Queue(reporter);
    }

    public Queue getQueue() {
        return queue;
    }

    public static class Queue {
        private final Reporter reporter;
        /**
         * Records accumulate here until flush is called.
         */
        private final List<Object> pending = new ArrayList<Object>();

        Queue(Reporter reporter) {
            this.reporter = reporter;
        }

        public void add(Object record) {
            pending.add(record);
        }

        public void flush() {
            // An empty queue reports nothing, so two flushes in a row call the reporter at most
            // once.
            if (pending.isEmpty()) {
                return;
            }
            // The reporter gets a copy, so clearing pending afterwards leaves the reported list
            // intact.
            reporter.report(new ArrayList<Object>(pending));
            pending.clear();
        }
    }
}
