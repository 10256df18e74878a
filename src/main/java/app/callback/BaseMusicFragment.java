/*
 * Base for the music list fragments, holding the host activity, a message handler, a progress
 * dialog created on demand and the MusicInfo list on show. autoMatch copies the selected items
 * into the shared MainApplication.musicInfos list and then posts a message to the handler,
 * carrying the activity and fragment classes. The batch travels in that shared list, while the
 * message carries only class data.
 */
package app.callback;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.Fragment;

import app.dialog.FullScreenProgressDialog;
import app.dialog.ProgressDialog;

import com.pelreren.musictageditor.MainApplication;
import com.pelreren.musictageditor.Object.MusicInfo;
import com.pelreren.musictageditor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class BaseMusicFragment extends Fragment implements MusicActionListener {
    public Activity activity;
    public Handler handler;
    public ProgressDialog dialog;
    public List<MusicInfo> musicList = new ArrayList();

    @Override
    public void onDestroy() {
        dismissDialog();
        // Dismisses the dialog before calling super, so no dialog stays open.
        super.onDestroy();
    }

    @Override
    public void autoMatch(int fabId, boolean needCancel) {
        Message msg;
        String message = "autoMatchMusicItems " + this;
        // Clearing and refilling happen under the shared list's lock, so code that synchronizes on
        // it never sees a half-built batch. Unselected items are left out.
        synchronized (MainApplication.musicInfos) {
            MainApplication.musicInfos.clear();
            for (MusicInfo musicInfo : this.musicList) {
                if (musicInfo.selected) {
                    MainApplication.musicInfos.add(musicInfo);
                }
            }
        }
        HashMap data = new HashMap();
        data.put("activity_class", getActivity().getClass());
        data.put("frag_class", getClass());
        // This key is added only when the caller asks for it; its value is the fragment class, as
        // with frag_class.
        if (needCancel) {
            data.put("need_cancel_with_exit_actionmode", getClass());
        }
        // Each of the four buttons maps to its own message code. Any other id builds no message,
        // so nothing is sent.
        switch (fabId) {
            case R.id.fabAutoMatch:
                msg = Message.obtain(this.handler, 514, data);
                break;
            case R.id.fabCorrect:
                msg = Message.obtain(this.handler, 515, data);
                break;
            case R.id.fabEditTags:
                msg = Message.obtain(this.handler, 517, data);
                break;
            case R.id.fabRelFilenames:
                msg = Message.obtain(this.handler, 516, data);
                break;
            default:
                msg = null;
                break;
        }
        if (msg != null) {
            msg.sendToTarget();
        }
    }

    public void dismissDialog() {
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }

    public void showDialog() {
        // The dialog is built on first show and then reused. It uses the activity saved in
        // onCreate, so showDialog relies on onCreate having run.
        if (this.dialog == null) {
            this.dialog = new FullScreenProgressDialog(this.activity);
        }
        this.dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = getActivity();

    }
}
