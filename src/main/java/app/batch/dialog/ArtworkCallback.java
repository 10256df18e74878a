/*
 * Reuses AlbumArtCallback's refresh logic for the media search list. It changes only which map
 * records the rows that were off screen when their artwork arrived.
 */
package app.batch.dialog;

import androidx.recyclerview.widget.RecyclerView;

import com.pelreren.musictageditor.Object.MusicInfo;
import com.pelreren.musictageditor.activity.SearchMediaActivity;

import java.lang.ref.WeakReference;

/**
 * AlbumArtCallback for a media search row: its pending ids are kept in the adapter's recentCache.
 */
public class ArtworkCallback extends AlbumArtCallback {
    public ArtworkCallback(SearchMediaActivity.ResultAdapter adapter, WeakReference<RecyclerView> listRef, int position, MusicInfo info) {
        super(adapter, adapter.recentCache, listRef, position, info);
    }
}
