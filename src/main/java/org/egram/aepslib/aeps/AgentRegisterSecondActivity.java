/*
 * Each of the four slots has an image, a progress view and an upload button at the same array
 * index, the slot number minus one. A click records the slot in pickingSlot and offers gallery or
 * camera. ImagePicker reports the chosen Uri to onImagePicked, which hands the file path and that
 * slot to ImageDecodeTask, and onImageDecoded turns a bitmap into a Base64 JPEG. The static
 * setters record upload outcomes, and the next button stays off until onUploadFinished finds the
 * photo and all three upload flags set. ImagePicker needs this activity's activity results and
 * permission results forwarded to finish a pick.
 */
package org.egram.aepslib.aeps;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.seldeto.imagepicker.ImagePicker;
import com.seldeto.imagepicker.OnImagePickedListener;

import org.egram.aepslib.R;

import java.io.ByteArrayOutputStream;

import maha.AgentRegisterCallback;
import maha.AgentRegisterKycCallback;
import maha.AgentRegisterOtpCallback;
import maha.AgentRegisterVerifyCallback;
import maha.ApiService;
import maha.ImageDecodeTask;

/**
 * The document step of the agent's registration with a provider: four images (the agent's photo,
 * Aadhaar card, PAN card, shop photo) picked with ImagePicker and decoded by ImageDecodeTask. Images
 * 2-4 are uploaded as they come (AgentRegisterVerify/Otp/KycCallback); the photo goes with the
 * submit (AgentRegisterCallback), which the button allows once all four are in.
 */
