/*
 * Holds the app's shared configuration and mutable state as static fields: server endpoints,
 * SQLite table definitions, column and map key names, tab indexes, and the GPS and
 * selected-location values that the location listener and the fragments read and write. None of it
 * is synchronized, so each value is whatever was assigned last. Every map field starts as null and
 * is usable only once something assigns it. Fixed values such as URLs and table definitions are
 * final, while tracking state such as the last stored point, the flags and the active tab is not.
 */
package ixvilor.movil.rutas;

import android.location.LocationListener;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.widget.TabHost;
import android.widget.Toast;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;

/**
 * Static-only holder; the private constructor at the end stops instances, so every member is read
 * as Constants.X or through a static import.
 */
public final class Constants {

  /**
   * Null until assigned; no initializer is given for this map or the set below.
   */
  public static Map<String, String> MAP_CAMBIA_NOMBRE;

  public static HashSet<String> HASH_OMITIR_DETALLE;

	/**
	 * Provider name that a LocationManager can be asked to deliver updates from.
	 */
	public static final String GPSProv = LocationManager.GPS_PROVIDER;

  public static LocationManager mlocManager;
  public static LocationListener mlocListener;
  public static TabHost mTab;
  public static Date lastDate;

	/**
	 * Sized to match numeroDeCatalogos (1) and, below, numeroDeTablasTotales (5); slots hold null
	 * until filled.
	 */
	public static final String[] DB_CATALOGOS = new String[1];
	public static final String[] DB_TABLES = new String[5];

  public static boolean isDebuggable = false;
  public static boolean cat_ubicaciones = true;
  /**
   * While true, the listener stores the next accurate fix on the Registro tab whatever the
   * distance moved, then sets this to false.
   */
  public static boolean isFirstOne = true;
  public static String cat_ubicaciones_name = "cat_ubicaciones";
	public static String nomIdentif = "ubicacion_id";
	public static String nomLatitud = "latitud";
	public static String nomLongitud = "longitud";
	public static String nomAccuracy = "accuracy";
	/**
	 * Alias of nomAccuracy, so writes under nomPrecision and under nomAccuracy hit the same map
	 * key, "accuracy".
	 */
	public static String nomPrecision = nomAccuracy;
	public static String nomDistancia = "distancia_qr";
	public static String nomHoraSat = "hora_sat";
  public static String nomFechaHora = "fecha_hora";
	public static String qrRawText = "";

	public static final int SQLITE_DB_VERSION = 2;
	public static final String HOST = "app.example";
	public static final String MAIN_CONTROLLER_URL = "https://"+HOST+"/mobile.php/";
  public static final String SYS_CONTROLLER_NAME = "rutas";
  public static final String SYS_APP_NAME = "Rutas";
  public static final String SQLITE_DB_NAME = "db_Rutas";
  public static final String SYS_URL = MAIN_CONTROLLER_URL+SYS_CONTROLLER_NAME+"/guarda_detalle";
  public static final String SYS_URL_UF = MAIN_CONTROLLER_URL+SYS_CONTROLLER_NAME+"/upload_file";
	public static final String SYS_URL_UPDTABLE = MAIN_CONTROLLER_URL+SYS_CONTROLLER_NAME+"/update_table";
    public static final String SYS_URL_UPDTABLEUBIC = MAIN_CONTROLLER_URL+SYS_CONTROLLER_NAME+"/update_table_ubicaciones";
  public static final String remote_fld_record_id = "id";
  public static final String SYS_URL_FOTO = MAIN_CONTROLLER_URL+SYS_CONTROLLER_NAME+"/guarda_foto";

	public static final int numeroDeCatalogos = 1;
	public static final int numeroDeTablasTotales = 5;

	public static String[] catalogos = new String[numeroDeCatalogos];
	public static long main_id = -1;
	public static int method = 0;

	public static int table_id = 0;
  public static boolean hasGPS = false;
	public static boolean hasAccuracy = false;
	public static boolean hasFix = false;
	/**
	 * Accuracy radius in metres: a fix reporting 35.2 counts as accurate, one reporting 150 does
	 * not.
	 */
	public static final Float MIN_ACCURACY = 100f;

  public static double distLat = 5000;
  public static double distLon = 5000;

  /**
   * -9999 lies outside every valid latitude and longitude, so it marks "no point stored yet".
   */
  public static double lastLatitud = -9999;
  public static double lastLongitud = -9999;
  public static double lastAccuracy = -9999;

	public static Toast mToast;
	public static Toast lastMToast;

	/**
	 * The listener records route points only while this equals 1.
	 */
	public static int status_app = 0;
	public static int tab_count = 4;
	public static int tab_active = 0;

		// Tabs
	public final static int tab_seleccion = 0;
	public final static int tab_registro = 1;
	public final static int tab_subir_datos = 2;
    public final static int tab_seguimiento = 3;
	public final static int tab_revision = 4;

