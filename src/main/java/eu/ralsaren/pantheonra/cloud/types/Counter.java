/*
 * Plain holder for the value of one named counter on one device in one business year.
 */
package eu.ralsaren.pantheonra.cloud.types;

public class Counter {

    public String device_uid;
    public int business_year;
    public String counter_name;
    public int counter_value;

}
