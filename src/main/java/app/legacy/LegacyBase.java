/*
 * Empty subclass of BaseObject adding no fields or methods.
 */
package app.legacy;

import core.BaseObject;

public class LegacyBase extends BaseObject {
}
