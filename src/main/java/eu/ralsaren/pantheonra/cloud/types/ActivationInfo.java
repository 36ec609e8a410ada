/*
 * Holds activation data for a serial number and tax id with its device list; the list starts
 * empty, not null.
 */
package eu.ralsaren.pantheonra.cloud.types;

import java.util.ArrayList;

public class ActivationInfo {

    public String serialNo;
    public String taxId;
    public String password;
    public String error;
    public ArrayList<DeviceInfo> devices = new ArrayList<>();
}
