/*
 * Shows the user's cards in a RecyclerView as two-sided rows and drives the actions started from
 * each row. Binding fills the front face (bearer, number, dates, buttons, background image) and,
 * for flip-capable rows, the back face with balance boxes; the balance and back buttons flip
 * between the faces with a 500 ms delayed state change. Card images go from memory state to a
 * local file to a network download, with the activity's imagesUnderDownload map and numberOfImages
 * counter shared as the in-flight record. Top-up, delete, transfer and activation flow through
 * dialogs and the popup menu into MainActivity, some of them only after a session check that calls
 * back into the *AfterSessionOk methods using values stashed in fields.
 */
package com.solneria.unipass.cardinfo;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseAndBitmapRequestListener;
import com.solneria.move2mform.FormInterface;
import com.solneria.move2mform.FormRowData;
import com.solneria.unipass.CompatMethods;
import com.solneria.unipass.DekaMethods;
import com.solneria.unipass.MainActivity;
import com.solneria.unipass.MyToast;
import com.solneria.unipass.R;
import com.solneria.unipass.TopupNumberPicker;
import com.solneria.unipass.animation.AnimationFactory;
import com.solneria.unipass.balance.Card;
import com.solneria.unipass.balance.CardBalance;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

import okhttp3.Response;

/**
 * Also serves as the FormInterface for the add-card row, so presses on that form element come back
 * through buttonClicked.
 */
public class CardRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements FormInterface {
    private static String LOG_TAG = "CardRecyclerViewAdapter";
    /**
     * Static, so one listener is shared by every adapter instance and read by each holder's
     * onClick; setting it on one adapter replaces it for all.
     */
    private static MyClickListener myClickListener;
    public ArrayList<Card> mDataset;
    private final MainActivity callerActivity;
    private final CardInfoPage cardInfoPage;
    /**
     * Adapter position of the last card whose overflow icon was tapped; MyMenuItemClickListener
     * reads it later to pick the card a menu action applies to.
     */
    private int lastClickedMorePosition = 0;
    /**
     * One timestamp shared by the balance, upload and back buttons of all rows, so a tap on any of
     * them blocks the others for 600 ms. At 0 the first tap always passes.
     */
    private long lastClickTime = 0;
    /**
     * Built in uploadNextClickedAfterSessionOk from the stashed top-up values; replaced on each
     * call.
     */
    public TopupViewHandler topupViewHandler;
    /**
     * Overwritten on every creation of a flip-capable holder, so it holds only the most recently
     * created one, not the one on screen.
     */
    public CardRecyclerViewAdapter.DataObjectHolderFlipped dataObjectHolderFlipped;


    /**
     * Receives the adapter position and the clicked view when a card row is tapped outside its
     * buttons.
     */
    public interface MyClickListener{
        void onItemClick(int pos,View v);
    }

    /**
     * Stores the given list itself, so changes the caller makes to it show up here; the caller
     * must still send the matching notify calls.
     */
    public CardRecyclerViewAdapter(ArrayList<Card> myDataset, MainActivity callerAct, CardInfoPage cip) {
        mDataset = myDataset;
        callerActivity = callerAct;
        cardInfoPage = cip;
    }

