/*
 * Holds one balance kind read from a server JSON object: its name and four colours, kept as the
 * text the server sent. Every field is required, so a missing key makes the constructor throw
 * JSONException and no partly filled object is ever made.
 */
package com.solneria.unipass.balance;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A kind of balance (for example meal credit) with the colours its boxes are drawn in.
 */
public class BalanceType {
    private final String balanceName;
    private final String colorBgLight;
    private final String colorBgDark;
    private final String colorAmount;
    private final String colorTitle;

    public BalanceType(JSONObject json) throws JSONException {
        balanceName = json.getString("name");
        colorBgLight = json.getString("colorbglight");
        colorBgDark = json.getString("colorbgdark");
        colorAmount = json.getString("coloramount");
        colorTitle = json.getString("colortitle");
    }

    public String getBalanceName() {
        return balanceName;
    }

    public String getColorBgLight() {
        return colorBgLight;
    }

    public String getColorBgDark() {
        return colorBgDark;
    }

    public String getColorAmount() {
        return colorAmount;
    }

    public String getColorTitle() {
        return colorTitle;
    }
}
