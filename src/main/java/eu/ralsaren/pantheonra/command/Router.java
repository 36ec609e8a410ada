/*
 * Static table from each CommandType to the class that CommandFactory instantiates; each type
 * needs an entry whose class has an accessible no-argument constructor.
 */
package eu.ralsaren.pantheonra.command;

import eu.ralsaren.pantheonra.view.order.command.MakeInvoiceCmd;
import eu.ralsaren.pantheonra.view.order.command.RevertOrderCmd;

import java.util.HashMap;
import java.util.Map;

public class Router {
    public static final Map<CommandType, Class> m = new HashMap();

    static {
        m.put(CommandType.MAKE_INVOICE, MakeInvoiceCmd.class);
        m.put(CommandType.REVERT_INVOICE, RevertOrderCmd.class);
    }
}
