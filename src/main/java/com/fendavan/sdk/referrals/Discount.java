package com.fendavan.sdk.referrals;

/**
 * The discount of a referral program (the same fields as an entry of the discount list).
 */
public class Discount {
    public long objectId;
    public double value;
    public String type;
    public double limit;
    public boolean canBeUsed;

    @Override
    public String toString() {
        return "objectId: " + this.objectId +
                "\nvalue: " + this.value +
                "\ntype: " + this.type +
                "\nlimit: " + this.limit +
                "\ncanBeUsed: " + this.canBeUsed;
    }
}
