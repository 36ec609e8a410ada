package app.model;

import error.AppException;
import eu.ralsaren.pantheonra.Screens;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** An order or order line from the cloud that lacks a required field is refused with a message naming the cause. */
@RunWith(RobolectricTestRunner.class)
public class OrderJsonErrorTest {

    @Test
    public void orderAndOrderLineWithoutTheirUidAreRefusedWithTheCause() throws Exception {
        Screens.signIn();
        for (Object entity : new Object[] {new Order(), new OrderItem()}) {
            try {
                if (entity instanceof Order) ((Order) entity).fromJson(new JSONObject());
                else ((OrderItem) entity).fromJson(new JSONObject());
                fail(entity + " read from {}");
            } catch (AppException e) {
                assertTrue(e.getMessage(), e.getMessage().matches("(Conversion exception|Error: entity from JSON): .+"));
            }
        }
    }
}
