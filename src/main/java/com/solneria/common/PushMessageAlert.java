/*
 * Shows an in-app dialog for a push message. The title comes from a "push<page>title" string, and
 * the body is the message text. Pressing OK closes the dialog and asks the caller activity to open
 * that page.
 */
package com.solneria.common;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class PushMessageAlert {
	public void addNewPushMessageAlert(final  MainActivityBase callerActivity, final String pageIdString,
			String pushMessage) {
		// For example, page "news" builds the name "pushnewstitle", which maps to
		// R.string.pushnewstitle.
		String titleString = getResourceForString(callerActivity, "push" + pageIdString + "title");
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(callerActivity);
		alertDialog.setTitle(titleString);
		alertDialog.setMessage(pushMessage);
		alertDialog.setCancelable(true);
		alertDialog.setPositiveButton(R.string.alertok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						// The dialog is cancelled before openPage, so the page opens with no alert
						// left on screen.
						dialog.cancel();

						callerActivity.openPage(pageIdString);

					}
				});

		alertDialog.create().show();
	}


	public String getResourceForString(MainActivityBase callerActivity, String pushName) {
		int id = getResourceIdForString(pushName);
		if (id == 0)
			return callerActivity.getString(R.string.app_name);
		else
			return callerActivity.getString(id);

	}
	
	/**
	 * Matches the four known names exactly. Any other name, including a different letter case,
	 * gets the chat title.
	 */
	public static int getResourceIdForString(String resourceName){
		if (resourceName.equals("pushchattitle"))
			return R.string.pushchattitle;
		else if (resourceName.equals("pushnewstitle"))
			return R.string.pushnewstitle;
		else if (resourceName.equals("pushwebshoptitle"))
			return R.string.pushwebshoptitle;
		else if (resourceName.equals("pushquestiontitle"))
			return R.string.pushquestiontitle;
		else
			// no specific resource id for this page, use the chat title
			return R.string.pushchattitle;
	}
}
