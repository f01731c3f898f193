package push.registration.token.store;

import android.content.Context;

/**
 * Stand-in for outside code (a push token store the library was built against) that cannot be had.
 * It returns the registration token the library itself stored: network/TokenRegistrar saves the
 * FCM token as "GCM_Registration_ID" in the "WelmeTix" preferences. "" when none is stored.
 */
public class RegistrationTokenStore {

    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE)
                .getString("GCM_Registration_ID", "");
    }
}
