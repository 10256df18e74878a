/*
 * Shows the songs of one media-store album under a collapsing toolbar with the album's artwork,
 * and lets the user select songs and act on them through a speed-dial button. onCreate reads the
 * album id and name from the launching intent, loads the artwork and hosts a SongFragment whose
 * query is limited to that album and sorted by track. Other components post messages to the
 * handler from getHandler, which refreshes the list and artwork, switches the toolbar and menu
 * between normal and selection mode, and updates the counter shown in the title. Selection-mode
 * calls, menu items and the delete confirmation all go to the single song fragment.
 */
package com.pelreren.musictageditor.activity;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.batch.dialog.ActivityCallbacks;
import app.batch.dialog.AlbumActionListener;
import app.batch.dialog.BatchBaseActivity;
import app.callback.MusicActionListener;
import app.download.ArtworkLoader;
import app.download.FileTask;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.pelreren.musictageditor.Fragment.SongFragment;
import com.pelreren.musictageditor.Object.MusicInfo;
import com.pelreren.musictageditor.Object.MusicTag;
import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.Util.Constant;
import com.pelreren.musictageditor.Util.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * 专辑activity，响应专辑事件
 */
public class AlbumActivity extends BatchBaseActivity implements ActivityCallbacks
{
    /**
     * 专辑ID
     */
    public long albumId;

    /**
     * Shown as the collapsing toolbar title outside selection mode; it comes from the intent's
     * "album" extra and is null when that extra is absent.
     */
    public String albumName;

    /**
     * 专辑歌曲列表fragment
     */
    public SongFragment songFragment;

    /**
     * 专辑图片
     */
    public ImageView albumArtView;

    /**
     * Created lazily by getHandler, so it exists only after the first getHandler call, and the
     * same instance is returned on every later call.
     */
    public AlbumHandler handler;

    /**
     * Kept so the handler can swap the navigation click behaviour and the menu when selection mode
     * changes.
     */
    public Toolbar toolbar;
    /**
     * Stored as a field as well as used locally in onCreate, because the handler retitles it on
     * each selection change.
     */
    public CollapsingToolbarLayout collapsingToolbar;

    /**
     * Handler用于处理外部发出的信息
     */
    public static class AlbumHandler extends BatchMessageHandler
    {
        /**
         * Hands the activity to the base handler, which exposes it as activityRef; handleMessage
         * reads it back from there and stops when it yields null.
         */
        public AlbumHandler(AlbumActivity activity)
        {
            super(activity);
        }

        /**
         * Dispatches on msg.what; after the switch, every message, whether handled here or not, is
         * also passed to the base handler.
         */
        @Override
        public void handleMessage(Message msg)
        {
            final AlbumActivity activity = (AlbumActivity)activityRef.get();
            // The activity may already be gone when a message arrives; then nothing is done, and
            // the base handler is not called either.
            if (activity == null)
            {
                return;
            }
            switch (msg.what)
            {
            // Reloads the whole song list and the album artwork.
            case 18:
                // 刷新歌曲列表和专辑图片
                activity.songFragment.refresh();
                activity.loadAlbumArt();
                break;
            // Expects msg.obj to be a map holding "song_id" and "new_song_id"; the tag cache and
            // all album art in the list are cleared before the single song is refreshed and the
            // artwork reloaded.
            case 16:
                // 清除原有缓存
                MusicTag.trimCache();

                activity.songFragment.clearAllAlbumArt();

                //noinspection unchecked
                final Map<String, Long> map = (Map<String, Long>)msg.obj;
                activity.songFragment.refreshSong(map.get("song_id"), map.get("new_song_id"));

                // 刷新专辑图片
                activity.loadAlbumArt();

                break;
            // Switches into selection mode when arg1 is 1, and back to normal mode for any other
            // value.
            case 512:
                // Final so the click listener below can capture it; each 512 message installs a
                // new listener that replaces the old one.
                final boolean isAction = (msg.arg1 == 1);

                // 修改导航按钮的点击行为和标题
                activity.toolbar.setNavigationOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // In selection mode the navigation button only leaves selection mode, and
                        // its result is ignored; in normal mode it closes the screen.
                        if (isAction)
                        {
                            @SuppressWarnings("unused")
                            boolean b = activity.exitSelectionMode();
                        }
                        else
                        {
                            activity.finish();
                        }
                    }
                });

