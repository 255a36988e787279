/*
 * Acts as a gate in front of MainActivity: it compares the DNI and key typed by the user with the
 * ones saved in shared preferences and, on success, reopens MainActivity with the "recargar" extra
 * so the saved form is shown for editing instead of redirecting.
 */
package ar.com.quamelio.sistargclientes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class MainClave extends AppCompatActivity {
    private EditText etDNI,etClave;
    private Button btnEnviar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clave);
        etDNI=(EditText)findViewById(R.id.editDni);
        etClave=(EditText)findViewById(R.id.editClave);
        btnEnviar=(Button)findViewById(R.id.buttonAceptar);


        // Read once when the screen is created, so the stored values are compared exactly as they
        // were at that moment.
        SharedPreferences sharedPreferences = getSharedPreferences("JLVPadelTorneos", Context.MODE_PRIVATE);
        final String vDNI=sharedPreferences.getString("PremierDNI","0");
        final String vClave=sharedPreferences.getString("PremierClave","");
        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String DNI = etDNI.getText().toString();
                String clave = etClave.getText().toString();
                // With nothing saved, the stored DNI is the default "0", so only that exact input
                // passes this check.
                if(vDNI.equals(DNI)) {
                    if(vClave.equals(clave))
                    {

                        final Intent mainActivity= new Intent(getApplicationContext(),MainActivity.class);
                        // The extra's presence, not its value, is what MainActivity checks.
                        mainActivity.putExtra("recargar","SI");
                        startActivity(mainActivity);
                        finish();
                    }
                    else
                    {
                        // A stored key shorter than two characters, for example the empty default,
                        // lets any typed key through once the DNI matches.
                        if(vClave.length()<2)
                        {
                            final Intent mainActivity= new Intent(getApplicationContext(),MainActivity.class);
                            mainActivity.putExtra("recargar","SI");
                            startActivity(mainActivity);
                            finish();
                        }
                        else {

                            Toast.makeText(MainClave.this, " Contraseña incorrecta.", Toast.LENGTH_SHORT).show();
                        }
                    }

                }
                else
                    {
                        Toast.makeText(MainClave.this, " DNI incorrecto.", Toast.LENGTH_SHORT).show();
                    }


            }
        });


    }


}
