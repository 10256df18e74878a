/*
 * Feeds the SearchView's suggestion dropdown from the searchable's content provider. The filter
 * thread calls runQueryOnBackgroundThread, which builds the suggestion URI in getSuggestions and
 * queries it. bindView then fills each two-line row from the standard suggestion columns. Icons
 * come from resource ids in the icon column and are shared through a cache that the caller
 * supplies.
 */
package app.search;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.ResourceCursorAdapter;

import java.util.WeakHashMap;

/**
 * Suggestion list of the toolbar's SearchView: asks the searchable's suggestion provider for rows
 * as the query changes and shows each row's two text lines and icon.
 */
public class SuggestionsAdapter extends ResourceCursorAdapter {
    /**
     * Marks who listens to the suggestions; the adapter only keeps it.
     */
    public interface SuggestionListener {
    }

    /**
     * Sent as the limit query parameter on every suggestion query.
     */
    public static final int QUERY_LIMIT = 50;

    public final SearchView searchView;
    public final SearchableInfo searchable;
    /**
     * Keyed by the raw icon column value; it holds constant states, so each hit yields a new
     * drawable.
     */
    public final WeakHashMap<String, Drawable.ConstantState> outsideDrawablesCache;
    public SuggestionListener suggestionListener;

    public SuggestionsAdapter(Context context, SearchView searchView, SearchableInfo searchable, WeakHashMap<String, Drawable.ConstantState> outsideDrawablesCache) {
        // Starts with no cursor; the last argument asks CursorAdapter to requery when the content
        // changes.
        super(context, androidx.appcompat.R.layout.abc_search_dropdown_item_icons_2line, null, true);
        this.searchView = searchView;
        this.searchable = searchable;
        this.outsideDrawablesCache = outsideDrawablesCache;
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        String query = constraint == null ? "" : constraint.toString();
        // Nothing is queried while the SearchView or its window is not visible; the null cursor
        // means no rows.
        if (this.searchView.getVisibility() != View.VISIBLE || this.searchView.getWindowVisibility() != View.VISIBLE) {
            return null;
        }
        try {
            Cursor cursor = getSuggestions(query, QUERY_LIMIT);
            if (cursor != null) {
                // Calling getCount here makes the cursor load its rows on this background thread
                // rather than later, when the list first reads it.
                cursor.getCount();
                return cursor;
            }
        } catch (RuntimeException e) {
            // A provider failure is printed and treated as no suggestions.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Queries content://authority[/path]/search_suggest_query, with the query as the selection
     * argument when the searchable names a selection, else as the last path segment.
     */
    public Cursor getSuggestions(String query, int limit) {
        if (this.searchable == null || this.searchable.getSuggestAuthority() == null) {
            return null;
        }
        // Example: with suggest path p, no selection and query foo, the path becomes
        // p/search_suggest_query/foo with limit=50 as the query.
        Uri.Builder builder = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(this.searchable.getSuggestAuthority()).query("").fragment("");
        String path = this.searchable.getSuggestPath();
        if (path != null) {
            // The suggest path is inserted as already encoded; the query text below is encoded by
            // appendPath.
            builder.appendEncodedPath(path);
        }
        builder.appendPath(SearchManager.SUGGEST_URI_PATH_QUERY);
        String selection = this.searchable.getSuggestSelection();
        String[] selectionArgs = null;
        if (selection != null) {
            // With a selection, the query text goes only into the selection argument and not into
            // the path.
            selectionArgs = new String[]{query};
        } else {
            builder.appendPath(query);
        }
        // A limit of zero or less sends no limit parameter.
        if (limit > 0) {
            builder.appendQueryParameter("limit", String.valueOf(limit));
        }
        return this.mContext.getContentResolver().query(builder.build(), null, selection, selectionArgs, null);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView text1 = view.findViewById(android.R.id.text1);
        TextView text2 = view.findViewById(android.R.id.text2);
        ImageView icon1 = view.findViewById(android.R.id.icon1);
        ImageView icon2 = view.findViewById(android.R.id.icon2);
        View editQuery = view.findViewById(androidx.appcompat.R.id.edit_query);
        String line2 = getColumnString(cursor, SearchManager.SUGGEST_COLUMN_TEXT_2);
        if (text1 != null) {
            text1.setText(getColumnString(cursor, SearchManager.SUGGEST_COLUMN_TEXT_1));
        }
        if (text2 != null) {
            text2.setText(line2);
            // Rows without a second line collapse to a single line.
            text2.setVisibility(TextUtils.isEmpty(line2) ? View.GONE : View.VISIBLE);
        }
        if (icon1 != null) {
            Drawable drawable = getIcon(getColumnString(cursor, SearchManager.SUGGEST_COLUMN_ICON_1));
            icon1.setImageDrawable(drawable);
            // INVISIBLE rather than GONE keeps the icon's space, so text lines stay aligned across
            // rows.
            icon1.setVisibility(drawable == null ? View.INVISIBLE : View.VISIBLE);
        }
        if (icon2 != null) {
            // The second icon and the query-refine button are never shown.
            icon2.setVisibility(View.GONE);
        }
        if (editQuery != null) {
            editQuery.setVisibility(View.GONE);
        }
    }

    /**
     * The icon column holds a drawable resource id (the app's or the system's); resolved drawables
     * are kept in the shared cache.
     */
    public Drawable getIcon(String value) {
        // Empty and 0 both mean no icon.
        if (TextUtils.isEmpty(value) || "0".equals(value)) {
            return null;
        }
        Drawable.ConstantState cached = this.outsideDrawablesCache.get(value);
        if (cached != null) {
            // newDrawable gives each row its own drawable that shares the cached state.
            return cached.newDrawable();
        }
        try {
            // A value that is not an integer or not a known resource ends in the catch and gives
            // no icon.
            Drawable drawable = ContextCompat.getDrawable(this.mContext, Integer.parseInt(value));
            if (drawable != null) {
                // A drawable without a constant state stores null, so the next lookup resolves it
                // again.
                this.outsideDrawablesCache.put(value, drawable.getConstantState());
            }
            return drawable;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getColumnString(Cursor cursor, String columnName) {
        // A missing column gives null, and so does a value getString cannot read.
        int index = cursor.getColumnIndex(columnName);
        if (index == -1) {
            return null;
        }
        try {
            return cursor.getString(index);
        } catch (Exception e) {
            return null;
        }
    }
}
