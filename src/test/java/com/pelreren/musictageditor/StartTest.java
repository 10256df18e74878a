/*
 * Launches the app with the sample music folder laid out by AppHost, and checks that the first
 * screen is MainActivity and that every sample file name, artist and album appears in the visible
 * view tree.
 */
package com.pelreren.musictageditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import media.MediaScannerStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerStandIn.class, qualifiers = "w411dp-h891dp")
public class StartTest {
    /** The launcher intent opens MainActivity, whose folder list shows the songs with their tags. */
    @Test
    public void startShowsTheMusicFolderWithTags() throws Exception {
        File folder = AppHost.setUp(AppHost.SAMPLES);
        Activity activity = AppHost.launch(folder.getPath()).get();
        assertEquals(MainActivity.class, activity.getClass());
        // All visible text arrives as one string, so each check below is a substring test and does
        // not tie an artist to its own file row.
        String shown = AppHost.visibleTexts(activity.getWindow().getDecorView());
        for (String text : new String[]{"morning_tone.mp3", "Ann Example", "Test Tones",
                "evening_tone.flac", "Bob Sample", "Lossless Samples", "night_tone.ogg", "Cid Demo",
                "dawn_tone.m4a", "Dee Test", "Early Light"}) {
            // The message carries the whole shown text, so a failure also shows what was there
            // instead.
            assertTrue(text + " in\n" + shown, shown.contains(text));
        }
    }
}
