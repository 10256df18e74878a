/*
 * Shows one artist as two tabs, the artist's albums and all of the artist's songs, each a fragment
 * in a ViewPager fed by TabPagerAdapter. onCreate reads the artist id and name from the intent,
 * builds the adapter, whose constructor gives each fragment a media-store query limited to that
 * id, and links the tab bar to the pager. Messages posted to the handler from getHandler are
 * either fanned out to both tabs through applyToFragments or switch the action bar and menu
 * between normal and selection mode. Menu actions and entering or checking selection mode go to
 * the tab currently shown, while leaving selection mode, the back key and tab changes cover both
 * tabs.
 */
package com.pelreren.musictageditor.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.batch.dialog.ActivityCallbacks;
import app.batch.dialog.ArtistActionListener;
import app.batch.dialog.BatchBaseActivity;
import app.callback.MusicActionListener;
import app.download.FileTask;

import com.google.android.material.tabs.TabLayout;
import com.pelreren.musictageditor.Fragment.AlbumFragment;
import com.pelreren.musictageditor.Fragment.SongFragment;
import com.pelreren.musictageditor.Object.MusicInfo;
import com.pelreren.musictageditor.Object.MusicTag;
import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.Util.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;

public class ArtistActivity extends BatchBaseActivity implements ActivityCallbacks
{
    /**
     * 艺术家ID
     */
    public long artistId;

    /**
     * Used as the action bar title outside selection mode; it is null when the intent lacks the
     * "artist" extra.
     */
    public String artistName;

    /**
     * Kept so the handler and updateMenu can reach its menu and navigation button.
     */
    public Toolbar toolbar;

    /**
     * Its current item selects which entry of the adapter's fragment array counts as the current
     * fragment.
     */
    public ViewPager viewPager;

    /**
     * 所有歌曲和专辑列表fragment
     */
    public TabPagerAdapter pagerAdapter;

    /**
     * Created lazily by getHandler and reused on every later call.
     */
    public ArtistHandler handler;

    /**
     * 处理外部发出的消息
     */
    public static class ArtistHandler extends BatchMessageHandler
    {
        /**
         * Hands the activity to the base handler, which exposes it as activityRef for
         * handleMessage.
         */
        public ArtistHandler(ArtistActivity activity)
        {
            super(activity);
        }

        /**
         * Dispatches on msg.what; after the switch, every message is also passed to the base
         * handler.
         */
        @Override
        public void handleMessage(final Message msg)
        {
            final ArtistActivity activity = (ArtistActivity)activityRef.get();
            // When the activity is already gone the message is dropped, and the base handler is
            // skipped too.
            if (activity == null)
            {
                return;
            }
            switch (msg.what)
            {
            // Refreshes both tabs, albums first and songs second.
            case 18:
                activity.applyToFragments(new FragmentAction()
                {
                    @Override
                    public void apply(final MusicActionListener fragment)
                    {
                        fragment.refresh();
                    }
                });
                break;
            // Expects msg.obj to be a map holding "song_id" and "new_song_id"; after the tag cache
            // is trimmed, each tab clears its album art and refreshes that song.
            case 16:
                // 清除原有缓存
                MusicTag.trimCache();

                activity.applyToFragments(new FragmentAction()
                {
                    @Override
                    public void apply(final MusicActionListener fragment)
                    {
                        fragment.clearAllAlbumArt();

                        //noinspection unchecked
                        final Map<String, Long> map = (Map<String, Long>)msg.obj;
                        fragment.refreshSong(map.get("song_id"), map.get("new_song_id"));
                    }
                });

                break;
            // Switches into selection mode when arg1 is 1, and back to normal mode for any other
            // value.
            case 512:
                // Final so the navigation listener can capture it; each 512 message replaces the
                // earlier listener.
                final boolean isAction = (msg.arg1 == 1);

                // 修改导航按钮的点击行为和标题
                activity.toolbar.setNavigationOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // In selection mode the navigation button leaves selection mode on both
                        // tabs, ignoring the result; otherwise it closes the screen.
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

                // Uses the counters last stored by a 513 message, for example firstSelection 2 and
                // secondSelection 5 give "2/5".
                activity.getSupportActionBar().setTitle(isAction ? String.format("%d/%d", activity.firstSelection,
                        activity.secondSelection) : activity.artistName);

                // 修改菜单
                updateMenu(activity, isAction);

                // 修改FAB按钮显示
                activity.speedDial.setActionMode(isAction);
                // Only leaving selection mode hides the speed dial before its state is refreshed.
                if (!isAction)
                {
                    activity.setSpeedDialShown(false);
                }
                activity.updateSpeedDialState();
                break;
            // Stores both counters so that later title changes show the latest pair.
            case 513:
                activity.firstSelection = msg.arg1;
                activity.secondSelection = msg.arg2;
                activity.getSupportActionBar().setTitle(String.format("%d/%d", activity.firstSelection,
                        activity.secondSelection));
                break;
            default:
                break;
            }

            // Runs after the switch so the base handler sees every message, including those
            // handled here.
            super.handleMessage(msg);
        }
    }

