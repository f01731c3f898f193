/*
 * Checked exception, with a message and an optional cause, that BadgeProvider.setBadgeCount
 * declares for a failed badge update.
 */
package com.welmetix.welmetix.badge;

public class BadgeException extends Exception {

    public BadgeException(String message) {
        super(message);
    }

    public BadgeException(String message, Exception exception) {
        super(message, exception);
    }
}
