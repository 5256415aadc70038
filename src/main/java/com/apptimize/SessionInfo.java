/*
 * A random UUID string, chosen once for each instance, identifies the session.
 */
package com.apptimize;

import java.util.UUID;

public class SessionInfo {

    private final String id = UUID.randomUUID().toString();

    public String getId() {
        return id;
    }
}