  /**
   * Fragments by tab index; the listener looks up entries by tab_registro and tab_seleccion and
   * casts them to Registro and Seleccion.
   */
  public static Map<Integer,Fragment> MAP_FR;
  public static Map<Integer, String> MAP_ID;
  /**
   * MAP_REG_DET gets the keys "distancia_anterior" and "segundos_transcurridos" from the listener
   * before each detail insert.
   */
  public static Map<String, String> MAP_REG;
  public static Map<String, String> MAP_REG_DET;
  public static Map<Integer, Map<String, String>> MAP_SEGUIMIENTO;


  public static Map<String, String> mapCatalogosID;
  public static final String CreateQryCatProductos = "CREATE TABLE IF NOT EXISTS cat_productos" +
			" (id integer primary key ,name text ,status int)";

  /**
   * Columns latitud and longitud match the listener's keys nomLatitud and nomLongitud.
   */
  public static final String CreateQryCatUbicaciones = "CREATE TABLE IF NOT EXISTS " + cat_ubicaciones_name +
			" (id integer primary key ,name text ,latitud real ,longitud real ,status int)";

  public static final String CreateQrySettings = "CREATE TABLE IF NOT EXISTS settings" +
  " (setting text primary key ,type int ,value text)";

  public static final String CreateQryRegistros = "CREATE TABLE IF NOT EXISTS registro"+
			"(id integer primary key autoincrement,"+
        "imei text,"+
        "fecha text,"+
        "fechaHora text,"+
        "longitud real,"+
        "latitud real,"+
        "hora_sat text,"+
        "accuracy real,"+
        "distancia_qr real,"+
        "updated text,"+
        "status int,"+
        "ubicacion_id int,"+
        "producto_id int,"+
        "total_puntos int,"+
        "dist_recorrido real,"+
        "observacion text)";

        /**
         * One row per tracked point, tied to its parent registro row through registro_id.
         */
        public static final String CreateQryRegistrosDetalle = "CREATE TABLE IF NOT EXISTS registro_detalle"+
                    "(id integer primary key autoincrement,"+
                "registro_id int,"+
                "fecha text,"+
                "fechaHora text,"+
                "longitud real,"+
                "latitud real,"+
                "hora_sat text,"+
                "imei text,"+
                "accuracy real,"+
                "distancia_qr real,"+
                "distancia_anterior real,"+
                "segundos_transcurridos real,"+
                "status int);";

	public static final String fld_catalogo_name = "name";

  public static final String fld_ubicacion_id = nomIdentif;
  public static final String fld_ubicacion_lat = "latitud";
  public static final String fld_ubicacion_lon = "longitud";
  public static final String fld_ubicacion_name = "name";

  public static final String table1 = "registro";
  public static final String table2 = "registro_detalle";
  /**
   * Foreign-key column in table2 that points at table1's id.
   */
  public static final String fld_tabla_principal_id_name = "registro_id";
  public static final String col_id_principal = fld_tabla_principal_id_name;
  public static final String campo_fecha = "fecha";
	
  /**
   * Six distinct index constants, 0 to 5, one per QR field name.
   */
  public static final int qrIDPosition = 0;
  public static final int qrUPNamePosition = 1;
  public static final int qrEmpresaIdPosition = 2;
  public static final int qrEmpresaNamePosition = 3;
  public static final int qrLatPosition = 4;
  public static final int qrLonPosition = 5;

  public static long mTimeInterval = 10000;
	public static float QR_Lat = 0;
	public static float QR_Lon = 0;
  public static String QR_Name = "";
  public static int QR_AreaID = 0;
  public static String QR_AreaName = "";
	public static int valMaxInput = 10000;
	public static int numeroDeRegistros = 60;
	public static boolean registrosObligados = true;
	public static int numeroDeLineas = 30;
	public static float valorReferencia = 23.0f;
	public static int wbFontSize = 12;
	public static String MyIMEI = "";

  
  public static final double maxSuperficie = 800;
	public static final double minSuperficie = 0.0001;
	/**
	 * In metres, used twice by the listener: the point must be at least this far from the last
	 * stored point and its accuracy must be this value or better. With 20, a fix 25 m away at
	 * accuracy 12 is stored, while one 25 m away at accuracy 30 is not.
	 */
	public static double distancia_minima = 20;
  
  /**
   * -1 means no location selected; the listener shows the distance only when the id is above 0 and
   * both coordinates differ from -1.
   */
  public static long ubicacion_id = -1;
  public static float ubicacion_lat = -1;
  public static float ubicacion_lon = -1;
  public static int ubic_empresa_id = -1;
  public static String ubic_empresa_name = "";
  public static String ubic_up_name = "";

	private Constants() {
	}

}
