/*
 * A fragment screen that sends locally stored records with status 2 to a server, one request per
 * record, and can also upload the whole SQLite database file. fnCargarDatos reads the pending
 * rows, attaches each row's detail rows as a JSON string and collects them in a map keyed 0, 1, 2
 * and so on, then hands that map to the CargarDatos AsyncTask. The task renames keys, posts each
 * record, sets status 1 on an accepted reply and status 2 on a failure, and then refreshes NUM_REG
 * and the legend. onCreateView must create rootView and dbH before setDefaults wires the buttons.
 */
package ixvilor.movil.rutas;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Subir_datos extends Fragment {

    /**
     * cntxt is the hosting activity, set in onCreateView; tv is the info label, looked up again
     * whenever it is used.
     */
    Context cntxt;TextView tv;
    View rootView;
    FuncionesGenerales func;
    DBHelper dbH;
    /**
     * Counts the records accepted in the current batch: reset by fnCargarDatos, incremented on the
     * background thread and shown by onPostExecute.
     */
    private int RegInsertados  = 0;
    /**
     * Number of rows in "registro" with status 2, the pending state that the batch selects; shown
     * by updateLegend.
     */
    private int NUM_REG;
    /**
     * Last server reply, shared field overwritten for every record in the batch.
     */
    private JSONObject res;
    int delay = 40;
    int maxBarValue = 200;
    int typeBar = 1;

    public Subir_datos() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.subir_datos, container, false);
        cntxt = getActivity();
        func = new FuncionesGenerales(cntxt);
        // fnCargarDatos and fnSubirArchivo each replace this helper with a fresh instance before
        // using it.
        dbH = new DBHelper(cntxt,Constants.SQLITE_DB_NAME,null,Constants.SQLITE_DB_VERSION);
        // Registers this fragment under tab_subir_datos in Constants.MAP_FR and marks it active, so
        // other code can reach it by its tab index.
        Constants.MAP_FR.put(Constants.tab_subir_datos,this);
        Constants.tab_active = Constants.tab_subir_datos;
        // Needs rootView and dbH, so it must run after the inflate and helper setup above.
        setDefaults();
        return rootView;
    }

    public void setDefaults()
    {
        NUM_REG=dbH.getNumRegistrosPorStatus("registro", 2);
        updateLegend();
        setButtonListeners();
        tv = (TextView) rootView.findViewById(R.id.lblInfoSubirArchivo);
        tv.setText("");
    }

    /**
     * Runs only when func.isOnline() is true; otherwise it just shows the no-connection alert.
     * Builds the upload batch on the UI thread and starts the background task only after the whole
     * cursor is read.
     */
    public void fnCargarDatos(View view)
    {
        RegInsertados  = 0;
        int counter  = 0;
        Cursor c;
        if(func.isOnline())
        {
            try
            {
                dbH = new DBHelper(cntxt,Constants.SQLITE_DB_NAME,null,Constants.SQLITE_DB_VERSION);
                c = dbH.selectClavesPorStatus(2);
                maxBarValue=NUM_REG;
                Map<Integer,Map<String,String>> mapToSend = new HashMap<Integer, Map<String, String>>();
                // With zero pending rows the user gets an alert and no task is started.
                if(c.getCount()>0)
                {
                    if(c.moveToFirst())
                    {
                        do
                        {
                            Map<String,String> mapTemp = new HashMap<String, String>();
                            // Every column becomes a key holding its string value, so a row with
                            // columns id and nombre gives {id, nombre}.
                            for(int cc = 0; cc < c.getColumnCount();cc++)
                            {
                                mapTemp.put(c.getColumnName(cc),func.getStringValueFromCursor(c,cc));
                            }
                            int ind_id = c.getColumnIndex("id");
                            // A cursor without an id column gets no "detalles" entry.
                            if(ind_id >= 0)
                            {
                                Cursor c_det=dbH.getAllDetallesWithMainId(String.valueOf(c.getLong(ind_id)));
                                if(c_det.moveToFirst())
                                {
                                    String detalles = func.cur2Json(c_det).toString();
                                    mapTemp.put("detalles", detalles);
                                }
                                c_det.close();
                            }
                            // Keys run 0 to n-1 with no gaps, which doInBackground relies on when
                            // it fetches entries by counter.
                            mapToSend.put(counter, mapTemp);
                            counter++;
                        }while(c.moveToNext());
                        // The task works on the map and not on the cursor, so closing c below is
                        // fine even though the task is still running.
                        new CargarDatos().execute(mapToSend);
                    }else{
                        func.alert(getString(R.string.msg_error_cero_registros));
                    }
                }
                else
                {
                    func.alert(getString(R.string.msg_error_cero_registros));
                }
                c.close();
            }catch(Exception e){e.printStackTrace();
                func.alert(getString(R.string.msg_error_insertar));}
        }
        else
        {
            func.alert(getString(R.string.msg_error_no_connection));
        }
    }

    public void updateLegend()
    {
        TextView lblConteo = (TextView) rootView.findViewById(R.id.lblConteo);
        lblConteo.setText(getString(R.string.msg_registros_pendientes,String.valueOf(NUM_REG)));
    }

    /**
     * Uploads the database file itself; the button handler waits for func.subirArchivo's boolean
     * result.
     */
    public void fnSubirArchivo(View v)
    {
        if(func.isOnline())
        {
            try
            {
                tv = (TextView) rootView.findViewById(R.id.lblInfoSubirArchivo);
                tv.setText(getString(R.string.msg_esperando_subir_archivo));
                dbH = new DBHelper(cntxt,Constants.SQLITE_DB_NAME,null,Constants.SQLITE_DB_VERSION);
                // Opening the database gives the file path to upload.
                SQLiteDatabase bd = dbH.getReadableDatabase();
                String f = bd.getPath();
                Map<String,String> params = new HashMap<String, String>();
                params.put("IMEI", Constants.MyIMEI);
                // The app name upper-cased, with spaces replaced by underscores: "Rutas" gives "RUTAS".
                params.put("APP", Constants.SYS_APP_NAME.toUpperCase().replace(" ","_"));
                if(func.subirArchivo(f,params))
                {
                    func.alert(getString(R.string.msg_ok_file_upload));
                    tv.setText("");
                }
                else
                {
                    func.alert(getString(R.string.msg_error_file_upload));
                    tv.setText(getString(R.string.msg_error_file_upload));
                }
            }catch(Exception e){
                e.printStackTrace();
                // Debuggable builds show the raw exception message; other builds show the generic
                // upload error in both the alert and the label.
                if(Constants.isDebuggable){
                    func.alert(e.getMessage());}else{func.alert(getString(R.string.msg_error_file_upload));tv.setText(getString(R.string.msg_error_file_upload));}}
        }
        else
        {
            func.alert(getString(R.string.msg_error_no_connection));
        }
    }

    public void setButtonListeners()
    {
        // btnGlobal starts the record batch, and btnSubirArchivo uploads the database file.
        Button btn = (Button) rootView.findViewById(R.id.btnGlobal);
        btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){fnCargarDatos(v);}
        });
        Button btn1 = (Button) rootView.findViewById(R.id.btnSubirArchivo);
        btn1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){fnSubirArchivo(v);}
        });
    }

    /**
     * Takes the index-keyed map, reports progress as increments and always returns null.
     */
    private class CargarDatos extends AsyncTask<Map<Integer, Map<String, String>>, Integer, String>
    {
        Cursor c;
        ProgressDialog dialog;
        /**
         * Evaluated when new CargarDatos() is built, so it is the pending count at that moment and
         * becomes the dialog's maximum.
         */
        int MAX_VAL = dbH.getNumRegistrosPorStatus("registro", 2);

        @Override
        protected void onPreExecute()
        {

            dialog = new ProgressDialog(cntxt);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMax(MAX_VAL);
            // Keeps a tap outside the dialog from closing it while the batch runs.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            // Each publishProgress(1) moves the bar one step: with MAX_VAL 5 and 3 accepted
            // records, the bar ends at 3 of 5.
            dialog.incrementProgressBy(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result)
        {

            // Runs on the UI thread after the loop ends, including when the outer catch cut it
            // short.
            func.alert(getString(R.string.msg_registros_insertados,String.valueOf(RegInsertados)));
            dialog.dismiss();
            // Recounts after the status changes so the legend shows only the records still
            // pending.
            NUM_REG = dbH.getNumRegistrosPorStatus("registro", 2);
            updateLegend();
            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(Map<Integer, Map<String, String>>... args)
        {
            try
            {
                Map<Integer,Map<String,String>> toSend = args[0];
                if(toSend.size()>0)
                {
                    Map<String,String> params_map;
                    // Fetches entries by counter, so the map keys must be exactly 0 to size-1.
                    for(int counter=0; counter < toSend.size(); counter++)
                    {
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        Map<String, String> params_map_temp = new HashMap<String, String>();
                        params_map = toSend.get(counter);
                        // rename columns to the names the server expects
                        Iterator<String> imp = params_map.keySet().iterator();
                        while(imp.hasNext())
                        {
                            String key_temp = imp.next();
                            String key2 = key_temp;
                            if(Constants.MAP_CAMBIA_NOMBRE.containsKey(key_temp))
                            {key2=Constants.MAP_CAMBIA_NOMBRE.get(key_temp);}
                            params_map_temp.put(key2, params_map.get(key_temp));
                        }
                        try
                        {
                            // Reads "id" after renaming, so this copy and the status updates below
                            // depend on the key still being "id".
                            params_map_temp.put("id_bd_cel",params_map_temp.get("id"));
                            params  = func.getListFromMap(params_map_temp);
                            // Cleared first so a failed call cannot leave the previous record's
                            // reply in place.
                            res = null;
                            // Going offline mid-batch skips the record: its status stays 2 and no
                            // progress is published.
                            if(func.isOnline())
                            {
                                try
                                {
                                    res = func.getJSONFromUrl(Constants.SYS_URL, params);
                                    // Only success equal to 1 together with msg exactly
                                    // "Insertado" counts as accepted; any other reply leaves the
                                    // record pending without progress.
                                    if(
                                            res != null &&
                                            res.has("success") &&
                                            !res.isNull("success") &&
                                            res.getInt("success") == 1 &&
                                            res.has("msg") &&
                                            !res.isNull("success") &&
                                            res.getString("msg").compareTo("Insertado")==0
                                    )
                                    {
                                        List<NameValuePair> paramsOk = new ArrayList<NameValuePair>();
                                        paramsOk.add(new BasicNameValuePair("status", "1"));
                                        // Progress and the counter advance only when the local
                                        // update to status 1 succeeds.
                                        if (dbH.modificar(Integer.valueOf(params_map_temp.get("id")), paramsOk)) {
                                            publishProgress(1);
                                            RegInsertados++;
                                            paramsOk.clear();
                                        }
                                    }
                                }catch(JSONException e){e.printStackTrace();
                                    List<NameValuePair> paramsError = new ArrayList<NameValuePair>();
                                    paramsError.add(new BasicNameValuePair("status", "2"));
                                    if (dbH.modificar(Integer.valueOf(params_map_temp.get("id")), paramsError)) {
                                        func.alert(getString(R.string.msg_error_insertar));
                                        paramsError.clear();
                                        dialog.dismiss();
                                    }}
                            }
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                            List<NameValuePair> paramsError = new ArrayList<NameValuePair>();
                            paramsError.add(new BasicNameValuePair("status", "2"));
                            if (dbH.modificar(Integer.valueOf(params_map_temp.get("id")), paramsError)) {
                                func.alert(getString(R.string.msg_error_insertar));
                                dialog.dismiss();
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {e.printStackTrace();}
            // The result is not used by onPostExecute.
            return null;
        }
    }

    enum types {
        INTEGER,INT,TEXT,REAL,NULL;
    }
}