    /**
     * The adapter is built only after artistId is read, because its constructor puts artistId into
     * both query strings.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artist);

        // 获取当前artist的id及名称
        Intent intent = getIntent();
        // Defaults to -1 when the extra is missing, and that value then goes into both tab
        // queries.
        artistId = intent.getLongExtra("artist_id", -1L);
        artistName = intent.getStringExtra("artist");

        // 设置ToolBar
        speedDial = findViewById(R.id.speedDial);
        toolbar = findViewById(R.id.toolbar);
        // The toolbar must be installed before getSupportActionBar() returns the action bar
        // configured below.
        setSupportActionBar(toolbar);

        // 设置ActionBar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(artistName);

        // The adapter is also the tab listener, so it is created before the tab bar is wired to
        // it.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tablayout);
        // Linking the tab bar takes its tab titles from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(1);
        // With this listener each tab change resets the title, restores the normal menu and leaves
        // selection mode on both tabs.
        tabLayout.addOnTabSelectedListener(pagerAdapter);

        setupFabActions();

        // The speed dial listener is attached after its actions are set up, and its state is
        // refreshed once afterwards.
        speedDial.setOnActionSelectedListener(new ArtistActionListener(this));

        updateSpeedDialState();
    }

    /**
     * TabLayout的适配器，包含一个专辑列表Fragment和一个歌曲列表Fragment
     */
    public class TabPagerAdapter extends FragmentPagerAdapter implements TabLayout.OnTabSelectedListener
    {
        /**
         * Created together with the adapter; their arguments are set in the constructor below.
         */
        public AlbumFragment albumFragment = new AlbumFragment();
        public SongFragment songFragment = new SongFragment();

        /**
         * Indexes match the fragments array: 0 is the album tab and 1 the song tab.
         */
        public String[] titles = {getString(R.string.label_album), getString(R.string.label_song)};
        /**
         * Starts with the fragments built here, but instantiateItem overwrites each entry with the
         * instance the pager actually shows.
         */
        public Fragment[] fragments = new Fragment[]{albumFragment, songFragment};

        /**
         * Gives each tab its media-store selection and sort order, both built from artistId.
         */
        public TabPagerAdapter(FragmentManager fm)
        {
            super(fm);

            // 为专辑fragment装入参数
            Bundle bundle = new Bundle();

            // 查询条件为xx in (select xx from xxx where xx = artistId)
            // xx 为 _id查询出对应专辑列表，_id为专辑ID
            // xx 为 album_id查询出所有文件对应的专辑ID的列表
            String selection = "_id" +
                    String.format(" in (select distinct album_id from files where media_type = 2 and artist_id = %d) ",
                            artistId);
            bundle.putString("query_selection", selection);
            // Albums are ordered by album name.
            bundle.putString("query_sort_order", "album");

            // 将参数装入专辑fragment
            albumFragment.setArguments(bundle);

            // 为歌曲fragment装入参数
            bundle = new Bundle();
            // With artistId 7 the selection is "artist_id = 7", ordered by album and then by track
            // within each album.
            bundle.putString("query_selection", "artist_id = " + artistId);
            bundle.putString("query_sort_order", "album , track");

            // 将参数装入歌曲fragment
            songFragment.setArguments(bundle);
        }

        /**
         * Returns the prepared fragment; the pager calls this only when it has no existing
         * fragment for the position.
         */
        @Override
        public Fragment getItem(int position)
        {
            return fragments[position];
        }

        /**
         * The pager may hand back a fragment restored by the fragment manager instead of the one
         * from getItem; storing it keeps applyToFragments and getCurrentFragment working on the
         * instances on screen.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            Fragment fragment = (Fragment)super.instantiateItem(container, position);
            fragments[position] = fragment;
            return fragment;
        }

        /**
         * Always two, one page per entry in the fragments array.
         */
        @Override
        public int getCount()
        {
            return fragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return titles[position];
        }

        /**
         * Moves the pager only if it is not already on the tab's page, then puts the screen back
         * into normal mode.
         */
        @Override
        public void onTabSelected(TabLayout.Tab tab)
        {
            if (tab.getPosition() != viewPager.getCurrentItem())
            {
                viewPager.setCurrentItem(tab.getPosition());
            }
            ArtistActivity.this.getSupportActionBar().setTitle(artistName);
            updateMenu(ArtistActivity.this, false);

            // The result is ignored; both tabs are told to leave selection mode whether or not
            // either was in it.
            @SuppressWarnings("unused")
            boolean b = exitSelectionMode();
        }

