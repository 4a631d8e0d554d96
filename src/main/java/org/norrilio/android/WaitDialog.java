package org.norrilio.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Progress dialog with a one-call factory for the common options.
 */
public class WaitDialog extends ProgressDialog {
    /**
     * Create a wait dialog box with default settings.
     *
     * @param pcontext   The context of the activity owning the dialog.
     */
    public WaitDialog(Context pcontext) {
        super(pcontext);
    }

    /**
     * Show a progress dialog with the full set of options.
     *
     * @param pcontext   The context of the activity owning the dialog.
     * @param ptitle     The title of the dialog box.
     * @param pmessage   The message to display.
     * @param pindeterm  TRUE for an indeterminate dialog.
     * @param pcancel    TRUE if the dialog is cancellable, FALSE if not.
     * @param poncancel  If non-NULL, a listener called if the user cancels the dialog.
     * @return The newly created and displaying dialog.
     */
    public static WaitDialog showProgress(Context pcontext, CharSequence ptitle, CharSequence pmessage,
                                          boolean pindeterm, boolean pcancel, DialogInterface.OnCancelListener poncancel) {
        // Setup the dialog box and start it running.
        WaitDialog progressdialog = new WaitDialog(pcontext);
        progressdialog.setTitle(ptitle);
        progressdialog.setMessage(pmessage);
        progressdialog.setIndeterminate(pindeterm);
        progressdialog.setCancelable(pcancel);
        progressdialog.setOnCancelListener(poncancel);
        progressdialog.show();

        return progressdialog;
    }

}
