package com.solneria.unipass.purchase;

/**
 * unitMultiplier scales quantities between units: Product.getQuantityStr divides the item unit's
 * multiplier by the display unit's. hideOne suppresses the quantity text when the quantity is 1.
 */
public class Unit {
    // unit of measurement referenced by product item units
    // e.g: 50gr - it is one kind of carrot, another kind is on ton
    // in case of simple integer item it is a pack/piece/box ... etc


    public Unit(String unitKey, String unitName, double multiplied, int unitCategoryCode, boolean hideOne) {
        this.unitKey = unitKey;
        this.unitName = unitName;
        this.unitMultiplier = multiplied;
        this.unitCategoryCode = unitCategoryCode;
        this.hideOne = hideOne;
    }

    public String unitKey;

    public String unitName;

    public double unitMultiplier;

    public int unitCategoryCode;

    public boolean hideOne;

}
