/*
 * Feeds a navigation list whose first row is a header image and whose other rows are page titles
 * with tinted icons. Adapter positions are shifted by one against the page list, so position n
 * shows mItems[n-1]. The header loads its image from the files directory. When the image is
 * missing, it copies it from assets or starts an ImageDownloadMenuAsyncTask, which calls
 * notifyDataSetChanged on this adapter when done. Page rows take their colors from Configuration
 * and render icons through setDrawableFromSVG.
 */
package com.solneria.common.menu;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caverock.androidsvg.SVG;
import com.solneria.common.Configuration;
import com.solneria.common.FileOperations;
import com.solneria.common.MainActivityBase;
import com.solneria.common.R;

import java.io.File;
import java.util.List;

public class MenuAdapter extends BaseAdapter {

    MainActivityBase mActivity;

    private static final int TYPE_ROW_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    private static final int TYPE_HEADER = 2;
    private static final int TYPE_MAX_ITEM = 3;

    private Context mContext;
    private List<Page> mItems;
    private MenuListener mListener;

    /**
     * Adapter position of the highlighted row, counting the header, so the first page is 1. A
     * value of -1 highlights nothing.
     */
    private int mActivePosition = -1;

    public MenuAdapter(Context context, List<Page> items, MainActivityBase activity) {
        mContext = context;
        mItems = items;
        mActivity = activity;
    }

    public void setItems(List<Page> items) {
        mItems = items;
    }

    public List<Page> getItems() {return mItems; }

    public void addItem(Page page) { mItems.add(page); }

    public void removeItem(int pos) { mItems.remove(pos); }

    public void setListener(MenuListener listener) {
        mListener = listener;
    }

    public void setActivePosition(int activePosition) { mActivePosition = activePosition; }

    public int getActivePosition() {return mActivePosition; }

    @Override
    public int getCount() {
        // The extra row is the header, so three pages give a count of 4.
        return mItems.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Separate view types let the list recycle header rows and page rows apart from each
        // other.
        return TYPE_MAX_ITEM;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) return TYPE_HEADER;

        return getItem(position - 1) instanceof Page ? TYPE_ROW_ITEM : TYPE_SEPARATOR;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        if (position == 0) return false; // so that the header can't be clicked

        return getItem(position - 1) instanceof Page;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            // The header ignores convertView and inflates a fresh view each time it is drawn.
            ImageView row = (ImageView) LayoutInflater.from(mContext).inflate(R.layout.menu_row_header, parent, false);
            String headerImage = Configuration.getHeaderImage();
            Bitmap bmp = null;

            File f = new File(mActivity.getFilesDir() + "/" + headerImage);
            String filename = mActivity.getFilesDir() + "/" + headerImage;

