package eu.ralsaren.posprinting;

/**
 * Printer model and transport pairs that PrinterFactory can build.
 */
public enum PrinterType {
    POS_BT,
    POS_USB,
    POS_ETH,
    RONGTA_BT,
    RONGTA_BT_NEW,
    RONGTA_USB,
    RONGTA_USB_NEW,
    OCPP_M05_BT,
    OCPP_M05_USB,
    STAR_USB,
    PLAIN_ETH,
    PLAIN_BT,
    HP_ETH,
    HP_BT,
    SUNMI_BT
}
