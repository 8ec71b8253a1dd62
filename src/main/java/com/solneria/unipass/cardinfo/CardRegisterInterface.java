/*
 * Implemented by CardInfoPage so it can clear and seed a page layout and hand over its view
 * flipper.
 */
package com.solneria.unipass.cardinfo;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

public interface CardRegisterInterface {

    void initNewView(LinearLayout ll, LayoutInflater inflater);

    ViewFlipper getViewFlipper();
}
