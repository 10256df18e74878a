/*
 * Shows the donate dialog as the entire screen. Dismissing the dialog in any way also finishes the
 * activity, so it never lingers behind as an empty screen.
 */
package com.pelreren.musictageditor.activity;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.feedback.AlipayDonateListener;

import com.pelreren.musictageditor.R;

/**
 * The donate options: a dialog whose Alipay button hands over to Alipay; the screen closes with
 * the dialog.
 */
public class DonateActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.title_donate)
                .setView(R.layout.dialog_donate)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
        // The button only exists once show() has inflated the dialog's layout, so this lookup has
        // to follow show().
        dialog.findViewById(R.id.btnAlipay).setOnClickListener(new AlipayDonateListener(dialog, this));
    }
}
