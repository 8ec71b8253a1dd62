/*
 * Loads a background image, either a bundled drawable or a file in app storage as chosen by
 * Configuration, scales it to cover the activity's content area, and hands it to an ImageViewPlus
 * on the UI thread. A shared instance is created lazily through getInstance. setBackground picks
 * the source and delegates to setMyBackground, which sizes the image through resizedSize. The last
 * content size and the current bitmap stay in fields, so calls with an unchanged size are skipped
 * and the old bitmap is recycled before the new one is made.
 */
package com.solneria.common.background;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;

import com.solneria.common.Configuration;
import com.solneria.common.FileOperations;
import com.solneria.common.MainActivityBase;

public class BackgroundImageView {

    /**
     * Set on the first getInstance call; later calls return it and ignore their callerActivity
     * argument.
     */
    public static BackgroundImageView instance = null;
    public ImageViewPlus backgroundImageView;
    public Bitmap backgroundImageViewBitmap;

    private MainActivityBase callerActivity;
    /**
     * True only when the configured cut height is "top"; it enables the negative top padding
     * applied after each load.
     */
    private boolean cutHeight;
    public int prevWidth;
    public int prevHeight;
    private String bgName;
    private int newImageHeight;

    public static BackgroundImageView getInstance(MainActivityBase callerActivity){
        if(instance == null){
            instance = new BackgroundImageView(callerActivity);
        }
        return instance;
    }

    public BackgroundImageView(MainActivityBase callerActivity){
        this.callerActivity = callerActivity;
        String cutHeight = Configuration.getCutHeight();
        if(cutHeight.equals("top")){
            this.cutHeight = true;
        }
        backgroundImageView = new ImageViewPlus(callerActivity);
        backgroundImageView.setScaleType(ImageViewPlus.PlusScaleType.TOP_CROP);
    }

    public boolean setBackground(boolean calledByConfigChange, ViewGroup backgroundContainer){
        bgName = Configuration.getBackgroundImage();
        // Any name other than "bg" is read as a stored file. If no drawable named bg exists, res
        // is 0, and setMyBackground then takes its file branch.
        if(!bgName.equals("bg")){
            return setMyBackground(0, bgName, calledByConfigChange, backgroundContainer);
        }
        else{
            int res = callerActivity.getResources().getIdentifier("bg", "drawable",
                    callerActivity.getPackageName());
            return setMyBackground(res, null, calledByConfigChange, backgroundContainer);
        }
    }

    public boolean setMyBackground(int drawableId, String bgName, boolean calledByConfigChange, ViewGroup backgroundContainer){
        int cW = callerActivity.getContent().getWidth();
        int cH = callerActivity.getContent().getHeight();
        // A false result means nothing was applied: either the content is not laid out yet, or the
        // size is unchanged and this is not a configuration change.
        if(cW == 0 || cH == 0)
            return false;
        if(prevWidth == cW && prevHeight == cH && !calledByConfigChange)
            return false;

        float scale = callerActivity.getResources().getDisplayMetrics().density;
        // 40 dp converted to pixels, for example 80 px at density 2, is taken off the image height
        // before sizing.
        int barsDistanceY = (int) (40 * scale);
        prevWidth = cW;
        prevHeight = cH;

        Bitmap loadedBitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inTempStorage = new byte[16 * 1024];
        if(drawableId != 0) {
            loadedBitmap = BitmapFactory.decodeResource(callerActivity.getResources(), drawableId, options);
        }
        else{
            // The file name comes from the field this.bgName, while the format lookup uses the
            // parameter bgName.
            loadedBitmap = BitmapFactory.decodeFile(callerActivity.getFilesDir() + "/" + this.bgName + "." +
                    FileOperations.getFormat(bgName, callerActivity), options);
        }
        if(loadedBitmap == null) {
            return false;
        }

        int[] resizedDimensions = resizedSize(cW, cH, loadedBitmap.getWidth(),
                loadedBitmap.getHeight() - barsDistanceY);
        final Bitmap newImageBitmap;
        if(backgroundImageViewBitmap != null){
            backgroundImageViewBitmap.recycle();
            backgroundImageViewBitmap = null;
        }
        newImageBitmap = Bitmap.createScaledBitmap(loadedBitmap, resizedDimensions[0],
                resizedDimensions[1], true);
        if(loadedBitmap != null)
            loadedBitmap.recycle();

        // Kept in a field so the UI-thread runnable can compare it with the parent's height.
        this.newImageHeight = newImageBitmap.getHeight();
        callerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                backgroundImageViewBitmap = newImageBitmap;
                backgroundImageView.setImageBitmap(newImageBitmap);
                if(cutHeight){
                    // When the image is taller than its parent, the top padding becomes negative.
                    // For example, a parent of 1000 and an image of 1200 give padding -200.
                    if (((ViewGroup) backgroundImageView.getParent()).getHeight() - newImageHeight < 0) {
                        backgroundImageView.setPadding(0, ((ViewGroup) backgroundImageView.getParent()).getHeight() -
                                newImageHeight, 0, 0);
                    }
                }
            }
        });
        return true;
    }

    /**
     * The image is first fitted to the width. If the height that results falls short of cH, it is
     * fitted to the height instead, so both sides cover the container. For example, a container of
     * 1000x2000 and an image of 1000x1500 give 1000x1500, which is too short, so the result
     * becomes 1333x2000.
     */
    public int[] resizedSize(int cW, int cH, int iW, int iH) {
        int[] dNew = resizeToWidthSize(cW, cH, iW, iH);
        if(dNew[1] < cH){
            dNew = resizeToHeightSize(cW, cH, iW, iH);
        }
        return dNew;
    }

    public int[] resizeToWidthSize(int cW, int cH, int iW, int iH) {
        //get the scale factor between the screen and the image
        float xscale = ((float)iW / (float)cW);
        // cW is nonzero because setMyBackground returns early on zero. The cast truncates the
        // computed height.
        int[] dNew = { cW, (int)((float)iH / xscale) };

        return dNew;
    }

    public int[] resizeToHeightSize(int cW, int cH, int iW, int iH) {
        //get the scale factor between the screen and the image
        float yscale = ((float)iH / (float)cH);
        int[] dNew = { (int)((float)iW / yscale), cH };

        return dNew;
    }
}
