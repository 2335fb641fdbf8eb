package ixvilor.movil.rutas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.view.View;

import org.junit.Test;

/** The location on Registro, recording a route, saving a point, resuming a route. */
public class RegistroTest extends RutasTestBase {

	@Test
	public void registroShowsTheSelectedLocationOrHidesCapture() {
		tab(Constants.tab_registro);
		assertEquals(View.GONE, view(R.id.divCaptura).getVisibility());
		assertEquals(View.GONE, view(R.id.divInfoGral).getVisibility());
		assertEquals(View.GONE, view(R.id.divBotonGlobal).getVisibility());
		assertEquals(app.getString(R.string.edo_no_ubicacion), text(R.id.lblInfoBottom));

		tab(Constants.tab_seleccion);
		fix(LAT, LON, 10);
		tapNearby("Vivero Las Palmas");
		assertEquals("Vivero Las Palmas", text(R.id.txtVal1));
		assertEquals("( -110.93, 29.125 )", text(R.id.txtVal2));
		assertEquals(View.VISIBLE, view(R.id.divCaptura).getVisibility());
		fix(LAT, LON, 10);
		assertEquals("3,386.37 m. | Dir: NE", text(R.id.txtVal3));
		// Each tab shown replaces the GPS listener of the tab shown before.
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
	}

	@Test
	public void playStoresAPointEvery20MetresUntilPause() {
		fix(LAT, LON, 10);
		tapNearby("Huerta El Sauce");
		fix(LAT, LON, 10);
		type(R.id.txt_observacion, "abc");
		click(R.id.btnPlay);
		assertEquals(app.getString(R.string.msg_valida_1), toast());
		assertEquals(0, Constants.status_app);

		type(R.id.txt_observacion, "abcd");
		click(R.id.btnPlay);
		assertEquals("Ejecutando", text(R.id.txtStatus));
		fix(lat, LON, 10); // the first fix after Play: point 1
		walk(1); // 25 m north, same longitude: point 2
		fix(lat + STEP / 5, LON, 10); // 5 m on: not stored
		fix(lat += STEP, LON, 30); // 25 m on at 30 m accuracy: not stored
		fix(lat, LON, 10); // the same place at 10 m: point 3
		assertEquals(3, count("SELECT count(*) FROM registro_detalle WHERE registro_id = ?", String.valueOf(Constants.main_id)));
		assertEquals(1, count("SELECT count(*) FROM registro WHERE status = 3 AND total_puntos = 3 AND observacion = 'abcd' AND ubicacion_id = 1"));
		assertEquals(0, count("SELECT count(*) FROM registro_detalle WHERE distancia_anterior < 24 AND id > 1"));
		assertEquals("3", text(R.id.txtPuntosGuardados));
		assertEquals(4999, count("SELECT round(sum(distancia_anterior) * 100) FROM registro_detalle"));
		assertEquals("49.99", text(R.id.txt_distancia_recorrida));

		click(R.id.btnPause);
		walk(2);
		assertEquals(3, count("SELECT count(*) FROM registro_detalle"));
	}

	@Test
	public void inaccurateFixDisablesTheRunningRoutesButtons() {
		startRoute("Ruta de prueba");
		fix(lat, LON, 150);
		assertEquals(app.getString(R.string.msg_precision), text(R.id.lblInfoGPS));
		assertFalse(view(R.id.btnPause).isEnabled());
		fix(lat, LON, 10);
		assertTrue(view(R.id.btnPause).isEnabled());
	}

	@Test
	public void savePointStoresOnePointUpToTheLimit() {
		Constants.numeroDeRegistros = 2;
		fix(LAT, LON, 10);
		tapNearby("Huerta El Sauce");
		click(R.id.btnSavePoint);
		assertEquals(app.getString(R.string.msg_precision), toast());
		fix(LAT, LON, 10);
		type(R.id.txt_observacion, "Punto manual");
		click(R.id.btnSavePoint);
		assertEquals("1", text(R.id.txtPuntosGuardados));
		click(R.id.btnSavePoint);
		assertEquals("2", text(R.id.txtPuntosGuardados));
		click(R.id.btnSavePoint);
		assertEquals("Se alcanzó el límite de 2 puntos", toast());
		assertEquals(2, count("SELECT count(*) FROM registro_detalle WHERE registro_id = ?", String.valueOf(Constants.main_id)));
	}

	@Test
	public void selectingTheLocationAgainResumesTodaysRoute() {
		startRoute("Primera parte");
		walk(2);
		long id = Constants.main_id;
		click(R.id.btnPause);
		tab(Constants.tab_seleccion);

		fix(lat, LON, 10);
		tapNearby("Huerta El Sauce");
		assertEquals(id, Constants.main_id);
		fix(lat, LON, 10);
		type(R.id.txt_observacion, "Segunda parte");
		click(R.id.btnPlay);
		walk(1);
		assertEquals("3", text(R.id.txtPuntosGuardados));
		assertEquals(1, count("SELECT count(*) FROM registro"));
		assertEquals(3, count("SELECT total_puntos FROM registro WHERE id = ?", String.valueOf(id)));
	}
}