public class AgentRegisterSecondActivity extends AppCompatActivity implements OnImagePickedListener {
    /**
     * Slot n (1-4) uses index n-1 in all three arrays.
     */
    private final ImageView[] images = new ImageView[4];
    private final View[] progresses = new View[4];
    private final View[] uploadButtons = new View[4];
    private View rootLayout;
    private View progressView;
    private View nextButton;
    private View registerButton;
    private View nextStepView;
    private Dialog progressDialog;
    private ImagePicker imagePicker;
    /**
     * Slot 1-4 of the upload button last clicked; read when the picked image arrives.
     */
    private int pickingSlot;
    /**
     * Base64 JPEG of slot 1, null until that image is decoded; sent only with the submit.
     */
    private String photo;
    /**
     * Set through the static setters; onUploadFinished needs all three true.
     */
    private boolean secondImageUploaded;
    private boolean thirdImageUploaded;
    private boolean fourthImageUploaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aeps_activity_agent_register);
        setTitle(R.string.aeps_register_title);
        rootLayout = findViewById(R.id.aeps_register_root);
        progressView = findViewById(R.id.aeps_register_progress);
        nextButton = findViewById(R.id.aeps_register_next);
        registerButton = findViewById(R.id.aeps_register_done);
        nextStepView = findViewById(R.id.aeps_register_next_step);
        imagePicker = new ImagePicker(this, this);
        // One row per slot: image, progress and upload button ids.
        int[][] rows = {{R.id.aeps_doc1_image, R.id.aeps_doc1_progress, R.id.aeps_doc1_upload},
                {R.id.aeps_doc2_image, R.id.aeps_doc2_progress, R.id.aeps_doc2_upload},
                {R.id.aeps_doc3_image, R.id.aeps_doc3_progress, R.id.aeps_doc3_upload},
                {R.id.aeps_doc4_image, R.id.aeps_doc4_progress, R.id.aeps_doc4_upload}};
        for (int i = 0; i < 4; i++) {
            images[i] = findViewById(rows[i][0]);
            progresses[i] = findViewById(rows[i][1]);
            uploadButtons[i] = findViewById(rows[i][2]);
            // A fresh copy per iteration, because the lambda cannot capture the changing loop
            // variable i.
            int slot = i + 1;
            uploadButtons[i].setOnClickListener(v -> choosePicture(slot));
        }
        nextButton.setOnClickListener(v -> submit());
        // Closes the screen; it does not send anything.
        registerButton.setOnClickListener(v -> finish());
    }

    private void choosePicture(int slot) {
        pickingSlot = slot;
        // The positive button opens the gallery (true), the negative one the camera (false).
        new AlertDialog.Builder(this).setTitle(R.string.aeps_pick_title)
                .setPositiveButton(R.string.aeps_gallery, (d, w) -> imagePicker.choosePicture(true))
                .setNegativeButton(R.string.aeps_camera, (d, w) -> imagePicker.choosePicture(false)).show();
    }

    @Override
    public void onImagePicked(Uri uri) {
        Dialog dialog = ProgressDialog.show(this, null, getString(R.string.aeps_please_wait));
        // The slot recorded at click time travels with the task, together with the file path and
        // the dialog.
        new ImageDecodeTask(this, uri.getPath(), dialog, pickingSlot).execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so ImagePicker can finish the gallery or camera pick it started; permission
        // results are forwarded below for the same reason.
        imagePicker.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        imagePicker.handlePermission(requestCode, grantResults);
    }

    /** Shows the decoded image of slot 1-4; the photo is kept for the submit, the others are uploaded. */
    public void onImageDecoded(Bitmap image, int slot) {
        // slot must be 1-4; any other value is outside the arrays.
        images[slot - 1].setImageBitmap(image);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // JPEG at quality 85; NO_WRAP keeps the Base64 text on one line, without newlines.
        image.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
        String encoded = Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
        // The photo is not uploaded on its own: it is stored and shown, and the next button is
        // rechecked.
        if (slot == 1) {
            photo = encoded;
            setViewVisible(this, progresses[0], false);
            setViewVisible(this, images[0], true);
            onUploadFinished(this);
            return;
        }
        // Blocks a second upload of this slot while the first is in flight.
        uploadButtons[slot - 1].setClickable(false);
        String referenceId = getIntent().getStringExtra("ReferenceId");
        // Slot 2 goes with the Verify callback, 3 with Otp, and any other slot, that is 4, with
        // Kyc.
        ApiService.get().uploadDocument(referenceId, slot, encoded).enqueue(slot == 2 ? new AgentRegisterVerifyCallback(this)
                : slot == 3 ? new AgentRegisterOtpCallback(this) : new AgentRegisterKycCallback(this));
    }

    private void submit() {
        // Made unclickable so the registration is not sent twice; the progress view replaces the
        // register button while it runs.
        nextButton.setClickable(false);
        setVisibility(this, progressView, true);
        setVisibility(this, registerButton, false);
        progressDialog = ProgressDialog.show(this, null, getString(R.string.aeps_please_wait));
        ApiService.get().registerAgent(getIntent().getStringExtra("ReferenceId"), getIntent().getStringExtra("ServiceCode"),
                getIntent().getStringExtra("Provider"), photo).enqueue(new AgentRegisterCallback(this));
    }

    /** Largest power of 2 that keeps the decoded image at least reqWidth x reqHeight. */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // options must carry outWidth and outHeight. Example: 4000x3000 asked for 1000x750: 2
        // gives 2000x1500, 4 gives 1000x750, still large enough, and 8 would give 500x375, so 4 is
        // returned. An image already smaller than the request returns 1.
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    public static void setViewVisible(AgentRegisterSecondActivity activity, View view, boolean visible) {
        // GONE rather than INVISIBLE, so a hidden view also gives up its layout space.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static void setVisibility(AgentRegisterSecondActivity activity, View view, boolean visible) {
        // Same as setViewVisible.
        setViewVisible(activity, view, visible);
    }

    public static void setViewEnabled(AgentRegisterSecondActivity activity, View view, boolean enabled) {
        view.setEnabled(enabled);
    }

    /** A green frame round an image that the server took, a red one round an image it refused. */
    public static void showUploadStatus(AgentRegisterSecondActivity activity, View image, boolean uploaded) {
        image.setBackgroundColor(ContextCompat.getColor(activity, uploaded ? R.color.aeps_ok : R.color.aeps_error));
    }

    /** The submit button is on once the photo is in and images 2-4 are uploaded. */
    public static void onUploadFinished(AgentRegisterSecondActivity activity) {
        // The setters below do not recheck the button, so this must run again after any upload
        // flag changes.
        activity.nextButton.setEnabled(activity.photo != null && activity.secondImageUploaded
                && activity.thirdImageUploaded && activity.fourthImageUploaded);
    }

    public static void showNextStep(AgentRegisterSecondActivity activity, boolean show) {
        // Exactly one of the next-step view and the next button is shown.
        setViewVisible(activity, activity.nextStepView, show);
        setViewVisible(activity, activity.nextButton, !show);
    }

    public static void hideProgressDialog(AgentRegisterSecondActivity activity) {
        // progressDialog is set only by submit(), so this may run only after a submit.
        activity.progressDialog.dismiss();
    }

    public static void setSecondImageUploaded(AgentRegisterSecondActivity activity, boolean uploaded) {
        // Does not recheck the next button; call onUploadFinished afterwards.
        activity.secondImageUploaded = uploaded;
    }

    public static void setThirdImageUploaded(AgentRegisterSecondActivity activity, boolean uploaded) {
        activity.thirdImageUploaded = uploaded;
    }

    public static void setFourthImageUploaded(AgentRegisterSecondActivity activity, boolean uploaded) {
        activity.fourthImageUploaded = uploaded;
    }

    /**
     * Static accessors for code outside this class; getRootLayout and getRootView return the same
     * view.
     */
    public static View getRootLayout(AgentRegisterSecondActivity activity) {
        return activity.rootLayout;
    }

    public static View getRootView(AgentRegisterSecondActivity activity) {
        return activity.rootLayout;
    }

    public static View getProgressView(AgentRegisterSecondActivity activity) {
        return activity.progressView;
    }

    public static View getRegisterButton(AgentRegisterSecondActivity activity) {
        return activity.registerButton;
    }

    public static View getNextButton(AgentRegisterSecondActivity activity) {
        return activity.nextButton;
    }

    /**
     * Index 0-3 in the slot accessors below holds slots 1-4.
     */
    public static ImageView getFirstImage(AgentRegisterSecondActivity activity) {
        return activity.images[0];
    }

    public static View getFirstProgress(AgentRegisterSecondActivity activity) {
        return activity.progresses[0];
    }

    public static ImageView getSecondImage(AgentRegisterSecondActivity activity) {
        return activity.images[1];
    }

    public static View getSecondProgress(AgentRegisterSecondActivity activity) {
        return activity.progresses[1];
    }

    public static View getSecondUploadButton(AgentRegisterSecondActivity activity) {
        return activity.uploadButtons[1];
    }

    public static ImageView getThirdImage(AgentRegisterSecondActivity activity) {
        return activity.images[2];
    }

    public static View getThirdProgress(AgentRegisterSecondActivity activity) {
        return activity.progresses[2];
    }

    public static View getThirdUploadButton(AgentRegisterSecondActivity activity) {
        return activity.uploadButtons[2];
    }

    public static ImageView getFourthImage(AgentRegisterSecondActivity activity) {
        return activity.images[3];
    }

    public static View getFourthProgress(AgentRegisterSecondActivity activity) {
        return activity.progresses[3];
    }

    public static View getFourthUploadButton(AgentRegisterSecondActivity activity) {
        return activity.uploadButtons[3];
    }
}
