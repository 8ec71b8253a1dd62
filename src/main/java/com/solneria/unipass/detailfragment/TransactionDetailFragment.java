/*
 * Shows one purchase on a detail screen: a parallax list whose header holds the merchant image,
 * the signed amount and the merchant, venue, date, time, type and identifier texts, with the rows
 * below supplied by TransactionDetailedAdapter. The purchase and the calling activity sit in
 * static fields set by newInstance, so every instance shows the purchase passed most recently.
 * ParallaxScollListView reports the scroll distance through setAlphas, which fades the header
 * gradient and texts and moves their layout. The header image comes from a per-merchant file in
 * the app's files directory. When that file is absent, the image is fetched over HTTP, shown, and
 * written to the file. The activity's imagesUnderDownload map and numberOfImages counter track
 * fetches in flight, so a second screen for the same merchant does not start the same download.
 */
package com.solneria.unipass.detailfragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseAndBitmapRequestListener;
import com.solneria.unipass.MainActivity;
import com.solneria.unipass.R;
import com.solneria.unipass.purchase.Purchase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Date;

import okhttp3.Response;

public class TransactionDetailFragment extends Fragment implements ParallaxScrollInterface {

    private ParallaxScollListView mListView;
    private View header;
    private View headerDarkView;
    public TransactionDetailedAdapter adapter;
    public ImageView mImageView;
    private LinearLayout sumDetailsParent;
    public ViewGroup viewDet;
    private Button dailyPricesButton;
    public Toolbar toolbar;

    private LinearLayout transactionDateLayout;
    private TextView sumTextView;

    private Button selectDatesBtn, selectRoomBtn;
    private RelativeLayout detailTextsLayout;
    private LinearLayout detailGradientLayout;

    private int resolution;

    private LinearLayout bottomLayout;

    private Button addToCartBtn;

    Handler handler ;
    Runnable runnable;

    private TranslateAnimation animMoveUp;
    private TranslateAnimation animMoveDown;

    public int actImageNum;
    public int actImageNumSet;
    public Bitmap imageBitmap;
    public File imageFile;

    /**
     * Static, so it is shared by all instances; newInstance sets it, and onViewCreated and every
     * image callback read it, so it must be set before the view is created.
     */
    public static Purchase purchaseData;
    public boolean isViewAppeared = false;
    private LinearLayout transactionCalendarDateLayout;
    private LinearLayout transactionIdentifierLayout;
    private TextView transactionMerchant;
    private TextView transactionTerminal;
    private TextView transactionIdentifier;
    private LinearLayout transactionMerchantPreLayout;
    private LinearLayout transactionTerminalLayout;
    private TextView transactionTime;
    private TextView transactionSec;

    /**
     * Static and shared like purchaseData; onCreateView falls back to MainActivity.instance when
     * it is still null.
     */
    public static MainActivity callerActivity;

    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Passed to the adapter in onViewCreated; this class never assigns it, so it stays null unless
     * a caller sets it before the view is created.
     */
    public Integer gridViewPosition;
    public String transitionName;
    private TextView transactionMonthText;
    private TextView transactionDayText;
    private TextView transactionDate;

    private TextView typeText;

    public Date checkInDate=null, checkOutDate=null;
    public Date checkInDateTmp=null, checkOutDateTmp=null;
    private boolean isFirst=true;

    public TransactionDetailFragment(){

    }
    /**
     * Both arguments go into the static fields, not into the fragment's arguments bundle, so a
     * later call replaces the purchase and activity seen by every instance.
     */
    public static TransactionDetailFragment newInstance(MainActivity _callerActivity, Purchase _purchaseData) {

        TransactionDetailFragment detailFragment = new TransactionDetailFragment();

        callerActivity = _callerActivity;
        purchaseData = _purchaseData;
        return detailFragment;
    }

    /**
     * These are base values that setOffsets adds the scroll distance to; initialGradientHeight is
     * loaded from a dimension resource in onViewCreated.
     */
    private float initialTitlesY = 0;
    private float initialGradientViewY = 0;
    private float initialGradientHeight = 0;
    private int bottomLayoutHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The root inflated in onCreateView from activity_parallax_unipass; the amount view is
        // looked up on it, while the other detail views are looked up on the header.
        viewDet = (ViewGroup) view;
        TextView sumfinal = (TextView) viewDet.findViewById(R.id.sumfinal);

