/*
 * Carries out one file operation (copy, delete, move, or a check for a write grant on a removable
 * volume's document tree) as a queue of steps that can be resumed. runSteps builds the queue from
 * the operation on its first call, then runs the steps in order and stops at the first one that is
 * not done, leaving it at the head so a later call retries it. Each step first works on the plain
 * file; if that fails, it may retry through the Storage Access Framework, using a tree URI that
 * getUri and findOrCreateDocument resolve. When no persisted write grant exists, checkPermission
 * posts an OpenTreeDialog to the activity and the step waits. Immediate tasks run on the calling
 * thread; other tasks run through WorkerTask on an executor, with onBegin and onEnd called around
 * the pass.
 */
package app.download;

import android.app.Activity;
import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.DocumentsContract;
import android.text.SpannableString;
import android.text.TextUtils;

import com.pelreren.musictageditor.Util.Constant;
import com.pelreren.musictageditor.Util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import androidx.documentfile.provider.DocumentFile;

public class FileTask {
    public OperationCallback callback;
    public Context context;
    public File source;
    public String targetPath;
    public OperationType operation;
    /**
     * When true, the constructor runs the pass on the calling thread, and a failed plain-file step
     * goes straight to the document provider without checking for a grant.
     */
    public boolean immediate;
    /**
     * Held weakly so the task does not keep the activity alive; it is only needed to post the
     * dialog and launch the folder picker.
     */
    public WeakReference<Activity> activityRef;
    /**
     * Passed to startActivityForResult when the user accepts the dialog.
     */
    public int requestCode;
    /**
     * Stays null until the first runSteps call; afterwards its head is the step that is still
     * pending.
     */
    public Queue<Step> steps;
    /**
     * Set only once the queue is empty.
     */
    public boolean finished;
    /**
     * Filled in by the dialog's cancel button; getMessage falls back to a string resource while it
     * is null.
     */
    public SpannableString message;
    /**
     * Copied from the step that stopped the pass, so a step that is only waiting for a grant
     * leaves it false.
     */
    public boolean failed;
    /**
     * Polled during copying and after a failed perform; null means the task cannot be cancelled.
     */
    public CancelSignal cancelSignal;

    public enum OperationType {COPY, DELETE, CUT, OPEN_DOCUMENT_TREE}

    /**
     * NEED_OPEN means the step waits for the user, NO_NEED_OPEN means a write grant exists, and
     * CANNOT_OPEN means the volume has no usable tree.
     */
    public enum PermissionState {NEED_OPEN, NO_NEED_OPEN, CANNOT_OPEN}

    public interface OperationCallback {
        void onBegin();
        void onEnd(FileTask task);
    }

    public interface CancelSignal {
        boolean isCancelled();
    }

    /**
     * Runs one pass off the calling thread: onBegin before, runSteps in the background, onEnd after.
     */
    public static class WorkerTask extends AsyncTask<Void, Void, Void> {
        public final FileTask task;

        public WorkerTask(FileTask task) {
            this.task = task;
        }

        @Override
        protected void onPreExecute() {
            // AsyncTask calls onPreExecute and onPostExecute on the main thread, so callbacks can
            // touch the UI; only runSteps runs on the executor.
            if (task.callback != null) task.callback.onBegin();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            task.runSteps();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (task.callback != null) task.callback.onEnd(task);
        }
    }

    /**
     * This is the only constructor that sets activityRef and callback, so only tasks built here
     * can show the dialog or report onEnd.
     */
    public FileTask(Activity activity, int requestCode, File source, String targetPath, OperationType operation, boolean immediate, OperationCallback callback) {
        this.activityRef = new WeakReference<>(activity);
        // The application context outlives the activity and is used for resolvers and strings.
        this.context = activity.getApplicationContext();

        this.requestCode = requestCode;
        this.source = source;
        this.targetPath = targetPath;
        this.operation = operation;
        this.immediate = immediate;
        this.callback = callback;
        operation.toString();
        if (source != null) {
            source.getPath();
        }

        // An immediate task finishes its first pass before the constructor returns; otherwise the
        // pass is queued on Constant.tagIoExecutor.
        if (immediate) {
            start();
        } else {
            new WorkerTask(this).executeOnExecutor(Constant.tagIoExecutor);
        }
    }

    public FileTask(Context context, File source, String targetPath, OperationType operation) {
        this(context, source, targetPath, operation, null);
    }

