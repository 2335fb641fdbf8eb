package ixvilor.movil.rutas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Closing and sending a route, sending pending records, uploading the database file. */
public class EnvioTest extends RutasTestBase {

	@Test
	public void stopClosesAFullRouteAndTheServerConfirmsIt() throws Exception {
		startRoute("Recorrido completo");
		walk(60);
		long id = Constants.main_id;
		assertEquals(60, count("SELECT count(*) FROM registro_detalle WHERE registro_id = ?", String.valueOf(id)));

		click(R.id.btnStop);
		assertEquals(app.getString(R.string.msg_insertado_linea), toast());
		assertEquals(1, count("SELECT count(*) FROM registro WHERE id = ? AND status = 1", String.valueOf(id)));
		assertEquals(60, count("SELECT count(*) FROM registro_detalle WHERE status = 1"));
		assertEquals(Constants.tab_seleccion, Constants.mTab.getCurrentTab());

		JSONObject sent = stored(id);
		assertEquals("Recorrido completo", sent.getString("observacion"));
		assertEquals("1", sent.getString("ubicacion_id"));
		JSONArray puntos = sent.getJSONArray("detalles");
		assertEquals(60, puntos.length());
		assertEquals(String.valueOf(id), puntos.getJSONObject(59).getString("registro_id"));
		assertEquals(String.valueOf(lat), puntos.getJSONObject(59).getString("latitud"));
	}

	@Test
	public void closingNeedsEnoughPointsAndKeepsTheRouteWhenOffline() throws Exception {
		startRoute("Recorrido corto");
		// What Registro.setLimits sets: closing no longer asks for a number of points.
		Constants.registrosObligados = false;
		click(R.id.btnGlobal);
		assertEquals(app.getString(R.string.msg_no_records), toast());
		Constants.registrosObligados = true;
		walk(2);
		long id = Constants.main_id;
		click(R.id.btnStop);
		assertEquals("Faltan 58 puntos por registrar", toast());
		assertEquals(1, count("SELECT count(*) FROM registro WHERE status = 3"));

		Constants.registrosObligados = false;
		online(false);
		click(R.id.btnGlobal);
		assertEquals(app.getString(R.string.msg_error_no_linea), toast());
		assertEquals(1, count("SELECT count(*) FROM registro WHERE id = ? AND status = 2", String.valueOf(id)));
		assertEquals(Constants.tab_seleccion, Constants.mTab.getCurrentTab());
		assertNull(stored(id));
	}

	@Test
	public void subirDatosSendsEveryPendingRecord() throws Exception {
		Constants.registrosObligados = false;
		online(false);
		for (int i = 1; i <= 2; i++) {
			startRoute("Pendiente " + i);
			walk(2);
			assertEquals(2, count("SELECT total_puntos FROM registro WHERE id = ?", String.valueOf(Constants.main_id)));
			click(R.id.btnStop);
		}
		tab(Constants.tab_subir_datos);
		assertEquals(app.getString(R.string.msg_registros_pendientes, "2"), text(R.id.lblConteo));
		click(R.id.btnGlobal);
		assertEquals(app.getString(R.string.msg_error_no_connection), toast());

		online(true);
		click(R.id.btnGlobal);
		String done = app.getString(R.string.msg_registros_insertados, "2");
		for (int i = 0; i < 200 && !done.equals(toast()); i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals(done, toast());
		assertEquals(app.getString(R.string.msg_registros_pendientes, "0"), text(R.id.lblConteo));
		assertEquals(2, count("SELECT count(*) FROM registro WHERE status = 1"));
		for (int id = 1; id <= 2; id++) {
			assertEquals("Pendiente " + id, stored(id).getString("observacion"));
			assertEquals(2, stored(id).getJSONArray("detalles").length());
		}

		click(R.id.btnGlobal);
		assertEquals(app.getString(R.string.msg_error_cero_registros), toast());
	}

	@Test
	public void subirArchivoUploadsTheDatabaseFile() throws Exception {
		tab(Constants.tab_subir_datos);
		click(R.id.btnSubirArchivo);
		assertEquals(app.getString(R.string.msg_ok_file_upload), toast());
		File[] sent = new File("stubs/data/upload_file").listFiles((dir, name) -> name.startsWith(imei + "_") && name.endsWith(".json"));
		assertNotNull(sent);
		assertEquals(1, sent.length);
		JSONObject fields = new JSONObject(new String(Files.readAllBytes(sent[0].toPath()), StandardCharsets.UTF_8));
		assertEquals(imei, fields.getString("IMEI"));
		assertEquals("RUTAS", fields.getString("APP"));
		File file = new File("stubs/data/upload_file", fields.getJSONArray("files").getString(0));
		assertEquals(app.getDatabasePath("db_Rutas").length(), file.length());

		online(false);
		click(R.id.btnSubirArchivo);
		assertEquals(app.getString(R.string.msg_error_no_connection), toast());
	}
}
