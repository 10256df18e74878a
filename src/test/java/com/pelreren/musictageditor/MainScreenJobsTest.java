/*
 * Drives MainActivity under Robolectric the way a user would, on a tall screen set by the
 * qualifiers. Each test seeds the sample music with AppHost.setUp and launches the activity on a
 * directory through start. It then clicks rows, crumbs, popup and toolbar menu items, dialog
 * buttons and the drawer. It reads back the shown rows, crumbs, toasts, started intents, files on
 * disk and MediaStore rows. The static helpers find views by their shown text and follow every
 * action with AppHost.idle before anything is asserted. The controller field keeps the launched
 * activity so that the @After method can tear it down.
 */
package com.pelreren.musictageditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.internal.NavigationMenuItemView;
import com.pelreren.musictageditor.Object.MusicInfo;
import com.pelreren.musictageditor.Util.Util;
import com.pelreren.musictageditor.activity.SearchActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import media.MediaScannerStandIn;

import static org.robolectric.Shadows.shadowOf;

/** The folder browser of MainActivity, driven through its rows, popups, menus, crumbs and drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerStandIn.class, qualifiers = "w411dp-h891dp")
public class MainScreenJobsTest {

    /** "/" lists the mounted storage; rows open folders, crumbs jump up, back climbs to "/" and then leaves. */
    @Test
    public void browseVolumesAndFoldersWithCrumbsAndBack() throws Exception {
        // The returned folder is the innermost "music" directory: its parent is the "Music" row
        // and its grandparent the storage root, and the later path and crumb assertions rely on
        // that shape.
        File music = AppHost.setUp(AppHost.SAMPLES);
        // "/" is not a real directory here: it lists the mounted volumes, so the only crumb is
        // "Storage".
        MainActivity activity = start("/");
        assertEquals(Arrays.asList("Storage"), crumbs(activity));
        assertEquals(Arrays.asList("Internal shared storage"), rows(activity));

        click(activity, "Internal shared storage");
        assertTrue(rows(activity).contains("Music"));
        click(activity, "Music");
        assertEquals(Arrays.asList("music"), rows(activity));
        // A folder row shows how many files it holds; the four samples give "4 files".
        assertTrue(AppHost.visibleTexts(row(activity, "music")).contains("4 files"));
        // "Find all music" starts SearchActivity with the folder's path in the SearchDirectory
        // extra and leaves the current folder unchanged.
        popup(activity, "music", R.id.action_findallmusic);
        Intent findAll = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), findAll.getComponent().getClassName());
        assertEquals(music.getPath(), findAll.getStringExtra("SearchDirectory"));
        // Opening a folder from its popup adds one crumb per level, from "Storage" down to the
        // folder.
        popup(activity, "music", R.id.action_opendir);
        assertEquals(Arrays.asList("Storage", "Internal shared storage", "Music", "music"), crumbs(activity));
        // With no sort chosen, files are listed by name, ascending.
        assertEquals(Arrays.asList("dawn_tone.m4a", "evening_tone.flac", "morning_tone.mp3", "night_tone.ogg"), rows(activity));

        // The current crumb, or a long-pressed one, shows its path to copy
        crumb(activity, "music").performClick();
        // The path dialog is the last dialog shown, and its message is the folder's full path.
        AlertDialog path = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(music.getPath(), text(path, android.R.id.message));
        // The neutral button puts the path on the clipboard; idling lets the click handler run
        // before the clip is read.
        path.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppHost.idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(music.getPath(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // A long press on an ancestor crumb shows that ancestor's path but does not navigate, as
        // the currentDirectory check after it shows.
        crumb(activity, "Internal shared storage").performLongClick();
        assertEquals(music.getParentFile().getParent(), text(ShadowDialog.getLatestDialog(), android.R.id.message));
        assertEquals(music, activity.currentDirectory);

        // Back closes an open drawer, and goes nowhere else
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opening without animation makes isDrawerOpen true at once, with no frames to run.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // With the drawer open, back is used up by closing it, so currentDirectory stays on
        // "music".
        activity.onBackPressed();
        AppHost.idle();
        assertEquals(music, activity.currentDirectory);
        drawer.closeDrawer(GravityCompat.START, false); // its closing animation does not run here

        // A plain click on an ancestor crumb navigates to that folder.
        crumb(activity, "Music").performClick();
        AppHost.idle();
        assertEquals(Arrays.asList("music"), rows(activity));
        assertEquals(music.getParentFile(), activity.currentDirectory);

        // Back climbs one level: from "Music" to the storage root, so the crumbs shrink to two.
        activity.onBackPressed();
        AppHost.idle();
        assertEquals(Arrays.asList("Storage", "Internal shared storage"), crumbs(activity));
        // One more back reaches "/", which lists the volumes again and does not finish the
        // activity.
        activity.onBackPressed();
        AppHost.idle();
        assertEquals(Arrays.asList("Internal shared storage"), rows(activity));
        assertFalse(activity.isFinishing());
        // Back at "/" has no level left to climb, so it finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** The sort dialog orders the folder by name, type or date, reversed on request; folders stay first. */
    @Test
    public void sortByNameTypeAndDateReversed() throws Exception {
        File music = AppHost.setUp(AppHost.SAMPLES);
        // An extra subfolder shows that folders stay above files whatever the sort key or
        // direction.
        assertTrue(new File(music, "zeta").mkdir());
        // Listed oldest first: each file's modification time is one minute (60_000 ms) after the
        // one before, so morning_tone is the oldest and dawn_tone the newest.
        String[] byAge = {"morning_tone.mp3", "night_tone.ogg", "evening_tone.flac", "dawn_tone.m4a"};
        for (int i = 0; i < byAge.length; i++) {
            assertTrue(new File(music, byAge[i]).setLastModified(1_600_000_000_000L + i * 60_000L));
        }
        MainActivity activity = start(music.getPath());
        // Default order is by name, with the folder first.
        assertEquals(Arrays.asList("zeta", "dawn_tone.m4a", "evening_tone.flac", "morning_tone.mp3", "night_tone.ogg"), rows(activity));

        // By type sorts on the extension: flac, m4a, mp3, ogg.
        sort(activity, R.id.rbFileType, false);
        assertEquals(Arrays.asList("zeta", "evening_tone.flac", "dawn_tone.m4a", "morning_tone.mp3", "night_tone.ogg"), rows(activity));
        // Reversed type gives ogg, mp3, m4a, flac, and "zeta" still leads.
        sort(activity, R.id.rbFileType, true);
        assertEquals(Arrays.asList("zeta", "night_tone.ogg", "morning_tone.mp3", "dawn_tone.m4a", "evening_tone.flac"), rows(activity));
        // By date runs oldest first, the same order as byAge.
        sort(activity, R.id.rbFileUpdateTime, false);
        assertEquals(Arrays.asList("zeta", "morning_tone.mp3", "night_tone.ogg", "evening_tone.flac", "dawn_tone.m4a"), rows(activity));
        // Reversed date puts the newest, dawn_tone, first.
        sort(activity, R.id.rbFileUpdateTime, true);
        assertEquals(Arrays.asList("zeta", "dawn_tone.m4a", "evening_tone.flac", "night_tone.ogg", "morning_tone.mp3"), rows(activity));

        // The dialog opens on the current order; name, reversed
        activity.toolbar.getMenu().performIdentifierAction(R.id.action_sorting, 0);
        // The dialog reopens on the last choice, update time reversed, so the checks read that
        // state back.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) dialog.findViewById(R.id.rbFileUpdateTime)).isChecked());
        assertTrue(((CheckBox) dialog.findViewById(R.id.cbReserve)).isChecked());
        // Only the key changes; "reverse" stays ticked, so the result is by name, descending.
        dialog.findViewById(R.id.rbFileName).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(Arrays.asList("zeta", "night_tone.ogg", "morning_tone.mp3", "evening_tone.flac", "dawn_tone.m4a"), rows(activity));
    }

    /** Bookmarks come from the menu and the folder popup, show in the drawer and at "/", open from the drawer, and go again. */
    @Test
    public void addAndRemoveBookmarks() throws Exception {
        File music = AppHost.setUp(AppHost.SAMPLES);
        // Starts in "Music", so the toolbar bookmark below adds "Music" and the row popup adds its
        // "music" subfolder.
        MainActivity activity = start(music.getParent());
        activity.toolbar.getMenu().performIdentifierAction(R.id.action_addtobookmarks, 0);
        assertEquals("Added to bookmarks", ShadowToast.getTextOfLatestToast());
        popup(activity, "music", R.id.action_addtobookmarks);
        assertEquals("Added to bookmarks", ShadowToast.getTextOfLatestToast());
        // The bookmark group lists the storage volume first and then the two folders, in the order
        // they were added.
        assertEquals(Arrays.asList("Internal shared storage", "Music", "music"), drawer(activity));

        // At "/" the rows show the same entries as the drawer's bookmark group.
        crumb(activity, "Storage").performClick();
        AppHost.idle();
        assertEquals(Arrays.asList("Internal shared storage", "Music", "music"), rows(activity));

        // A drawer item opens its folder
        activity.navigationView1.getMenu().performIdentifierAction(drawerItem(activity, "music").getItemId(), 0);
        // Selecting the drawer item through its menu runs the same handling as tapping it and
        // navigates to the bookmarked folder.
        AppHost.idle();
        assertEquals(music, activity.currentDirectory);
        assertEquals(4, rows(activity).size());

        // Removed from the row popup at "/" ...
        crumb(activity, "Storage").performClick();
        AppHost.idle();
        // Removing from a row popup at "/" drops both the row and the matching drawer item.
        popup(activity, "music", R.id.action_deletefrombookmark);
        assertEquals(Arrays.asList("Internal shared storage", "Music"), rows(activity));
        assertEquals(Arrays.asList("Internal shared storage", "Music"), drawer(activity));
        // ... and from the drawer item's long-press popup
        View item = drawerView(activity, "Music");
        item.performLongClick();
        AppHost.idle();
        pick(activity, R.id.action_deletefrombookmark);
        assertEquals(Arrays.asList("Internal shared storage"), drawer(activity));
        assertEquals(Arrays.asList("Internal shared storage"), rows(activity));
        // The stored bookmark count drops to 0; the -1 default would show that the key was gone
        // rather than zeroed.
        assertEquals(0, Util.getBookmarkPrefs(activity).getInt("bookmark_count", -1));
    }

    /** Play offers the other players and hands one the song (the ticked one from then on); share hands a chooser the
     *  song's MediaStore uri, or its FileProvider uri when MediaStore lacks it. */
    @Test
    public void playAndShareHandOffIntents() throws Exception {
        File music = AppHost.setUp(AppHost.SAMPLES);
        File song = new File(music, "morning_tone.mp3");
        // The copy under a new name has no MediaStore row when the test checks it, which makes
        // share use the FileProvider uri further down.
        Files.copy(song.toPath(), new File(music, "unscanned.mp3").toPath());
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName player = new ComponentName("org.example.player", "org.example.player.PlayActivity");
        packages.addActivityIfNotPresent(player);
        packages.addIntentFilterForActivity(player, filter(Intent.ACTION_VIEW, "audio/*"));
        ComponentName mailer = new ComponentName("org.example.mail", "org.example.mail.SendActivity");
        packages.addActivityIfNotPresent(mailer);
        packages.addIntentFilterForActivity(mailer, filter(Intent.ACTION_SEND, "*/*"));
        MainActivity activity = start(music.getPath());
        // The expected play and share uri is the song's MediaStore row appended to the external
        // audio uri.
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaId(song));

        popup(activity, "morning_tone.mp3", R.id.action_playmusic);
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView apps = picker.findViewById(R.id.lvIntents);
        // Only the player matches ACTION_VIEW for audio, so the picker lists one app.
        assertEquals(1, apps.getAdapter().getCount());
        ((CheckBox) picker.findViewById(R.id.cbDefault)).setChecked(true);
        // Position 0 is the player; a null view is enough for the list's click listener here.
        apps.performItemClick(null, 0, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());
        assertEquals(uri, play.getData());
        assertEquals(player, play.getComponent());
        popup(activity, "evening_tone.flac", R.id.action_playmusic);
        // No new dialog is shown: with a default ticked, play goes straight to the player.
        assertEquals(picker, ShadowDialog.getLatestDialog());
        play = shadowOf(activity).getNextStartedActivity();
        assertEquals(player, play.getComponent());
        // The data uri carries the row id of the song that was played, not of the first one.
        assertEquals(mediaId(new File(music, "evening_tone.flac")), ContentUris.parseId(play.getData()));

        popup(activity, "morning_tone.mp3", R.id.action_share);
        // Share wraps its ACTION_SEND intent in an ACTION_CHOOSER, with the inner intent in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));

        popup(activity, "unscanned.mp3", R.id.action_share);
        share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Without a MediaStore row the stream is a content uri under the app's FileProvider
        // authority.
        assertEquals("com.pelreren.musictageditor.provider", stream.getAuthority());
        assertTrue(stream.getPath(), stream.getPath().endsWith("/Music/music/unscanned.mp3"));
    }

    /** The file properties dialog shows the tags read from the file; the MediaStore one shows the song's row, or nothing without one. */
    @Test
    public void fileAndMediaStoreProperties() throws Exception {
        File music = AppHost.setUp(AppHost.SAMPLES);
        File song = new File(music, "evening_tone.flac");
        Files.copy(song.toPath(), new File(music, "unscanned.flac").toPath());
        MainActivity activity = start(music.getPath());

        // The file properties dialog reads tags from the file itself.
        popup(activity, "evening_tone.flac", R.id.action_fileproperty);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Bob Sample", text(dialog, R.id.tvArtist));
        assertEquals("Lossless Samples", text(dialog, R.id.tvAlbum));
        assertEquals(song.getPath(), text(dialog, R.id.tvFilepath));
        dialog.dismiss();

        // The MediaStore properties dialog is a separate dialog filled from the song's row,
        // including its id and track.
        popup(activity, "evening_tone.flac", R.id.action_mediastoreproperty);
        Dialog media = ShadowDialog.getLatestDialog();
        assertTrue(media != dialog && media.isShowing());
        assertEquals(String.valueOf(mediaId(song)), text(media, R.id.tvId));
        assertEquals("Bob Sample", text(media, R.id.tvArtist));
        assertEquals("Lossless Samples", text(media, R.id.tvAlbum));
        assertEquals("2", text(media, R.id.tvTrack));
        media.dismiss();

        // The unscanned copy has no row, so no dialog opens and the last dialog is still the
        // closed MediaStore one.
        popup(activity, "unscanned.flac", R.id.action_mediastoreproperty);
        assertEquals(media, ShadowDialog.getLatestDialog());
    }

    /** Rename refuses an empty, a clashing and a forbidden name, keeping the dialog; a good name renames file, row and MediaStore row. */
    @Test
    public void renameFile() throws Exception {
        File music = AppHost.setUp(AppHost.SAMPLES);
        File song = new File(music, "morning_tone.mp3");
        File renamed = new File(music, "sunrise.mp3");
        MainActivity activity = start(music.getPath());

        popup(activity, "morning_tone.mp3", R.id.action_renamefile);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rename field is found by its type and starts out holding the current file name.
        EditText name = AppHost.find(dialog.getWindow().getDecorView(), EditText.class);
        assertEquals("morning_tone.mp3", name.getText().toString());
        // Each pair is a refused name and its expected toast; an empty name gives the same toast
        // as a name that clashes with an existing file.
        for (String[] refused : new String[][]{{"", "A file with this name already exists"},
                {"evening_tone.flac", "A file with this name already exists"},
                {"morning_tone.mp3", activity.getString(R.string.msg_invalid_file_name_same_old_name)},
                {"a:b.mp3", activity.getString(R.string.msg_invalid_file_name_contains_chars)}}) {
            // Clearing toasts first keeps a toast from an earlier case from passing this one.
            ShadowToast.reset();
            name.setText(refused[0]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.idle();
            // The refused name is the assertion message, so a failure shows which case broke.
            assertEquals(refused[0], refused[1], ShadowToast.getTextOfLatestToast());
            // A refused name keeps the dialog open and the file where it was.
            assertTrue(dialog.isShowing());
            assertTrue(song.exists());
        }

        name.setText("sunrise.mp3");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("File renamed", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertFalse(song.exists());
        assertTrue(renamed.exists());
        // The MediaStore row follows the file: none at the old path, one at the new path.
        assertEquals(-1, mediaIdOrNone(song));
        assertTrue(mediaIdOrNone(renamed) > 0);
        assertEquals(Arrays.asList("dawn_tone.m4a", "evening_tone.flac", "night_tone.ogg", "sunrise.mp3"), rows(activity));
        // The renamed row shows the artist read from the file's tags.
        assertTrue(AppHost.visibleTexts(row(activity, "sunrise.mp3")).contains("Ann Example"));
    }

    /** Delete asks first; on yes the file, its MediaStore row and its list row are gone. */
    @Test
    public void deleteFile() throws Exception {
        File music = AppHost.setUp(AppHost.SAMPLES);
        File song = new File(music, "night_tone.ogg");
        MainActivity activity = start(music.getPath());
        assertTrue(mediaIdOrNone(song) > 0);

        popup(activity, "night_tone.ogg", R.id.action_deletefile);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation names the file by its absolute path.
        assertTrue(text(confirm, android.R.id.message).contains(song.getAbsolutePath()));
        // The negative button leaves the file in place.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertTrue(song.exists());

        popup(activity, "night_tone.ogg", R.id.action_deletefile);
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button deletes the file, then its MediaStore row and its list row.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertFalse(song.exists());
        assertEquals(-1, mediaIdOrNone(song));
        assertEquals("File deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("dawn_tone.m4a", "evening_tone.flac", "morning_tone.mp3"), rows(activity));
    }

    /** "Related file names" selects the row and opens the batch rename dialog over it. */
    @Test
    public void relatedFileNamesOpensTheBatchRenameDialogForTheRow() throws Exception {
        File music = AppHost.setUp(AppHost.SAMPLES);
        MainActivity activity = start(music.getPath());

        popup(activity, "dawn_tone.m4a", R.id.action_relatedfilename);
        // The popup selects just this row, so the count reads one of four.
        assertEquals("1/4", activity.actionModeText.getText().toString());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // rbPCustom is present only in the batch rename dialog, which tells it apart from the
        // other dialogs.
        assertNotNull(dialog.findViewById(R.id.rbPCustom));
        // MainApplication.musicInfos holds the songs handed to the dialog: exactly the selected
        // row.
        assertEquals(1, MainApplication.musicInfos.size());
        assertEquals(new File(music, "dawn_tone.m4a").getPath(), MainApplication.musicInfos.get(0).path);
    }

    /** A long press starts selection; all, clear and interval from the action-mode menu; the toolbar counts "n/m"; back leaves it. */
    @Test
    public void selectionMode() throws Exception {
        File music = AppHost.setUp(AppHost.SAMPLES);
        MainActivity activity = start(music.getPath());

        // A long press starts selection with the pressed row already selected.
        row(activity, "evening_tone.flac").performLongClick();
        AppHost.idle();
        assertTrue(activity.actionModeText.isShown());
        assertEquals("1/4", activity.actionModeText.getText().toString());
        menu(activity, R.id.action_fullselect);
        assertEquals("4/4", activity.actionModeText.getText().toString());
        menu(activity, R.id.action_clearselect);
        assertEquals("0/4", activity.actionModeText.getText().toString());
        // While selecting, a row click toggles that row instead of opening it.
        click(activity, "dawn_tone.m4a");
        click(activity, "night_tone.ogg");
        assertEquals("2/4", activity.actionModeText.getText().toString());
        // Interval select fills the gap between the first and last selected rows: dawn_tone to
        // night_tone spans all four, giving "4/4".
        menu(activity, R.id.action_intervalselect);
        assertEquals("4/4", activity.actionModeText.getText().toString());
        for (MusicInfo info : activity.musicItems) assertTrue(info.path, info.selected);
        // No rename or delete while selecting
        Dialog before = ShadowDialog.getLatestDialog();
        popup(activity, "morning_tone.mp3", R.id.action_renamefile);
        popup(activity, "morning_tone.mp3", R.id.action_deletefile);
        assertEquals(before, ShadowDialog.getLatestDialog());

        // Back leaves selection mode, clears every row's flag and keeps the folder.
        activity.onBackPressed();
        AppHost.idle();
        assertFalse(activity.actionModeText.isShown());
        assertFalse(activity.fileAdapter.selectionMode);
        assertEquals(music, activity.currentDirectory);
        for (MusicInfo info : activity.musicItems) assertFalse(info.path, info.selected);

        // Nothing is selected at "/"
        crumb(activity, "Storage").performClick();
        AppHost.idle();
        // At "/" a long press on a volume does not start selection.
        row(activity, "Internal shared storage").performLongClick();
        AppHost.idle();
        assertFalse(activity.fileAdapter.selectionMode);
    }

    // ---- driving the screen ----

    static void menu(MainActivity activity, int itemId) {
        // performIdentifierAction returns false when no item handles the id, so a missing toolbar
        // item fails here.
        assertTrue(activity.toolbar.getMenu().performIdentifierAction(itemId, 0));
        AppHost.idle();
    }

    /**
     * Sets the sort key and direction in the sort dialog and confirms it.
     */
    static void sort(MainActivity activity, int radio, boolean reversed) {
        menu(activity, R.id.action_sorting);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(radio).performClick();
        CheckBox reverse = dialog.findViewById(R.id.cbReserve);
        // The dialog opens on the current direction, so the box is clicked only when it differs;
        // clicking it anyway would flip it the wrong way.
        if (reverse.isChecked() != reversed) reverse.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    /**
     * Only items in the bookmark group are listed, in menu order; other drawer items are left out.
     */
    static List<String> drawer(MainActivity activity) {
        List<String> names = new ArrayList<>();
        Menu menu = activity.navigationView1.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == R.id.bookmark) names.add(menu.getItem(i).getTitle().toString());
        }
        return names;
    }

    /**
     * Matches any drawer item by its exact title, in any group, and takes the first match.
     */
    static MenuItem drawerItem(MainActivity activity, String title) {
        Menu menu = activity.navigationView1.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) return menu.getItem(i);
        }
        throw new AssertionError("no drawer item " + title + " in " + drawer(activity));
    }

    static View drawerView(MainActivity activity, String title) {
        View navigation = activity.navigationView1;
        // The drawer is never laid out on screen, so it is measured and laid out at a fixed 800 by
        // 1800 px to create its item views.
        navigation.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        navigation.layout(0, 0, 800, 1800);
        View found = findByText(navigation, title);
        if (found == null) throw new AssertionError("no drawer view " + title);
        while (!(found instanceof NavigationMenuItemView)) found = (View) found.getParent();
        return found;
    }

    /**
     * Depth-first search in child order for the first TextView whose whole text equals the given
     * text; null if there is none.
     */
    static View findByText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String text(Dialog dialog, int id) {
        // A missing id or a view that is not a TextView throws, which fails the test.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static IntentFilter filter(String action, String type) throws Exception {
        IntentFilter filter = new IntentFilter(action);
        // The default category is added because implicit activity intents always carry it, and a
        // filter without it never matches them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // addDataType throws a checked exception on a malformed type, hence the throws clause.
        filter.addDataType(type);
        return filter;
    }

    static long mediaId(File file) {
        long id = mediaIdOrNone(file);
        // Fails the test when the file has no MediaStore row, instead of returning -1.
        assertTrue("no MediaStore row for " + file, id > 0);
        return id;
    }

    /** The song's MediaStore row id, or -1. */
    static long mediaIdOrNone(File file) {
        // Looks up the row whose DATA column equals the file's absolute path.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + "=?", new String[]{file.getAbsolutePath()}, null)) {
            // The first match's id; a null cursor or no rows gives -1.
            return c != null && c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /**
     * The activity launched last, kept for teardown.
     */
    private ActivityController<? extends Activity> controller;

    MainActivity start(String directory) throws Exception {
        // AppHost.launch opens the activity on the given directory, and idling lets it finish
        // setting up before it is used.
        controller = AppHost.launch(directory);
        AppHost.idle();
        return (MainActivity) controller.get();
    }

    /** Ends the activity, so that no later test's theme change recreates it. */
    @After
    public void finish() {
        // Nothing is torn down when a test failed before start was reached.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** The names the folder list shows, top to bottom. */
    static List<String> rows(MainActivity activity) {
        // Only the RecyclerView's attached children are read, so rows not laid out on screen are
        // not listed.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < activity.recyclerView.getChildCount(); i++) {
            names.add(((TextView) activity.recyclerView.getChildAt(i).findViewById(R.id.tvDisplayName)).getText().toString());
        }
        return names;
    }

    /**
     * First row whose display name matches exactly; the error lists the rows that are shown.
     */
    static View row(MainActivity activity, String name) {
        for (int i = 0; i < activity.recyclerView.getChildCount(); i++) {
            View row = activity.recyclerView.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tvDisplayName)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + name + " in " + rows(activity));
    }

    static void click(MainActivity activity, String name) {
        row(activity, name).performClick();
        AppHost.idle();
    }

    static List<String> crumbs(MainActivity activity) {
        // Crumbs are the children of the container inside titleScroll, left to right, each naming
        // its level in tvDir.
        LinearLayout container = activity.titleScroll.findViewById(R.id.container);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            names.add(((TextView) container.getChildAt(i).findViewById(R.id.tvDir)).getText().toString());
        }
        return names;
    }

    /**
     * First crumb whose text matches exactly; the error lists the crumbs that are shown.
     */
    static View crumb(MainActivity activity, String name) {
        LinearLayout container = activity.titleScroll.findViewById(R.id.container);
        for (int i = 0; i < container.getChildCount(); i++) {
            View crumb = container.getChildAt(i);
            if (name.equals(((TextView) crumb.findViewById(R.id.tvDir)).getText().toString())) return crumb;
        }
        throw new AssertionError("no crumb " + name + " in " + crumbs(activity));
    }

    /** Opens the row's popup with its overflow button and picks the item with that id. */
    static void popup(MainActivity activity, String name, int itemId) {
        // The overflow button opens the row's popup; the idle lets it appear before the item is
        // picked.
        row(activity, name).findViewById(R.id.ibOverflow).performClick();
        AppHost.idle();
        pick(activity, itemId);
    }

    /** Picks the item with that id from the popup menu shown last. */
    static void pick(MainActivity activity, int itemId) {
        // Popups are their own windows, so the shadowed window manager lists every window the app
        // added.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windows.getViews();
        // Windows are searched newest first so that the popup added last is the one used.
        for (int i = views.size() - 1; i >= 0; i--) {
            AbsListView list = findList(views.get(i));
            if (list == null) continue;
            ListAdapter adapter = list.getAdapter();
            for (int p = 0; p < adapter.getCount(); p++) {
                // The popup's adapter serves menu items, so each is cast to read its id.
                MenuItemImpl item = (MenuItemImpl) adapter.getItem(p);
                if (item.getItemId() == itemId) {
                    list.performItemClick(null, p, adapter.getItemId(p));
                    AppHost.idle();
                    return;
                }
            }
            // The newest window with a list is taken as the popup; if it lacks the item the test
            // fails without looking at older windows.
            fail("the popup lacks item " + itemId);
        }
        // Reached only when no window holds a list with an adapter.
        fail("no popup");
    }

    static AbsListView findList(View view) {
        // A list counts only once it has an adapter; the search goes depth-first and returns the
        // first one found.
        if (view instanceof AbsListView && ((AbsListView) view).getAdapter() != null) return (AbsListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AbsListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
