/*
 * A checked exception, so callers of the property readers must catch it or declare it.
 */
package com.apptimize;

// Thrown when a properties file holds an unknown key or a value that can't be read.
public class ConfigurationException extends Exception {

    public ConfigurationException(String message) {
        super(message);
    }
}