    /**
     * Always immediate and has no activity, so a failing step switches to the document provider
     * without prompting.
     */
    public FileTask(Context context, File source, String targetPath, OperationType operation, CancelSignal cancelSignal) {
        this.context = context;
        this.source = source;
        this.targetPath = targetPath;
        this.operation = operation;
        this.immediate = true;
        this.cancelSignal = cancelSignal;
        operation.toString();
        if (source != null) {
            source.getPath();
        }
        start();
    }

    /**
     * One synchronous pass between the callbacks; the queue may still hold a pending step
     * afterwards.
     */
    public final void start() {
        if (callback != null) callback.onBegin();
        runSteps();
        if (callback != null) callback.onEnd(this);
    }

    /**
     * Calling this again resumes from the pending step, because the queue survives between calls.
     */
    public final void runSteps() {
        // The queue is built only once, so a second pass does not retry a CUT rename or re-add
        // steps.
        if (steps == null) {
            steps = new LinkedList<>();

            // build step queue first
            switch (operation) {
                case COPY:
                    steps.offer(new CopyStep());
                    break;

                case DELETE:
                    steps.offer(new DeleteStep());
                    break;

                case CUT:
                    // If renaming succeeds, the queue stays empty and the task finishes at once;
                    // otherwise the move falls back to copying and then deleting the source.
                    if (!source.renameTo(new File(targetPath))) {

                        steps.offer(new CopyStep());
                        steps.offer(new DeleteStep());
                    }
                    break;

                case OPEN_DOCUMENT_TREE:
                    steps.offer(new OpenTreeStep());
                    break;
            }
        }

        // run the steps one by one, stopping at the first that is not done
        while (!steps.isEmpty()) {
            // The step is peeked rather than polled, so a step that is not done stays at the head
            // for the next pass.
            Step step = steps.peek();
            step.run();
            if (!step.done) {
                this.failed = step.failed;
                break;
            }
            steps.poll();
        }
        if (steps.isEmpty()) this.finished = true;
    }

    /**
     * Deletes the source, either as a plain file or through its tree document.
     */
    public class DeleteStep extends Step {
        public DeleteStep() {
            // super(false) makes checkPermission look up the volume that holds the source rather
            // than the target.
            super(false);
        }

        @Override
        public boolean isReady() {
            // Always ready, so a failed plain delete can always be retried through the provider.
            return true;
        }

