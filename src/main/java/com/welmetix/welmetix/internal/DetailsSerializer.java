/*
 * Turns any Serializable into one-line Base64 text and back, so that objects such as lists can be
 * stored as preference strings. The two methods must be used as a pair.
 */
package com.welmetix.welmetix.internal;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java serialization as text (Base64), so that lists can be kept in preferences.
 */
public class DetailsSerializer {
    public static String serialize(Serializable object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        out.close();
        // NO_WRAP gives a single line, matching the flag that deserialize decodes with.
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    public static Object deserialize(String text) throws IOException, ClassNotFoundException {
        // Bad Base64 throws IllegalArgumentException. A stream that is not Java serialization
        // throws IOException, and an unknown class throws ClassNotFoundException.
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
        try {
            return in.readObject();
        } finally {
            // Closed whether readObject returns or throws.
            in.close();
        }
    }
}
