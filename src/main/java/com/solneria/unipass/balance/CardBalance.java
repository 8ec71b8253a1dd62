/*
 * Reads one balance's type id and whole amount, both required integers, and formats the amount for
 * display.
 */
package com.solneria.unipass.balance;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * The amount a card holds of one balance type.
 */
public class CardBalance {
    private final int balanceId;
    private final int balanceValue;

    public CardBalance(JSONObject json) throws JSONException {
        balanceId = json.getInt("typeid");
        balanceValue = json.getInt("value");
    }

    public int getBalanceId() {
        return balanceId;
    }

    public int getBalanceValue() {
        return balanceValue;
    }

    /**
     * 12000 becomes "12 000 Ft".
     */
    public String getFormattedValue() {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        // Only the grouping separator is replaced; the other symbols follow the device locale.
        // Because the value is an int, no decimal part ever shows.
        symbols.setGroupingSeparator(' ');
        return new DecimalFormat("###,###.## Ft", symbols).format(balanceValue);
    }
}
