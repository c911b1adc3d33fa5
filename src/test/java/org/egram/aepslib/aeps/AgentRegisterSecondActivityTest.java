/*
 * Uploads document photos on the second registration step and checks how the screen marks each
 * one. pick clicks a slot's upload button and confirms the dialog. It then finds the gallery
 * request among the started activities and answers it with a JPEG made by photo. frame reads the
 * slot's colour. The server's answer to each image sets that colour and decides whether submit is
 * enabled.
 */
package org.egram.aepslib.aeps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.egram.aepslib.Aeps;
import org.egram.aepslib.R;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics mode makes the JPEG files written here decode to real bitmaps on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AgentRegisterSecondActivityTest {
    /**
     * Indexed by slot − 1: slot 1 is index 0 and slot 4 is index 3, in the same order as IMAGES.
     */
    private static final int[] UPLOADS = {R.id.aeps_doc1_upload, R.id.aeps_doc2_upload, R.id.aeps_doc3_upload, R.id.aeps_doc4_upload};
    private static final int[] IMAGES = {R.id.aeps_doc1_image, R.id.aeps_doc2_image, R.id.aeps_doc3_image, R.id.aeps_doc4_image};

    /**
     * Each test gets a fresh folder for its photo files, and the folder is removed afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AgentRegisterSecondActivity screen;

    @Before
    public void setUp() throws Exception {
        Aeps.server();
        screen = Robolectric.buildActivity(AgentRegisterSecondActivity.class, new Intent().putExtra("ReferenceId", "9000000003")
                .putExtra("ServiceCode", "AEPS").putExtra("Provider", "KOTAK")).setup().get();
    }

    /** A photo of a document, width x height pixels. */
    private File photo(int width, int height, Color color) throws Exception {
        // A solid single-colour RGB image of the given size, which is enough for the size check
        // the server applies.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        File file = folder.newFile();
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /** Picks the image from the gallery for document slot 1-4, as the gallery app answers. */
    private void pick(int slot, File image) {
        screen.findViewById(UPLOADS[slot - 1]).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper work, so the gallery request is started before the code looks
        // for it.
        shadowOf(Looper.getMainLooper()).idle();
        // Skips any other started activity; if no match is found, the next line throws a
        // NullPointerException.
        IntentForResult pick = Aeps.nextStarted(screen, Intent.ACTION_GET_CONTENT);
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    private int frame(int slot) {
        View image = screen.findViewById(IMAGES[slot - 1]);
        // The cast assumes the slot's background is a plain ColorDrawable.
        return ((ColorDrawable) image.getBackground()).getColor();
    }

    @Test
    public void theFourDocumentsAreUploadedThenTheRegistrationIsSubmitted() throws Exception {
        Color[] colors = {Color.ORANGE, Color.BLUE, Color.GREEN, Color.MAGENTA};
        for (int slot = 1; slot <= 4; slot++) {
            pick(slot, photo(1600, 1200, colors[slot - 1]));
        }
        View submit = screen.findViewById(R.id.aeps_register_next);
        // Submit turns on only after all four images are accepted, so this waits for the server's
        // answers.
        Aeps.until(submit::isEnabled);
        int ok = ContextCompat.getColor(screen, R.color.aeps_ok);
        // Slots 2 and 4 are sampled for the accepted colour.
        assertEquals(ok, frame(2));
        assertEquals(ok, frame(4));

        submit.performClick();
        View nextStep = screen.findViewById(R.id.aeps_register_next_step);
        // Submitting shows the next step, and that step's done button is enabled.
        Aeps.until(() -> nextStep.getVisibility() == View.VISIBLE);
        assertTrue(screen.findViewById(R.id.aeps_register_done).isEnabled());
    }

    @Test
    public void anImageTheServerRefusesIsMarkedAndKeepsTheSubmitOff() throws Exception {
        pick(1, photo(800, 600, Color.ORANGE));
        pick(2, photo(150, 100, Color.BLUE));
        Aeps.until(() -> Aeps.snackbar(screen) != null);
        // The refusal message names the image's pixel size, here 150 by 100.
        assertEquals("The image is too small (150x100): please upload a clearer picture", Aeps.snackbar(screen));
        assertEquals(ContextCompat.getColor(screen, R.color.aeps_error), frame(2));
        // One refused slot keeps submit disabled, whatever slot 1's state is.
        assertFalse(screen.findViewById(R.id.aeps_register_next).isEnabled());
    }
}
