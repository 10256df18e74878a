/*
 * Base activity for screens that start batch tag jobs. It builds the option dialogs (auto-match,
 * correct tags, related file names), starts BatchService runs, and turns the run's messages into
 * progress and summary dialogs. Each run gets a fresh serviceName built from
 * SystemClock.uptimeMillis(). BatchMessageHandler ignores messages whose service_name differs, and
 * CancelProgressListener flags cancellation under that same name. Removable-volume access goes
 * through a FileTask kept in treeRequest, and onActivityResult completes it under request 16.
 * Single-file renames go through RenameClickListener and the scan listeners.
 */
package app.batch.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.callback.MusicActionListener;
import app.dialog.CancelClickAdapter;
import app.dialog.CancelClickWrapper;
import app.dialog.ProgressDialog;
import app.download.FileTask;
import app.download.RadioGroupHelper;
import app.download.StorageVolume;
import app.feedback.ShowKeyboardRunnable;
import app.receiver.HandlerReceiver;
import app.scan.BaseBatchService;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.pelreren.musictageditor.Fragment.SongFragment;
import com.pelreren.musictageditor.MainActivity;
import com.pelreren.musictageditor.MainApplication;
import com.pelreren.musictageditor.Object.MusicInfo;
import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.SongDetailActivity;
import com.pelreren.musictageditor.Util.Constant;
import com.pelreren.musictageditor.Util.Util;
import com.pelreren.musictageditor.View.SpeedDialView;
import com.pelreren.musictageditor.activity.BatchEditSongsDetail;
import com.pelreren.musictageditor.service.BatchService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class BatchBaseActivity extends AppCompatActivity {
    /**
     * Holds its activity only through a WeakReference, so a queued message does not by itself keep
     * a destroyed activity alive; once the activity is gone, handleMessage drops the message at
     * the top. Codes 19, 20 and 21 carry a Map payload and act only when matchesService accepts
     * it. Codes 514 to 517 start a storage check first and then open the matching dialog.
     */
    public static class BatchMessageHandler extends Handler {
        public WeakReference<BatchBaseActivity> activityRef;

        public BatchMessageHandler(BatchBaseActivity baseActivity) {
            this.activityRef = new WeakReference<>(baseActivity);
        }

        /**
         * True only when the payload's service_name and the activity's current serviceName are
         * both non-null and equal. Example: after a new run sets serviceName to BatchService5000,
         * late messages from a run named BatchService4000 are ignored. Before the first run
         * starts, serviceName is null, so every message is ignored.
         */
        public final boolean matchesService(BatchBaseActivity batchBaseActivity, Map<String, Object> map) {
            String str = map.containsKey("service_name") ? (String) map.get("service_name") : null;
            String serviceName = batchBaseActivity.serviceName;
            return serviceName != null && str != null && serviceName.equals(str);
        }

        @Override
        public void handleMessage(Message message) {
            final BatchBaseActivity batchBaseActivity = this.activityRef.get();
            if (batchBaseActivity == null) {
                return;
            }
            final int what = message.what;
            switch (what) {
                // Text-only progress: shows or reuses the message-only dialog, with a Cancel
                // button wired to CancelProgressListener for the current run.
                case 19: {
                    Map map2 = (Map) message.obj;
                    if (matchesService(batchBaseActivity, map2)) {
                        CancelProgressListener cancelProgressListener = new CancelProgressListener(batchBaseActivity);
                        batchBaseActivity.showProgressMessage(batchBaseActivity.getString(R.string.title_progressdialog_batch_progress), (String) map2.get("message"), cancelProgressListener);
                    }
                    break;
                }
                // Counted progress. For the BATCH_EDITTAGS action the title is the tag-reading one
                // and the skip row is hidden (the boolean passed as equals); any other action uses
                // the generic batch title. The four counts are unboxed from Integer values in the
                // payload.
                case 20: {
                    Map map3 = (Map) message.obj;
                    if (matchesService(batchBaseActivity, map3)) {
                        String str = "com.pelreren.musictageditor.service.action.BATCH_EDITTAGS";
                        String string = StringUtils.equals((String) map3.get("action"), str) ? batchBaseActivity.getString(R.string.title_progressdialog_batch_read_tags) : batchBaseActivity.getString(R.string.title_progressdialog_batch_progress);
                        String str2 = (String) map3.get("message");
                        int intValue = ((Integer) map3.get("ok_count")).intValue();
                        int intValue2 = ((Integer) map3.get("fail_count")).intValue();
                        int intValue3 = ((Integer) map3.get("skip_count")).intValue();
                        int intValue4 = ((Integer) map3.get("total_count")).intValue();
                        boolean equals = StringUtils.equals((String) map3.get("action"), str);
                        CancelProgressListener cancelProgressListener2 = new CancelProgressListener(batchBaseActivity);
                        batchBaseActivity.showProgressWithCounts(string, str2, intValue, intValue2, intValue3, intValue4, equals, cancelProgressListener2);
                    }
                    break;
                }
                // End of a run. The progress dialog closes first. The next step then depends on
                // the action. taskFinished is set only after either branch, so a cancel arriving
                // later no longer swaps in the cancelling message.
                case 21: {
                    Map map4 = (Map) message.obj;
                    if (matchesService(batchBaseActivity, map4)) {
                        batchBaseActivity.dismissProgressDialog();
                        if (StringUtils.equals((String) map4.get("action"), "com.pelreren.musictageditor.service.action.BATCH_EDITTAGS")) {
                            // When is_force_exit is true, nothing further opens after the dialog
                            // closes.
                            boolean booleanValue = ((Boolean) map4.get("is_force_exit")).booleanValue();
                            if (!booleanValue) {
                                // The songs read by the run are taken from
                                // MainApplication.musicInfos. Several songs open the batch editor
                                // under request 17, and onActivityResult turns its result into a
                                // new edit run. Exactly one song opens its detail screen. None
                                // shows a not-found toast.
                                List<MusicInfo> list = MainApplication.musicInfos;
                                if (list.size() > 1) {
                                    batchBaseActivity.startActivityForResult(new Intent(batchBaseActivity, BatchEditSongsDetail.class), 17);
                                } else if (list.size() == 1) {
                                    Intent intent = new Intent(batchBaseActivity, SongDetailActivity.class);
                                    intent.putExtra("song", list.get(0));
                                    // The detail screen is started from the SongFragment when that
                                    // is the current fragment (request 512), so the result reaches
                                    // that fragment. A MainActivity with no current fragment
                                    // starts it for result 256 itself. Any other case starts it
                                    // without asking for a result.
                                    MusicActionListener currentFragment = batchBaseActivity.getCurrentFragment();
                                    if (currentFragment instanceof SongFragment) {
                                        ((SongFragment) currentFragment).startActivityForResult(intent, 512);
                                    } else if (batchBaseActivity instanceof MainActivity && currentFragment == null) {
                                        batchBaseActivity.startActivityForResult(intent, 256);
                                    } else {
                                        batchBaseActivity.startActivity(intent);
                                    }
                                } else {
                                    Toast.makeText(batchBaseActivity, R.string.msg_songs_not_found, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            // Other actions end in a summary dialog: the formatted ok, fail, skip
                            // and total counts, followed by a blank line and a tags-history tip
                            // when has_tags_history is true.
                            boolean booleanValue2 = ((Boolean) map4.get("has_tags_history")).booleanValue();
                            AlertDialog.Builder builder = new AlertDialog.Builder(batchBaseActivity);
                            builder.setTitle(R.string.title_batch_complete);
                            String str3 = "";
                            if (booleanValue2) {
                                StringBuilder sb = new StringBuilder();
                                sb.append("\n\n");
                                sb.append(batchBaseActivity.getString(R.string.msg_tips_tags_history));
                                str3 = sb.toString();
                            }
                            StringBuilder sb2 = new StringBuilder();
                            sb2.append(String.format(batchBaseActivity.getString(R.string.msg_progressdialog_batch_progress1), new Object[]{(Integer) map4.get("ok_count"), (Integer) map4.get("fail_count"), (Integer) map4.get("skip_count"), (Integer) map4.get("total_count")}));
                            sb2.append(str3);
                            builder.setMessage(sb2.toString());
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                            // The open-log button is added only when something failed or was
                            // skipped. Its list holds each log label whose path is non-empty and
                            // names an existing file. Example: a missing ignore log leaves only
                            // the fail-log entry.
                            if (((Integer) map4.get("fail_count")).intValue() > 0 || ((Integer) map4.get("skip_count")).intValue() > 0) {
                                String str4 = (String) map4.get("log_err_file");
                                String str5 = (String) map4.get("log_ignore_file");
                                ArrayList arrayList = new ArrayList();
                                if (!TextUtils.isEmpty(str4) && new File(str4).exists()) {
                                    arrayList.add(batchBaseActivity.getString(R.string.msg_fail_log));
                                }
                                if (!TextUtils.isEmpty(str5) && new File(str5).exists()) {
                                    arrayList.add(batchBaseActivity.getString(R.string.msg_skip_log));
                                }
                                builder.setNegativeButton(R.string.msg_open_log_file, new LogFileChoiceListener(this, batchBaseActivity, arrayList, str4, str5));
                            }
                            Util.hookDialogHandler(builder.show());
                        }
                        batchBaseActivity.taskFinished = true;
                    }
                    break;
                }
                case 514:
                case 515:
                case 516:
                // All four codes first let the fragments run a storage-access check through
                // PermissionCheckVisitor. When the callback fires, the code captured in what picks
                // the dialog, or the plain edit run, to start. It passes the activity and fragment
                // classes from the payload. The access flag handed to onAccessResult is not
                // consulted, so the chosen action follows either outcome.
                case 517: {
                    final Map map5 = (Map) message.obj;
                    PermissionResultCallback callback = new PermissionResultCallback() {
                        @Override
                        public void onAccessResult(boolean z) {
                            switch (what) {
                                case 514:
                                    batchBaseActivity.showAutoMatchDialog((Class) map5.get("activity_class"), (Class) map5.get("frag_class"));
                                    break;
                                case 515:
                                    batchBaseActivity.showCorrectTagsDialog((Class) map5.get("activity_class"), (Class) map5.get("frag_class"));
                                    break;
                                case 516:
                                    // The rename dialog leaves selection mode on cancel whenever
                                    // the payload holds need_cancel_with_exit_actionmode, whatever
                                    // its value.
                                    batchBaseActivity.showRenameDialog((Class) map5.get("activity_class"), (Class) map5.get("frag_class"), map5.get("need_cancel_with_exit_actionmode") != null);
                                    break;
                                case 517:
                                    batchBaseActivity.startBatchTask((Class) map5.get("activity_class"), (Class) map5.get("frag_class"));
                                    break;
                                default:
                                    break;
                            }
                        }
                    };
                    // Only the fragment of the current tab asks, so the callback runs once.
                    batchBaseActivity.notifyFragments(new PermissionCheckVisitor(batchBaseActivity, callback));
                    return;
                }
                default:
                    return;
            }
        }
    }

    /**
     * Callback that notifyFragments applies to each attached fragment implementing
     * MusicActionListener.
     */
    public interface FragmentVisitor {
        void visit(MusicActionListener musicActionListener);
    }

    /**
     * Receives the outcome of checkStorageAccess or requestSdCardAccess. checkStorageAccess passes
     * false when no volume needs a grant, below API 21, and when the user declines.
     */
    public interface PermissionResultCallback {
        void onAccessResult(boolean z);
    }

    /**
     * The speed dial's change listener: the main button only opens or closes the dial.
     */
    public static class SpeedDialChangeListener implements com.leinardi.android.speeddial.SpeedDialView.OnChangeListener {
        @Override
        public boolean onMainActionSelected() {
            return false;
        }

        @Override
        public void onToggleChanged(boolean isOpen) {
        }
    }

    /**
     * Cancel hook for the progress dialog of the current run. It writes true under the current
     * serviceName into the static BaseBatchService.runningServices map. Then, unless the run has
     * already finished, it replaces the dialog with a waiting message.
     */
    public static class CancelProgressListener implements DialogInterface.OnCancelListener {
        public BatchBaseActivity batchActivity;

        public CancelProgressListener(BatchBaseActivity batchBaseActivity) {
            this.batchActivity = batchBaseActivity;
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            String serviceName = this.batchActivity.serviceName;
            BaseBatchService.runningServices.put(serviceName, Boolean.valueOf(true));
            BatchBaseActivity batchBaseActivity = this.batchActivity;
            if (!batchBaseActivity.taskFinished) {
                // Passing a null listener makes showProgressMessage rebuild the dialog without a
                // Cancel button, because the cancelability no longer matches the existing
                // dialog's.
                batchBaseActivity.showProgressMessage(batchBaseActivity.getString(R.string.title_progressdialog_cancelling_task), batchBaseActivity.getString(R.string.msg_progressdialog_wait), null);
            }
        }
    }

    /**
     * Binds the option rows of the correct-tags dialog to string keys in options. Each listener
     * writes false for its keys while its control is disabled or unchecked. Each check listener
     * re-runs the listeners of the controls that depend on it, so the map follows what is both
     * enabled and selected. The gating is layered: CLEAR_ALL_TAGS disables the lyric, picture,
     * tag-conversion and clear-comment rows; the lyric option spinner gates the save/import row;
     * the save/import spinner gates the overwrite switch.
     */
    public class AutoMatchOptions {
        public final CheckBox clearAllBox;
        public final ClearAllTagsListener clearAllListener;
        public final CheckBox clearCommentBox;
        public final ClearCommentTagListener clearCommentListener;
        public final CheckBox filenameConvertBox;
        public final FilenameConvertCheckListener filenameConvertListener;
        public final Spinner filenameConvertSpinner;
        public final FilenameConvertSpinnerListener filenameConvertSpinnerListener;
        public final Map<String, Boolean> options;
        public final CheckBox pictureSaveAsBox;
        public final PictureSaveAsListener pictureSaveAsListener;
        public final SwitchCompat overwriteLrcSwitch;
        public final CheckBox lyricOptBox;
        public final LyricOptionCheckListener lyricOptListener;
        public final Spinner lyricOptSpinner;
        public final LyricOptionSpinnerListener lyricOptSpinnerListener;
        public final CheckBox lyricSaveImportBox;
        public final LyricSaveImportCheckListener lyricSaveImportListener;
        public final Spinner lyricSaveImportSpinner;
        public final LyricSaveImportSpinnerListener lyricSaveImportSpinnerListener;
        public final CheckBox tagsConvertBox;
        public final TagsConvertCheckListener tagsConvertListener;
        public final Spinner tagsConvertSpinner;
        public final TagsConvertSpinnerListener tagsConvertSpinnerListener;
        public final OverwriteLrcListener overwriteLrcListener;

        /**
         * The views must already exist in the dialog, so the caller builds this after show(). The
         * two manual listener calls at the end seed the map. Running clear-all with false walks
         * the lyric, save/import, overwrite, picture, tag-conversion and clear-comment listeners
         * in turn, and the filename call resets its two keys. So every key these listeners manage
         * has a value before the user touches anything, including the overwrite_lrc key that
         * showCorrectTagsDialog unboxes.
         */
        public AutoMatchOptions(Map<String, Boolean> map, Dialog dialog) {
            this.options = map;
            this.lyricOptBox = (CheckBox) dialog.findViewById(R.id.cbLyricOpt);
            this.lyricOptSpinner = (Spinner) dialog.findViewById(R.id.spLyricOpt);
            this.lyricSaveImportBox = (CheckBox) dialog.findViewById(R.id.cbLyricSaveImportOpt);
            this.lyricSaveImportSpinner = (Spinner) dialog.findViewById(R.id.spLyricSaveImportOpt);
            this.pictureSaveAsBox = (CheckBox) dialog.findViewById(R.id.cbPictureSaveAs);
            this.tagsConvertBox = (CheckBox) dialog.findViewById(R.id.cbTagsConvertChtChsOpt);
            this.tagsConvertSpinner = (Spinner) dialog.findViewById(R.id.spTagsConvertChtChsOpt);
            this.clearCommentBox = (CheckBox) dialog.findViewById(R.id.cbClearCommentTag);
            this.clearAllBox = (CheckBox) dialog.findViewById(R.id.cbClearAllTags);
            this.filenameConvertBox = (CheckBox) dialog.findViewById(R.id.cbFilenameConvertChtChsOpt);
            this.filenameConvertSpinner = (Spinner) dialog.findViewById(R.id.spFilenameConvertChtChsOpt);
            this.overwriteLrcSwitch = (SwitchCompat) dialog.findViewById(R.id.swOverwriteLrc);
            this.overwriteLrcListener = new OverwriteLrcListener();
            this.pictureSaveAsListener = new PictureSaveAsListener();
            this.lyricOptListener = new LyricOptionCheckListener();
            this.lyricOptSpinnerListener = new LyricOptionSpinnerListener();
            this.lyricSaveImportListener = new LyricSaveImportCheckListener();
            this.lyricSaveImportSpinnerListener = new LyricSaveImportSpinnerListener();
            this.tagsConvertListener = new TagsConvertCheckListener();
            this.tagsConvertSpinnerListener = new TagsConvertSpinnerListener();
            this.clearCommentListener = new ClearCommentTagListener();
            this.clearAllListener = new ClearAllTagsListener();
            this.filenameConvertListener = new FilenameConvertCheckListener();
            this.filenameConvertSpinnerListener = new FilenameConvertSpinnerListener();
            this.lyricOptBox.setOnCheckedChangeListener(this.lyricOptListener);
            this.lyricOptSpinner.setOnItemSelectedListener(this.lyricOptSpinnerListener);
            this.lyricSaveImportBox.setOnCheckedChangeListener(this.lyricSaveImportListener);
            this.lyricSaveImportSpinner.setOnItemSelectedListener(this.lyricSaveImportSpinnerListener);
            this.pictureSaveAsBox.setOnCheckedChangeListener(this.pictureSaveAsListener);
            this.overwriteLrcSwitch.setOnCheckedChangeListener(this.overwriteLrcListener);
            this.tagsConvertBox.setOnCheckedChangeListener(this.tagsConvertListener);
            this.tagsConvertSpinner.setOnItemSelectedListener(this.tagsConvertSpinnerListener);
            this.clearCommentBox.setOnCheckedChangeListener(this.clearCommentListener);
            this.clearAllBox.setOnCheckedChangeListener(this.clearAllListener);
            this.clearAllListener.onCheckedChanged(this.clearAllBox, false);
            this.filenameConvertBox.setOnCheckedChangeListener(this.filenameConvertListener);
            this.filenameConvertSpinner.setOnItemSelectedListener(this.filenameConvertSpinnerListener);
            this.filenameConvertListener.onCheckedChanged(this.filenameConvertBox, false);
        }

        public class ClearAllTagsListener implements CompoundButton.OnCheckedChangeListener {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                boolean z2;
                LyricOptionCheckListener lyricListener = AutoMatchOptions.this.lyricOptListener;
                if (z) {
                    AutoMatchOptions.this.lyricOptBox.setEnabled(false);
                    CheckBox lyricBox = AutoMatchOptions.this.lyricOptBox;
                    lyricListener.onCheckedChanged(lyricBox, lyricBox.isChecked());
                    // This must follow the lyric call above. With the lyric box disabled, the
                    // lyric spinner listener turns the save/import row back on, and this call
                    // turns it off again. Reversing the two lines would leave save/import usable
                    // while clearing all tags.
                    AutoMatchOptions.this.lyricSaveImportListener.setLyricSaveImportEnabled(false);
                    z2 = false;
                } else {
                    AutoMatchOptions.this.lyricOptBox.setEnabled(true);
                    CheckBox lyricBox2 = AutoMatchOptions.this.lyricOptBox;
                    lyricListener.onCheckedChanged(lyricBox2, lyricBox2.isChecked());
                    z2 = true;
                }
                // z2 is the opposite of clear-all: the picture, tag-conversion and clear-comment
                // rows are enabled only when clearing all is off. Each listener is re-run so that
                // a row greyed out here writes false to the map, even if its box stays checked.
                AutoMatchOptions.this.pictureSaveAsBox.setEnabled(z2);
                CheckBox pictureBox = AutoMatchOptions.this.pictureSaveAsBox;
                AutoMatchOptions.this.pictureSaveAsListener.onCheckedChanged(pictureBox, pictureBox.isChecked());
                AutoMatchOptions.this.tagsConvertBox.setEnabled(z2);
                CheckBox tagsBox = AutoMatchOptions.this.tagsConvertBox;
                AutoMatchOptions.this.tagsConvertListener.onCheckedChanged(tagsBox, tagsBox.isChecked());
                AutoMatchOptions.this.clearCommentBox.setEnabled(z2);
                CheckBox commentBox = AutoMatchOptions.this.clearCommentBox;
                AutoMatchOptions.this.clearCommentListener.onCheckedChanged(commentBox, commentBox.isChecked());
                AutoMatchOptions.this.options.put("CLEAR_ALL_TAGS", Boolean.valueOf(z));
            }
        }

        public class ClearCommentTagListener implements CompoundButton.OnCheckedChangeListener {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                // Writes true only for an enabled, checked box. Example: checked but greyed out by
                // clear-all gives false.
                AutoMatchOptions.this.options.put("CLEAR_COMMENT_TAG", Boolean.valueOf(compoundButton.isEnabled() && z));
            }
        }

        public class FilenameConvertCheckListener implements CompoundButton.OnCheckedChangeListener {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                FilenameConvertSpinnerListener spinnerListener = AutoMatchOptions.this.filenameConvertSpinnerListener;
                AutoMatchOptions.this.filenameConvertSpinner.setEnabled(compoundButton.isEnabled() && z);
                Spinner spinner = AutoMatchOptions.this.filenameConvertSpinner;
                // Re-runs the spinner listener, which reads the spinner's enabled state; the
                // adapter view argument is null and unused.
                spinnerListener.onItemSelected(null, spinner, spinner.getSelectedItemPosition(), 0L);
            }
        }

        public class FilenameConvertSpinnerListener implements AdapterView.OnItemSelectedListener {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                if (AutoMatchOptions.this.filenameConvertSpinner.isEnabled()) {
                    AutoMatchOptions.this.filenameConvertBox.isEnabled();
                    resetFilenameOptions();
                    // Position 0 sets FILENAME_CONVERT_CHT_TO_CHS and position 1 sets
                    // FILENAME_CONVERT_CHS_TO_CHT. Both are reset first, so at most one is true,
                    // and any other position leaves both false.
                    switch (i) {
                        case 0:
                            AutoMatchOptions.this.options.put("FILENAME_CONVERT_CHT_TO_CHS", Boolean.valueOf(true));
                            return;
                        case 1:
                            AutoMatchOptions.this.options.put("FILENAME_CONVERT_CHS_TO_CHT", Boolean.valueOf(true));
                            return;
                        default:
                            return;
                    }
                } else {
                    // A disabled spinner leaves both keys false, whatever position it shows.
                    resetFilenameOptions();
                }
            }

            public void resetFilenameOptions() {
                AutoMatchOptions.this.options.put("FILENAME_CONVERT_CHT_TO_CHS", Boolean.valueOf(false));
                AutoMatchOptions.this.options.put("FILENAME_CONVERT_CHS_TO_CHT", Boolean.valueOf(false));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        }

        /**
         * Enables the lyric spinner only when the box is enabled and checked. It then re-runs the
         * spinner listener so the lyric keys and the save/import row follow the new state.
         */
        public class LyricOptionCheckListener implements CompoundButton.OnCheckedChangeListener {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                LyricOptionSpinnerListener spinnerListener = AutoMatchOptions.this.lyricOptSpinnerListener;
                AutoMatchOptions.this.lyricOptSpinner.setEnabled(compoundButton.isEnabled() && z);
                Spinner spinner = AutoMatchOptions.this.lyricOptSpinner;
                spinnerListener.onItemSelected(null, spinner, spinner.getSelectedItemPosition(), 0L);
            }
        }

        public class LyricOptionSpinnerListener implements AdapterView.OnItemSelectedListener {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                // The enabled state is read first, and all five LYRIC_ keys are reset so at most
                // one ends up true. Positions 0 to 4 then set LYRIC_REFORMAT,
                // LYRIC_REMOVE_TIMETAG, LYRIC_DELETE_BLANK_TEXT_LINES, LYRIC_DELETE_HEAD_TAGS or
                // LYRIC_REMOVE.
                boolean enabled = AutoMatchOptions.this.lyricOptSpinner.isEnabled();
                resetLyricOptions();
                if (enabled) {
                    if (i != 0) {
                        if (i != 1) {
                            if (i != 2) {
                                if (i != 3) {
                                    if (i == 4) {
                                        AutoMatchOptions.this.options.put("LYRIC_REMOVE", Boolean.valueOf(true));
                                    }
                                } else {
                                    AutoMatchOptions.this.options.put("LYRIC_DELETE_HEAD_TAGS", Boolean.valueOf(true));
                                }
                            } else {
                                AutoMatchOptions.this.options.put("LYRIC_DELETE_BLANK_TEXT_LINES", Boolean.valueOf(true));
                            }
                        } else {
                            AutoMatchOptions.this.options.put("LYRIC_REMOVE_TIMETAG", Boolean.valueOf(true));
                        }
                    } else {
                        AutoMatchOptions.this.options.put("LYRIC_REFORMAT", Boolean.valueOf(true));
                    }
                    // Saving or importing lyrics is only offered when the lyrics are kept
                    AutoMatchOptions.this.lyricSaveImportListener.setLyricSaveImportEnabled(i >= 0 && i < 4);
                    return;
                }
                // With the lyric spinner disabled, no lyric operation is chosen, so the
                // save/import row is enabled again. ClearAllTagsListener switches it off right
                // afterwards when clearing all.
                AutoMatchOptions.this.lyricSaveImportListener.setLyricSaveImportEnabled(true);
            }

            public void resetLyricOptions() {
                AutoMatchOptions.this.options.put("LYRIC_REFORMAT", Boolean.valueOf(false));
                AutoMatchOptions.this.options.put("LYRIC_REMOVE_TIMETAG", Boolean.valueOf(false));
                AutoMatchOptions.this.options.put("LYRIC_DELETE_BLANK_TEXT_LINES", Boolean.valueOf(false));
                AutoMatchOptions.this.options.put("LYRIC_DELETE_HEAD_TAGS", Boolean.valueOf(false));
                AutoMatchOptions.this.options.put("LYRIC_REMOVE", Boolean.valueOf(false));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        }

        /**
         * Enables the save/import spinner only when its box is enabled and checked, then re-runs
         * that spinner's listener.
         */
        public class LyricSaveImportCheckListener implements CompoundButton.OnCheckedChangeListener {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                LyricSaveImportSpinnerListener spinnerListener = AutoMatchOptions.this.lyricSaveImportSpinnerListener;
                AutoMatchOptions.this.lyricSaveImportSpinner.setEnabled(compoundButton.isEnabled() && z);
                Spinner spinner = AutoMatchOptions.this.lyricSaveImportSpinner;
                spinnerListener.onItemSelected(null, spinner, spinner.getSelectedItemPosition(), 0L);
            }

            /**
             * Lets the lyric rows gate this row. It sets the box's enabled state and re-evaluates
             * it with the box's current checked state, so disabling it clears LYRIC_SAVE_AS,
             * LYRIC_IMPORT and overwrite_lrc in one call.
             */
            public void setLyricSaveImportEnabled(boolean z) {
                AutoMatchOptions.this.lyricSaveImportBox.setEnabled(z);
                CheckBox saveImportBox = AutoMatchOptions.this.lyricSaveImportBox;
                onCheckedChanged(saveImportBox, saveImportBox.isChecked());
            }
        }

        public class LyricSaveImportSpinnerListener implements AdapterView.OnItemSelectedListener {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                // Both save keys are reset. Then position 0 sets LYRIC_SAVE_AS and position 1 sets
                // LYRIC_IMPORT.
                if (AutoMatchOptions.this.lyricSaveImportSpinner.isEnabled()) {
                    AutoMatchOptions.this.lyricOptBox.isEnabled();
                    resetLyricSaveOptions();
                    if (i == 0) {
                        AutoMatchOptions.this.options.put("LYRIC_SAVE_AS", Boolean.valueOf(true));
                    } else if (i == 1) {
                        AutoMatchOptions.this.options.put("LYRIC_IMPORT", Boolean.valueOf(true));
                    }
                    // Overwriting the lrc file only applies to "save as"
                    AutoMatchOptions.this.overwriteLrcSwitch.setEnabled(i == 0);
                } else {
                    resetLyricSaveOptions();
                    AutoMatchOptions.this.lyricSaveImportBox.isEnabled();
                    AutoMatchOptions.this.lyricSaveImportBox.isChecked();
                    AutoMatchOptions.this.lyricOptBox.isEnabled();
                    AutoMatchOptions.this.overwriteLrcSwitch.setEnabled(false);
                }
                // Re-runs the overwrite listener after the switch's enabled state changes, so
                // overwrite_lrc turns false whenever the switch is disabled, even if it stays
                // checked.
                CompoundButton compoundButton = AutoMatchOptions.this.overwriteLrcSwitch;
                AutoMatchOptions.this.overwriteLrcListener.onCheckedChanged(compoundButton, compoundButton.isChecked());
            }

            public void resetLyricSaveOptions() {
                AutoMatchOptions.this.options.put("LYRIC_SAVE_AS", Boolean.valueOf(false));
                AutoMatchOptions.this.options.put("LYRIC_IMPORT", Boolean.valueOf(false));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        }

        public class OverwriteLrcListener implements CompoundButton.OnCheckedChangeListener {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                // Example: with save-as selected and the switch checked, this writes true. Picking
                // import disables the switch, and the re-run from the spinner listener writes
                // false.
                AutoMatchOptions.this.options.put("overwrite_lrc", Boolean.valueOf(compoundButton.isEnabled() && z));
            }
        }

        public class PictureSaveAsListener implements CompoundButton.OnCheckedChangeListener {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                AutoMatchOptions.this.options.put("PICTURE_SAVE_AS", Boolean.valueOf(compoundButton.isEnabled() && z));
            }
        }

        /**
         * Same pattern as the filename pair: the spinner is enabled only with an enabled, checked
         * box, and re-running its listener updates the two TAGS_CONVERT_ keys.
         */
        public class TagsConvertCheckListener implements CompoundButton.OnCheckedChangeListener {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                TagsConvertSpinnerListener spinnerListener = AutoMatchOptions.this.tagsConvertSpinnerListener;
                AutoMatchOptions.this.tagsConvertSpinner.setEnabled(compoundButton.isEnabled() && z);
                Spinner spinner = AutoMatchOptions.this.tagsConvertSpinner;
                spinnerListener.onItemSelected(null, spinner, spinner.getSelectedItemPosition(), 0L);
            }
        }

        public class TagsConvertSpinnerListener implements AdapterView.OnItemSelectedListener {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                if (AutoMatchOptions.this.tagsConvertSpinner.isEnabled()) {
                    AutoMatchOptions.this.tagsConvertBox.isEnabled();
                    resetTagsConvertOptions();
                    // Position 0 sets TAGS_CONVERT_CHT_TO_CHS and position 1 sets
                    // TAGS_CONVERT_CHS_TO_CHT; a disabled spinner resets both.
                    if (i == 0) {
                        AutoMatchOptions.this.options.put("TAGS_CONVERT_CHT_TO_CHS", Boolean.valueOf(true));
                    } else if (i == 1) {
                        AutoMatchOptions.this.options.put("TAGS_CONVERT_CHS_TO_CHT", Boolean.valueOf(true));
                    }
                } else {
                    resetTagsConvertOptions();
                }
            }

            public void resetTagsConvertOptions() {
                AutoMatchOptions.this.options.put("TAGS_CONVERT_CHT_TO_CHS", Boolean.valueOf(false));
                AutoMatchOptions.this.options.put("TAGS_CONVERT_CHS_TO_CHT", Boolean.valueOf(false));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        }
    }

    /**
     * Maps one spinner over a string-array resource onto boolean keys. Each entry except the last
     * is a key in options, and choosing the last entry selects all of them. selectedIndex starts
     * at 0, so a freshly built listener on a checked row marks only the first key.
     */
    public final class MultiOptionSpinnerListener implements AdapterView.OnItemSelectedListener {
        public Map<String, Boolean> options;
        public int selectedIndex;
        public String[] values;

        // The last entry of the values array stands for "all options"
        public void applyOptionValues(boolean z) {
            // Example with values {A, B, ALL}: index 2 with z true sets A and B true; index 0 sets
            // A true and B false; z false sets both false. The last entry is never written as a
            // key itself.
            boolean allSelected = this.selectedIndex == this.values.length - 1;
            int i = 0;
            while (i < this.values.length - 1) {
                this.options.put(this.values[i], Boolean.valueOf(z && (allSelected || i == this.selectedIndex)));
                i++;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }

        /**
         * Loads the keys from the array resource and writes their starting values from the row's
         * checked state, so the map has them before any selection event arrives.
         */
        public MultiOptionSpinnerListener(int i, boolean z, Map<String, Boolean> map) {
            this.values = BatchBaseActivity.this.getResources().getStringArray(i);
            this.options = map;
            applyOptionValues(z);
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
            this.selectedIndex = i;
            // The spinner is enabled only while its row's box is checked.
            applyOptionValues(adapterView.isEnabled());
        }
    }

    /**
     * Set by startDebounce and cleared by a delayed runnable three seconds later.
     */
    public boolean busy;
    /**
     * Created by showMessageDialog on first use, reused afterwards, and dismissed in onDestroy.
     */
    public ProgressDialog messageDialog;
    public ProgressDialog secondaryDialog;
    /**
     * Progress dialog of the current run. showProgressMessage and showProgressWithCounts reuse it
     * only when its layout and cancelability match the request; otherwise they dismiss it and
     * build a new one.
     */
    public ProgressDialog progressDialog;
    /**
     * Registration returned by HandlerReceiver.register in onCreate and passed back to unregister
     * in onDestroy.
     */
    public HandlerReceiver receiverRegistry;
    /**
     * Name of the most recent run: BatchService followed by SystemClock.uptimeMillis().
     * matchesService and CancelProgressListener key on it. It stays null until the first run
     * starts.
     */
    public String serviceName;
    /**
     * Reset to false whenever a run starts and set to true by message 21. CancelProgressListener
     * stops showing the waiting message once it is true.
     */
    public boolean taskFinished;
    public SpeedDialView speedDial;
    /**
     * FileTask waiting for the document-tree picker. requestSdCardAccess and RenameClickListener
     * set it, and onActivityResult reads it under request 16.
     */
    public FileTask treeRequest;

    /**
     * Fragment the subclass treats as current, or null. Message 21 uses it to decide who starts
     * the song detail screen.
     */
    public abstract MusicActionListener getCurrentFragment();

    /**
     * Handler passed to HandlerReceiver.register in onCreate and used by startDebounce for its
     * delayed reset.
     */
    public abstract Handler getHandler();

    /**
     * validateSelection accepts a selection only when both of these are positive.
     */
    public int firstSelection;
    public int secondSelection;

    /**
     * Selection-mode hooks. These defaults do nothing, report no selection mode and return false
     * from exitSelectionMode. Every batch start here calls exitSelectionMode before the service is
     * launched.
     */
    public void enterSelectionMode() {
    }

    public boolean isSelectionMode() {
        return false;
    }

    public boolean exitSelectionMode() {
        return false;
    }

    /**
     * Refreshes a MusicInfo from MediaStore by matching the _data column against its path, and
     * uses only the first row of the title_key ordering. With no match, the object is left as it
     * was. Any exception is printed and swallowed, and the cursor is closed in every case.
     * trackStr is derived from the integer track, e.g. 7 becomes "7".
     */
    public static void loadSongInfo(Context context, MusicInfo musicInfo) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, String.format("%s = ?", "_data"), new String[]{musicInfo.path}, "title_key");
            if (cursor != null && cursor.moveToNext()) {
                musicInfo.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                musicInfo.artistId = cursor.getLong(cursor.getColumnIndexOrThrow("artist_id"));
                musicInfo.albumId = cursor.getLong(cursor.getColumnIndexOrThrow("album_id"));
                musicInfo.textTags.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                musicInfo.textTags.artist = cursor.getString(cursor.getColumnIndexOrThrow("artist"));
                musicInfo.textTags.album = cursor.getString(cursor.getColumnIndexOrThrow("album"));
                musicInfo.textTags.composer = cursor.getString(cursor.getColumnIndexOrThrow("composer"));
                musicInfo.textTags.year = cursor.getString(cursor.getColumnIndexOrThrow("year"));
                musicInfo.textTags.track = cursor.getInt(cursor.getColumnIndexOrThrow("track"));
                musicInfo.textTags.trackStr = String.valueOf(musicInfo.textTags.track);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Moves the tag-history entries from the old path to the new one on a new background thread
     * for each call, so the caller returns at once.
     */
    public static void saveTagsAsync(Context context, String str, String str2) {
        new TagsDbSaveThread(context, str, str2).start();
    }

    /**
     * Registers the subclass handler for the refresh_list and batch_work broadcasts. The integer
     * paired with refresh_list is 100 for MainActivity and 0 otherwise; batch_work always gets 0.
     */
    @Override
    public void onCreate(Bundle bundle) {
        Util.applyThemeOverlays(this);
        super.onCreate(bundle);
        Util.applyDarkTheme(this);
        HashMap<String, Integer> hashMap = new HashMap<>();
        hashMap.put("com.pelreren.musictageditor.Receiver.BaseActivityReceiver.refresh_list", Integer.valueOf(this instanceof MainActivity ? 100 : 0));
        hashMap.put("com.pelreren.musictageditor.Receiver.BaseActivityReceiver.batch_work", Integer.valueOf(0));
        this.receiverRegistry = HandlerReceiver.register(this, hashMap, getHandler());
    }

    /**
     * Undoes the registration from onCreate and dismisses the three dialogs before the activity is
     * torn down.
     */
    @Override
    public void onDestroy() {
        HandlerReceiver.unregister(this, this.receiverRegistry);
        dismissMessageDialog();
        dismissSecondaryDialog();
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * Request 16 completes a pending document-tree grant for treeRequest, and request 17 takes the
     * batch editor's choices and starts an edit run. Both act only on RESULT_OK (-1), and the
     * superclass still receives every result.
     */
    @Override
    public void onActivityResult(int i, int i_2, Intent intent) {
        if (i == 16 && i_2 == -1) {
            FileTask fileOperationTask = this.treeRequest;
            if (fileOperationTask != null) {
                if (!fileOperationTask.steps.isEmpty()) {
                    // The head step is only peeked, not removed. It names the side (target or
                    // source path) and the storage volume that need access, and the expected tree
                    // path is built from that step.
                    FileTask.Step step = fileOperationTask.steps.peek();
                    step.toString();
                    String path = Uri.parse(FileTask.getUri(step.targetSide ? fileOperationTask.targetPath : fileOperationTask.source.getAbsolutePath(), step.storage, null)).getPath();
                    // Keeps everything up to and including the first colon. Example:
                    // /tree/VOL:Music/a.mp3 gives /tree/VOL:, and the picked tree's path must
                    // equal this exactly.
                    String substring = path.substring(0, path.indexOf(58) + 1);
                    Uri data = intent.getData();
                    // The picked tree must be the root of the expected volume
                    if (data.getScheme().equals("content") && "com.android.externalstorage.documents".equals(data.getAuthority()) && data.getPath().equals(substring)) {
                        // Persists read and write access (flags 3) so the grant survives restarts,
                        // then marks the step to use the document provider. An immediate task
                        // resumes through start(); otherwise a WorkerTask runs it on
                        // Constant.tagIoExecutor.
                        fileOperationTask.context.getContentResolver().takePersistableUriPermission(data, 3);
                        step.useDocumentProvider = true;
                        if (fileOperationTask.immediate) {
                            fileOperationTask.start();
                        } else {
                            new FileTask.WorkerTask(fileOperationTask).executeOnExecutor(Constant.tagIoExecutor, new Void[0]);
                        }
                    } else {
                        // A wrong folder fails both the step and the task. It stores a message
                        // with the expected volume label highlighted and reports through the
                        // task's callback when one is set.
                        step.failed = true;
                        fileOperationTask.failed = true;
                        String str = step.storage.label;
                        String string = String.format(fileOperationTask.context.getString(R.string.msg_select_wrong_sdcard_dir), str);
                        fileOperationTask.message = Util.highlightMatch(string, str);
                        FileTask.OperationCallback callback = fileOperationTask.callback;
                        if (callback != null) {
                            callback.onEnd(fileOperationTask);
                        }
                    }
                } else {
                    // With no pending step there is nothing to grant, so only a toast is shown.
                    Toast.makeText(fileOperationTask.context, "Request open document tree fail", Toast.LENGTH_LONG).show();
                }
            }
        }
        if (i == 17 && i_2 == -1) {
            // The three extras come from the batch editor. The run is refused with a toast while
            // any batch service is running. Otherwise a new serviceName is set before the progress
            // dialog appears and the service starts, so the service's messages match it.
            boolean booleanExtra = intent.getBooleanExtra("result_is_remove_picture", false);
            String stringExtra = intent.getStringExtra("result_picture_path");
            String stringExtra2 = intent.getStringExtra("result_texttag_path");
            StringBuilder sb2 = new StringBuilder();
            sb2.append("requireBatchEditSongs isRemovePic:");
            sb2.append(booleanExtra);
            sb2.append(",picPath:");
            sb2.append(stringExtra);
            sb2.append(",textTagPath:");
            sb2.append(stringExtra2);
            sb2.append(",class:");
            sb2.append(String.valueOf(getClass()));
            if (BaseBatchService.isAnyRunning()) {
                Toast.makeText(this, "Run error", Toast.LENGTH_LONG).show();
            } else {
                exitSelectionMode();
                this.taskFinished = false;
                StringBuilder sb = new StringBuilder("BatchService");
                sb.append(SystemClock.uptimeMillis());
                this.serviceName = sb.toString();
                showProgressMessage(getString(R.string.title_progressdialog_batch_progress), "", new CancelProgressListener(this));
                BatchService.startEditTagsWithPicture(this.serviceName, getApplicationContext(), getClass(), booleanExtra, stringExtra, stringExtra2);
            }
        }
        super.onActivityResult(i, i_2, intent);
    }

    public void dismissSecondaryDialog() {
        AppCompatDialog uVar = this.secondaryDialog;
        if (uVar != null) {
            uVar.dismiss();
        }
    }

    /**
     * Shows the message-only layout. An existing dialog is reused only when its layout is
     * dialog_batch_progress and its cancelable flag equals whether a listener was given. Otherwise
     * it is dismissed, cleared and rebuilt by one recursive call, which then takes the creation
     * branch because progressDialog is null. Example: a cancellable dialog followed by a call with
     * a null listener is rebuilt without a Cancel button.
     */
    public void showProgressMessage(String str, String str2, final DialogInterface.OnCancelListener onCancelListener) {
        boolean z = onCancelListener != null;
        ProgressDialog progressDialog2 = this.progressDialog;
        if (progressDialog2 == null) {
            // Forwards only when a listener exists. It backs both the dialog's cancel event and
            // the Cancel button.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (onCancelListener != null) {
                        onCancelListener.onCancel(dialogInterface);
                    }
                }
            };
            ProgressDialog progressDialog3 = new ProgressDialog(this);
            progressDialog3.style = 2;
            progressDialog3.setTitle(str);
            progressDialog3.layoutResId = R.layout.dialog_batch_progress;
            ProgressBar progressBar = progressDialog3.progressBar;
            if (progressBar != null) {
                progressBar.setIndeterminate(false);
            } else {
                progressDialog3.indeterminate = false;
            }
            // The back key and outside taps do not cancel, so the Cancel button added below is the
            // only way to cancel. The cancelable field records whether that button exists, for the
            // reuse test above.
            progressDialog3.setCancelable(false);
            progressDialog3.setOnCancelListener(cancelListener);
            if (z) {
                progressDialog3.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.cancel), new CancelClickAdapter(cancelListener));
            }
            progressDialog3.show();
            progressDialog3.cancelable = z;
            this.progressDialog = progressDialog3;
        } else {
            boolean z_2 = z != progressDialog2.cancelable;
            if (z_2 || progressDialog2.layoutResId != R.layout.dialog_batch_progress) {
                dismissProgressDialog();
                this.progressDialog = null;
                showProgressMessage(str, str2, onCancelListener);
                return;
            }
            progressDialog2.setTitle(str);
            this.progressDialog.show();
        }
        ProgressDialog progressDialog4 = this.progressDialog;
        TextView textView = (TextView) progressDialog4.findViewById(R.id.tvMessage);
        TextView textView2 = (TextView) progressDialog4.findViewById(R.id.tvOk);
        TextView textView3 = (TextView) progressDialog4.findViewById(R.id.tvFail);
        TextView textView4 = (TextView) progressDialog4.findViewById(R.id.tvSkip);
        TextView textView5 = (TextView) progressDialog4.findViewById(R.id.tvTotal);
        // Visibility 0 shows the message, and 8 hides the four count rows. The message may wrap
        // over several lines here.
        textView.setVisibility(0);
        textView2.setVisibility(8);
        textView3.setVisibility(8);
        textView4.setVisibility(8);
        textView5.setVisibility(8);
        textView.setSingleLine(false);
        textView.setText(str2);
    }

    /**
     * Counted variant using dialog_batch_progress_horizontal, with the same reuse rule as
     * showProgressMessage. The bar's maximum is the total, and its progress is the number of
     * handled files, ok + fail + skip. Example: 3 ok, 1 fail and 1 skip out of 10 fill half the
     * bar. z hides the skip row.
     */
    public void showProgressWithCounts(String str, String str2, int i, int i_2, int i_3, int i_4, boolean z, final DialogInterface.OnCancelListener onCancelListener) {
        boolean z_2 = onCancelListener != null;
        ProgressDialog progressDialog3 = this.progressDialog;
        if (progressDialog3 == null) {
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (onCancelListener != null) {
                        onCancelListener.onCancel(dialogInterface);
                    }
                }
            };
            ProgressDialog progressDialog4 = new ProgressDialog(this);
            progressDialog4.style = 3;
            progressDialog4.setTitle(str);
            progressDialog4.layoutResId = R.layout.dialog_batch_progress_horizontal;
            ProgressBar progressBar = progressDialog4.progressBar;
            if (progressBar != null) {
                progressBar.setIndeterminate(false);
            } else {
                progressDialog4.indeterminate = false;
            }
            progressDialog4.setCancelable(false);
            progressDialog4.setOnCancelListener(cancelListener);
            if (z_2) {
                progressDialog4.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.cancel), new CancelClickWrapper(cancelListener));
            }
            progressDialog4.show();
            progressDialog4.cancelable = z_2;
            this.progressDialog = progressDialog4;
        } else {
            boolean z_3 = z_2 != progressDialog3.cancelable;
            if (z_3 || progressDialog3.layoutResId != R.layout.dialog_batch_progress_horizontal) {
                dismissProgressDialog();
                this.progressDialog = null;
                showProgressWithCounts(str, str2, i, i_2, i_3, i_4, z, onCancelListener);
                return;
            }
            progressDialog3.setTitle(str);
            this.progressDialog.show();
        }
        ProgressDialog progressDialog5 = this.progressDialog;
        // When the bar is not built yet, the maximum goes into the dialog's maxProgress field
        // instead. Progress is split the same way on the started flag.
        ProgressBar progressBar2 = progressDialog5.progressBar;
        if (progressBar2 != null) {
            progressBar2.setMax(i_4);
            progressDialog5.sendProgressUpdate();
        } else {
            progressDialog5.maxProgress = i_4;
        }
        ProgressDialog progressDialog6 = this.progressDialog;
        int i_5 = i + i_2 + i_3;
        if (progressDialog6.started) {
            progressDialog6.progressBar.setProgress(i_5);
            progressDialog6.sendProgressUpdate();
        } else {
            progressDialog6.progress = i_5;
        }
        ProgressDialog progressDialog7 = this.progressDialog;
        TextView textView = (TextView) progressDialog7.findViewById(R.id.tvMessage);
        TextView textView2 = (TextView) progressDialog7.findViewById(R.id.tvOk);
        TextView textView3 = (TextView) progressDialog7.findViewById(R.id.tvFail);
        TextView textView4 = (TextView) progressDialog7.findViewById(R.id.tvSkip);
        TextView textView5 = (TextView) progressDialog7.findViewById(R.id.tvTotal);
        // The message row is hidden (8) when the message is empty. Otherwise it is kept to one
        // line ending in an ellipsis, unlike the message-only layout.
        int i_d = 0;
        if (TextUtils.isEmpty(str2)) {
            i_d = 8;
        }
        textView.setVisibility(i_d);
        textView2.setVisibility(0);
        textView3.setVisibility(0);
        textView4.setVisibility(z ? 8 : 0);
        textView5.setVisibility(0);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setText(str2);
        // Each count row is its label followed directly by the number, e.g. the ok label then 12.
        StringBuilder sb = new StringBuilder();
        sb.append("%s%d");
        textView2.setText(String.format(sb.toString(), new Object[]{getString(R.string.msg_progressdialog_batch_ok_label), Integer.valueOf(i)}));
        StringBuilder sb2 = new StringBuilder();
        sb2.append("%s%d");
        textView3.setText(String.format(sb2.toString(), new Object[]{getString(R.string.msg_progressdialog_batch_fail_label), Integer.valueOf(i_2)}));
        StringBuilder sb3 = new StringBuilder();
        sb3.append("%s%d");
        textView4.setText(String.format(sb3.toString(), new Object[]{getString(R.string.msg_progressdialog_batch_skip_label), Integer.valueOf(i_3)}));
        StringBuilder sb4 = new StringBuilder();
        sb4.append("%s%d");
        textView5.setText(String.format(sb4.toString(), new Object[]{getString(R.string.msg_progressdialog_batch_total_label), Integer.valueOf(i_4)}));
    }

    public void dismissProgressDialog() {
        AppCompatDialog uVar = this.progressDialog;
        if (uVar != null) {
            uVar.dismiss();
        }
    }

    /**
     * Appends one action (id, icon, label) after the dial's current items, so actions appear in
     * the order of the calls. The button takes the accent colour, and the label uses the inverse
     * background and text colours.
     */
    public final void addSpeedDialAction(int i, int i_2, int i_3) {
        com.leinardi.android.speeddial.SpeedDialView speedDialView = this.speedDial;
        SpeedDialActionItem.Builder bVar = new SpeedDialActionItem.Builder(i, i_2);
        bVar.setFabBackgroundColor(b.w.AppHelper.accentColor(this));
        bVar.setLabel(i_3);
        bVar.setLabelBackgroundColor(ContextCompat.getColor(this, R.color.colorBackgroundInverse));
        bVar.setLabelColor(Util.getInverseTextColor(this));
        speedDialView.addActionItem(bVar.create(), speedDialView.getActionItems().size(), true);
    }

    /**
     * Adds the four batch actions in fixed order: auto-match, correct, related file names, edit
     * tags.
     */
    public void setupFabActions() {
        addSpeedDialAction(R.id.fabAutoMatch, R.drawable.ic_auto_fix, R.string.title_fab_auto_match_tags);
        addSpeedDialAction(R.id.fabCorrect, R.drawable.ic_tag_text_outline, R.string.title_fab_correct_tags);
        addSpeedDialAction(R.id.fabRelFilenames, R.drawable.ic_rename_box, R.string.title_fab_related_file_names);
        addSpeedDialAction(R.id.fabEditTags, R.drawable.ic_tag, R.string.title_fab_edit_tags);
        this.speedDial.setOnChangeListener(new SpeedDialChangeListener());
    }

    /**
     * Showing makes the view visible before animating it in. Hiding sets it gone (8) only after
     * the hide animation reports onHidden, so the animation can play out.
     */
    public void toggleSpeedDial(boolean z) {
        if (z) {
            SpeedDialView speedDialView = this.speedDial;
            speedDialView.setVisibility(0);
            speedDialView.show();
            return;
        }
        this.speedDial.hide(new FloatingActionButton.OnVisibilityChangedListener() {
            @Override
            public void onHidden(FloatingActionButton floatingActionButton) {
                BatchBaseActivity.this.speedDial.setVisibility(8);
            }

            @Override
            public void onShown(FloatingActionButton floatingActionButton) {
            }
        });
    }

    public void updateSpeedDialState() {
        // The dial is always shown while the rename-after-save setting is on, whatever
        // isSelectionMode says.
        toggleSpeedDial(Constant.alwaysShowBatchButtons ? true : isSelectionMode());
    }

    /**
     * true makes the dial visible if needed and opens its action list. false only closes the list
     * and leaves the dial on screen.
     */
    public void setSpeedDialShown(boolean z) {
        if (z) {
            toggleSpeedDial(true);
            this.speedDial.open();
            return;
        }
        this.speedDial.close();
    }

    public void dismissMessageDialog() {
        AppCompatDialog uVar = this.messageDialog;
        if (uVar != null) {
            uVar.dismiss();
        }
    }

    /**
     * Creates the message dialog on first use; later calls reuse it and replace its title and
     * message.
     */
    public void showMessageDialog(int i, int i_2) {
        String string = getString(i);
        String string2 = getString(i_2);
        AlertDialog dialog = this.messageDialog;
        if (dialog == null) {
            this.messageDialog = ProgressDialog.showProgress(this, string, string2);
            return;
        }
        dialog.setTitle(string);
        this.messageDialog.setMessage(string2);
        this.messageDialog.show();
    }

    /**
     * Marks the activity busy for 3000 ms. The delayed runnable holds the activity only weakly, so
     * a pending reset does not keep a finished activity alive; if the activity has been collected,
     * the reset is skipped.
     */
    public void startDebounce() {
        this.busy = true;
        final WeakReference<BatchBaseActivity> weakReference = new WeakReference<>(this);
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BatchBaseActivity baseActivity = weakReference.get();
                if (baseActivity != null) {
                    baseActivity.busy = false;
                }
            }
        }, 3000L);
    }

    /**
     * Returns true only when both selection counters are positive and no batch service is running.
     * Otherwise it shows the matching toast, with the selection check taking precedence, and
     * returns false.
     */
    public boolean validateSelection() {
        Toast makeText;
        if (this.firstSelection <= 0 || this.secondSelection <= 0) {
            makeText = Toast.makeText(this, R.string.msg_please_select_items, Toast.LENGTH_LONG);
        } else if (!BaseBatchService.isAnyRunning()) {
            return true;
        } else {
            makeText = Toast.makeText(this, "Run error", Toast.LENGTH_LONG);
        }
        makeText.show();
        return false;
    }

    /**
     * Builds the auto-match dialog. Values that listeners change later live in small arrays the
     * anonymous classes can capture: jArr holds the file-size limit in bytes and in MB, iArr the
     * web-search thread count, zArr the instrument-title lyrics flag, and linkedHashMap the option
     * keys. All views are looked up after show(), because the dialog's content is only installed
     * once it is shown.
     */
    public void showAutoMatchDialog(final Class cls, final Class cls2) {
        final Map<String, Boolean> linkedHashMap = new LinkedHashMap<>();
        final long[] jArr = new long[2];
        final boolean[] zArr = new boolean[1];
        final int[] iArr = new int[1];
        AlertDialog.Builder bVar = new AlertDialog.Builder(this);
        bVar.setTitle(R.string.title_auto_match_tags);
        bVar.setView(R.layout.dialog_batch_auto_match);
        bVar.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ArrayList<BatchService.SaveOption> arrayList = new ArrayList<>();
                ArrayList<BatchService.OverwriteOption> arrayList2 = new ArrayList<>();
                // When LYRIC_SAVE_TAG is on and the saveLrcFileWithTags setting is on,
                // LYRIC_SAVE_LRC is switched on as well before the options are collected.
                if (linkedHashMap.get("LYRIC_SAVE_TAG")) {
                    if (!linkedHashMap.get("LYRIC_SAVE_LRC") && Constant.saveLrcFileWithTags) {
                        linkedHashMap.put("LYRIC_SAVE_LRC", Boolean.valueOf(true));
                    }
                }
                // Collects every save option whose key is true except ALBUMARTIST_SAVE_TAG, then
                // every overwrite option except OVERWRITE_ALBUMARTIST, in enum order.
                for (BatchService.SaveOption saveOption : BatchService.SaveOption.values()) {
                    if (saveOption != BatchService.SaveOption.ALBUMARTIST_SAVE_TAG && linkedHashMap.get(saveOption.name())) {
                        arrayList.add(saveOption);
                    }
                }
                for (BatchService.OverwriteOption overwriteOption : BatchService.OverwriteOption.values()) {
                    if (overwriteOption != BatchService.OverwriteOption.OVERWRITE_ALBUMARTIST && linkedHashMap.get(overwriteOption.name())) {
                        arrayList2.add(overwriteOption);
                    }
                }
                StringBuilder sb = new StringBuilder();
                sb.append("MyHandler ,map:");
                sb.append(linkedHashMap);
                sb.append(",size:");
                sb.append(arrayList.size());
                sb.append(",filelimit:");
                sb.append(jArr[0]);
                sb.append(",websearchthreadcount:");
                sb.append(iArr[0]);
                sb.toString();
                // An empty save list only shows a toast and does not call dismiss. The running
                // check comes after dismissal, so a refusal there closes the dialog and shows its
                // own toast.
                if (arrayList.isEmpty()) {
                    Toast.makeText(BatchBaseActivity.this, R.string.msg_at_least_select_one_item, Toast.LENGTH_LONG).show();
                } else {
                    dialogInterface.dismiss();
                    BatchService.SaveOption[] saveOptionArr = new BatchService.SaveOption[arrayList.size()];
                    arrayList.toArray(saveOptionArr);
                    BatchService.OverwriteOption[] overwriteOptionArr = new BatchService.OverwriteOption[arrayList2.size()];
                    arrayList2.toArray(overwriteOptionArr);
                    if (BaseBatchService.isAnyRunning()) {
                        Toast.makeText(BatchBaseActivity.this, "Run error", Toast.LENGTH_LONG).show();
                    } else {
                        BatchBaseActivity batchBaseActivity = BatchBaseActivity.this;
                        batchBaseActivity.exitSelectionMode();
                        // Before the run starts, the chosen MB limit, thread count and flag are
                        // saved as defaults for the next dialog. Then a new serviceName is set and
                        // the progress dialog shown before BatchService.startAutoMatch.
                        Util.setDefaultBatchMb(batchBaseActivity.getApplicationContext(), (int) jArr[1]);
                        PreferenceManager.getDefaultSharedPreferences(batchBaseActivity.getApplicationContext()).edit().putInt("batch_web_search_thread_count", iArr[0]).commit();
                        PreferenceManager.getDefaultSharedPreferences(batchBaseActivity.getApplicationContext()).edit().putBoolean("batch_web_dont_download_lyrics_with_instrument_in_title", zArr[0]).commit();
                        batchBaseActivity.taskFinished = false;
                        StringBuilder a = new StringBuilder("BatchService");
                        a.append(SystemClock.uptimeMillis());
                        batchBaseActivity.serviceName = a.toString();
                        batchBaseActivity.showProgressMessage(batchBaseActivity.getString(R.string.title_progressdialog_batch_progress), "", new CancelProgressListener(batchBaseActivity));
                        BatchService.startAutoMatch(batchBaseActivity.serviceName, batchBaseActivity.getApplicationContext(), cls, cls2, saveOptionArr, jArr[0], overwriteOptionArr, iArr[0], zArr[0]);
                    }
                }
            }
        });
        bVar.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        AlertDialog alertDialog = bVar.create();
        Util.hookDialogHandler(alertDialog);
        alertDialog.show();
        final TextView textView = (TextView) alertDialog.findViewById(R.id.tvFileSizeLimit);
        SeekBar seekBar = (SeekBar) alertDialog.findViewById(R.id.sbFileSizeLimit);
        final TextView textView2 = (TextView) alertDialog.findViewById(R.id.tvWebSearchThreadCount);
        SeekBar seekBar2 = (SeekBar) alertDialog.findViewById(R.id.sbWebSearchThreadCount);
        CheckBox checkBox = (CheckBox) alertDialog.findViewById(R.id.cbDonnotLyricsWithInstrumentInTitle);
        Dialog dialog = alertDialog;
        // g, f and e are the minimum, maximum and default MB, and i is the MB per bar step.
        // Example: g 1, f 101, i 10 and e 31 give a bar maximum of 10 and a starting position of
        // 3.
        final int g = Util.getBatchMinMb(getApplicationContext());
        int f = Util.getBatchMaxMb(getApplicationContext());
        int e = Util.getDefaultBatchMb(getApplicationContext());
        final int i = getResources().getInteger(R.integer.batch_work_file_progressbar_unit);
        final int i_2 = getApplicationContext().getResources().getInteger(R.integer.batch_web_search_thread_min_count);
        int i_3 = getApplicationContext().getResources().getInteger(R.integer.batch_web_search_thread_max_count);
        // The stored thread count is clamped into the resource range, e.g. a stored 20 with a
        // maximum of 8 becomes 8. The bar then runs from 0 to max - min and starts at count - min.
        int i_4 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("batch_web_search_thread_count", getApplicationContext().getResources().getInteger(R.integer.batch_web_search_thread_default_count));
        if (i_4 < getApplicationContext().getResources().getInteger(R.integer.batch_web_search_thread_min_count)) {
            i_4 = getApplicationContext().getResources().getInteger(R.integer.batch_web_search_thread_min_count);
        }
        if (i_4 > getApplicationContext().getResources().getInteger(R.integer.batch_web_search_thread_max_count)) {
            i_4 = getApplicationContext().getResources().getInteger(R.integer.batch_web_search_thread_max_count);
        }
        boolean z = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("batch_web_dont_download_lyrics_with_instrument_in_title", false);
        seekBar.setMax((f - g) / i);
        seekBar.setProgress((e - g) / i);
        textView.setText(Util.formatBatchLimit(getApplicationContext(), e));
        seekBar2.setMax(i_3 - i_2);
        seekBar2.setProgress(i_4 - i_2);
        textView2.setText(String.valueOf(i_4));
        // The arrays are seeded here, so pressing OK without moving any bar still passes the
        // values shown.
        jArr[0] = Util.getBatchLimitBytes(getApplicationContext(), e);
        jArr[1] = (long) e;
        iArr[0] = i_4;
        zArr[0] = z;
        checkBox.setChecked(z);
        // The picture and lyric rows use a spinner whose array supplies their save keys, so they
        // pass no save key. The tag rows below pass a save key and no spinner. Every row has its
        // own overwrite switch and is tied to the shared all box and all switch.
        bindOverwriteOption(linkedHashMap, null, "OVERWRITE_PICTURE", dialog, R.id.cbPicture, R.id.spPictureOpt, R.id.swOverwritePicture, R.array.batch_automatch_picture_options_values, R.id.cbAll, R.id.swOverwriteAll);
        bindOverwriteOption(linkedHashMap, null, "OVERWRITE_LYRIC", dialog, R.id.cbLyric, R.id.spLyricOpt, R.id.swOverwriteLyric, R.array.batch_automatch_lyric_options_values, R.id.cbAll, R.id.swOverwriteAll);
        bindOverwriteOption(linkedHashMap, "TITLE_SAVE_TAG", "OVERWRITE_TITLE", dialog, R.id.cbTitle, 0, R.id.swOverwriteTitle, 0, R.id.cbAll, R.id.swOverwriteAll);
        bindOverwriteOption(linkedHashMap, "ARTIST_SAVE_TAG", "OVERWRITE_ARTIST", dialog, R.id.cbArtist, 0, R.id.swOverwriteArtist, 0, R.id.cbAll, R.id.swOverwriteAll);
        bindOverwriteOption(linkedHashMap, "ALBUM_SAVE_TAG", "OVERWRITE_ALBUM", dialog, R.id.cbAlbum, 0, R.id.swOverwriteAlbum, 0, R.id.cbAll, R.id.swOverwriteAll);
        bindOverwriteOption(linkedHashMap, "YEAR_SAVE_TAG", "OVERWRITE_YEAR", dialog, R.id.cbYear, 0, R.id.swOverwriteYear, 0, R.id.cbAll, R.id.swOverwriteAll);
        bindOverwriteOption(linkedHashMap, "TRACK_SAVE_TAG", "OVERWRITE_TRACK", dialog, R.id.cbTrack, 0, R.id.swOverwriteTrack, 0, R.id.cbAll, R.id.swOverwriteAll);
        bindOverwriteOption(linkedHashMap, "DISC_SAVE_TAG", "OVERWRITE_DISC", dialog, R.id.cbDisc, 0, R.id.swOverwriteDisc, 0, R.id.cbAll, R.id.swOverwriteAll);
        bindOverwriteOption(linkedHashMap, "GENRE_SAVE_TAG", "OVERWRITE_GENRE", dialog, R.id.cbGenre, 0, R.id.swOverwriteGenre, 0, R.id.cbAll, R.id.swOverwriteAll);
        bindOverwriteOption(linkedHashMap, "COMMENT_SAVE_TAG", "OVERWRITE_COMMENT", dialog, R.id.cbComment, 0, R.id.swOverwriteComment, 0, R.id.cbAll, R.id.swOverwriteAll);
        int[] checkBoxIds = {R.id.cbPicture, R.id.cbLyric, R.id.cbTitle, R.id.cbArtist, R.id.cbAlbum, R.id.cbYear, R.id.cbTrack, R.id.cbDisc, R.id.cbGenre, R.id.cbComment};
        // The "all" toggles keep their listener in the tag so it can be detached while unchecking them
        CheckBox allBox = (CheckBox) dialog.findViewById(R.id.cbAll);
        // The all box and all switch are wired after the rows. The rows read these listeners from
        // the tags only when they are unchecked later, by which time the tags are set.
        allBox.setTag(new CheckAllListener(this, checkBoxIds, dialog));
        allBox.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) allBox.getTag());
        CompoundButton overwriteAllSwitch = (SwitchCompat) dialog.findViewById(R.id.swOverwriteAll);
        overwriteAllSwitch.setTag(new OverwriteAllListener(this, new int[]{R.id.swOverwritePicture, R.id.swOverwriteLyric, R.id.swOverwriteTitle, R.id.swOverwriteArtist, R.id.swOverwriteAlbum, R.id.swOverwriteYear, R.id.swOverwriteTrack, R.id.swOverwriteDisc, R.id.swOverwriteGenre, R.id.swOverwriteComment}, dialog));
        overwriteAllSwitch.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) overwriteAllSwitch.getTag());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Maps the bar position back to MB as progress * step + min, e.g. position 5 with
                // step 10 and minimum 1 gives 51.
                int value = progress * i + g;
                textView.setText(Util.formatBatchLimit(BatchBaseActivity.this.getApplicationContext(), value));
                jArr[0] = Util.getBatchLimitBytes(BatchBaseActivity.this.getApplicationContext(), value);
                jArr[1] = (long) value;
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // The thread count is the bar position plus the minimum, e.g. position 3 with
                // minimum 2 gives 5.
                int count = i_2 + progress;
                textView2.setText(String.valueOf(count));
                iArr[0] = count;
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                zArr[0] = checked;
            }
        });
    }

    /**
     * Builds the related-file-names dialog. The two radio groups report their checked buttons into
     * one-element arrays, and OK requires both. The pattern is the custom text when the custom
     * button is chosen, and otherwise the chosen preset's label. The run is started directly with
     * a BATCH_RELFILENAMES intent, and z adds a cancel listener that leaves selection mode.
     */
    public void showRenameDialog(final Class cls, final Class cls2, boolean z) {
        final EditText[] editTextArr = new EditText[1];
        final RadioButton[] radioButtonArr = new RadioButton[1];
        final RadioButton[] radioButtonArr2 = new RadioButton[1];
        final CheckBox[] checkBoxArr = new CheckBox[1];
        final long[] jArr = new long[2];
        AlertDialog.Builder bVar = new AlertDialog.Builder(this);
        bVar.setTitle(R.string.title_related_file_names);
        bVar.setView(R.layout.dialog_batch_rename);
        bVar.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                StringBuilder a = new StringBuilder("MyHandler rename ");
                a.append(radioButtonArr[0]);
                a.append(",");
                a.append(editTextArr[0]);
                a.append(",");
                a.append(jArr[0]);
                a.toString();
                // Both groups must have had a button checked at least once; until then only a
                // toast is shown.
                if (radioButtonArr[0] == null || radioButtonArr2[0] == null) {
                    Toast.makeText(BatchBaseActivity.this, R.string.msg_at_least_select_one_item, Toast.LENGTH_LONG).show();
                } else {
                    // obj, the edit box text, is what Util.setRenamePattern saves later, even when
                    // a preset supplies the effective pattern str.
                    String obj = editTextArr[0].getText().toString();
                    String str = obj;
                    if (radioButtonArr[0].getId() != R.id.rbPCustom) {
                        str = radioButtonArr[0].getText().toString();
                    }
                    BatchService.RenameMode renameMode = radioButtonArr2[0].getId() == R.id.rbOChangeTags ? BatchService.RenameMode.CHANGE_TAGS : BatchService.RenameMode.RENAME_FILES;
                    boolean isChecked = checkBoxArr[0].isChecked();
                    // A pattern rejected for the chosen mode returns here without dismissing the
                    // dialog or starting anything.
                    if (!BatchService.validateRenamePattern(BatchBaseActivity.this.getApplicationContext(), str, renameMode == BatchService.RenameMode.CHANGE_TAGS)) {
                        return;
                    }
                    dialogInterface.dismiss();
                    if (BaseBatchService.isAnyRunning()) {
                        Toast.makeText(BatchBaseActivity.this, "Run error", Toast.LENGTH_LONG).show();
                    } else {
                        BatchBaseActivity.this.exitSelectionMode();
                        Util.setRenamePattern(BatchBaseActivity.this.getApplicationContext(), obj);
                        Util.setDefaultBatchMb(BatchBaseActivity.this.getApplicationContext(), (int) jArr[1]);
                        BatchBaseActivity.this.taskFinished = false;
                        BatchBaseActivity batchBaseActivity = BatchBaseActivity.this;
                        StringBuilder a_2 = new StringBuilder("BatchService");
                        a_2.append(SystemClock.uptimeMillis());
                        batchBaseActivity.serviceName = a_2.toString();
                        BatchBaseActivity batchBaseActivity2 = BatchBaseActivity.this;
                        batchBaseActivity2.showProgressMessage(batchBaseActivity2.getString(R.string.title_progressdialog_batch_progress), "", new CancelProgressListener(BatchBaseActivity.this));
                        BatchBaseActivity batchBaseActivity3 = BatchBaseActivity.this;
                        String serviceName = batchBaseActivity3.serviceName;
                        Context applicationContext = batchBaseActivity3.getApplicationContext();
                        long fileSizeLimit = jArr[0];
                        // The run is marked in BaseBatchService before the intent is sent. The
                        // extras carry the service name, both classes, the pattern under pttern,
                        // the mode, the lrc/picture rename flag and the byte limit.
                        BaseBatchService.markRunning(serviceName);
                        Intent intent = new Intent(applicationContext, BatchService.class);
                        intent.setAction("com.pelreren.musictageditor.service.action.BATCH_RELFILENAMES");
                        intent.putExtra("service_name", serviceName);
                        intent.putExtra("activity_class", cls);
                        intent.putExtra("frag_class", cls2);
                        intent.putExtra("pttern", str);
                        intent.putExtra("rel_operator", renameMode);
                        intent.putExtra("rel_is_rename_lrc_and_picfile", isChecked);
                        intent.putExtra("file_size_limit", fileSizeLimit);
                        applicationContext.startService(intent);
                    }
                }
            }
        });
        bVar.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        if (z) {
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    BatchBaseActivity.this.exitSelectionMode();
                }
            };
            bVar.setOnCancelListener(cancelListener);
        }
        AlertDialog alertDialog = bVar.create();
        final Dialog dialog = alertDialog;
        Util.hookDialogHandler(alertDialog);
        alertDialog.show();
        // Views are read after show(). The custom box starts with the saved
        // batch_work_rename_custom_pattern value, or empty when none is saved.
        editTextArr[0] = (EditText) alertDialog.findViewById(R.id.etPCustom);
        editTextArr[0].setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("batch_work_rename_custom_pattern", ""));
        checkBoxArr[0] = (CheckBox) alertDialog.findViewById(R.id.cbOCRenameLrcAndPicFile);
        // First group: the six presets and the custom choice. The last checked button is kept in
        // radioButtonArr.
        new RadioGroupHelper(alertDialog, new RadioGroupHelper.SelectionListener() {
            @Override
            public void onButtonSelected(RadioGroupHelper radioGroupHelper, CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    radioButtonArr[0] = radioGroupHelper.getCheckedButton();
                }
            }
        }, R.id.rbP1, R.id.rbP2, R.id.rbP3, R.id.rbP4, R.id.rbP5, R.id.rbP6, R.id.rbPCustom);
        // Second group: rename files or change tags. tvPDNouse is enabled only for change tags.
        new RadioGroupHelper(alertDialog, new RadioGroupHelper.SelectionListener() {
            @Override
            public void onButtonSelected(RadioGroupHelper radioGroupHelper, CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    radioButtonArr2[0] = radioGroupHelper.getCheckedButton();
                    dialog.findViewById(R.id.tvPDNouse).setEnabled(radioButtonArr2[0].getId() == R.id.rbOChangeTags);
                }
                // Evaluated on every change in the group, including unchecking, so the lrc/picture
                // rename box is enabled only while rename files is the checked button.
                checkBoxArr[0].setEnabled(radioGroupHelper.getCheckedButton().getId() == R.id.rbORenameFiles && checked);
            }
        }, R.id.rbORenameFiles, R.id.rbOChangeTags);
        // Seeds jArr with the default limit and keeps it in step with the file-size bar.
        setupFileSizeSeekBar(alertDialog, jArr);
    }

    /**
     * Builds the correct-tags dialog, whose rows AutoMatchOptions binds to hashMap after show().
     * OK collects every CorrectOption whose key is true and refuses an empty list with a toast.
     * Otherwise it starts BatchService.startCorrect with the byte limit and the overwrite_lrc
     * value.
     */
    public void showCorrectTagsDialog(final Class cls, final Class cls2) {
        final Map<String, Boolean> hashMap = new HashMap<>();
        final long[] jArr = new long[2];
        AlertDialog.Builder bVar = new AlertDialog.Builder(this);
        bVar.setTitle(R.string.title_correct_tags);
        bVar.setView(R.layout.dialog_batch_correct);
        bVar.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ArrayList<BatchService.CorrectOption> arrayList = new ArrayList<>();
                for (BatchService.CorrectOption correctOption : BatchService.CorrectOption.values()) {
                    if (hashMap.get(correctOption.name())) {
                        arrayList.add(correctOption);
                    }
                }
                StringBuilder a = new StringBuilder("MyHandler correct map:");
                a.append(hashMap);
                a.append(",typeListSize:");
                a.append(arrayList.size());
                a.append(",filesizelimit:");
                a.append(jArr[0]);
                a.toString();
                if (arrayList.isEmpty()) {
                    Toast.makeText(BatchBaseActivity.this, R.string.msg_at_least_select_one_item, Toast.LENGTH_LONG).show();
                    return;
                }
                dialogInterface.dismiss();
                BatchService.CorrectOption[] correctOptionArr = new BatchService.CorrectOption[arrayList.size()];
                arrayList.toArray(correctOptionArr);
                if (BaseBatchService.isAnyRunning()) {
                    Toast.makeText(BatchBaseActivity.this, "Run error", Toast.LENGTH_LONG).show();
                    return;
                }
                BatchBaseActivity.this.exitSelectionMode();
                Util.setDefaultBatchMb(BatchBaseActivity.this.getApplicationContext(), (int) jArr[1]);
                BatchBaseActivity.this.taskFinished = false;
                BatchBaseActivity batchBaseActivity = BatchBaseActivity.this;
                StringBuilder a_2 = new StringBuilder("BatchService");
                a_2.append(SystemClock.uptimeMillis());
                batchBaseActivity.serviceName = a_2.toString();
                BatchBaseActivity batchBaseActivity2 = BatchBaseActivity.this;
                batchBaseActivity2.showProgressMessage(batchBaseActivity2.getString(R.string.title_progressdialog_batch_progress), "", new CancelProgressListener(BatchBaseActivity.this));
                BatchBaseActivity batchBaseActivity3 = BatchBaseActivity.this;
                BatchService.startCorrect(batchBaseActivity3.serviceName, batchBaseActivity3.getApplicationContext(), cls, cls2, correctOptionArr, jArr[0], hashMap.get("overwrite_lrc").booleanValue());
            }
        });
        bVar.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        Dialog dialog = bVar.create();
        Util.hookDialogHandler(dialog);
        dialog.show();
        // Must follow show(). The constructor finds its views in the dialog and seeds the keys
        // that the OK handler reads.
        new AutoMatchOptions(hashMap, dialog);
        setupFileSizeSeekBar(dialog, jArr);
    }

    /**
     * Starts a plain edit-tags run with no option dialog. It is refused with a toast while any
     * batch service is running. Otherwise selection mode ends and a new serviceName is set, then
     * the progress dialog appears before the service starts. The run's end message (21) then opens
     * the editor for the songs that were read.
     */
    public void startBatchTask(Class cls, Class cls2) {
        if (BaseBatchService.isAnyRunning()) {
            Toast.makeText(this, "Run error", Toast.LENGTH_LONG).show();
            return;
        }
        exitSelectionMode();
        this.taskFinished = false;
        StringBuilder a = new StringBuilder("BatchService");
        a.append(SystemClock.uptimeMillis());
        this.serviceName = a.toString();
        showProgressMessage(getString(R.string.title_progressdialog_batch_progress), "", new CancelProgressListener(this));
        BatchService.startEditTags(this.serviceName, getApplicationContext(), cls, cls2);
    }

    /**
     * Shared file-size bar setup. The bar counts steps of i MB above the minimum g, the label
     * shows the formatted limit, and jArr[0] holds it in bytes and jArr[1] in MB, seeded from the
     * saved default. Example: g 1, f 101, i 10 and default 31 give a maximum of 10 and position 3.
     * A default of 35 also shows position 3, while jArr keeps 35 until the bar moves.
     */
    public final void setupFileSizeSeekBar(Dialog dialog, final long[] jArr) {
        final TextView textView = (TextView) dialog.findViewById(R.id.tvFileSizeLimit);
        SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.sbFileSizeLimit);
        final int g = Util.getBatchMinMb(getApplicationContext());
        int f = Util.getBatchMaxMb(getApplicationContext());
        int e = Util.getDefaultBatchMb(getApplicationContext());
        final int i = getResources().getInteger(R.integer.batch_work_file_progressbar_unit);
        seekBar.setMax((f - g) / i);
        seekBar.setProgress((e - g) / i);
        textView.setText(Util.formatBatchLimit(getApplicationContext(), e));
        jArr[0] = Util.getBatchLimitBytes(getApplicationContext(), e);
        jArr[1] = (long) e;
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                int value = progress * i + g;
                textView.setText(Util.formatBatchLimit(BatchBaseActivity.this.getApplicationContext(), value));
                jArr[0] = Util.getBatchLimitBytes(BatchBaseActivity.this.getApplicationContext(), value);
                jArr[1] = (long) value;
            }
        });
    }

    /**
     * On API 21 and later, collects removable external volumes that are not bookmarked, have a
     * uuid, and lack a persisted writable grant for their tree root. If any are found, the user is
     * asked first: OK passes them to requestSdCardAccess, and Cancel reports false. With none
     * found, or on older API levels, the callback gets false at once.
     */
    public void checkStorageAccess(final PermissionResultCallback permissionResultCallback) {
        if (Build.VERSION.SDK_INT >= 21) {
            final List<StorageVolume> arrayList = new ArrayList<>();
            LinkedHashMap<String, StorageVolume> volumes = StorageVolume.getVolumes(this);
            synchronized (volumes) {
                for (StorageVolume storageVolume : volumes.values()) {
                    if (storageVolume.external && storageVolume.removable && !storageVolume.bookmarked && !TextUtils.isEmpty(storageVolume.uuid)) {
                        // Volumes without a persisted writable tree permission still need one
                        boolean z = true;
                        for (UriPermission permission : getContentResolver().getPersistedUriPermissions()) {
                            Uri uri2 = permission.getUri();
                            if (uri2 == null) {
                                continue;
                            }
                            uri2.toString();
                            uri2.getPath();
                            uri2.getAuthority();
                            uri2.getScheme();
                            // Only a content URI from the external-storage documents authority
                            // whose path is exactly /tree/<uuid>: and which allows writing counts
                            // as a grant. Example: a read-only grant, or one for
                            // /tree/<uuid>:Music, leaves the volume on the list.
                            if (uri2.getScheme().equals("content") && uri2.getAuthority().equals("com.android.externalstorage.documents") && uri2.getPath().equals("/tree/" + storageVolume.uuid + ":") && permission.isWritePermission()) {
                                z = false;
                                break;
                            }
                        }
                        if (z) {
                            arrayList.add(storageVolume);
                        }
                    }
                }
            }
            if (!arrayList.isEmpty()) {
                AlertDialog.Builder bVar = new AlertDialog.Builder(this);
                bVar.setTitle(R.string.title_batch_processing);
                bVar.setMessage(R.string.msg_suggest_give_all_usb_permission);
                bVar.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        BatchBaseActivity.requestSdCardAccess(BatchBaseActivity.this, arrayList, permissionResultCallback, false);
                    }
                });
                bVar.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        permissionResultCallback.onAccessResult(false);
                    }
                });
                bVar.show();
                return;
            }
        }
        permissionResultCallback.onAccessResult(false);
    }

    // Requests document tree access for the first volume of the list
    public static void requestSdCardAccess(BatchBaseActivity activity, List<StorageVolume> list, PermissionResultCallback permissionResultCallback, boolean z) {
        // The FileTask is stored in treeRequest so onActivityResult can finish it when the picker
        // returns under request 16. SdCardAccessCallback receives the whole list and the callback.
        // An empty list reports z directly.
        if (!list.isEmpty()) {
            StorageVolume storageVolume = list.get(0);
            String path = storageVolume.path;
            activity.treeRequest = new FileTask(activity, 16, null, path, FileTask.OperationType.OPEN_DOCUMENT_TREE, true, new SdCardAccessCallback(activity, z, list, permissionResultCallback));
        } else {
            permissionResultCallback.onAccessResult(z);
        }
    }

    /**
     * Visits only fragments that implement MusicActionListener, in the fragment manager's order.
     */
    public void notifyFragments(FragmentVisitor fragmentVisitor) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MusicActionListener) {
                fragmentVisitor.visit((MusicActionListener) fragment);
            }
        }
    }

    /**
     * Single-file rename prompt; a missing file only shows a toast. The edit box holds the full
     * file name, and the selection spans the length of Util.stripExtension(name), e.g. 4
     * characters for song.mp3 when that returns song. The keyboard is requested 300 ms after
     * focus. The three flags become RenameClickListener's updatePath, updateTitle and reloadInfo.
     */
    public void showRenameFileDialog(MusicInfo musicInfo, boolean z, boolean z_2, boolean z_3) {
        File file = new File(musicInfo.path);
        if (file.exists()) {
            FrameLayout frameLayout = new FrameLayout(this);
            frameLayout.setPadding(Util.dpToPx(this, 22.0f), 0, Util.dpToPx(this, 22.0f), 0);
            AppCompatEditText appCompatEditText = new AppCompatEditText(this);
            appCompatEditText.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
            appCompatEditText.setText(file.getName());
            appCompatEditText.setSelection(0, Util.stripExtension(file.getName()).length());
            frameLayout.addView(appCompatEditText);
            AlertDialog.Builder bVar = new AlertDialog.Builder(this);
            bVar.setTitle(R.string.renamefile);
            bVar.setView(frameLayout);
            RenameClickListener renameClickListener = new RenameClickListener(this, musicInfo, appCompatEditText, file, z, z_2, z_3);
            bVar.setPositiveButton(android.R.string.ok, renameClickListener);
            bVar.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            AlertDialog dialog = bVar.show();
            appCompatEditText.requestFocus();
            appCompatEditText.postDelayed(new ShowKeyboardRunnable(this, appCompatEditText), 300L);
            Util.hookDialogHandler(dialog);
        } else {
            Toast.makeText(this, R.string.msg_file_not_exist, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Binds one row of the auto-match dialog: checkbox i, optional spinner i_2 with value array
     * i_4, optional overwrite switch i_3 (0 means none), all box i_5 and all switch i_6. The
     * overwrite key str2 always follows the switch. The save side goes through the spinner's
     * MultiOptionSpinnerListener when there is a spinner, and otherwise through key str.
     */
    public final void bindOverwriteOption(final Map<String, Boolean> map, final String str, final String str2, final Dialog dialog, int i, int i_2, int i_3, int i_4, final int i_5, final int i_6) {
        CheckBox checkBox = (CheckBox) dialog.findViewById(i);
        Spinner spinner = i_2 != 0 ? (Spinner) dialog.findViewById(i_2) : null;
        SwitchCompat switchCompat = i_3 != 0 ? (SwitchCompat) dialog.findViewById(i_3) : null;
        // Starting state: the overwrite key is true only if a switch exists and is checked, and
        // the spinner's enabled state or the save key follows the box.
        map.put(str2, Boolean.valueOf(switchCompat != null && switchCompat.isChecked()));
        boolean isChecked = checkBox.isChecked();
        if (spinner != null) {
            spinner.setEnabled(isChecked);
        } else {
            map.put(str, Boolean.valueOf(isChecked));
        }
        if (switchCompat != null) {
            switchCompat.setEnabled(checkBox.isChecked());
        }
        // Built before the box listener so that listener can push the box's state into every
        // spinner key. Without a spinner it stays null and is never used.
        final MultiOptionSpinnerListener multiOptionSpinnerListener = spinner != null ? new MultiOptionSpinnerListener(i_4, checkBox.isChecked(), map) : null;
        final Spinner spinner2 = spinner;
        final SwitchCompat switchCompat2 = switchCompat;
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                if (spinner2 != null) {
                    multiOptionSpinnerListener.applyOptionValues(z);
                    spinner2.setEnabled(z);
                } else {
                    map.put(str, Boolean.valueOf(z));
                }
                if (switchCompat2 != null) {
                    switchCompat2.setEnabled(z);
                }
                // Only unchecking a row clears the all box. Checking a row leaves the all box as
                // it is, and the swap of listeners stops CheckAllListener from reacting to this
                // change.
                if (!z) {
                    // Uncheck the "all" box without triggering its listener
                    CheckBox allBox = (CheckBox) dialog.findViewById(i_5);
                    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = (CompoundButton.OnCheckedChangeListener) allBox.getTag();
                    allBox.setOnCheckedChangeListener(null);
                    allBox.setChecked(false);
                    allBox.setOnCheckedChangeListener(onCheckedChangeListener);
                }
            }
        });
        if (switchCompat != null) {
            switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                    map.put(str2, Boolean.valueOf(z));
                    // Likewise, only a switch turned off clears the all switch, and only when an
                    // all-switch id was given.
                    if (!z && i_6 != 0) {
                        SwitchCompat allSwitch = (SwitchCompat) dialog.findViewById(i_6);
                        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = (CompoundButton.OnCheckedChangeListener) allSwitch.getTag();
                        allSwitch.setOnCheckedChangeListener(null);
                        allSwitch.setChecked(false);
                        allSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
                    }
                }
            });
        }
        if (spinner != null) {
            // Attached after construction, which has already written the starting values.
            spinner.setOnItemSelectedListener(multiOptionSpinnerListener);
        }
    }
}
