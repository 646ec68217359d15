/*
 * Text view that sets a Lato typeface from assets when it is built: bold when the layout's
 * android:textStyle attribute is the raw string 0x1, regular otherwise. An error while reading the
 * attribute is reported to Crashlytics, and the view falls back to regular.
 */
package com.lorverix.global.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.helpers.TypefaceCache;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CarvalhoLatoTextView extends AppCompatTextView {

    /**
     * Only the two-argument constructor is defined, so the font is applied only on this path.
     */
    public CarvalhoLatoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context, attrs);
    }

    private void applyFont(Context context, AttributeSet attrs) {
        Typeface typeface;
        boolean bold;

        // textStyle "0x1" means bold
        try {
            // Only the exact string 0x1 counts; null attrs or a missing textStyle give the regular
            // font.
            bold = attrs != null
                    && attrs.getAttributeValue(
                    "http://schemas.android.com/apk/res/android", "textStyle") != null
                    && attrs.getAttributeValue(
                    "http://schemas.android.com/apk/res/android", "textStyle")
                    .equals("0x1");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            bold = false;
        }

        if (bold) {
            typeface = TypefaceCache.loadTypeface(
                    "fonts/Lato-Bold.ttf",
                    context);
            setTypeface(typeface);
        } else {
            typeface = TypefaceCache.loadTypeface(
                    "fonts/Lato-Regular.ttf",
                    context);
            setTypeface(typeface);
        }
    }
}
