/*
 * Stand-in for the Dorvovan POS terminal SDK com.dorvovan.oaf.apiv3 (vendor SDK, not served by any registry):
 * AlignEnum, line alignment for the built-in printer.
 */
package com.dorvovan.oaf.apiv3.device.printer;

public enum AlignEnum {
    LEFT, CENTER, RIGHT
}
