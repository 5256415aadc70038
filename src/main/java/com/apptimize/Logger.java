/*
 * Pairs one SessionInfo, whose id is fixed when the logger is constructed, with an ErrorTracker
 * that adds codes to the session flusher's queue. Nothing is reported until that queue is flushed.
 */
package com.apptimize;

// The session's logger: it starts the session and queues the errors met in it for the session flusher.
public class Logger {

    private final SessionInfo session = new SessionInfo();
    private final ErrorTracker errorTracker;

    public Logger(Flusher sessionFlusher) {
        errorTracker = new ErrorTracker(sessionFlusher.getQueue());
    }

    public SessionInfo getSession() {
        return session;
    }

    public ErrorTracker getErrorTracker() {
        return errorTracker;
    }

    public static class ErrorTracker {
        private final Flusher.Queue queue;

        ErrorTracker(Flusher.Queue queue) {
            this.queue = queue;
        }

        public void record(ErrorCode code) {
            // Each call queues the code again, so three mismatches give three entries in one
            // report.
            queue.add(code);
        }
    }
}
