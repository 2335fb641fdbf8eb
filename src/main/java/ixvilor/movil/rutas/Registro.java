/*
 * A screen that records GPS points for one location picked by QR code or by list. Each saved point
 * becomes a row in registro_detalle, under a row in registro that holds the running point count
 * and distance. Closing the record marks it status 2 locally. When online, it then posts the main
 * row plus its details as JSON, and marks both tables status 1 only if the server answers success
 * 1 and msg "Insertado". All state lives in static Constants fields (MAP_REG, MAP_REG_DET,
 * main_id, ubicacion_id, method, status_app) that a GPS listener fills. setDefaults rebuilds the
 * helpers and the form from that state on creation, on failed location checks and after finishing.
 */
package ixvilor.movil.rutas;

import android.content.Context;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Holds only view references and helpers; the record being captured is kept in Constants, so a new
 * instance built by setDefaults or onCreateView picks up where the static maps left off.
 */
public class Registro extends Fragment {
	private static Integer[] keys = { 1, 2, 3 };
	private static String[] values = { "first", "second", "third" };
	View rootView;
	DBHelper dbH;
	Context cntxt;
	FuncionesGenerales func;
	EditText edit;
	TextView lblInfoGPS;
	TextView lblInfoBottom;
	TextView txtVal1;
	TextView txtVal3;
	TextView txtVal2;
	TextView txtVal4;
	TextView txtVal5;
	TextView txtVal6;
	TextView txtVal7;
	TextView txtVal8;
	TextView tvDist;
	TextView tvLat;
	TextView tvLon;
	TextView tvAcc;
	Button btnGlobal;
	RelativeLayout RL;
	/**
	 * Coordinates are shown with up to five decimals, e.g. -99.1234567 becomes "-99.12346";
	 * format3 groups thousands for the distance, e.g. 12345.678 becomes "12,345.68".
	 */
	DecimalFormat format = new DecimalFormat("#.#####");
	DecimalFormat format2 = new DecimalFormat("#.##");
	DecimalFormat format3 = new DecimalFormat("#,###,###.##");
	SimpleDateFormat formatFecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	Map<String,String> filtros1;
	WebView wbv;
	String _htmlval;
	Spinner cbo;
	String init_method;
	float accuracy = 10000;
	boolean hasAccuracy = false;
	Integer[] noBorrar = { 0, 1, 2, 3, 11, 12 };
	long ID_REGISTRO = -1;
	int filasHeaderFooter = 5;
	TimerTask timerTask;
	Timer timer;
	final Handler handler = new Handler();
	//Expandable List Adapter
    ExpandableListAdapter listAdapter;
    ExpandableListView expListView;
    List<String> listDataHeader;
    HashMap<String, List<String>> listDataChild;
    LocationManager mlocManager;
    int numMalezas;

