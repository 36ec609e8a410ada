/*
 * Empty public class that declares no constants or methods.
 */
package app.invoice2;

public class XmlConstants
{
}
