/*
 * Tests the form screen MainActivity, from the permission request for the IMEI through saving a
 * client and handing over to the portal. Each test starts from the launcher intent via AppTest.
 * Results are checked in the SharedPreferences and in the websitio extra of the started intent,
 * whose jlv payload is decoded and compared whole. The token test runs a local HTTPS server, so it
 * needs port 443 and the key store system properties that RegistrarToken reads.
 */
package ar.com.quamelio.sistargclientes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import notificaciones.RegistrarToken;

public class MainActivityTest extends AppTest {

    @Test
    public void opensTheFormAndReadsTheImeiWhenThePermissionIsGranted() throws Exception {
        Activity form = launchWithImei();

        assertTrue(form instanceof MainActivity);
        assertTrue(form.findViewById(R.id.btnGuardar).isShown());
        assertTrue(form.findViewById(R.id.editDni).isShown());
        // With the permission granted before launch, the screen does not ask for it; it toasts the
        // permission's name joined to the granted message.
        assertEquals(Manifest.permission.READ_PHONE_STATE + " El permiso a la aplicación esta concedido.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void asksForThePermissionAndToastsARefusal() throws Exception {
        Activity form = launch();
        // Without a grant, launch leaves a request on the shadow, and the test answers it itself
        // with the same request code.
        ShadowActivity.PermissionsRequest request = shadowOf(form).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);

        form.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});

        assertEquals("Has negado el permiso a la aplicación", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Spinners are set by position: province 4 and sex 0, which the Guardar test expects to be
     * saved as "Cordoba" and "MASCULINO".
     */
    private Activity fillAndSave(Activity form, String dni) {
        type(form, R.id.editDni, dni);
        type(form, R.id.editClave, "Casa~2024");
        type(form, R.id.editCel, "3815551234");
        type(form, R.id.editTarjeta, "123456");
        type(form, R.id.editNombre, "José Pérez");
        type(form, R.id.editEmail, "jose@correo.example");
        type(form, R.id.editLocalidad, "Yerba Buena");
        type(form, R.id.editDomicilio, "Belgrano 250");
        ((Spinner) form.findViewById(R.id.editProvincia)).setSelection(4);
        ((Spinner) form.findViewById(R.id.editSexo)).setSelection(0);
        // Lets the spinners' posted selection events run before Guardar reads the fields.
        idle();
        form.findViewById(R.id.btnGuardar).performClick();
        return form;
    }

    @Test
    public void guardarSavesTheFormAndOpensThePortalOnRegistrar() throws Exception {
        Activity form = fillAndSave(launchWithImei(), "30111222");

        SharedPreferences prefs = app.getSharedPreferences("JLVPadelTorneos", Context.MODE_PRIVATE);
        assertEquals("30111222", prefs.getString("PremierDNI", null));
        assertEquals("Cordoba", prefs.getString("PremierProvincia", null));
        assertEquals("MASCULINO", prefs.getString("PremierSexo", null));
        // Launched with the IMEI, so Guardar saves the device's IMEI.
        assertEquals(IMEI, prefs.getString("PremierImei", null));
        assertTrue(ShadowToast.showedToast("Registrando Cliente : 30111222"));
        // Guardar finishes the form and starts the portal with the registrar.php URL.
        assertTrue(form.isFinishing());
        String url = shadowOf(form).getNextStartedActivity().getStringExtra("websitio");
        // The name is form-encoded: '+' for the space and %C3%A9 for the UTF-8 bytes of é.
        assertTrue(url, url.startsWith("https://app-portal.example/app/registrar.php?names=Jos%C3%A9+P%C3%A9rez&jlv="));
        assertEquals("dni=30111222&clave=Casa~2024&tarjeta=123456&cel=3815551234&email=jose@correo.example&imei=" + IMEI
                + "&sexo=MASCULINO&localidad=Yerba Buena&domicilio=Belgrano 250&provincia=Cordoba&token=" + token, jlv(url));
    }

    @Test
    public void reopeningWithASavedDniGoesStraightToThePortal() throws Exception {
        // Saved before launch so that the form sees a saved DNI while starting.
        saved("27333444", "Casa~2024");

        Activity form = launchWithImei();

        // The form finishes on startup and hands over to the portal without waiting for input.
        assertTrue(form.isFinishing());
        Intent portal = shadowOf(form).getNextStartedActivity();
        assertEquals(Main2ActivityWeb.class.getName(), portal.getComponent().getClassName());
        String url = portal.getStringExtra("websitio");
        // The same registrar.php URL as after Guardar, built from the saved data but carrying the
        // device IMEI.
        assertTrue(url, url.startsWith("https://app-portal.example/app/registrar.php?names=Ana+Mar%C3%ADa&jlv="));
        assertEquals(savedParameters("27333444", "Casa~2024", IMEI), jlv(url));
    }

    @Test
    public void mostrarShowsTheSavedData() throws Exception {
        // Launched before saving, so the fields can only come from Mostrar reading the preferences
        // when clicked.
        Activity form = launch();
        saved("27333444", "clave1");

        form.findViewById(R.id.btnMostrar).performClick();

        assertEquals("27333444", text(form, R.id.editDni));
        assertEquals("Ana María", text(form, R.id.editNombre));
        assertEquals("San Martín 10", text(form, R.id.editDomicilio));
        assertEquals("Mendoza", ((Spinner) form.findViewById(R.id.editProvincia)).getSelectedItem());
        assertEquals("FEMENINO", ((Spinner) form.findViewById(R.id.editSexo)).getSelectedItem());
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 seconds in all, idling the looper each time so that
     * a toast posted from a background request is shown. The last assertTrue fails with the text
     * if the toast never appears.
     */
    private void waitForToast(String text) throws InterruptedException {
        for (int i = 0; i < 200 && !ShadowToast.showedToast(text); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(text, ShadowToast.showedToast(text));
    }

    @Test
    public void guardarRegistersThePushTokenWithTheServer() throws Exception {
        RegistrarToken server = new RegistrarToken();
        try {
            fillAndSave(launch(), "30111222");
            waitForToast("Se registro exitosamente");
            // The server keys the token by sistema and DNI, and "SISTARGCLIENTES" is the sistema
            // the app is expected to send.
            assertEquals(token, server.token("SISTARGCLIENTES", "30111222"));
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop();
        }
        // With the server stopped, the same request has nowhere to go, and the app must toast its
        // connection error.
        fillAndSave(launch(), "30111223");
        waitForToast("ERROR EN LA CONEXION");
    }
}
