/*
 * Robolectric tests for the Selección tab, driven through the RutasTestBase helpers (tab, fix,
 * idle, text, view, click, toast). Each test feeds simulated GPS fixes, provider switches or a QR
 * scan result, then checks the widgets and the static Constants fields the app sets, such as mTab,
 * MAP_FR, method and ubicacion_id. The first test also reads the seeded SQLite database directly
 * to confirm its version and catalogue rows.
 */
package ixvilor.movil.rutas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Start, GPS status, nearby locations, location by QR. */
public class SeleccionTest extends RutasTestBase {

	@Test
	public void startShowsThreeTabsAndLoadsTheCatalogue() {
		String[] labels = { "Selección", "Registro", "Subir datos" };
		// The loop walks backwards, so it ends with the first tab selected.
		for (int i = labels.length - 1; i >= 0; i--) {
			tab(i);
			assertEquals(labels[i], shadowOf(shadowOf(Constants.mTab).getCurrentTabSpec()).getIndicatorLabel());
		}
		assertTrue(Constants.MAP_FR.get(0) instanceof Seleccion);
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("db_Rutas").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
			assertEquals(2, db.getVersion());
		}
		assertEquals(5, count("SELECT count(*) FROM cat_ubicaciones"));
		assertEquals(1, count("SELECT count(*) FROM cat_ubicaciones WHERE id = 4 AND name = 'Vivero Las Palmas' AND latitud = 29.125"));
		assertEquals(0, count("SELECT count(*) FROM registro"));
	}

	@Test
	public void gpsStatusFollowsFixesAndTheProvider() {
		assertEquals(app.getString(R.string.msg_esperando_posicion), text(R.id.lblInfoGPS_sel));
		assertEquals("", text(R.id.txtLat_sel));

		fix(29.123456, -110.987654, 12.5f);
		// The fix 29.123456, -110.987654 shows as 29.12346 and -110.98765, so coordinates are
		// displayed rounded to five decimals.
		assertEquals("29.12346", text(R.id.txtLat_sel));
		assertEquals("-110.98765", text(R.id.txtLon_sel));
		assertEquals("12.5", text(R.id.txtAcc_sel));
		assertEquals("", text(R.id.lblInfoGPS_sel));

		// An accuracy of 150 m raises the precision warning, while 12.5 m left the message blank.
		fix(29.1, -110.95, 150f);
		assertEquals(app.getString(R.string.msg_precision), text(R.id.lblInfoGPS_sel));

		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// idle() lets the provider change reach the app's listener before the toast and labels are
		// checked.
		idle();
		assertEquals(app.getString(R.string.msg_habilitar_GPS), toast());
		assertEquals(app.getString(R.string.msg_habilitar_GPS), text(R.id.lblInfoGPS_sel));
		assertEquals("", text(R.id.txtLat_sel));
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		idle();
		assertEquals(app.getString(R.string.msg_GPS_activado), text(R.id.lblInfoGPS_sel));
	}

	@Test
	public void nearbyListShowsLocationsWithin5KmAndOpensTheTappedOne() {
		fix(LAT, LON, 10);
		ListView list = (ListView) view(R.id.lstUbicaciones);
		assertEquals(4, list.getAdapter().getCount());
		// Each row is the name, a newline, then the distance in metres with a thousands separator
		// and two decimals, then a compass direction.
		assertEquals("Campo La Noria\n1,475.13 m. | Dir: NE", list.getAdapter().getItem(1));
		assertEquals("Rancho San Pedro\n1,833.25 m. | Dir: SO", list.getAdapter().getItem(2));

		fix(28.5, -111.5, 10);
		// A fix with no catalogue location in range leaves the list with no adapter, not an empty
		// one.
		assertNull(list.getAdapter());

		fix(LAT, LON, 10);
		tapNearby("Campo La Noria");
		assertEquals(Constants.tab_registro, Constants.mTab.getCurrentTab());
		assertEquals("Campo La Noria", text(R.id.txtVal1));
		// Choosing from the nearby list sets method to 1, and a QR scan sets it to 2.
		assertEquals(1, Constants.method);
	}

	@Test
	public void qrScanOpensRegistroWithTheScannedLocation() {
		click(R.id.btnScanQR);
		IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());

		// A cancelled scan leaves the Selección tab current and ubicacion_id at -1.
		shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals(Constants.tab_seleccion, Constants.mTab.getCurrentTab());
		assertEquals(-1, Constants.ubicacion_id);

		click(R.id.btnScanQR);
		scan = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "7&Huerta&2&Emp&29.1&-110.9"));
		idle();
		assertEquals(Constants.tab_registro, Constants.mTab.getCurrentTab());
		assertEquals(2, Constants.method);
		assertEquals("Huerta", text(R.id.txtVal1));
		// The coordinates are shown longitude first, so 29.1 and -110.9 become "( -110.9, 29.1 )".
		assertEquals("( -110.9, 29.1 )", text(R.id.txtVal2));
		assertEquals(View.VISIBLE, view(R.id.divCaptura).getVisibility());
		assertEquals("", text(R.id.lblInfoBottom));
	}
}
