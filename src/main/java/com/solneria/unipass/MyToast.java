/*
 * Maps its own toast types onto the TastyToast library and enlarges the message text. makeText
 * picks the library type, creates a short toast and sets its message view to 18sp.
 */
package com.solneria.unipass;

import android.widget.TextView;
import android.widget.Toast;

import com.sdsmdg.tastytoast.TastyToast;

public class MyToast {

    public enum Length
    {
        LENGTH_SHORT,
        LENGTH_LONG
    }

    public enum Type
    {
        SUCCESS,
        ERROR,
        CONFUSING
    }

    public static void makeText(MainActivity mainActivity, String text, Type type)
    {
        // A null Type keeps the same code as SUCCESS.
        int toastType = TastyToast.SUCCESS;

        if (type == Type.SUCCESS)
        {
            toastType = TastyToast.SUCCESS;
        }
        else if(type == Type.ERROR)
        {
            toastType = TastyToast.ERROR;
        }
        else if (type == Type.CONFUSING)
        {
            toastType = TastyToast.CONFUSING;
        }

        // Always built with the short length.
        Toast toast = TastyToast.makeText(mainActivity, text, Toast.LENGTH_SHORT, toastType);
        try {
            TextView textview = (TextView) toast.getView().findViewById(R.id.toastMessage); //id of the toast's textview
            textview.setTextSize(18);
        }
        catch (Exception ex)
        {
            // If the toast layout has no toastMessage view, the default text size stays and the
            // stack trace is printed.
            ex.printStackTrace();
        }
    }
}
