/*
 * Hosts the printer settings controller through the fragment lifecycle and forwards activity
 * results and dialog button events to it. The controller is registered on the default EventBus
 * only between onStart and onStop, so events posted while the fragment is stopped do not reach it.
 * On every stop, any connecting indicator is dismissed and the controller's settings are saved.
 * The subclass must bind the controller in onCreateView before these callbacks use it.
 */
package eu.ralsaren.pantheonra.view.config.printer;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import app.dialog.QuantityDialogListener;
import app.dialog.SingleChoiceDialogFragmentCompat;
import app.printer.ui.PrinterFragmentController;
import app.settings.SelectIpDialogFragment;
import app.ui2.HelpFragment;

import eu.ralsaren.pantheonra.util.PosTerminalHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * Delegates everything to one controller. Dialog results are routed by the tag each dialog was
 * shown with (positive: onConfirmed, negative: onCancelled, back: onDismissed).
 */
public abstract class ConfigPrinterFragmentBase extends HelpFragment implements QuantityDialogListener {

    /**
     * One controller per fragment instance, created with the fragment; subclasses bind it to their
     * inflated view.
     */
    protected PrinterFragmentController _c = new PrinterFragmentController();

    @Override
    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(_c);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(_c);
        // Runs on every stop after unregistering, so leaving the screen always persists whatever
        // the controller currently holds.
        _c.dismissConnecting(getView());
        _c.saveSettings();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No super call, so the result goes to the controller alone.
        _c.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onConfirmed(DialogFragment dialog) {
        // Each literal must match the tag the dialog was shown with; a dialog with any other tag
        // is ignored on confirm.
        if ("tag_SelectIpDialogFragment".equals(dialog.getTag())) {
            String address = ((SelectIpDialogFragment) dialog).getSelectedAddress();
            _c.connectPosTerminal(address);
        } else if ("tag_DeleteLogo".equals(dialog.getTag())) {
            _c.clearLogo();
        } else if ("tag_autodetect_bt".equals(dialog.getTag())) {
            // Confirming the Bluetooth autodetect prompt starts the search with true; cancelling
            // it (below) starts it with false.
            _c.startDeviceSearch(true);
        } else if ("tag_select_usb".equals(dialog.getTag())) {
            int selected = ((SingleChoiceDialogFragmentCompat) dialog).getSelectedIndex();
            _c.selectUsbPrinter(selected);
        } else if ("tag_autodetect_ict220".equals(dialog.getTag())) {
            // For the terminal autodetect prompt, confirming opens the IP dialog while cancelling
            // runs the asynchronous terminal test instead.
            _c.showIpDialog();
        }
    }

    @Override
    public void onCancelled(DialogFragment dialog) {
        if ("tag_autodetect_bt".equals(dialog.getTag())) {
            _c.startDeviceSearch(false);
        } else if ("tag_autodetect_ict220".equals(dialog.getTag())) {
            PosTerminalHelper.testTerminalAsync();
        }
    }

    @Override
    public void onDismissed(DialogFragment dialog) {

    }
}
