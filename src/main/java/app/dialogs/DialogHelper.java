/*
 * Wraps an AppCompat AlertDialog behind a builder whose chained setters only store values. show
 * builds, shows and returns the dialog in one step, then applies the colour options. The
 * DialogHelper returned, and passed to the positive callback, offers only dismiss. The negative
 * button has no callback of its own and just closes the dialog.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

/**
 * A small message dialog with the builder names of material-dialogs 0.9 (MaterialDialog.Builder),
 * built on AppCompat's AlertDialog. The served material-dialogs 0.9.x is built on the old support
 * library and does not run beside AndroidX.
 */
public class DialogHelper {

    private final AlertDialog dialog;

    /**
     * Private: instances come only from DialogBuilder.show.
     */
    private DialogHelper(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public interface DialogClickListener {
        void onClick(DialogHelper dialog, DialogAction which);
    }

    public static class DialogBuilder {
        private final Context context;
        private CharSequence title;
        private CharSequence content;
        private int contentColorRes;
        private int positiveColorRes;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private DialogClickListener onPositive;
        private DialogInterface.OnCancelListener cancelListener;
        /**
         * Stays 0 unless theme is called, and AlertDialog.Builder then takes the alert dialog
         * theme of the context's theme.
         */
        private int themeRes;

        public DialogBuilder(Context context) {
            this.context = context;
        }

        public DialogBuilder title(int titleRes) {
            this.title = context.getText(titleRes);
            return this;
        }

        public DialogBuilder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public DialogBuilder content(int contentRes) {
            this.content = context.getText(contentRes);
            return this;
        }

        public DialogBuilder contentColorRes(int colorRes) {
            this.contentColorRes = colorRes;
            return this;
        }

        public DialogBuilder positiveColorRes(int colorRes) {
            this.positiveColorRes = colorRes;
            return this;
        }

        public DialogBuilder positiveText(int textRes) {
            this.positiveText = context.getText(textRes);
            return this;
        }

        public DialogBuilder negativeText(int textRes) {
            this.negativeText = context.getText(textRes);
            return this;
        }

        public DialogBuilder onPositive(DialogClickListener callback) {
            this.onPositive = callback;
            return this;
        }

        public DialogBuilder theme(DialogTheme theme) {
            // Any theme other than DARK, null included, gives the light alert style.
            this.themeRes = theme == DialogTheme.DARK ? androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert
                    : androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert;
            return this;
        }

        public DialogBuilder cancelListener(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public DialogHelper show() {
            // A one-slot array, because the click listener is built before the DialogHelper exists
            // and can only capture a final local. It is filled before show, so a click always
            // finds it set.
            final DialogHelper[] holder = new DialogHelper[1];
            AlertDialog.Builder builder = new AlertDialog.Builder(context, themeRes).setTitle(title).setMessage(content)
                    .setOnCancelListener(cancelListener);
            if (positiveText != null) {
                builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // With no onPositive the button still closes the dialog, as AlertDialog
                        // buttons do.
                        if (onPositive != null) onPositive.onClick(holder[0], DialogAction.POSITIVE);
                    }
                });
            }
            if (negativeText != null) {
                // A null listener is enough, since AlertDialog dismisses itself on any button
                // click.
                builder.setNegativeButton(negativeText, null);
            }
            AlertDialog alertDialog = builder.create();
            holder[0] = new DialogHelper(alertDialog);
            alertDialog.show();
            // Colours are applied only after show, because the message view and buttons are
            // created when the dialog is first shown; before that, findViewById and getButton give
            // null.
            if (contentColorRes != 0) {
                TextView message = alertDialog.findViewById(android.R.id.message);
                if (message != null) message.setTextColor(ContextCompat.getColor(context, contentColorRes));
            }
            // The positive colour is skipped when no positive button was added.
            if (positiveColorRes != 0 && positiveText != null) {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, positiveColorRes));
            }
            return holder[0];
        }
    }
}