        /**
         * Nothing to do when a tab loses focus; the reset happens when the new tab is selected.
         */
        @Override
        public void onTabUnselected(TabLayout.Tab tab)
        {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab)
        {
        }
    }

    /**
     * One step run against each tab by applyToFragments.
     */
    public interface FragmentAction
    {
        void apply(final MusicActionListener fragment);
    }

    /**
     * Runs the action on each entry of the fragments array in order, albums then songs; each entry
     * is cast, so every fragment must implement MusicActionListener.
     */
    public final void applyToFragments(FragmentAction action)
    {
        for (int i = 0; i < pagerAdapter.fragments.length; ++i)
        {
            final MusicActionListener listener = (MusicActionListener)pagerAdapter.fragments[i];
            action.apply(listener);
        }
    }

    /**
     * Static and given the activity, so both the static handler and the adapter can call it; it
     * clears before inflating so items do not pile up, and inflates the action-mode menu in
     * selection mode and the menu_album resource otherwise.
     */
    public static void updateMenu(ArtistActivity activity, boolean isAction)
    {
        Menu menu = activity.toolbar.getMenu();
        menu.clear();

        activity.getMenuInflater().inflate(isAction ? R.menu.actionmode : R.menu.menu_album, menu);
    }

    /**
     * The first menu is menu_artist; later mode switches replace it through updateMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_artist, menu);
        return true;
    }

    /**
     * Up finishes the screen, batch selects everything in the shown tab and opens the speed dial,
     * and any other item returns whatever the shown tab's handler returns.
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
            getCurrentFragment().selectAll();
            speedDial.open(true);
            break;
        default:
            return getCurrentFragment().onMenuItemClick2(item);
        }
        return true;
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
        // The absolute path is inserted into the message and then highlighted where it occurs.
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
                // progress dialog only if the activity still exists; callback always gets the
                // application context.
                final WeakReference<ArtistActivity> activityRef = new WeakReference<>(ArtistActivity.this);
                final Context context = ArtistActivity.this.getApplicationContext();
                // The task is kept in treeRequest and created with code 16, the same value as the
                // handler's cache-clearing case.
                ArtistActivity.this.treeRequest = new FileTask(ArtistActivity.this, 16, file, null,
                        FileTask.OperationType.DELETE, false, new FileTask.OperationCallback()
                        {
                            @Override
                            public void onBegin()
                            {
                                ArtistActivity.this.showMessageDialog(R.string.title_progressdialog_deletefile,
                                        R.string.msg_progressdialog_wait);
                            }

                            @Override
                            public void onEnd(FileTask task)
                            {
                                callback.onDeleted(context, task);
                                ArtistActivity activity = activityRef.get();
                                if (activity != null)
                                {
                                    activity.dismissMessageDialog();
                                }
                            }
                        });
                // The confirmation closes right after the task is created; progress is then shown
                // by the dialog from onBegin.
                dialog.dismiss();
            }
        });
        // Declining only closes the dialog; nothing is deleted and callback is not called.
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
     * Creates the handler on first call and returns the same instance afterwards.
     */
    @Override
    public Handler getHandler()
    {
        if (handler == null)
        {
            handler = new ArtistHandler(this);
        }
        return handler;
    }

    /**
     * The pager's current position indexes the fragments array, 0 for albums and 1 for songs.
     */
    @Override
    public MusicActionListener getCurrentFragment()
    {
        return (MusicActionListener)pagerAdapter.fragments[viewPager.getCurrentItem()];
    }

    /**
     * Takes every tab out of selection mode.
     *
     * @return whether any tab was in it
     */
    @Override
    public boolean exitSelectionMode()
    {
        // A one-element array lets the anonymous class set the result; it becomes true if any tab
        // left selection mode.
        final boolean[] b = {false};
        // Every tab is visited even after one returns true, so both tabs leave selection mode in
        // one call.
        applyToFragments(new FragmentAction()
        {
            @Override
            public void apply(final MusicActionListener fragment)
            {
                if (fragment.exitSelectionMode())
                    b[0] = true;
            }
        });

        return b[0];
    }

    @Override
    public void onBackPressed()
    {
        // Back closes the speed dial first; otherwise it leaves any tab's selection mode first.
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
     * Only the shown tab is checked, so a selection left in the hidden tab is not reported.
     */
    @Override
    public boolean isSelectionMode()
    {
        return getCurrentFragment().isSelectionMode();
    }

    /**
     * Selection mode starts by selecting everything in the shown tab only.
     */
    @Override
    public void enterSelectionMode()
    {
        getCurrentFragment().selectAll();
    }

}
