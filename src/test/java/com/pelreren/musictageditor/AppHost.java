/*
 * Prepares a Robolectric app for end-to-end tests and offers helpers to read what the app did.
 * setUp starts WebStandIn once per JVM and registers MediaStoreStandIn. It clears FileProvider's
 * cached roots, grants storage permissions and mounts a primary emulated volume when none exists.
 * It then copies a source folder into Music on external storage and scans each copy. launch must
 * follow setUp, because the activity reads CurrentDirectory from the default preferences. The
 * remaining helpers read tags back, walk view trees and render a view to PNG.
 */
package com.pelreren.musictageditor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.pelreren.musictageditor.Object.MusicTag;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import media.MediaScannerStandIn;
import media.MediaStoreStandIn;
import web.WebStandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Puts the app in its host: the MediaStore stand-in registered, the web stand-in running, storage
 * permission granted, and a music folder copied onto the emulated external storage and scanned.
 * Tests use it with @Config(shadows = MediaScannerStandIn.class); so does the start.
 */
public final class AppHost {
    public static final File SAMPLES = new File("src/test/resources/music");
    /**
     * Static so that one server serves every test in the JVM; setUp starts it only on the first
     * call.
     */
    private static WebStandIn web;

    /** Sets up the host and returns the music folder on external storage. */
    public static File setUp(File source) throws IOException {
        if (web == null) web = WebStandIn.start();
        MediaStoreStandIn.register();
        Application app = RuntimeEnvironment.getApplication();
        // FileProvider keeps its roots in a static cache, and each test has its own external storage.
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an unchecked error, so every caller fails at setup and
            // not later.
            throw new IllegalStateException(e);
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The emulated external storage is the one mounted volume (StorageVolume.loadVolumes asks StorageManager).
        StorageManager storage = app.getSystemService(StorageManager.class);
        // Checked first so that calling setUp again in the same environment does not add a second
        // volume.
        if (shadowOf(storage).getVolumeList().length == 0) {
            shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("emulated", Environment.getExternalStorageDirectory(),
                    "Internal shared storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                    .setIsPrimary(true).setIsEmulated(true).setIsRemovable(false).build());
        }
        // The copy keeps the source folder's own name: SAMPLES, for example, ends up in
        // Music/music on external storage.
        File music = new File(Environment.getExternalStorageDirectory(), "Music/" + source.getName());
        music.mkdirs();
        // Only the folder's direct entries are copied and scanned; a missing or non-directory
        // source makes listFiles return null, and the loop then throws NullPointerException.
        for (File f : source.listFiles()) {
            File to = new File(music, f.getName());
            // REPLACE_EXISTING lets a repeated setUp overwrite earlier copies; each copy is
            // scanned at once so the media store knows it before launch.
            Files.copy(f.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            MediaScannerStandIn.scan(app, to.getPath());
        }
        return music;
    }

    /** Starts the activity that the manifest's launcher intent names, on that music folder. */
    public static ActivityController<? extends Activity> launch(String directory) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // commit, not apply, so the value is written synchronously before the activity reads it
        // during setup.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("CurrentDirectory", directory).commit();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launcher intent, so the helper follows whichever activity the
        // manifest names without referring to it directly.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return controller;
    }

    /** Lets background work finish and its results reach the main thread, 2 s of the app's clock. */
    public static void idle() {
        // Twenty rounds: each advances the main looper clock by 100 ms, running the tasks that
        // fall due, then sleeps 50 ms of real time so worker threads can post results; 20 × 100 ms
        // makes the 2 s.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The picture in the file's tags, read back through libmain; empty when it has none. */
    public static byte[] picture(File file) {
        MusicTag tag = new MusicTag();
        // assertTrue makes an unreadable file fail the calling test; close releases the file
        // before the bytes are returned.
        assertTrue(tag.openFile(file.getPath()));
        byte[] data = tag.g();
        tag.close();
        // A null result becomes an empty array, so callers can compare lengths and arrays
        // directly.
        return data == null ? new byte[0] : data;
    }

    /** The texts the screen shows, one per line, in layout order. */
    public static String visibleTexts(View view) {
        StringBuilder sb = new StringBuilder();
        // isShown requires the view and all its ancestors to be visible; empty texts are left out,
        // and children are still walked after their parent.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) sb.append(visibleTexts(group.getChildAt(i)));
        }
        return sb.toString();
    }

    /** The first view of a class in a view tree. */
    public static <T extends View> T find(View view, Class<T> cls) {
        // Depth-first and pre-order: the view itself is tested before its children, and the first
        // match in child order wins; returns null when nothing matches.
        if (cls.isInstance(view)) return cls.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Draws the view into an ARGB_8888 bitmap of its laid-out size and writes it as PNG, which
     * ignores the quality argument. Math.max turns a view not yet laid out (0 wide or high) into a
     * 1×1 bitmap, because createBitmap rejects zero sizes.
     */
    public static void writePng(View view, File out) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }
}
