/*
 * Shows a portal page in a WebView, with buttons around it for navigation. onCreate reads the
 * target URL and user details from the launching intent, configures the WebView, shows a progress
 * dialog and loads the page. The WebViewClient dismisses that dialog whenever a page finishes and
 * swaps in a bundled error page when the main frame fails. The menu button instead builds a user
 * query from stored preferences, Base64-encodes it and loads the portal menu with it, reusing the
 * same wv1 and progressBar fields. The back key walks the WebView history before returning to
 * MainActivity.
 */
package ar.com.quamelio.sistargclientes;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.UnsupportedEncodingException;

public class Main2ActivityWeb extends AppCompatActivity {

    /**
     * Assigned in onCreate and then used by the back-key handler and the menu button, so both
     * depend on onCreate having run first.
     */
    WebView wv1;

    /**
     * Reassigned each time a load starts, in onCreate and in the menu button; onPageFinished
     * dismisses whichever dialog the field holds at that moment.
     */
    private ProgressDialog progressBar;
    private static final String TAG = "Main";

    Button btnMenu;
    Button btnMisDatos;
    Button btnCerrar;
    Button btnFoto;
    Button btnInternet;

    /**
     * Filled from intent extras in onCreate; the menu button reads its own values from preferences
     * and uses only imei from these fields.
     */
    String dni;
    String clave;
    String tarjeta;
    String nombre;
    String celular;
    String email;
    String imei;
    String sexo;
    String localidad;
    String provincia;
    String domicilio;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the press is handled, not the release, so one back tap acts once.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Earlier portal pages are revisited one by one; only when the WebView has no
                    // earlier page does back leave for MainActivity, finishing this activity so it
                    // is not kept underneath.
                    if (wv1.canGoBack() == true) {
                        wv1.goBack();
                    } else {
                        Intent intent2 = new Intent(Main2ActivityWeb.this.getApplicationContext(), MainActivity.class);
                        startActivity(intent2);
                        finish();
                    }
                    // Returning true consumes the key, so the default back handling, which would
                    // close the activity, does not also run.
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows txt as a long toast tied to this activity.
     */
    private void unmomentoporfavor(String txt)
    {
        Toast toast1 = Toast.makeText(this,txt,Toast.LENGTH_LONG);
        toast1.show();
    }

