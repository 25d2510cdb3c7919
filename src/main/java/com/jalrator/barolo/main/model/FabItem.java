/*
 * Holds one button entry with an icon, texts and a sort position, and orders entries by that
 * position alone, so sorting a list puts lower sortOrder values first.
 */
package com.jalrator.barolo.main.model;

public class FabItem implements Comparable {

    public int iconResId;
    public String label;
    public String subtitle;
    private String lowerLabel;
    private String hint;
    private int sortOrder;

    @Override
    public int compareTo(Object another) {
        FabItem next = (FabItem) another;
        // Explicit comparisons instead of subtraction avoid overflow; for example, 2 against 5
        // returns -1 and equal orders return 0.
        if (this.sortOrder < next.sortOrder) {
            return -1;
        } else if (this.sortOrder == next.sortOrder) {
            return 0;
        } else {
            return 1;
        }
    }


    public FabItem(int iconResId, String label, String subtitle, String hint, int sortOrder) {
        this.iconResId = iconResId;
        this.label = label;
        this.subtitle = subtitle;
        // Lower-casing here means a null label throws at construction.
        this.lowerLabel = label.toLowerCase();
        this.hint = hint;
        this.sortOrder = sortOrder;
    }
}
