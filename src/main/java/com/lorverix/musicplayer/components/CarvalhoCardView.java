/*
 * A CardView that reports no overlapping rendering when the device runs API level 23 and its model
 * name contains one of the listed substrings; every other device keeps the default of true.
 */
package com.lorverix.musicplayer.components;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

public class CarvalhoCardView extends CardView {

    public CarvalhoCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Overlapping rendering is disabled on a few Android 6.0 devices.
    @Override
    public boolean hasOverlappingRendering() {
        // True is the default answer, and it is the one returned if the check below throws.
        boolean status = true;
        try {
            String model = Build.MODEL;
            // The model list is checked only when the SDK level is exactly M, so newer and older
            // releases always get true.
            if(android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.M && model != null) {
                if(model.contains("Galaxy J2(2016)") || model.contains("SM-J106B") || model.contains("Xolo Era X") ||
                        model.contains("B9503") || model.contains("Lava X17") || model.contains("X50 Plus") || model.contains("U50")) {
                    status = false;
                }
            }
        }catch (Exception e) {}
        return status;
    }
}
