/*
 * Dialog button listener that cancels its dialog whichever button is pressed, so the dialog's
 * cancel handling runs.
 */
package app.songdetail.callbacks;

import android.content.DialogInterface;

import com.pelreren.musictageditor.SongDetailActivity;

public class DialogCancelListener implements DialogInterface.OnClickListener {
	
	public DialogCancelListener(SongDetailActivity activity) {}
	
	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		dialogInterface.cancel();
	}
}