            if (!f.exists()) {

				if (FileOperations.copyFromAsset("web/" + headerImage, f, mActivity)) {
                    System.out.println("SUCCESS image copy");
                } else if (headerImage != null && !ImageDownloadMenuAsyncTask.isRunningAsyncTask) {

					// Splits a name such as 123_200.png into 123, 200 and png. The first two
					// become the id and dim of the download, whose saved file 123_200.<ext> is the
					// name looked up here.
					String[] id = headerImage.split("[_.]");
					String[] imgId = new String[2];
					imgId[0] = id[0];
					imgId[1] = id[1];
					int intId = 0;
					try{
						intId = Integer.parseInt(id[0]);
					}
					catch (Exception e){}
					// A non-numeric or non-positive id leaves intId at 0, so no download starts
					// and the header stays empty.
					if (intId > 0) {
						ImageDownloadMenuAsyncTask asyncTask = new ImageDownloadMenuAsyncTask(mActivity, this, imgId);
						// From Honeycomb on, execute runs tasks one after another on a shared
						// serial executor. The thread pool lets this download run alongside other
						// tasks.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) asyncTask.execute(imgId);
						else asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgId);
					}

                }
            }

            if (headerImage != null) {
                if (!headerImage.equals(""))
                    bmp = BitmapFactory.decodeFile(filename);
            }
            row.setImageBitmap(bmp);

            if (bmp == null) {
                // With no bitmap the header collapses to zero height, so an absent or
                // still-downloading image leaves no gap.
                row.getLayoutParams().height = 0;
                row.setPadding(0,0,0,0);
            }
            else {

                float logoHeight;
                float newwidth = 260;

                // Scales to a width of 260, adds 20 for the bottom padding and applies the
                // density. A 520x200 bitmap gives 100 + 20 = 120, which is 240 px at density 2,
                // with 40 px of padding.
                float widthscale = newwidth / bmp.getWidth();
                logoHeight = bmp.getHeight() * widthscale;
                float density = Resources.getSystem().getDisplayMetrics().density;

                logoHeight += 20;
                row.getLayoutParams().height = Math.round(logoHeight * density);
                row.setPadding(0,0,0, (int)Math.round(20 * density));
            }

            return row;
        }

        final Object item = getItem(position - 1);

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.menu_row_item, parent, false);

            // The background starts fully transparent when the row is first inflated. getView sets
            // it again for each state.
            convertView.setBackgroundColor(0x00000000);
        }

        // The row layout's root must be a TextView, because the recycled view is cast directly.
        final TextView txtView = (TextView) convertView;

        Page p = (Page) item;
        txtView.setText(p.getMenuTitle());
        Drawable icon = null;

        float density = mActivity.getResources().getDisplayMetrics().density;

        if (mActivePosition == position) {

            // The appearance is applied before the color, because a style can carry its own text
            // color. setTextColor then overrides it.
            txtView.setTextAppearance(mActivity, R.style.MenuTitleMain);
            txtView.setTextColor(Configuration.getMenuTextColorSelected());
            // A zero configured icon color means the icon takes the text color instead.
            if (Configuration.getMenuIconColorSelected() != 0) {
                icon = setDrawableFromSVG(mActivity, 2, density, p.getMenuIconSelResIdSVG(mActivity), Configuration.getMenuIconColorSelected(), p.getMenuIconSelResId(mActivity));
            }
            else {
                icon = setDrawableFromSVG(mActivity, 2, density, p.getMenuIconSelResIdSVG(mActivity), Configuration.getMenuTextColorSelected(), p.getMenuIconSelResId(mActivity));
            }
            txtView.setBackgroundColor(Configuration.setAlpha(Configuration.getMenuIconColorSelected(), .3f));

        } else {

            txtView.setTextAppearance(mActivity, R.style.MenuTitle);
            txtView.setTextColor(Configuration.getMenuTextColor());
            if (Configuration.getMenuIconColor() != 0) {
                icon = setDrawableFromSVG(mActivity, 2, density, p.getMenuIconResIdSVG(mActivity), Configuration.getMenuIconColor(), p.getMenuIconResId(mActivity));
            }
            else {
                icon = setDrawableFromSVG(mActivity, 2, density, p.getMenuIconResIdSVG(mActivity), Configuration.getMenuTextColor(), p.getMenuIconResId(mActivity));
            }
            txtView.setBackgroundColor(0x00000000);
        }

        txtView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

        if (position == mActivePosition) {
            // setListener must be called before an active row is drawn, since the listener is used
            // without a null check.
            mListener.onActiveViewChanged(convertView);
        }

        return convertView;
    }


    /**
     * Passing a width of 0 keeps the document's own size before scaling.
     */
    public static Drawable setDrawableFromSVG(MainActivityBase mActivity, float oldScale, float newScale, int resourceId, int iconColor, int rasterResourceId) {

        return setDrawableFromSVG(mActivity, oldScale, newScale, resourceId, iconColor, rasterResourceId, 0);
    }

    public static Drawable setDrawableFromSVG(MainActivityBase mActivity, float oldScale, float newScale, int resourceId, int iconColor, int rasterResourceId, int width) {
        Drawable icon = null;

        try {
            SVG svg = SVG.getFromResource(mActivity.getResources(), resourceId);
            if (width != 0) {

                // A nonzero width forces a square document. The view box is first set to the
                // original document size, so the drawing scales to the new one.
                svg.setDocumentViewBox(0f, 0f, svg.getDocumentWidth(), svg.getDocumentHeight());

                svg.setDocumentWidth(width);
                svg.setDocumentHeight(width);
            }
            // Divides by oldScale and multiplies by newScale. A 48-unit document with oldScale 2
            // and a density of 3 becomes 72 pixels wide.
            svg.setDocumentWidth(svg.getDocumentWidth() / oldScale * newScale);
            svg.setDocumentHeight(svg.getDocumentHeight() / oldScale * newScale);

            if (svg.getDocumentWidth() != -1) {
                Bitmap  bmp = Bitmap.createBitmap((int) Math.ceil(svg.getDocumentWidth()), (int) Math.ceil(svg.getDocumentHeight()), Bitmap.Config.ARGB_8888);

                Canvas bmpcanvas = new Canvas(bmp);
                // Alpha 0 keeps the bitmap transparent wherever the SVG draws nothing.
                bmpcanvas.drawARGB(0, 255, 255, 255);

                svg.renderToCanvas(bmpcanvas);

                if (iconColor != 0)
                    bmp = FileOperations.setIconColor(iconColor, bmp);

                icon = new BitmapDrawable(mActivity.getResources(), bmp);
            }
        } catch (Exception e) {
            // Any failure in loading or rendering, such as a resource id of 0, falls back to the
            // raster drawable tinted by FileOperations. If that also fails the result is null and
            // the row shows no icon.
            System.out.println("SVG RESOURCE NOT FOUND");
            try {
                icon = FileOperations.setIconColor(iconColor, rasterResourceId, mActivity);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        return icon;
    }

    /**
     * getView calls this with the active row's view each time that row is drawn.
     */
    public interface MenuListener {
        public void onActiveViewChanged(View v);
    }

}
