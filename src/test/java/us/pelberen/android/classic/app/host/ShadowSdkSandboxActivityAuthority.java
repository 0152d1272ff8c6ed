/*
 * A shadow bound by class name to a hidden platform class, so no intent is ever treated as an
 * SDK-sandbox activity intent when LocalActivityManager starts children.
 */
package us.pelberen.android.classic.app.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host part: lets LocalActivityManager launch child activities (see shared/HOST-NOTES.md). */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
