/*
 * Drives the SD-card permission screen through its explanation dialog and the system folder
 * picker, with the picker's answer fed back through Robolectric. Every test but the last calls
 * pick, which presses OK, checks that an open-document-tree request was started and returns either
 * a tree URI or a cancellation. The checks then read the persisted URI permissions, the
 * SdCardPermission setting in MusicDatabase, the latest toast, and whether the screen is
 * finishing.
 */
package com.lorverix.musicplayer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.dialogs.FreshDatabase;

/** SD-card root access: the explanation, the system folder picker, and only a card's root accepted and kept. */
@RunWith(RobolectricTestRunner.class)
public class TakeSdCardPermissionActivityTest {
    /**
     * Prefix of a tree URI from the external-storage documents provider. Tests append an encoded
     * document id in which %3A is a colon, so "1234-5678%3A" is the root of volume 1234-5678, and
     * any text after the colon names a folder on it.
     */
    private static final String TREE = "content://com.android.externalstorage.documents/tree/";
    private TakeSdCardPermissionActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(TakeSdCardPermissionActivity.class).setup().get();
        // Runs the work queued during setup, so the explanation dialog exists when a test asks
        // getLatestDialog for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        FreshDatabase.forget();
    }

    /** Presses OK on the explanation and answers the folder picker with the given tree. */
    private void pick(String tree) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // A cancelled pick returns no data intent. Otherwise the chosen tree goes back as the
        // result's data URI.
        Intent result = tree == null ? null : new Intent().setData(Uri.parse(tree));
        shadowOf(activity).receiveResult(picker, tree == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }

    private String saved() {
        return MusicDatabase.getInstance(activity).getSetting(MusicDatabase.SettingKey.SdCardPermission);
    }

    @Test
    public void theCardsRootIsKeptAcrossRestarts() {
        pick(TREE + "1234-5678%3A");
        Uri tree = Uri.parse(TREE + "1234-5678%3A");
        assertEquals(1, activity.getContentResolver().getPersistedUriPermissions().size());
        assertEquals(tree, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertTrue(activity.getContentResolver().getPersistedUriPermissions().get(0).isWritePermission());
        // The stored value is not the tree URI itself. It is the tree URI followed by /document/
        // and the same id, which is the document URI of the card's root.
        assertEquals(TREE + "1234-5678%3A/document/1234-5678%3A", saved());
        assertEquals(activity.getString(R.string.msg_take_permission_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void internalStorageIsRefused() {
        pick(TREE + "primary%3A");
        assertEquals(activity.getString(R.string.msg_take_permission_internalsdcard), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getContentResolver().getPersistedUriPermissions().isEmpty());
        // Null and empty both count as nothing stored, since a refused pick may leave the setting
        // unwritten.
        assertTrue(saved() == null || saved().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFolderOnTheCardIsRefused() {
        pick(TREE + "1234-5678%3AMusic");
        assertEquals(activity.getString(R.string.msg_take_permission_subfolder), ShadowToast.getTextOfLatestToast());
        assertTrue(saved() == null || saved().isEmpty());
    }

    @Test
    public void aCancelledPickerClosesTheScreen() {
        pick(null);
        assertEquals(activity.getString(R.string.msg_cant_take_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancellingTheExplanationClosesTheScreen() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No picker request was made: cancelling the explanation must close the screen without
        // asking for a folder.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
