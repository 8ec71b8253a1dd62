package com.solneria.unipass.purchase;

import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import java.io.StringReader;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * One line item of a purchase; price and total are int amounts.
 */
public class Product {
    public Product(String productKey, int productQuantity, String productName, int productPrice, int productTotal, ItemUnit productItemUnit, String notes) {
        this.productKey = productKey;
        this.productQuantity = productQuantity;
        this.productName = productName;
        this.productPrice = productPrice;
        this.productTotal = productTotal;
        this.productItemUnit = productItemUnit;
        this.notes = notes;
    }

    /**
     * Returns "" when notes are null, empty or fail to parse; otherwise returns " (...)" with CRLF
     * removed. Pack notes are semicolon CSV whose first line is the QUANTITY;ITEM_NAME;VALUE
     * header. Only the ITEM_NAME column is kept, e.g. rows "1;Cola;300" and "2;Chips;200" give "
     * (Cola, Chips)".
     */
    public String getNotes() {
        String productNotesPrefix = " (";
        String productNotesSuffix = ")";
        String productNotesStr = "";
        // check packs (it is csv formatted string)
        if (!(this.notes == null || this.notes.equals(""))) {
            if (this.notes.contains("QUANTITY;ITEM_NAME;VALUE")) {
                StringBuilder strbuf = new StringBuilder();

                CSVParser csvparser = new CSVParserBuilder().withSeparator(';').withIgnoreQuotations(true).build();
                // withSkipLines(1) drops the first line whatever it holds, so the header has to be
                // that line.
                CSVReader csvReader = new CSVReaderBuilder(new StringReader(this.notes)).withSkipLines(1).withCSVParser(csvparser).build(); // skip header line with 1
                List<String[]> allElements = null;
                try {
                    allElements = csvReader.readAll();

                    int index = 0;
                    for (String[] sub : allElements) {
                        if (index != 0) {
                            strbuf.append(", ");
                        }
                        strbuf.append(sub[1]); // 1: name 2: value, so extract the name of the product because this is the second element of the array
                        index++;
                    }
                    productNotesStr = productNotesPrefix + strbuf.toString().replace("\r\n", "") + productNotesSuffix;

                } catch (Exception e1) {
                    e1.printStackTrace();
                    productNotesStr = "";
                }

            } else {
                // normal text
                productNotesStr = productNotesPrefix + this.notes.replace("\r\n", "") + productNotesSuffix; // display notes of purchase
            }
        } else {
            productNotesStr = "";
        }
        return productNotesStr;
    }

    public int getProductQuantity() {
        return productQuantity;
    }

    public String getProductName() {
        return productName;
    }

    public int getProductPrice() {
        return productPrice;
    }

    /**
     * The sign comes only from multiply, because the total is taken as an absolute value first.
     * With '.' as the grouping separator, total 12500, multiply -1 and currency "EUR" give
     * "-12.500 EUR".
     */
    public String getFormattedValue(String currency, int multiply) {
    DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
    symbols.setGroupingSeparator('.');
    DecimalFormat formatter = new DecimalFormat("###,###.## " + currency, symbols); // space between number and unit
    return formatter.format(Math.abs(productTotal) * multiply);
    }

    public ItemUnit getProductItemUnit() {
        return productItemUnit;
    }

    /**
     * Returns "" when the item or display unit key is unknown, or when the unit hides a quantity
     * of 1.
     * Otherwise the quantity is converted into the display unit by the ratio of multipliers: 3
     * units of multiplier 500 shown in a unit of multiplier 1000 give 3 * 0.5 = 1.5.
     */
    public String getQuantityStr(PurchasePage ownerPage) {
        ItemUnit itemUnitData = getProductItemUnit();
        Unit displayUnit, itemUnit;
        String tmpStr;
        float ratio;

        itemUnit =  ownerPage.getUnitByKey(itemUnitData.unitKey);

        if (itemUnit == null) {
            return "";
        }

        if (itemUnit.hideOne && itemUnitData.quantity == 1) { // the hiding makes sense only if the quantity is one
            return "";
        }

        displayUnit = ownerPage.getUnitByKey(itemUnitData.displayUnitKey);

        if (displayUnit == null) {
            return "";
        }

        // Here is an assumption that the all potential unitdisplay is exactly the smallest standard unit what is enough for the current situation
        // It works well for kg and dkg, and for litre and cl and ml
        // Simply because number of positions after decimal point contains a pretty final number
        // == itemunit is not a relative comparing because it always contains the same unit.ref
        ratio = displayUnit != itemUnit ? (float) itemUnit.unitMultiplier / (float) displayUnit.unitMultiplier : 1;

        NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
        numberFormat.setMaximumFractionDigits(1);
        numberFormat.setMinimumFractionDigits(0); // 1,0 --> 1; 1,2 --> 1,2
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
        // Float product, at most one fraction digit, rounded half-up, with default-locale
        // separators.
        tmpStr = numberFormat.format(itemUnitData.quantity * ratio);

        return tmpStr + " " + displayUnit.unitName;
    }

    /**
     * Wraps a non-empty quantity as " (...)" so it can be appended straight after the product
     * name.
     */
    public String getQuantityStrWithParentheses(PurchasePage purchasePage) {
        String tmpQuantityStr = getQuantityStr(purchasePage);

        if (tmpQuantityStr == null || tmpQuantityStr.equals("")) {
            return "";
        }
        return " (" + tmpQuantityStr + ")";
    }

    private String productKey;

    private int productQuantity;

    private String productName;

    private int productPrice;

    private int productTotal;

    private ItemUnit productItemUnit;

    private String notes;
}
