/*
 * Registers ComponentA with ComponentRegistry when the class is first initialized.
 */
package app.registry;

import app.base.BaseComponent;
import app.typeregistry.ComponentRegistry;

public class ComponentA extends BaseComponent {

    static {
        ComponentRegistry.register(ComponentA.class);
    }

}
