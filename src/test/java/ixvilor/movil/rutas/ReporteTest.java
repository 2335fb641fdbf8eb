package ixvilor.movil.rutas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The report of a record, and the report page's calls through WebAppInterface. */
public class ReporteTest extends RutasTestBase {

	private WebView reportView() {
		return (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	private String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void reportShowsTheRecordAndItsPoints() {
		startRoute("Revisión de trampas");
		walk(2);
		click(R.id.btnShowRpt);
		WebView page = reportView();
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Huerta El Sauce"));
		assertTrue(html, html.contains("Puntos: 2"));
		assertTrue(html, html.contains("Status: Registrando"));
		assertTrue(html, html.contains("Revisión de trampas"));
		assertTrue(html, html.contains("<td>" + lat + "</td>"));
		assertTrue(html, html.contains("Android.ver(2,'registro_detalle')"));
		assertTrue(shadowOf(page).getJavascriptInterface("Android") instanceof WebAppInterface);
	}

	@Test
	public void reportPageCallsShowDetailsMapAndDelete() {
		startRoute("Revisión de trampas");
		walk(3);
		int id = (int) Constants.main_id;
		click(R.id.btnShowRpt);
		WebAppInterface android = (WebAppInterface) shadowOf(reportView()).getJavascriptInterface("Android");

		android.ver(3, "registro_detalle");
		idle();
		assertTrue(message(), message().contains("latitud: " + lat + "\n"));
		assertTrue(message(), message().contains("registro_id: " + id + "\n"));

		android.ver_ubic(1, "cat_ubicaciones", "");
		idle();
		assertTrue(message(), message().contains("name: Huerta El Sauce\n"));

		android.ver_mapa(id);
		idle();
		Intent map = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertTrue(map.getDataString(), map.getDataString().endsWith("/" + (lat - STEP) + ",-110.95/" + lat + ",-110.95"));
		assertEquals(5, map.getData().getPathSegments().size());

		android.eliminar(id);
		idle();
		assertEquals(app.getString(R.string.msg_actualizado), toast());
		assertEquals(1, count("SELECT count(*) FROM registro WHERE id = ? AND status = 0", String.valueOf(id)));

		android.ver2(id);
		idle();
		assertTrue(shadowOf(reportView()).getLastLoadDataWithBaseURL().data.contains("Status: Eliminado"));
	}
}
