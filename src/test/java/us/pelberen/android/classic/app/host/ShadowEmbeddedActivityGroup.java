package us.pelberen.android.classic.app.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/**
 * Host part: Robolectric shadows activity groups apart from other activities; this gives them
 * ShadowEmbeddedActivity's getParent() and the real current-activity lookup.
 */
@Implements(ActivityGroup.class)
public class ShadowEmbeddedActivityGroup extends ShadowEmbeddedActivity {
}
