package ixvilor.movil.rutas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Fragment for tab 0. It lists the catalogue locations near the GPS fix, or reads one from a QR
 * code through a scanner app, and opens the Registro tab for the chosen location.
 */
public class Seleccion extends Fragment {
	View rootView;
	Context cntxt;

	public Seleccion() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			rootView = inflater.inflate(R.layout.seleccion, container, false);
			cntxt = getActivity();
			Constants.MAP_FR.put(Constants.tab_seleccion, this);
			Constants.tab_active = Constants.tab_seleccion;
			setDefaults();
			return rootView;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void setDefaults() {
		try {
			TextView tvLat = (TextView) rootView.findViewById(R.id.txtLat_sel);
			TextView tvLon = (TextView) rootView.findViewById(R.id.txtLon_sel);
			TextView tvAcc = (TextView) rootView.findViewById(R.id.txtAcc_sel);
			TextView lblInfoGPS = (TextView) rootView.findViewById(R.id.lblInfoGPS_sel);
			ListView list = (ListView) rootView.findViewById(R.id.lstUbicaciones);
			Constants.mlocManager = (LocationManager) getActivity()
					.getSystemService(Context.LOCATION_SERVICE);
			if (Constants.mlocListener != null)
				Constants.mlocManager.removeUpdates(Constants.mlocListener);
			Constants.mlocListener = new MyLocationListener(cntxt, tvLat, tvLon, tvAcc, null, list, true, Constants.MAP_REG, lblInfoGPS);
			Constants.mlocManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0L,
					0.0F, Constants.mlocListener);
			Button btn = (Button) rootView.findViewById(R.id.btnScanQR);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					fnScanQR(v);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void fnScanQR(View v) {
		try {
			// Asks whichever QR-scanner app answers this action; its text comes back in SCAN_RESULT.
			Intent intent = new Intent("com.google.zxing.client.android.SCAN");
			startActivityForResult(intent, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && data != null) {
			try {
				// Texto del QR: id&nombre&empresa_id&empresa&lat&lon
				Constants.qrRawText = data.getStringExtra("SCAN_RESULT");
				Constants.ubicacion_id = Integer.valueOf(Constants.qrRawText.split("&")[Constants.qrIDPosition]);
				Constants.method = 2;
				resetRegistro(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The location is already in Constants (ubicacion_id and method); with true the Registro tab
	 * opens and shows it.
	 */
	public void resetRegistro(boolean abrir) {
		if (abrir) {
			Constants.mTab.setCurrentTab(Constants.tab_registro);
		}
	}
}
