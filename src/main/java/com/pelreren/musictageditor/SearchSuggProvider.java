/*
 * Supplies search suggestions. An empty query returns recent-query history, copied with an extra
 * flag column and followed by a clear-history row when any exists. A non-empty query is
 * lower-cased and matched against the activity's list, then MediaStore audio, then folders from
 * that list on non-bookmarked, non-hidden volumes, then every external volume. Each stage stops
 * once isSearchTimedOut reports the time budget spent or the search text changed; matches are
 * appended through addSearchRow.
 */
package com.pelreren.musictageditor;

import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import app.download.StorageVolume;

import com.pelreren.musictageditor.Object.MusicInfo;
import com.pelreren.musictageditor.Util.Constant;
import com.pelreren.musictageditor.Util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SearchSuggProvider extends SearchRecentSuggestionsProvider
{
    public SearchSuggProvider()
    {
        // Recent queries are stored under this authority, which must match the one the provider is
        // declared with.
        setupSuggestions("com.pelreren.musictageditor.SearchSugg", DATABASE_MODE_QUERIES);
    }

    /**
     * This field, together with activity, resultCursor, query and rowCount, is per-search state;
     * each non-empty query resets it and the helper methods read it.
     */
    public long lastQueryTime = 0;
    public MainActivity activity;
    public MatrixCursor resultCursor;
    public String query;
    public int rowCount;

    @Override
    public Cursor query(Uri uri, final String[] projection, String selection, final String[] selectionArgs, String sortOrder)
    {
        Cursor mcurson = null;
        if (selectionArgs[0].length() == 0)
        {
            mcurson = super.query(uri, projection, selection, selectionArgs, sortOrder);
            try
            {
                // Each history row is copied column by column and then gets 1 appended as
                // suggest_flags. The clear-history row added after them has 0 there and a null
                // _id.
                final String[] mcols = new String[]{SearchManager.SUGGEST_COLUMN_FORMAT, SearchManager.SUGGEST_COLUMN_ICON_1, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_QUERY, "_id", "suggest_flags"};
                MatrixCursor newcur = new MatrixCursor(mcols);
                List<Object> furthurcols;
                while (mcurson.moveToNext())
                {
                    furthurcols = new ArrayList<>();
                    for (int i = 0; i < mcurson.getColumnCount(); i++)
                    {
                        // Integer columns are read as long so ids are not truncated; every other
                        // type goes through getString.
                        if (mcurson.getType(i) == Cursor.FIELD_TYPE_INTEGER)
                            furthurcols.add(mcurson.getLong(i));
                        else
                            furthurcols.add(mcurson.getString(i));
                    }
                    furthurcols.add(1);
                    Object[] typedObjoArr = new Object[furthurcols.size()];
                    furthurcols.toArray(typedObjoArr);
                    newcur.addRow(typedObjoArr);
                }
                if (newcur.getCount() > 0)
                    newcur.addRow(new Object[]{0, null, getContext().getString(R.string.clear_search_history), null, null, 0});
                mcurson.close();
                mcurson = newcur;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return mcurson;
        }
        // Start time for the 3000 ms and 1500 ms budgets checked by the helpers.
        lastQueryTime = SystemClock.uptimeMillis();
        // Lower-cased with Locale.US so it compares stably with the on-screen text, which
        // isSearchTimedOut lowers the same way.
        query = selectionArgs[0].toLowerCase(Locale.US);
        activity = MainApplication.activity;
        rowCount = 0;
        LinkedHashMap<String, StorageVolume> volumes = StorageVolume.getVolumes(activity);
        resultCursor = new MatrixCursor(new String[]{
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_ICON_1,
            SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
            SearchManager.SUGGEST_COLUMN_QUERY,
        });
        List<MusicInfo> displayMusicItems = activity.musicItems;
        for (int i = 0; i < displayMusicItems.size(); i++)
        {
            if (isSearchTimedOut(3000)) break;
            MusicInfo info = displayMusicItems.get(i);
            // The list position i ends up in the extra data; MediaStore and scan results pass -1
            // instead.
            addSearchRow(info, false, i);
        }
        try
        {
            // A % on both sides matches the trimmed query anywhere in the display name, artist or
            // album, with results ordered by title key. Rows whose path is not an audio file, or
            // whose MusicInfo is not a file, are skipped.
            mcurson = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM},
                    MediaStore.Audio.Media.DISPLAY_NAME + " like ? or " + MediaStore.Audio.Media.ARTIST + " like ? or " + MediaStore.Audio.Media.ALBUM + " like ? ",
                    new String[]{"%" + query.trim() + "%", "%" + query.trim() + "%", "%" + query.trim() + "%"},
                    MediaStore.Audio.Media.TITLE_KEY);
            while (mcurson != null && mcurson.moveToNext())
            {
                if (isSearchTimedOut(3000)) break;
                String filename = mcurson.getString(mcurson.getColumnIndex(MediaStore.Audio.Media.DATA));
                if (!Util.isAudioFile(filename)) continue;
                MusicInfo info = new MusicInfo(mcurson.getString(mcurson.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)), filename, true);
                // The tags come from MediaStore columns, so the artist and album checks in
                // addSearchRow use the indexed values.
                if (info.isFile()) {
                    info.textTags.title = mcurson.getString(mcurson.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    info.textTags.artist = mcurson.getString(mcurson.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    info.textTags.album = mcurson.getString(mcurson.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    addSearchRow(info, false, -1);
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if (mcurson != null) mcurson.close();
        }
        for (MusicInfo info : displayMusicItems)
        {
            final File fileLevel1 = new File(info.path);
            // Only plain directories from the list are scanned, and cue entries are skipped. Each
            // folder is scanned once, under the first qualifying volume whose key prefixes its
            // canonical path.
            if (info.hasCueTitle() || !fileLevel1.isDirectory()) continue;
            for (Map.Entry<String, StorageVolume> vol : volumes.entrySet()) {
                if (vol.getValue().bookmarked || vol.getValue().hidden) continue;
                try {
                    if (fileLevel1.getCanonicalPath().startsWith(vol.getKey())) {
                        scanDirectory(fileLevel1, null);
                        break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        File currentDir = activity.currentDirectory;
        String curdir;
        try {
            curdir = currentDir.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
            // With an empty curdir no volume root equals it and no scanned subdirectory matches
            // it, so nothing is excluded.
            curdir = "";
        }
        for (Map.Entry<String, StorageVolume> vol : volumes.entrySet()) {
            // Each external volume is scanned from its root unless the root is the current
            // directory itself. Passing curdir also skips the current directory if the walk meets
            // it.
            if (vol.getValue().external && !curdir.equals(vol.getKey())) {
                scanDirectory(new File(vol.getKey()), curdir);
            }
        }
        return resultCursor;
    }

    /**
     * Returns true once maxTime ms have passed since the query began, or when the query text on
     * screen, lower-cased like the query, no longer matches this search.
     */
    public final boolean isSearchTimedOut(long maxTime)
    {
        if (SystemClock.uptimeMillis() - lastQueryTime > maxTime) return true;
        MainActivity.SearchController sc = activity.searchController;
        // A missing controller or query counts as empty text, which ends any non-empty search.
        String curquery = (sc != null && sc.searchView.getQuery() != null)? sc.searchView.getQuery().toString() : "";
        if (!query.equals(curquery.toLowerCase(Locale.US))) return true;
        return false;
    }

    public final boolean isSearchAborted() {
        // This tighter limit is measured from the same query start, so directory scans run only
        // while the earlier stages have left time within 1500 ms.
        return isSearchTimedOut(1500);
    }

    public final void addSearchRow(MusicInfo info, boolean noDupCheck, int index)
    {
        // A row is added only when the lowered title, artist or album contains the query; for
        // example, query "bea" matches artist "Beacon". The local query below shadows the field
        // and holds the path used as secondary text.
        if (!info.title.toLowerCase(Locale.US).contains(query)
            && !(info.textTags.artist != null && info.textTags.artist.toLowerCase(Locale.US).contains(query))
            && !(info.textTags.album != null && info.textTags.album.toLowerCase(Locale.US).contains(query))) return;
        String query = info.hasCueTitle()? info.displayPath : info.path;
        // The fields are joined with a literal backslash-slash separator: the path, the display
        // path or empty, the index, and the extra key and value when extraKey is non-empty. For
        // example, /m/a.mp3 without a display path gives /m/a.mp3\/\/-1.
        String extra_data = info.path + "\\/" + (info.displayPath != null? info.displayPath : "");
        extra_data += "\\/" + index;
        if (!info.extraKey.isEmpty()) extra_data += "\\/" + info.extraKey + "\\/" + info.extraValue;
        // rowCount++ gives each row a distinct _id starting at 0. The secondary text is the path
        // for scan results (noDupCheck true); otherwise it is "artist - album" with missing parts
        // blank, or empty when both are null.
        resultCursor.addRow(new Object[]{
                rowCount++,
                info.title,
                noDupCheck? query
                        : (info.textTags.artist == null && info.textTags.album == null)? ""
                        : String.format("%s - %s", info.textTags.artist != null? info.textTags.artist : "", info.textTags.album != null? info.textTags.album : ""),
                info.isFolder()? R.drawable.ic_folder_open_black_32dp : R.drawable.ic_audiotrack_black_32dp,
                extra_data,
                info.title,
        });
    }

    /**
     * A breadth-first walk. Each pass lists every directory queued in list, adds each
     * audio-filtered entry as a row, and queues subdirectories for the next level, except one
     * whose canonical path equals excludeDir.
     */
    public final void scanDirectory(File baseDir, String excludeDir)
    {
        LinkedList<File> list = new LinkedList<>(); // 用于寻找目录的队列
        LinkedList<File> list2 = new LinkedList<>(); // 用于处理每层目录的队列
        list.add(baseDir);
        while (list.size() > 0 && !isSearchAborted())
        {
            for (File curFile : list)
            {
                if (isSearchAborted())
                    break;
                File[] files = curFile.listFiles(Constant.audioFileFilter);
                // listFiles returns null for a path that is not a readable directory; such entries
                // are skipped.
                if (files == null)
                    continue;
                if (files.length > 0)
                    Arrays.sort(files, Constant.filesFirstNameAscComparator);
                for (File file : files)
                {
                    if (isSearchAborted())
                        break;
                    MusicInfo info = new MusicInfo(file.getName(), file.getPath(), true);
                    addSearchRow(info, true, -1);
                    if (file.isDirectory())
                    {
                        try {
                            String subdir = file.getCanonicalPath();
                            if (excludeDir == null || !subdir.equals(excludeDir))
                                list2.add(file); // 找到目录，在下个循环中继续处理
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            // The queues are swapped only after the whole level, so list is never modified while
            // it is being iterated.
            list.clear();
            list.addAll(list2);
            list2.clear();
        }
    }
}
