package ixvilor.movil.rutas;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;

/**
 * Starts the app with Robolectric as the phone: MainActivity launched, a device id and one GPS
 * fix (-Dlat, -Dlon, by default beside the shipped locations), then it prints what each tab shows.
 * Not a test (surefire skips the name): bash stubs/with-server.sh mvn -q test -Dtest=StartApp
 */
public class StartApp extends RutasTestBase {

	@Test
	public void start() {
		System.out.println("== " + tabLabel() + ", before a fix ==");
		printSeleccion();
		fix(Double.parseDouble(System.getProperty("lat", "29.1")), Double.parseDouble(System.getProperty("lon", "-110.95")), 8f);
		System.out.println("== " + tabLabel() + ", after a fix ==");
		printSeleccion();
		tab(Constants.tab_registro);
		System.out.println("== " + tabLabel() + " ==\n" + text(R.id.lblInfoBottom));
		tab(Constants.tab_subir_datos);
		System.out.println("== " + tabLabel() + " ==\n" + text(R.id.lblConteo));
	}

	/** Robolectric's tab host keeps the tabs' labels, not their views. */
	private static CharSequence tabLabel() {
		return shadowOf(shadowOf(Constants.mTab).getCurrentTabSpec()).getIndicatorLabel();
	}

	private void printSeleccion() {
		System.out.println("Latitud: " + text(R.id.txtLat_sel) + "\nLongitud: " + text(R.id.txtLon_sel)
				+ "\nPrecisión: " + text(R.id.txtAcc_sel) + "\nInfo: " + text(R.id.lblInfoGPS_sel));
		ListAdapter rows = ((ListView) view(R.id.lstUbicaciones)).getAdapter();
		System.out.println("Ubicaciones cercanas: " + (rows == null ? 0 : rows.getCount()));
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			System.out.println("  " + rows.getItem(i).toString().replace("\n", "  "));
		}
	}
}
