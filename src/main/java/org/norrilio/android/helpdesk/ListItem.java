package org.norrilio.android.helpdesk;

/**
 * Label/value pair for list widgets. toString returns the label so adapters can display it.
 */
public class ListItem {
    private String label;

    private int value;

    private Object tag;

    public ListItem(int value, String label) {
        this(value, label, null);
    }

    public ListItem(int value, String label, Object tag) {
        this.value = value;
        this.label = label;
        this.tag = tag;
    }

    public String getLabel() {
        return label;
    }

    public Object getTag() {
        return tag;
    }

    public int getValue() {
        return value;
    }

    /**
     * Equality and the hash depend on value only, so items with the same value but different
     * labels or tags are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ListItem)) {
            return false;
        }

        ListItem oo = (ListItem)o;
        return (this.value == oo.value);
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return label;
    }
}
