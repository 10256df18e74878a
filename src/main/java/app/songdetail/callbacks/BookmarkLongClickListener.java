/*
 * Long-click handler for navigation rows that offers a popup for deleting a bookmark. It acts only
 * on navigation menu item views in the bookmark group whose id maps to a stored bookmark; anything
 * else returns false and is left to other handling. Deleting removes the bookmark, rebuilds the
 * bookmark menu and refreshes the file list when it shows the root.
 */
package app.songdetail.callbacks;

import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.download.StorageVolume;
import app.feedback.ItemClickSupport;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.internal.NavigationMenuItemView;
import com.pelreren.musictageditor.MainActivity;
import com.pelreren.musictageditor.R;

public class BookmarkLongClickListener implements ItemClickSupport.OnItemLongClickListener {
    public final MainActivity mainActivity;

    public BookmarkLongClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public boolean onItemLongClick(RecyclerView recyclerView, int position, View view) {
        // Other row types are not consumed.
        if (!(view instanceof NavigationMenuItemView)) {
            return false;
        }
        MenuItemImpl itemData = ((NavigationMenuItemView) view).getItemData();
        if (itemData.getGroupId() != R.id.bookmark) {
            return false;
        }
        // The menu item id is used as the bookmark slot; an empty slot leaves nothing to delete.
        final StorageVolume findMountedByPath = StorageVolume.findBookmarkBySlot(itemData.getItemId());
        if (findMountedByPath == null) {
            return false;
        }
        PopupMenu h0Var = new PopupMenu(mainActivity, view);
        mainActivity.getMenuInflater().inflate(R.menu.navitem_popup, h0Var.getMenu());
        h0Var.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.action_deletefrombookmark) {
                    StorageVolume.removeBookmark(mainActivity, findMountedByPath.path);
                    MainActivity.refreshBookmarkMenuFor(mainActivity);
                    // The double negative reduces to "currentDirectory is non-null and its path is
                    // /"; only then is the list refreshed.
                    if (!(mainActivity.currentDirectory == null || !TextUtils.equals(mainActivity.currentDirectory.getPath(), "/"))) {
                        mainActivity.fileAdapter.refreshPosition(true);
                    }
                }
                // Every popup item is reported as handled, including items other than delete.
                return true;
            }
        });
        h0Var.show();
        // Returning true consumes the long click, so no normal click follows.
        return true;
    }
}