        @Override
        public void perform() {
            source.getPath();

            try {
                if (useDocumentProvider) {

                    if (storage == null)
                        storage = StorageVolume.findMountedByPath(source.getAbsolutePath());

                    DocumentFile document = findDocument(FileTask.this, source.getAbsolutePath(), storage, source.isDirectory());
                    // If the document cannot be resolved, done stays false and Step.run marks the
                    // step failed.
                    if (document == null) return;

                    boolean deleted = false;
                    try {
                        deleted = DocumentsContract.deleteDocument(context.getContentResolver(), document.getUri());
                    } catch (Exception e) {
                    }
                    if (!deleted) return;
                } else {
                    if (source.delete() == false) {
                        source.getPath();
                        source.exists();
                        return;
                    }
                }
                // Reached only when one of the two delete paths succeeded; exceptions leave done
                // false.
                done = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class OpenTreeStep extends Step {
        public OpenTreeStep() {
            super(true);
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void perform() {

        }

        /**
         * Overrides run entirely, so perform is never called and no provider retry happens.
         */
        @Override
        public void run() {
            if (useDocumentProvider) {
                done = true;
                return;
            }

            // On NEED_OPEN neither flag is set, so runSteps stops with this step still pending and
            // the next pass checks again.
            switch (checkPermission()) {
                case NO_NEED_OPEN:
                    done = true;
                    break;

                case CANNOT_OPEN:
                    failed = true;
                    break;
            }
        }
    }

    public class CopyStep extends Step {
        public CopyStep() {
            super(true);
        }

        /**
         * Counts bytes written across every perform call on this step.
         */
        public long bytesCopied = 0;

        @Override
        public boolean isReady() {
            // Once any bytes have been written, the step is not ready, so Step.run fails it
            // instead of retrying through the provider.
            return bytesCopied == 0;
        }

        @Override
        public void perform() {
            source.getPath();
            OutputStream out = null;
            DocumentFile newDocument = null;
            File dstFile = new File(targetPath);

            try {
                // The source is always read as a plain file; only the destination can go through
                // the provider.
                BufferedInputStream in = new BufferedInputStream(new FileInputStream(source));

                if (useDocumentProvider) {

                    dstFile.length();
                    source.length();

                    if (storage == null) storage = StorageVolume.findMountedByPath(targetPath);
                    // Both sizes are taken before writing, so this compares the old destination
                    // file against the source.
                    boolean sizeDiffers = dstFile.length() != source.length() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
                    // findDocument creates the target document with the "audio" type when it is
                    // missing.
                    DocumentFile document = FileTask.findDocument(FileTask.this, targetPath, storage, false);
                    if (document != null) {
                        out = context.getContentResolver().openOutputStream(document.getUri());
                        if (sizeDiffers) {
                            newDocument = document;
                        }
                    }
                } else {
                    out = new BufferedOutputStream(new FileOutputStream(targetPath));
                }

                // If no output could be opened, done stays false and the step falls through to
                // close the input.
                if (out != null) {
                    byte[] buff = new byte[4096];

                    int read;
                    // Cancellation is checked before each write of up to 4096 bytes; bytes already
                    // written stay in the destination.
                    while ((read = in.read(buff)) != -1 && ((cancelSignal == null) || cancelSignal.isCancelled() == false)) {
                        out.write(buff, 0, read);
                        bytesCopied += read;
                    }
                    out.flush();
                    out.close();
                    dstFile.length();

                    // Returning without done lets Step.run see the cancel and mark the step
                    // failed.
                    if (cancelSignal != null && cancelSignal.isCancelled()) {
                        in.close();
                        return;
                    }

                    // rename the written document to a free name, then give the file at that path back its own name
                    if (newDocument != null) {
                        String[] freeName = findFreeName(dstFile);
                        newDocument.renameTo(freeName[0]);

                        if (new File(freeName[1]).exists()) {
                            DocumentFile document = findDocument(FileTask.this, freeName[1], storage, false);
                            if (document != null) {
                                document.renameTo(dstFile.getName());
                                dstFile.getName();
                            }
                        }
                    }
                    done = true;
                }
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // first "base + number + extension" in the same folder that does not exist yet: {name, path}
        public final String[] findFreeName(File file) {
            String[] result = new String[2];
            String dir = file.getParent();
            String filename = file.getName();
            String basename = Util.baseNameOf(filename);
            String extension = Util.getExtension(filename);
            int index = 0;
            String filename2;
            String dstFile;
            while (true) {
                filename2 = basename + (index++) + extension;
                dstFile = dir + File.separator + filename2;
                if (!new File(dstFile).exists()) break;
            }
            result[0] = filename2;
            result[1] = dstFile;
            return result;
        }
    }

    public abstract class Step {
        /**
         * Chooses whether checkPermission finds the volume from targetPath or from the source
         * path.
         */
        public boolean targetSide;
        public boolean done;
        /**
         * Cached volume, set by checkPermission or looked up lazily in perform.
         */
        public StorageVolume storage;
        public boolean failed;
        /**
         * False for the first perform; set when a retry through the tree is allowed.
         */
        public boolean useDocumentProvider;
        // the task this step belongs to, used by OpenTreeDialog
        public final FileTask task = FileTask.this;

        public Step(boolean targetSide) {
            this.targetSide = targetSide;
        }

        public abstract boolean isReady();

        public abstract void perform();

        public void run() {
            perform();
            if (!done) {
                // A cancelled step fails rather than being retried.
                if (cancelSignal != null && cancelSignal.isCancelled()) {
                    failed = true;
                    return;
                }
                // A step that already used the provider, or is not ready, has no further fallback.
                if (useDocumentProvider || isReady() == false) {
                    failed = true;
                    return;
                }

                // retry through the document provider; on NEED_OPEN the step stays pending
                PermissionState state = null;
                // Immediate tasks short-circuit here, so state stays null and checkPermission
                // never runs for them.
                if (immediate || (state = checkPermission()) == PermissionState.NO_NEED_OPEN) {
                    useDocumentProvider = true;
                    perform();
                } else if (state == PermissionState.CANNOT_OPEN) {
                    failed = true;
                }
            }
        }

        /**
         * Each call replaces storage with the volume found for the side chosen by targetSide.
         */
        public PermissionState checkPermission() {
            boolean needOpen = true;
            storage = StorageVolume.findMountedByPath(targetSide ? targetPath : FileTask.this.source.getAbsolutePath());

            // Returns CANNOT_OPEN below Lollipop, or when the volume is not found, is not
            // removable, or has no uuid.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storage != null && storage.removable && !TextUtils.isEmpty(storage.uuid)) {
                String path = storage.path;
                String description = storage.description;

                // look for a persisted write grant on this volume's tree
                for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
                    Uri uri = permission.getUri();
                    if (uri == null) continue;

                    uri.toString();
                    uri.getPath();
                    uri.getAuthority();
                    uri.getScheme();

                    // Only a grant on the volume root matches: for uuid U the path must be exactly
                    // "/tree/U:", so a grant such as "/tree/U:Music" is skipped.
                    if (uri.getScheme().equals("content")
                            && uri.getAuthority().equals("com.android.externalstorage.documents")
                            && uri.getPath().equals(new StringBuilder("/tree/").append(storage.uuid).append(":").toString())) {
                        // A read-only grant on the root is ignored, and the loop keeps looking.
                        if (permission.isWritePermission()) {
                            needOpen = false;
                            break;
                        }
                    }
                }
                if (needOpen) {
                    // Without a live activity the result is still NEED_OPEN, but no dialog
                    // appears.
                    Activity activity = activityRef != null ? activityRef.get() : null;

                    if (activity != null) {
                        // Posting to the decor view shows the dialog on the UI thread even when
                        // this runs on the executor.
                        activity.getWindow().getDecorView().post(new OpenTreeDialog(this));
                    }
                    return PermissionState.NEED_OPEN;
                }
                return PermissionState.NO_NEED_OPEN;
            }
            return PermissionState.CANNOT_OPEN;
        }
    }

    public SpannableString getMessage(int messageResId) {
        return message != null ? message : new SpannableString(context.getString(messageResId));
    }

    /**
     * Example: path "/storage/U/Music/a.mp3" on a volume with path "/storage/U" and uuid U gives
     * rest "Music/a.mp3". Without a list, the result is the tree URI for "U:Music/a.mp3"; with a
     * list, "Music" and "a.mp3" are appended and the result is the tree URI for "U:".
     */
    public static String getUri(String path, StorageVolume volume, List<String> folders) {
        // Returns an empty string when there is no volume or the uuid is empty.
        if (volume == null) return "";
        String id = volume.uuid;
        // Assumes the path starts with the volume path.
        String rest = path.substring(volume.path.length());
        if (rest.length() > 0 && rest.charAt(0) == '/') rest = rest.substring(1);

        if (folders == null) {
            return !id.isEmpty() ? (new StringBuilder("content://com.android.externalstorage.documents/tree/").append(Uri.encode(id + ":" + rest)).toString()) : "";
        } else {
            String[] parents = rest.split("\\/");
            for (String folder : parents) {
                folders.add(folder);
            }
            return !id.isEmpty() ? (new StringBuilder("content://com.android.externalstorage.documents/tree/").append(Uri.encode(id + ":")).toString()) : "";
        }
    }

    /**
     * Every lookup made through a task uses the "audio" type for a file created at the last part.
     */
    public static DocumentFile findDocument(FileTask task, String path, StorageVolume volume, boolean isDirectory) {
        return findOrCreateDocument(task.context, path, volume, isDirectory, "audio");
    }

    public static DocumentFile findOrCreateDocument(Context context, String path, StorageVolume volume, boolean isDirectory, String mimeType) {
        DocumentFile document = null;
        List<String> folders = new ArrayList<>();
        try {
            Uri uri = Uri.parse(getUri(path, volume, folders));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The tree root's document ID is the walk's starting point.
                String documentId = DocumentsContract.getTreeDocumentId(uri);
                uri = DocumentsContract.buildDocumentUriUsingTree(uri, documentId);
                document = DocumentFile.fromTreeUri(context, uri);
            } else {
                document = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        try {
            // The walk stops as soon as a lookup or creation returns null, so a null result means
            // some part could not be resolved.
            for (int i = 0; i < folders.size() && document != null; i++) {
                DocumentFile document2 = document.findFile(folders.get(i));

                if (document2 == null) {
                    // missing parts are created as folders, except a last part that is not a directory
                    if (i < folders.size() - 1 || isDirectory == true) {

                        // createDirectory/createFile return null when the provider fails
                        document2 = document.createDirectory(folders.get(i));
                    } else {
                        document2 = document.createFile(mimeType, folders.get(i));
                    }
                }
                document = document2;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return document;
    }
}
