/*
 * Holds a non-null Activity for callers that need it as a plain Activity or as a FragmentActivity.
 * The is-methods report which type the held object has, and the as-methods cast it, throwing
 * ClassCastException when the type does not match.
 */
package app.connection;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.internal.Preconditions;

public class ActivityHost {
    private final Object activity;

    public ActivityHost(Activity activity) {
        Preconditions.checkNotNull(activity, "Activity must not be null");
        this.activity = activity;
    }

    public final Activity asActivity() {
        return (Activity) this.activity;
    }

    public final FragmentActivity asFragmentActivity() {
        return (FragmentActivity) this.activity;
    }

    public final boolean isActivity() {
        return this.activity instanceof Activity;
    }

    public final boolean isFragmentActivity() {
        return this.activity instanceof FragmentActivity;
    }
}
