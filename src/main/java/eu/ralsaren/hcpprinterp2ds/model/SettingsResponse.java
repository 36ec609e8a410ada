/*
 * Holds two port speed values and the remaining settings as raw bytes.
 */
package eu.ralsaren.hcpprinterp2ds.model;

public class SettingsResponse {

    public int portSpeed;
    public int portSpeedDisplay;
    public byte otherSettings[];

}
