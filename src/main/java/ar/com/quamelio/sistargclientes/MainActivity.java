/*
 * Runs a client registration form that saves the user's data in shared preferences and hands it to
 * Main2ActivityWeb as intent extras plus a registration URL. onCreate picks one of three paths: it
 * fills the form from storage when started with the "recargar" extra, jumps straight to the web
 * screen when a DNI is already saved, or otherwise leaves the form blank for first entry. The save
 * button stores every field, posts the Firebase token to the notification service with Volley,
 * builds the same query string as the automatic path and opens the web screen. The IMEI is read
 * only once READ_PHONE_STATE is granted, either at once or later in the permission callback.
 */
package ar.com.quamelio.sistargclientes;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
    private final String TAG = "MainActivity";
    /**
     * Set only once READ_PHONE_STATE is granted, so it stays null until then and is concatenated
     * as "null" into any query built before that.
     */
    String imei;
    EditText etDni,etClave,etCel,etTarjeta,etNombre,etEmail,etLocalidad,etDomicilio,etDato;
    Spinner spProvincias,spCategorias,spSexo;
    Button btnGuardar,btnMostrar;
    /**
     * Shared loop counter for the spinner restore loops in onCreate and in the btnMostrar
     * listener.
     */
    Integer index;
    public static ArrayList<String> numbers;
    /**
     * Saved province strings are matched against these entries with equals, so a stored value must
     * be spelled exactly as listed here, leading space included, to be selected again.
     */
    String[] listaprov = {"Buenos Aires", "Catamarca", "Chaco", "Chubut", "Cordoba", "Corrientes", "Entre Rios", "Extranjero", "Formosa", "Jujuy", "La Pampa", "La Rioja", "Mendoza", "Misiones", "Neuquen", "Rio Negro", " Salta", "Santa Cruz", "Santa Fe", "San Juan", "San Luis", "Santiago del Estero", "Tierra del Fuego", "Tucuman"};
    String[] listasexo = {"MASCULINO", "FEMENINO"};
    /**
     * Updated by the spinner listeners and by the restore loops, then written to preferences by
     * btnGuardar.
     */
    String provincia,sexo;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    static final int PHONESTATS = 0x1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        numbers = new ArrayList<String>();

        // Start index for the restore loops below.
        Integer c=0;
        spProvincias=(Spinner)findViewById(R.id.editProvincia);
        ArrayAdapter<String> adaptprov = new ArrayAdapter<String>(this,android.R.layout.simple_selectable_list_item,listaprov);
        spProvincias.setAdapter(adaptprov);
        // Index 23 is the last of the 24 entries ("Tucuman"), so that province is preselected
        // until the user or a restore loop changes it.
        spProvincias.setSelection(23);
        spProvincias.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // The adapter is built from listaprov, so the position maps straight back to the
                // same array.
                provincia=listaprov[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        spSexo=(Spinner)findViewById(R.id.editSexo);
        ArrayAdapter<String> adaptsexo = new ArrayAdapter<String>(this,android.R.layout.simple_selectable_list_item,listasexo);
        spSexo.setAdapter(adaptsexo);
        spSexo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                sexo=listasexo[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        etCel=(EditText)findViewById(R.id.editCel);
        etDni=(EditText)findViewById(R.id.editDni);
        etClave=(EditText)findViewById(R.id.editClave);
        etEmail=(EditText)findViewById(R.id.editEmail);
        etTarjeta=(EditText)findViewById(R.id.editTarjeta);
        etNombre=(EditText)findViewById(R.id.editNombre);
        btnMostrar=(Button)findViewById(R.id.btnMostrar);
        btnGuardar=(Button)findViewById(R.id.btnGuardar);
        etLocalidad=(EditText)findViewById(R.id.editLocalidad);
        etDomicilio=(EditText)findViewById(R.id.editDomicilio);

        // Must run before the redirect below, because that path puts imei into the query, and imei
        // is filled here only when the permission was already granted.
        consultarPermiso(Manifest.permission.READ_PHONE_STATE,PHONESTATS);

        // MainClave uses the same preferences file and keys. The defaults mark missing data: a DNI
        // of "0" means nothing has been saved yet.
        SharedPreferences sharedPreferences = getSharedPreferences("JLVPadelTorneos", Context.MODE_PRIVATE);
        // The token can still be null here if Firebase has not generated it yet.
        String token = FirebaseInstanceId.getInstance().getToken();
        FirebaseMessaging.getInstance().subscribeToTopic( "SISTARGCLIENTES");
        final String vDNI=sharedPreferences.getString("PremierDNI","0");
        String vClave=sharedPreferences.getString("PremierClave","");
        String vNombre=sharedPreferences.getString("PremierNombre","Anonimo");
        String vCel=sharedPreferences.getString("PremierCel","0");
        String vTarjeta=sharedPreferences.getString("PremierTarjeta","000000");
        String vEmail=sharedPreferences.getString("PremierEmail","");
        String vSexo=sharedPreferences.getString("PremierSexo","");
        String vLocalidad=sharedPreferences.getString("PremierLocalidad","");
        String vDomicilio=sharedPreferences.getString("PremierDomicilio","");
        String vProvincia=sharedPreferences.getString("PremierProvincia","");
        // MainClave adds "recargar" only after the DNI and key check passes, so this branch shows
        // the saved data for editing instead of redirecting.
        if(getIntent().getStringExtra("recargar")!=null){
            etDni.setText(vDNI);
            etClave.setText(vClave);
            etCel.setText(vCel);
            etTarjeta.setText(vTarjeta);
            etNombre.setText(vNombre);
            etEmail.setText(vEmail);
            etLocalidad.setText(vLocalidad);
            etDomicilio.setText(vDomicilio);

            // select the saved values in the spinners; setting index past the end stops the loop
            for(index=c;index<listasexo.length;index++){

                if(listasexo[index].equals(vSexo)){

                    spSexo.setSelection(index);
                    index=listasexo.length+1;
                    sexo=vSexo;
                }
            }
            for(index=c;index<listaprov.length;index++){

                if(listaprov[index].equals(vProvincia)){

                    spProvincias.setSelection(index);
                    index=listaprov.length+1;
                    provincia=vProvincia;
                }
            }

        }else {
            // Any saved DNI other than the "0" default skips the form entirely and goes straight
            // to the web screen.
            if(!vDNI.equals("0")) {

                Intent main2Activity = new Intent(this, Main2ActivityWeb.class);
                try {
                    // Only the name is percent-encoded for its own URL parameter. UTF-8 is always
                    // supported in Java, so the catch is not reached in practice.
                    vNombre=  URLEncoder.encode(vNombre, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Values are joined without encoding. The whole string is protected later by
                // Base64, so characters such as "&" inside a field would still split parameters
                // when the server parses the decoded text.
                String argumentos ="dni="+vDNI+"&clave="+vClave+"&tarjeta="+vTarjeta+"&cel="+vCel+"&email="+vEmail+
                        "&imei="+imei+"&sexo="+vSexo+
                        "&localidad="+vLocalidad+"&domicilio="+vDomicilio+"&provincia="+vProvincia+"&token="+token;
                MCrypt mcrypt = new MCrypt();
                byte[] encrypted = new byte[1024];
                try {
                    encrypted = mcrypt.encrypt(argumentos);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                byte[] data = new byte[0];
                try {
                    data = argumentos.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // NO_WRAP keeps the Base64 text on one line, and Uri.encode escapes the characters
                // Base64 can produce that are special in URLs, for example "a" becomes "YQ==" and
                // then "YQ%3D%3D".
                String base64 = Uri.encode(Base64.encodeToString(data, Base64.NO_WRAP));
                String encryptedBase64 = Base64.encodeToString(encrypted,Base64.DEFAULT);
                // The name travels in its own parameter and every other field is packed into the
                // single jlv parameter.
                main2Activity.putExtra("websitio","https://app-portal.example/app/registrar.php?names="+vNombre+"&jlv="+base64);
                main2Activity.putExtra("dni",vDNI);
                main2Activity.putExtra("clave",vClave);
                main2Activity.putExtra("tarjeta",vTarjeta);
                // This is the URL-encoded name, not the stored text.
                main2Activity.putExtra("nombre",vNombre);
                main2Activity.putExtra("email",vEmail);
                main2Activity.putExtra("celular",vCel);
                main2Activity.putExtra("imei",imei);
                main2Activity.putExtra("sexo",vSexo);
                main2Activity.putExtra("localidad",vLocalidad);
                main2Activity.putExtra("provincia",vProvincia);
                main2Activity.putExtra("domicilio",vDomicilio);
                main2Activity.putExtra("token",token);
                startActivity(main2Activity);
                // Finishing removes this activity from the back stack, so pressing back from the
                // web screen does not return to the form.
                finish();
            }
        }
        // Overwrites anything typed in the form with the last saved values and reselects the
        // matching spinner entries.
        btnMostrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences sharedPreferences = getSharedPreferences("JLVPadelTorneos", Context.MODE_PRIVATE);
                String token = FirebaseInstanceId.getInstance().getToken();
                final String vDNI=sharedPreferences.getString("PremierDNI","0");
                String vClave=sharedPreferences.getString("PremierClave","");
                String vNombre=sharedPreferences.getString("PremierNombre","Anonimo");
                String vCel=sharedPreferences.getString("PremierCel","0");
                String vTarjeta=sharedPreferences.getString("PremierTarjeta","000000");
                String vEmail=sharedPreferences.getString("PremierEmail","");
                String vDomicilio=sharedPreferences.getString("PremierDomicilio","");
                String vSexo=sharedPreferences.getString("PremierSexo","");
                String vLocalidad=sharedPreferences.getString("PremierLocalidad","");
                String vProvincia=sharedPreferences.getString("PremierProvincia","");
                etDni.setText(vDNI);
                etClave.setText(vClave);
                etCel.setText(vCel);
                etTarjeta.setText(vTarjeta);
                etNombre.setText(vNombre);
                etEmail.setText(vEmail);
                etLocalidad.setText(vLocalidad);
                etDomicilio.setText(vDomicilio);


                for(index=c;index<listasexo.length;index++){

                    if(listasexo[index].equals(vSexo)){

                        spSexo.setSelection(index);
                        index=listasexo.length+1;
                        sexo=vSexo;
                    }
                }
                for(index=c;index<listaprov.length;index++){

                    if(listaprov[index].equals(vProvincia)){

                        spProvincias.setSelection(index);
                        index=listaprov.length+1;
                        provincia=vProvincia;
                    }
                }


            }
        });

        // Saves the form, registers the push token with the server and then opens the web screen,
        // following the same steps as the automatic path in onCreate.
        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences sharedPreferences = getSharedPreferences("JLVPadelTorneos", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("PremierDNI",etDni.getText().toString());
                editor.putString("PremierClave",etClave.getText().toString());
                editor.putString("PremierCel",etCel.getText().toString());
                editor.putString("PremierTarjeta",etTarjeta.getText().toString());
                editor.putString("PremierEmail",etEmail.getText().toString());
                editor.putString("PremierEmail",etEmail.getText().toString());
                editor.putString("PremierImei",imei);
                editor.putString("PremierNombre",etNombre.getText().toString());
                editor.putString("PremierId","0");
                editor.putString("PremierDomicilio",etDomicilio.getText().toString());
                // sexo and provincia come from the spinner listeners or restore loops, so they
                // hold whatever entry was last selected.
                editor.putString("PremierSexo",sexo);
                editor.putString("PremierProvincia",provincia);
                editor.putString("PremierLocalidad",etLocalidad.getText().toString());

                // commit writes synchronously, so the values are stored before this activity
                // finishes and before the next launch reads them in onCreate.
                editor.commit();

                String token = FirebaseInstanceId.getInstance().getToken();
                FirebaseMessaging.getInstance().subscribeToTopic( "SISTARGCLIENTES");
                final String dni=etDni.getText().toString();
                String clave=etClave.getText().toString();
                // The POST is asynchronous; its result toast may appear after this activity has
                // already finished, which is why the listeners use the application context.
                enviarTokenToServer(token,dni);

                String nombre=etNombre.getText().toString();
                final String cel=etCel.getText().toString();
                String tarjeta=etTarjeta.getText().toString();
                String email=etEmail.getText().toString();
                String localidad=etLocalidad.getText().toString();
                String domicilio=etDomicilio.getText().toString();
                // Uses the application context because the activity finishes right after this.
                Toast.makeText(getApplicationContext(),"Registrando Cliente : "+etDni.getText().toString(),Toast.LENGTH_LONG).show();
                final Intent main2Activity = new Intent(getApplicationContext(),Main2ActivityWeb.class);
                try {
                    nombre=  URLEncoder.encode(nombre, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Same field order and format as in onCreate, so both paths produce the same jlv
                // payload for equal data.
                String argumentos =    "dni="+dni+
                        "&clave="+clave+
                        "&tarjeta="+tarjeta+
                        "&cel="+cel+
                        "&email="+email+
                        "&imei="+imei+
                        "&sexo="+sexo+
                        "&localidad="+localidad+
                        "&domicilio="+domicilio+
                        "&provincia="+provincia+
                        "&token="+token;
                MCrypt mcrypt = new MCrypt();
                byte[] encrypted = new byte[1024];
                try {
                    encrypted = mcrypt.encrypt(argumentos);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                byte[] data = new byte[0];
                try {
                    data = argumentos.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String base64 = Uri.encode(Base64.encodeToString(data, Base64.NO_WRAP));
                String encryptedBase64 = Base64.encodeToString(encrypted,Base64.DEFAULT);
                main2Activity.putExtra("websitio","https://app-portal.example/app/registrar.php?names="+nombre+"&jlv="+base64);
                main2Activity.putExtra("dni",dni);
                main2Activity.putExtra("clave",clave);
                main2Activity.putExtra("tarjeta",tarjeta);
                main2Activity.putExtra("nombre",nombre);
                main2Activity.putExtra("email",email);
                main2Activity.putExtra("celular",cel);
                main2Activity.putExtra("imei",imei);
                main2Activity.putExtra("sexo",sexo);
                main2Activity.putExtra("localidad",localidad);
                main2Activity.putExtra("provincia",provincia);
                main2Activity.putExtra("domicilio",domicilio);

                startActivity(main2Activity);
                finish();
            }
        });


    }
    /**
     * If the permission is already held, the IMEI is read at once. Otherwise the system shows a
     * dialog and the answer comes back later through onRequestPermissionsResult with the same
     * request code. Both request branches make the same call.
     */
    private void consultarPermiso(String permiso, Integer requestCode){

        if(ContextCompat.checkSelfPermission(this,permiso)!= PackageManager.PERMISSION_GRANTED){
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,permiso)){
                ActivityCompat.requestPermissions(this,new String[] {permiso},requestCode);
            }
            else{
                ActivityCompat.requestPermissions(this,new String[] {permiso},requestCode);
            }
        }
        else
        {
            imei=obtenerIMEI();
            Toast.makeText(this,permiso+" El permiso a la aplicación esta concedido.",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case PHONESTATS: {
                // grantResults can be empty when the request is cancelled, so the length check
                // must come before reading index 0.
                if(grantResults.length>0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                    imei=obtenerIMEI();
                }
                else{
                    Toast.makeText(this,"Has negado el permiso a la aplicación",Toast.LENGTH_SHORT).show();
                }
                return;

            }
        }
    }

    /**
     * getImei exists only from API 26 (Android O), so older devices use getDeviceId. Both calls
     * need READ_PHONE_STATE, which is why this is called only after the permission is confirmed.
     */
    private String obtenerIMEI() {
        TelephonyManager mngr=(TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            return mngr.getImei();
        }
        else
        {
            return mngr.getDeviceId();
        }
    }
    /**
     * Sends the token and DNI as form fields in a POST; success or failure is only reported with a
     * toast.
     */
    private void enviarTokenToServer(final String token ,final String dni){

        final String URL_WEBSERVICE= "https://app-portal.example/notificaciones/registrarToken.php";
        StringRequest stringRequest =  new StringRequest(Request.Method.POST, URL_WEBSERVICE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Toast.makeText(getApplicationContext(),"Se registro exitosamente",Toast.LENGTH_LONG).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(getApplicationContext(),"ERROR EN LA CONEXION",Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Hashtable throws NullPointerException on a null value, so token and dni must be
                // non-null by the time Volley calls getParams.
                Map<String, String> parametros = new Hashtable<>();
                parametros.put("Token",token);
                parametros.put("sistema", "SISTARGCLIENTES");
                parametros.put("dni", dni);
                return parametros;
            }
        };
        // Creates a new request queue on each call instead of reusing one.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
    }

}
