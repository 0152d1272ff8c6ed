/*
 * A Robolectric shadow for every Activity whose getParent reads the framework's private mParent
 * field. That is the parent LocalActivityManager attached, so embedded screens can reach their
 * group.
 */
package us.pelberen.android.classic.app.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Host part: getParent() answers the parent that LocalActivityManager attached. */
@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {
    @RealObject
    private Activity realActivity;

    @Implementation
    public Activity getParent() {
        return ReflectionHelpers.getField(realActivity, "mParent");
    }
}
