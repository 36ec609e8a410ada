/*
 * Tests the Bluetooth scale path of the cash register under Robolectric. A device shadow set for
 * the whole class connects every RFCOMM socket to the shared SCALE object, so bytes the app writes
 * reach it and its replies are read back. A second socket shadow, added per test, makes connect
 * throw. The failure tests check that each of three connection classes reports
 * SOCKET_CONNECTION_FAILED. The main test starts the register, runs the scale service's start
 * command by hand, places a weight, and checks that the price was sent and that the weight became
 * the line's quantity.
 */
package eu.ralsaren.pantheonra.view.register;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.config.AppSettings;
import app.model.Invoice2;
import app.model.InvoiceItem;
import app.model.MeasureUnit;
import app.model.Product;
import app.model.TaxGroup;
import app.money.BillingFixture;
import app.money.JournalManager;
import app.money.Money;
import bluetooth.scale.ConnectionState;
import bluetooth.scale.ScaleConnection;
import eu.ralsaren.pantheonra.ScaleService;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.ScaleModel;
import eu.ralsaren.pantheonra.view.ProcessesActivity;
import eu.ralsaren.standin.ScaleStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A weighed product: the cash register sends its price to the Bluetooth scale and takes the weight as the line's quantity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScaleWeighingTest.ScaleOnBluetooth.class)
public class ScaleWeighingTest {

    /**
     * Static, so the device shadow can reach it. It keeps what a test places on it and the prices
     * it receives.
     */
    static final ScaleStandIn SCALE = new ScaleStandIn();

    /** Robolectric's Bluetooth device whose serial sockets lead to the scale stand-in. */
    @Implements(BluetoothDevice.class)
    public static class ScaleOnBluetooth extends ShadowBluetoothDevice {
        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // The socket Robolectric built is kept and only its streams are redirected, so the
            // app's own connect and read code still runs.
            BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            SCALE.attach(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
            return socket;
        }
    }

    /** A scale out of range: no socket to it connects. */
    @Implements(BluetoothSocket.class)
    public static class ScaleOutOfRange extends ShadowBluetoothSocket {
        @Implementation
        @Override
        protected void connect() throws IOException {
            // Every connect fails with an IOException, which each connection class must turn into
            // its failed state.
            throw new IOException("read failed, socket might closed or timeout");
        }
    }

    @Test
    @Config(shadows = ScaleOutOfRange.class)
    public void aScaleOutOfRangeIsNotTakenAsConnected() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals(ConnectionState.SOCKET_CONNECTION_FAILED, new ScaleConnection("00:11:22:33:44:55").connect());
    }

    @Test
    @Config(shadows = ScaleOutOfRange.class)
    public void theScaleServiceDoesNotTakeAScaleOutOfRangeAsConnected() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals(hardware.scale.ConnectionState.SOCKET_CONNECTION_FAILED,
                new hardware.scale.BluetoothConnector("00:11:22:33:44:55").connect());
    }

    @Test
    @Config(shadows = ScaleOutOfRange.class)
    public void theLibelaConnectionDoesNotTakeAScaleOutOfRangeAsConnected() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals(eu.ralsaren.bluetooth.libela.ConnectionStatus.SOCKET_CONNECTION_FAILED,
                new eu.ralsaren.bluetooth.libela.BluetoothConnection("00:11:22:33:44:55").connect());
    }

    @Test
    public void weightFromTheScaleBecomesTheLineQuantity() throws Exception {
        Screens.signIn();
        Screens.openJournal();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AppSettings.setScaleModel(ScaleModel.G30, false);
        // Any address works, because every socket created through the device shadow leads to
        // SCALE.
        AppSettings.setScaleAddress("00:11:22:33:44:55", false);
        MeasureUnit kg = new MeasureUnit();
        kg.measureUid = "KG";
        kg.measureRef = "kg";
        kg.name = "Kilogram";
        kg.unit = eu.ralsaren.pantheonra.enums.MeasureUnit.KG;
        kg.quantity = Money.ONE;
        kg.save();
        // 10.00 net plus the 25 % tax group gives the 12.50 price with tax.
        TaxGroup group = BillingFixture.taxGroup("25", "0.25");
        Product cheese = Screens.product();
        cheese.taxGroupId = group.rowId;
        cheese.productName = "Sir";
        cheese.priceWithTax = new Money("12.50");
        cheese.price = new Money("10.00");
        cheese.priceFee = Money.ZERO;
        cheese.measureId = kg.rowId;
        cheese.scale = true;
        cheese.forSale = true;
        cheese.save();
        Invoice2 invoice = JournalManager.createInvoice(InvoiceType.INVOICE);
        // The totals start at zero before the weighed line is added.
        invoice.totalAmount = Money.ZERO;
        invoice.totalAmountWithTax = Money.ZERO;
        invoice.totalTax = Money.ZERO;
        invoice.totalAmountFee = Money.ZERO;
        invoice.save();
        Activity home = Screens.show(ProcessesActivity.class, new Intent());
        CashRegisterActivity.start(home);
        CashRegisterActivity register = (CashRegisterActivity) Screens.next(home);

        // the register started the scale service; Android runs its start command
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ScaleService.class.getName(), started.getComponent().getClassName());
        ScaleService service = boundScaleService();
        service.onStartCommand(started, 0, 1);
        // Waits up to 5 s, in 20 ms steps, for the service's scale connection, then 100 ms more
        // before idling the main looper.
        long end = System.currentTimeMillis() + 5000;
        while (!service.isScaleConnected() && System.currentTimeMillis() < end) Thread.sleep(20);
        Thread.sleep(100);
        Screens.idle();

        // A reading of 1250 on the scale becomes a quantity of 1.25 below, i.e. it is divided by
        // 1000.
        SCALE.place(1250);
        // onDocumentChanged with the cheese is what sends its price to the scale and waits for a
        // reading.
        register.onDocumentChanged(cheese);
        end = System.currentTimeMillis() + 5000;
        // Fails after 5 s if no reading with a gross weight arrives. The main looper is idled
        // between polls so that posted work runs.
        while (service.getLastReading() == null || service.getLastReading().grossWeight == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no reading from the scale");
            Thread.sleep(20);
            Screens.idle();
        }
        // The extra 200 ms lets the register write the reading into the invoice line.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        // The first price SCALE received is 1250, which is the 12.50 price with tax in hundredths.
        assertEquals(Arrays.asList(1250), SCALE.prices().subList(0, 1));
        List<InvoiceItem> lines = Invoice2.findById(invoice.rowId).getItems();
        assertEquals(1, lines.size());
        assertEquals("Sir", lines.get(0).productName);
        assertEquals(new Money("1.25"), lines.get(0).quantity);
    }

    private static ScaleService boundScaleService() {
        // A one-element array lets the anonymous connection store the service while the variable
        // stays effectively final.
        final ScaleService[] bound = new ScaleService[1];
        RuntimeEnvironment.getApplication().bindService(new Intent(RuntimeEnvironment.getApplication(), ScaleService.class),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        bound[0] = ((ScaleService.LocalBinder) binder).getService();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        // Idling delivers onServiceConnected. If the binding has not connected by then, the result
        // is null.
        Screens.idle();
        return bound[0];
    }
}
