// Stand-in for the Tune library's event item, which no registry here serves.
package com.tune;

public class g {
    private final String itemName;

    public g(String itemName) {
        this.itemName = itemName;
    }

    @Override
    public String toString() {
        return itemName;
    }
}
