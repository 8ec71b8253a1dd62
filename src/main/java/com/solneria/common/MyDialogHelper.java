/*
 * Creates and immediately shows an indeterminate, non-cancelable progress dialog. On API 21 and
 * above it uses a platform ProgressDialog; below that it uses a MaterialDialog. Both overloads
 * take the message from R.string.varjon. The returned Dialog is already visible, and the caller
 * must dismiss it.
 */
package com.solneria.common;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Build;

import com.afollestad.materialdialogs.MaterialDialog;

public class MyDialogHelper {
	public static Dialog createProgressDialog(Activity activity, String title,
			String body) {
		Dialog mDialog;
		// 1. for api 21 and above use old dialog
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// setCancelable(false) blocks the back button, so the dialog stays until code
			// dismisses it.
			ProgressDialog progressDialog = new ProgressDialog(activity);
			progressDialog.setTitle(title);
			progressDialog.setMessage(activity.getResources()
					.getString(R.string.varjon));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
			mDialog = progressDialog;
		} else { // 1. use material design, api smaller than 21
			// progress(true, 0) makes the MaterialDialog an indeterminate spinner, matching
			// setIndeterminate(true) on the other branch.
			mDialog = new MaterialDialog.Builder(activity).title(title)
					.content(activity.getResources().getString(R.string.varjon))
					.cancelable(false).progress(true, 0).show();
		}
		return mDialog;

	}

	/**
	 * Same as the String overload, but the title is a string resource id resolved by the dialog
	 * itself.
	 */
	public static Dialog createProgressDialog(Activity activity,
			int titleStringResource, int bodyStringResource) {
		Dialog mDialog;
		// 1. for api 21 and above use old dialog
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ProgressDialog progressDialog = new ProgressDialog(activity);
			progressDialog.setTitle(titleStringResource);
			progressDialog.setMessage(activity.getResources()
					.getString(R.string.varjon));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
			mDialog = progressDialog;
		} else { // 1. use material design, api smaller than 21
			mDialog = new MaterialDialog.Builder(activity)
					.title(titleStringResource)
					.content(activity.getResources().getString(R.string.varjon))
					.cancelable(false).progress(true, 0).show();
		}
		return mDialog;

	}
}
