package ixvilor.movil.rutas;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;

import java.util.HashMap;

/**
 * Launcher activity. It creates the shared maps, the database and the three tabs (Selección,
 * Registro, Subir datos), each tagged with its fragment's class name.
 */
public class MainActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Constants.MAP_FR = new HashMap<Integer, Fragment>();
		Constants.MAP_REG = new HashMap<String, String>();
		Constants.MAP_REG_DET = new HashMap<String, String>();
		Constants.MAP_CAMBIA_NOMBRE = new HashMap<String, String>();
		Constants.MyIMEI = new FuncionesGenerales(this).getIMEI();
		new DBHelper(this, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION).getWritableDatabase();

		setContentView(R.layout.main);
		FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
		tabHost.addTab(tabHost.newTabSpec("Seleccion").setIndicator("Selección"), Seleccion.class, null);
		tabHost.addTab(tabHost.newTabSpec("Registro").setIndicator("Registro"), Registro.class, null);
		tabHost.addTab(tabHost.newTabSpec("Subir_datos").setIndicator("Subir datos"), Subir_datos.class, null);
		Constants.mTab = tabHost;
	}
}
