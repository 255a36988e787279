/*
 * Tests the screen that Mis Datos opens from the portal, which asks for the DNI and clave before
 * the client can edit their data. misDatos saves a client, follows the launch handover to the
 * portal and clicks Mis Datos. enter types both fields, presses Aceptar and returns the started
 * intent, or null when the screen refused.
 */
package ar.com.quamelio.sistargclientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainClaveTest extends AppTest {

    /** Mis Datos in the portal, with the given clave saved. */
    private Activity misDatos(String savedClave) throws Exception {
        saved("27333444", savedClave);
        Activity portal = next(launchWithImei());
        portal.findViewById(R.id.btMisDatos).performClick();
        // Mis Datos finishes the portal as it opens the clave screen.
        assertTrue(portal.isFinishing());
        return next(portal);
    }

    private static Intent enter(Activity clave, String dni, String password) {
        type(clave, R.id.editDni, dni);
        type(clave, R.id.editClave, password);
        clave.findViewById(R.id.buttonAceptar).performClick();
        // null when the screen refused, since nothing was started.
        return shadowOf(clave).getNextStartedActivity();
    }

    @Test
    public void theSavedDniAndClaveReopenTheFormWithTheSavedData() throws Exception {
        Activity clave = misDatos("clave1");

        Activity form = start(enter(clave, "27333444", "clave1"));

        assertTrue(clave.isFinishing());
        // With recargar set to "SI", the form stays open and refills from the saved data, although
        // a DNI is saved.
        assertEquals("SI", form.getIntent().getStringExtra("recargar"));
        assertFalse(form.isFinishing());
        assertEquals("27333444", text(form, R.id.editDni));
        assertEquals("clave1", text(form, R.id.editClave));
        assertEquals("Ana María", text(form, R.id.editNombre));
        assertEquals("Godoy Cruz", text(form, R.id.editLocalidad));
        assertEquals("Mendoza", ((Spinner) form.findViewById(R.id.editProvincia)).getSelectedItem());
        assertEquals("FEMENINO", ((Spinner) form.findViewById(R.id.editSexo)).getSelectedItem());
    }

    @Test
    public void aWrongDniOrClaveIsRefused() throws Exception {
        Activity clave = misDatos("clave1");

        assertNull(enter(clave, "27333445", "clave1"));
        // Each refusal has its own message with a leading space, and the screen stays open for
        // another try.
        assertEquals(" DNI incorrecto.", ShadowToast.getTextOfLatestToast());
        assertNull(enter(clave, "27333444", "clave2"));
        assertEquals(" Contraseña incorrecta.", ShadowToast.getTextOfLatestToast());
        assertFalse(clave.isFinishing());
    }

    @Test
    public void anyClavePassesWhenTheSavedOneIsShorterThanTwo() throws Exception {
        Activity clave = misDatos("7");

        // The saved "7" has length 1, which is less than 2, so "cualquiera" passes even though it
        // does not match.
        assertEquals("SI", enter(clave, "27333444", "cualquiera").getStringExtra("recargar"));
    }
}
