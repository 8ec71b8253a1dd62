/*
 * Downloads one background image on a background thread, saves it in the app's files directory as
 * "<id>_<dim>.<ext>", and afterwards writes the new XML to the reader's file with the header date.
 * Results reach AppXmlAsyncDownload through its imageIsDownloaded and imageDownloadError flags and
 * its removeProgressDialogAfterImageDownload callback. onPostExecute writes the XML whatever the
 * image outcome.
 */
package com.solneria.common.appxml;

import android.os.AsyncTask;

import com.solneria.common.FileOperations;
import com.solneria.common.MainActivityBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Random;

public class AppXmlBgDownloadAsyncTask extends AsyncTask<String, Void, String> {
    MainActivityBase callerActivity;
    AppXmlAsyncDownload callerTask;
    String dim;
    String id;

    String htmlString;
    private Date headerDate;

    AppXmlBgDownloadAsyncTask(MainActivityBase callerActivity,
                              AppXmlAsyncDownload task,
                              String[] imageNameParts,
                              String htmlString,
                              Date headerDate) {
        this.callerActivity = callerActivity;
        this.callerTask = task;
        this.id = imageNameParts[0];
        this.dim = imageNameParts[1];
        this.htmlString = htmlString;
        this.headerDate = headerDate;
    }

    @Override
    protected String doInBackground(String... param) {
        // Parameter 0 is the image id and parameter 1 its dimension.
        downloadImage(param[0], param[1]);
        return null;
    }
    @Override
    protected void onPostExecute(String result) {
        // Runs on the UI thread after the download attempt, so the stored XML stays the old one
        // until then.
        FileOperations.writeToFile(htmlString, callerActivity.xmlReader.fileName, headerDate, callerActivity);
    }

    public void downloadImage(String id, String dim) {

        try {
            // An empty dim omits the dim parameter; the random value lies in 0..99999.
            URL url = (dim.equals("")) ? new URL ("https://www.backend.example/export/webimg.php?id=" + id + "&random=" + new Random().nextInt(100000))
                    :
            new URL("https://www.backend.example/export/webimg.php?id=" + id + "&dim=" + dim + "&random=" + new Random().nextInt(100000));
                URLConnection connection = url.openConnection();
                InputStream in = connection.getInputStream();

                try {
                    String contentType = connection.getHeaderField("Content-Type");

                    // A non-image response sets the error flag and writes no file.
                    if (!contentType.contains("image/")) {
                        callerTask.imageDownloadError = true;
                    } else {
                        // The extension is the MIME subtype: "image/png" gives "png", and
                        // "image/jpeg" is shortened to "jpg".
                        String ext = contentType.substring(contentType.indexOf('/') + 1);
                        if (ext.equals("jpeg")) {
                            ext = "jpg";
                        }

                        File target = new File(callerActivity.getFilesDir(),
                                id + "_" + dim + "." + ext);
                        // Rejects names whose canonical path leads outside the files directory,
                        // such as an id containing "../".
                        if (!isInFilesDir(target)) {
                            callerTask.imageDownloadError = true;
                        } else {
                            OutputStream out = new FileOutputStream(target);
                            try {
                                byte[] buffer = new byte[1024];
                                int read;
                                // Copies in 1 KB chunks until read returns -1.
                                while ((read = in.read(buffer, 0, buffer.length)) >= 0) {
                                    out.write(buffer, 0, read);
                                }
                            } catch (Exception e) {
                                // A broken read leaves no partial image behind and is not counted
                                // as downloaded.
                                target.delete();
                                throw e;
                            } finally {
                                out.close();
                            }
                            // Set only after the whole stream has been copied.
                            callerTask.imageIsDownloaded = true;
                            callerTask.removeProgressDialogAfterImageDownload();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while reading or writing still notifies the caller.
                    callerTask.removeProgressDialogAfterImageDownload();
                } finally {
                    in.close();
                }

        } catch (Exception error) {
            error.printStackTrace();
            callerTask.removeProgressDialogAfterImageDownload();
        }

    }

    private boolean isInFilesDir(File target) throws IOException {
        // The trailing separator keeps a sibling directory whose name merely starts with the same
        // text from matching the prefix.
        String base = callerActivity.getFilesDir().getCanonicalPath() + File.separator;
        return target.getCanonicalPath().startsWith(base);
    }


}
