package com.jalvetix.balance;

/**
 * Keep the entries in declaration order. The array itself can be changed, because static final
 * only fixes the reference.
 */
public final class StyleableAttributes {
    // attribute resource ids of one styleable, in declaration order
    public static final int[] ATTRIBUTE_IDS = {2130968637, 2130968647, 2130969043, 2130969046, 2130969223, 2130969311, 2130969355, 2130969394};
}
