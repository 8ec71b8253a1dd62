/*
 * Loads the configured header image for the navigation drawer and places it in the drawer's first
 * header view. getHeaderImage copies a missing file from assets, or starts an
 * ImageDownloadMenuAsyncTask with the activity as caller. That task calls setNavigationDrawerImage
 * again when it finishes, so the header appears once the download is done.
 */
package com.solneria.common.menu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import com.solneria.common.Configuration;
import com.solneria.common.FileOperations;
import com.solneria.common.MainActivityBase;
import com.solneria.common.R;

import java.io.File;

public class NavigationDrawerImage {


    public static Bitmap getHeaderImage(MainActivityBase mActivity) {

        String headerImage = Configuration.getHeaderImage();
        if (headerImage == null) return null;

        Bitmap bmp = null;

        File f = new File(mActivity.getFilesDir() + "/" + headerImage);
        String filename = mActivity.getFilesDir() + "/" + headerImage;

        if (!f.exists()) {

            if (FileOperations.copyFromAsset("web/" + headerImage, f, mActivity)) {
                System.out.println("SUCCESS image copy");
            } else if (!ImageDownloadMenuAsyncTask.isRunningAsyncTask) {
                // A name like 123_200.png yields the id 123 and dim 200, and the download saves
                // 123_200.<ext>. A non-numeric first part starts nothing.
                String[] id = headerImage.split("[_.]");
                String[] imgId = {id[0], id[1]};
                int intId = 0;

                try {
                    intId = Integer.parseInt(id[0]);
                } catch (Exception e) {
                }

                if (intId > 0) {
                    ImageDownloadMenuAsyncTask asyncTask = new ImageDownloadMenuAsyncTask(mActivity, mActivity, imgId);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) asyncTask.execute(imgId);
                    else asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgId);
                }
            }
        }

        if (headerImage != null) {
            // decodeFile gives null while the file is still missing, so callers get null until the
            // copy or download has produced it.
            if (!headerImage.equals(""))
                bmp = BitmapFactory.decodeFile(filename);
        }

        return bmp;
    }

    public static void setNavigationDrawerImage(MainActivityBase mActivity) {

        Bitmap bmp = getHeaderImage(mActivity);

        // A null bitmap leaves any existing header as it is.
        if (bmp != null) {
            BitmapDrawable bitmapDrawable = new BitmapDrawable(mActivity.getResources(), bmp);
            // Reuses the first header view when one exists and inflates one otherwise. The header
            // layout's root must be an ImageView.
            ImageView header = mActivity.navigationView.getHeaderCount() > 0 ? (ImageView) mActivity.navigationView.getHeaderView(0)
                    : (ImageView) mActivity.navigationView.inflateHeaderView(R.layout.menu_row_header);
            header.setImageDrawable(bitmapDrawable);
        }
    }
}
