/*
 * Builds colored balance tiles for one card inside a vertical LinearLayout. readdBoxes first
 * removes the views tracked in boxLayouts and then calls addBoxes. With an odd number of balances,
 * addBoxes makes the first balance a full-width tile and pairs the rest into rows of two. addBox
 * creates each tile, colors it from the matching BalanceType and fills it with a title and a
 * formatted value. lastRow carries the open row from a FIRST call to the SECOND call that follows
 * it.
 */
package com.solneria.unipass.cardinfo;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solneria.unipass.MainActivity;
import com.solneria.unipass.R;
import com.solneria.unipass.balance.BalanceType;
import com.solneria.unipass.balance.Card;
import com.solneria.unipass.balance.CardBalance;

import java.util.ArrayList;
import java.util.List;

public class BalanceBoxes
{

    private final MainActivity callerActivity;
    private final LinearLayout balanceLayout;
    /**
     * Holds only the top-level views this class inserted, meaning big tiles and rows but not the
     * tiles inside rows. They occupy the first positions of balanceLayout.
     */
    private List<LinearLayout> boxLayouts = new ArrayList<>();

    public BalanceBoxes(final MainActivity callerActivity, final LinearLayout balanceLayout)
    {
        this.callerActivity = callerActivity;
        this.balanceLayout = balanceLayout;
    }

    public void readdBoxes(final Card card)
    {
        final LayoutInflater inflater = LayoutInflater.from(this.callerActivity);
        // Removing first resets boxLayouts.size(), so insertion indices start again at 0.
        this.removeBoxes();
        this.addBoxes(inflater,card);
    }

    public void removeBoxes()
    {
        //remove all boxes
        for (LinearLayout linearLayout: this.boxLayouts)
        {
            // Only tracked views are removed; any other children of balanceLayout stay.
            balanceLayout.removeView(linearLayout);
        }
        this.boxLayouts.clear();
    }

    public void addBoxes(final LayoutInflater inflater, final Card card)
    {
        // This checks the activity's card list, not the card argument; with no cards nothing is
        // added.
        if (this.callerActivity.cards.size()==0)
        {
            return;
        }

        //add new boxes in correct order
        final List<CardBalance> cardBalances = card.getCardBalances();
        int index=0;
        // Example: with 5 balances, index 0 becomes BIG and index moves to 1; then 1 FIRST, 2
        // SECOND, 3 FIRST, 4 SECOND.
        boolean mod2=(cardBalances.size()%2)!=0;
        if (mod2)
        {
            //if ungerader, mindenkée plusz egy
            addBox(index, cardBalances, BoxType.BIG, this.balanceLayout,inflater);
            index++;
        }

        // The remaining count is even in both the odd and the even case, since one balance is
        // taken off an odd count.
        int mindennel = cardBalances.size()-index;
        int i=index;
        if (mindennel%2==0)
        {
            while (i<cardBalances.size())
            {
                // The offset alternates FIRST and SECOND, so each row receives exactly two tiles.
                addBox(i, cardBalances, (i-index) % 2 == 0 ? BoxType.FIRST : BoxType.SECOND, this.balanceLayout,inflater);
                i++;
                if (i-index==mindennel)
                {
                    break;
                }
            }
        }
    }

    enum BoxType
    {
        BIG, FIRST, SECOND
    }

    /**
     * Row opened by the latest FIRST tile and waiting for its SECOND tile; a SECOND call needs a
     * FIRST call before it.
     */
    private LinearLayout lastRow = null;

    public void addBox(final int index, final List<CardBalance> cardBalances, final BoxType boxType,
                       final LinearLayout balanceLayout, final LayoutInflater inflater)
    {
        //box background
        final CardBalance cardBalance = cardBalances.get(index);
        final BalanceType balanceType = this.callerActivity.balanceTypes.get(cardBalance.getBalanceId());

        // Converts 100dp to pixels for the screen density, e.g. 300 px at density 3.0.
        final int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, this.callerActivity.getResources().getDisplayMetrics());

        final LinearLayout box;
        if (boxType==BoxType.BIG)
        {
            box = new LinearLayout(this.callerActivity);
            box.setOrientation(LinearLayout.VERTICAL);
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.height=height;
            box.setLayoutParams(layoutParams);
            box.setBackgroundColor(0xffff0000);
            // Inserting at boxLayouts.size() keeps tiles in balance order, ahead of any other
            // children.
            balanceLayout.addView(box,this.boxLayouts.size());
            this.boxLayouts.add(box);
        }
        else//kis
        {

            if (boxType==BoxType.FIRST)
            {
                final LinearLayout row = new LinearLayout(this.callerActivity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                rowParams.height=height;
                row.setLayoutParams(rowParams);
                this.lastRow=row;
                balanceLayout.addView(row,this.boxLayouts.size());
                this.boxLayouts.add(row);

                box=new LinearLayout(this.callerActivity);
                box.setOrientation(LinearLayout.VERTICAL);
                // Both tiles in a row carry weight 1, so they share the row width equally.
                box.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,1));
                box.setBackgroundColor(0xffff0000);
                row.addView(box);
            }
            else if (boxType==BoxType.SECOND)
            {
                this.lastRow.setBackgroundColor(0xff0000ff);

                box=new LinearLayout(this.callerActivity);
                box.setOrientation(LinearLayout.VERTICAL);
                box.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,1));
                box.setBackgroundColor(0xff00ff00);
                this.lastRow.addView(box);
                // Cleared so the next FIRST call starts a new row.
                this.lastRow =null;
            }
            else
            {
                box=null;
            }
        }

        // Color.parseColor throws IllegalArgumentException if the string is not a recognized
        // color.
        final int colorLight = Color.parseColor(balanceType.getColorBgLight());
        final int colorDark = Color.parseColor(balanceType.getColorBgDark());

        final int[] colorsBg ={colorLight,colorDark};
        // The light-to-dark vertical gradient replaces the solid background set above.
        final GradientDrawable backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorsBg);
        float cornerRadius=0f;
        backgroundDrawable.setCornerRadius(cornerRadius);
        this.callerActivity.setBackgroundDrawableCompat(box,backgroundDrawable);

        final RelativeLayout boxContentLayout = (RelativeLayout)inflater.inflate(R.layout.box_content_layout,null);
        final int colorAmount = Color.parseColor(balanceType.getColorAmount());
        final int colorTitle = Color.parseColor(balanceType.getColorTitle());

        TextView textView = (TextView)boxContentLayout.findViewById(R.id.box_title_text);
        // Upper-cases the first character, e.g. "deposit" becomes "Deposit"; an empty name would
        // throw here.
        textView.setText(balanceType.getBalanceName().substring(0,1).toUpperCase()+balanceType.getBalanceName().substring(1));
        textView.setTextColor(colorTitle);

        textView = (TextView)boxContentLayout.findViewById(R.id.box_value_text);
        textView.setText(cardBalance.getFormattedValue());
        textView.setTextColor(colorAmount);

        // Inflated without a parent, so the XML root layout_ attributes are dropped and the box
        // supplies default layout params.
        box.addView(boxContentLayout);
    }
}
