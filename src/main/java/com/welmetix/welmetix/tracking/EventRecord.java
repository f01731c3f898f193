/*
 * Serializable holder of an event name, matched by eventId in stored event lists.
 */
package com.welmetix.welmetix.tracking;

import java.io.Serializable;

class EventRecord implements Serializable {
    String eventId;
}
