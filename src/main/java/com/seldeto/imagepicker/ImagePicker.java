/*
 * Turns a gallery pick or a camera shot into one local JPEG file and reports its file Uri.
 * choosePicture starts either path. openCamera may first ask for the permission and is re-entered
 * from handlePermission when that is granted. The host forwards onActivityResult to
 * handleActivityResult, which copies a gallery image into a new file, optionally crops it and
 * calls the listener. imageFile carries the current file from openCamera to that result and is
 * also read through getImageFile.
 */
package com.seldeto.imagepicker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks an image from the gallery or takes one with the camera into a file of the app's cache
 * (shared with the camera app through CustomFileProvider), centre-cropped to an aspect ratio when
 * asked, and hands its Uri to the listener. The host activity passes on its activity and permission
 * results.
 */
public class ImagePicker implements ImagePickerContract {
    /**
     * These codes let handleActivityResult and handlePermission ignore results meant for the
     * host's own requests.
     */
    public static final int GALLERY_REQUEST = 3301;
    public static final int CAMERA_REQUEST = 3302;
    public static final int CAMERA_PERMISSION_REQUEST = 3303;

    private final Activity activity;
    private final OnImagePickedListener listener;
    /**
     * Replaced on each camera start or gallery result, so getImageFile returns the latest image
     * only.
     */
    private File imageFile;
    private boolean crop;
    private int aspectX;
    private int aspectY;

    public ImagePicker(Activity activity, OnImagePickedListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void choosePicture(boolean fromGallery) {
        if (fromGallery) {
            activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), GALLERY_REQUEST);
        } else {
            openCamera();
        }
    }

    @Override
    public void openCamera() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The camera starts only after the grant, when handlePermission calls openCamera
            // again.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
            return;
        }
        try {
            imageFile = newImageFile();
        } catch (IOException e) {
            Log.e("ImagePicker", "" + e);
            return;
        }
        // The authority is the package name plus ".imagepicker.provider"; getUriForFile throws if
        // no provider with that authority covers the cache images folder.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".imagepicker.provider", imageFile);
        // The camera app writes the photo straight into imageFile; the write grant is what lets it
        // open the content Uri.
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), CAMERA_REQUEST);
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and unknown request codes return without calling the listener.
        if (resultCode != Activity.RESULT_OK || (requestCode != GALLERY_REQUEST && requestCode != CAMERA_REQUEST)) {
            return;
        }
        try {
            if (requestCode == GALLERY_REQUEST) {
                // The picked content is copied into a file of the app's own, so cropping and the
                // listener always work on a plain file.
                imageFile = newImageFile();
                try (InputStream in = activity.getContentResolver().openInputStream(data.getData());
                     OutputStream out = new FileOutputStream(imageFile)) {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the stream, which ends the loop.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            // Crop applies only after setWithImageCrop, and it overwrites the file before the
            // listener sees it.
            if (crop) {
                cropImage();
            }
            // Any IOException above is logged instead, and the listener is not called.
            listener.onImagePicked(Uri.fromFile(imageFile));
        } catch (IOException e) {
            Log.e("ImagePicker", "" + e);
        }
    }

    @Override
    public void handlePermission(int requestCode, int[] grantResults) {
        // Only the first grant result is checked, since only the camera permission is requested.
        if (requestCode == CAMERA_PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    @Override
    public File getImageFile() {
        return imageFile;
    }

    @Override
    public ImagePicker setWithImageCrop(int aspectX, int aspectY) {
        // Returns this so it can be chained after the constructor; the setting lasts for every
        // later pick.
        crop = true;
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        return this;
    }

    @Override
    public ImagePicker setWithImageCrop() {
        // A square crop, the same as setWithImageCrop(1, 1).
        return setWithImageCrop(1, 1);
    }

    private File newImageFile() throws IOException {
        File dir = new File(activity.getCacheDir(), "images");
        // createTempFile gives each image a unique name, so an earlier image file is never
        // overwritten.
        dir.mkdirs();
        return File.createTempFile("picked", ".jpg", dir);
    }

    /** Cuts the largest centred aspectX:aspectY part out of the image file. */
    private void cropImage() throws IOException {
        // A file that does not decode as an image is left as it is.
        Bitmap image = BitmapFactory.decodeFile(imageFile.getPath());
        if (image == null) {
            return;
        }
        // Width is capped by what the height allows. For example, 4000x3000 at 1:1 gives width
        // min(4000, 3000) = 3000 and height 3000, cut from x 500, y 0. At 16:9 a 3000x4000 image
        // gives width 3000 and height 3000*9/16 = 1687 in integer division, cut from y
        // (4000-1687)/2 = 1156.
        int width = Math.min(image.getWidth(), image.getHeight() * aspectX / aspectY);
        int height = width * aspectY / aspectX;
        Bitmap cropped = Bitmap.createBitmap(image, (image.getWidth() - width) / 2, (image.getHeight() - height) / 2, width, height);
        // The cropped image replaces the original in the same file as JPEG at quality 90.
        try (OutputStream out = new FileOutputStream(imageFile)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
