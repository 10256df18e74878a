/*
 * Lets the user set a size cap in KB for pictures in file tags, using a seek bar whose scale has
 * stages. Each stage starts at its minSteps value and moves by its unitSteps value per step, so
 * small sizes get fine steps and large sizes coarse ones. kbToProgress and progressToKb convert
 * between KB and bar position. Each opening makes a fresh one-element KB holder that
 * PictureSizeSeekListener writes and PictureSizeConfirmListener saves, so cancelling drops any
 * change.
 */
package com.pelreren.musictageditor.activity;

import android.content.DialogInterface;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;

import androidx.appcompat.app.AlertDialog;

import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.Util.Util;

import java.util.ArrayList;

public class PictureSizeClickListener implements Preference.OnPreferenceClickListener
{
	public final SettingsActivity.SettingsFragment fragment;
	/** KB per progress step, one entry per stage */
	public final int[] unitSteps;
	/** Starting KB of each stage */
	public final int[] minSteps;
	
	/**
	 * Builds one step count per stage boundary: the next stage's minSteps divided by the current
	 * stage's unit, minus one. It then walks the stages. A progress beyond a stage's count adds
	 * the whole stage and moves on; otherwise the rest is multiplied by that stage's unit. For
	 * example, with unitSteps {10, 100} and minSteps {10, 200} the first count is 19. Progress 5
	 * gives 5*10 + 10 = 60 KB, and progress 25 gives 19*10 + 6*100 + 10 = 800 KB.
	 */
	public static int progressToKb(PictureSizeClickListener pictureSizeClickListener, int i) {
        ArrayList<Integer> arrayList = new ArrayList<Integer>();
        for (int i2 = 1; i2 < pictureSizeClickListener.minSteps.length; i2++) {
            arrayList.add(Integer.valueOf(((pictureSizeClickListener.minSteps[i2]/pictureSizeClickListener.unitSteps[i2-1])-1)));
        }
        // The MAX_VALUE entry makes the last stage unbounded, so the walk always ends on the
        // break.
        arrayList.add(Integer.valueOf(Integer.MAX_VALUE));
        int kb = 0;
        for (int i3 = 0; i3 < arrayList.size(); i3++) {
            if (i < ((Integer) arrayList.get(i3)).intValue()) {
            		kb += i*pictureSizeClickListener.unitSteps[i3];
            		break;
            }
            kb += ((Integer) arrayList.get(i3)).intValue()*pictureSizeClickListener.unitSteps[i3];
            i -= ((Integer) arrayList.get(i3)).intValue();
        }
        return kb+pictureSizeClickListener.minSteps[0];
    }
	
	public PictureSizeClickListener(SettingsActivity.SettingsFragment fragment) {
		this.fragment = fragment;
		// Two stages are read, and both arrays must have the same length because both conversions
		// index them by stage.
		this.unitSteps = new int[] { this.fragment.getResources().getInteger(R.integer.picture_in_file_tags_size_limit_progressbar_unit),
                this.fragment.getResources().getInteger(R.integer.picture_in_file_tags_size_limit_progressbar_unit1) };
		this.minSteps = new int[] { this.fragment.getResources().getInteger(R.integer.picture_in_file_tags_size_limit_min_kb),
                this.fragment.getResources().getInteger(R.integer.picture_in_file_tags_size_limit_min1_kb) };
	}
	
	/**
	 * Compares the KB value with each next stage start. Below it, the method adds (kb minus this
	 * stage's start) divided by the unit; otherwise it adds the whole stage, (next start minus
	 * start) divided by the unit. Integer division drops values that fall between steps. With the
	 * example numbers above, 60 KB gives 5 and 800 KB gives 19 + 6 = 25.
	 */
	public final int kbToProgress(int i) {
		ArrayList<Integer> arrayList = new ArrayList<Integer>();
		for (int i2 = 1; i2 < this.minSteps.length; i2++) {
			arrayList.add(Integer.valueOf(this.minSteps[i2]));
		}
		arrayList.add(Integer.valueOf(Integer.MAX_VALUE));
		int progress = 0;
		for (int i3 = 0; i3 < arrayList.size(); i3++) {
			if (i < ((Integer) arrayList.get(i3)).intValue()) {
				progress += (i-this.minSteps[i3])/this.unitSteps[i3];
				break;
			}
			progress += (((Integer) arrayList.get(i3)).intValue()-this.minSteps[i3])/this.unitSteps[i3];
		}
		return progress;
	}

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        // A new holder per opening, filled from the stored limit, so a cancelled change is not
        // kept.
        final int[] kbHolder = new int[]{Util.getPictureSizeLimitKb(this.fragment.getActivity())};
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(R.string.perf_picture_in_file_tags_size_limit);
        builder.setView(R.layout.dialog_picture_in_file_tags_size_limit);
        builder.setPositiveButton(android.R.string.ok, new PictureSizeConfirmListener(this, preference, kbHolder));
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.show();
        SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.sbCount);
        TextView textView = (TextView) dialog.findViewById(R.id.tvCount);
        // The bar maximum is the progress of the largest allowed KB value.
        seekBar.setMax(kbToProgress(this.fragment.getResources().getInteger(R.integer.picture_in_file_tags_size_limit_max_kb)));
        seekBar.setProgress(kbToProgress(kbHolder[0]));
        int length = kbHolder[0];
        seekBar.getProgress();
        seekBar.getMax();
        textView.setText(Util.formatPictureLimit(this.fragment.getActivity(), kbHolder[0]));
        // Attached after setProgress, so the holder keeps the exact stored KB, even when it lies
        // between steps, until the user moves the bar.
        seekBar.setOnSeekBarChangeListener(new PictureSizeSeekListener(this, textView, kbHolder));
        return true;
    }
}
