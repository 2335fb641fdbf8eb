package ixvilor.movil.rutas;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Launches MainActivity as a user would on a phone whose GPS, device id and network Robolectric
 * plays, and gives the tests a user's hands: fixes, taps, typed text.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RutasTestBase {
	/** Huerta El Sauce, location 1 of the shipped catalogue. */
	static final double LAT = 29.1, LON = -110.95;
	/** Degrees of latitude in 25 m here. */
	static final double STEP = 25 / 110860.0;

	Application app;
	MainActivity activity;
	String imei;
	double lat = LAT;
	long time = 1_700_000_000_000L;
	NetworkInfo network;

	@Before
	public void launch() {
		// A new app process: the shared state starts as Constants declares it.
		Constants.ubicacion_id = -1;
		Constants.ubicacion_lat = -1;
		Constants.ubicacion_lon = -1;
		Constants.ubic_up_name = "";
		Constants.qrRawText = "";
		Constants.method = 0;
		Constants.main_id = -1;
		Constants.status_app = 0;
		Constants.isFirstOne = true;
		Constants.hasGPS = false;
		Constants.hasAccuracy = false;
		Constants.numeroDeRegistros = 60;
		Constants.registrosObligados = true;
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
		imei = "T" + System.nanoTime();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
		network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void fix(double latitude, double longitude, float accuracy) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(latitude);
		loc.setLongitude(longitude);
		loc.setAccuracy(accuracy);
		loc.setTime(time += 10_000);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		idle();
	}

	/** n fixes, each 25 m north of the one before, at 10 m accuracy. */
	void walk(int n) {
		for (int i = 0; i < n; i++) {
			fix(lat += STEP, LON, 10);
		}
	}

	void tab(int index) {
		Constants.mTab.setCurrentTab(index);
		idle();
	}

	View view(int id) {
		return activity.findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	void click(int id) {
		assertTrue(view(id).performClick());
		idle();
	}

	void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	void online(boolean on) {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on ? network : null);
	}

	/** Taps the row of the Selección list that starts with name. */
	void tapNearby(String name) {
		ListView list = (ListView) view(R.id.lstUbicaciones);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).toString().startsWith(name)) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError(name + " is not in the list");
	}

	/** Picks Huerta El Sauce from the nearby list, waits for an accurate fix and presses Play. */
	void startRoute(String observation) {
		fix(lat, LON, 10);
		tapNearby("Huerta El Sauce");
		fix(lat, LON, 10);
		type(R.id.txt_observacion, observation);
		click(R.id.btnPlay);
	}

	long count(String sql, String... args) {
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(Constants.SQLITE_DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
			return DatabaseUtils.longForQuery(db, sql, args);
		}
	}

	/** The record the stand-in server stored for this phone and local id, or null. */
	JSONObject stored(long localId) throws Exception {
		java.nio.file.Path file = Paths.get("stubs", "data", "guarda_detalle", imei + "_" + localId + ".json");
		return Files.exists(file) ? new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)) : null;
	}
}
