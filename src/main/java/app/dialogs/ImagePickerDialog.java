/*
 * Offers three ways to get an image: pick from the gallery, take a photo with the camera, or
 * search and download one. A single private method builds the dialog, and the public show methods
 * each pass one host, either an activity or one of six fragment kinds. Gallery and camera results
 * come back through startActivityForResult on that host with request codes 11 and 10, while a
 * downloaded image's path is handed straight to the PathCallback. Every option except a denied
 * gallery permission dismisses the picker after acting.
 */
package app.dialogs;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.tabAlbuns.AlbumsFragment;
import com.lorverix.musicplayer.tabMusicas.MusicasFragment;

import java.io.File;

import app.folder.LibraryFragment;
import app.helpers.AppUtils;
import app.imagesearch.DownloadCallback;
import app.imagesearch.ImageSearchDialog;
import app.list.MusicListFragment;
import app.playlist.PlaylistFragment;

public class ImagePickerDialog {


    /**
     * Receives the local path of an image chosen through the download option; gallery and camera
     * choices do not go through it.
     */
    public interface PathCallback {
        void onPathSelected(String path);
    }

    /**
     * Callers pass one non-null host. The activity comes from pActivity, or else from the first
     * non-null fragment in the order albums, artist, genre, folder, songs, playlist; launching
     * uses the same fragment order, so a result returns to that fragment's onActivityResult rather
     * than the activity's.
     */
    private void showImagePicker(Activity pActivity, final AlbumsFragment albumsFragment, final MusicListFragment artistFragment,
                                 final app.recents.LibraryFragment genreFragment, final LibraryFragment folderFragment,
                                 final MusicasFragment musicasFragment, final PlaylistFragment playlistFragment,
                                 final String pPrefix, final String pArtist, final String pAlbum, final PathCallback callback) {
        final Activity dialogActivity;

        if (pActivity == null && albumsFragment != null) {
            dialogActivity = albumsFragment.getActivity();
        } else if (pActivity == null && artistFragment != null) {
            dialogActivity = artistFragment.getActivity();
        } else if (pActivity == null && genreFragment != null) {
            dialogActivity = genreFragment.getActivity();
        } else if (pActivity == null && folderFragment != null) {
            dialogActivity = folderFragment.getActivity();
        } else if (pActivity == null && musicasFragment != null) {
            dialogActivity = musicasFragment.getActivity();
        } else if (pActivity == null && playlistFragment != null) {
            dialogActivity = playlistFragment.getActivity();
        } else {
            dialogActivity = pActivity;
        }

        // A fragment not attached to an activity gives null here, and then no dialog is shown.
        if (dialogActivity == null) return;

        LayoutInflater inflater = LayoutInflater.from(dialogActivity);
        final View dialoglayout = inflater.inflate(R.layout.dialog_image_picker, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(dialogActivity);
        builder.setView(dialoglayout);

        builder.setCancelable(true);

        final AlertDialog dialog = builder.create();

        //from gallery
        TextView fromGallery = dialoglayout.findViewById(R.id.dialog_image_picker_from_gallery);
        fromGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // From API 33 gallery images need READ_MEDIA_IMAGES; when it is not granted the
                // user is told, the permission is requested with code 99888, and the picker stays
                // open so the option can be tapped again after granting.
                if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(dialogActivity, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_DENIED) {
                    toast.Toaster.error(dialogActivity, dialogActivity.getString(R.string.permission_denided), Toast.LENGTH_LONG).show();
                    AppUtils.requestPermissionIfNeeded(dialogActivity, Manifest.permission.READ_MEDIA_IMAGES, 99888, null);
                    return;
                }

                // ACTION_PICK on the external images collection, limited to image types, opens a
                // gallery chooser whose picked item comes back as the result data of request 11.
                final Intent intent = new Intent(Intent.ACTION_PICK);
                final Uri imageCollection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                intent.setDataAndType(imageCollection, "image/*");

                try {

                    if (albumsFragment != null)
                        albumsFragment.startActivityForResult(intent, 11);
                    else if (artistFragment != null)
                        artistFragment.startActivityForResult(intent, 11);
                    else if (genreFragment != null)
                        genreFragment.startActivityForResult(intent, 11);
                    else if (folderFragment != null)
                        folderFragment.startActivityForResult(intent, 11);
                    else if (musicasFragment != null)
                        musicasFragment.startActivityForResult(intent, 11);
                    else if (playlistFragment != null)
                        playlistFragment.startActivityForResult(intent, 11);
                    else
                        dialogActivity.startActivityForResult(intent, 11);

                } catch (Exception ex) {
                    // A missing app to handle the pick, or any other launch failure, ends in this
                    // toast instead of a crash.
                    toast.Toaster.error(dialogActivity, R.string.msg_img_no_image_browser, Toast.LENGTH_SHORT).show();
                }

                dialog.dismiss();
            }
        });


        //from camera
        TextView fromCamera = dialoglayout.findViewById(R.id.dialog_image_picker_from_camera);
        fromCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // The capture goes to a fixed file in the app's external files directory,
                    // shared with the camera app through a FileProvider whose authority is the
                    // package name plus ".provider"; that authority must match the provider
                    // declared for the app.
                    File photo = new File(dialogActivity.getExternalFilesDir(null) + "/eqCamPic.JPEG");
                    Uri photoUri = FileProvider.getUriForFile(dialogActivity, dialogActivity.getApplicationContext().getPackageName() + ".provider", photo);

                    // Deleting an earlier capture first means a file at this path after the camera
                    // returns belongs to this capture.
                    if (photo.exists()) {
                        photo.delete();
                    }

                    // With EXTRA_OUTPUT set the camera writes the full image to that URI, so the
                    // handler for request 10 reads the file rather than the returned data.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                    if (albumsFragment != null)
                        albumsFragment.startActivityForResult(intent, 10);
                    else if (artistFragment != null)
                        artistFragment.startActivityForResult(intent, 10);
                    else if (genreFragment != null)
                        genreFragment.startActivityForResult(intent, 10);
                    else if (folderFragment != null)
                        folderFragment.startActivityForResult(intent, 10);
                    else if (musicasFragment != null)
                        musicasFragment.startActivityForResult(intent, 10);
                    else if (playlistFragment != null)
                        playlistFragment.startActivityForResult(intent, 10);
                    else
                        dialogActivity.startActivityForResult(intent, 10);

                } catch (Exception ex) {
                    toast.Toaster.error(dialogActivity, R.string.msg_img_no_image_browser, Toast.LENGTH_SHORT).show();
                }

                dialog.dismiss();
            }
        });


        // The black-fonts option in this layout is hidden for every picker shown here.
        CheckBox cbFonts = dialoglayout.findViewById(R.id.dialog_image_picker_black_fonts);
        cbFonts.setVisibility(View.GONE);


        //from download
        TextView fromDownload = dialoglayout.findViewById(R.id.dialog_image_picker_from_download);
        fromDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The search dialog gets the prefix, artist and album to search with; its
                // downloaded path is passed on only when a callback was given.
                new ImageSearchDialog(dialogActivity, pPrefix, pArtist, pAlbum, new DownloadCallback() {
                    @Override
                    public void onDownloaded(String path) {

                        if (callback != null) callback.onPathSelected(path);

                    }
                });


                // The picker closes at once while the search dialog stays up on its own.
                dialog.dismiss();
            }
        });

        try {
            // Showing is skipped on a finishing activity, and any show failure is logged instead
            // of thrown.
            if (!dialogActivity.isFinishing())
                dialog.show();

        } catch (Exception e) {
            AppUtils.logError(true, e, dialogActivity);
        }


    }

    /**
     * Hosts the picker on a plain activity, so gallery and camera results arrive in that
     * activity's onActivityResult.
     */
    public void show2(Activity pActivity, final String pPrefix, final String pArtist, final String pAlbum, final PathCallback callback) {
        showImagePicker(pActivity, null, null, null, null, null, null, pPrefix, pArtist, pAlbum, callback);
    }

    /**
     * Each of these entry points fills only its own fragment slot and leaves the activity null, so
     * the dialog uses that fragment's activity.
     */
    public void showFromAlbums(AlbumsFragment albumsFragment, final String pPrefix, final String pArtist, final String pAlbum, final PathCallback callback) {
        showImagePicker(null, albumsFragment, null, null, null, null, null, pPrefix, pArtist, pAlbum, callback);
    }

    public void showFromSongs(final MusicasFragment musicasFragment, final String pPrefix, final String pArtist, final String pAlbum, final PathCallback callback) {
        showImagePicker(null, null, null, null, null, musicasFragment, null, pPrefix, pArtist, pAlbum, callback);
    }

    public void showFromPlaylist(final PlaylistFragment playlistFragment, final String pPrefix, final String pArtist, final String pAlbum, final PathCallback callback) {
        showImagePicker(null, null, null, null, null, null, playlistFragment, pPrefix, pArtist, pAlbum, callback);
    }

    public void showFromArtists(MusicListFragment artistFragment, final String pPrefix, final String pArtist, final String pAlbum, final PathCallback callback) {
        showImagePicker(null, null, artistFragment, null, null, null, null, pPrefix, pArtist, pAlbum, callback);
    }

    public void showFromFolders(LibraryFragment folderFragment, final String pPrefix, final String pArtist, final String pAlbum, final PathCallback callback) {
        showImagePicker(null, null, null, null, folderFragment, null, null, pPrefix, pArtist, pAlbum, callback);
    }

    public void showFromGenres(app.recents.LibraryFragment genreFragment, final String pPrefix, final String pArtist, final String pAlbum, final PathCallback callback) {
        showImagePicker(null, null, null, genreFragment, null, null, null, pPrefix, pArtist, pAlbum, callback);
    }


}
