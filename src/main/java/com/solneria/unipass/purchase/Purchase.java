/*
 * Holds one receipt as loaded: identifiers, merchant, raw timestamp, signed amount, product list
 * and the flags for top-up, misc, transfer, redeem, cancellation and zero-sum sale. The
 * constructor parses the timestamp once into a Date plus short date and time strings, and formats
 * the amount once into purchasePriceFormatted. The month and day getters parse the raw string
 * again on every call. The list adapters read these formatted strings, the description and the
 * type label, and the flags decide which of them are shown.
 */
package com.solneria.unipass.purchase;

import com.solneria.unipass.MainActivity;
import com.solneria.unipass.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Purchase {
    private String purchaseId; // RECEIPTID
    private String purchaseMerchant; // MERCHANT
    private String purchaseMerchantKey; // MERCHANTKEY
    private String purchaseVenue; // VENUE
    private String purchaseDate; // DATE
    private String purchaseTime; // DATE
    private Date purchaseDateFullDate; // DATE
    /**
     * Kept in its raw "yyyy-MM-dd HH:mm:ss" form so that getPurchaseMonth and getPurchaseDay can
     * parse it again.
     */
    private final String purchaseDateFull; // DATE - the full raw original datestamp
    private String currency; // datastore currency
    private String dispCurrency; // display currency
    /**
     * Stored as an int; every check here treats any value above 0 as a top-up.
     */
    private int purchaseTopUp;
    private String purchasePriceFormatted;
    private boolean purchaseMisc;
    private boolean purchaseTransfer;
    private boolean purchaseRedeem;

    private boolean sellZero;

    /**
     * Signed amount. Its sign sets the price color in the history list, and getFormattedValue
     * formats it with that sign.
     */
    private int purchaseAmount;

    private int purchaseType; // TYPE

    private List<Product> products;

    /**
     * non-empty for a cancellation (storno), otherwise null or an empty string
     */
    private String purchaseCancellation;

    /**
     * Create a physical layer object of purchase
     * @param receiptId Receiptid
     * @param merchant merchant
     * @param merchantKey merchant key
     * @param venue venue
     * @param purchaseDateFullF date raw format (yyyy-MM-dd HH:mm:ss)
     * @param amount - value of the purchase (positive or negative values)
     * @param purchaseType type of purchase
     * @param products product list
     * @param currency base currency of account
     * @param dispCurrency currency to display value
     */
    public Purchase(String receiptId, String merchant, String merchantKey, String venue, String purchaseDateFullF, int amount, int purchaseType, List<Product> products, String currency, String dispCurrency, int purchaseTopUp, boolean purchaseMisc, boolean purchaseTransfer, boolean purchaseRedeem, String purchaseCancellation, boolean sellZero) {
        this.purchaseId = receiptId;
        this.purchaseMerchant = merchant;
        this.purchaseMerchantKey = merchantKey;
        this.purchaseVenue = venue;
        this.purchaseDateFull = purchaseDateFullF;


        // When parsing fails, the stack trace is printed and purchaseDateFullDate, purchaseDate
        // and purchaseTime stay null; the remaining fields are still set. Example: a time part of
        // 14:07:09 yields purchaseTime "14:07:09".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
                this.purchaseDateFullDate = simpleDateFormat.parse(purchaseDateFullF);
            this.purchaseDate = new SimpleDateFormat("yy.MM.dd.").format(this.purchaseDateFullDate);
            this.purchaseTime = new SimpleDateFormat("HH:mm:ss").format(this.purchaseDateFullDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        this.purchaseAmount = amount;
        this.purchaseType = purchaseType;
        this.products = products;
        this.currency = currency;
        this.dispCurrency = dispCurrency;
        this.purchaseTopUp = purchaseTopUp;
        this.purchaseMisc = purchaseMisc;
        this.purchaseTransfer = purchaseTransfer;
        this.purchaseRedeem = purchaseRedeem;
        this.purchaseCancellation = purchaseCancellation;
        this.sellZero = sellZero;

        // Computed last because it needs dispCurrency and purchaseAmount, both assigned above.
        purchasePriceFormatted = getFormattedValue();
    }

    public String getFormattedValue() {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        symbols.setGroupingSeparator('.');
        // The grouping separator is forced to '.', and the decimal separator comes from the
        // default locale. Example: an amount of -12500 formats as "-12.500 " followed by
        // dispCurrency.
        DecimalFormat formatter = new DecimalFormat("###,###.## " + this.dispCurrency, symbols); // space between number and unit
        return formatter.format(this.purchaseAmount);
    }

    public List<Product> getProducts() {
        return products;
    }

    public String getDispCurrency() {
        return dispCurrency;
    }

    public String getPurchaseMerchant() {
        return purchaseMerchant;
    }

    public String getPurchaseMerchantKey() {
        return purchaseMerchantKey;
    }

    public String getPurchaseVenue() {
        return purchaseVenue;
    }

    public String getPurchaseDate() { return purchaseDate; }

    public String getPurchaseTime() { return purchaseTime; }

    /**
     * Uses the default locale's short month name, drops a trailing period such as "sept." becoming
     * "sept", and upper-cases it to "SEPT". Returns "" when the raw string does not parse.
     */
    public String getPurchaseMonth() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = simpleDateFormat.parse(this.purchaseDateFull);
            String convertedTime = new SimpleDateFormat("MMM").format(date);
            if (convertedTime.endsWith(".")) {
                convertedTime = convertedTime.substring(0, convertedTime.length() -1);
            }
            return convertedTime.toUpperCase(); // upper case in all cases
        }
        catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Day of month without a leading zero: day 05 becomes "5".
     */
    public String getPurchaseDay() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = simpleDateFormat.parse(this.purchaseDateFull);
            return new SimpleDateFormat("d").format(date);
        }
        catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Uses the Date parsed in the constructor and returns "" if that parse failed. For 14:07:09
     * this gives "14:07", and getPurchaseTimeSec gives ":09", so together they rebuild the full
     * time.
     */
    public String getPurchaseTimeWithoutSec() {
        String returnValue = "";

        try {
            if (purchaseDateFullDate != null) {
                returnValue = new SimpleDateFormat("HH:mm").format(this.purchaseDateFullDate);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    public String getPurchaseTimeSec() {
        String returnValue = "";

        try {
            if (purchaseDateFullDate != null) {
                returnValue = new SimpleDateFormat(":ss").format(this.purchaseDateFullDate);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getPurchaseDispCurrency() {
        return dispCurrency;
    }

    public int getPurchaseTopUp() {
        return purchaseTopUp;
    }

    public boolean isPurchaseMisc() {
        return purchaseMisc;
    }

    public boolean isPurchaseTransfer() {
        return purchaseTransfer;
    }

    public boolean isPurchaseRedeem() {
        return purchaseRedeem;
    }

    public int getPurchaseAmount() {
        return purchaseAmount;
    }

    public String getPurchaseFormattedPrice() {
        return purchasePriceFormatted;
    }

    /**
     * Joins the products with ", ". For a top-up, misc, transfer or redeem purchase only names are
     * listed; otherwise each entry reads like "2x Cola" plus an optional unit suffix such as "
     * (1,5 l)". An empty product list gives "".
     */
    public String getPurchaseFormattedDescription(PurchasePage purchasePage) {
        StringBuilder stringBuilder = new StringBuilder();
        int index = 0;
        for(Product actualProduct : this.getProducts()) {
            if (index != 0) {
                stringBuilder.append(", ");
            }
            // TOPUP and Purchase view modes are different...
            if (this.getPurchaseTopUp() > 0 || this.isPurchaseMisc() || this.isPurchaseTransfer() || this.isPurchaseRedeem()) {
                stringBuilder.append(actualProduct.getProductName());
            } else {
                stringBuilder.append(actualProduct.getProductQuantity() + "x " + actualProduct.getProductName() + actualProduct.getQuantityStrWithParentheses(purchasePage));
            }
            index++;
        }
        return stringBuilder.toString();
    }

    public String getPurchaseCancellation() {
        return purchaseCancellation;
    }

    public boolean isSellZero() {
        return sellZero;
    }

    /**
     * The checks run in order, so a cancelled top-up is labelled storno. A misc purchase that is
     * none of the other kinds falls through to buy.
     */
    public String getPurchaseType(MainActivity callerActivity) {
        if (this.getPurchaseCancellation() != null && !this.getPurchaseCancellation().equals("")) {
            return callerActivity.getString(R.string.storno);
        } else {
            if (this.getPurchaseTopUp() > 0) {
                return callerActivity.getString(R.string.topup);
            } else {
                if (this.isPurchaseTransfer()) {
                    return callerActivity.getString(R.string.transfer2);
                } else {
                    if (this.isPurchaseRedeem()) {
                        return callerActivity.getString(R.string.redeem);
                    } else {
                        return callerActivity.getString(R.string.buy);
                    }
                }
            }
        }
    }
}
