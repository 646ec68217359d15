package premium;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.premium.PremiumScreenActivity;

/**
 * Shown when a premium feature is used without access: it says so and offers the premium screen.
 * The callback, when given, hears when the dialog goes away, whichever button closed it.
 */
public class PremiumDialog {

    public interface Callback {
        void onDismiss();
    }

    public PremiumDialog(final Activity activity, final Callback callback) {
        if (activity == null || activity.isFinishing()) return;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.msg_premium_feature)
                .setPositiveButton(R.string.stop_ads_offer_see, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        activity.startActivity(new Intent(activity, PremiumScreenActivity.class));
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (callback != null) callback.onDismiss();
            }
        });
        dialog.show();
    }
}
