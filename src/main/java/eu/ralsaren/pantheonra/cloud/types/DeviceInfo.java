/*
 * Holds a device's description, identifier and password; as text it shows only the description.
 */
package eu.ralsaren.pantheonra.cloud.types;

public class DeviceInfo {

    public String description;
    public String identifier;
    public String password;

    @Override
    public String toString() {
        return description;
    }
}
