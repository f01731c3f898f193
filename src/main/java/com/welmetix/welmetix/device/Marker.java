/*
 * Declares an empty marker interface with no members to implement.
 */
package com.welmetix.welmetix.device;

public interface Marker {
}
