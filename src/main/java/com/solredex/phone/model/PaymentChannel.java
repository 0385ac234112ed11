/*
 * Data holder for one payment channel: its name, icon file name, an availability flag, and a
 * selection mark used only on the device.
 */
package com.solredex.phone.model;

/**
 * A payment channel offered in a country.
 */
public class PaymentChannel {
    private String name;
    private String icon; // file name under /webapi10/app/img/
    /**
     * Stored and returned as the raw int, so callers compare it with 1 themselves.
     */
    private int isAvailable; // 1 = available
    private boolean selected; // local only

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getIsAvailable() {
        return isAvailable;
    }

    public void setIsAvailable(int isAvailable) {
        this.isAvailable = isAvailable;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
