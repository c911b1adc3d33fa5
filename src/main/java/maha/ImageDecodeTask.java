/*
 * Decodes a chosen image file off the main thread for one of four upload slots on the agent
 * registration screen. It downsamples toward 600×600 using the activity's calculateInSampleSize.
 * Back on the main thread it dismisses the dialog, shows the progress indicator and hides the
 * image of the slot named by imageType, then passes the bitmap to owner.onImageDecoded.
 */
package maha;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import org.egram.aepslib.aeps.AgentRegisterSecondActivity;

public class ImageDecodeTask extends AsyncTask<Void, Void, Bitmap> {
    public final AgentRegisterSecondActivity owner;
    public final String imagePath;
    public final Dialog dialog;
    /**
     * Slot number from 1 to 4. Other values skip the view changes but still reach onImageDecoded.
     */
    public final int imageType;

    public ImageDecodeTask(AgentRegisterSecondActivity agentRegisterSecondActivity, String imagePath, Dialog dialog, int type) {
        owner=agentRegisterSecondActivity;
        this.imagePath=imagePath;
        this.dialog=dialog;
        imageType=type;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    public Bitmap doInBackground(Void... params) {

        // getAllocationByteCount exists only from API 19. This log decodes the file once at full
        // size just to report its memory use.
        if(Build.VERSION.SDK_INT>=19){
            Log.w("tests","size1: "+BitmapFactory.decodeFile(imagePath).getAllocationByteCount());
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth and
        // outHeight, which the sample size is computed from.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        options.inSampleSize = AgentRegisterSecondActivity.calculateInSampleSize(options, 600, 600);
        // This must be cleared before the real decode, or the next call would again return no
        // bitmap.
        options.inJustDecodeBounds = false;
        Bitmap photo=BitmapFactory.decodeFile(imagePath, options);

        if(Build.VERSION.SDK_INT>=19){
            Log.w("ztest","size2: "+photo.getAllocationByteCount());
        }

        BitmapFactory.decodeFile("");

        return photo;
    }

    @Override
    public void onPostExecute(Bitmap photo) {
        super.onPostExecute(photo);
        // Runs on the main thread, so the dialog and the views can be touched here.
        dialog.dismiss();

        // For the chosen slot the spinner is shown and the image is hidden, the reverse of what
        // the upload callbacks do when they finish.
        switch (imageType){
            case 1:
                AgentRegisterSecondActivity.setViewVisible(owner, AgentRegisterSecondActivity.getFirstProgress(owner), true);
                AgentRegisterSecondActivity.setViewVisible(owner, AgentRegisterSecondActivity.getFirstImage(owner), false);
                break;
            case 2:
                AgentRegisterSecondActivity.setViewVisible(owner, AgentRegisterSecondActivity.getSecondProgress(owner), true);
                AgentRegisterSecondActivity.setViewVisible(owner, AgentRegisterSecondActivity.getSecondImage(owner), false);
                break;
            case 3:
                AgentRegisterSecondActivity.setViewVisible(owner, AgentRegisterSecondActivity.getThirdProgress(owner), true);
                AgentRegisterSecondActivity.setViewVisible(owner, AgentRegisterSecondActivity.getThirdImage(owner), false);
                break;
            case 4:
                AgentRegisterSecondActivity.setViewVisible(owner, AgentRegisterSecondActivity.getFourthProgress(owner), true);
                AgentRegisterSecondActivity.setViewVisible(owner, AgentRegisterSecondActivity.getFourthImage(owner), false);
                break;
        }
        owner.onImageDecoded(photo, imageType);
    }
}
