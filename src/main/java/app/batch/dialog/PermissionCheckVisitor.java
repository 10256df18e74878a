/*
 * Visitor that is handed each fragment making a batch request. It compares that fragment with the
 * visible one before asking the activity to check storage access.
 */
package app.batch.dialog;

import app.callback.MusicActionListener;

/**
 * Checks storage access once a batch request from a fragment arrives; only the fragment of the
 * current tab asks, so the request's dialog opens once.
 */
public class PermissionCheckVisitor implements BatchBaseActivity.FragmentVisitor {
    public final BatchBaseActivity activity;
    public final BatchBaseActivity.PermissionResultCallback callback;

    public PermissionCheckVisitor(BatchBaseActivity activity, BatchBaseActivity.PermissionResultCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void visit(MusicActionListener musicActionListener) {
        MusicActionListener current = this.activity.getCurrentFragment();
        // A null current fragment also lets the check run, so a request is not dropped when no tab
        // is known.
        if (current == null || current == musicActionListener) {
            this.activity.checkStorageAccess(this.callback);
        }
    }
}
