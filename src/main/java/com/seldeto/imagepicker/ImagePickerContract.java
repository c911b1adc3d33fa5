/*
 * Declares what an image picker offers: choosing from the gallery or the camera, handling activity
 * and permission results, exposing the image file, and setting up cropping.
 */
package com.seldeto.imagepicker;

import android.content.Intent;

import java.io.File;

public interface ImagePickerContract {
    void choosePicture(boolean fromGallery);
    void openCamera();
    void handleActivityResult(int requestCode, int resultCode, Intent data);
    void handlePermission(int requestCode, int[] grantResults);
    File getImageFile();
    /**
     * Returns ImagePicker rather than void, so crop setup can be chained onto other calls.
     */
    ImagePicker setWithImageCrop(int aspectX,int aspectY);
    ImagePicker setWithImageCrop();
}
