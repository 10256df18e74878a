/*
 * Edits the tags of one audio file. It finds the file from its launch intent: either a song parcel
 * from inside the app, or a view or send intent from another app, whose content is copied to a
 * cache file when it cannot be mapped to a real path. It then reads the tags into twelve text
 * fields and an album art view and writes them back on save. Loading runs from onCreate through
 * loadFile, PrepareTempFileTask, prepareMusicInfo, resetTags, populateFields and
 * markAllFieldsWatched. Saving runs from SaveClickListener through saveTags and WriteTagsTask,
 * then a media scan. The FieldChangeWatcher map, together with albumArtFile, albumArtUri and
 * albumArtRemoved, forms the unsaved-change state that hasUnsavedChanges, the back key and the
 * menu read. Web searches for lyrics, tags and pictures return through onActivityResult by request
 * code, and static helpers look up MediaStore song and album ids and write album thumbnails.
 */
package com.pelreren.musictageditor;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.songdetail.callbacks.BatchServiceStarter;
import app.songdetail.callbacks.DialogCancelListener;
import app.songdetail.callbacks.FabRepositionRunnable;
import app.songdetail.callbacks.LoadingCancelListener;
import app.songdetail.callbacks.LyricDownloadTask;
import app.songdetail.callbacks.LyricImportTask;
import app.songdetail.callbacks.LyricTimetagAdjustListener;
import app.music.editor.SaveFileCallback;
import app.songdetail.callbacks.SaveTagsCallback;
import app.songdetail.callbacks.SongScanListener;
import app.songdetail.callbacks.TagPresetItemClickListener;
import app.songdetail.callbacks.TagUpdateThread;
import app.batch.dialog.BatchBaseActivity;
import app.callback.MusicActionListener;
import app.dialog.ProgressDialog;
import app.download.ArtworkLoader;
import app.download.Charset;
import app.download.FileTask;
import app.download.SaveFileDialog;
import app.download.StorageVolume;
import app.feedback.Lyric;
import app.feedback.chinese.ChineseConverter;
import tagedit.fields.SortKey;
import tagedit.songtag.SongTagData;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.pelreren.musictageditor.Object.MusicInfo;
import com.pelreren.musictageditor.Object.MusicTag;
import com.pelreren.musictageditor.Util.Constant;
import com.pelreren.musictageditor.Util.TagsDbHelper;
import com.pelreren.musictageditor.Util.Util;
import com.pelreren.musictageditor.Web.Kugou.KugouLyricsSearcher;
import com.pelreren.musictageditor.Web.Music163.Music163Searcher;
import com.pelreren.musictageditor.Web.QQ.QQSearcher;
import com.pelreren.musictageditor.Web.SearchSongInfo;
import com.pelreren.musictageditor.activity.SearchWebLyricActivity;
import com.pelreren.musictageditor.activity.SearchWebPictureActivity;
import com.pelreren.musictageditor.activity.SearchWebTagActivity;
import com.pelreren.musictageditor.service.BatchService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SongDetailActivity extends BatchBaseActivity {
    /**
     * Static, so every instance of the activity hands this one worker thread to the art loaders
     * started in resetTags and loadAlbumArt.
     */
    public static final Executor singleThreadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Floor of 2.8 MiB: 2.8 × 1,048,576 = 2,936,012.8, stored as 2,936,012 bytes.
     * getPictureByteLimit subtracts the text fields' byte length from it when the configured
     * picture limit is 2 KB or less.
     */
    public static final int maxEmbedBytes = (int)Math.floor(2.8 * 1024 * 1024);
    /**
     * Process-wide set of cache copies in use. It is synchronized because PrepareTempFileTask adds
     * to it on a worker thread while resetTags and onDestroy change it on the main thread.
     * PrepareTempFileTask skips names found here, so two open editors do not write the same
     * tempIntentFile name.
     */
    public static final Set<String> tempFilePaths = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Pixel caps for pictures compressed for embedding, set once by the static block from the heap
     * ceiling.
     */
    public static int maxPicHeight;
    public static int maxPicWidth;
    public static int maxThumbHeight;
    public static int maxThumbWidth;

    /**
     * Kept so later code can check whether a "song" parcel came in. That check decides whether
     * delete and play show in the menu and which extras WriteTagsTask returns as the activity
     * result.
     */
    public Intent launchIntent;
    /**
     * Tag model of the file being edited. It stays null after onCreate for launches from other
     * apps until prepareMusicInfo builds it.
     */
    public MusicInfo musicInfo;
    public CollapsingToolbarLayout collapsingToolbar;
    public AppCompatEditText titleEdit;
    public AppCompatEditText artistEdit;
    public AppCompatEditText albumEdit;
    public AppCompatEditText albumArtistEdit;
    public AppCompatEditText yearEdit;
    public AppCompatEditText trackEdit;
    public AppCompatEditText discEdit;
    public AppCompatEditText genreEdit;
    public AppCompatEditText composerEdit;
    public AppCompatEditText lyricistEdit;
    public AppCompatEditText commentEdit;
    public AppCompatEditText lyricEdit;
    public ImageView albumArtView;
    /**
     * Set by the art loader in resetTags. Together with albumArtBytes, it makes WriteTagsTask
     * recompress the embedded art on save even when no new picture was picked.
     */
    public boolean albumArtNeedsCompress;
    /**
     * Bytes of the art read from the file by resetTags, or null when none loaded. saveAlbumArtAs
     * uses them as its last source, and WriteTagsTask recompresses them when they are flagged or
     * too large.
     */
    public byte[]	albumArtBytes;
    public FloatingActionButton saveButton;
    public FloatingActionButton lyricSearchButton;
    public FloatingActionButton tagSearchButton;
    /**
     * A picked picture not yet saved, given as a file path here or as a content URI in
     * albumArtUri. loadAlbumArt sets both from one pick, with the other left null. Either being
     * non-null counts as an unsaved change, and WriteTagsTask.onPostExecute clears both.
     */
    public File albumArtFile;
    public Uri albumArtUri;
    /**
     * True after the user removed art that the file has. WriteTagsTask then writes an empty
     * picture to strip it. A new pick resets it to false.
     */
    public boolean albumArtRemoved;
    public String albumArtMimeType;
    /**
     * Set when WriteTagsTask broadcasts a pause key before writing. finish sends a matching play
     * key unless resultSaved is true.
     */
    public boolean mediaButtonPaused;
    /**
     * Set when a save or a delete has produced an activity result. It stops finish from sending
     * the play key.
     */
    public boolean resultSaved;
    /**
     * Canonical path of the edited file, set in prepareMusicInfo. It is the key for MediaStore
     * lookups on the _data column and the base for lyric file locations.
     */
    public String filePath;
    /**
     * Made on the first web search from the class name and the current time, then reused by the
     * other searches of this activity.
     */
    public String uniqueCode;
    /**
     * Content URI from another app, kept only when it could not be mapped to an existing file.
     * Non-null makes PrepareTempFileTask copy it into tempFile.
     */
    public Uri externalUri;
    /**
     * Cache copy of externalUri. resetTags renames it to carry the detected extension, and
     * onDestroy deletes it.
     */
    public File tempFile;
    public String fileName;
    /**
     * MediaStore _ID for filePath, or -1 when no row matches. The album art replacement sends it
     * as the old id in its refresh broadcast.
     */
    public long songId = -1;
    /**
     * One change watcher per text field, in insertion order. It stays empty until
     * markAllFieldsWatched runs after the first load, so until then hasUnsavedChanges reports only
     * art changes.
     */
    public Map<AppCompatEditText, FieldChangeWatcher> fieldWatchers = new LinkedHashMap<>();
    /**
     * Name and path used to build a MusicInfo when the intent carried no song parcel. For outside
     * launches they come from the resolved file, or later from the temp copy.
     */
    public String displayName = null;
    public String songPath = null;

    static {
        // Loads the native library "main", then picks picture caps from the heap ceiling. For
        // example, a 256 MiB heap (268,435,456 bytes) fails the 300 MiB test (314,572,800) but
        // passes the 250 MiB test (262,144,000), so it gets 4096 px pictures and 4096 px
        // thumbnails.
        System.loadLibrary("main");
        long maxMemory = Runtime.getRuntime().maxMemory();
        if (maxMemory >= 300 * 1024 * 1024) { // 300M
            maxPicHeight = 4096;
            maxPicWidth = 4096;
            maxThumbHeight = maxThumbWidth = 5000;
        } else if (maxMemory >= 250 * 1024 * 1024) { // 250M
            maxPicHeight = 4096;
            maxPicWidth = 4096;
            maxThumbHeight = maxThumbWidth = 4096;
        } else if (maxMemory >= 200 * 1024 * 1024) { // 200M
            maxPicHeight = 3000;
            maxPicWidth = 3000;
            maxThumbHeight = maxThumbWidth = 3000;
        }
        else if (maxMemory >= 100 * 1024 * 1024) {  // 100M
            maxPicHeight = 2000;
            maxPicWidth = 2000;
            maxThumbHeight = maxThumbWidth = 2000;
        } else {
            maxPicHeight = 1200;
            maxPicWidth = 1200;
            maxThumbHeight = maxThumbWidth = 1200;
        }
    }

    /**
     * Sets up the editor in three stages: wiring views and listeners, finding the file to edit
     * from the intent, and, once storage permission is held, calling loadFile. Without permission
     * it returns after the request, and onRequestPermissionsResult continues with loadFile or
     * finishes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened by another app, MainActivity may never have run to load the settings.
        Util.loadPreferences(this);
        setContentView(R.layout.activity_song_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Activity title
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);

        // FAB buttons
        saveButton = (FloatingActionButton) findViewById(R.id.fabSave);
        lyricSearchButton = (FloatingActionButton) findViewById(R.id.fabSearchLyric);
        tagSearchButton = (FloatingActionButton) findViewById(R.id.fabSearchAllTags);

        // View fields
        titleEdit = (AppCompatEditText) findViewById(R.id.etTitle);
        artistEdit = (AppCompatEditText) findViewById(R.id.etArtist);
        albumEdit = (AppCompatEditText) findViewById(R.id.etAlbum);
        albumArtistEdit = (AppCompatEditText) findViewById(R.id.etAlbumartist);
        yearEdit = (AppCompatEditText) findViewById(R.id.etYear);
        trackEdit = (AppCompatEditText) findViewById(R.id.etTrack);
        discEdit = (AppCompatEditText) findViewById(R.id.etDisc);
        genreEdit = (AppCompatEditText) findViewById(R.id.etGenre);
        composerEdit = (AppCompatEditText) findViewById(R.id.etComposer);
        lyricistEdit = (AppCompatEditText) findViewById(R.id.etLyricist);
        commentEdit = (AppCompatEditText) findViewById(R.id.etComment);
        lyricEdit = (AppCompatEditText) findViewById(R.id.etLyric);
        albumArtView = (ImageView) findViewById(R.id.ivAlbumArt);
        lyricEdit.setOnFocusChangeListener(new NoOpFocusListener());
        saveButton.setOnClickListener(new SaveClickListener());
        lyricSearchButton.setOnClickListener(new SearchLyricClickListener());
        tagSearchButton.setOnClickListener(new SearchTagsClickListener());
        albumArtView.setOnClickListener(new AlbumArtClickListener());
        // The three buttons start hidden because musicInfo can still be null here for outside
        // launches; saveTags and the search listeners read it straight away.
        saveButton.hide();
        tagSearchButton.hide();
        lyricSearchButton.hide();
        // One listener instance serves all twelve charset buttons. Its onClick chooses the target
        // field from the clicked view's id.
        FieldCharsetPreviewer listener = new FieldCharsetPreviewer();
        findViewById(R.id.ibTitle).setOnClickListener(listener);
        findViewById(R.id.ibArtist).setOnClickListener(listener);
        findViewById(R.id.ibAlbum).setOnClickListener(listener);
        findViewById(R.id.ibAlbumartist).setOnClickListener(listener);
        findViewById(R.id.ibTrack).setOnClickListener(listener);
        findViewById(R.id.ibYear).setOnClickListener(listener);
        findViewById(R.id.ibDisc).setOnClickListener(listener);
        findViewById(R.id.ibGenre).setOnClickListener(listener);
        findViewById(R.id.ibComposer).setOnClickListener(listener);
        findViewById(R.id.ibLyricist).setOnClickListener(listener);
        findViewById(R.id.ibComment).setOnClickListener(listener);
        findViewById(R.id.ibLyric).setOnClickListener(listener);

        launchIntent = getIntent();
        new StringBuilder("oncreate action:").append(launchIntent.getAction()).append(",").append(launchIntent).toString();
        String action = launchIntent.getAction();
        boolean openedFromOutside = false;
        // Only the view and send actions count as a launch from another app. Any other action,
        // including none, takes the in-app path that reads the "song", "display_name" and
        // "filepath" extras.
        for (CharSequence externalAction : new CharSequence[]{Intent.ACTION_VIEW, Intent.ACTION_SEND}) {
            if (TextUtils.equals(action, externalAction)) {
                openedFromOutside = true;
                break;
            }
        }
        File srcFile = null;
        if (openedFromOutside) {
            Uri fileUri = null;
            // A send intent carries the file in the EXTRA_STREAM extra, and a view intent carries
            // it as the intent data.
            if (launchIntent.getAction().equals(Intent.ACTION_SEND)) {
                Bundle extras = launchIntent.getExtras();
                if (extras != null) {
                   fileUri = (Uri) extras.get(Intent.EXTRA_STREAM);
                }
            }
            else {
                fileUri = launchIntent.getData();
            }
            if (fileUri != null) {
                Cursor cursor = null;
                try {
                    // First attempt: ask the provider for the DATA column to get a real path. A
                    // null cursor or a provider error throws; the error is caught and logged, and
                    // the path-based attempt below runs next.
                    cursor = getContentResolver().query(fileUri, new String[]{MediaStore.Audio.Media.DATA}, null, null, null);
                    if (cursor.moveToNext() && cursor.getColumnCount() > 0) {
                        cursor.getString(0);
                        srcFile = new File(cursor.getString(0));
                        fileName = srcFile.getName();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // Second attempt: keep the URI path from its first "/storage" onward. For example,
                // "/root/storage/emulated/0/a.mp3" gives "/storage/emulated/0/a.mp3". A path
                // without "/storage" leaves srcFile null.
                if (srcFile == null && fileUri.getPath() != null) {
                    fileUri.getPath();
                    String path = fileUri.getPath();
                    int start = path.indexOf("/storage");
                    if (start >= 0) {
                        srcFile = new File(path.substring(start));
                        fileName = srcFile.getName();
                    }
                }
                // When neither attempt yields an existing file, the URI itself is kept, and
                // PrepareTempFileTask later copies its content into the cache.
                if (srcFile == null || !srcFile.exists()) {
                    externalUri = fileUri;
                }
            }
            // displayName can stay null here. prepareMusicInfo then falls back to the temp file's
            // name.
            displayName = fileName;
            if (srcFile != null && srcFile.exists()) {
                songPath = srcFile.getAbsolutePath();
            }
        }
        else {
            musicInfo = (MusicInfo) launchIntent.getParcelableExtra("song");
            displayName = launchIntent.getStringExtra("display_name");
            songPath = launchIntent.getStringExtra("filepath");
        }
        // Nothing usable came in: no song parcel, no URI to copy, and no complete name and path
        // pair.
        if (musicInfo == null && externalUri == null && (displayName == null || songPath == null)) {
            showReadErrorAndFinish();
            return;
        }
        if (!Util.hasStoragePermission(this)) {
            // Request code 259 is matched in onRequestPermissionsResult, which calls loadFile when
            // permission is granted and finishes when it is denied.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 259);
            return;
        }
        loadFile();
    }

    /** Copies the file when it came as a content URI, then reads its tags and fills the screen. */
    private void loadFile() {
        // In copy mode (move false), the task copies externalUri into a cache file before calling
        // back. resume skips the copy and calls back at once when there is no external URI, so
        // both launch kinds end in this callback.
        new PrepareTempFileTask(this, false, new PrepareTempFileTask.ResultCallback() {
            @Override
            public void onResult(SongDetailActivity ctx, String errMsg, boolean cancelled) {
                // A cancelled copy finishes the activity without a message. An error from the copy
                // or from resetTags is shown as a toast, and then the activity finishes.
                if (!cancelled) {
                    if (errMsg == null) {
                        // On failure prepareMusicInfo has already shown its error and called
                        // finish, so this only returns.
                        if (!prepareMusicInfo(ctx))
                        {
                            return;
                        }
                        errMsg = ctx.resetTags();
                        if (errMsg == null) {
                            if (ctx.musicInfo.numTags.isVideo) {
                                Toast.makeText(ctx, R.string.msg_warning_is_video_file, Toast.LENGTH_SHORT).show();
                            }
                            // Looked up once the tags are loaded. It is -1 when MediaStore has no
                            // row for the canonical path, for example for a cache copy.
                            ctx.songId = SongDetailActivity.findSongIdByPath(ctx, ctx.filePath);
                            ctx.populateFields();
                            // Watchers are attached after populateFields so that each one records
                            // the loaded text as its baseline. Attached earlier, the setText calls
                            // in populateFields would compare against empty baselines and mark
                            // filled fields as changed.
                            markAllFieldsWatched(ctx);
                            // Rebuilds the menu so updateMenuState sees the loaded lyric and the
                            // clean change state.
                            ctx.invalidateOptionsMenu();
                            // The buttons hidden in onCreate appear once the tags are loaded.
                            ctx.saveButton.show();
                            animateFab(ctx, ctx.tagSearchButton, true, false);
                            animateFab(ctx, ctx.lyricSearchButton, true, false);
                            return;
                        }
                    }
                    Toast.makeText(ctx, errMsg, Toast.LENGTH_LONG).show();
                }
                ctx.finish();
            }
        }).resume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Deletes this instance's cache copy and removes its path from tempFilePaths so that name
        // can be chosen again.
        if (tempFile != null) {
            if (tempFile.exists())
            {
                tempFile.delete();
            }
            tempFilePaths.remove(tempFile.getAbsolutePath());
        }
    }

    /**
     * Looks up the MediaStore id for this activity's canonical path, querying through the given
     * context.
     */
    public static long getSongIdOf(SongDetailActivity activity, Context context) {
        return findSongIdByPath(context, activity.filePath);
    }

    /**
     * Handles the options menu. musicInfo.path is read before the switch, so the menu must not act
     * before loading finished. Handled items return true; the MediaStore properties item and
     * unknown ids break out to the superclass call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final long albumId;
        final File realFile = new File(musicInfo.path);
        // Content URI for the real file, built before the switch for the share and play items.
        Uri playFileUri = Util.fileUri(this, realFile, true);
        switch (item.getItemId()) {
            // show filepath
            case R.id.action_fileproperty: {
                Util.showFileProperties(this, musicInfo);
                return true;
            }
            // show track album in MediaStore detail
            case R.id.action_mediastoreproperty: {
                Util.showMediaStoreProperties(this, musicInfo.path);
                break;
            }
            // share
            case R.id.action_share: {
                Util.shareAudio(this, playFileUri);
                return true;
            }
            // The file name follows Constant.lrcFilesNameFormatMode: 1 gives "artist - title", 2
            // gives "title - artist", and any other value reuses the audio file's base name. For
            // example, mode 1 with title "Rain" and artist "Ann" gives "Ann - Rain". Modes 1 and 2
            // need both fields and reject "/", the path separator.
            case R.id.action_lyric_save_as: {
                String newFilename = null;
                String lyric = lyricEdit.getText().toString();
                if (TextUtils.isEmpty(lyric)) {
                    Toast.makeText(this, "Please input Lyric first", Toast.LENGTH_LONG).show();
                } else {
                    File realFilePath = new File(filePath);
                    String title = titleEdit.getText().toString();
                    String artist = artistEdit.getText().toString();
                    int status = Constant.lrcFilesNameFormatMode;
                    if (status == 1 || status == 2) {
                        if (StringUtils.isBlank(title) || StringUtils.isBlank(artist)) {
                            Toast.makeText(this, R.string.msg_title_artist_cannot_empty, Toast.LENGTH_LONG).show();
                        } else if (title.contains("/") || artist.contains("/")) {
                            Toast.makeText(this, R.string.msg_invalid_lrc_file_name_contains_chars, Toast.LENGTH_LONG).show();
                        } else {
                            newFilename = Constant.lrcFilesNameFormatMode == 1 ? artist + " - " + title : title + " - " + artist;
                        }
                    } else {
                        newFilename = Util.baseNameOf(filePath);
                    }
                    // newFilename stays null after a rejected title or artist, so no dialog opens.
                    // The dialog writes the lyric text with a .lrc extension into the directory
                    // from Util.getLyricDirectory.
                    if (newFilename != null) {
                        new SaveFileDialog(this, Util.getLyricDirectory(realFilePath), newFilename, lyric, ".lrc", null);
                    }
                }
                return true;
            }
            // The two flags of Lyric.convert choose the extra cleanup for each menu id: neither
            // for a plain reformat, the first for dropping blank lines, and the second for
            // dropping head tags.
            case R.id.action_reformatlyrictimetag: {
                String lyric = lyricEdit.getText().toString();
                lyricEdit.setText(Lyric.convert(lyric, false, false));
                return true;
            }
            case R.id.action_deletelyricblanktextlines: {
                String lyric = lyricEdit.getText().toString();
                AppCompatEditText editText = lyricEdit;
                editText.setText(Lyric.convert(lyric, true, false));
                return true;
            }
            case R.id.action_deletelyricheadtags: {
                String lyric = lyricEdit.getText().toString();
                AppCompatEditText editText = lyricEdit;
                editText.setText(Lyric.convert(lyric, false, true));
                return true;
            }
            case R.id.action_removelyrictimetag: {
                String lyric = lyricEdit.getText().toString();
                lyricEdit.setText(Lyric.normalize(lyric));
                return true;
            }
            // etTime is a one-slot array so that the OK listener, created before the dialog
            // exists, can read the EditText found after show(). The plus and minus buttons step
            // its value by 100.
            case R.id.action_adjustlyrictimetag: {
                final EditText etTime[] = new EditText[1];
                AlertDialog.Builder builder = new AlertDialog.Builder(SongDetailActivity.this);
                builder.setTitle(R.string.menuitem_adjust_lyric_timetag);
                builder.setView(R.layout.dialog_adjust_timetag);
                builder.setPositiveButton(android.R.string.ok, new LyricTimetagAdjustListener(this, etTime));
                builder.setNegativeButton(android.R.string.cancel, new DialogCancelListener(this));
                AppCompatDialog dlg = builder.show();
                // The dialog's views exist only after show() has inflated the layout, which is why
                // the slot is filled here and not before.
                etTime[0] = (EditText) dlg.findViewById(R.id.etTime);
                dlg.findViewById(R.id.ibPlus).setOnClickListener(new TimeTagStepListener(etTime[0], 100));
                dlg.findViewById(R.id.ibMinus).setOnClickListener(new TimeTagStepListener(etTime[0], -100));
                return true;
            }
            case R.id.action_lyric_import: {
                // Util.findLyricFile looks for a lyric file from the audio path and its tags. The
                // import then runs on the tag I/O executor.
                File importFile = Util.findLyricFile(new File(filePath), musicInfo.textTags);
                if (importFile != null && importFile.exists()) {
                    new LyricImportTask(this, importFile).executeOnExecutor(Constant.tagIoExecutor, new Void[0]);
                } else
                {
                    Toast.makeText(this, R.string.msg_lyric_file_not_found, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            // updateMenuState disables this item while edits are unsaved, so the picture shown
            // matches the file. It writes the displayed bitmap into MediaStore's album art for the
            // file's album. A drawable that is not a BitmapDrawable clears that art instead.
            case R.id.action_replacealbumart: {
                albumId = findAlbumIdByPath(this, filePath);
                if (albumId >= 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SongDetailActivity.this);
                    builder.setMessage(R.string.msg_replace_albumart_warning);
                    builder.setPositiveButton(R.string.label_replace, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String errMsg = null;
                            Drawable drawable = albumArtView.getDrawable();
                            if (drawable instanceof BitmapDrawable) {
                                errMsg = updateAlbumArt(getApplicationContext(), albumId, ((BitmapDrawable)drawable).getBitmap(), false, null, null, null);
                            }
                            else {
                                errMsg = updateAlbumArt(getApplicationContext(), albumId, null, true, null, null, null);
                            }
                            // The refresh broadcast carries both the id recorded at load and a
                            // fresh lookup for the same path.
                            Intent intent = new Intent("com.pelreren.musictageditor.Receiver.BaseActivityReceiver.refresh_list");
                            intent.putExtra("song_id", songId);
                            intent.putExtra("new_song_id", findSongIdByPath(getApplicationContext(), filePath));
                            getApplicationContext().sendBroadcast(intent);
                            // updateAlbumArt returns an empty string when nothing failed, so
                            // emptiness is the success test.
                            if (TextUtils.isEmpty(errMsg)) {
                                Toast.makeText(getApplicationContext(), R.string.msg_replace_done, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                } else {
                    Toast.makeText(this, R.string.msg_album_not_found, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case R.id.action_convert_chs_to_cht: {
                convertChineseScript(ChineseConverter.TRADITIONAL);
                return true;
            }
            case R.id.action_convert_cht_to_chs: {
                convertChineseScript(ChineseConverter.SIMPLIFIED);
                return true;
            }
            // open with player
            case R.id.action_playmusic: {
                Util.openAudio(this, playFileUri);
                return true;
            }
            // back event
            case android.R.id.home: {
                finish();
                return true;
            }
            // clear all fields
            case R.id.action_clearalltags: {
                // The fields are cleared through setText, so their watchers mark every field that
                // had text as changed. removeAlbumArt marks embedded art for removal.
                titleEdit.setText("");
                artistEdit.setText("");
                albumEdit.setText("");
                albumArtistEdit.setText("");
                genreEdit.setText("");
                yearEdit.setText("");
                trackEdit.setText("");
                discEdit.setText("");
                composerEdit.setText("");
                lyricistEdit.setText("");
                commentEdit.setText("");
                lyricEdit.setText("");
                removeAlbumArt();
                return true;
            }
            case R.id.action_tagshistory: {
                List<TagsDbHelper.TextTagEx> tagslist = TagsDbHelper.HistoryDbSession.loadHistory(getApplicationContext(), musicInfo.path, true);
                // Builds one entry per saved history record: title, artist, album and year on
                // separate lines. A track line is added only when track > 0. When only a
                // disc number exists, the line starts with " of ". For example, track "3" and disc
                // "1" give "\nTrack 3 of 1".
                if (tagslist.isEmpty()) {
                    Toast.makeText(getApplicationContext(), R.string.msg_tags_history_not_found, Toast.LENGTH_LONG).show();
                } else {
                    String[] titleArray = new String[tagslist.size()];
                    for (int i = 0; i < tagslist.size(); i++) {
                        MusicTag.TextTag textTag = tagslist.get(i);
                        StringBuilder builder = new StringBuilder();
                        builder.append(textTag.title + "\n");
                        builder.append(textTag.artist + "\n");
                        builder.append(textTag.album + "\n");
                        builder.append(textTag.year);
                        String enter = textTag.track > 0 ? "\nTrack " + textTag.trackStr : "";
                        if (textTag.disc > 0) {
                            if (enter.isEmpty()) {
                                enter = "\n";
                            }
                            enter += " of " + textTag.discStr;
                        }
                        builder.append(enter);
                        titleArray[i] = builder.toString();
                    }
                    LayoutInflater inflater = LayoutInflater.from(this);
                    ListView listView = (ListView) inflater.inflate(R.layout.dialog_charset_detail_page, null, false);
                    listView.setAdapter(new ArrayAdapter(this, R.layout.dialog_tagshistory_item, android.R.id.text1, titleArray));
                    listView.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.list_preferred_item_padding_top), 0, 0);
                    AlertDialog.Builder builder = new AlertDialog.Builder(SongDetailActivity.this);
                    builder.setTitle(R.string.menuitem_tagshistory);
                    builder.setView(listView);
                    builder.setPositiveButton(android.R.string.cancel, new LoadingCancelListener(this));
                    AlertDialog alertDialog = builder.show();
                    // The click listener is set after show() because it needs the dialog to
                    // dismiss it. Row indices match tagslist, since titleArray was built in the
                    // same order.
                    listView.setOnItemClickListener(new TagPresetItemClickListener(this, alertDialog, tagslist));
                }
                return true;
            }
            // For each charset, decodes ten text tags through getTagText, passing the current
            // field text as the third argument, and stores them under the charset's index. Track
            // and disc are not in this set.
            case R.id.action_characterset: {
                String[] charSetNames = Charset.getCharsetNames();
                String[] charSetTitles = Charset.getDisplayNames(getBaseContext());
                final HashMap<Integer, Map<String, String>> tagsMap = new HashMap<>();
                String[] titleArray = new String[charSetNames.length];
                for (int i = 0; i < charSetNames.length; ++i) {
                    Map<String, String> valueMap = new LinkedHashMap<String, String>();
                    valueMap.put("title", musicInfo.textTags.getTagText("title", charSetNames[i], titleEdit.getText().toString()));
                    valueMap.put("artist", musicInfo.textTags.getTagText("artist", charSetNames[i], artistEdit.getText().toString()));
                    valueMap.put("album", musicInfo.textTags.getTagText("album", charSetNames[i], albumEdit.getText().toString()));
                    valueMap.put("albumartist", musicInfo.textTags.getTagText("albumartist", charSetNames[i], albumArtistEdit.getText().toString()));
                    valueMap.put("genre", musicInfo.textTags.getTagText("genre", charSetNames[i], genreEdit.getText().toString()));
                    valueMap.put("year", musicInfo.textTags.getTagText("year", charSetNames[i], yearEdit.getText().toString()));
                    valueMap.put("composer", musicInfo.textTags.getTagText("composer", charSetNames[i],composerEdit.getText().toString()));
                    valueMap.put("lyricist", musicInfo.textTags.getTagText("lyricist", charSetNames[i], lyricistEdit.getText().toString()));
                    valueMap.put("comment", musicInfo.textTags.getTagText("comment", charSetNames[i],commentEdit.getText().toString()));
                    valueMap.put("lyric", musicInfo.textTags.getTagText("lyric", charSetNames[i], lyricEdit.getText().toString()));
                    tagsMap.put(i, valueMap);
                }
                // The preview line is the non-empty decoded values joined with ";". For example,
                // title "A" and artist "B" with the rest empty give "A;B".
                for (Map.Entry<Integer, Map<String, String>> entry : tagsMap.entrySet()) {
                    final int index = entry.getKey();
                    Map<String, String> value = entry.getValue();
                    StringBuilder sb = new StringBuilder();
                    Iterator<String> iter = value.values().iterator();
                    while (iter.hasNext()) {
                        String text = iter.next();
                        if (!text.isEmpty()) {
                            if (sb.length() > 0) {
                                sb.append(";");
                            }
                            sb.append(text);
                        }
                    }
                    String summaryText = sb.toString();
                    // substring throws for texts shorter than 100 characters, and the catch keeps
                    // those whole, so a preview holds at most 100 characters.
                    try {
                        summaryText = summaryText.substring(0, 100);
                    } catch (StringIndexOutOfBoundsException ignored) {
                    }
                    titleArray[index] = summaryText;
                }
                // Picking a row replaces the ten fields with that charset's decoding. The row
                // index equals the charset index because both lists were built in getCharsetNames
                // order.
                showCharsetDialog(new CharsetPickListener() {
                    @Override
                    public void onPick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        titleEdit.setText(tagsMap.get(which).get("title"));
                        artistEdit.setText(tagsMap.get(which).get("artist"));
                        albumEdit.setText(tagsMap.get(which).get("album"));
                        albumArtistEdit.setText(tagsMap.get(which).get("albumartist"));
                        genreEdit.setText(tagsMap.get(which).get("genre"));
                        yearEdit.setText(tagsMap.get(which).get("year"));
                        composerEdit.setText(tagsMap.get(which).get("composer"));
                        lyricistEdit.setText(tagsMap.get(which).get("lyricist"));
                        commentEdit.setText(tagsMap.get(which).get("comment"));
                        lyricEdit.setText(tagsMap.get(which).get("lyric"));
                    }}, titleArray, charSetTitles);
                return true;
            }
            // Asks for confirmation with the path highlighted, then runs a delete FileTask stored
            // as the pending operation. When it finishes, the MediaStore row and the history
            // entries for the path are removed, and is_deletefile=true is returned to the caller.
            case R.id.action_deletefile: {
                SpannableString msg = Util.highlightMatch(String.format(getString(R.string.msg_deletefile), musicInfo.path), musicInfo.path);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(msg);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        // Held weakly, so a delete that ends after the activity is gone does not
                        // touch it. The application context still shows the toasts.
                        final WeakReference<SongDetailActivity> ctx = new WeakReference<SongDetailActivity>(SongDetailActivity.this);
                        final Context applicationContext = getApplicationContext();
                        setPendingOp(SongDetailActivity.this, new FileTask(SongDetailActivity.this, 16, realFile, null, FileTask.OperationType.DELETE, false, new FileTask.OperationCallback() {
                            public void onEnd(FileTask task) {
                                SongDetailActivity ctx1 = ctx.get();
                                if (task.finished) {
                                    Util.deleteMediaByPath(applicationContext, musicInfo.path);
                                    TagsDbHelper.HistoryDbSession.deleteHistoryByPath(applicationContext.getApplicationContext(), musicInfo.path);
                                    Toast.makeText(applicationContext, R.string.msg_deletefile_ok, Toast.LENGTH_LONG).show();
                                    if (ctx1 != null) {
                                        Intent data = new Intent();
                                        data.putExtra("is_deletefile", true);
                                        data.putExtra("result_data", ctx1.musicInfo);
                                        ctx1.setResult(Activity.RESULT_OK, data);
                                        // Marks the result as saved so that finish does not send
                                        // the play key.
                                        resultSaved = true;
                                        ctx1.finish();
                                    }
                                } else if (task.failed) {
                                    Toast.makeText(applicationContext, task.getMessage(R.string.msg_deletefile_fail), Toast.LENGTH_LONG).show();
                                }
                                if (ctx1 != null) {
                                    ctx1.dismissMessageDialog();
                                }
                            }

                            public void onBegin() {
                                showMessageDialog(R.string.title_progressdialog_deletefile, R.string.msg_progressdialog_wait);
                            }
                        }));
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
                return true;
            }
            // Rereads the tags from the file, refills the fields and makes the reloaded text the
            // new baseline. A read error shows a toast and finishes the activity.
            case R.id.action_resettags: {
                final String errMsg = resetTags();
                if (errMsg == null) {
                    populateFields();
                    markFieldsSaved();
                } else {
                    Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                    finish();
                }
                return true;
            }
            default: {
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reuses the list item popup menu and hides edit, rename and related file name. Delete and
     * play need a song parcel, so they are hidden for files opened from other apps.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.listitem_file_popup, menu);
        menu.findItem(R.id.action_edittags).setVisible(false);
        menu.findItem(R.id.action_renamefile).setVisible(false);
        menu.findItem(R.id.action_relatedfilename).setVisible(false);
        menu.findItem(R.id.action_resettags).setVisible(true);
        if (launchIntent.getParcelableExtra("song") == null)
        {
            menu.findItem(R.id.action_deletefile).setVisible(false);
            menu.findItem(R.id.action_playmusic).setVisible(false);
        }
        menu.findItem(R.id.action_characterset).setVisible(true);
        menu.findItem(R.id.action_clearalltags).setVisible(true);
        menu.findItem(R.id.action_tagshistory).setVisible(true);
        menu.findItem(R.id.action_replacealbumart).setVisible(true);
        menu.findItem(R.id.action_lyric_group).setVisible(true);
        menu.findItem(R.id.action_convert_group).setVisible(true);
        updateMenuState(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        updateMenuState(menu);
        return true;
    }

    /**
     * Runs on create and on every prepare. Album art replacement is off while edits are unsaved,
     * the lyric tools are off while the lyric field is empty, and import stays on.
     */
    public final void updateMenuState(Menu menu) {
        menu.findItem(R.id.action_replacealbumart).setEnabled(!hasUnsavedChanges());
        boolean lrcEmpty = lyricEdit.getText().toString().isEmpty();
        menu.findItem(R.id.action_lyric_save_as).setEnabled(!lrcEmpty);
        menu.findItem(R.id.action_removelyrictimetag).setEnabled(!lrcEmpty);
        menu.findItem(R.id.action_reformatlyrictimetag).setEnabled(!lrcEmpty);
        menu.findItem(R.id.action_deletelyricblanktextlines).setEnabled(!lrcEmpty);
        menu.findItem(R.id.action_deletelyricheadtags).setEnabled(!lrcEmpty);
        menu.findItem(R.id.action_adjustlyrictimetag).setEnabled(!lrcEmpty);
        menu.findItem(R.id.action_lyric_import).setEnabled(true);
    }

    /**
     * With no unsaved changes, back works as usual. Otherwise it offers save, discard or stay: yes
     * runs the save button's click handler, no finishes without saving, and cancel keeps editing.
     */
    @Override
    public void onBackPressed() {
        if (!hasUnsavedChanges()) {
            super.onBackPressed();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_save_data);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                saveButton.callOnClick();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Request codes match their starters: 257 for the gallery picker, 260 for picture search, 261
     * for lyric search and 262 for tag search. Results other than OK are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == 257) {
            if (data == null || data.getData() == null) {
                return;
            }
            loadAlbumArt(null, data.getData());
        }
        if (requestCode == 260) {
            applyPictureFromIntent(data);
        }
        if (requestCode == 261) {
            applySelectedLyric(data);
        }
        if (requestCode == 262) {
            if (data == null) {
                return;
            }
            // For tag search, each non-blank value overwrites its field after trimming, and a
            // track or disc of 0 or less is skipped. Picture and lyric extras in the same result
            // are then applied as well.
            SearchSongInfo songInfo = (SearchSongInfo) data.getParcelableExtra("selected_search_song_infos");
            if (!TextUtils.isEmpty(songInfo.title)) {
                titleEdit.setText(songInfo.title.trim());
            }
            if (!TextUtils.isEmpty(songInfo.artist)) {
                artistEdit.setText(songInfo.artist.trim());
            }
            if (!TextUtils.isEmpty(songInfo.albumName)) {
                albumEdit.setText(songInfo.albumName.trim());
            }
            if (!TextUtils.isEmpty(songInfo.year)) {
                yearEdit.setText(songInfo.year.trim());
            }
            if (!TextUtils.isEmpty(songInfo.genre)) {
                genreEdit.setText(songInfo.genre.trim());
            }
            if (songInfo.trackNo > 0) {
                trackEdit.setText(String.valueOf(songInfo.trackNo));
            }
            if (songInfo.disc > 0) {
                discEdit.setText(String.valueOf(songInfo.disc));
            }
            if (!TextUtils.isEmpty(songInfo.comment)) {
                commentEdit.setText(songInfo.comment.trim());
            }
            applyPictureFromIntent(data);
            applySelectedLyric(data);
            // When the result has no year and the search set selected_need_search_year with a
            // non-empty album id, a LyricDownloadTask is started with the source and album id on
            // the tag I/O executor.
            if (TextUtils.isEmpty(songInfo.year)) {
                SearchSongInfo.MusicSource source = songInfo.source;
                String albumId = data.getStringExtra("selected_album_id");
                boolean nedLoadAlbumInfo = data.getBooleanExtra("selected_need_search_year", false);
                if (!TextUtils.isEmpty(albumId) && nedLoadAlbumInfo) {
                    LyricDownloadTask task = new LyricDownloadTask(this, source, albumId);
                    task.executeOnExecutor(Constant.tagIoExecutor, new Void[0]);
                }
            }
        }
    }

    /**
     * Loads the picture named by selected_picture_filepath. An absent or empty extra leaves the
     * art unchanged.
     */
    public final void applyPictureFromIntent(Intent data) {
        if (data == null) {
            return;
        }
        String picturePath = data.getStringExtra("selected_picture_filepath");
        if (!TextUtils.isEmpty(picturePath)) {
            loadAlbumArt(picturePath, null);
        }
    }

    /**
     * Uses the lyric text when the result carries it. Otherwise it downloads from
     * selected_lyric_url in the background and picks the fetcher by the source enum's ordinal.
     * With neither extra, nothing changes.
     */
    public final void applySelectedLyric(Intent data) {
        if (data == null) {
            return;
        }
        final String lyricUrl = data.getStringExtra("selected_lyric_url");
        String lyric = data.getStringExtra("selected_lyric");
        final SongTagData.MusicSource source = (SongTagData.MusicSource) data.getSerializableExtra("selected_lyric_source");
        final int type = data.getIntExtra("selected_lyric_type", 0);
        final String lyricId = data.getStringExtra("selected_lyric_id");
        if (!TextUtils.isEmpty(lyric)) {
            lyricEdit.setText(lyric.trim());
        }
        else if (!TextUtils.isEmpty(lyricUrl)) {
            // Ordinals 0 to 3 select the four fetchers; ordinal 0 needs a numeric lyric id.
            // Another ordinal, a thrown error (for example a null source or a non-numeric id) or a
            // null fetch result all end in onPostExecute with empty text, which shows the download
            // failure toast.
            new AsyncTask() {
                ProgressDialog progress;
                @Override
                protected Object doInBackground(Object[] params) {
                    try {
                        int ordinal = source.ordinal();
                        if (ordinal == 0) {
                            long id = Long.parseLong(lyricId);
                            return Music163Searcher.fetchLyricText(SongDetailActivity.this, id);
                        }
                        if (ordinal == 1) {
                            SongTagData data1 = KugouLyricsSearcher.parseLyrics(null, KugouLyricsSearcher.httpGet(lyricUrl));
                            return data1 != null ? data1.formatTitle(SongDetailActivity.this) : null;
                        }
                        if (ordinal == 2) {
                            return QQSearcher.getLyricText(SongDetailActivity.this, lyricUrl);
                        }
                        if (ordinal == 3) {
                            return b.w.AppHelper.xiamiLyricText(SongDetailActivity.this, type, lyricUrl);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return (Object) "";
                }

                @Override
                protected void onPostExecute(Object result) {
                    String lyric = (String) result;
                    if (!TextUtils.isEmpty(lyric)) {
                        lyricEdit.setText(lyric.trim());
                    }
                    else {
                        Toast.makeText(getBaseContext(), R.string.msg_download_fail, Toast.LENGTH_LONG).show();
                    }
                    if (progress != null) {
                        progress.dismiss();
                    }
                }

                @Override
                protected void onCancelled() {
                    if (progress != null) {
                        progress.dismiss();
                    }
                }

                @Override
                protected void onPreExecute() {
                    // Cancelling the progress dialog cancels the task, and AsyncTask then calls
                    // onCancelled, which closes the dialog, in place of onPostExecute.
                    progress = ProgressDialog.showProgress(SongDetailActivity.this, getString(R.string.title_progressdialog_download_lyric), getString(R.string.msg_progressdialog_wait), false, true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancel(true);
                        }
                    });
                }
            }.executeOnExecutor(Constant.tagIoExecutor, new Void[0]);
        }
    }

    /**
     * This screen gives the base class no handler and no current fragment.
     */
    @Override
    public Handler getHandler() {
        return null;
    }

    @Override
    public MusicActionListener getCurrentFragment() {
        return null;
    }

    /**
     * If WriteTagsTask paused playback and no result was saved, a play key event is broadcast with
     * the song path before the activity closes.
     */
    @Override
    public void finish() {
        if (mediaButtonPaused && !resultSaved) {
            KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY, 0);
            Intent iMediaButton = new Intent("com.pelreren.simlosslessplay.MediaButtonReceiver");
            iMediaButton.putExtra("android.intent.extra.KEY_EVENT", event);
            iMediaButton.putExtra("song_filepath", musicInfo.path);
            sendBroadcast(iMediaButton);
            mediaButtonPaused = false;
        }
        super.finish();
    }

    /**
     * Only the storage request from onCreate is handled. An empty results array, as happens when
     * the request is interrupted, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 259) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadFile();
        }
        else {
            Toast.makeText(this, String.format(getString(R.string.msg_request_permission_denied), "WRITE_EXTERNAL_STORAGE"), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    public final void showReadErrorAndFinish() {
        Toast.makeText(getApplicationContext(), R.string.msg_cannot_read_file, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Makes sure musicInfo exists and points at an existing file on a known storage volume. It
     * returns false after showing an error and finishing. For a copied URI it uses the temp file
     * as songPath, and it sets filePath to the canonical path on success.
     */
    public static boolean prepareMusicInfo(SongDetailActivity ctx) {
        if (ctx.musicInfo == null) {
            if (ctx.externalUri != null) {
                if (ctx.tempFile == null || !ctx.tempFile.exists()) {
                    ctx.showReadErrorAndFinish();
                    return false;
                }
                if (ctx.displayName == null) {
                    ctx.displayName = ctx.tempFile.getName();
                }
                ctx.songPath = ctx.tempFile.getAbsolutePath();
            }
        }
        if (ctx.musicInfo == null) {
            if (ctx.displayName == null || ctx.songPath == null) {
                ctx.showReadErrorAndFinish();
                return false;
            }
            ctx.musicInfo = new MusicInfo(ctx.displayName, ctx.songPath, false);
        }
        // Temp copies skip the audio-extension check because their name, tempIntentFileN, has no
        // extension until resetTags renames it.
        if (ctx.tempFile == null && !Util.isAudioFile(ctx.musicInfo.path)) {
            Toast.makeText(ctx.getApplicationContext(), R.string.msg_unsupport_file_format, Toast.LENGTH_LONG).show();
            ctx.finish();
            return false;
        }

        ctx.collapsingToolbar.setTitle(ctx.musicInfo.title);
        File realFile = new File(ctx.musicInfo.path);
        if (realFile.exists()) {
            try {
                // The canonical path resolves symlinks and relative parts, so MediaStore lookups
                // and volume checks see a single form of the path.
                ctx.filePath = realFile.getCanonicalPath();
                // Refreshes the volume list before findVolume. A file outside the known volumes is
                // reported as unreadable.
                StorageVolume.getVolumes(ctx);
                if (StorageVolume.findVolume(ctx.filePath, true) != null) {
                    return true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            ctx.showReadErrorAndFinish();
            return false;
        }
        Toast.makeText(ctx.getApplicationContext(), R.string.msg_file_not_exist, Toast.LENGTH_LONG).show();
        ctx.finish();
        return false;
    }

    /**
     * Saves the current art to a file of the user's choice. The source is a picked file first,
     * then a picked URI, then the bytes read from the tag. Decoding only the bounds gives the MIME
     * type, which chooses the extension offered by the save dialog.
     */
    public static void saveAlbumArtAs(SongDetailActivity activity) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            String mimeType;
            InputStream input;
            if (activity.albumArtFile != null) {
                BitmapFactory.decodeFile(activity.albumArtFile.getAbsolutePath(), options);
                mimeType = options.outMimeType;
                input = new FileInputStream(activity.albumArtFile);
            } else if (activity.albumArtUri != null) {
                // first stream only reads the image bounds and type, the second one is saved
                InputStream probe = activity.getApplication().getContentResolver().openInputStream(activity.albumArtUri);
                BitmapFactory.decodeStream(probe, null, options);
                mimeType = options.outMimeType;
                probe.close();
                input = activity.getApplication().getContentResolver().openInputStream(activity.albumArtUri);
            } else {
                // Nothing can be saved when no picture was picked and no art bytes were read from
                // the file.
                if (activity.albumArtBytes == null) {
                    Toast.makeText(activity.getApplicationContext(), "Picture not found", Toast.LENGTH_LONG).show();
                    return;
                }
                BitmapFactory.decodeByteArray(activity.albumArtBytes, 0, activity.albumArtBytes.length, options);
                mimeType = options.outMimeType;
                input = new ByteArrayInputStream(activity.albumArtBytes);
            }
            new SaveFileDialog(activity, activity.filePath, null, input, Util.extensionForMime(mimeType), new SaveFileCallback(activity, input));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity.getApplicationContext(), "Error: " + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies the tag model into the fields and forgets any picked or removed art. Watcher
     * baselines are not reset here, so callers follow it with markAllFieldsWatched on first load
     * or markFieldsSaved on reset.
     */
    public final void populateFields() {
        albumArtFile = null;
        albumArtUri = null;
        albumArtRemoved = false;
        titleEdit.setText(musicInfo.textTags.title);
        artistEdit.setText(musicInfo.textTags.artist);
        albumEdit.setText(musicInfo.textTags.album);
        albumArtistEdit.setText(musicInfo.textTags.albumArtist);
        yearEdit.setText(musicInfo.textTags.year);
        // A track or disc number of 0 or less means there is none, and the field shows empty.
        trackEdit.setText(musicInfo.textTags.track > 0 ? musicInfo.textTags.trackStr : "");
        discEdit.setText(musicInfo.textTags.disc > 0 ? musicInfo.textTags.discStr : "");
        genreEdit.setText(musicInfo.textTags.genre);
        composerEdit.setText(musicInfo.textTags.composer);
        lyricistEdit.setText(musicInfo.textTags.lyricist);
        commentEdit.setText(musicInfo.textTags.comment);
        lyricEdit.setText(musicInfo.textTags.lyrics);
    }

    /**
     * Reloads the tags from disk into musicInfo, renames a temp copy to carry the detected
     * extension, and starts loading the embedded art into the view. It returns the tag loader's
     * error message, or null once art loading has been started; the art arrives later in the
     * callback.
     */
    public final String resetTags() {
        musicInfo.reset();
        String[] suffix = new String[1];
        // suffix is an out parameter that loadTagFromContext fills with the detected extension.
        // The second argument tells it whether the file is a temp copy.
        String errMsg = musicInfo.loadTagFromContext(getApplicationContext(), tempFile != null, suffix);
        new StringBuilder("resetMusicInfo ").append(tempFile).append(",").append(suffix[0]).toString();
        if (errMsg != null) {
            return errMsg;
        }
        // For example, tempIntentFile0 with suffix "mp3" becomes tempIntentFile0.mp3. The registry
        // entry and musicInfo.path move to the new name, so onDestroy deletes the renamed file.
        if (tempFile != null && tempFile.exists()) {
            File newFile = new File(tempFile.getAbsolutePath() + "." + suffix[0]);
            tempFilePaths.remove(tempFile.getAbsolutePath());
            tempFile.renameTo(newFile);
            tempFile = newFile;
            tempFilePaths.add(newFile.getAbsolutePath());
            musicInfo.path = tempFile.getAbsolutePath();
        }
        // Art is decoded square at the shorter screen side, for example 1080 on a 1080×2400
        // display.
        int sizeToLoad = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        final WeakReference<SongDetailActivity> ctx = new WeakReference<>(this);
        float size = sizeToLoad;
        musicInfo.loadAlbumArtFull(getApplicationContext(), albumArtView, size, size, null, false, false, true, 0, true, singleThreadExecutor, new ArtworkLoader.LoadCallback() {
            public void onLoaded(ArtworkLoader.LoadResult loadResult) {
                SongDetailActivity ctx1 = ctx.get();
                if (ctx1 != null) {
                    byte[] albumArtBytes;
                    // With no art, the view shows the placeholder fit-centered and no bytes are
                    // kept, so WriteTagsTask takes its path that writes no picture unless art is
                    // picked later.
                    if (loadResult == null || loadResult.tag == null || loadResult.tag.bitmap == null) {
                        ctx1.albumArtView.setImageResource(R.drawable.ic_audiotrack_white_36dp);
                        ctx1.albumArtView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        ctx1.albumArtNeedsCompress = false;
                        albumArtBytes = null;
                    } else {
                        ctx1.albumArtView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // needsCompress comes from the loader. WriteTagsTask combines it with the
                        // byte budget to decide whether to re-embed a smaller copy.
                        ctx1.albumArtNeedsCompress = loadResult.needsCompress;
                        albumArtBytes = loadResult.imageData;
                    }
                    ctx1.albumArtBytes = albumArtBytes;
                }
            }

            public void onStart() {
            }
        });
        return null;
    }

    /**
     * True when any watched field differs from its baseline, or when art was picked or removed.
     */
    public boolean hasUnsavedChanges() {
        Iterator<FieldChangeWatcher> iterator = fieldWatchers.values().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().changed) {
                return true;
            }
        }
        return albumArtRemoved || albumArtFile != null || albumArtUri != null;
    }

    /**
     * Builds the query for the web search screens. If the comment decodes to "music:{...}" JSON,
     * its musicId is kept and its name, first artist and album fill fields the user left blank.
     * The title comes from the file name when FILENAME is a search criterion or the title is
     * blank, and artist, album and album artist stay empty unless their criteria are set.
     */
    public final MusicTag.TextTag buildSearchQueryTags() {
        MusicTag.TextTag saveTag = new MusicTag.TextTag();
        String filenameItem = null;
        String title = titleEdit.getText().toString().trim();
        String artist = artistEdit.getText().toString().trim();
        String album = albumEdit.getText().toString().trim();
        if (StringUtils.isNotBlank(commentEdit.getText().toString())) {
            try {
                String retComment = Music163Searcher.decodeComment(commentEdit.getText().toString().trim());
                if (StringUtils.isNotBlank(retComment)) {
                    // The whole decoded text must start with "music:". The group runs from the
                    // first "{" to the last "}", and text after it must contain no "}". For
                    // example, "music:{\"musicId\":5}x" captures {"musicId":5}.
                    Matcher matcher = Pattern.compile("music:(\\{[\\s\\S]+\\})[^}]*").matcher(retComment);
                    if (matcher.matches()) {
                        JSONObject json = new JSONObject(matcher.group(1));
                        long musicId = json.optLong("musicId");
                        String assistTitle = json.optString("musicName").trim();
                        JSONArray artistArray = json.optJSONArray("artist");
                        String assistArtist = "";
                        if (artistArray != null
                                && artistArray.length() > 0) {
                            // The artist value is an array of arrays, and the first element of the
                            // first inner array is taken. For example, [["Ann",7]] gives "Ann".
                            JSONArray firstArtist = artistArray.getJSONArray(0);
                            if (firstArtist != null && firstArtist.length() > 0) {
                                assistArtist = firstArtist.optString(0);
                            }
                        }
                        String assistAlbum = json.optString("album").trim();
                        json.optString("albumPic").trim();
                        saveTag.music163Id = musicId;
                        if (StringUtils.isBlank(title) && StringUtils.isNotBlank(assistTitle)) {
                            title = assistTitle;
                        }
                        if (StringUtils.isBlank(artist) && StringUtils.isNotBlank(assistArtist)) {
                            artist = assistArtist;
                        }
                        if (StringUtils.isBlank(album) && StringUtils.isNotBlank(assistAlbum)) {
                            album = assistAlbum;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (Constant.webSearchCriteria.contains(SortKey.FILENAME)) {
            filenameItem = Util.baseNameOf(musicInfo.path);
            saveTag.title = filenameItem.trim();
            saveTag.titleFromFileName = true;
        }
        else if(StringUtils.isNotBlank(title))
        {
            saveTag.title = title.trim();
        }
        else {
            filenameItem = Util.baseNameOf(musicInfo.path);
            saveTag.title = (StringUtils.defaultString(filenameItem)).trim();
            saveTag.titleFromFileName = true;
        }
        saveTag.artist = "";
        saveTag.album = "";
        saveTag.albumArtist = "";
        if (Constant.webSearchCriteria.contains(SortKey.ARTIST)) {
            saveTag.artist = artist;
        }
        if (Constant.webSearchCriteria.contains(SortKey.ALBUM)) {
            saveTag.album = album;
        }
        // Album artist is governed by the ARTIST criterion; there is no separate album artist
        // criterion.
        if(Constant.webSearchCriteria.contains(SortKey.ARTIST)) {
            saveTag.albumArtist = albumArtistEdit.getText().toString().trim();
        }
        return saveTag;
    }

    /**
     * The map is keyed by the field, so a second call for the same field replaces its map entry
     * while both listeners stay attached to the field.
     */
    public final void addFieldWatcher(AppCompatEditText text) {
        FieldChangeWatcher watcher = new FieldChangeWatcher(text);
        text.addTextChangedListener(watcher);
        fieldWatchers.put(text, watcher);
    }

    /**
     * Converts all twelve fields in place, the numeric ones included. Each setText marks a field
     * changed when the converted text differs from its baseline.
     */
    public final void convertChineseScript(ChineseConverter direction) {
        direction.init(getApplicationContext());
        titleEdit.setText(direction.convert(titleEdit.getText().toString()));
        artistEdit.setText(direction.convert(artistEdit.getText().toString()));
        albumEdit.setText(direction.convert(albumEdit.getText().toString()));
        albumArtistEdit.setText(direction.convert(albumArtistEdit.getText().toString()));
        genreEdit.setText(direction.convert(genreEdit.getText().toString()));
        yearEdit.setText(direction.convert(yearEdit.getText().toString()));
        trackEdit.setText(direction.convert(trackEdit.getText().toString()));
        discEdit.setText(direction.convert(discEdit.getText().toString()));
        composerEdit.setText(direction.convert(composerEdit.getText().toString()));
        lyricistEdit.setText(direction.convert(lyricistEdit.getText().toString()));
        commentEdit.setText(direction.convert(commentEdit.getText().toString()));
        lyricEdit.setText(direction.convert(lyricEdit.getText().toString()));
    }

    public final void removeAlbumArt() {
        albumArtView.setImageResource(R.drawable.ic_audiotrack_white_36dp);
        albumArtView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Art that exists only in the file must be marked removed so the save strips it; a picked
        // picture that is not saved yet is dropped in any case.
        if (musicInfo.hasArt()) {
            albumArtRemoved = true;
        }
        albumArtFile = null;
        albumArtUri = null;
    }

    public final native void a(String text);

    /**
     * Loads a picked picture from a file path when imageUri is null, or from the content URI
     * otherwise, decoding it at the shorter screen side. On success the view shows it, and it
     * becomes the art written by the next save. A progress dialog covers the load and is dismissed
     * when it ends.
     */
    public final void loadAlbumArt(String picturePath, final Uri imageUri) {
        File file = null;
        if (imageUri == null)
        {
            file = new File(picturePath);
        }
        // Without a URI, the path must name an existing file.
        if (imageUri == null && !file.exists()) {
            Toast.makeText(this, R.string.msg_cannot_read_file, Toast.LENGTH_LONG).show();
            return;
        }
        int sizeToLoad = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        final WeakReference<SongDetailActivity> ctx = new WeakReference<SongDetailActivity>(this);
        final File pickedFile = file;
        float size = sizeToLoad;
        new ArtworkLoader(getApplicationContext(), null, size, size, false, file != null ? file.getPath() : null, false, false, imageUri, singleThreadExecutor, new ArtworkLoader.LoadCallback() {
            public void onLoaded(ArtworkLoader.LoadResult result) {
                SongDetailActivity ctx1 = ctx.get();
                if (ctx1 != null) {
                    if (result != null && result.tag != null && result.tag.bitmap != null) {
                        // The lowercased MIME type is kept for compressImage, which receives it as
                        // the source type during the save.
                        String mimeType = result.mimeType.toLowerCase();
                        ctx1.albumArtView.setImageBitmap(result.tag.bitmap);
                        ctx1.albumArtView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // A new pick cancels an earlier removal, and it replaces whichever of file
                        // or URI was picked before.
                        ctx1.albumArtRemoved = false;
                        ctx1.albumArtFile = pickedFile;
                        ctx1.albumArtUri = imageUri;
                        ctx1.albumArtMimeType = mimeType;
                    } else {
                        Toast.makeText(ctx1, R.string.msg_cannot_read_picture, Toast.LENGTH_LONG).show();
                    }
                    ctx1.dismissMessageDialog();
                }
            }

            public void onStart() {
                showMessageDialog(R.string.title_progressdialog_loadimage, R.string.msg_progressdialog_wait);
            }
        });
    }

    /**
     * Shows a two-page dialog with tabs as its title: one page lists the decoded previews, the
     * other the charset names. Both lists are indexed the same way, so a row picked on either page
     * reports the same charset index to pickListener.
     */
    public final void showCharsetDialog(CharsetPickListener pickListener, String[] previewTexts, String[] charsetTitles) {
        TabLayout tabLayout = new TabLayout(this);
        ViewPager viewPager = new ViewPager(this);
        CharsetPagerAdapter adapter = new CharsetPagerAdapter(viewPager, pickListener, previewTexts, charsetTitles);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // Adding the adapter once connects tab clicks to page changes; the tab layout skips a
        // listener it already has.
        tabLayout.addOnTabSelectedListener(adapter);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(tabLayout);
        builder.setView(viewPager);
        builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        // The adapter passes this dialog to onPick so the listener can dismiss it, and it exists
        // only once show() returns.
        adapter.dialog = builder.show();
    }

    /**
     * onStart runs on the main thread before writing and onFinish after it. onFinish gets the
     * error text when the cache lacked space and null for other outcomes.
     */
    public interface TagWriteCallback {
        void onStart();

        void onFinish(boolean success, String errMsg);
    }

    /**
     * With modifyModeInBackground true, a copy in the cache is edited and then moved back over the
     * file; with false, the file is written in place.
     */
    public final void writeTagsInBackground(final boolean modifyModeInBackground, final TagWriteCallback callback) {
        new WriteTagsTask(modifyModeInBackground, callback).executeOnExecutor(Constant.tagIoExecutor, new Void[0]);
    }

    /**
     * The write task of writeTagsInBackground. SongScanListener reads the picture it wrote, to
     * put the same art into MediaStore after the scan.
     */
    public class WriteTagsTask extends AsyncTask<Void, Integer, Boolean> {
            public final SongDetailActivity activity = SongDetailActivity.this;
            public final WeakReference<SongDetailActivity> ctx = new WeakReference<SongDetailActivity>(SongDetailActivity.this);
            public final Context context = getApplicationContext();
            public final boolean modifyModeInBackground;
            public final TagWriteCallback callback;
            /**
             * Taken from the view on the main thread in onPreExecute. A picked picture is embedded
             * only if this is non-null.
             */
            public Bitmap bitmap;
            private String errMsg;
            /**
             * Describe the picture actually embedded by this run. SongScanListener reads them
             * after the scan, and they keep these defaults when no picture is written.
             */
            public byte[] pictureBytes = null;
            public String mimeType = null;
            public int width = 0;
            public int height = 0;

            public WriteTagsTask(boolean modifyModeInBackground, TagWriteCallback callback) {
                this.modifyModeInBackground = modifyModeInBackground;
                this.callback = callback;
            }

            @Override
            protected void onPreExecute() {
                // Broadcasts a pause key with the song path once per activity, then records it so
                // finish can send play later unless the save succeeds.
                callback.onStart();
                if (!SongDetailActivity.this.mediaButtonPaused) {
                    KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE, 0);
                    Intent iMediaButton = new Intent("com.pelreren.simlosslessplay.MediaButtonReceiver");
                    iMediaButton.putExtra("android.intent.extra.KEY_EVENT", event);
                    iMediaButton.putExtra("song_filepath", musicInfo.path);
                    SongDetailActivity.this.sendBroadcast(iMediaButton);
                    SongDetailActivity.this.mediaButtonPaused = true;
                }
                // The view's drawable is read here on the main thread, not in doInBackground.
                Drawable d =albumArtView.getDrawable();
                if (d instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable)d).getBitmap();
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // There are three picture paths. A picked file or URI is compressed and embedded;
                // removed art is written as an empty picture; and existing art is recompressed
                // when flagged or over budget. In every other case the tags are written without
                // touching the picture. A missing source file returns false.
                File srcFile = new File(musicInfo.path);
                if (srcFile.exists()) {
                    String tempFilePath = Util.getCacheDirPath(getApplicationContext()) + File.separator + srcFile.getName();
                    MusicInfo processingInfo;
                    if (modifyModeInBackground) {
                        // Copy mode needs 200 MiB of free cache space beyond the file's size. For
                        // example, a 30 MiB file needs at least 230 MiB free.
                        if (Util.getCacheDir(getApplicationContext()).getFreeSpace() - srcFile.length() < 200 * 1024 * 1024) {
                            errMsg = getString(R.string.msg_cache_freespace_noenough);
                            getString(R.string.msg_cache_freespace_noenough);
                            srcFile.length();
                            return false;
                        } else {
                            publishProgress(new Integer[]{R.string.title_progressdialog_copying_to_temp_dir});
                            // The copy's finished flag decides the path. On failure the partial
                            // copy is deleted and the save fails.
                            treeRequest = new FileTask(SongDetailActivity.this, new File(musicInfo.path), tempFilePath, FileTask.OperationType.COPY);
                            if (!treeRequest.finished) {
                                publishProgress(new Integer[]{R.string.title_progressdialog_deleting_temp_file});
                                new FileTask(SongDetailActivity.this, new File(tempFilePath), (String) null, FileTask.OperationType.DELETE);
                                return false;
                            } else {
                                // The clone points at the cache path, so the original model keeps
                                // the real path that the move back uses.
                                processingInfo = musicInfo.clone();
                                processingInfo.path = tempFilePath;
                            }
                        }
                    } else {
                        processingInfo = musicInfo;
                    }
                    publishProgress(new Integer[]{R.string.title_progressdialog_writing_tags});

                    boolean tagResult;
                    // A picked picture is used when its file exists or a URI is set, and the view
                    // held a bitmap when the task started.
                    if ((albumArtFile != null && albumArtFile.exists() || albumArtUri != null) && bitmap != null) {
                        String picturePath = null;
                        if (albumArtFile != null && albumArtFile.exists()) {
                            picturePath = albumArtFile.getAbsolutePath();
                        }
                        try {
                            HashMap<String, Object> retParams = new HashMap<String, Object>();
                            // compressImage aims at the byte budget from getPictureByteLimit and
                            // the maxPic caps, producing JPEG. retParams returns the output type
                            // and dimensions.
                            pictureBytes = ArtworkLoader.compressImage(SongDetailActivity.this, albumArtUri, picturePath, SongDetailActivity.getPictureByteLimit(SongDetailActivity.this), maxPicWidth, maxPicHeight, albumArtMimeType, Bitmap.CompressFormat.JPEG, retParams);
                            new StringBuilder().append("writeTag image picData:").append(pictureBytes).append(",length:").append(pictureBytes != null ? pictureBytes.length : 0).append(",srcMimeType:").append(albumArtMimeType).append(",dstMimeType:").append(retParams.get("mimeType"))
                                    .append(",srcWidth:").append(retParams.get("srcWidth")).append(",srcHeight:").append(retParams.get("srcHeight")).append(",dstWidth:").append(retParams.get("dstWidth")).append(",dstHeight:").append(retParams.get("dstHeight"))
                                    .append(",srcFileSize:").append(retParams.get("srcFileSize")).append(",dstFileSize:").append(retParams.get("dstFileSize")).toString();
                            if (pictureBytes != null) {
                                mimeType = (String) retParams.get("mimeType");
                                width = (Integer) retParams.get("dstWidth");
                                height = (Integer) retParams.get("dstHeight");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A picked picture that fails to compress, comes out empty or stays over
                        // the budget fails the whole save; no tags are written without it.
                        if (pictureBytes == null || pictureBytes.length <= 0 || pictureBytes.length > SongDetailActivity.getPictureByteLimit(SongDetailActivity.this)) {
                            tagResult = false;
                        } else {
                            tagResult = processingInfo.writeTags(modifyModeInBackground, true, pictureBytes, mimeType, width, height);
                        }
                    }
                    else {
                        new StringBuilder("writeTag image ").append(albumArtNeedsCompress).append(",").append(albumArtBytes).toString();
                        if (albumArtRemoved) {
                            // Removal passes the picture flag with zero bytes and an empty type.
                            tagResult = processingInfo.writeTags(modifyModeInBackground, true, new byte[0], "", 0, 0);
                        }
                        else if (albumArtBytes != null && (albumArtNeedsCompress ||  albumArtBytes.length > SongDetailActivity.getPictureByteLimit(SongDetailActivity.this))) {
                            pictureBytes = null;
                            try {
                                HashMap<String, Object> retParams = new HashMap<>();
                                pictureBytes = ArtworkLoader.compressImage(SongDetailActivity.this, null, null, albumArtBytes, SongDetailActivity.getPictureByteLimit(SongDetailActivity.this), maxPicWidth, maxPicHeight, null, Bitmap.CompressFormat.JPEG, retParams);
                                new StringBuilder().append("writeTag image picData:").append(pictureBytes).append(",length:").append(pictureBytes != null ? pictureBytes.length : 0).append(",dstMimeType:").append(retParams.get("mimeType"))
                                        .append(",srcWidth:").append(retParams.get("srcWidth")).append(",srcHeight:").append(retParams.get("srcHeight")).append(",dstWidth:").append(retParams.get("dstWidth")).append(",dstHeight:").append(retParams.get("dstHeight"))
                                        .append(",srcFileSize:").append(retParams.get("srcFileSize")).append(",dstFileSize:").append(retParams.get("dstFileSize")).toString();
                                if (pictureBytes != null) {
                                    mimeType = (String)retParams.get("mimeType");
                                    width = (Integer)retParams.get("dstWidth");
                                    height = (Integer)retParams.get("dstHeight");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // If recompression fails or misses the budget, the tags are still
                            // written and the stored picture is left as it was.
                            if (pictureBytes == null || pictureBytes.length <= 0 || pictureBytes.length > SongDetailActivity.getPictureByteLimit(SongDetailActivity.this)) {
                                tagResult = processingInfo.writeTags(modifyModeInBackground, false, null, null, 0, 0);
                            }
                            else if (mimeType != null) {
                                tagResult = processingInfo.writeTags(modifyModeInBackground, true, pictureBytes, mimeType, width, height);
                            } else {
                                tagResult = processingInfo.writeTags(modifyModeInBackground, false, null, null, 0, 0);
                            }
                        }
                        else {
                            tagResult = processingInfo.writeTags(modifyModeInBackground, false, null, null, 0, 0);
                        }
                    }
                    // In-place mode ends here; copy mode still has to move the edited copy back.
                    if (!modifyModeInBackground) {
                        return tagResult;
                    }
                    if (!tagResult) {
                        publishProgress(new Integer[]{R.string.title_progressdialog_deleting_temp_file});
                        new FileTask(SongDetailActivity.this, new File(tempFilePath), (String)null, FileTask.OperationType.DELETE);
                        return tagResult;
                    }
                    publishProgress(new Integer[]{R.string.title_progressdialog_moving_to_dst});
                    // CUT moves the cache copy over the original. If that fails, the copy is
                    // deleted and the method falls through to return false.
                    treeRequest = new FileTask(SongDetailActivity.this, new File(tempFilePath), musicInfo.path, FileTask.OperationType.CUT);
                    if (treeRequest.finished) {
                        return tagResult;
                    }
                    publishProgress(new Integer[]{R.string.title_progressdialog_deleting_temp_file});
                    new FileTask(SongDetailActivity.this,new File(tempFilePath), (String) null, FileTask.OperationType.DELETE);
                }
                return false;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Each published value is a string resource id, shown as the progress dialog's
                // title.
                showMessageDialog(values[0].intValue(), R.string.msg_progressdialog_wait);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // On success the file is rescanned, the pending art is cleared, the activity
                // result is set and the watcher baselines are reset, so hasUnsavedChanges turns
                // false.
                if (result.booleanValue()) {
                    MediaScannerConnection.scanFile(context, new String[]{musicInfo.path}, null, new SongScanListener(this));
                    SongDetailActivity ctx1 = ctx.get();
                    if (ctx1 != null) {
                        ctx1.albumArtFile = null;
                        ctx1.albumArtUri = null;
                        ctx1.albumArtRemoved = false;
                        Intent data = new Intent();
                        // Callers that passed a song parcel get the updated MusicInfo back; others
                        // get the file path and the playstate extra they sent.
                        if (launchIntent.getParcelableExtra("song") != null) {
                            data.putExtra("is_deletefile", false);
                            data.putExtra("result_data", ctx1.musicInfo);
                        } else {
                            data.putExtra("result_song_filepath", ctx1.musicInfo.path);
                            data.putExtra("playstate", launchIntent.getStringExtra("playstate"));
                        }
                        ctx1.setResult(Activity.RESULT_OK, data);
                        resultSaved = true;
                        ctx1.markFieldsSaved();
                    }
                    Toast.makeText(context, R.string.msg_tags_update_ok, Toast.LENGTH_SHORT).show();
                }
                // onFinish runs after both success and failure.
                callback.onFinish(result.booleanValue(), errMsg);
            }
    }

    /**
     * Reads the leading digits of the text. For example, "03/12" gives 3, "A1" gives -1, and
     * digits beyond int range fail parseInt and also give -1.
     */
    public final int parseTrackNumber(String trackString) {
        int t = -1;
        Pattern p = Pattern.compile("^\\d+");
        Matcher m = p.matcher(trackString);
        if (m.find()) {
            String strNum = m.group();
            try {
                t = Integer.parseInt(strNum);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return t;
    }

    /**
     * Makes the current text of each field its new baseline. The hint label is updated only by
     * afterTextChanged, so it changes at the next edit.
     */
    public final void markFieldsSaved() {
        Iterator<FieldChangeWatcher> iter = fieldWatchers.values().iterator();
        while (iter.hasNext()) {
            FieldChangeWatcher watcher = iter.next();
            watcher.originalText = watcher.field.getText().toString();
            watcher.changed = false;
        }
    }

    /**
     * Moves data between externalUri and a cache file. Copy mode (move false) reads the URI into a
     * new tempIntentFileN; move mode writes tempFile back to the URI. It holds the activity weakly
     * and reports through ResultCallback on the main thread.
     */
    public static class PrepareTempFileTask extends AsyncTask<Void, Void, String> {
        public ProgressDialog progressDialog;
        public WeakReference<SongDetailActivity> activityRef;
        public ResultCallback callback;
        public boolean moveMode;

        public PrepareTempFileTask(SongDetailActivity ctx, boolean move, ResultCallback callback2) {
            activityRef = new WeakReference<>(ctx);
            callback = callback2;
            moveMode = move;
        }

        /**
         * Runs the task on the tag I/O executor when there is an external URI. With none, it
         * reports success to the callback synchronously.
         */
        public void resume() {
            SongDetailActivity ctx = activityRef.get();
            if (ctx != null) {
                if (ctx.externalUri != null) {
                    executeOnExecutor(Constant.tagIoExecutor, new Void[0]);
                } else if (callback != null) {
                    callback.onResult(ctx, null, false);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            SongDetailActivity ctx = activityRef.get();
            if (ctx != null) {
                // Move mode shows a plain progress dialog. Copy mode passes a cancel listener that
                // cancels the task.
                if (moveMode) {
                    progressDialog = ProgressDialog.showProgress(ctx, ctx.getString(R.string.title_progressdialog_moving_to_dst), ctx.getString(R.string.msg_progressdialog_wait));
                } else {
                    progressDialog = ProgressDialog.showProgress(ctx, ctx.getString(R.string.title_progressdialog_copying_to_temp_dir), ctx.getString(R.string.msg_progressdialog_wait), false, false, true, new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            cancel(true);
                        }
                    });
                }
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            SongDetailActivity ctx = activityRef.get();
            if (ctx != null && ctx.externalUri != null) {
                InputStream input = null;
                BufferedOutputStream output = null;
                File file = null;
                if (moveMode) {
                    try {
                        input = new BufferedInputStream(new FileInputStream(ctx.tempFile));
                        // Move mode overwrites the URI's content with tempFile in 8 KiB chunks.
                        output = new BufferedOutputStream(ctx.getContentResolver().openOutputStream(ctx.externalUri));
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        while ((bytesRead = input.read(buffer)) != -1) {
                            output.write(buffer, 0, bytesRead);
                        }
                        output.flush();
                        return null;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return ctx.getString(R.string.msg_tags_update_fail);
                    } finally {
                        try {
                            if (output != null) {
                                output.close();
                            }
                            if (input != null) {
                                input.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        input = ctx.getContentResolver().openInputStream(ctx.externalUri);
                        long freeSpace = Util.getCacheDir(ctx.getApplicationContext()).getFreeSpace();
                        input.available();
                        // The stream's available() count stands in for the size. The copy needs
                        // 200 MiB free beyond it, the same margin WriteTagsTask uses.
                        if (freeSpace - input.available() < 200 * 1024 * 1024) {
                            return ctx.getString(R.string.msg_cache_freespace_noenough);
                        }
                        // Takes the first tempIntentFileN not registered. For example, with 0 and
                        // 1 registered it picks tempIntentFile2. Registered paths of renamed
                        // copies carry their extension, so they do not block their base name.
                        int suffix = 0;
                        while (true) {
                            file = new File(Util.getCacheDirPath(ctx.getApplicationContext()) + File.separator + "tempIntentFile" + suffix);
                            if (!tempFilePaths.contains(file.getAbsolutePath())) {
                                output = new BufferedOutputStream(new FileOutputStream(file));
                                break;
                            }
                            suffix++;
                        }
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        // Cancellation is checked before each read, so cancelling the dialog stops
                        // the copy. The finally block then deletes the partial file.
                        while (!this.isCancelled() && (bytesRead = input.read(buffer)) != -1) {
                            output.write(buffer, 0, bytesRead);
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        output.flush();
                        // tempFile is set on the worker thread before AsyncTask hands the result
                        // to the main thread, where prepareMusicInfo reads it.
                        ctx.tempFile = file;
                        tempFilePaths.add(file.getAbsolutePath());
                        return null;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return ctx.getString(R.string.msg_cannot_read_file);
                    } finally {
                        try {
                            if (input != null) {
                                input.close();
                            }
                            if (output != null) {
                                output.close();
                            }
                            if (this.isCancelled()) {
                                if (file != null && file.exists()) {
                                    file.delete();
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return null;
        }

        /**
         * A finished task reports its error text, or null on success.
         */
        @Override
        protected void onPostExecute(String result) {
            deliverResult(result);
        }

        /**
         * A cancelled task reports no message with cancelled set to true, which loadFile treats as
         * a silent finish.
         */
        @Override
        protected void onCancelled() {
            deliverResult(null);
        }

        /**
         * Does nothing when the activity is gone; otherwise it closes the progress dialog before
         * calling back.
         */
        public final void deliverResult(String errMsg) {
            SongDetailActivity ctx = activityRef.get();
            if (ctx != null) {
                AppCompatDialog dialog = progressDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (callback != null) {
                    callback.onResult(ctx, errMsg, isCancelled());
                }
            }
        }

        public interface ResultCallback {
            void onResult(SongDetailActivity ctx, String errMsg, boolean cancelled);
        }
    }

    /**
     * Lets writeLrcFileOrAskAccess continue once the lyric file is written, or once access has
     * been requested and handled.
     */
    public interface DoneCallback {
        void onDone();
    }

    /**
     * index is the row picked, which is also the charset index in getCharsetNames order.
     */
    public interface CharsetPickListener {
        void onPick(DialogInterface dialog, int index);
    }

    /**
     * Posts a FabRepositionRunnable after a floating button finishes showing or hiding. It stores
     * the flag passed to animateFab.
     */
    public class FabStateListener extends FloatingActionButton.OnVisibilityChangedListener {
        public boolean animate;

        public final SongDetailActivity activity = SongDetailActivity.this;

        public FabStateListener(boolean show) {
            animate = show;
        }

        @Override
        public void onShown(FloatingActionButton fab) {
            // Posted to the save button's queue, so it runs after the current visibility callback
            // returns.
            saveButton.post(new FabRepositionRunnable(this));
        }

        @Override
        public void onHidden(FloatingActionButton fab) {
            saveButton.post(new FabRepositionRunnable(this));
        }
    }

    /**
     * Tracks whether one field differs from its baseline and adds a changed label to its hint.
     * Typing the original text back clears the flag.
     */
    public class FieldChangeWatcher implements TextWatcher {
        public boolean changed;
        public AppCompatEditText field;
        public String originalText;
        public TextInputLayout inputLayout;
        public CharSequence originalHint;

        public FieldChangeWatcher(AppCompatEditText field2) {
            field = field2;
            originalText = field2.getText().toString();
            // Walks up the parents to the nearest TextInputLayout, whose hint is used when the
            // field has none of its own.
            for (ViewParent parent = field.getParent(); parent != null; parent = parent.getParent()) {
                if (parent instanceof TextInputLayout) {
                    inputLayout = (TextInputLayout)parent;
                    break;
                }
            }
            CharSequence hint = null;
            if (field2.getHint() == null)
            {
                if (inputLayout != null) {
                    hint = inputLayout.getHint();
                }
            }
            else
            {
                hint = field2.getHint();
            }
            originalHint = hint;
        }

        @Override
        public void afterTextChanged(Editable s) {
            changed = !s.toString().equals(originalText);
            // The hint is rebuilt from the original each time, so the label does not stack. For
            // example, hint "Title" with label L becomes "Title(L)", and it returns to "Title"
            // when the text matches again.
            String hint = originalHint + (changed ? "(" + getString(R.string.label_changed) + ")" : "");
            // Updates the hint wherever one is set, on the field, on its layout, or on both.
            if (field.getHint() != null) {
                field.setHint(hint);
            }
            if (inputLayout != null && inputLayout.getHint() != null) {
                inputLayout.setHint(hint);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    public class NoOpFocusListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // do nothing
        }
    }

    /**
     * Saves at once when something changed; otherwise it asks before writing the same tags again.
     */
    public class SaveClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (hasUnsavedChanges()) {
                saveTags(SongDetailActivity.this);
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(SongDetailActivity.this);
                builder.setMessage(R.string.msg_no_tags_updated_continue);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        saveTags(SongDetailActivity.this);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Opens lyric search with the query tags and the duration in milliseconds, 0 when unknown. The
     * result arrives as request 261.
     */
    public class SearchLyricClickListener implements View.OnClickListener {
        public SearchLyricClickListener() {
        }

        @Override
        public void onClick(View v) {
            if (uniqueCode == null) {
                uniqueCode = SongDetailActivity.class.toString() + "_" + System.currentTimeMillis();
            }
            Intent intent = new Intent(SongDetailActivity.this, SearchWebLyricActivity.class);
            intent.putExtra("unique_code", uniqueCode);
            intent.putExtra("song_tags", buildSearchQueryTags());
            intent.putExtra("song_duration", ObjectUtils.defaultIfNull(musicInfo.numTags.durationMs, Integer.valueOf(0)));
            startActivityForResult(intent, 261);
        }
    }

    /**
     * Opens tag search with the query tags. The result arrives as request 262 and fills fields,
     * art and lyric.
     */
    public class SearchTagsClickListener implements View.OnClickListener {
        public SearchTagsClickListener() {
        }

        @Override
        public void onClick(View v) {
            if (uniqueCode == null) {
                uniqueCode = SongDetailActivity.class.toString() + "_" + System.currentTimeMillis();
            }
            Intent intent = new Intent(SongDetailActivity.this, SearchWebTagActivity.class);
            intent.putExtra("unique_code", uniqueCode);
            intent.putExtra("song_tags", buildSearchQueryTags());
            startActivityForResult(intent, 262);
        }
    }

    /**
     * Item positions map to: 0 gallery picker (request 257), 1 MediaStore's album art for this
     * album, 2 web picture search (request 260), 3 remove art, 4 save art as.
     */
    public class AlbumArtClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SongDetailActivity.this);
            builder.setTitle(R.string.title_select_albumart_action);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0: {
                            try {
                                Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                galleryIntent.setType("image/*");
                                startActivityForResult(galleryIntent, 257);
                            } catch (Exception e) {
                                Toast.makeText(getBaseContext(), new StringBuilder("Start activity fail: ").append(e.toString()).toString(), Toast.LENGTH_LONG).show();
                            }
                            break;
                        }

                        case 1: {
                            long albumId = getAlbumIdOf(getApplicationContext());
                            if (albumId >= 0) {
                                // Loads the art MediaStore holds for the album through the
                                // albumart content URI. It becomes pending art like any other
                                // pick.
                                Uri fileUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
                                loadAlbumArt(null, fileUri);
                            } else
                            {
                                Toast.makeText(getBaseContext(), R.string.msg_album_not_found, Toast.LENGTH_LONG).show();
                            }
                            break;
                        }

                        case 2: {
                            if (uniqueCode == null) {
                                uniqueCode = SongDetailActivity.class.toString()
                                        + "_" + System.currentTimeMillis();
                            }
                            Intent intent = new Intent(SongDetailActivity.this, SearchWebPictureActivity.class);
                            intent.putExtra("song_tags", buildSearchQueryTags());
                            intent.putExtra("unique_code", uniqueCode);
                            startActivityForResult(intent, 260);
                            break;
                        }

                        case 3: {
                            clearAlbumArt(SongDetailActivity.this);
                            break;
                        }

                        case 4: {
                            saveAlbumArtAs(SongDetailActivity.this);
                            break;
                        }
                    }
                    dialog.dismiss();
                }
            };
            builder.setItems(R.array.select_albumart_action, listener);
            builder.show();
        }
    }

    /**
     * Adds step to the integer in the field. Text that does not parse counts as 0, and a result
     * outside -9,999,999 to 99,999,999 is ignored. For example, "250" with +100 becomes "350", and
     * empty text with -100 becomes "-100".
     */
    public static class TimeTagStepListener implements View.OnClickListener {
        public int minValue = -9999999;
        public int maxValue = 99999999;
        public final EditText target;
        public final int step;

        public TimeTagStepListener(EditText view, int s) {
            target = view;
            step = s;
        }

        @Override
        public void onClick(View v) {
            int time = parseTextAsInt(target);
            time += step;
            if(time < minValue || time > maxValue) {
                return;
            }
            target.setText("" + time);
        }

        /**
         * Returns 0 for text that does not parse, such as empty text or "1.5".
         */
        public static int parseTextAsInt(EditText mTarget) {
            int time = 0;
            try
            {
                String text = mTarget.getText().toString();
                time = Integer.parseInt(text);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return time;
        }
    }

    /**
     * Matches the exact _data path and returns the first row's id, or -1 when no row matches or
     * the query fails.
     */
    public static long findSongIdByPath(Context context, String path) {
        long foundId = -1;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Audio.Media._ID}, "_data = ?", new String[] {path}, null);
            if (cursor != null && cursor.moveToFirst()) {
                foundId = cursor.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return foundId;
    }

    /**
     * True when a MediaStore audio row has this id; false on no match or on error.
     */
    public static boolean songExistsById(Context context, long songId) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Audio.Media._ID}, "_id = ?", new String[] {String.valueOf(songId)}, null);
            return cursor != null && cursor.moveToFirst();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Reads album_id from the first row whose DATA equals the path. It returns -1 when there is no
     * row, when the column is missing or when the query fails.
     */
    public static long findAlbumIdByPath(Context context, String path){
        long foundAlbumId = -1;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + " = ?", new String[] {path}, null);
            if (cursor != null && cursor.moveToFirst()) {
                foundAlbumId = cursor.getLong(cursor.getColumnIndexOrThrow("album_id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return foundAlbumId;
    }

    /**
     * Writes the album thumbnail file directly. updateAlbumArt uses it above Android 9 when the
     * provider stream fails. Non-JPEG data is re-encoded as JPEG with no byte limit; without data,
     * the bitmap is encoded as JPEG at quality 85. Errors are appended to errBuf and not thrown.
     */
    public static void writeAlbumArtFallback(Context context, long albumId, StringBuilder errBuf, Bitmap bm, byte[] picData, String mimetype, Map<Long, Long> map) {
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(getAlbumThumbFile(context.getContentResolver(), albumId, map));
            if (picData != null) {
                if (mimetype == null || !mimetype.equals("image/jpeg")) {
                    HashMap<String, Object> retParams = new HashMap<>();
                    byte[] picData2 = ArtworkLoader.compressImage(context,null, null, picData, Integer.MAX_VALUE, maxPicWidth, maxPicHeight, null, Bitmap.CompressFormat.JPEG, retParams);
                    if (picData2 != null) {
                        output.write(picData2);
                    } else {
                        throw new Exception("compressBitmap fail(1);");
                    }
                } else {
                    output.write(picData);
                }
            } else if (ArtworkLoader.scaleAndCompress(bm, output, Bitmap.CompressFormat.JPEG, 1.0f, 1.0f, 85, false) == null) {
                throw new Exception("compressBitmap fail(2);");
            }
        } catch (Exception e) {
            e.printStackTrace();
            errBuf.append(e.toString());
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e5) {
                    e5.printStackTrace();
                }
            }
        }
    }

    /**
     * Names the thumbnail after the album's first audio row; for example, media id 42 gives
     * "42.jpg" in the thumbs folder. The map remembers the media id used for each album, and when
     * it changes the old thumbnail is deleted so the stale file does not remain.
     */
    public static File getAlbumThumbFile(ContentResolver cr, long albumId, Map<Long, Long> map) throws Exception {
        Cursor cursor = null;
        try {
            cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" }, "album_id" + "=" + albumId, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                throw new FileNotFoundException("No media for album " + albumId);
            }
            long mediaFileId = cursor.getLong(0);
            String thumbsDir = getThumbsDir();
            String thumbName = mediaFileId + ".jpg";
            if (map != null) {
                Long oldMediaFileId = map.get(albumId);
                if (oldMediaFileId != null) {
                    if (oldMediaFileId.longValue() != mediaFileId) {
                        try {
                            File deleteFile = new File(thumbsDir, oldMediaFileId + ".jpg");
                            if (deleteFile.exists()) {
                                deleteFile.delete();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        map.put(albumId, mediaFileId);
                    }
                } else {
                    map.put(albumId, mediaFileId);
                }
            }
            return Util.createFileIn(thumbsDir, thumbName, false);
        } catch (Exception e) {
            // Rethrows with the message only, so callers see a plain Exception.
            throw new Exception(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads the file in the charset returned by the helper and joins lines with "\n", dropping a
     * trailing line break. It returns null on any error.
     */
    public static String readTextFile(File srcFile) {
        StringBuilder stringBuffer = new StringBuilder();
        BufferedReader br = null;
        try {
            String str = null;
            String encode = b.w.AppHelper.detectCharset(srcFile);
            srcFile.getAbsolutePath();
            br = new BufferedReader(new InputStreamReader(new FileInputStream(srcFile), encode));
            while ((str = br.readLine()) != null) {
                if (stringBuffer.length() > 0) {
                    stringBuffer.append('\n');
                }
                stringBuffer.append(str);
            }
            return stringBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Music/.thumbnails under primary external storage, shared by the thumbnail writer and reader.
     */
    public static String getThumbsDir() {
        return new StringBuilder().append(Environment.getExternalStorageDirectory()).append(File.separator).append("Music/.thumbnails").toString();
    }

    /**
     * Above Android 9 it looks for the thumbnail named after the album's first audio id in the
     * thumbs folder. On 9 and below it asks the albumart provider for the stored file path. It
     * returns null for a negative id, when nothing is found, or on error.
     */
    public static String getAlbumArtPath(Context context, long albumId) {
        Cursor cursor = null;
        String albumArtPath = null;
        try {
            if (albumId >= 0) {
                try {
                    ContentResolver cr = context.getContentResolver();
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                        cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" }, "album_id" + "=" + albumId, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            long audioId = cursor.getLong(0);
                            File file = Util.createFileIn(getThumbsDir(), audioId + ".jpg", false);
                            if (file.exists()) {
                                albumArtPath = file.getAbsolutePath();
                            }
                        }
                    } else {
                        cursor = cr.query(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId), null, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            albumArtPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return albumArtPath;
    }

    /**
     * On API 29 only, returns the song's id when a thumbnail named after it exists; otherwise -1.
     */
    public static long getThumbIdForAndroidQ(Context context, String path) {
        if (Build.VERSION.SDK_INT == 29) {
            long mediaId = findSongIdByPath(context, path);
            File albumThumbFile = new File(getThumbsDir(), mediaId + ".jpg");
            if (albumThumbFile.exists()) {
                return mediaId;
            }
        }
        return -1;
    }

    public long getAlbumIdOf(Context context) {
        return findAlbumIdByPath(context, filePath);
    }

    /**
     * Stores the operation in treeRequest, a field inherited from the base activity, and returns
     * it.
     */
    public static FileTask setPendingOp(SongDetailActivity activity, FileTask pendingOperation) {
        activity.treeRequest = pendingOperation;
        return pendingOperation;
    }

    /**
     * Byte budget for embedded art, from the size setting in KB. Only a setting of 2 KB or less is
     * capped by maxEmbedBytes minus the fields' byte length in the default charset. For example, a
     * setting of 500 gives 512,000 unchanged, and a setting of 2 gives min(2,936,012 − text bytes,
     * 2,048).
     */
    public static int getPictureByteLimit(SongDetailActivity ctx) {
        int otherFieldsLength = ctx.titleEdit.getText().toString().getBytes().length + ctx.artistEdit.getText().toString().getBytes().length + ctx.albumEdit.getText().toString().getBytes().length + ctx.albumArtistEdit.getText().toString().getBytes().length + ctx.yearEdit.getText().toString().getBytes().length + ctx.trackEdit.getText().toString().getBytes().length + ctx.discEdit.getText().toString().getBytes().length + ctx.genreEdit.getText().toString().getBytes().length + ctx.composerEdit.getText().toString().getBytes().length + ctx.lyricistEdit.getText().toString().getBytes().length + ctx.commentEdit.getText().toString().getBytes().length + ctx.lyricEdit.getText().toString().getBytes().length;
        int byteLimit = Util.getPictureSizeLimitKb(ctx) * 1024;
        if (byteLimit <= 2048) {
            return Math.min(maxEmbedBytes - otherFieldsLength, byteLimit);
        }
        return byteLimit;
    }

    /**
     * Same rule as getPictureByteLimit, with the text size passed in instead of read from the
     * fields.
     */
    public static int getPictureByteBudget(Context context, int otherMetaSize) {
        int maxSize = Util.getPictureSizeLimitKb(context) * 1024;
        if (maxSize <= 2048) {
            maxSize = Math.min(maxEmbedBytes - otherMetaSize, maxSize);
        }
        return maxSize;
    }

    /**
     * Writes or deletes MediaStore's album art for albumId and returns the collected error text,
     * empty when nothing failed. A write first tries the albumart provider stream. On 9 and below
     * a failed open is retried by inserting a new row that points at a fresh file; above 9 a
     * failed open or write falls back to writeAlbumArtFallback. compressedData is written as is,
     * otherwise the bitmap is encoded as JPEG at quality 85.
     */
    public static String updateAlbumArt(Context appContext, long albumId, Bitmap sourceBitmap, boolean clearMode, byte[] compressedData, String dataMimeType, Map<Long, Long> map) {
        StringBuilder errMsg = new StringBuilder();
        if (albumId >= 0) {
            ContentResolver cr = appContext.getContentResolver();
            Uri artworkUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
            if (!clearMode) {
                OutputStream outputStream = null;
                try {
                    outputStream = cr.openOutputStream(artworkUri);
                } catch (Exception e) {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                        File file = null;
                        try {
                            // The new file is named after the current time in milliseconds under
                            // the media provider's albumthumbs folder. The old row is deleted
                            // before the insert so the new row replaces it.
                            file = Util.createFileIn(Environment.getExternalStorageDirectory() + File.separator + "Android/data/com.android.providers.media/albumthumbs",String.valueOf(System.currentTimeMillis()), true);
                            file.getAbsolutePath();
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("album_id", Long.valueOf(albumId));
                            contentValues.put("_data", file.getAbsolutePath());
                            int deleteCount = cr.delete(artworkUri, null, null);
                            Uri newUri = cr.insert(Uri.parse("content://media/external/audio/albumart"), contentValues);
                            if (newUri == null) {
                                errMsg.append("insert into db fail albumId:" + albumId + "," + e.toString() + "; ");
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                            else {
                                outputStream = cr.openOutputStream(newUri);
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            errMsg.append("openOutputStream fail " + e1.toString() + ",albumId:" + albumId + ",fileexist:" +  (file != null ? file.exists() : "") + "; ");
                            if (file != null && file.exists()) {
                                file.delete();
                            }
                        }
                    }
                }
                if (outputStream != null) {
                    try {
                        if (compressedData != null) {
                            outputStream.write(compressedData);
                        } else if (ArtworkLoader.scaleAndCompress(sourceBitmap, outputStream, Bitmap.CompressFormat.JPEG, 1.0f, 1.0f, 85, false) == null) {
                            throw new Exception("compressBitmap fail;");
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                            writeAlbumArtFallback(appContext, albumId, errMsg, sourceBitmap, compressedData, dataMimeType, map);
                        } else {
                            errMsg.append(e1.toString());
                        }
                    }
                    try {
                        outputStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    writeAlbumArtFallback(appContext, albumId, errMsg, sourceBitmap, compressedData, dataMimeType, map);
                } else {
                    errMsg.append("openOutputStream fail;");
                }
            } else {
                // Clear mode deletes the album's art row, and a failure is reported in the
                // returned text.
                try {
                    cr.delete(artworkUri, null, null);
                } catch (Exception e3) {
                    errMsg.append("delete fail " + e3.toString() + "; ");
                }
            }
        } else {
            errMsg.append("album not found " + albumId + "; ");
        }
        return errMsg.toString();
    }

    /**
     * Writes the tag's lyric file through BatchService. When that fails and a target file is
     * reported, it asks for document tree access, and BatchServiceStarter continues afterwards. In
     * the other cases the callback runs at once.
     */
    public static void writeLrcFileOrAskAccess(SongDetailActivity ctx, Context appContext, String path, MusicTag.TextTag tag, DoneCallback callback) {
        File[] fileHolder = new File[1];
        if (!BatchService.writeLrcFile(appContext, path, tag, fileHolder) && fileHolder[0] != null) {
            ctx.treeRequest = new FileTask(ctx, 16, null, fileHolder[0].getAbsolutePath(), FileTask.OperationType.OPEN_DOCUMENT_TREE, true, new BatchServiceStarter(ctx, appContext, path, tag, callback));
        } else {
            callback.onDone();
        }
    }

    public static void openCharsetDialog(SongDetailActivity activity, CharsetPickListener pickListener, String[] previewTexts, String[] charsetTitles) {
        activity.showCharsetDialog(pickListener, previewTexts, charsetTitles);
    }

    public static void startWriteTags(SongDetailActivity activity, boolean modifyModeInBackground, TagWriteCallback callback) {
        activity.writeTagsInBackground(modifyModeInBackground, callback);
    }

    /**
     * Copies the fields into musicInfo, checks track and disc, and starts an in-place write. An
     * invalid track or disc stops before writing, but the text tags copied so far stay in the
     * model.
     */
    public static void saveTags(SongDetailActivity ctx) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(ctx.saveButton.getWindowToken(), 0);
        boolean ok = true;
        // snapshot of the tags before they are overwritten by the field values
        MusicTag.TextTag oldTag = new MusicTag.TextTag();
        oldTag.copyFrom(ctx.musicInfo.textTags);
        ctx.musicInfo.textTags.title =  ctx.titleEdit.getText().toString();
        ctx.musicInfo.textTags.artist =ctx.artistEdit.getText().toString();
        ctx.musicInfo.textTags.album =ctx.albumEdit.getText().toString();
        ctx.musicInfo.textTags.albumArtist =ctx.albumArtistEdit.getText().toString();
        ctx.musicInfo.textTags.composer =ctx.composerEdit.getText().toString();
        ctx.musicInfo.textTags.lyricist =ctx.lyricistEdit.getText().toString();
        ctx.musicInfo.textTags.comment =ctx.commentEdit.getText().toString();
        ctx.musicInfo.textTags.lyrics =ctx.lyricEdit.getText().toString();
        ctx.musicInfo.textTags.year =ctx.yearEdit.getText().toString();
        ctx.musicInfo.textTags.genre =ctx.genreEdit.getText().toString();
        // A track must start with a positive number, and the full text is kept as trackStr. For
        // example, "3/12" stores 3 and "3/12"; empty text clears both.
        String track = ctx.trackEdit.getText().toString().trim();
        if (!track.isEmpty()) {
            int t = ctx.parseTrackNumber(track);
            if (t <= 0) {
                Toast.makeText(ctx, R.string.msg_invalid_track_format, Toast.LENGTH_LONG).show();
                ctx.trackEdit.requestFocus();
                ok = false;
            }
            else {
                ctx.musicInfo.textTags.track = t;
                ctx.musicInfo.textTags.trackStr = track;
            }
        }
        else
        {
            ctx.musicInfo.textTags.track = 0;
            ctx.musicInfo.textTags.trackStr = "";
        }
        if (ok) {
            String disc = ctx.discEdit.getText().toString().trim();
            if (!disc.isEmpty()) {
                int d = ctx.parseTrackNumber(disc);
                if (d <= 0) {
                    Toast.makeText(ctx, R.string.msg_invalid_disc_format, Toast.LENGTH_LONG).show();
                    ctx.discEdit.requestFocus();
                    ok = false;
                }
                else{
                    ctx.musicInfo.textTags.disc = d;
                    ctx.musicInfo.textTags.discStr = disc;
                }
            } else {
                ctx.musicInfo.textTags.disc = 0;
                ctx.musicInfo.textTags.discStr = "";
            }
        }
        if (ok) {
            final SongDetailActivity activity = ctx;
            WeakReference<SongDetailActivity> weakCtx = new WeakReference<>(ctx);
            Context appContext = ctx.getApplicationContext();
            // SaveTagsCallback receives the snapshot taken before the fields were copied into the
            // model.
            activity.writeTagsInBackground(false, new SaveTagsCallback(ctx, weakCtx, oldTag, appContext));
        }
    }

    /**
     * Call once per load: a second call attaches a second listener to each field.
     */
    public static void markAllFieldsWatched(SongDetailActivity ctx) {
        ctx.addFieldWatcher(ctx.titleEdit);
        ctx.addFieldWatcher(ctx.artistEdit);
        ctx.addFieldWatcher(ctx.albumEdit);
        ctx.addFieldWatcher(ctx.albumArtistEdit);
        ctx.addFieldWatcher(ctx.yearEdit);
        ctx.addFieldWatcher(ctx.trackEdit);
        ctx.addFieldWatcher(ctx.discEdit);
        ctx.addFieldWatcher(ctx.genreEdit);
        ctx.addFieldWatcher(ctx.composerEdit);
        ctx.addFieldWatcher(ctx.lyricistEdit);
        ctx.addFieldWatcher(ctx.commentEdit);
        ctx.addFieldWatcher(ctx.lyricEdit);
    }

    /**
     * Either way, the listener posts the reposition runnable after the visibility change
     * completes.
     */
    public static void animateFab(SongDetailActivity activity, FloatingActionButton fab, boolean show, boolean animate) {
        if (show) {
            fab.show(activity.new FabStateListener(animate));
        } else {
            fab.hide(activity.new FabStateListener(animate));
        }
    }

    public static void clearAlbumArt(SongDetailActivity ctx) {
        ctx.removeAlbumArt();
    }

    /**
     * Starts a TagUpdateThread for tag when it differs from the current tags in title, artist,
     * album, year, track or disc (numbers or texts), and it has a non-blank text or a positive
     * number. Genre and the other fields are not compared.
     */
    public static void addHistoryIfChanged(SongDetailActivity activity, MusicTag.TextTag tag) {
        MusicTag.TextTag current = activity.musicInfo.textTags;
        if (!StringUtils.equals(tag.title, current.title) || !StringUtils.equals(tag.artist, current.artist)
                || !StringUtils.equals(tag.album, current.album) || !StringUtils.equals(tag.year, current.year)
                || tag.track != current.track || tag.disc != current.disc
                || !StringUtils.equals(tag.trackStr, current.trackStr) || !StringUtils.equals(tag.discStr, current.discStr)) {
            if (StringUtils.isNotBlank(tag.title) || StringUtils.isNotBlank(tag.artist) || StringUtils.isNotBlank(tag.album) || StringUtils.isNotBlank(tag.year) || tag.track > 0 || tag.disc > 0) {
                new TagUpdateThread(activity, tag).start();
            }
        }
    }

    /**
     * Pager with two fixed pages, the preview list and the charset list, titled from their view
     * tags. It also keeps the two lists scrolled together, turns tab clicks into page changes and
     * reports row clicks to pickListener.
     */
    public class CharsetPagerAdapter extends PagerAdapter implements TabLayout.OnTabSelectedListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
        public DialogInterface dialog;
        public final ArrayList<View> pageViews = new ArrayList<>();
        public LayoutInflater inflater;
        public ViewPager viewPager;
        public CharsetPickListener pickListener;
        public ListView previewList;
        public ListView charsetList;

        public CharsetPagerAdapter(ViewPager viewPager, CharsetPickListener pickListener, String[] data1, String[] data2) {
            inflater = LayoutInflater.from(SongDetailActivity.this);
            this.viewPager = viewPager;
            this.pickListener = pickListener;
            previewList = (ListView) inflater.inflate(R.layout.dialog_charset_detail_page, viewPager, false);
            charsetList = (ListView) inflater.inflate(R.layout.dialog_charset_detail_page, viewPager, false);
            previewList.setAdapter(new ArrayAdapter(SongDetailActivity.this, R.layout.dialog_charset_detail_page_item, android.R.id.text1, data1));
            charsetList.setAdapter(new ArrayAdapter(SongDetailActivity.this, R.layout.dialog_charset_detail_page_item, android.R.id.text1, data2));
            previewList.setTag(getString(R.string.label_preview));
            charsetList.setTag(getString(R.string.label_charset));
            pageViews.add(previewList);
            pageViews.add(charsetList);
            previewList.setOnItemClickListener(this);
            charsetList.setOnItemClickListener(this);
            previewList.setOnScrollListener(this);
            charsetList.setOnScrollListener(this);
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public CharSequence getPageTitle(int index) {
            return (String) pageViews.get(index).getTag();
        }

        /**
         * The same two views are reused for the adapter's lifetime. The pager adds and removes
         * them, and nothing new is inflated.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews.get(position), 0);
            return pageViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViews.get(position));
        }

        /**
         * instantiateItem returns the page view itself, so identity is the match.
         */
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            pickListener.onPick(dialog, position);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // do nothing
        }

        @Override
        public void onScrollStateChanged(final AbsListView listView, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // keep the other page scrolled to the same position
                listView.getFirstVisiblePosition();
                final View firstChild = listView.getChildAt(0);
                ListView other = (listView == previewList) ? charsetList : previewList;
                final ListView other2 = other;
                other2.post(new Runnable() {
                    @Override
                    public void run() {
                        // Aligns the other list to this list's first visible row and its offset
                        // below the padding. For example, row 5 scrolled 20 px up with no padding
                        // gives setSelectionFromTop(5, -20).
                        other2.setSelectionFromTop(listView.getFirstVisiblePosition(), firstChild != null ? (firstChild.getTop() - listView.getPaddingTop()) : 0);
                    }
                });
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            new StringBuilder("onTabUnselected ").append(tab.getPosition()).append(" ").append((Object) tab.getText()).toString();
        }

        /**
         * Skips setCurrentItem when the pager is already on that page, as when a swipe moved the
         * tab.
         */
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            new StringBuilder("onTabSelected ").append(tab.getPosition()).append(" ").append((Object) tab.getText()).toString();
            int position = tab.getPosition();
            if (viewPager.getCurrentItem() != position) {
                viewPager.setCurrentItem(position);
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            new StringBuilder("onTabReselected ").append(tab.getPosition()).append(" ").append((Object) tab.getText()).toString();
        }
    }

    /**
     * Charset picker for a single field. It decodes that field's stored tag in each charset, shows
     * the previews, and writes the chosen decoding into the field.
     */
    public class FieldCharsetPreviewer implements View.OnClickListener, CharsetPickListener {
        public EditText targetField;
        public final String[] charsetNames = Charset.getCharsetNames();
        public final String[] charsetTitles = Charset.getDisplayNames(SongDetailActivity.this);
        public final String[] decodedTexts;
        public final String[] previewTexts;

        public FieldCharsetPreviewer() {
            decodedTexts = new String[charsetNames.length];
            previewTexts = new String[charsetNames.length];
        }

        /**
         * The preview replaces line breaks with spaces, trims and keeps at most 100 characters,
         * while the full decoding is kept for onPick. For example, "a\r\nb" previews as "a b".
         */
        public final void decodeField(String key, int index, String currentText) {
            decodedTexts[index] = musicInfo.textTags.getTagText(key, charsetNames[index], currentText);
            previewTexts[index] = decodedTexts[index].trim().replaceAll("\\r\\n|\\r|\\n", " ");
            try {
                previewTexts[index] = previewTexts[index].substring(0, 100);
            } catch (StringIndexOutOfBoundsException ignored) {
            }
        }

        @Override
        public void onClick(View v) {
            // The switch runs inside the charset loop and chooses the same field on each pass.
            for (int index = 0; index < charsetNames.length; index++) {
                String key;
                // A button id not in this switch does nothing.
                switch (v.getId()) {
                    case R.id.ibAlbum:
                        targetField = albumEdit;
                        key = "album";
                        break;
                    case R.id.ibAlbumartist:
                        targetField = albumArtistEdit;
                        key = "albumartist";
                        break;
                    case R.id.ibArtist:
                        targetField = artistEdit;
                        key = "artist";
                        break;
                    case R.id.ibComment:
                        targetField = commentEdit;
                        key = "comment";
                        break;
                    case R.id.ibComposer:
                        targetField = composerEdit;
                        key = "composer";
                        break;
                    case R.id.ibGenre:
                        targetField = genreEdit;
                        key = "genre";
                        break;
                    case R.id.ibLyric:
                        targetField = lyricEdit;
                        key = "lyric";
                        break;
                    case R.id.ibLyricist:
                        targetField = lyricistEdit;
                        key = "lyricist";
                        break;
                    case R.id.ibTitle:
                        targetField = titleEdit;
                        key = "title";
                        break;
                    case R.id.ibYear:
                        targetField = yearEdit;
                        key = "year";
                        break;
                    case R.id.ibTrack:
                        targetField = trackEdit;
                        key = "track";
                        break;
                    case R.id.ibDisc:
                        targetField = discEdit;
                        key = "disc";
                        break;
                    default:
                        continue;
                }
                decodeField(key, index, targetField.getText().toString());
            }
            showCharsetDialog(this, previewTexts, charsetTitles);
        }

        @Override
        public void onPick(DialogInterface dialog, int index) {
            if (dialog != null) {
                dialog.dismiss();
            }
            // targetField is the field of the last button clicked, because the dialog was opened
            // from that click.
            targetField.setText(decodedTexts[index]);
        }
    }
}