        // The amount gets an explicit sign, e.g. "12.50" becomes "+12.50" and "-3.00" stays as it
        // is; a purchase with isSellZero shows a fixed string instead.
        if(!purchaseData.isSellZero()) {
            String sumOfPrice = purchaseData.getPurchaseFormattedPrice();
            if(!sumOfPrice.startsWith("-")) sumOfPrice = "+"+sumOfPrice;
            sumfinal.setText(sumOfPrice);
        }
        else
        {
            sumfinal.setText(R.string.balance_no_unipass);
        }

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // mutate() gives this toolbar its own drawable state, so the white tint does not spread to
        // other users of the same navigation icon drawable.
        toolbar.getNavigationIcon().mutate().setColorFilter(Color.WHITE,  PorterDuff.Mode.SRC_IN);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callerActivity.onBackPressed();
            }
        });

        // The dimension in pixels is cut to an int before it is stored as a float, e.g. 200.7
        // becomes 200.0.
        initialGradientHeight = (int)this.getContext().getResources().getDimension(R.dimen.size_default_height);

        mListView = (ParallaxScollListView) view.findViewById(R.id.layout_listview);
        mListView.setObject(this);

        mListView.setTranscriptMode(  ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        mListView.setItemsCanFocus(true);

        // The header is inflated without a parent; it becomes part of the list only through
        // addHeaderView below.
        header = LayoutInflater.from(TransactionDetailFragment.callerActivity).inflate(R.layout.listview_header_transaction, null);

        mImageView = (ImageView) header.findViewById(R.id.layout_header_image);

        // Must run after mImageView is assigned, because both the default image and the
        // asynchronous loads write into that field.
        setImage(purchaseData.getPurchaseMerchantKey());

        mListView.setParallaxImageView(mImageView);
        // The header is added before setAdapter, which older ListView versions require for header
        // views.
        mListView.addHeaderView(header);

        adapter = new TransactionDetailedAdapter(callerActivity, callerActivity.unipassInstatiator, purchaseData, gridViewPosition, this);
        mListView.setAdapter(adapter);

        mListView.setDivider(null);

        // Set only once the header and adapter are attached; isViewAppeared() reports it to the
        // list view.
        isViewAppeared = true;

        detailGradientLayout = (LinearLayout)header.findViewById(R.id.detail_gradient_layout);
        detailTextsLayout = (RelativeLayout)header.findViewById(R.id.detail_texts_layout);

        transactionCalendarDateLayout = (LinearLayout)header.findViewById(R.id.detail_calendar_date_layout);
        transactionMonthText = (TextView)header.findViewById(R.id.month_text);
        transactionDayText = (TextView)header.findViewById(R.id.day_text);
        transactionDateLayout = (LinearLayout)header.findViewById(R.id.detail_date_layout);
        transactionTerminalLayout = (LinearLayout)header.findViewById(R.id.detail_terminal_layout);
        transactionIdentifierLayout = (LinearLayout)header.findViewById(R.id.detail_identifier_layout);
        transactionMerchantPreLayout = (LinearLayout)header.findViewById(R.id.merchant_pre_layout);

        transactionMerchant = (TextView)header.findViewById(R.id.merchant);
        transactionDate = (TextView)header.findViewById(R.id.detail_date_text);
        transactionTime = (TextView)header.findViewById(R.id.detail_time_text);
        transactionSec = (TextView)header.findViewById(R.id.detail_sec_text);
        transactionTerminal = (TextView)header.findViewById(R.id.detail_terminal_text);
        transactionIdentifier = (TextView)header.findViewById(R.id.detail_identifier_text);
        typeText = (TextView)header.findViewById(R.id.type_text);

        transactionMerchant.setText(purchaseData.getPurchaseMerchant());
        // Long merchant names are collapsed to a single right-aligned, ellipsized line
        transactionMerchant.post(new Runnable() {
            @Override
            public void run() {
                // getLineCount() is only meaningful after the text view has been laid out, which
                // is why this check waits in a posted runnable.
                if(transactionMerchant.getLineCount()>1){
                    transactionMerchantPreLayout.setVisibility(View.GONE);
                    transactionMerchant.setGravity(Gravity.RIGHT);
                    transactionMerchant.setEllipsize(TextUtils.TruncateAt.END);
                    transactionMerchant.setLines(1);
                }
            }
        });

        transactionTerminal.setText(purchaseData.getPurchaseVenue());
        transactionDate.setText(purchaseData.getPurchaseDate()+" ");
        transactionTime.setText(purchaseData.getPurchaseTimeWithoutSec());
        transactionSec.setText(purchaseData.getPurchaseTimeSec());
        transactionIdentifier.setText(purchaseData.getPurchaseId());

        transactionMonthText.setText(purchaseData.getPurchaseMonth());
        transactionDayText.setText(purchaseData.getPurchaseDay());
        typeText.setText(purchaseData.getPurchaseType(callerActivity));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Falls back to the activity's static instance so the later calls through callerActivity
        // have a target.
        if(callerActivity == null) callerActivity = MainActivity.instance;
        View fragment = inflater.inflate(R.layout.activity_parallax_unipass, container, false);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setImageView(final boolean SensorDirectedInitialization){
        isViewAppeared = true;
    }

    @Override
    public ParallaxScollListView.Type getType() {
        return ParallaxScollListView.Type.EVENTS;
    }

    @Override
    public boolean isViewAppeared() {
        return isViewAppeared;
    }

    @Override
    public void setAlphas(int distance) {

        final int TRANSACTION_ITEM_MY_ALPHA_DISTANCES = 150;
        final int TRANSACTION_TEXTS_MY_ALPHA_DISTANCES = 120;

        if(Math.abs(distance) >= 0) {
            setBlurAlpha(distance, TRANSACTION_ITEM_MY_ALPHA_DISTANCES);
            setTextsAlpha(distance, TRANSACTION_TEXTS_MY_ALPHA_DISTANCES);
            setOffsets(distance);
        }
        else
        {
            setBlurAlpha(distance, 100);
            setTextsAlpha(distance, 100);
        }
    }

    public void setBlurAlpha(int distance, int maxDistance){

        float alpha;
        // Linear fade clamped to 0..1, e.g. with maxDistance 150: distance 0 gives 1, 75 gives
        // 0.5, 200 gives -0.33 and so 0, and -50 gives 1.33 and so 1.
        alpha = ((float)maxDistance-distance)/maxDistance;
        if(alpha < 0f) alpha=0f;
        alpha = 1f < alpha ? 1f : alpha;

        detailGradientLayout.setAlpha(alpha);
    }

    public void setTextsAlpha(int distance, int maxDistance){

        float alpha;
        alpha = ((float)maxDistance-distance)/maxDistance;
        if(alpha < 0f) alpha=0f;
        alpha = 1f < alpha ? 1f : alpha;

        transactionMerchant.setAlpha(alpha);
        transactionCalendarDateLayout.setAlpha(alpha);
        transactionDateLayout.setAlpha(alpha);
        transactionTerminalLayout.setAlpha(alpha);
        transactionIdentifierLayout.setAlpha(alpha);

        typeText.setAlpha(alpha);

    }

    public void setOffsets(int distance){

        RelativeLayout.LayoutParams rlpGradients = (RelativeLayout.LayoutParams)detailTextsLayout.getLayoutParams();

        // The texts move down by the scroll distance, and the gradient grows by the same amount,
        // e.g. distance 30 adds 30 px to both. The params objects are edited in place, so the
        // changes show at the views' next layout pass.
        rlpGradients.topMargin = (int) initialTitlesY + distance;

        RelativeLayout.LayoutParams rlpOverlay = (RelativeLayout.LayoutParams)detailGradientLayout.getLayoutParams();
        rlpOverlay.height = (int) (initialGradientHeight + distance);
    }

    public void goBackAnimated(){
        // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry at once, not just
        // this fragment's.
        callerActivity.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * Holds the postponed enter transition until the shared element is about to draw for the first
     * time, so it starts from a laid-out view.
     */
    public void scheduleStartPostponedTransition(final View sharedElement) {
        sharedElement.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // The listener removes itself first so the transition is started only
                        // once; returning true lets that frame draw.
                        sharedElement.getViewTreeObserver().removeOnPreDrawListener(this);
                        startPostponedEnterTransition();
                        return true;
                    }
                });
    }

    /**
     * A cached file is decoded off the main thread. With no file and no download running for this
     * merchant, the bundled default is shown and a download starts. With a download already
     * running, nothing is set here.
     */
    public void setImage(String key) {
        String fileName = callerActivity.getFilesDir() + "/" + key + ".jpg";
        File bitmapFile = new File(fileName);

        if(bitmapFile.exists()){
            setImageViewIfDownloaded(key,mImageView);
        }else{
            boolean isUnderDownload = callerActivity.imagesUnderDownload.containsKey(purchaseData.getPurchaseMerchantKey());
            if(!bitmapFile.exists() && !isUnderDownload) {
                setDefaultBitmap();
                downloadImage(fileName, key, 0);
            }
        }
    }

    /**
     * Decodes the cached file on the thread pool, then applies the result on the main thread in
     * onPostExecute.
     */
    public void setImageViewIfDownloaded(final String key, final ImageView imageView){
        final String fileStr = callerActivity.getFilesDir() + "/" + key + ".jpg";
        final File file = new File(fileStr);

        new AsyncTask<Void, Void, Void>(){
            Bitmap bitmap=null;

            protected void onPreExecute() {
                super.onPreExecute();

            }

            protected Void doInBackground(Void... params) {

                bitmap = BitmapFactory.decodeFile(fileStr);

                return null;
            }

            protected void onPostExecute(Void result){

                super.onPostExecute(result);

                try {
                    // The purchase can change while decoding runs, so the bitmap goes to
                    // mImageView only if it still shows this key; otherwise setBitmap receives
                    // null and does nothing.
                    ImageView imageViewLast = purchaseData.getPurchaseMerchantKey().equals(key) ? mImageView : null;

                    setBitmap(imageViewLast, bitmap);

                    // An unreadable cached file is removed and fetched again
                    if(bitmap==null)
                        file.delete();

                    boolean isUnderDownload = callerActivity.imagesUnderDownload.containsKey(key);
                    // Parsed as (file missing and not downloading) or bitmap null. A failed decode
                    // has already deleted the file, so it triggers a new download, but only while
                    // this key is still the one on screen.
                    if(!file.exists() && !isUnderDownload || bitmap == null) {
                        imageViewLast = purchaseData.getPurchaseMerchantKey().equals(key) ? mImageView : null;
                        if(imageViewLast!= null)
                            downloadImage(fileStr, key, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts a fetch for the merchant's image. The response is shown and then saved to fileStr,
     * where later calls to setImage find it.
     */
    public void downloadImage(final String fileStr,final String key, long delay) {
        // The key is registered before the request goes out. onError, or saveImageOnBackground
        // after the file is written, removes it and decrements numberOfImages again.
        callerActivity.imagesUnderDownload.put(key, 1);
        callerActivity.numberOfImages++;

            // The current time in the query makes every request URL different; the session id and
            // the merchant key select the image.
            AndroidNetworking.get("https://payments.example/services/merchantimage.php?timestamp="+System.currentTimeMillis()+"&sid=" + callerActivity.sid + "&merchant=" + key)
                    .setBitmapConfig(Bitmap.Config.ARGB_8888)
                    .build()
                    .getAsOkHttpResponseAndBitmap(new OkHttpResponseAndBitmapRequestListener() {
                        @Override
                        public void onResponse(Response okHttpResponse, Bitmap response) {
                            ImageView imageViewLast = setDownloadedImage(key,response);
                            saveImageOnBackground(key,fileStr, response, imageViewLast);
                        }
                        @Override
                        public void onError(ANError error) {

                            // Only a 404 switches to the default image; other errors leave
                            // whatever is already shown.
                            if(error.getErrorCode() == 404)
                                setDefaultBitmap();

                            // Clearing the entry lets a later setImage for this merchant try the
                            // download again.
                            callerActivity.imagesUnderDownload.remove(key);
                            callerActivity.numberOfImages--;
                        }
                    });
    }

    /**
     * Returns mImageView when the shown purchase still matches key, otherwise null, and shows the
     * bitmap only in the first case.
     */
    public ImageView setDownloadedImage(String key, Bitmap bitmap ){

        ImageView imageViewLast=null;
        try {
            imageViewLast = purchaseData.getPurchaseMerchantKey().equals(key) ? mImageView : null;
            setBitmap(imageViewLast, bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return imageViewLast;
    }

    /**
     * Writes the downloaded bitmap to disk on the thread pool, then shows it again and ends the
     * download's tracking on the main thread.
     */
    public void saveImageOnBackground(final String key,final String fileStr, final Bitmap bitmap, final ImageView imageViewLast){

        final WeakReference<ImageView> imageViewLastRef = new WeakReference<ImageView>(imageViewLast);

        new AsyncTask<Void, Void, Void>(){
            protected Void doInBackground(Void... params) {
                FileOutputStream fos = null;

                try {
                    try {
                        fos = new FileOutputStream(fileStr);

                        // PNG compression ignores the quality value. BitmapFactory.decodeFile
                        // recognises the format from the content, so the .jpg name does not stop
                        // the file from being read back.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 95, fos);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } finally {
                    if (fos != null) try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            // Tracking is cleared only after the file is written, so a concurrent setImage for
            // this merchant sees either the in-flight entry or the finished file.
            protected void onPostExecute(Void result){
                super.onPostExecute(result);
                try {
                    setDownloadedImage(key, bitmap);

                    callerActivity.imagesUnderDownload.remove(key);
                    callerActivity.numberOfImages--;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A null view means the displayed purchase no longer matches the image, so the bitmap is
     * dropped.
     */
    public void setBitmap(final ImageView imageView, Bitmap bitmap){
        if(imageView!=null) {
            try {
                imageView.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the image bundled in the app's assets. If opening or decoding it fails, the exception
     * is printed and the current image stays.
     */
    public void setDefaultBitmap(){
        try {

            InputStream ims = callerActivity.getAssets().open("egyetem.jpg");
            Drawable d = Drawable.createFromStream(ims, null);
            // The stream is closed once the drawable is built from it.
            ims.close();
            mImageView.setImageDrawable(d);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a newly allocated bitmap filled with white at a fixed size.
     */
    public void setWhiteBitmap(){
        try {
            Bitmap b = Bitmap.createBitmap(1280, 837, Bitmap.Config.ARGB_8888);

            Canvas c = new Canvas(b);
            c.drawColor(Color.WHITE);

            mImageView.setImageBitmap(b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