    public void onFoto()
    {
    }
    /**
     * Binds btInternet to open the portal home through ACTION_VIEW, in whatever app handles that
     * https link rather than in this WebView; it needs the inflated layout, so it must run after
     * setContentView.
     */
    public void onInternet()
    {
        btnInternet = (Button) findViewById(R.id.btInternet);
        btnInternet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Uri uri = Uri.parse("https://portal.example/");
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(intent);

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before every findViewById below, which returns null until the layout is set.
        setContentView(R.layout.activity_main2_web);

        btnMisDatos = (Button) findViewById(R.id.btMisDatos);
        btnCerrar = (Button) findViewById(R.id.btCerrar);
        btnMenu = (Button) findViewById(R.id.btMenu);

        btnMisDatos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent1 = new Intent(getApplicationContext(), MainClave.class);
                startActivity(intent1);
                finish();

            }
        });

        onInternet();

        wv1=(WebView)findViewById(R.id.web_sitio);

        // Each extra is null when the launcher did not set it; websitio goes straight to loadUrl.
        Intent intent = getIntent();
        String websitio =  intent.getStringExtra("websitio");
        dni =  intent.getStringExtra("dni");
        clave =  intent.getStringExtra("clave");
        tarjeta =  intent.getStringExtra("tarjeta");
        nombre =  intent.getStringExtra("nombre");
        celular =  intent.getStringExtra("celular");
        email =  intent.getStringExtra("email");
        imei =  intent.getStringExtra("imei");
        sexo = intent.getStringExtra("sexo");
        localidad = intent.getStringExtra("localidad");
        provincia = intent.getStringExtra("provincia");
        domicilio = intent.getStringExtra("domicilio");

        // Shown before the load starts and closed by onPageFinished below.
        progressBar = ProgressDialog.show(this, "Accediendo a PORTAL.EXAMPLE", "Procesando datos...");

        wv1.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }

            // Fires for each finished page, including the error asset; the log keeps only the part
            // before '?', so .../menu.php?names=X&jlv=Y is logged as .../menu.php.
            @Override
            public void onPageFinished(WebView view, String url) {
                //after url loaded; the query may carry credentials, so it is not logged
                Log.i(TAG, "Carga finalizada de la url URL: " + String.valueOf(url).split("\\?")[0]);
                // Guarded because this runs for every later navigation too, after the dialog is
                // already gone.
                if (progressBar.isShowing()) {
                    progressBar.dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failures of images, scripts and other subresources are ignored; only a failed
                // top-level page is replaced by errorurl.html, whose own finish then dismisses the
                // progress dialog.
                if (!request.isForMainFrame()) return;
                wv1.loadUrl("file:///android_asset/errorurl.html");
                Toast.makeText(getApplicationContext(),"Error  : "+error.toString(),Toast.LENGTH_LONG).show();
            }
        });

        // File access is off, but the error page still loads because android_asset URLs are not
        // governed by this setting.
        wv1.getSettings().setSupportMultipleWindows(true);
        wv1.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wv1.getSettings().setAllowFileAccess(false);

        wv1.getSettings().setJavaScriptEnabled(true);
        wv1.getSettings().setBuiltInZoomControls(true);
        wv1.getSettings().setDisplayZoomControls(false);
        wv1.getSettings().setLoadWithOverviewMode(true);
        wv1.getSettings().setUseWideViewPort(true);
        wv1.getSettings().setSupportZoom(true);
        wv1.getSettings().setAllowFileAccessFromFileURLs(false);
        wv1.getSettings().setAllowUniversalAccessFromFileURLs(false);
        wv1.getSettings().setAllowFileAccess(false);

        // Both version checks pass on API 19 and later, so on those devices the second call
        // decides and the cache mode ends as LOAD_CACHE_ELSE_NETWORK.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            wv1.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            wv1.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        wv1.loadUrl(websitio);

        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read on each tap so the portal receives the current messaging token; it can be
                // null, which the concatenation below writes as "null".
                String token = FirebaseInstanceId.getInstance().getToken();

                // Each missing key falls back to a placeholder, such as "0" for the DNI or
                // "Anonimo" for the name, so every field of the query is filled.
                SharedPreferences prefs = getSharedPreferences("JLVPadelTorneos", Context.MODE_PRIVATE);

                String dni = prefs.getString("PremierDNI", "0");
                String clave = prefs.getString("PremierClave", "0");
                String nombre = prefs.getString("PremierNombre", "Anonimo");
                String celular = prefs.getString("PremierCel", "0");
                String tarjeta = prefs.getString("PremierTarjeta", "000000");
                String email = prefs.getString("PremierEmail", "");
                String domicilio = prefs.getString("PremierDomicilio", "");
                String sexo = prefs.getString("PremierSexo","");
                String localidad = prefs.getString("PremierLocalidad","");
                String provincia = prefs.getString("PremierProvincia","");

                // imei is taken from the launching intent, not from the stored preferences
                String argumentos = "dni=" + dni + "&clave=" + clave + "&tarjeta=" + tarjeta + "&cel=" + celular + "&email=" + email + "&imei=" + Main2ActivityWeb.this.imei + "&sexo=" + sexo + "&localidad=" + localidad + "&domicilio=" + domicilio + "&provincia=" + provincia + "&token=" + token ;

                // Starts empty so that, if UTF-8 encoding threw, an empty payload is
                // Base64-encoded instead of failing.
                byte[] data = new byte[0];
                try {
                    data = argumentos.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // NO_WRAP keeps the Base64 on one line, and Uri.encode escapes its '+', '/' and
                // '=' for the query; for example the 5 bytes of "dni=1" give 8 Base64 characters
                // ending in one '=', sent as %3D.
                String jargumentos = Uri.encode(Base64.encodeToString(data, Base64.NO_WRAP));

                // Replaces the field, so the new client's onPageFinished dismisses this dialog.
                progressBar = ProgressDialog.show(Main2ActivityWeb.this, "Accediendo a PORTAL.EXAMPLE", "Procesando datos...");

                // Installs a fresh client that behaves like the one from onCreate and handles all
                // later loads.
                wv1.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return false;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        //after url loaded; the query carries credentials, so it is not logged
                        Log.i(TAG, "Carga finalizada de la url URL: " + String.valueOf(url).split("\\?")[0]);
                        if (progressBar.isShowing()) {
                            progressBar.dismiss();
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        if (!request.isForMainFrame()) return;
                        wv1.loadUrl("file:///android_asset/errorurl.html");
                        Toast.makeText(getApplicationContext(),"Error  : "+error.toString(),Toast.LENGTH_LONG).show();
                    }
                });

                wv1.getSettings().setSupportMultipleWindows(true);
                wv1.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                wv1.getSettings().setAllowFileAccess(false);

                wv1.getSettings().setJavaScriptEnabled(true);
                wv1.getSettings().setBuiltInZoomControls(true);
                wv1.getSettings().setDisplayZoomControls(false);
                wv1.getSettings().setLoadWithOverviewMode(true);
                wv1.getSettings().setUseWideViewPort(true);
                wv1.getSettings().setSupportZoom(true);
                wv1.getSettings().setAllowFileAccessFromFileURLs(false);
                wv1.getSettings().setAllowUniversalAccessFromFileURLs(false);
                wv1.getSettings().setAllowFileAccess(false);

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    wv1.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    wv1.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                }

                // The name is percent-encoded on its own in names, while every other value travels
                // inside jlv.
                wv1.loadUrl("https://portal.example/app/menu.php?names=" + Uri.encode(nombre) + "&jlv=" + jargumentos);

            }
        });

        btnCerrar.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                // Closes this activity and those below it in the task that share its affinity.
                finishAffinity();

            }
        });
    }
}
