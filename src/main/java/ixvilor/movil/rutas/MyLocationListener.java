/*
 * Receives GPS updates, shows latitude, longitude and accuracy in the given text views, and writes
 * the position, accuracy and satellite time into the given map. Each fix updates hasAccuracy
 * against MIN_ACCURACY and enables or disables the visible Registro fragment to match. With buscar
 * set, nearby stored locations fill the list, and a tap selects one through the Seleccion
 * fragment. While status_app is 1 and the Registro tab is visible, qualifying fixes become route
 * detail rows, with the last stored point kept in the shared Constants fields.
 */
package ixvilor.movil.rutas;

import static ixvilor.movil.rutas.Constants.*;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class MyLocationListener implements LocationListener {
	

  FuncionesGenerales func;
  DBHelper dbH;
  
  Context cntxt;
	TextView txtLat;
	TextView txtLon;
	TextView txtPrec;
  TextView txtDist;
  TextView txtInfo;
  Map<String, String> map;
	ListView mList;
	/**
	 * Replaced by each fix's accuracy and reset to 100000 by noGPS, so a stale value never passes
	 * checkAccuracy.
	 */
	float accuracy = 10000;
	/**
	 * Up to five decimals, trailing zeros dropped: 19.4326077 shows as "19.43261".
	 */
	DecimalFormat format = new DecimalFormat("#.#####");
	String[][] arr;
	String[][][] arr2;
  long mLastLocationMillis;
  Location mLastLocation;
	SimpleDateFormat formatFecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");
	Method fn;
  boolean buscar = false;
   /**
    * Grouped metres with up to two decimals; in an English locale 1234.567 becomes "1,234.57".
    */
   DecimalFormat format3 = new DecimalFormat( "#,###,###.##" );

	public MyLocationListener(Context c, TextView txtLat, TextView txtLon,
      TextView txtAccuracy, TextView txtDist, ListView list, boolean buscar, Map<String, String> map , TextView txtInfo) {
		super();
		this.cntxt = c;
    this.func = new FuncionesGenerales(this.cntxt);
    this.dbH = new DBHelper(this.cntxt, SQLITE_DB_NAME, null, SQLITE_DB_VERSION);
		this.txtLat = txtLat;
		this.txtLon = txtLon;
		this.txtPrec = txtAccuracy;
		this.txtDist = txtDist;
    this.txtInfo = txtInfo;
    this.buscar = buscar;
    this.map = map;
		this.mList = list;

		// Starts with views cleared and all GPS flags false until the first fix arrives.
		noGPS(cntxt.getString(R.string.msg_esperando_posicion));
	}

	@Override
	public void onLocationChanged(Location loc) {
		try {
			if (loc != null) {
				hasGPS = true;
				hasFix = true;
				
        // Monotonic timestamp compared later in onStatusChanged to decide whether the fix is still
        // fresh.
        mLastLocationMillis = SystemClock.elapsedRealtime();				
        mLastLocation = loc;
				
        txtLat.setText(format.format(loc.getLatitude()));
				txtLon.setText(format.format(loc.getLongitude()));
				txtPrec.setText(format.format(loc.getAccuracy()));

        
        accuracy = loc.getAccuracy();
				checkAccuracy();
				
        Date fechaSat = new Date (loc.getTime());
				// Formats the satellite time in GMT rather than the device zone, so hora_sat
				// matches across devices.
				formatFecha.setTimeZone(TimeZone.getTimeZone("GMT"));

        

        map.put(nomLatitud, String.valueOf(loc.getLatitude()).replace(",", ".") );
        map.put(nomLongitud, String.valueOf(loc.getLongitude()).replace(",", ".") );
        map.put(nomPrecision, String.valueOf(loc.getAccuracy()).replace(",", ".") );
        map.put(nomHoraSat, formatFecha.format(fechaSat) );
        
        if(buscar && mList != null){
          try (Cursor c = dbH.getNearlyPoints(loc.getLatitude(), loc.getLongitude()) ){
            if ( c.moveToFirst() ) {
              arr = func.fillList(c, mList, loc.getLongitude(), loc.getLatitude());
              mList.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                  try {
                    // Keeps the list's first column as the selected id, then marks the selection
                    // method as 1 and resets the Seleccion fragment's record.
                    ubicacion_id = Integer.valueOf(arr[position][0]);
                    method = 1;
                    ((Seleccion)MAP_FR.get(tab_seleccion)).resetRegistro(true);
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                }
              });
            } else {
              mList.setAdapter(null);
            }
            
          } catch (Exception e){
            e.printStackTrace();
          }
        }
        
        // Registro GPS para recorrido...
        if ( status_app == 1 && hasAccuracy) {
          
          // Seeds the last point with the current fix, so the first stored row gets
          // distancia_anterior 0 and segundos_transcurridos 0.
          if (isFirstOne) {
            lastLongitud = loc.getLongitude();
            lastLatitud = loc.getLatitude();
            lastDate = fechaSat;
          }
          
          switch (tab_active) {
            case tab_registro:
              Registro fr_reg = (Registro) MAP_FR.get(tab_registro);
              if ( fr_reg != null && fr_reg.isVisible() ) {
                
                final double _ult_distancia = func.getDistancia(lastLongitud, lastLatitud, loc.getLongitude(), loc.getLatitude() );
                // Milliseconds of satellite time since the last stored point.
                final long _dif_tiempo = loc.getTime() - lastDate.getTime();
                
                // Latitude or longitude must differ from the last stored point, so a walk due
                // north, south, east or west is stored too. isFirstOne bypasses every other test.
                if ( 
                    ( ( ( _ult_distancia >= distancia_minima && loc.getAccuracy() <= distancia_minima ) 
                      && ( lastLongitud != loc.getLongitude() || lastLatitud != loc.getLatitude() )
                      )
                      ||
                      ( isFirstOne )
                    ) 
                  ) {
                  
                    
                  MAP_REG_DET.put("distancia_anterior", String.valueOf(_ult_distancia) );
                  // Integer division truncates, so 12500 ms is stored as 12.
                  MAP_REG_DET.put("segundos_transcurridos", String.valueOf(_dif_tiempo/1000) );
                  
                  // Moves the reference point only when a row is stored, so small moves add up
                  // until they pass distancia_minima.
                  lastLongitud = loc.getLongitude();
                  lastLatitud = loc.getLatitude();
                  lastDate = fechaSat;
                  
                  fr_reg.insertUpdateDetalle();
                  // Cleared only after the insert call returns, so if it throws, the next fix is
                  // again treated as the first.
                  isFirstOne = false;
                }
                  
              }
              
            break;
          }
          
        }
        
        // Uses the coordinates stored in MAP_REG, not this fix, so the text shows whatever
        // position was last placed there.
        if ( txtDist != null && ubicacion_id > 0 && ubicacion_lat != -1 && ubicacion_lon != -1) {
          getDistance(txtDist);
        }
        
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onProviderDisabled(String provider) {
    // Shows the message, disables the visible Registro fragment, and clears every view and flag
    // through noGPS.
    func.alert(cntxt.getString(R.string.msg_habilitar_GPS));
    func.setMsg(cntxt.getString(R.string.msg_habilitar_GPS) , txtInfo );
		habilitar(false);
		noGPS(cntxt.getString(R.string.msg_habilitar_GPS) );

	}

	@Override
	public void onProviderEnabled(String provider) {
		// Accuracy and fix are reset so recording waits for a new fix within MIN_ACCURACY.
		hasAccuracy = false;
		hasFix = false;
		hasGPS = true;

    func.alert(cntxt.getString(R.string.msg_GPS_activado));
    func.setMsg(cntxt.getString(R.string.msg_GPS_activado) , txtInfo );

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

		switch (status)	{
			case LocationProvider.OUT_OF_SERVICE:

				break;

			case LocationProvider.TEMPORARILY_UNAVAILABLE:

				break;

			// a fix has been obtained
			case 3:
				hasFix = true;
				hasGPS = true;

				break;
			// still waiting: the fix holds only if the last location is recent
			case 4:
        if (mLastLocation != null) {
          // Example: a last fix 2500 ms ago keeps hasFix true, one 3500 ms ago sets it false.
          hasFix = (SystemClock.elapsedRealtime() - mLastLocationMillis) < 3000;
        }
				
        if (!hasFix) {
          func.setMsg(cntxt.getString(R.string.msg_esperando_posicion) , txtInfo );
        }
				break;
		}

	}

	private void getDistance(View v) {

		Location loc_qr;
		Location loc_gps;

		try {
			loc_qr = new Location("QR");
			loc_qr.setLongitude(ubicacion_lon);
			loc_qr.setLatitude(ubicacion_lat);

			loc_gps = new Location("GPS");
			// Double.valueOf throws if the key is missing; the catch below then leaves the
			// distance text unchanged.
			loc_gps.setLongitude(Double.valueOf( MAP_REG.get(nomLongitud) ));
			loc_gps.setLatitude(Double.valueOf( MAP_REG.get(nomLatitud) ));

			TextView txt = (TextView) v;
			// Bearing from the current position to the selected location, turned into a direction
			// label for the text.
			float bear = loc_gps.bearingTo(loc_qr);
      
      String orien = func.getOrien(bear);
      
			txt.setText( format3.format(loc_gps.distanceTo(loc_qr)) + " m. | Dir: "+ orien );
      
      // Stored as a plain double string, unlike the grouped text shown to the user.
      MAP_REG.put(nomDistancia, String.valueOf(loc_gps.distanceTo(loc_qr)) );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void checkAccuracy() {
		try {
			// Equal to MIN_ACCURACY still counts as accurate.
			if (accuracy <= MIN_ACCURACY)
			{
				hasAccuracy = true;
        func.setMsg("",txtInfo);
				
        habilitar(true);
			}
			else
			{
        hasAccuracy = false;
        func.setMsg(cntxt.getString(R.string.msg_precision),txtInfo);
				
        habilitar(false);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void noGPS(String msg) {
		try {
			// Clears views and flags so nothing stale is shown or recorded while the provider is
			// off or no fix has arrived yet.
			hasGPS = false;
			hasAccuracy = false;
			hasFix = false;
			accuracy = 100000;
			txtLon.setText("");
			txtLat.setText("");
			txtPrec.setText("");
			if (txtDist != null)
				txtDist.setText("");
			if (mList != null)
				mList.setAdapter(null);
			txtInfo.setText(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void habilitar(boolean status) {

		// Only the Registro tab reacts, and only while its fragment exists and is visible; on any
		// other tab the call does nothing.
		switch (tab_active) {
			case Constants.tab_registro:
				Registro fr_reg = (Registro) Constants.MAP_FR.get(tab_registro);
				if ( fr_reg != null && fr_reg.isVisible() ) {
					fr_reg.habilitar(status);
				}
				break;
		}

	}

}
