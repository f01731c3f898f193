/*
 * Process-wide singleton that holds the most recently registered InAppDisplayer for the
 * full-screen popup activities to read.
 */
package com.welmetix.welmetix.inapp;

/**
 * Hands the displayer that starts a full-screen message to FullScreenPopup and
 * FullScreenPopupTranslucent, which read its message, manager and content type when created.
 */
public class ActivityHandlerRegistry {
    private static ActivityHandlerRegistry instance;
    /** Held strongly: once the activity is started nothing else keeps the displayer. */
    public InAppDisplayer displayer;

    /**
     * Lazily creates the single instance; synchronized so that two threads never create two.
     */
    public static synchronized ActivityHandlerRegistry getInstance() {
        if (instance == null) {
            instance = new ActivityHandlerRegistry();
        }
        return instance;
    }

    /**
     * Replaces any earlier displayer, so it must be called before the activity that reads it is
     * started.
     */
    public void register(InAppDisplayer displayer) {
        this.displayer = displayer;
    }
}
