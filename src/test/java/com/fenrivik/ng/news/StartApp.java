/*
 * Follows the app's own chain of startActivity calls from StartupActivity until a screen starts
 * nothing more. Each activity is built from the intent the previous one started, and the app's
 * work is settled before that next intent is read. The last screen, or a dialog still showing over
 * it, is then drawn into a bitmap, and its visible texts are printed depth first.
 */
package com.fenrivik.ng.news;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): runs the stand-in news server and launches StartupActivity as Android
 * would, starting each activity the app asks for, then saves the screen it reaches as a PNG and
 * prints the texts on it. Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Started before the first activity so any request the app makes can be answered.
        TestSupport.startServer();
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.fenrivik.ng.news", StartupActivity.class.getName());
        Activity activity = null;
        while (intent != null) {
            // The class comes from the intent's explicit component, so the loop only follows
            // intents that name their activity.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("Starting " + screen.getSimpleName());
            activity = Robolectric.buildActivity(screen, intent).setup().get();
            // Settling lets background loads finish and post their results, which can be what
            // starts the next activity.
            TestSupport.settle();
            // Null ends the loop, leaving activity as the last screen reached.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        View screenView = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog still showing is drawn instead, since it covers the screen.
        if (dialog != null && dialog.isShowing()) {
            screenView = dialog.getWindow().getDecorView();
        }
        File png = new File("target/screen.png");
        // Math.max keeps each size at least 1, because createBitmap rejects a zero width or
        // height, as for a view never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screenView.getWidth()), Math.max(1, screenView.getHeight()), Bitmap.Config.ARGB_8888);
        screenView.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + activity.getClass().getSimpleName() + " saved to " + png.getAbsolutePath());
        printTexts(screenView);
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
