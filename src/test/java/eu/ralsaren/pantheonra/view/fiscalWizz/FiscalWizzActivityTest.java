/*
 * Runs the fiscal wizard from its certificate step with a real PKCS12 keystore made by the JDK's
 * keytool. The test waits for the install button to start the file picker, returns the keystore
 * path as the picker's result and checks that the certificate is installed. It then tries a wrong
 * and then the right keystore password, expecting an error mark for the first and the second saved
 * in AppSettings.
 */
package eu.ralsaren.pantheonra.view.fiscalWizz;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import app.config.AppSettings;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.businesslogic.Fiskal;
import eu.ralsaren.pantheonra.view.FilePickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Fiscal setup wizard: its certificate page installs a certificate and checks its password. */
@RunWith(RobolectricTestRunner.class)
public class FiscalWizzActivityTest {

    @Test
    public void certificatePageImportsAPickedCertificateAndAcceptsItsPassword() throws Exception {
        Screens.signIn(); // the admin: welcome, user, certificate ...
        File p12 = new File(RuntimeEnvironment.getApplication().getCacheDir(), "firma.p12");
        // keytool from the running JDK writes a keystore with one 2048-bit RSA key pair; store and
        // key share one password, so one password opens both.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", p12.getPath(), "-storetype", "PKCS12", "-storepass", "tajna1", "-keypass", "tajna1",
                "-alias", "firma", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Firma d.o.o.").inheritIO().start();
        // Exit code 0 means the keystore file was written.
        assertEquals(0, keytool.waitFor());

        // IndexTag 2 opens the wizard at the certificate page, past the welcome and user pages.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), FiscalWizzActivity.class).putExtra("IndexTag", 2);
        Activity wizard = Screens.show(FiscalWizzActivity.class, start);
        // the cloud has no certificate (nothing answers): the file picker opens
        wizard.findViewById(R.id.install_certificate_button).performClick();
        Intent picker = null;
        // The picker starts only after an asynchronous step, so the test polls up to 200 times, 50
        // ms apart (about 10 s), for the started activity.
        for (int i = 0; i < 200 && picker == null; i++) {
            Screens.idle();
            picker = shadowOf(wizard).getNextStartedActivity();
            Thread.sleep(50);
        }
        assertEquals(FilePickerActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(wizard).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("file_path", p12.getPath()));
        assertTrue(new Fiskal().hasCertificate());

        // the installed certificate lets the page on to its password step: a wrong password is marked, the right one stored
        TextView password = wizard.findViewById(R.id.password);
        password.setText("kriva");
        wizard.findViewById(R.id.nextButton).performClick();
        assertFalse(password.getError() == null);
        password.setText("tajna1");
        // Going back and forward again repeats the password step with the new text.
        wizard.findViewById(R.id.prevButton).performClick();
        wizard.findViewById(R.id.nextButton).performClick();
        assertTrue(password.getError() == null);
        assertEquals("tajna1", AppSettings.getFiskalPassword());
    }
}
