/*
 * Dialog confirm handler that shifts every lyric time tag by the amount typed in the first field.
 * It parses the editor's lyric text, keeps the header tags, re-keys each line's time by the offset
 * and writes the rebuilt text back. A null result shows a failure toast instead.
 */
package app.songdetail.callbacks;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import app.feedback.Lyric;

import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.SongDetailActivity;

import java.util.Map;
import java.util.TreeMap;

public class LyricTimetagAdjustListener implements DialogInterface.OnClickListener {

	public final EditText[] editTexts;
	public final SongDetailActivity activity;
	
	public LyricTimetagAdjustListener(SongDetailActivity activity, EditText[] editTextArr) {
		this.activity = activity;
		this.editTexts = editTextArr;
	}
	
	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        int parseTextAsInt = ((SongDetailActivity.TimeTagStepListener) null).parseTextAsInt(editTexts[0]);
        String trim = activity.lyricEdit.getText().toString();
        // Empty editor text skips the rebuild and is written back as is.
        if (!TextUtils.isEmpty(trim)) {
            Lyric lyric = new Lyric(trim, false);
            StringBuilder stringBuilder = new StringBuilder();
            lyric.writeTags(stringBuilder);
            // Shifted times go into a new sorted map instead of being re-keyed in place. Two lines
            // that land on the same time keep only the one put last.
            TreeMap treeMap = new TreeMap();
            for (Map.Entry entry : lyric.lines.entrySet()) {
                // The offset is added in the keys' own units and clamped at 0; for example, a line
                // at 1200 shifted by -1500 ends up at 0.
                long longValue = ((Long) entry.getKey()).longValue() + ((long) parseTextAsInt);
                if (longValue < 0) {
                    longValue = 0;
                }
                treeMap.put(Long.valueOf(longValue), entry.getValue());
            }
            lyric.lines.clear();
            lyric.lines.putAll(treeMap);
            lyric.appendLines(stringBuilder, false, false);
            String adjusted = stringBuilder.toString().trim();
            if (adjusted != null) {
                // an empty result keeps the original text
                if (!adjusted.isEmpty()) {
                    trim = adjusted;
                }
            } else {
                trim = null;
            }
        }
        if (trim != null) {
            activity.lyricEdit.setText(trim);
        } else {
            Toast.makeText(activity.getApplicationContext(), R.string.msg_adjust_lyric_timetag_fail, Toast.LENGTH_LONG).show();
        }
    }
}
