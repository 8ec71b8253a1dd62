/*
 * Downloads one menu image in the background into the app's files directory, then asks its caller
 * on the UI thread to redraw. The constructor raises the static isRunningAsyncTask flag and
 * onPostExecute lowers it; callers test the flag before starting another download. downloadImage
 * skips the request when the file already exists, names the saved file from the reply's
 * Content-Type, and writes only inside the files directory. It then refreshes either a MenuAdapter
 * or the drawer header, depending on the caller object.
 */
package com.solneria.common.menu;

import android.os.AsyncTask;

import com.solneria.common.FileOperations;
import com.solneria.common.MainActivityBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

public class ImageDownloadMenuAsyncTask extends AsyncTask<String, Void, String>{

	/**
	 * Static, so every task shares it. It is set during construction, so a check made right after
	 * a task is created already sees it.
	 */
	public static boolean isRunningAsyncTask;
	private boolean exceptionOccured;
	MainActivityBase callerActivity;
	Object callerObject;
	
	String id;
	String dim;
	
	public ImageDownloadMenuAsyncTask(MainActivityBase activity, Object callerObject, String[] imgId){
		
		this.callerActivity = activity;
		this.callerObject = callerObject;
		
		this.id = imgId[0];
		this.dim = imgId[1];
		
		isRunningAsyncTask = true;
	}


	@Override
	protected String doInBackground(String... params) {
		// Both callers pass the same two-element array {imageId, dim} here and to the constructor.
		// The result is unused, so null is returned.
		downloadImage(params[0], params[1]);
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		isRunningAsyncTask = false;
	}
	
	
	
	public void downloadImage(String imageId, String dim){

        System.out.println("imageId " + imageId + " " + dim);

        // The local file is named imageId_dim.ext, for example 123_200.png, with ext taken from
        // FileOperations.getFormat. An existing file means no request is made.
        String ext = FileOperations.getFormat(imageId + "_" + dim, callerActivity);

        File f = new File(callerActivity.getFilesDir() + "/" + imageId + "_" + dim + "." + ext);
        if (f.exists()) return;

        try {
            Random ra = new Random();

            URL url;
            // An empty dim leaves the dim parameter out of the query. A random number from 0 to
            // 99999 is appended, so successive requests use different URLs.
            if (dim.equals(""))
                url = new URL("http://www.menu-images.example/export/webimg.php?id=" + imageId + "&random=" + ra.nextInt(100000));
            else
                url = new URL("http://www.menu-images.example/export/webimg.php?id=" + imageId + "&dim=" + dim + "&random=" + ra.nextInt(100000));

            URLConnection urlConnection = url.openConnection();

            InputStream is = urlConnection.getInputStream();

            try {
                String type = urlConnection.getHeaderField("Content-Type");
                if (type.contains("image/")) {
                    // The extension comes from the MIME subtype: image/jpeg gives jpeg, which is
                    // mapped to jpg, so the file becomes 123_200.jpg. A reply that is not an image
                    // writes nothing.
                    ext = type.substring(type.indexOf('/') + 1);
                    if (ext.equals("jpeg")) ext = "jpg";
                    File outFile = new File(callerActivity.getFilesDir() + "/" + imageId + "_" + dim + "." + ext);
                    // Canonical paths resolve .. segments and links, so an id that would place the
                    // file outside the files directory is not written.
                    if (isInsideFilesDir(outFile)) {
                        FileOutputStream outStream = new FileOutputStream(outFile);
                        try {
                            byte[] buffer = new byte[1024];
                            int len1 = 0;
                            while ((len1 = is.read(buffer, 0, buffer.length)) >= 0) {
                                outStream.write(buffer, 0, len1);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // A partial file would pass the existence check and never be fetched
                            // again.
                            outFile.delete();
                        } finally {
                            outStream.close();
                        }
                    }
                }
            } catch (Exception ex) {
                // The failure is recorded but not rethrown, so the stream is still closed and the
                // caller is still told to redraw.
                exceptionOccured = true;
            } finally {
                is.close();
            }


            // This runs even when nothing was saved, since a redraw only rereads whatever file
            // exists.
            callerActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (callerObject instanceof MenuAdapter) {
                        ((MenuAdapter) callerObject).notifyDataSetChanged();
                    }

                    if (callerObject instanceof MainActivityBase) {
                        NavigationDrawerImage.setNavigationDrawerImage(callerActivity);
                    }
                }
            });


        }
        catch (Exception e) {
            e.printStackTrace();
            exceptionOccured = true;
        }
    }

    private boolean isInsideFilesDir(File file) throws IOException {
        // The trailing separator stops a sibling directory, whose name merely starts with the same
        // path, from passing the prefix test.
        String base = callerActivity.getFilesDir().getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }
}
