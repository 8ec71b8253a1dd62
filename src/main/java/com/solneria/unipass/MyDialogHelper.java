/*
 * Builds progress dialogs that cannot be cancelled and show no fixed progress: a platform
 * ProgressDialog from Lollipop on and a MaterialDialog below it. Both overloads return a dialog
 * that is already showing, which the caller must dismiss. The resource-id overload also shows the
 * window unfocusable, copies the activity's system UI visibility onto it and then makes it
 * focusable again.
 */
package com.solneria.unipass;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Build;
import android.view.WindowManager;

import com.afollestad.materialdialogs.MaterialDialog;

public class MyDialogHelper {


    /**
     * Takes plain strings and shows the dialog straight away; unlike the resource-id overload, it
     * does not copy the activity's system UI flags.
     */
    public static Dialog createProgressDialog(Activity activity, String title, String description) {

        Dialog dialog = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(title);
            progressDialog.setMessage(description);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            dialog = progressDialog;

            dialog.show();
        }
        else {
            dialog = new MaterialDialog.Builder(activity)
                    .title(title)
                    .content(description)
                    .cancelable(false)
                    .progress(true, 0).show();
        }

        return dialog;
    }

    public static Dialog createProgressDialog(Activity activity, int title, int description) {

        Dialog dialog = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(title);
            progressDialog.setMessage(activity.getString(description));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            dialog = progressDialog;
        }
        else {
            // Uses build rather than show, so the window flags below are set before the dialog
            // appears.
            dialog = new MaterialDialog.Builder(activity)
                    .title(title)
                    .content(description)
                    .cancelable(false)
                    .progress(true, 0).build();
        }

        // Show the dialog unfocusable so it keeps the activity's system UI visibility
        dialog.getWindow().setFlags( WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        dialog.show();
        // Copies the activity's current system UI flags, such as a hidden navigation bar, onto the
        // dialog's decor view.
        dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());

        // Focus is restored after the flags are copied, so the dialog can still receive input.
        dialog.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE );

        return dialog;
    }

}
