/*
 * Builds one card from a server JSON object and formats its number and dates for display. usage,
 * bearer and cardno are required and throw JSONException when absent, while the dates and flags
 * are optional. Each entry of the optional balances array becomes a CardBalance. imageState is the
 * only field that changes after construction.
 */
package com.solneria.unipass.balance;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * One card of the account as the server lists it, with its balances. imageState tells whether the
 * card's picture is known to exist; it starts unknown, so the picture is looked up on first show.
 */
public class Card {
    public enum ImageState {
        UNKNOWN,
        NOT_EXISTS,
        EXISTS,
        FAILED
    }

    public ImageState imageState = ImageState.UNKNOWN;

    private final String usage;
    private final String cardBearer;
    private final String cardNo;
    private final String validUntil;
    private final String usageStarted;
    private final String registered;
    private final boolean cardSelected;
    private final boolean cardActive;
    private final boolean canTopup;
    private final boolean hasNetworkId;
    private final ArrayList<CardBalance> cardBalances = new ArrayList<>();

    public Card(JSONObject json) throws JSONException {
        usage = json.getString("usage");
        cardBearer = json.getString("bearer");
        cardNo = json.getString("cardno");
        // optString gives "" for a missing date; formatDate then returns "" unchanged because it
        // does not parse.
        validUntil = json.optString("validuntil");
        usageStarted = json.optString("usagestarted");
        registered = json.optString("registered");
        // A flag counts as set only when it is exactly 1; a missing key reads as 0 and so gives
        // false.
        cardSelected = json.optInt("selected") == 1;
        cardActive = json.optInt("active") == 1;
        canTopup = json.optInt("cantopup") == 1;
        hasNetworkId = json.optInt("hasnetworkid") == 1;
        JSONArray balances = json.optJSONArray("balances");
        // A missing balances array leaves the list empty instead of failing, but a malformed entry
        // inside it still throws.
        for (int i = 0; balances != null && i < balances.length(); i++) {
            cardBalances.add(new CardBalance(balances.getJSONObject(i)));
        }
    }

    /**
     * "2019-09-01" becomes "2019.09.01."; a date in another form is shown as it came.
     */
    private static String formatDate(String date) {
        try {
            // Both formats use Locale.US, so digits and separators do not follow the device's
            // locale.
            return new SimpleDateFormat("yyyy.MM.dd.", Locale.US).format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    public String getUsage() {
        return usage;
    }

    public String getCardBearer() {
        return cardBearer;
    }

    public String getCardNo() {
        return cardNo;
    }

    /**
     * "1234567890" becomes "1234-5678-90".
     */
    public String getFormattedCardNo() {
        // Each run of four digits that has another digit after it gets a dash, so a length that is
        // a multiple of four ends without a dash: "12345678" becomes "1234-5678".
        return cardNo.replaceAll("(\\d{4})(?=\\d)", "$1-");
    }

    public String getFormattedValidUntil() {
        return formatDate(validUntil);
    }

    public String getFormattedUsageStarted() {
        return formatDate(usageStarted);
    }

    public String getFormattedRegistered() {
        return formatDate(registered);
    }

    public boolean isCardSelected() {
        return cardSelected;
    }

    public boolean isCardActive() {
        return cardActive;
    }

    public boolean isCanTopup() {
        return canTopup;
    }

    public boolean isHasNetworkId() {
        return hasNetworkId;
    }

    /**
     * Returns the list itself, so a caller's changes to it show up in this card.
     */
    public ArrayList<CardBalance> getCardBalances() {
        return cardBalances;
    }
}