    /**
     * Looks up a public no-argument method of CardInfoPage whose name equals the given string and
     * invokes it on the page; the add-card row passes "addCardFormPressed". Missing methods,
     * access errors and exceptions thrown inside the method are printed and swallowed, so a bad
     * name does nothing visible.
     */
    @Override
    public void buttonClicked(String name) {
        System.out.println("BUTTON CLICKED "+name);
        try {
            CardInfoPage.class.getMethod(name).invoke(cardInfoPage);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes the static listener through the instance, which changes the click target of every
     * holder in any adapter.
     */
    public void setOnItemClickListener(MyClickListener myClickListener) {
        this.myClickListener = myClickListener;
    }

    /**
     * Swaps the list reference without notifying observers; the caller has to call a notify method
     * for the rows to update.
     */
    public void setDataset(ArrayList<Card> alList) {
        this.mDataset = alList;
    }

    /**
     * A position equal to the list size maps to 1, the type onCreateViewHolder uses for the
     * add-card row; every other position maps to 2, the flip-capable card. With three cards,
     * positions 0 to 2 give 2.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == mDataset.size()) {
            return 1;
        }
        return 2;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 inflates the front-only row layout into a plain DataObjectHolder.
        if (viewType == 0) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.cardview_row, parent, false);

            RecyclerView.ViewHolder vh = new DataObjectHolder(v);
            return vh;
        } else if (viewType == 1) {
            // Type 1 builds the add-card button through the page's form handler; the last argument
            // names the CardInfoPage method that buttonClicked will invoke by reflection.
            FormRowData cardAdd = new FormRowData(CardInfoPage.CARDVIEW_ADDCARD_BUTTON, FormRowData.Type.BUTTON_COLORED,
                    callerActivity.getString(R.string.card_add_add), "addCardFormPressed");
            LinearLayout ll = cardInfoPage.formHandler.getFormElement(cardAdd,
                    LayoutInflater.from(parent.getContext()), this);
            // Stretches the form element to the list width and lets its height follow its content.
            ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            RecyclerView.ViewHolder vh = new CardAddHolder(ll);
            return vh;
        } else if (viewType == 2) {
            // create a new view
            View v = LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.cardview_row_flipped, parent, false);
            // Type 2 inflates the two-faced layout; the holder keeps a BalanceBoxes bound to the
            // activity, which is why the activity is passed in.
            dataObjectHolderFlipped = new DataObjectHolderFlipped(v,callerActivity);
            return dataObjectHolderFlipped;
        }
        // Any other view type yields null.
        return null;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Types 0 and 2 share the front-face binding below because DataObjectHolderFlipped extends
        // DataObjectHolder; type 1 rows get no binding here.
        if (holder.getItemViewType() == 0 || holder.getItemViewType() == 2) {
            final DataObjectHolder dataObjectHolder = (DataObjectHolder)holder;

            // usageStr is the key for this row's image file, download and lookup in
            // getActImageView, so it must be set before setImage runs below.
            dataObjectHolder.usageStr = mDataset.get(position).getUsage();
            dataObjectHolder.bearer.setText(mDataset.get(position).getCardBearer());
            dataObjectHolder.cardNo.setText(mDataset.get(position).getFormattedCardNo());
            dataObjectHolder.validUntil.setText(mDataset.get(position).getFormattedValidUntil());
            dataObjectHolder.usageStarted.setText(mDataset.get(position).getFormattedUsageStarted());
            dataObjectHolder.registered.setText(mDataset.get(position).getFormattedRegistered());

            // Listeners read the holder's current position on click, so inserts or removals
            // without a rebind still name the right card.
            dataObjectHolder.overflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stored in a field because the popup's item listener has no position of its
                    // own and reads lastClickedMorePosition when an item is chosen.
                    lastClickedMorePosition = dataObjectHolder.getAdapterPosition();
                    showPopupMenu(dataObjectHolder.overflow,lastClickedMorePosition);
                }
            });

            // Skips reloading the front image while a flipped holder shows its back face;
            // backClicked reloads it when the front comes back.
            if (!(dataObjectHolder instanceof DataObjectHolderFlipped)
                    || !dataObjectHolder.isFlipped) {
                setImage(dataObjectHolder, dataObjectHolder.usageStr, false);
            }

            // Fades the gradient overlay out over 200 ms while a finger is down and back in when
            // it lifts or the gesture ends, uncovering the image beneath.
            dataObjectHolder.centerGradient.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            dataObjectHolder.centerGradient.animate().alpha(0.0f)
                                    .setDuration(200);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                            dataObjectHolder.centerGradient.animate().alpha(1.0f)
                                    .setDuration(200);
                    }
                    // Returning true consumes every touch on the gradient, so the touches do not
                    // reach views beneath it.
                    return true;
                }
            });

            // The disabled "chosen card" button appears only when this card is selected and there
            // is more than one card; with a single card it stays hidden even if selected.
            if (mDataset.get(position).isCardSelected() && (mDataset.size() > 1)) {
                dataObjectHolder.cardBtn.setVisibility(View.VISIBLE);
                dataObjectHolder.cardBtn.setText(R.string.choosen_card);
                dataObjectHolder.cardBtn.setEnabled(false);
                Drawable icon = DekaMethods.getDrawableCompat(callerActivity, R.drawable.tick);
                dataObjectHolder.cardBtn.setCompoundDrawablesWithIntrinsicBounds
                        (icon, null, null, null);
                // The tint is set after the drawable is attached; the color filter still applies
                // because it changes the same drawable object.
                icon.setColorFilter(new
                        PorterDuffColorFilter(MainActivity.getColorCompat(callerActivity, R.color.choosen_card)
                        , PorterDuff.Mode.SRC_ATOP));

            } else
                dataObjectHolder.cardBtn.setVisibility(View.GONE);

            // Active and inactive cards differ in gradient, date text color and the visibility of
            // the inactive label; the same label is set again further down together with the card
            // number color.
            if (mDataset.get(position).isCardActive()) {
                dataObjectHolder.centerGradient.setBackgroundResource(R.drawable.gradient);
                int cardValidityColor = CompatMethods.
                        getColorCompat(callerActivity, R.color.card_data_texts);
                dataObjectHolder.validUntil.
                        setTextColor(cardValidityColor);
                dataObjectHolder.usageStarted.
                        setTextColor(cardValidityColor);
                dataObjectHolder.registered.
                        setTextColor(cardValidityColor);
                dataObjectHolder.inactiveCard.setVisibility(View.GONE);
            } else {
                dataObjectHolder.centerGradient.
                        setBackgroundResource(R.drawable.gradient_inactive_card);
                int cardValidityColor = CompatMethods.
                        getColorCompat(callerActivity, R.color.card_data_texts_inactive);
                dataObjectHolder.validUntil.
                        setTextColor(cardValidityColor);
                dataObjectHolder.usageStarted.
                        setTextColor(cardValidityColor);
                dataObjectHolder.registered.
                        setTextColor(cardValidityColor);
                dataObjectHolder.inactiveCard.setVisibility(View.VISIBLE);
            }

            // The header strip is white for the selected card and light grey for the rest.
            if (mDataset.get(position).isCardSelected())
                dataObjectHolder.topDatas.setBackgroundColor(Color.WHITE);
            else
                dataObjectHolder.topDatas.
                        setBackgroundColor(Color.parseColor("#EEEEEE"));

            // The balance icon is loaded and tinted on every bind, so each rebind creates a fresh
            // drawable.
            Drawable icon =
                    DekaMethods.getDrawableCompat(callerActivity, R.drawable.chart_up_smaller);

            dataObjectHolder.balanceBtn.setCompoundDrawablesWithIntrinsicBounds
                    (null, icon, null, null);

            icon.setColorFilter(new
                    PorterDuffColorFilter(MainActivity.getColorCompat(callerActivity, R.color.choose_card)
                    , PorterDuff.Mode.SRC_ATOP));
            dataObjectHolder.balanceBtn.setVisibility(View.VISIBLE);
            dataObjectHolder.balanceBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Debounce on the shared lastClickTime: after a tap at t=1000 ms a tap at 1500
                    // is ignored (1600 is not below 1500) and a tap at 1700 passes.
                    if (lastClickTime == 0 ||
                            (lastClickTime + 600) < System.currentTimeMillis()) {
                        lastClickTime = System.currentTimeMillis();
                        balanceClicked(dataObjectHolder);
                    }
                }
            });

            // Top-up is offered only when the card allows top-up and is active.
            if (mDataset.get(position).isCanTopup() && mDataset.get(position).isCardActive()) {
                final MainActivity.SessionFrom sessionFrom =
                        MainActivity.SessionFrom.AFTER_TOPUP_BUTTON;
                dataObjectHolder.uploadBtn.setVisibility(View.VISIBLE);
                Drawable icon2 =
                        DekaMethods.getDrawableCompat(callerActivity, R.drawable.piggy_bank_coin_smaller);

                dataObjectHolder.uploadBtn.setCompoundDrawablesWithIntrinsicBounds
                        (null, icon2, null, null);

                icon2.setColorFilter(new
                        PorterDuffColorFilter(MainActivity.getColorCompat(callerActivity, R.color.choose_card)
                        , PorterDuff.Mode.SRC_ATOP));

                dataObjectHolder.uploadBtn.setText(R.string.upload);
                dataObjectHolder.uploadBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (lastClickTime == 0 ||
                                (lastClickTime + 600) < System.currentTimeMillis()) {
                            lastClickTime = System.currentTimeMillis();
                            // The holder and position are stashed because checkSession hands
                            // control to the activity; uploadClickedAfterSessionOk reads them back
                            // and then clears them.
                            positionTmp = dataObjectHolder.getAdapterPosition();
                            dataObjectHolderTmp = dataObjectHolder;
                            callerActivity.checkSession(sessionFrom);
                        }
                    }
                });
            } else {
                dataObjectHolder.uploadBtn.setVisibility(View.GONE);
            }

            // Active cards take the bearer text's colors for the card number, inactive cards show
            // it in red.
            if (mDataset.get(position).isCardActive()) {
                dataObjectHolder.inactiveCard.setVisibility(View.GONE);
                ColorStateList colorStateList = dataObjectHolder.bearer.getTextColors();
                dataObjectHolder.cardNo.setTextColor(colorStateList);
            } else {
                dataObjectHolder.inactiveCard.setVisibility(View.VISIBLE);
                dataObjectHolder.cardNo.
                        setTextColor(CompatMethods.getColorCompat(callerActivity, R.color.red));
            }
            // Back-face binding, done only for type 2, repeats the header, chosen-card, inactive
            // and top-up rules on the flipped views.
            if (holder.getItemViewType() == 2) {
                final DataObjectHolderFlipped dataObjectHolderFlipped =
                        (DataObjectHolderFlipped)holder;

                dataObjectHolderFlipped.bearerFlipped.setText(mDataset.get(position).getCardBearer());
                dataObjectHolderFlipped.cardNoFlipped.setText(mDataset.get(position).getFormattedCardNo());
                dataObjectHolderFlipped.overflowFlipped.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        lastClickedMorePosition = dataObjectHolderFlipped.getAdapterPosition();
                        showPopupMenu(dataObjectHolderFlipped.overflowFlipped,lastClickedMorePosition);
                    }
                });

                // Rebuilds the balance boxes from this card's balances on every bind, because a
                // recycled holder may still show another card's boxes.
                dataObjectHolderFlipped.balanceBoxes.readdBoxes(mDataset.get(position));

                Drawable backIcon =
                        DekaMethods.getDrawableCompat(callerActivity, R.drawable.back_arrow_smaller);
                backIcon.setColorFilter(new
                        PorterDuffColorFilter(MainActivity.getColorCompat(callerActivity, R.color.choose_card)
                        , PorterDuff.Mode.SRC_ATOP));
                dataObjectHolderFlipped.backBtn.setCompoundDrawablesWithIntrinsicBounds
                        (null, backIcon, null, null);

                dataObjectHolderFlipped.backBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        backClicked(dataObjectHolderFlipped);
                    }
                });

                // Same rule as the front face: the chosen marker appears only for the selected
                // card when there are several cards.
                if (mDataset.get(position).isCardSelected() && (mDataset.size() > 1)) {
                    dataObjectHolderFlipped.cardBtnFlipped.setVisibility(View.VISIBLE);
                    dataObjectHolderFlipped.cardBtnFlipped.setText(R.string.choosen_card);
                    dataObjectHolderFlipped.cardBtnFlipped.setEnabled(false);
                    Drawable tickIcon = DekaMethods.getDrawableCompat(callerActivity, R.drawable.tick);
                    dataObjectHolderFlipped.cardBtnFlipped.setCompoundDrawablesWithIntrinsicBounds
                            (tickIcon, null, null, null);
                    tickIcon.setColorFilter(new
                            PorterDuffColorFilter(MainActivity.getColorCompat(callerActivity, R.color.choosen_card)
                            , PorterDuff.Mode.SRC_ATOP));
                } else
                    dataObjectHolderFlipped.cardBtnFlipped.setVisibility(View.GONE);

                if (mDataset.get(position).isCardActive()) {
                    dataObjectHolderFlipped.inactiveCardFlipped.setVisibility(View.GONE);
                    ColorStateList colorStateList =
                            dataObjectHolder.bearer.getTextColors();
                    dataObjectHolderFlipped.cardNoFlipped.setTextColor(colorStateList);
                } else {
                    dataObjectHolderFlipped.inactiveCardFlipped.setVisibility(View.VISIBLE);
                    dataObjectHolderFlipped.cardNoFlipped.
                            setTextColor(CompatMethods.getColorCompat(callerActivity, R.color.red));
                }

                // The back-face upload button stashes the front holder in the shared field, the
                // same one the front button uses, so the later upload dialog is tied to this row
                // either way.
                if (mDataset.get(position).isCanTopup() && mDataset.get(position).isCardActive()) {
                    final MainActivity.SessionFrom sessionFrom =
                            MainActivity.SessionFrom.AFTER_TOPUP_BUTTON;
                    dataObjectHolderFlipped.uploadBtnFlipped.setVisibility(View.VISIBLE);
                    Drawable icon2 =
                            DekaMethods.getDrawableCompat(callerActivity, R.drawable.piggy_bank_coin_smaller);

                    icon2.setColorFilter(new
                            PorterDuffColorFilter(MainActivity.getColorCompat(callerActivity, R.color.choose_card)
                            , PorterDuff.Mode.SRC_ATOP));
                    dataObjectHolderFlipped.uploadBtnFlipped.setCompoundDrawablesWithIntrinsicBounds
                            (null, icon2, null, null);

                    dataObjectHolderFlipped.uploadBtnFlipped.setText(R.string.upload);
                    dataObjectHolderFlipped.uploadBtnFlipped.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (lastClickTime == 0 ||
                                    (lastClickTime + 600) < System.currentTimeMillis()) {
                                lastClickTime = System.currentTimeMillis();
                                // Position comes from the holder at tap time, not from the bound
                                // position, so it still points at the right card after inserts or
                                // removals.
                                positionTmp = dataObjectHolder.getAdapterPosition();
                                dataObjectHolderTmp = dataObjectHolder;
                                callerActivity.checkSession(sessionFrom);
                            }
                        }
                    });
                } else {
                    dataObjectHolderFlipped.uploadBtnFlipped.setVisibility(View.GONE);
                }
                // A recycled holder that was left flipped is reset to its back face here, so
                // scrolling does not show the front of a card that is flipped.
                if (dataObjectHolder.isFlipped) {
                    int margin = dpToPx(10);
                    // Height 0 together with GONE keeps the front from taking space while the back
                    // is shown.
                    FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams
                            (ViewGroup.LayoutParams.MATCH_PARENT, 0);
                    params1.setMargins(margin, margin, margin, margin);
                    dataObjectHolder.cardView.setLayoutParams(params1);
                    dataObjectHolder.cardView.setVisibility(View.GONE);
                    // Child 1 of the flipper is the back face; the check avoids resetting the
                    // flipper when it already shows it.
                    if (dataObjectHolder.viewFlipper.getDisplayedChild() != 1)
                        dataObjectHolder.viewFlipper.setDisplayedChild(1);
                }
            }
        }
    }

    /**
     * Holder and position saved by an upload tap until uploadClickedAfterSessionOk consumes them.
     */
    private DataObjectHolder dataObjectHolderTmp;
    private int positionTmp;
    /**
     * Holder handed from uploadClickedAfterSessionOk; balanceClicked sets it back to null at its
     * end.
     */
    public DataObjectHolder uploadDataObjectHolder;
    /**
     * Top-up values chosen in the price dialog, held until uploadNextClickedAfterSessionOk passes
     * them to TopupViewHandler and clears them.
     */
    private String nameTmp, priceTmp, cardNoTmp, emailTmp;

    /**
     * Only logs that it was called.
     */
    public void transferClickedAfterSessionOk() {
        System.out.println("TRANSFER CLICKED");
    }

    /**
     * Creates the top-up view from the stashed values and then nulls them, so a second call
     * without a new dialog passes nulls.
     */
    public void uploadNextClickedAfterSessionOk() {
        topupViewHandler = new TopupViewHandler(callerActivity, nameTmp, priceTmp, cardNoTmp, emailTmp);
        nameTmp = null;
        priceTmp = null;
        cardNoTmp = null;
        emailTmp = null;
    }

    /**
     * Consumes the stashed holder and position from the upload tap and opens the price dialog for
     * that card; the position resets to 0 afterwards.
     */
    public void uploadClickedAfterSessionOk() {
        uploadDataObjectHolder = dataObjectHolderTmp;
        uploadClicked(positionTmp);
        dataObjectHolderTmp = null;
        positionTmp = 0;
    }

    /**
     * Uses the same 600 ms shared debounce as the other card buttons, then flips back to the front
     * face, restores the front card's natural height and reloads its image.
     */
    public void backClicked(final DataObjectHolderFlipped dataObjectHolder) {
        if (lastClickTime == 0 ||
                (lastClickTime + 600) < System.currentTimeMillis()) {
            lastClickTime = System.currentTimeMillis();
            try {
                AnimationFactory.flipTransition(dataObjectHolder.viewFlipper,
                        AnimationFactory.FlipDirection.LEFT_RIGHT, 0);
                int margin = dpToPx(10);
                // WRAP_CONTENT gives the front card back its natural height.
                FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams
                        (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params1.setMargins(margin, margin, margin, margin);
                dataObjectHolder.cardView.setLayoutParams(params1);
                dataObjectHolder.cardView.setVisibility(View.VISIBLE);
                setImage(dataObjectHolder, dataObjectHolder.usageStr, true);
                    // On Lollipop and later the back card's shadow is removed at once; the front
                    // card's saved elevation is restored only after the flip.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        dataObjectHolder.cardViewFlipped.setElevation(0f);
                    }
                    // isFlipped turns false 500 ms after the animation starts, not right away, so
                    // balanceClicked (which checks it) ignores taps during that time.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            dataObjectHolder.isFlipped = false;
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                dataObjectHolder.cardView.setElevation(dataObjectHolder.elevationTmp);
                            }
                        }
                    }, 500);
            } catch (Exception e) {
                e.printStackTrace();
                dataObjectHolder.isFlipped = false;
            }
        }
    }

    /**
     * Flips a front-facing holder to its back face; a holder that is null or already flipped is
     * left alone.
     */
    public void balanceClicked(final DataObjectHolder dataObjectHolder) {
        if (dataObjectHolder != null && !dataObjectHolder.isFlipped) {
            final DataObjectHolder dataObjectHolderFinal;
            // With the outer null check this branch is reached only with a non-null holder, so the
            // holder passed in is the one used.
            if(dataObjectHolder == null) {
                dataObjectHolderFinal = uploadDataObjectHolder;
            } else {
                dataObjectHolderFinal = dataObjectHolder;
            }
            // The front card's elevation is saved to elevationTmp before both cards go flat;
            // backClicked later restores the front card from that value.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dataObjectHolderFinal.elevationTmp =
                        dataObjectHolderFinal.cardView.getElevation();
                dataObjectHolderFinal.cardView.setElevation(0f);
                if(dataObjectHolderFinal instanceof DataObjectHolderFlipped)
                    ((DataObjectHolderFlipped) dataObjectHolderFinal).
                            cardViewFlipped.setElevation(0f);
            }
            // Direction and the last argument match backClicked, so both flips use the same
            // animation settings.
            AnimationFactory.flipTransition(dataObjectHolderFinal.viewFlipper,
                    AnimationFactory.FlipDirection.LEFT_RIGHT, 0);
            Handler handler = new Handler();
            // After 500 ms the holder counts as flipped and the back card gets the saved
            // elevation; until then onBindViewHolder and balanceClicked still see it as unflipped.
            handler.postDelayed(new Runnable() {
                public void run() {
                    dataObjectHolderFinal.isFlipped = true;
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && dataObjectHolderFinal instanceof DataObjectHolderFlipped) {
                        ((DataObjectHolderFlipped) dataObjectHolderFinal).
                                cardViewFlipped.setElevation(dataObjectHolderFinal.elevationTmp);
                    }
                }
            }, 500);
        }
        // Cleared on every call, whether or not a flip happened.
        uploadDataObjectHolder = null;
    }

    /**
     * Opens the top-up price dialog for the card at the given position; choosing Done stores name,
     * price, card number and maybe email, then asks the activity for a session check.
     */
    public void uploadClicked(final int position) {
        final Card cardData = mDataset.get(position);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(callerActivity);
        View view = callerActivity.getLayoutInflater().
                inflate(R.layout.number_picker_dialog, null);
        alertDialog.setTitle(R.string.choose_price);
        alertDialog.setView(view);

        final TopupNumberPicker numberPicker = (TopupNumberPicker) view.
                findViewById(R.id.dialog_number_picker);
        // Picker values run 1 to 50 with 5 preselected; each value shows as value x 1000, so 5
        // shows 5000.
        numberPicker.setMaxValue(50);
        numberPicker.setMinValue(1);
        numberPicker.setValue(5);
        // Exactly 50 labels, one per picker value: i goes 1000, 2000, ... 50000, filling indexes 0
        // to 49.
        String[] forms = new String[50];
        int index = 0;
        // Label for picker value n sits at index n-1, matching the picker's min value of 1.
        for(int i = 1000; i <= 50000; i+=1000) {
            forms[index++] = getFormattedValue(i);
        }
        numberPicker.setDisplayedValues(forms);
        numberPicker.setWrapSelectorWheel(false);

        numberPicker.setOnValueChangedListener( new NumberPicker.
                OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int
                    oldVal, int newVal) {
                Log.d("ContentValues", "onValueChange: ");
            }
        });

        alertDialog.setPositiveButton(callerActivity.getString(R.string.Done),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.d("ContentValues", "onClick: " + numberPicker.getValue());
                        String name = cardData.getCardBearer();
                        // The price is derived from the picker value, not parsed from the label:
                        // value 7 gives "7000".
                        String price = "" + (numberPicker.getValue() * 1000);
                        String cardNo = cardData.getCardNo();
                        nameTmp = name;
                        priceTmp = price;
                        cardNoTmp = cardNo;
                        // An email is stored only for cards without a network id; emailTmp is
                        // otherwise left as it was.
                        if(!cardData.isHasNetworkId()) {
                            String emailToSend =
                                    callerActivity.registrationData.getEmail();
                            // Falls back to the activity's lastUserId when the registration email
                            // is null or empty.
                            if(emailToSend == null || emailToSend.equals("")) {
                                emailToSend = callerActivity.lastUserId;
                            }
                            emailTmp = emailToSend;
                        }
                        // The session check is asked for with AFTER_TOPUP_NEXT; the stashed values
                        // wait in fields until uploadNextClickedAfterSessionOk uses them.
                        callerActivity.checkSession(MainActivity.
                                SessionFrom.AFTER_TOPUP_NEXT);
                    }
                });

        alertDialog.setNegativeButton(callerActivity.getString(R.string.Cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Formats an amount with a space as grouping separator and the literal suffix from the
     * pattern; 5000 becomes "5 000 Ft" and 12500 becomes "12 500 Ft".
     */
    public String getFormattedValue(int balanceValue) {
        char separator =
                ' ';
        DecimalFormatSymbols otherSymbols =
                DecimalFormatSymbols.getInstance();
        // Replaces only the grouping separator; the decimal separator keeps the default locale's
        // symbol.
        otherSymbols.setGroupingSeparator(separator);
        // The ".##" part shows up to two decimals and drops trailing zeros, so whole amounts show
        // no decimal part.
        DecimalFormat formatter =
                new DecimalFormat("###,###.## Ft", otherSymbols);
        return formatter.format(balanceValue);
    }


    /**
     * Picks where the row's background image comes from based on the card's imageState;
     * isFromBackPress does not change the outcome here.
     */
    public void setImage(final DataObjectHolder dataObjectHolder, final String usage,
                         final boolean isFromBackPress) {
        // Image files live in the app's files directory, named after the usage key with a ".jpg"
        // ending; setImageViewIfDownloaded and downloadImage build the same path.
        final String fileStr = callerActivity.getFilesDir() + "/" + usage + ".jpg";
        final File file = new File(fileStr);
        // The state is read at the holder's adapter position, so the holder must be attached and
        // that position must be in range.
        Card.ImageState imageState =
                mDataset.get(dataObjectHolder.getAdapterPosition()).imageState;
        // NOT_EXISTS means the server has no image, so the bundled default is shown and no request
        // is made.
        if (imageState == Card.ImageState.NOT_EXISTS) {
            setDefaultBitmap(dataObjectHolder);
        } else if (imageState == Card.ImageState.EXISTS) {
            setImageViewIfDownloaded(usage, dataObjectHolder.bg, dataObjectHolder);
        } else {
            // For any other state (such as FAILED) a missing file leads to a new download unless
            // one for this usage is already running; an existing file is loaded from disk.
            if (!file.exists()) {
                boolean isUnderDownload =
                        callerActivity.imagesUnderDownload.containsKey(dataObjectHolder.usageStr);
                if (!file.exists() && !isUnderDownload) {
                    setDefaultBitmap(dataObjectHolder);
                    downloadImage(dataObjectHolder, fileStr, usage, 0);
                }

            } else {
                setImageViewIfDownloaded(usage, dataObjectHolder.bg, dataObjectHolder);
            }
        }

    }


    /**
     * Decodes the usage's image file off the main thread and shows it in the view that displays
     * that usage now; a file that cannot be decoded is deleted and fetched again.
     */
    public void setImageViewIfDownloaded
            (final String usage, ImageView view, final DataObjectHolder dataObjectHolder) {
        final String fileStr = callerActivity.getFilesDir() + "/" + usage + ".jpg";
        final File file = new File(fileStr);

        // Held weakly so a pending decode does not keep a recycled row's view alive; if it was
        // cleared, the view is found again among visible rows.
        final WeakReference<ImageView> imageViewReference =
                new WeakReference<ImageView>(view);
        AsyncTask<Void, Void, Void> getImageTask = new AsyncTask<Void, Void, Void>() {
            Bitmap bitmap = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // decodeFile gives null for a missing or corrupt file; onPostExecute treats null
                // as a reason to delete and download again.
                bitmap = BitmapFactory.decodeFile(fileStr);
                return null;
            }

            @Override
            protected void onPostExecute(Void params) {
                super.onPostExecute(params);
                try {
                    ImageView currImageview = null;
                    // If the holder still shows this usage its own view is used, otherwise the
                    // visible row for the usage is searched; null means no visible row shows it,
                    // and setBitmap then does nothing.
                    if (dataObjectHolder.usageStr.equals(usage)) {
                        currImageview = imageViewReference.get();
                        if (currImageview == null) {
                            currImageview = getActImageView(usage);
                        }
                    } else {
                        currImageview = getActImageView(usage);
                    }

                    setBitmap(currImageview, bitmap, dataObjectHolder);

                    // A file that decodes to null is removed, so the next check sees it as
                    // missing.
                    if (bitmap == null) file.delete();
                    boolean isUnderDownload =
                            callerActivity.imagesUnderDownload.containsKey(usage);
                    // Downloads again when the file is missing and no download for it is running,
                    // or whenever decoding failed.
                    if ((!file.exists() && !isUnderDownload) || bitmap == null) {
                        ImageView currImageview2 = null;
                        if (dataObjectHolder.usageStr.equals(usage)) {
                            currImageview2 = imageViewReference.get();
                            if (currImageview2 == null) {
                                currImageview2 = getActImageView(usage);
                            }
                        } else {
                            currImageview2 = getActImageView(usage);
                        }
                        // A new download starts only if some view still shows this usage, so rows
                        // scrolled away do not start requests.
                        if (currImageview2 != null)
                            downloadImage(dataObjectHolder, fileStr, usage, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Runs on the thread pool so several decodes can run together instead of queuing on the
        // serial executor.
        getImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Fetches the usage's image from the server, shows it, then saves it; the usage stays in
     * imagesUnderDownload and is counted in numberOfImages until the save finishes or the request
     * fails.
     */
    public void downloadImage
            (final DataObjectHolder dataObjectHolder, final String fileStr,
             final String usage, long delaySec) {

        // Marking the usage first lets setImage and setImageViewIfDownloaded skip starting a
        // second download for it.
        callerActivity.imagesUnderDownload.put(usage, 1);
        callerActivity.numberOfImages++;
        final WeakReference<ImageView> imageViewReference =
                new WeakReference<ImageView>(dataObjectHolder.bg);
        // The current time in the query makes each request URL unique, which keeps caches from
        // answering it.
        AndroidNetworking.get("https://payments.example/services/cardimage.php?" +
                "timestamp=" + System.currentTimeMillis() + "&sid=" +
                callerActivity.sid + "&usage=" + usage)
                .setBitmapConfig(Bitmap.Config.ARGB_8888)
                .build()
                .getAsOkHttpResponseAndBitmap(new OkHttpResponseAndBitmapRequestListener() {
                    @Override
                    public void onResponse(Response okHttpResponse, Bitmap response) {
                        try {
                            // The bitmap is shown first and saved afterwards;
                            // saveImageOnBackground clears the in-flight entry when it completes.
                            ImageView currImageView =
                                    setDownloadedImage(dataObjectHolder, usage,
                                            imageViewReference, response, false);

                            saveImageOnBackground
                                    (usage, fileStr, response, currImageView, dataObjectHolder);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Nothing is saved, so the usage may be downloaded again.
                            callerActivity.imagesUnderDownload.remove(usage);
                            callerActivity.numberOfImages--;
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // A 404 means no image exists: the default is shown and the state becomes
                        // NOT_EXISTS, so setImage will not ask again.
                        if (anError.getErrorCode() == 404) {
                            setDefaultBitmap(dataObjectHolder);
                        } else {
                            try {
                                // Any other error sets FAILED, which sends setImage back to the
                                // file check and a new attempt on the next bind.
                                mDataset.get(dataObjectHolder.getAdapterPosition()).imageState = Card.ImageState.FAILED;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        callerActivity.imagesUnderDownload.remove(usage);
                        callerActivity.numberOfImages--;
                    }
                });
    }

    /**
     * Scans the rows now attached to the RecyclerView and returns the image view of the last one
     * whose usageStr matches; null when none match.
     */
    public ImageView getActImageView(String usage) {
        int cardNumb = cardInfoPage.cardRecyclerView.getChildCount();
        ImageView img = null;
        for (int i = 0; i < cardNumb; i++) {
            DataObjectHolder cardDataObjectHolder = (DataObjectHolder) cardInfoPage.cardRecyclerView.
                    getChildViewHolder(
                            cardInfoPage.cardRecyclerView.getChildAt(i));
            // Every child is cast to DataObjectHolder, so every attached row is expected to use
            // that holder type.
            if (cardDataObjectHolder.usageStr.equals(usage))
                img = cardDataObjectHolder.bg;
        }
        return img;
    }

    /**
     * Shows the bitmap in the right view for the usage: the holder's own view if it still shows
     * that usage and is alive, otherwise the visible row for it. Returns the view used, which may
     * be null.
     */
    public ImageView setDownloadedImage
            (DataObjectHolder dataObjectHolder, String usage, WeakReference<ImageView> weakRefImage,
             Bitmap response, boolean isCardMoved) {
        ImageView currImageview = null;
        if (dataObjectHolder.usageStr.equals(usage)) {
            currImageview = weakRefImage.get();
            if (currImageview == null) {
                currImageview = getActImageView(usage);
            }
        } else {
            currImageview = getActImageView(usage);
        }

        setBitmap(currImageview, response, dataObjectHolder);
        return currImageview;
    }

    /**
     * Writes the bitmap to the usage's file on the thread pool, then shows it again and clears the
     * usage's in-flight record on the main thread.
     */
    public void saveImageOnBackground(final String usage, final String fileStr, final Bitmap bitmap
            , final ImageView currImageview, final DataObjectHolder dataObjectHolder) {
        final WeakReference<ImageView> imageViewReference =
                new WeakReference<ImageView>(currImageview);

        AsyncTask<Void, Void, Void> saveImage = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                FileOutputStream out = null;

                try {
                    out = new FileOutputStream(fileStr);
                    // PNG is lossless, so the quality value has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 95, out);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void params) {
                super.onPostExecute(params);
                // Shows the bitmap again after saving, in case the row has been rebound to this
                // usage since the first display.
                setDownloadedImage(dataObjectHolder, usage,
                        imageViewReference, bitmap, true);
                callerActivity.imagesUnderDownload.remove(usage);
                callerActivity.numberOfImages--;
            }
        };

        saveImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sets the bitmap, schedules the gradient and image size matching, and marks the card's image
     * as EXISTS; a null view skips all of it.
     */
    public void setBitmap(final ImageView bg, final Bitmap bitmap
            , final DataObjectHolder dataObjectHolder) {
        if (bg != null) {
            try {
                bg.setImageBitmap(bitmap);
                addOnGlobalLayoutListener(dataObjectHolder);

                // The state is set even when the bitmap is null, and is written at the holder's
                // current position; a detached holder throws here, which is printed.
                mDataset.get(dataObjectHolder.getAdapterPosition()).imageState = Card.ImageState.EXISTS;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the bundled asset image and marks the card NOT_EXISTS so setImage takes the default
     * branch next time.
     */
    public void setDefaultBitmap(final DataObjectHolder dataObjectHolder) {
        try {
            Drawable drawable = Drawable.createFromStream
                    (callerActivity.getAssets().open("egyetem.jpg"), null);
            dataObjectHolder.bg.setImageDrawable(drawable);
            addOnGlobalLayoutListener(dataObjectHolder);
            mDataset.get(dataObjectHolder.getAdapterPosition()).imageState = Card.ImageState.NOT_EXISTS;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the background with a plain white bitmap and runs the same size matching; it leaves
     * the card's imageState unchanged.
     */
    public void setWhiteBitmap(final DataObjectHolder dataObjectHolder) {
        try {
            Bitmap w_bitmap = Bitmap.createBitmap(1280, 837, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(w_bitmap);
            canvas.drawColor(Color.WHITE);
            dataObjectHolder.bg.setImageBitmap(w_bitmap);
            addOnGlobalLayoutListener(dataObjectHolder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits for a layout pass in which both the image and the gradient have a nonzero height, then
     * matches their heights once and removes itself.
     */
    public void addOnGlobalLayoutListener(final DataObjectHolder dataObjectHolder) {
        dataObjectHolder.bg.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int imageViewHeight =
                                dataObjectHolder.bg.getMeasuredHeight();
                        int gradientHeight =
                                dataObjectHolder.centerGradient.getMeasuredHeight();
                        // Passes where either view is not yet measured are skipped and the
                        // listener stays registered.
                        if (imageViewHeight != 0 && gradientHeight != 0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                dataObjectHolder.bg.getViewTreeObserver().
                                        removeOnGlobalLayoutListener(this);
                            } else {
                                dataObjectHolder.bg.getViewTreeObserver().
                                        removeGlobalOnLayoutListener(this);
                            }
                            // If the gradient is shorter, it grows to the image's height and the
                            // image keeps its top edge; image 300 px and gradient 200 px give a
                            // 300 px gradient.
                            if (gradientHeight < imageViewHeight) {
                                RelativeLayout.LayoutParams params =
                                        (RelativeLayout.LayoutParams)
                                                dataObjectHolder.centerGradient.getLayoutParams();
                                params.height = imageViewHeight;
                                dataObjectHolder.centerGradient.setLayoutParams(params);
                                dataObjectHolder.bg.setScaleType(ImageView.ScaleType.FIT_START);

                            } else {
                                // Otherwise the image takes the gradient's height and is cropped
                                // to fill it; gradient 300 px and image 200 px give a 300 px
                                // image.
                                RelativeLayout.LayoutParams params =
                                        (RelativeLayout.LayoutParams)
                                                dataObjectHolder.bg.getLayoutParams();
                                params.height = gradientHeight;
                                dataObjectHolder.bg.setLayoutParams(params);
                                dataObjectHolder.bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            }
                        }
                    }
                });
    }

    /**
     * Scales by the screen's horizontal dpi over the default density of 160; with xdpi 320, 10 dp
     * becomes round(10 x 2.0) = 20 px.
     */
    public int dpToPx(int dp) {
        return Math.round(dp * (callerActivity.getResources().getDisplayMetrics().xdpi
                / DisplayMetrics.DENSITY_DEFAULT));
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Counts only the cards; no extra row is added for the add-card button.
        return mDataset.size();
    }

    /**
     * Holder for the two-faced row: the front fields come from DataObjectHolder, the back-face
     * views below are looked up inside card_view2.
     */
    public static class DataObjectHolderFlipped extends DataObjectHolder {
        CardView cardViewFlipped;
        RelativeLayout topDatasFlipped;
        TextView bearerFlipped;
        TextView cardNoFlipped;
        TextView inactiveCardFlipped;
        ImageView overflowFlipped;
        LinearLayout balanceLayout;
        Button cardBtnFlipped;
        Button backBtn;
        Button uploadBtnFlipped;
        BalanceBoxes balanceBoxes;

        public DataObjectHolderFlipped(View itemView, MainActivity callerActivity) {
            super(itemView);
            cardViewFlipped = (CardView) itemView.findViewById(R.id.card_view2);
            topDatasFlipped = (RelativeLayout) cardViewFlipped.findViewById(R.id.top_datas);
            bearerFlipped = (TextView) cardViewFlipped.findViewById(R.id.bearer);
            cardNoFlipped = (TextView) cardViewFlipped.findViewById(R.id.cardno);
            inactiveCardFlipped = (TextView) cardViewFlipped.findViewById(R.id.inactive_card);
            overflowFlipped = (ImageView) cardViewFlipped.findViewById(R.id.overflow);

            balanceLayout = (LinearLayout) cardViewFlipped.findViewById(R.id.balance_layout);

            cardBtnFlipped = (Button) itemView.findViewById(R.id.card_btn2);
            backBtn = (Button) itemView.findViewById(R.id.back_btn);
            uploadBtnFlipped = (Button) itemView.findViewById(R.id.upload_btn2);

            // The balance boxes draw into balanceLayout; onBindViewHolder refills them for each
            // bound card.
            balanceBoxes = new BalanceBoxes(callerActivity, balanceLayout);
        }

        /**
         * Same behavior as the base class: reports the adapter position to the shared listener,
         * and any exception from that call is printed.
         */
        @Override
        public void onClick(View v) {
            try {
                myClickListener.onItemClick(getAdapterPosition(), v);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the front-face views of a card row plus its flip state; the whole row is its own click
     * listener.
     */
    public static class DataObjectHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        /**
         * Front card elevation saved by balanceClicked before it goes flat; backClicked restores
         * it.
         */
        public float elevationTmp = 0;
        /**
         * Usage key of the card bound now; starts empty so equals() on it in the image code never
         * meets a null.
         */
        String usageStr = "";
        /**
         * True only after a flip to the back has run its 500 ms delay; set false again by
         * backClicked.
         */
        public boolean isFlipped = false;
        CardView cardView;
        RelativeLayout topDatas;
        TextView bearer;
        TextView cardNo;
        TextView inactiveCard;
        ImageView overflow;
        RelativeLayout centerDatas;
        ImageView bg;
        RelativeLayout centerGradient;
        TextView validUntil;
        TextView usageStarted;
        TextView registered;
        LinearLayout bottomDatas;
        Button cardBtn;
        Button balanceBtn;
        Button uploadBtn;
        ViewFlipper viewFlipper;

        public DataObjectHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
            topDatas = (RelativeLayout) itemView.findViewById(R.id.top_datas);
            bearer = (TextView) itemView.findViewById(R.id.bearer);
            cardNo = (TextView) itemView.findViewById(R.id.cardno);
            inactiveCard = (TextView) itemView.findViewById(R.id.inactive_card);
            overflow = (ImageView) itemView.findViewById(R.id.overflow);
            centerDatas = (RelativeLayout) itemView.findViewById(R.id.center_datas);
            bg = (ImageView) itemView.findViewById(R.id.center_image);
            centerGradient = (RelativeLayout) itemView.findViewById(R.id.center_gradient);
            validUntil = (TextView) itemView.findViewById(R.id.validuntil);
            usageStarted = (TextView) itemView.findViewById(R.id.usagestarted);
            registered = (TextView) itemView.findViewById(R.id.registered);
            bottomDatas = (LinearLayout) itemView.findViewById(R.id.bottom_datas);
            cardBtn = (Button) itemView.findViewById(R.id.card_btn);
            balanceBtn = (Button) itemView.findViewById(R.id.balance_btn);
            uploadBtn = (Button) itemView.findViewById(R.id.upload_btn);
            viewFlipper = (ViewFlipper) itemView.findViewById(R.id.flipper_view1);
            // Taps on the row outside its buttons reach onClick and go to the static listener.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try {
                myClickListener.onItemClick(getAdapterPosition(), v);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Row holder for the add-card form element; its constructor only logs.
     */
    public static class CardAddHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public CardAddHolder(View itemView) {
            super(itemView);
            Log.i(LOG_TAG, "Adding Listener");
        }

        @Override
        public void onClick(View v) {
            System.out.println("ADD CARD CLICKED");
        }
    }

    /**
     * Builds the overflow menu for the card at the given position, showing only the actions that
     * fit its state; the chosen item is handled by MyMenuItemClickListener through
     * lastClickedMorePosition.
     */
    private void showPopupMenu(final View view, int position) {
        // inflate menu
        PopupMenu popup = new PopupMenu(callerActivity
                , view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_card, popup.getMenu());

        // Choosing a card is offered only for an active card that is not already selected.
        if (!mDataset.get(position).isCardActive() || mDataset.get(position).isCardSelected()) {
            popup.getMenu().findItem(R.id.action_choose_card).setVisible(false);
        } else {
            popup.getMenu().findItem(R.id.action_choose_card).setVisible(true);
        }

        // Transfer is hidden for the selected card, for a card whose balances are all zero, and
        // when the card at position 0, the transfer target, is inactive.
        if (mDataset.get(position).isCardSelected() || allCardBalanceZero(mDataset.get(position))
                || !firstCardIsActive()) {
            popup.getMenu().findItem(R.id.action_transfer_balance).setVisible(false);
        } else {
            popup.getMenu().findItem(R.id.action_transfer_balance).setVisible(true);
        }

        // Delete is hidden only for cards that are both active and have a network id.
        if (mDataset.get(position).isCardActive() && mDataset.get(position).isHasNetworkId()) {
            popup.getMenu().findItem(R.id.action_delete_card).setVisible(false);
        } else {
            popup.getMenu().findItem(R.id.action_delete_card).setVisible(true);
        }

        // Exactly one of activate and inactivate is shown, based on whether the card is active.
        if (mDataset.get(position).isCardActive()) {
            popup.getMenu().findItem(R.id.action_inactivate_card).setVisible(true);
            popup.getMenu().findItem(R.id.action_activate_card).setVisible(false);
        } else {
            popup.getMenu().findItem(R.id.action_inactivate_card).setVisible(false);
            popup.getMenu().findItem(R.id.action_activate_card).setVisible(true);
        }

        popup.setOnMenuItemClickListener(new MyMenuItemClickListener());

        popup.show();
    }

    /**
     * Click listener for popup menu items
     */
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        public MyMenuItemClickListener() {
        }

        /**
         * Every action builds query parameters such as "&sid=<sid>&cardno=<number>" from the card
         * at lastClickedMorePosition and passes them to the activity.
         */
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            String constParam = "&sid=" + callerActivity.sid;
            String cardNoParam = "&cardno=" + mDataset.get(lastClickedMorePosition).getCardNo();
            switch (menuItem.getItemId()) {
                case R.id.action_delete_card:
                    // Deleting a card that has a network id and any nonzero balance shows an error
                    // toast instead of the confirmation.
                    if (!allCardBalanceZero(mDataset.get(lastClickedMorePosition))
                            && mDataset.get(lastClickedMorePosition).isHasNetworkId()) {
                        MyToast.makeText(callerActivity,
                                callerActivity.getString(R.string.carddelete_error_balance_not_zero),
                                MyToast.Type.ERROR);
                    } else
                        addDeleteCardConfirmation(constParam + cardNoParam,
                                mDataset.get(lastClickedMorePosition).getUsage());
                    return true;
                case R.id.action_transfer_balance:
                    // The target is always the card at position 0 of the list.
                    addTransferAlert(mDataset.get(lastClickedMorePosition), mDataset.get(0));
                    return true;
                case R.id.action_choose_card:
                    callerActivity.selectCard(constParam + cardNoParam, false);
                    return true;
                case R.id.action_inactivate_card:
                    // The state parameter is 0 to inactivate and 1 to activate; activation also
                    // passes the card number part on its own.
                    callerActivity.inactivateCard(constParam + cardNoParam + "&state=0");
                    return true;
                case R.id.action_activate_card:
                    callerActivity.activateCardGetCvc(constParam + cardNoParam + "&state=1", cardNoParam);
                    return true;
                default:
            }
            return false;
        }
    }

    /**
     * Shows the source and target card numbers in a confirmation dialog; only "yes" starts the
     * transfer in the activity, and "no" just closes the dialog.
     */
    public void addTransferAlert(final Card fromCard, final Card toCard) {
        AlertDialog.Builder builder = new AlertDialog.Builder(callerActivity);
        LayoutInflater inflater = LayoutInflater.from(callerActivity);
        View transferCardsLayout = inflater.
                inflate(R.layout.transfer_confirmation_alert_layout, null);
        TextView textView = (TextView) transferCardsLayout.findViewById(R.id.transfer_cards_textview);
        String newText = callerActivity.getString(R.string.transfer_source)
                + "\n" + fromCard.getFormattedCardNo() + "\n" +
                callerActivity.getString(R.string.transfer_destination) + "\n" +
                toCard.getFormattedCardNo();
        textView.setText(newText);

        builder.setView(transferCardsLayout);


        builder.setPositiveButton(R.string.alertdialog_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Uses the raw card numbers, not the formatted ones shown in the text.
                callerActivity.cardTransfer(fromCard.getCardNo(), toCard.getCardNo());
            }
        });
        builder.setNegativeButton(R.string.alertdialog_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
    }

    /**
     * Asks for confirmation before the activity deletes the card; params carries the session and
     * card number query part, and cardUsage names the card's usage key.
     */
    public void addDeleteCardConfirmation(final String params, final String cardUsage) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(callerActivity);
        } else {
            builder = new AlertDialog.Builder(callerActivity);
        }
        builder.setTitle("")
                .setMessage(R.string.delete_card_confirm_title)
                .setPositiveButton(R.string.alertdialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only on "yes"; "no" closes the dialog without any other effect.
                        callerActivity.deleteCard(params, cardUsage);
                    }
                })
                .setNegativeButton(R.string.alertdialog_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * True when every balance is zero, and also when the card has no balances at all.
     */
    public boolean allCardBalanceZero(Card card) {
        ArrayList<CardBalance> cardBalances = card.getCardBalances();
        for (CardBalance balance : cardBalances) {
            if (balance.getBalanceValue() != 0) return false;
        }
        return true;
    }

    /**
     * Guards against an empty list before reading position 0.
     */
    public boolean firstCardIsActive() {
        return (mDataset.size() > 0) && mDataset.get(0).isCardActive();
    }

    /**
     * Uses Card.equals to skip the given card; with one card or fewer the answer is false without
     * checking.
     */
    public boolean hasOtherActiveCard(Card card) {
        if (mDataset.size() > 1) {
            ArrayList<Card> cards = mDataset;
            for (Card tmpCard : cards) {
                if (!tmpCard.equals(card) && tmpCard.isCardActive()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Inserts into the shared list and notifies only that position, so the rows after it shift
     * without a full rebind.
     */
    public void addItem(Card dataObj, int index) {
        mDataset.add(index, dataObj);
        notifyItemInserted(index);
    }

    /**
     * Removes and notifies only that position; listeners still read each holder's current
     * position, so the rows after it keep the right cards.
     */
    public void deleteItem(int index) {
        mDataset.remove(index);
        notifyItemRemoved(index);
    }

    /**
     * createForm and addFormDatas are required by FormInterface and are left empty here.
     */
    @Override
    public void createForm() {

    }

    @Override
    public void addFormDatas() {

    }
}