                // The title uses the counters last stored by a 513 message; for example
                // firstSelection 3 and secondSelection 10 give "3/10".
                activity.collapsingToolbar.setTitle(isAction ? String.format("%d/%d", activity.firstSelection,
                        activity.secondSelection) : activity.albumName);

                // 修改菜单
                final Menu menu = activity.toolbar.getMenu();
                // Clearing first matters because inflating adds items to the existing menu, so
                // without it items would pile up on each switch.
                menu.clear();
                activity.getMenuInflater().inflate((isAction ? R.menu.actionmode : R.menu.menu_album), menu);

                // 修改FAB按钮显示
                activity.speedDial.setActionMode(isAction);
                // Leaving selection mode also hides the speed dial before its state is refreshed;
                // entering it leaves the shown state untouched.
                if (!isAction)
                {
                    activity.setSpeedDialShown(false);
                }
                activity.updateSpeedDialState();
                break;
            // Stores arg1 and arg2 for later titles too, so a following switch into selection mode
            // shows the latest pair.
            case 513:
                activity.firstSelection = msg.arg1;
                activity.secondSelection = msg.arg2;
                activity.collapsingToolbar.setTitle(String.format("%d/%d", activity.firstSelection,
                        activity.secondSelection));
                break;
            default:
                break;
            }

            // Placed after the switch so the base handler sees every message, including the ones
            // handled above.
            super.handleMessage(msg);
        }
    }

    /**
     * Order matters here: loadAlbumArt needs both albumArtView and albumId, so it runs only after
     * the views are found and the intent is read.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);

        // 初始化Toolbar信息
        speedDial = findViewById(R.id.speedDial);
        toolbar = findViewById(R.id.toolbar);
        albumArtView = findViewById(R.id.ivAlbumArt);
        // The toolbar is installed before getSupportActionBar() is used below, so the action bar
        // exists when it is configured.
        setSupportActionBar(toolbar);

        // 载入专辑ID及名称
        Intent intent = getIntent();
        // Defaults to -1 when the extra is missing; that value then goes unchanged into both the
        // artwork URI and the song query.
        albumId = intent.getLongExtra("album_id", -1L);
        albumName = intent.getStringExtra("album");
        intent.getStringExtra("artist");

        // 初始化ActionBar信息
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Assigned to both a local and the field; the handler later uses the field.
        final CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.toolbar_layout);
        this.collapsingToolbar = collapsingToolbar;
        collapsingToolbar.setTitle(albumName);

        // Called here once for the first display; the handler calls it again after list refreshes.
        loadAlbumArt();

        // 创建专辑歌曲列表Fragment，参数为专辑ID
        songFragment = new SongFragment();
        Bundle bundle = new Bundle();
        // With albumId 42 the selection is "album_id = 42", and songs are ordered by track number.
        bundle.putString("query_selection", "album_id = " + albumId);
        bundle.putString("query_sort_order", "track");
        songFragment.setArguments(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Adding the fragment happens once here; a recreated activity reuses the restored instance
        // in the container.
        if (fragmentManager.findFragmentById(R.id.container) instanceof SongFragment) {
            // The restored fragment keeps the arguments it was created with, so it shows the same
            // album as before.
            songFragment = (SongFragment) fragmentManager.findFragmentById(R.id.container);
        } else {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.add(R.id.container, songFragment);
            fragmentTransaction.commit();
        }

        // The speed dial must exist before its actions and listener are set, which is why it was
        // looked up at the start of onCreate.
        setupFabActions();

        speedDial.setOnActionSelectedListener(new AlbumActionListener(this));

        // Runs after the listener is attached so the speed dial starts in the state the base class
        // computes.
        updateSpeedDialState();
    }

    /**
     * 确认后删除歌曲文件
     */
    @Override
    public void requestDeleteFile(MusicInfo info, final ActivityCallbacks.DeleteCallback callback)
    {
        // A path that no longer exists only shows a toast; no dialog opens and callback is never
        // called.
        final File file = new File(info.path);
        if (!file.exists())
        {
            Toast.makeText(this, R.string.msg_file_not_exist, Toast.LENGTH_LONG).show();
            return;
        }
        // The absolute path is inserted into the message and then highlighted where it occurs in
        // that text.
        String absolutePath = file.getAbsolutePath();
        SpannableString message = Util.highlightMatch(String.format(getString(R.string.msg_deletefile), absolutePath),
                absolutePath);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // onEnd reaches the activity only through this weak reference and dismisses the
                // progress dialog only if the activity still exists; callback always receives the
                // application context.
                final WeakReference<AlbumActivity> activityRef = new WeakReference<>(AlbumActivity.this);
                final Context context = AlbumActivity.this.getApplicationContext();
                // The task is kept in treeRequest and created with code 16, the same value as the
                // handler's cache-clearing case.
                AlbumActivity.this.treeRequest = new FileTask(AlbumActivity.this, 16, file, null,
                        FileTask.OperationType.DELETE, false, new FileTask.OperationCallback()
                        {
                            @Override
                            public void onBegin()
                            {
                                AlbumActivity.this.showMessageDialog(R.string.title_progressdialog_deletefile,
                                        R.string.msg_progressdialog_wait);
                            }

                            @Override
                            public void onEnd(FileTask task)
                            {
                                callback.onDeleted(context, task);
                                AlbumActivity activity = activityRef.get();
                                if (activity != null)
                                {
                                    activity.dismissMessageDialog();
                                }
                            }
                        });
                // The confirmation closes right after the task is created; progress is shown
                // through the message dialog from onBegin instead.
                dialog.dismiss();
            }
        });
        // Declining only closes the dialog; no task starts and callback is not called.
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * 载入专辑图片
     */
    public final void loadAlbumArt()
    {
        // albumId is appended as the last path segment, so album 42 ends the URI in "/42".
        Uri albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
        // The loader callback holds only this weak reference and returns early once the activity
        // is gone.
        final WeakReference<AlbumActivity> activityRef = new WeakReference<>(this);
        new ArtworkLoader(getApplicationContext(), albumArtView, 1200.0F,
                1200.0F, false, null, false, false, albumArtUri, Constant.tagIoExecutor,
                new ArtworkLoader.LoadCallback()
                {
                    @Override
                    public void onStart()
                    {
                    }

                    @Override
                    public void onLoaded(ArtworkLoader.LoadResult result)
                    {
                        AlbumActivity activity = activityRef.get();
                        if (activity == null)
                        {
                            return;
                        }

                        ImageView.ScaleType scaleType;
                        // A missing result, tag or bitmap puts a placeholder icon fitted into the
                        // view; otherwise only the scale type is switched to crop, as this
                        // callback does not set the bitmap itself.
                        if (result == null || result.tag == null || result.tag.bitmap == null)
                        {
                            activity.albumArtView.setImageResource(R.drawable.ic_audiotrack_white_36dp);
                            scaleType = ImageView.ScaleType.FIT_CENTER;
                        }
                        else
                        {
                            scaleType = ImageView.ScaleType.CENTER_CROP;
                        }

                        activity.albumArtView.setScaleType(scaleType);
                    }
                });
    }

    /**
     * Starts with the normal album menu; the handler clears and replaces it when selection mode
     * changes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_album, menu);
        return true;
    }

    /**
     * Up finishes the screen, batch selects every song and opens the speed dial, and any other
     * item goes to the fragment; true is returned in every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case android.R.id.home:
            finish();
            break;
        case R.id.action_batch:
            songFragment.selectAll();
            speedDial.open(true);
            break;
        default:
            songFragment.onMenuItemClick2(item);
            break;
        }
        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Always the single song fragment, since this screen has no other list.
     */
    @Override
    public MusicActionListener getCurrentFragment()
    {
        return songFragment;
    }

    /**
     * Back first closes the speed dial if open, then leaves selection mode if active, and only
     * then leaves the screen.
     */
    @Override
    public void onBackPressed()
    {
        if (!speedDial.handleBack())
        {
            if (exitSelectionMode())
            {
                return;
            }

            super.onBackPressed();
        }
    }

    /**
     * Creates the handler on first use and returns the same one afterwards.
     */
    @Override
    public Handler getHandler()
    {
        if (handler == null)
        {
            handler = new AlbumHandler(this);
        }
        return handler;
    }

    @Override
    public boolean exitSelectionMode()
    {
        // Only the song fragment has a selection mode on this screen.
        return (songFragment.exitSelectionMode());
    }

    /**
     * Reports the song fragment's state, as it is the only list here.
     */
    @Override
    public boolean isSelectionMode()
    {
        return songFragment.isSelectionMode();
    }

    /**
     * Selection mode is entered by selecting every song in the fragment.
     */
    @Override
    public void enterSelectionMode()
    {
        songFragment.selectAll();
    }

}
