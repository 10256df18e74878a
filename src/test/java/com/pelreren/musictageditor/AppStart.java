/*
 * Runs the app once to show what a user would see and asserts nothing: it sets up the host on the
 * chosen folder, launches, prints the visible texts and saves a screenshot.
 */
package com.pelreren.musictageditor;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import media.MediaScannerStandIn;

/**
 * The start (README): builds the host, launches the app through its launcher intent on a music
 * folder (-Dmusic=PATH, else the samples) that it opens, prints what the screen shows and writes it as a PNG
 * (-Dscreen=PATH, default target/screen.png; drawn with -Drobolectric.graphicsMode=NATIVE). Run only by
 * name: mvn test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerStandIn.class, qualifiers = "w411dp-h891dp")
public class AppStart {
    @Test
    public void start() throws Exception {
        // An unset or empty -Dmusic falls back to AppHost.SAMPLES; any other path is copied as
        // given and must be a directory.
        String music = System.getProperty("music", "");
        File folder = AppHost.setUp(music.isEmpty() ? AppHost.SAMPLES : new File(music));
        Activity activity = AppHost.launch(folder.getPath()).get();
        // The decor view is the window's root, so both the texts and the picture include the
        // action bar as well as the content.
        View root = activity.getWindow().getDecorView();
        System.out.println("--- " + activity.getClass().getSimpleName() + " shows:");
        System.out.print(AppHost.visibleTexts(root));
        File png = new File(System.getProperty("screen", "target/screen.png"));
        AppHost.writePng(root, png);
        System.out.println("--- screenshot: " + png.getAbsolutePath());
    }
}
