/*
 * Pager adapter that serves pages from a list of page objects and builds tab titles that combine a
 * tinted icon with text. instantiateItem asks each page object for its layout and uses the layout
 * itself as the page key, which isViewFromObject compares by identity and destroyItem removes.
 * getPageTitle picks the icon and label from the position and from whether the activity has the
 * users page, and colours the selected tab differently from the rest.
 */
package com.solneria.unipass;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class MyViewPagerAdapter extends PagerAdapter {

    private final MainActivity mainActivity;
    private final ArrayList<ViewPagerPageParent> viewPagerPageParents;

    public MyViewPagerAdapter(MainActivity mainActivity, ArrayList<ViewPagerPageParent> viewPagerPageParents) {
        this.mainActivity = mainActivity;
        this.viewPagerPageParents = viewPagerPageParents;
    }

    @Override
    public int getCount() {
        return viewPagerPageParents.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        ViewPagerPageParent pageParent = viewPagerPageParents.get(position);
        ViewGroup layout = pageParent.createLayout(container);

        // The returned view is the page key, which matches the identity check in isViewFromObject.
        container.addView(layout, 0);
        return layout;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        Drawable image;
        int iconId;
        String titleString;

        // With the users page the order is data, card, transactions; without it, card then
        // transactions. For example, position 1 is card when hasUserViewController is true and
        // transactions when it is false.
        if (mainActivity.hasUserViewController && position == 0)
        {
            image = ContextCompat.getDrawable(mainActivity, R.drawable.users_tab);
            titleString = mainActivity.getString(R.string.datas);
            iconId = R.drawable.users_tab;
        }
        else if ((mainActivity.hasUserViewController && position == 1) || (!mainActivity.hasUserViewController && position == 0))
        {
            image = ContextCompat.getDrawable(mainActivity, R.drawable.ui_1_panel);
            titleString = mainActivity.getString(R.string.card);
            iconId = R.drawable.ui_1_panel;
        }
        else
        {
            image = ContextCompat.getDrawable(mainActivity, R.drawable.bullet_list);
            titleString = mainActivity.getString(R.string.transactions);
            iconId = R.drawable.bullet_list;
        }
        image.setBounds(0, 0, image.getIntrinsicWidth() / 2, image.getIntrinsicHeight() / 2);

        SpannableString sb = new SpannableString("  " + titleString); // space added before text for drawable
        int tintColor;

        // The selected tab uses the highlight colour and every other tab uses white; a title
        // changes colour only when the pager asks for it again.
        if (mainActivity.viewPager.getCurrentItem() == position)
        {
            tintColor = CompatMethods.getColorCompat(mainActivity, R.color.choosen_card_prev);
        }
        else
        {
            tintColor = Color.WHITE;
        }
        image.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP));

        // The span loads the icon again from iconId and applies tintColor itself when it draws.
        ImageSpan span = new CenteredImageSpan(MainActivity.instance, iconId, tintColor);
        // The icon covers only the first character and the text colour covers the rest.
        sb.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan sp = new ForegroundColorSpan(tintColor);
        sb.setSpan(sp, 1, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sb;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

}
