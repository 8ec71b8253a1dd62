/*
 * Fetches the app XML from the server, decides whether it is newer than the copy stored in the
 * app's files directory, and if so downloads its background image behind a progress dialog, then
 * alerts the user when the reader reports changes. download() starts an asynchronous GET whose
 * callbacks route into onBackgroundPartSuccess or onBackgroundPartFailed and then clear the
 * reader's appXmlDownloadStarted flag. The accepted new content, the previous content and the
 * header date are kept in fields that the image task and both dismissal paths read. After a
 * successful image download, the dialog closes on whichever of the 5-second timer and the image
 * task ends second: delayIsPassed and imageIsDownloaded tell each side whether the other has
 * already finished.
 */
package com.solneria.common.appxml;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solneria.common.Configuration;
import com.solneria.common.FileOperations;
import com.solneria.common.MainActivityBase;
import com.solneria.common.MyDialogHelper;
import com.solneria.common.R;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.StringReader;
import java.util.Date;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class AppXmlAsyncDownload {

    /**
     * URL of the latest request, rebuilt on every download() call.
     */
    String actUrl = null;
    /**
     * Set true by the image task after a full copy, or here when the content names no background
     * image; both dismissal paths read it.
     */
    public boolean imageIsDownloaded;
    public boolean imageDownloadError;

    private boolean dismissed;
    protected boolean hasChanges;
    private Dialog pd;
    private String prevContent;
    private String actContent;
    private Date headerDate;
    private File file;
    /**
     * Set when the 5-second timer fires before the image is ready, so the image task's callback
     * knows it may close the dialog.
     */
    private boolean delayIsPassed;
    MainActivityBase callerActivity;
    private AppXmlReader reader;

    public AppXmlAsyncDownload(MainActivityBase callerActivity, AppXmlReader reader) {
        this.callerActivity = callerActivity;
        this.reader = reader;
        this.file = new File(callerActivity.getFilesDir() + "/" + reader.fileName);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * the delayed dismissal is posted there.
     */
    Handler handler = new Handler();

    public void download() {
        Random random = new Random();
        // A value in 0..9999 appended to the query, so repeated requests carry a differing URL.
        int rand = random.nextInt(10000);

        actUrl = "https://www.backend.example/export/ap.php?exportweb=" + Configuration.getKEY() + "&random=" + rand + "&phoneos=ANDROID";
        // Stays true while a request is in flight; the success and failure callbacks both reset it
        // after their processing.
        reader.appXmlDownloadStarted = true;
        imageIsDownloaded = false;
        dismissed = false;
        delayIsPassed = false;
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(actUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                AppXmlAsyncDownload.this.onPreExecute();
            }

            @Override
            public void onRetry(int retryNo) {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Decodes the body with the platform default charset.
                String htmlString = new String(responseBody);
                // Defaults to the current time, which is kept if reading the modification date
                // from the headers throws.
                Date headerDate = new Date();
                try {
                    headerDate = Configuration.getDatamodif(headers);
                } catch (Exception e) {
                }

                AppXmlAsyncDownload.this.onBackgroundPartSuccess(htmlString, headerDate, statusCode);
                AppXmlAsyncDownload.this.onPostExecute();
                reader.appXmlDownloadStarted = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failure passes an empty body; only its status code matters downstream.
                AppXmlAsyncDownload.this.onBackgroundPartFailed("", statusCode);
                AppXmlAsyncDownload.this.onPostExecute();
                reader.appXmlDownloadStarted = false;
            }
        });


    }

    /**
     * A 304 or an empty body only records the refresh time. Otherwise the "version" attribute of
     * the first app element is read from the stored file and from the new body, with a missing or
     * unparsable value counting as 0. The update goes ahead when neither side has a version, or
     * when the new version is greater: prev 3, new 4 proceeds; 4 and 4 is skipped; 3 and 0 is
     * skipped; 0 and 0 falls through to the content comparison.
     */
    public void onBackgroundPartSuccess(String htmlString, Date headerDate, int statusCode) {
        if (statusCode == 304 || htmlString.equals("")) {
            reader.refreshTime = System.currentTimeMillis();
        } else {
            // Shadows the field; the field is only assigned once the new content is accepted.
            String prevContent;
            int prevVersion = 0;
            int actVersion = 0;
            prevContent = FileOperations.readFromFile(reader.fileName, callerActivity);
            try {
                XMLParser parser = new XMLParser();
                // If the stored file is missing or unparsable the exception is swallowed and
                // prevVersion stays 0.
                Document doc = parser.getDomElement(parser.getXmlFromGetFilesDir(callerActivity, reader.fileName)); // getting DOM element
                Element e = (Element) doc.getElementsByTagName("app").item(0);
                prevVersion = Integer.parseInt(e.getAttribute("version"));
            } catch (Exception ex) {
            }

            try {
                XMLParser parser = new XMLParser();
                Document doc = parser.getDomElement(htmlString); // getting DOM element
                Element e = (Element) doc.getElementsByTagName("app").item(0);
                actVersion = Integer.parseInt(e.getAttribute("version"));
            } catch (Exception ex) {
            }
            System.out.println("prevVersion: " + prevVersion + " " + actVersion);

            boolean isVersionkey =
                    (prevVersion != 0 || actVersion != 0);

            if (!isVersionkey || (isVersionkey && (actVersion > prevVersion))) {
                // Content identical after trimming is ignored even when no versions are present.
                if (!prevContent.trim().equals(htmlString.trim())) {
                    boolean parseError = true;
                    // A second, strict parse: SimpleErrorHandler rethrows errors, so any parse
                    // error leaves parseError true and the new content is dropped.
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    dbf.setValidating(false);
                    dbf.setNamespaceAware(true);

                    try {
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        db.setErrorHandler(new SimpleErrorHandler());
                        db.parse(new InputSource(new StringReader(htmlString)));
                        parseError = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (!parseError) {
                        this.prevContent = prevContent;
                        this.actContent = htmlString;
                        this.headerDate = headerDate;

                        // While another async task runs, the content is recorded but no dialog or
                        // image download starts.
                        if (!callerActivity.isRunningAsyncTask()) {
                            addProgressDialog();

                            downloadImage();
                            removeProgressDialogAfter5Sec();
                        }
                    }
                }
            }
        }
        // Every success path records the refresh time, accepted or not.
        reader.refreshTime = System.currentTimeMillis();

    }

    /**
     * Only a 304 counts as a completed check; other failures leave refreshTime unchanged.
     */
    public void onBackgroundPartFailed(String htmlString, int statusCode) {
        if (statusCode == 304) {
            reader.refreshTime = System.currentTimeMillis();
        }
    }

    public void onPreExecute() {

    }

    /**
     * The background name is taken from the accepted content. With none, the image is treated as
     * downloaded so the timer alone closes the dialog. Otherwise the name is split on "_" and the
     * parts are passed to the task both as constructor arguments and as execute parameters; the
     * task uses parameter 0 as id and 1 as dim, so "12_800" gives id "12" and dim "800".
     */
    public void downloadImage() {
        final String imageName = reader.readingBackgroundName(actContent);
        if (imageName == null) {
            imageIsDownloaded = true;
        } else {
            // image name is "<id>_<dim>"
            final String[] imageNameParts = imageName.split("_");

            new AppXmlBgDownloadAsyncTask(callerActivity, AppXmlAsyncDownload.this, imageNameParts, actContent, headerDate).execute(imageNameParts);
        }
    }

    public void addProgressDialog() {
        try {
            if (pd == null) {
                // Dialogs must be created on the UI thread; pd is assigned only once this runnable
                // runs.
                callerActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pd = MyDialogHelper.createProgressDialog(
                                callerActivity,
                                R.string.refreshapplication,
                                R.string.varjon);
                    }
                });
            }
        } catch (Exception e) {

        }
    }

    /**
     * After 5000 ms on the handler's thread, hops to the UI thread. If the image is already done
     * it closes the dialog and alerts when reader.hasChanges says the content changed; otherwise
     * it only marks the delay as passed.
     */
    public void removeProgressDialogAfter5Sec() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callerActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!dismissed && (
                                imageIsDownloaded
                        )) {
                            if (pd != null) {
                                pd.dismiss();
                                pd = null;
                            }
                            hasChanges = reader.hasChanges(prevContent, actContent, headerDate);
                            if (hasChanges) {
                                addSuccessfulRefreshAlert();
                            }
                        } else {
                            if (!dismissed) {
                                delayIsPassed = true;
                            }
                        }
                    }
                });
            }
        }, 5000);
    }

    /**
     * Called by the image task on success and on each failure. It acts only if the timer has
     * already fired, and it shows the change alert only when the image actually downloaded.
     */
    public void removeProgressDialogAfterImageDownload() {
        callerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!dismissed && delayIsPassed) {
                    if (pd != null) {
                        pd.dismiss();
                        pd = null;
                    }
                    if (imageIsDownloaded) {
                        hasChanges = reader.hasChanges(prevContent, actContent, headerDate);
                        if (hasChanges) {
                            addSuccessfulRefreshAlert();
                        }
                    }
                }
            }
        });
    }

    public void stopImageDownload() {
    }

    /**
     * Built and shown on the UI thread; the OK button just cancels the alert.
     */
    public void addSuccessfulRefreshAlert() {

        callerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(callerActivity);

                builder.setMessage(R.string.successrefresh);
                builder.setCancelable(true);
                builder.setPositiveButton(
                        R.string.alertok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }


    public void onPostExecute() {
    }
}
