package eu.ralsaren.pantheonra.view.config.printer;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import eu.ralsaren.pantheonra.util.PosTerminalHelper;
import eu.ralsaren.pantheonra.view.HelpFragment;
import eu.ralsaren.pantheonra.view.config.SelectIpDialogFragment;
import eu.ralsaren.pantheonra.view.dialog.IDialogYesNoListenerCompat;
import eu.ralsaren.pantheonra.view.dialog.SingleSelectDialogFragmentCompat;

import org.greenrobot.eventbus.EventBus;

/**
 * Delegates everything to one controller. Dialog results are routed by the tag each dialog was
 * shown with.
 */
public abstract class ConfigPrinterFragmentBase extends HelpFragment implements IDialogYesNoListenerCompat {

    protected ConfigPrinterFragmentController _c = new ConfigPrinterFragmentController();

    @Override
    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onStart() {
        super.onStart();
        // The controller receives EventBus posts only while the fragment is started.
        EventBus.getDefault().register(_c);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistered first, so events posted from here on no longer reach the controller while
        // it hides its dialog and saves.
        EventBus.getDefault().unregister(_c);
        _c.hideDialog(getView());
        // Settings are saved every time the fragment stops.
        _c.save();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        _c.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        if ("tag_SelectIpDialogFragment".equals(dialog.getTag())) {
            String address = ((SelectIpDialogFragment) dialog).getSelectedIp();
            _c.terminalICTPrinterDetected(address);
        } else if ("tag_DeleteLogo".equals(dialog.getTag())) {
            _c.clearLogo();
        } else if ("tag_autodetect_bt".equals(dialog.getTag())) {
            _c.enumerateBTPrinters(true);
        } else if ("tag_select_usb".equals(dialog.getTag())) {
            int selected = ((SingleSelectDialogFragmentCompat) dialog).getSelected();
            _c.usbPrinterSelected(selected);
        } else if ("tag_autodetect_ict220".equals(dialog.getTag())) {
            _c.detectIctTerminal();
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // Declining Bluetooth autodetect still enumerates, passing false. Declining ICT autodetect
        // runs an asynchronous terminal test instead.
        if ("tag_autodetect_bt".equals(dialog.getTag())) {
            _c.enumerateBTPrinters(false);
        } else if ("tag_autodetect_ict220".equals(dialog.getTag())) {
            PosTerminalHelper.testTerminalAsync();
        }
    }

    @Override
    public void onDialogCancel(DialogFragment dialog) {

    }
}
