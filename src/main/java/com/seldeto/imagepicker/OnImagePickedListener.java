/*
 * Callback with a single method that receives the picked image as a Uri.
 */
package com.seldeto.imagepicker;

import android.net.Uri;

public interface OnImagePickedListener {

    void onImagePicked(Uri uri);
}
