/*
 * Positive button of the error report dialog. It packs the log folder into one zip in the external
 * cache, then opens a share chooser addressed to an e-mail recipient. Any failure while zipping
 * ends in a toast, and nothing is shared.
 */
package app.batch.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import app.feedback.ZipPacker;

import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.Util.Util;
import com.pelreren.musictageditor.activity.SettingsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipOutputStream;

/**
 * Zips this version's logs (crash logs of CrashReporter and the native ones) and hands the zip to
 * an e-mail app.
 */
public class ErrorReportSendListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;

    public ErrorReportSendListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The folder is the parent of this version's Java log file, so every log kept beside that
        // file goes into the zip.
        File logDir = new File(Util.getLogFilePath(activity, Util.getVersionCode(activity), "java")).getParentFile();
        File zip = new File(activity.getExternalCacheDir(), "error_report.zip");
        ZipPacker packer = new ZipPacker(logDir.getPath(), zip.getPath());
        boolean packed;
        // Closing the ZipOutputStream writes the zip's central directory, so the stream must be
        // closed before the file is shared. Try-with-resources closes it even when adding throws.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            packed = packer.addToZip(out, logDir, logDir.getName());
        } catch (IOException e) {
            packed = false;
        }
        if (!packed) {
            Toast.makeText(activity, R.string.msg_cannot_read_file, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/zip");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.perf_summary_email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.perf_title_error_report));
        // The read grant flag added below lets the app picked in the chooser open this content
        // uri.
        intent.putExtra(Intent.EXTRA_STREAM, Util.fileUri(activity, zip, false));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.label_zip_and_send)));
    }
}
