/*
 * Hosts the settings screen. The activity places PrefFragment, built from R.xml.preferences, over
 * its content and handles back, up and permission results. The fragment wires each preference to
 * AppPreferences, the billing restore, the media scanner, the hidden-folders dialog and a
 * translation email. Turning video files on needs a confirmation dialog and, on Android 13 and
 * later, READ_MEDIA_VIDEO; that request uses code 11 through the activity, whose result handler
 * finishes the save through savePreset. Turning it off is stored directly. A save ends with a back
 * navigation that starts Main in a new task or returns to the full-screen player.
 */
package com.lorverix.musicplayer.preferences;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.helpers.AppUtils;

import app.billing.AppPreferences;
import app.billing.BillingManager;

import app.dialogs.HiddenFoldersDialog;

import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.main.Main;
import com.lorverix.musicplayer.player.FullScreenPlayerActivity;

import mediascan.MediaLibraryScanner;

import toast.Toaster;

public class PrefActivity extends AppCompatActivity {

    /**
     * When this screen is the task root, back opens Main in a fresh task so the app is not simply
     * left. Otherwise it resets app.dialogs.AppUtils.mode to 0 and returns to the player, whose existing
     * instance CLEAR_TOP brings forward.
     */
    @Override
    public void onBackPressed() {
        // The finish is requested first, and the intent started next decides where the user lands.
        finishAfterTransition();
        if (isTaskRoot()){
            Intent intent = new Intent(this, Main.class);
            // NEW_TASK together with CLEAR_TASK discards the current task, so Main becomes the
            // root of a fresh one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }else {
            app.dialogs.AppUtils.mode = 0;
            Intent intent = new Intent(this, FullScreenPlayerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app.dialogs.AppUtils.setScreenName(this.getLocalClassName());
        // replace swaps out any fragment already in the content view, such as one restored after
        // recreation, so a second one is not added.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefFragment()).commit();

        // getSupportActionBar returns null under a theme without an action bar, and then no up
        // arrow is set up.
        if (getSupportActionBar() != null) {
            // The up arrow goes through onSupportNavigateUp to the same onBackPressed logic as the
            // back key.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.menu_config);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            // Code 11 comes from checkVideoPermission, and the request is made with the activity,
            // so the answer arrives here and not in the fragment. On grant the save is completed
            // with "true" and no dialog. On denial the preference stays off, because its change
            // listener returned false.
            case 11:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    PrefFragment.savePreset(this, "true", null);
                }else{
                    Toaster.makeText(this, getString(R.string.permission_denided), Toast.LENGTH_LONG).show();
                }
                break;

        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A one-shot flag: it is cleared before finishing so that the next start of this screen is
        // not closed as well.
        if (app.dialogs.AppUtils.flagThree) {
            app.dialogs.AppUtils.flagThree = false;
            finish();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public static class PrefFragment extends PreferenceFragment {
        /**
         * Created in onCreate and disconnected in onDestroy, so it is in use from the fragment's
         * creation to its destruction.
         */
        private BillingManager billingHelper;
        // The scanner holds its callback weakly, so the fragment keeps the one of its running scan.
        private MediaLibraryScanner.ScanCallback scanCallback;

        /**
         * Completes turning video files on. ShowVideoFiles is written as true in the default
         * SharedPreferences, the same key the preference uses, because the change listener
         * rejected the change and the framework did not store it. AppPreferences gets newValue
         * parsed with Boolean.valueOf, which is true only for the text true in any case. If a
         * dialog is given it is dismissed, and the activity's back handling then leaves the
         * settings screen.
         */
        public static void savePreset(final Activity activity, final Object newValue, final DialogInterface dialog){
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("ShowVideoFiles", true);
            editor.apply();

            AppPreferences.getInstance(activity).setShowVideoFiles(Boolean.valueOf(String.valueOf(newValue)));
            Toaster.success(activity, R.string.equalizer_save_preset_success, Toast.LENGTH_SHORT).show();
            if (dialog!= null) dialog.dismiss();
            activity.onBackPressed();
        }

        /**
         * Only Android 13 and later need the separate video permission, so below that this returns
         * true at once. When the permission is missing, it is requested with code 11 and false is
         * returned, leaving the save to the activity's result handler.
         */
        private boolean checkVideoPermission(Activity activity){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_DENIED) {
                    AppUtils.requestPermissionIfNeeded(activity,
                            Manifest.permission.READ_MEDIA_VIDEO,
                            11,
                            null);
                    return false;
                }
            }
            return true;
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // onDestroy disconnects this manager, so it has to be set here before anything else
            // can fail.
            billingHelper = new BillingManager(getActivity(), true);
            addPreferencesFromResource(R.xml.preferences);

            Preference btnShowVideoFiles = findPreference("ShowVideoFiles");


            // Returning false rejects the change, so enabling is never stored by the framework
            // here; savePreset stores it, from the dialog or from the permission result. Disabling
            // returns true after updating AppPreferences.
            btnShowVideoFiles.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, final Object newValue) {

                    try {
                        // The dialog is built on every change but shown only when the new value is
                        // true.
                        final AlertDialog dialogBuilder = new AlertDialog.Builder(getActivity()).create();
                        dialogBuilder.setTitle(R.string.dialog_confirm);
                        dialogBuilder.setMessage(getActivity().getResources().getString(R.string.dialog_show_video));
                        dialogBuilder.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                        dialogBuilder.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getResources().getString(R.string.dialog_entendi), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                // If the permission is held, or the device is below Android 13,
                                // the save happens now. Otherwise the permission request goes out
                                // and the save waits for its result in the activity.
                                if (checkVideoPermission(getActivity())){
                                    savePreset(getActivity(), newValue, dialog);
                                }
                                dialog.dismiss();
                            }
                        });

                        if (Boolean.valueOf(String.valueOf(newValue))) {
                            dialogBuilder.show();
                        }
                    }catch (Exception e){
                        AppUtils.logError(true, e, getActivity());
                    }

                    if (!Boolean.valueOf(String.valueOf(newValue))) {
                        AppPreferences.getInstance(getActivity()).setShowVideoFiles(Boolean.valueOf(String.valueOf(newValue)));
                        return true;
                    }else {
                        return false;
                    }
                }
            });

            Preference btnPlayOption = findPreference("playbuttonAllScreen");
            PreferenceGroup pg_category_player = (PreferenceGroup) findPreference("pref_player_screen_key");

            // Removes the playbuttonAllScreen entry from the player category so it is not shown.
            // If the category is absent, the entry stays.
            if (pg_category_player != null) pg_category_player.removePreference(btnPlayOption);

            Preference btnEqualizerVolume = findPreference("equalizerVolume");
            if (btnEqualizerVolume != null){
                btnEqualizerVolume.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, final Object newValue) {
                        // Returning true lets the framework persist the value as well, so the
                        // stored preference and AppPreferences hold the same value.
                        AppPreferences.getInstance(getActivity()).setEqualizerVolume(Boolean.valueOf(String.valueOf(newValue)));
                        return true;
                    }
                });
            }

            Preference btnEqualizerReverb = findPreference("equalizerReverb");
            if (btnEqualizerReverb != null){
                btnEqualizerReverb.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, final Object newValue) {
                        // Same handling as the equalizer volume setting above.
                        AppPreferences.getInstance(getActivity()).setEqualizerReverb(Boolean.valueOf(String.valueOf(newValue)));
                        return true;
                    }
                });
            }

            EditTextPreference nentDurationPreference = (EditTextPreference) findPreference("minsecsmusic");
            if (nentDurationPreference != null){
                nentDurationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, final Object newValue) {
                        // The entered text is passed on as is, as a string, and no parsing happens
                        // here.
                        AppPreferences.getInstance(getActivity()).setMinSecsMusic( String.valueOf(newValue) );
                        return true;
                    }
                });
            }

            Preference btnRestaurar = (Preference) findPreference("btnRestaurar");

            btnRestaurar.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (billingHelper != null) {
                        // The info toast always shows first, and the premium toast follows only
                        // when checkPurchaseAndQuery returns true.
                        Toaster.info(getActivity(), R.string.msg_tem_premium_try_restore, Toast.LENGTH_SHORT).show();
                        if (billingHelper.checkPurchaseAndQuery(getActivity(), 1)) {
                            Toaster.makeText(getActivity(), getActivity().getString(R.string.msg_tem_premium), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toaster.info(getActivity(), R.string.msg_erro_contact_play_store, Toast.LENGTH_SHORT).show();
                    }

                    return true;
                }
            });

            final Preference rescanPreference = findPreference("btnRescan");
            if (rescanPreference != null) {
                rescanPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The summary shows the updating text until onScanFinished replaces it
                        // with the rescan-complete description.
                        rescanPreference.setSummary(R.string.dialog_Updating);
                        Toaster.info(getActivity(), R.string.dialog_Updating, Toast.LENGTH_SHORT).show();

                        // The callback is stored in scanCallback in the same expression that
                        // passes it, replacing the callback of any earlier scan from this screen.
                        MediaLibraryScanner.getInstance().scan(getActivity(), MediaLibraryScanner.ScanMode.UpdateAndShow, scanCallback = new MediaLibraryScanner.ScanCallback() {
                            @Override
                            public void onScanFinished() {
                                // getActivity is null once the fragment is detached, and then the
                                // toast is skipped, but the summary is still updated.
                                if (getActivity() != null) {
                                    Toaster.success(getActivity(), R.string.msg_success_rescan, Toast.LENGTH_SHORT).show();
                                }

                                rescanPreference.setSummary(R.string.act_rescan_complete_description);
                            }
                        }, -1, -1);
                        return true;
                    }
                });
            }

            final Preference rebuildPreference = findPreference("btnRebuild");
            if (rebuildPreference != null) {
                rebuildPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Same flow as the rescan above, but in RebuildAndShow mode and ending
                        // with the rebuild-complete description.
                        rebuildPreference.setSummary(R.string.dialog_Updating);
                        Toaster.info(getActivity(), R.string.dialog_Updating, Toast.LENGTH_SHORT).show();

                        MediaLibraryScanner.getInstance().scan(getActivity(), MediaLibraryScanner.ScanMode.RebuildAndShow, scanCallback = new MediaLibraryScanner.ScanCallback() {
                            @Override
                            public void onScanFinished() {
                                if (getActivity() != null) {
                                    Toaster.success(getActivity(), R.string.msg_success_rescan, Toast.LENGTH_SHORT).show();
                                }

                                rebuildPreference.setSummary(R.string.act_rebuild_complete_description);
                            }
                        }, -1, -1);
                        return true;
                    }
                });
            }

            final Preference hidePreference = findPreference("btnHideFolder");
            if (hidePreference != null) {
                hidePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Creating the dialog is the whole action, and the instance is not kept.
                        new HiddenFoldersDialog(getActivity());
                        return true;
                    }
                });
            }

            final Preference translatePreference = findPreference("btnTranslate");
            if (translatePreference != null) {
                translatePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {                                        // Build the intent
                        // ACTION_SENDTO with a bare mailto: URI limits the choice to email apps.
                        // The recipient and subject come from the extras.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                        emailIntent.setData(Uri.parse("mailto:"));
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@app.example"});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_version_name) + " " + getString(R.string.act_translate_title) + " " + getString(R.string.app_name));

                        // resolveActivity returns null when no app can handle the intent, and then
                        // nothing is started, so startActivity does not throw.
                        if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(emailIntent);
                        }
                        return true;
                    }
                });
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Ends the billing connection of the manager created in onCreate.
            billingHelper.disconnect();
        }
    }
}
