package com.solneria.unipass.purchase;

/**
 * Quantity of a product in a unit. Product.getQuantityStr resolves unitKey and displayUnitKey
 * through PurchasePage.getUnitByKey.
 */
public class ItemUnit {
    // this class represents measurement in case of items types
    // when netto is more product like noodles it can separeated to 150g and 350g, or 5 x ..
    // or any appearances

    public ItemUnit(String unitKey, String displayUnitKey, boolean isDefault, int quantity)
    {
        this.unitKey = unitKey;
        this.displayUnitKey = displayUnitKey;
        this.isDefault = isDefault;
        this.quantity = quantity;
    }

    public String unitKey;

    public String displayUnitKey;

    public boolean isDefault;

    public int quantity;
}
