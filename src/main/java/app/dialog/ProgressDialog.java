/*
 * Implements a progress dialog on top of AlertDialog whose widgets exist only after onCreate
 * inflates them. Until then, setMessage, setIndeterminate and the public progress fields only
 * store values. onCreate picks a layout by style (0: bar with message view, 1: bar with count and
 * percent, any other value: the layout in layoutResId), applies the stored values, and then runs
 * AlertDialog's own onCreate. In style 1 a Handler redraws the count and percent text, and
 * sendProgressUpdate keeps at most one redraw queued. The showProgress factories build, configure
 * and show a dialog in one call.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelreren.musictageditor.R;

import java.text.NumberFormat;

public class ProgressDialog extends AlertDialog {
    public ProgressBar progressBar;
    public TextView messageView;
    public TextView progressNumberView;
    public TextView progressPercentView;
    public Handler progressHandler;
    /**
     * Picks the layout in onCreate: 0 and 1 have built-in layouts, and any other value uses
     * layoutResId; both constructors set 0.
     */
    public int style;
    public int layoutResId;
    /**
     * Format for the style 1 count, filled with progress and then max; null shows an empty count.
     */
    public String progressNumberFormat;
    /**
     * Formatter for the style 1 percent label; null shows an empty percent.
     */
    public NumberFormat percentFormat;
    public boolean indeterminate;
    public boolean cancelable;
    public boolean started;
    public Drawable progressDrawable;
    public Drawable indeterminateDrawable;
    /**
     * Message set before onCreate, applied there through setMessage.
     */
    public CharSequence pendingMessage;
    /**
     * These values are pushed into the bar in onCreate only when positive; zero or negative ones
     * are skipped.
     */
    public int maxProgress;
    public int progressIncrement;
    public int progress;
    public int secondaryProgressIncrement;
    public int secondaryProgress;

    public ProgressDialog(Context context) {
        super(context, 0);
        style = 0;
        progressNumberFormat = "%1d/%2d";
        // Uses the default locale's percent format with no fraction digits, so 0.256 shows as 26%
        // in an English locale.
        percentFormat = NumberFormat.getPercentInstance();
        percentFormat.setMaximumFractionDigits(0);
    }

    /**
     * Same defaults as the one-argument constructor, but with the given theme.
     */
    public ProgressDialog(Context context, int theme) {
        super(context, theme);
        style = 0;
        progressNumberFormat = "%1d/%2d";
        percentFormat = NumberFormat.getPercentInstance();
        percentFormat.setMaximumFractionDigits(0);
    }

    /**
     * Shorthand for a determinate, non-cancelable dialog with no cancel listener.
     */
    public static ProgressDialog showProgress(Context context, CharSequence title, CharSequence message) {
        return showProgress(context, title, message, false, false, null);
    }

    /**
     * Same as the full factory, without a cancel button.
     */
    public static ProgressDialog showProgress(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener listener) {
        return showProgress(context, title, message, indeterminate, cancelable, false, listener);
    }

    /**
     * show runs onCreate, so every setting made here is stored first and applied when the view is
     * built.
     */
    public static ProgressDialog showProgress(final Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, boolean showCancelButton, final DialogInterface.OnCancelListener cancelListener) {
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // A new dialog has no progressBar yet, so the flag is stored and later applied by
        // setIndeterminate in onCreate.
        if (dialog.progressBar != null)
            dialog.progressBar.setIndeterminate(indeterminate);
        else
            dialog.indeterminate = indeterminate;
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        // The button uses the positive slot but reports a cancel to cancelListener, if there is
        // one, rather than a positive action.
        if (showCancelButton)
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialogInterface, int i) {
                    if (cancelListener != null)
                        cancelListener.onCancel(dialogInterface);
                }
            });
        dialog.show();
        dialog.cancelable = showCancelButton;
        return dialog;
    }

    /**
     * Before onCreate the message is only buffered. Afterwards style 1 uses AlertDialog's message,
     * style 0 uses the layout's message view, and any other style drops it.
     */
    public void setMessage(CharSequence message) {
        if (progressBar != null) {
            if (style == 1) {
                super.setMessage(message);
            } else if (style == 0)
                messageView.setText(message);
        } else {
            pendingMessage = message;
        }
    }

    public void setIndeterminate(boolean indeterminate) {
        if (progressBar != null)
            progressBar.setIndeterminate(indeterminate);
        else
            this.indeterminate = indeterminate;
    }

    /**
     * Order matters: the view must be inflated and passed to setView before super.onCreate
     * installs the dialog content, and stored values can only be applied once progressBar exists.
     */
    public void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view;
        if (style == 1) {
            // Created on the thread running onCreate, so redraws run there; each message, whatever
            // its what value, refreshes both labels from the bar's current state.
            progressHandler = new Handler() {
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    int progress = progressBar.getProgress();
                    int max = progressBar.getMax();
                    if (progressNumberFormat != null) {
                        String format = progressNumberFormat;
                        // With the default format, progress 30 and max 120 give "30/120".
                        progressNumberView.setText(String.format(format, new Object[]{Integer.valueOf(progress), Integer.valueOf(max)}));
                    } else {
                        progressNumberView.setText("");
                    }
                    if (percentFormat != null) {
                        // Example: 30 of 120 gives 0.25, shown as 25%, and StyleSpan(1) makes it
                        // bold.
                        double percent = (double) progress / (double) max;
                        SpannableString tmp = new SpannableString(percentFormat.format(percent));
                        tmp.setSpan(new StyleSpan(1), 0, tmp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        progressPercentView.setText(tmp);
                    } else {
                        progressPercentView.setText("");
                    }
                }
            };
            // This layout has no message view, which is why style 1 messages go through
            // AlertDialog.
            view = inflater.inflate(R.layout.dialog_progress_alert, null);
            progressBar =  view.findViewById(R.id.progress);
            progressNumberView = view.findViewById(R.id.progress_number);
            progressPercentView =  view.findViewById(R.id.progress_percent);
        } else if (style == 0) {
            view = inflater.inflate(R.layout.dialog_progress, null);
            progressBar =  view.findViewById(R.id.progress);
            messageView =  view.findViewById(R.id.message);
        } else {
            // A custom layout needs a view with id progress; if it has none, progressBar stays
            // null.
            view = inflater.inflate(layoutResId, null);
            progressBar =  view.findViewById(R.id.progress);
        }
        setView(view);
        // Each stored value goes into the bar and queues a redraw; the increments are applied
        // after the absolute values they add to.
        if (maxProgress > 0) {
            if (progressBar != null) {
                progressBar.setMax(maxProgress);
                sendProgressUpdate();
            } else {
                maxProgress = maxProgress;
            }
        }
        if (this.progress > 0) {
            if (progressBar != null) {
                progressBar.setProgress(progress);
                sendProgressUpdate();
            } else {
                progress = progress;
            }
        }
        if (secondaryProgress > 0) {
            if (progressBar != null) {
                progressBar.setSecondaryProgress(secondaryProgress);
                sendProgressUpdate();
            } else {
                secondaryProgress = secondaryProgress;
            }
        }
        if (progressIncrement > 0) {
            if (progressBar != null) {
                progressBar.incrementProgressBy(progressIncrement);
                sendProgressUpdate();
            } else {
                progressIncrement += progressIncrement;
            }
        }
        if (secondaryProgressIncrement > 0) {
            if (progressBar != null) {
                progressBar.incrementSecondaryProgressBy(secondaryProgressIncrement);
                sendProgressUpdate();
            } else {
                secondaryProgressIncrement += secondaryProgressIncrement;
            }
        }
        if (progressDrawable != null) {
            if (progressBar != null)
                progressBar.setProgressDrawable(progressDrawable);
            else
                progressDrawable = progressDrawable;
        }
        if (indeterminateDrawable != null) {
            if (progressBar != null)
                progressBar.setIndeterminateDrawable(indeterminateDrawable);
            else
                indeterminateDrawable = indeterminateDrawable;
        }
        // If progressBar is still null here, setMessage only buffers the message again.
        if (pendingMessage != null) {
            setMessage(pendingMessage);
        }
        setIndeterminate(indeterminate);
        // Queues a first redraw, so the style 1 labels show even when no value was stored.
        sendProgressUpdate();
        super.onCreate(savedInstanceState);
    }

    /**
     * Only style 1 creates a handler, and the hasMessages check turns a burst of calls into one
     * queued redraw.
     */
    public final void sendProgressUpdate() {
        if (style == 1 && progressHandler != null && !progressHandler.hasMessages(0))
            progressHandler.sendEmptyMessage(0);
    }

    public void onStart() {
        super.onStart();
        // Tracks visibility.
        started = true;
    }

    /**
     * Cleared after the base onStop, so started is true only between onStart and onStop.
     */
    public void onStop() {
        super.onStop();
        started = false;
    }
}
