package com.appyvet.materialrangebar;

/**
 * Part of the RangeBar stand-in: turns a pin's value into its label.
 */
public interface IRangeBarFormatter {

    String format(String value);
}
