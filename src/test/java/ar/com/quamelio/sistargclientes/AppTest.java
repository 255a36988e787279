/*
 * Shared base for the Robolectric tests of the app's screens. It turns an intent into a built
 * activity, runs it through its lifecycle and drains the main looper so that work posted during
 * startup runs before the test asserts. launch, launchWithImei and next chain screens the way the
 * app hands over between them. saved writes the preferences a client leaves behind.
 * savedParameters and jlv give the expected and the actual payload of a portal URL, so tests can
 * compare the two strings whole.
 */
package ar.com.quamelio.sistargclientes;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/** Starts the screens as Android does: from the manifest's launcher intent, then from the intents that they start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * launchWithImei puts this IMEI on the shadow TelephonyManager, and the tests expect to find
     * it again in the saved preferences and in the URL parameters.
     */
    static final String IMEI = "356938035643809";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read when the test instance is created, so the tests can compare it with the token the app
     * sends, which comes from the same FirebaseInstanceId.
     */
    final String token = FirebaseInstanceId.getInstance().getToken();

    Activity launch() throws Exception {
        // getLaunchIntentForPackage resolves the manifest's launcher activity, and start loads it
        // by class name.
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    Activity launchWithImei() throws Exception {
        // The permission and IMEI are set before launch because setup() inside start runs the
        // whole create and resume sequence at once.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei(IMEI);
        return launch();
    }

    Activity start(Intent intent) throws Exception {
        // The intent must name an explicit component, because its class name is what gets loaded;
        // asSubclass throws ClassCastException for a class that is not an Activity.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Runs the messages the screen posted while starting, such as toasts, before the caller
        // asserts.
        idle();
        return activity;
    }

    Activity next(Activity from) throws Exception {
        // getNextStartedActivity takes the intent off the shadow's queue, so a second call on the
        // same screen yields the next one. When nothing was started it returns null, and start
        // then fails on it.
        return start(shadowOf(from).getNextStartedActivity());
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    static void idle() {
        // Runs only the tasks already queued on the main looper and does not wait for background
        // threads, which is why MainActivityTest polls for toasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves what Guardar saves. */
    void saved(String dni, String clave) {
        // PremierImei differs from IMEI. Tests pass IMEI to savedParameters, so they expect the
        // app to send the device's IMEI rather than the saved one.
        SharedPreferences prefs = app.getSharedPreferences("JLVPadelTorneos", Context.MODE_PRIVATE);
        prefs.edit().putString("PremierDNI", dni).putString("PremierClave", clave).putString("PremierNombre", "Ana María")
                .putString("PremierCel", "2614445566").putString("PremierTarjeta", "778899").putString("PremierEmail", "ana@correo.example")
                .putString("PremierImei", "guardado").putString("PremierDomicilio", "San Martín 10").putString("PremierSexo", "FEMENINO")
                .putString("PremierProvincia", "Mendoza").putString("PremierLocalidad", "Godoy Cruz").commit();
    }

    /** The parameter string of the saved data, as the portal's URLs carry it. */
    String savedParameters(String dni, String clave, String imei) {
        // Values are raw, with spaces and accents, as jlv returns them after decoding. The field
        // order must match the app's exactly, because tests compare the whole string.
        return "dni=" + dni + "&clave=" + clave + "&tarjeta=778899&cel=2614445566&email=ana@correo.example&imei=" + imei
                + "&sexo=FEMENINO&localidad=Godoy Cruz&domicilio=San Martín 10&provincia=Mendoza&token=" + token;
    }

    /** The Base64 jlv parameter of a portal URL, decoded as the server reads a query parameter. */
    static String jlv(String url) {
        // The + 5 skips the five characters of "&jlv=", and everything from there to the end of
        // the URL is taken as the value, so jlv must come last. If the marker is missing, indexOf
        // gives -1 and the substring starts at index 4.
        return new String(Base64.decode(URLDecoder.decode(url.substring(url.indexOf("&jlv=") + 5), StandardCharsets.UTF_8), Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