    public Registro() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Any failure while inflating or setting up is printed and the method returns null instead
		// of a view.
		try {
			rootView = inflater.inflate(R.layout.registro, container, false);
			cntxt = getActivity();
			// Registers this instance as the Registro tab and marks it active before setDefaults runs.
			Constants.MAP_FR.put(Constants.tab_registro, this);
			Constants.tab_active = Constants.tab_registro;
			setDefaults();
			return rootView;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Only clears the views inside divCaptura2; the spinner argument is not read.
	 */
	protected void listener(Spinner spin) {
		try {
			LinearLayout ll = (LinearLayout) rootView
					.findViewById(R.id.divCaptura2); // Vacía el div captura2
			ll.removeAllViews();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses the three GPS strings from MAP_REG into doubles; a missing or non-numeric value
	 * throws, so the fields after it keep their old values while earlier ones are already set.
	 */
	private void setLastValues() {
		try {
			Constants.lastLatitud = Double.valueOf(Constants.MAP_REG
					.get(Constants.nomLatitud));
			Constants.lastLongitud = Double.valueOf(Constants.MAP_REG
					.get(Constants.nomLongitud));
			Constants.lastAccuracy = Double.valueOf(Constants.MAP_REG
					.get(Constants.nomAccuracy));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares text, not numbers: "19.50" in the map differs from String.valueOf(19.5), which is
	 * "19.5". A key missing from MAP_REG throws NullPointerException out of this method.
	 */
	private boolean compareLastValues() {
		if (Constants.MAP_REG.get(Constants.nomLatitud)
				.compareTo(String.valueOf(Constants.lastLatitud)) != 0
				|| Constants.MAP_REG.get(Constants.nomLongitud)
						.compareTo(String.valueOf(Constants.lastLongitud)) != 0
				|| Constants.MAP_REG.get(Constants.nomAccuracy)
						.compareTo(String.valueOf(Constants.lastAccuracy)) != 0) {
			return true;
		}
		return false;
	}

	public void fnSavePoint(View v) {
		// The && short-circuits, so puedeInsertar only runs once every validation has passed.
		if (validateAndSetValues(false) && func.puedeInsertar() ) {
			insertUpdateDetalle();
			clearTextBox();
		}
	}

	public void fnGuardar(View v) {
		// Same validation as saving a point, but the record is closed only when hasFullRecords
		// also agrees.
		if (validateAndSetValues(true) && func.hasFullRecords() ) {
			terminarRegistro();
		}
	}

	public void fnShowRpt(View v){
		try{
			
			// The report HTML and its title both come from the current main_id, which is -1 when
			// no record exists yet.
			func.showRpt(cntxt, func.getHTMLVALRPT(String.valueOf(Constants.main_id)), String.valueOf(Constants.main_id), true);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	public void fnPlay(View v) {
		// isFirstOne and status_app are set only after validation passes; status_app 1 is what
		// lets habilitar touch the three buttons.
		if ( validateAndSetValues(false) ) {
			behave(v);
			TextView tv = (TextView) rootView.findViewById(R.id.txtStatus);
			tv.setText("Ejecutando");
			Constants.isFirstOne = true;
			Constants.status_app = 1;
		}
	}

	public void fnPause(View v) {
		behave(v);
		TextView tv = (TextView) rootView.findViewById(R.id.txtStatus);
		tv.setText("Pause");
		Constants.status_app = 0;
	}

	public void fnStop(View v) {
		// Buttons and status change before validation, so they stay stopped even when the record
		// cannot be closed.
		behave(v);
		TextView tv = (TextView) rootView.findViewById(R.id.txtStatus);
		tv.setText("Finalizado");
		Constants.status_app = 0;
		if (validateAndSetValues(true) && func.hasFullRecords() ) {
			terminarRegistro();
		}
	}

	/**
	 * Only the play, pause and stop ids change anything; the pressed button is disabled. Play and
	 * pause enable the other two, while stop disables all three.
	 */
	public void behave(View v) {
		Button btn ;
		switch (v.getId()) {
		case R.id.btnPlay:
			v.setEnabled(false);
			btn = (Button) rootView.findViewById(R.id.btnPause);
			btn.setEnabled(true);
			btn = (Button) rootView.findViewById(R.id.btnStop);
			btn.setEnabled(true);
			break;
		case R.id.btnPause:
			v.setEnabled(false);
			btn = (Button) rootView.findViewById(R.id.btnPlay);
			btn.setEnabled(true);
			btn = (Button) rootView.findViewById(R.id.btnStop);
			btn.setEnabled(true);
			break;
		case R.id.btnStop:
			v.setEnabled(false);
			btn = (Button) rootView.findViewById(R.id.btnPause);
			btn.setEnabled(false);
			btn = (Button) rootView.findViewById(R.id.btnPlay);
			btn.setEnabled(false);
			break;
		}
	}

	public void terminarRegistro(){
		try {
			// With no detail rows the record is not closed; the user only sees msg_no_records.
			int numReg = dbH.getCuentaDetallesFromMain(String.valueOf(Constants.main_id));
			if( numReg > 0 ){
				//DETERMINAR SI SE GUARDARÁ LOCALMENTE
				if( cierraMuestreo() ){
					func.alert( getString(R.string.msg_insertado_local) );					
					// Offline, the record stays closed locally and finished() starts a new
					// capture; nothing is sent.
					if( func.isOnline() ){
						//Insertamos en LINEA
						Map<String,String> params = new HashMap< String, String >();
						Cursor cur_main = dbH.getAllWithId("registro", String.valueOf(Constants.main_id));
						cur_main.moveToFirst();
						Cursor cur_det  = dbH.getAllDetallesWithMainId(String.valueOf(Constants.main_id));
						cur_det.moveToFirst();
						//registro
						String[] cols = cur_main.getColumnNames();
						// Every column of the main row is sent under its own name as a string,
						// next to id_bd_cel (the local id) and detalles (all detail rows as JSON).
						for(String key : cols){
							params.put(key, func.getStringValueFromCursor(cur_main, cur_main.getColumnIndex(key)));
						}
						params.put("id_bd_cel", String.valueOf(Constants.main_id));
						params.put("detalles", func.cur2Json(cur_det).toString());
						cur_det.close();
						JSONObject res = func.getJSONFromUrl(Constants.SYS_URL, func.getListFromMap( params ) );
						if( res != null ){
							// The server must return success equal to 1, then msg exactly
							// "Insertado"; any other answer, or a null response, only shows
							// msg_error_insertar.
							if(!res.has("success") || res.isNull("success") || res.getInt("success") != 1){
								func.alert( getString(R.string.msg_error_insertar) );
							} else if(! res.has("msg") || res.isNull("success") || res.getString("msg").compareTo("Insertado")!= 0){
								func.alert( getString(R.string.msg_error_insertar) );								
							} else{
								//ACTUALIZAR LOCALMENTE
								List<NameValuePair> params3 = new ArrayList<NameValuePair>();
								params3.add(new BasicNameValuePair("status", "1"));
								cur_main.moveToFirst();
								boolean flg = false;
								Map<String, String> flds = new HashMap< String, String >();
								Map<String, String> fltrs = new HashMap< String, String >();
	 							flds.put("status", "1");

								// The id comes from the fetched row, and detail rows are matched
								// by registro_id equal to that id.
								long _main_id = cur_main.getLong(cur_main.getColumnIndex("id"));
								fltrs.put("registro_id", String.valueOf(_main_id) );
								// Detail rows are marked status 1 only if the main row update
								// succeeded, and finished() runs only when both updates succeed.
								if( dbH.modificar( (int) _main_id, params3) ){
									params3.clear();
									flg = dbH.updateFromMap("registro_detalle", flds, fltrs);
									if( flg ){										
										func.alert( getString(R.string.msg_insertado_linea) );
										flds.clear();
										fltrs.clear();
										finished();									
									} else{
										func.alert( getString(R.string.msg_error_act_status) );
									}
								} else{
									func.alert( getString(R.string.msg_error_act_status) );	
								}
							}
						} else{
							func.alert( getString(R.string.msg_error_insertar) );
						}
						cur_main.close();
					} else{
						func.alert( getString(R.string.msg_error_no_linea) );
						finished();
					}
				}
			} else{
				func.alert( getString(R.string.msg_no_records) );
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Stamps date, date-time, status 2, id and IMEI into MAP_REG and writes the whole map to the
	 * row. updateRegistro catches its own errors, so true means only that these puts and getIMEI
	 * did not throw.
	 */
	public boolean cierraMuestreo() {
		boolean isOK = false;
		try {
			Constants.MAP_REG.put("fecha",
					DateFormat.format("yyyy-MM-dd", new java.util.Date())
							.toString());
			Constants.MAP_REG.put("fechaHora",
					DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date())
							.toString());
			Constants.MAP_REG.put("updated",
					DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date())
							.toString());
			Constants.MAP_REG.put("status", "2"); //Finalizado
			Constants.MAP_REG.put("id", String.valueOf(Constants.main_id));
			Constants.MAP_REG.put("imei", func.getIMEI());
			updateRegistro(Constants.main_id);
			isOK = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isOK;
	}

	/**
	 * Checks run in this order, and the first failure alerts and returns false: GPS provider on,
	 * all GPS values present, a location id set and above 0, accuracy reached, and an observation
	 * longer than three characters. The registro argument is not read.
	 */
	private boolean validateAndSetValues(boolean registro) {
		boolean isOK = false;
		try {
			isOK = Constants.hasGPS;
			if( !isOK ){
				func.alert( getString(R.string.msg_habilitar_GPS) );
			} else{
				isOK = func.hasAllGPSValues();
				if( !isOK ) {
					func.alert( getString(R.string.msg_esperando_posicion) );
				}else {
					// This key is written by setTopInfo. A missing or empty value clears the
					// location and reruns setDefaults, which re-registers the GPS listener and
					// rebuilds the form.
					isOK = ( Constants.MAP_REG.get( Constants.fld_ubicacion_id ) != null && Constants.MAP_REG.get( Constants.fld_ubicacion_id ).compareTo( "" ) != 0 );
					if( !isOK ) {
						//INICIALIZAR
						Constants.ubicacion_id = -1;
						Constants.qrRawText = "";
						Constants.method = 0;
						setDefaults();
						func.alert( getString(R.string.msg_error_no_QR) );
					} else {
						// A non-numeric id throws NumberFormatException, which the catch below
						// turns into the generic validation alert and false.
						isOK = ( Integer.valueOf( Constants.MAP_REG.get( Constants.fld_ubicacion_id )  ) > 0 );
						if( !isOK ) {
							//INICIALIZAR
							Constants.ubicacion_id = -1;
							Constants.qrRawText = "";
							Constants.method = 0;
							setDefaults();
							func.alert( getString(R.string.msg_error_no_QR) );
						} else{
							isOK = Constants.hasAccuracy;
							if( !isOK ){
								func.alert( getString(R.string.msg_precision) );
							} else{
								String msg = getString(R.string.msg_valida_1);
								String indx = "observacion";
								EditText txtBox = (EditText) rootView
										.findViewById(R.id.txt_observacion);
								String str = txtBox.getText().toString();
								isOK = func.isNotEmpty(str, msg);
								if (!isOK) {
									func.alert(msg);
									txtBox.requestFocus();
								} else {
									// "abc" (3 characters) is rejected, while "abcd" passes.
									isOK = (str.length() > 3);
									if (!isOK) {
										func.alert(msg);
										txtBox.requestFocus();
									} else {
										// The observation reaches MAP_REG only after every check
										// passed, so a failed attempt leaves the previous text in
										// the map.
										Constants.MAP_REG.put(indx, str);
									}
								}
							}
						}
					}
				}
			}
		} catch(Exception e){
			func.alert("Hay un error en las validaciones");
			e.printStackTrace();
			isOK = false;
		}
		return isOK;
	}

	/**
	 * Marks the record status 3 and creates the main row on the first call of a capture. The
	 * tryonline argument is not read.
	 */
	public void insertUpdateMain( boolean tryonline ){
		try {
			Constants.MAP_REG.put("fecha",
					DateFormat.format("yyyy-MM-dd", new java.util.Date())
							.toString());
			Constants.MAP_REG.put("fechaHora",
					DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date())
							.toString());
			Constants.MAP_REG.put("updated",
					DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date())
							.toString());
			Constants.MAP_REG.put("status", "3"); //Registrando
			Constants.MAP_REG.put("imei", func.getIMEI());
			if (Constants.main_id <= 0) {
				// Starting values for the insert only; updateRegistro below recounts both from the
				// detail rows.
				Constants.MAP_REG.put("total_puntos", "1");
				Constants.MAP_REG.put("dist_recorrido", "0");
				//INSERTA EL REGISTRO PRINCIPAL
				Constants.main_id = func.insertFromMap( dbH, "registro", Constants.MAP_REG);
				// MAP_REG may still hold the id of the record closed before; updateRegistro writes
				// every key, so it must be this row's.
				Constants.MAP_REG.put("id", String.valueOf(Constants.main_id));
			}

			updateRegistro( Constants.main_id );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Recounts points and sums the distance of the detail rows for main_id, writes the whole
	 * MAP_REG to that row, and shows both values. A main_id of 0 or less does nothing.
	 */
	public void updateRegistro( long main_id ){
		if( main_id > 0 ){
			try {
				Map<String, String> update_map;
				Map<String, String> filt_1 = new HashMap<String, String>();
				Map<String, String> filt_2 = new HashMap<String, String>();
				// filt_1 is still empty here; registro_id is added only for the distance query on
				// the next lines.
				String total_puntos = String.valueOf( func.getCuentaPuntos(dbH, String.valueOf( main_id ), filt_1 ));
				filt_1.put("registro_id", String.valueOf( main_id ));
				double distancia_acum = dbH.getDistanciaRecorrida("registro_detalle", filt_1);
				Constants.MAP_REG.put("dist_recorrido", String.valueOf(
						distancia_acum ));
				// update_map is the same object as MAP_REG, not a copy, so the puts below also
				// change MAP_REG and every key in it is written as a column.
				update_map = Constants.MAP_REG;
				update_map.put("dist_recorrido", String.valueOf(
					distancia_acum ));
				update_map.put("total_puntos", total_puntos);
				update_map.put("updated", func.ahora() );
				filt_2.put("id", String.valueOf( main_id ));
				dbH.updateFromMap("registro", update_map, filt_2 );
				TextView tv = (TextView) rootView
						.findViewById(R.id.txtPuntosGuardados);
				tv.setText(total_puntos);
				tv = (TextView) rootView
						.findViewById(R.id.txt_distancia_recorrida);
				// The distance is shown through format3, e.g. 1500.5 as "1,500.5".
				tv.setText(format3.format(distancia_acum));
			} catch( Exception e){
				e.printStackTrace();
			}
		}
	}

	public void insertUpdateDetalle() {
		try {
			
			// Order matters here. The GPS fields are copied first, then insertUpdateMain creates
			// the main row if needed, so registro_id is the real id rather than -1 on the first
			// point. Only then is the detail row inserted and the totals recounted to include it.
			Constants.MAP_REG_DET.put("fecha",
					DateFormat.format("yyyy-MM-dd", new java.util.Date())
							.toString());
			Constants.MAP_REG_DET.put("fechaHora",
					DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date())
							.toString());
			Constants.MAP_REG_DET.put("status", "1"); //Registro
			Constants.MAP_REG_DET.put("imei", func.getIMEI() );
			//Insertar
			GPSPrincipalADetalle();
			insertUpdateMain(false);
			Constants.MAP_REG_DET.put("registro_id", String.valueOf( Constants.main_id ) );
			func.insertFromMap( dbH, "registro_detalle", Constants.MAP_REG_DET);
			// insertUpdateMain already ran updateRegistro before the insert; this second run is
			// the one whose count includes the new row.
			updateRegistro(Constants.main_id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void fillFormFromDB() {
		//Llena Constants.MAP_REG con el registro main_id
		try{
			// Only keys already in MAP_REG are filled. Row columns without a key are ignored, and
			// keys without a column, or all keys when no row is found, keep their current values.
			Cursor c = dbH.getWithId("registro",String.valueOf(Constants.main_id) );
			if( c.moveToFirst()){
				for(String s : Constants.MAP_REG.keySet()) {
					if( c.getColumnIndex(s) >= 0 )
						Constants.MAP_REG.put(s, c.getString(c.getColumnIndex(s)));
				}
			}
			c.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void clearTextBox(){
		
	}

	public void habilitar(boolean ac) {
		try {
			// Buttons are touched only while status_app is above 0, so resetForm's
			// habilitar(false) disables them only during a running capture.
			if (Constants.status_app > 0) {
				View v = rootView.findViewById(R.id.btnPlay);
				v.setClickable(ac);
				v.setEnabled(ac);
				v = rootView.findViewById(R.id.btnPause);
				v.setClickable(ac);
				v.setEnabled(ac);
				v = rootView.findViewById(R.id.btnStop);
				v.setClickable(ac);
				v.setEnabled(ac);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setDefaults() {
		try {
			// Recreates the helpers and registers a new GPS listener on every call, with no
			// minimum time or distance, in place of the one registered before.
			func = new FuncionesGenerales(cntxt);
			dbH = new DBHelper(cntxt, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
			tvLat = (TextView) rootView.findViewById(R.id.txtLat_reg);
			tvLon = (TextView) rootView.findViewById(R.id.txtLon_reg);
			tvAcc = (TextView) rootView.findViewById(R.id.txtAcc_reg);
			tvDist = (TextView) rootView.findViewById(R.id.txtVal3);
			lblInfoBottom = (TextView) rootView.findViewById(R.id.lblInfoBottom);
			lblInfoGPS = (TextView) rootView.findViewById(R.id.lblInfoGPS);
			Constants.mlocManager = (LocationManager) getActivity()
					.getSystemService(Context.LOCATION_SERVICE);
			if (Constants.mlocListener != null)
				Constants.mlocManager.removeUpdates(Constants.mlocListener);
			Constants.mlocListener = new MyLocationListener(cntxt, tvLat, tvLon, tvAcc, tvDist, null, false, Constants.MAP_REG, lblInfoGPS);
			Constants.mlocManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0L,
					0.0F, Constants.mlocListener);
			// hasGPS is read once here; validateAndSetValues relies on it until setDefaults runs
			// again.
			Constants.hasGPS = Constants.mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			// checkUbicacion sees ubicacion_id as it stands on entry; getValues may then clear or
			// replace it.
			checkUbicacion(); // Muestra u oculta la captura según la ubicación
			// main_id is set to -1 here, so getValues is the only place that can resume an
			// existing record.
			resetForm(); // Inicializamos todos los campos
			getValues(); // Obtiene los datos de la ubicación
			setTopInfo(); // Despliega la info de la ubicación
			setButtonListeners();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Chooses how the location is found from Constants.method: 0 clears it, 1 and 3 read name and
	 * coordinates from the local table by ubicacion_id, and 2 parses the scanned QR text. A
	 * location id above 0 then resumes today's record with status 3, if there is one.
	 */
	public void getValues() {
		int m_id;
		try {
			switch( Constants.method ){
				case 0:
					Constants.ubicacion_id  = -1;
					break;
					
				case 1:
				case 3:
					Cursor c = dbH.selectRecordFromUbicaciones( String.valueOf(Constants.ubicacion_id )); //NAME y LAT LON
					if (c.moveToFirst()) {
						Constants.ubic_up_name = c.getString(c.getColumnIndex("name"));
						Constants.ubicacion_lat = c.getFloat(c.getColumnIndex("latitud"));
						Constants.ubicacion_lon = c.getFloat(c.getColumnIndex("longitud"));
					} else{
						func.alert( getString(R.string.edo_no_ubicacion) );
					}
					c.close();
					break;
					
				case 2:
					// Texto del QR: id&nombre&empresa_id&empresa&lat&lon
					if( Constants.qrRawText.compareTo( "" ) != 0 ){
						// Fields are taken by the index constants, not by order. Too few parts or
						// a non-numeric id throws; the catch then leaves the fields parsed before
						// that point set.
						String[] Arr = Constants.qrRawText.split("&"); 
						Constants.ubicacion_id  = Integer.valueOf(Arr[Constants.qrIDPosition]);
						Constants.ubic_up_name = Arr[Constants.qrUPNamePosition];
						Constants.ubic_empresa_name = Arr[Constants.qrEmpresaNamePosition];
						Constants.ubic_empresa_id = Integer.valueOf(Arr[Constants.qrEmpresaIdPosition]);
						Constants.ubicacion_lat = Float.valueOf(Arr[Constants.qrLatPosition]);
						Constants.ubicacion_lon = Float.valueOf(Arr[Constants.qrLonPosition]);
					}
					break;
			}
			
			// With no location, main_id keeps the -1 set by resetForm.
			if( Constants.ubicacion_id > 0){
				// Busca un registro de hoy en curso (status 3) para esta ubicación
				m_id = func.checkIfExists(dbH, func.hoy(), String.valueOf(Constants.ubicacion_id), String.valueOf(3));
				if( m_id > 0 ){
					Constants.main_id = m_id;
					fillFormFromDB();
				} else{
					Constants.main_id = -1;
				}
			}
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void checkUbicacion() {
		int _status;
		String _msg;
		try {
			// With no location, the info, capture and global button sections are removed from the
			// layout and lblInfoBottom shows edo_no_ubicacion; otherwise all three are shown and
			// the message is cleared.
			if( Constants.ubicacion_id <= 0  ){
				_status = View.GONE;
				_msg = getString(R.string.edo_no_ubicacion);
			} else {
					_status = View.VISIBLE;
					_msg = "";
			}
			LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.divInfoGral);
			ll.setVisibility(_status);
			ll = (LinearLayout) rootView.findViewById(R.id.divCaptura);
			ll.setVisibility(_status);
			ll = (LinearLayout) rootView.findViewById(R.id.divBotonGlobal);
			ll.setVisibility(_status);
			TextView txt = (TextView) rootView.findViewById(R.id.lblInfoBottom);
			txt.setText(_msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean setTopInfo() {
		boolean isOK = false;
		try {
			// A latitude or longitude of exactly 0 alerts and throws only to reach the catch, so
			// the method returns false without touching the location field in MAP_REG.
			if( Constants.ubicacion_lat == 0 || Constants.ubicacion_lon == 0){
				func.alert( getString(R.string.msg_error_no_QRPosicion) );
				throw new EmptyStackException();
			}
			
			if (Constants.ubicacion_id > 0) {
				// This is the value validateAndSetValues checks before any point or close is
				// allowed.
				Constants.MAP_REG.put(Constants.fld_ubicacion_id, String.valueOf(Constants.ubicacion_id));
				txtVal1 = (TextView) rootView.findViewById(R.id.txtVal1); // Ubicacion Name
				txtVal2 = (TextView) rootView.findViewById(R.id.txtVal2); // Lon Lat
				txtVal3 = (TextView) rootView.findViewById(R.id.txtVal3);
				txtVal1.setText(Constants.ubic_up_name);
				// Shown as "( lon, lat )", e.g. "( -99.12346, 19.43261 )".
				txtVal2.setText("( " + format.format( Constants.ubicacion_lon) + ", "
						+ format.format(Constants.ubicacion_lat)  + " )");
				isOK = true;
			} else {
				// Writes "-1" to the location field, so validation rejects it at the "greater than
				// 0" check.
				Constants.ubicacion_id = -1;
				Constants.qrRawText = "";
				Constants.MAP_REG.put(Constants.fld_ubicacion_id, String.valueOf(Constants.ubicacion_id));
				Constants.method = 0;
			}
		} catch( Exception e ){
			e.printStackTrace();
		}
		return isOK;
	}

	/**
	 * Enabled, clickable and visibility change together; GONE also frees the view's space in the
	 * layout.
	 */
	private void setVisible(View v, Boolean s) {
		v.setEnabled(s);
		v.setClickable(s);
		if (s) {
			v.setVisibility(View.VISIBLE);
		} else {
			v.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the two static record limits that other code reads.
	 */
	private void setLimits() {
		Constants.registrosObligados = false;
		Constants.numeroDeRegistros = 1000;
	}

	/**
	 * Clears the current record id before getValues decides whether to resume one.
	 */
	private void resetForm() {
		Constants.main_id = -1;
		habilitar(false);
	}

	/**
	 * Binds six buttons to the handlers above; each setOnClickListener replaces the listener bound
	 * by an earlier setDefaults run.
	 */
	public void setButtonListeners() {
		Button btn = (Button) rootView.findViewById(R.id.btnPlay);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fnPlay(v);
			}
		});
		btn = (Button) rootView.findViewById(R.id.btnPause);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fnPause(v);
			}
		});
		btn = (Button) rootView.findViewById(R.id.btnStop);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fnStop(v);
			}
		});
		btn = (Button) rootView.findViewById(R.id.btnSavePoint);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fnSavePoint(v);
			}
		});
		btn = (Button) rootView.findViewById(R.id.btnGlobal);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fnGuardar(v);
			}
		});
		btn = (Button) rootView.findViewById(R.id.btnShowRpt);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fnShowRpt(v);
			}
		});
	}
	
	/**
	 * Obtiene la info de GPS desde el principal
	 */
	private void GPSPrincipalADetalle(){
		// Copies five GPS keys as they stand, so a key missing from MAP_REG becomes null in the
		// detail row.
		Constants.MAP_REG_DET.put( Constants.nomLongitud , Constants.MAP_REG.get( Constants.nomLongitud ) );
		Constants.MAP_REG_DET.put( Constants.nomLatitud  , Constants.MAP_REG.get( Constants.nomLatitud ) ); 
		Constants.MAP_REG_DET.put( Constants.nomDistancia , Constants.MAP_REG.get( Constants.nomDistancia ) );
		Constants.MAP_REG_DET.put( Constants.nomPrecision , Constants.MAP_REG.get( Constants.nomPrecision ) );
		Constants.MAP_REG_DET.put( Constants.nomHoraSat , Constants.MAP_REG.get( Constants.nomHoraSat ) );
	}
	
	/**
	 * Clears location, method and record, rebuilds the form and GPS listener, then moves to the
	 * Seleccion screen. Because method ends as 0, getValues keeps the location cleared.
	 */
	public void finished(){
		resetForm();
		Constants.ubicacion_id = -1;
		Constants.method = 0;
		Constants.main_id = -1;
		setDefaults(); //Setea todos los valores para comenzar de nuevo
		Fragment fragment = new Seleccion();
		func.changeFragment( cntxt, fragment );
	}
}
