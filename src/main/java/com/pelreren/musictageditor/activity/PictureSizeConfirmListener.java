/*
 * On OK, saves the holder's KB under the preference key, rewrites the summary with the formatted
 * size and copies the value into Constant.pictureSizeLimitKb.
 */
package com.pelreren.musictageditor.activity;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.preference.Preference;

import com.pelreren.musictageditor.Util.Constant;
import com.pelreren.musictageditor.Util.Util;

public class PictureSizeConfirmListener implements DialogInterface.OnClickListener {
	public final PictureSizeClickListener clickListener;
	public final Preference preference;
    public final int[] kbHolder;

	public PictureSizeConfirmListener(PictureSizeClickListener pictureSizeClickListener, Preference preference, int[] kbHolder) {
		this.clickListener = pictureSizeClickListener;
		this.preference = preference;
		this.kbHolder = kbHolder;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        SharedPreferences.Editor editor = this.preference.getSharedPreferences().edit();
        // This is the exact stored KB when the bar was not moved; otherwise it is the step value
        // from progressToKb.
        editor.putInt(this.preference.getKey(), this.kbHolder[0]);
        // commit writes synchronously, before the summary and the constant change.
        editor.commit();
        int imageSize = this.kbHolder[0];
        this.preference.setSummary((CharSequence) Util.formatPictureLimit(this.clickListener.fragment.getActivity(), this.kbHolder[0]));
        Constant.pictureSizeLimitKb = this.kbHolder[0];
    }
}
