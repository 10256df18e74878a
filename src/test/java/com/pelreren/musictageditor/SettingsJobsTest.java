package com.pelreren.musictageditor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.pelreren.musictageditor.activity.SettingsActivity;
import com.pelreren.musictageditor.service.RefreshMediaStoreService;

import app.scan.BaseBatchService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import media.MediaScannerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings jobs, driven from the settings screen opened from the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerStandIn.class)
public class SettingsJobsTest {
    File music;
    MainActivity main;
    ActivityController<SettingsActivity> settings;

    @Before
    public void setUp() throws Exception {
        music = AppHost.setUp(AppHost.SAMPLES);
        main = (MainActivity) AppHost.launch().get();
    }

    /** Clicks the drawer's Settings item and starts the activity it asked for (request 259). */
    SettingsActivity openSettings() {
        NavigationView nav = main.findViewById(R.id.nav_view2);
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(259, started.requestCode);
        settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup();
        AppHost.idle();
        return settings.get();
    }

    static Preference pref(SettingsActivity activity, String key) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.fragContainer);
        return fragment.findPreference(key);
    }

    @Test
    public void opensFromDrawerAndShowsPreferences() {
        SettingsActivity activity = openSettings();
        String shown = AppHost.visibleTexts(activity.getWindow().getDecorView());
        System.out.println(shown);
        assertTrue(shown, shown.contains("Settings"));
        assertTrue(shown, shown.contains("Tabs"));
    }

    @Test
    public void refreshMediaStore() throws Exception {
        // the MediaStore is stale: one song's file is gone, a new song was never scanned
        assertTrue(new File(music, "evening_tone.flac").delete());
        Files.copy(new File(music, "morning_tone.mp3").toPath(), new File(music, "late_tone.mp3").toPath());
        SettingsActivity activity = openSettings();
        SystemClock.sleep(2000);
        pref(activity, "refresh_mediastore").performClick();
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(RefreshMediaStoreService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(RefreshMediaStoreService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 100 && BaseBatchService.isAnyRunning(); i++) AppHost.idle();
        AppHost.idle();

        assertEquals(Arrays.asList(new File(music, "dawn_tone.m4a").getPath(), new File(music, "late_tone.mp3").getPath(),
                new File(music, "morning_tone.mp3").getPath(), new File(music, "night_tone.ogg").getPath()), mediaStorePaths());
        System.out.println(activity.progressDialog.messageView.getText());
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println(shadowOf(done).getMessage());
    }

    List<String> mediaStorePaths() {
        List<String> paths = new ArrayList<>();
        try (Cursor c = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"}, null, null, "_data")) {
            while (c.moveToNext()) paths.add(c.getString(0));
        }
        return paths;
    }
}
