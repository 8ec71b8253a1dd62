/*
 * Stand-in for com.sdsmdg.tastytoast.TastyToast (no registry serves it): a Toast whose view is the
 * stand-in layout tasty_toast (its TextView toastMessage), coloured by type, shown at once.
 */
package com.sdsmdg.tastytoast;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solneria.unipass.R;

public class TastyToast {
    public static final int SUCCESS = 1;
    public static final int WARNING = 2;
    public static final int ERROR = 3;
    public static final int INFO = 4;
    public static final int DEFAULT = 5;
    public static final int CONFUSING = 6;

    public static Toast makeText(Context context, String msg, int length, int type) {
        View view = LayoutInflater.from(context).inflate(R.layout.tasty_toast, null);
        TextView text = (TextView) view.findViewById(R.id.toastMessage);
        text.setText(msg);
        int color;
        // Here INFO, DEFAULT and any unknown type all share dark grey, and no icon or animation is
        // drawn. The library, by contrast, gives each type its own styled background and animated
        // icon.
        switch (type) {
            case SUCCESS: color = Color.rgb(0x2E, 0x7D, 0x32); break;
            case WARNING: color = Color.rgb(0xEF, 0x6C, 0x00); break;
            case ERROR: color = Color.rgb(0xC6, 0x28, 0x28); break;
            case CONFUSING: color = Color.rgb(0x6A, 0x1B, 0x9A); break;
            default: color = Color.DKGRAY;
        }
        view.setBackgroundColor(color);
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(length);
        toast.show();
        return toast;
    }
}
