/*
 * Exposes app actions to JavaScript running in a WebView: soft-deleting a record, opening detail,
 * report and location views, and drawing a map of a record's detail points. JavascriptInterface
 * methods are invoked on a WebView background thread, so each one wraps its work in a Runnable and
 * posts it through a Handler bound to the main looper. The posted work uses the shared
 * FuncionesGenerales and DBHelper instances created in the constructor.
 */
package ixvilor.movil.rutas;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

public class WebAppInterface
{
    Context cntxt;
    FuncionesGenerales func;
    DBHelper dbH;
    WebView wv;
    Handler handler;

    /**
     * The Handler is built on the context's main looper so that runOnUiThread can reach the UI
     * thread from the bridge thread.
     */
    WebAppInterface(Context c,WebView wv)
    {
        cntxt = c;
        handler = new Handler(cntxt.getMainLooper());
        func = new FuncionesGenerales(cntxt);
        dbH = new DBHelper(cntxt,Constants.SQLITE_DB_NAME,null,Constants.SQLITE_DB_VERSION);
        this.wv = wv;
    }

    /**
     * Posts and returns at once, so the JavaScript call never waits for the work or receives its
     * errors.
     */
    private void runOnUiThread(Runnable r) {
        handler.post(r);
    }

    @JavascriptInterface
    public void eliminar(final int ind)
    {
        try
        {
            final Map<String,String> params_map = new HashMap<String, String>();
            params_map.put("status","0");
            runOnUiThread
                (
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                dbH.modificar(ind, params_map);
                                func.alert(cntxt.getString(R.string.msg_actualizado));
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                );
        }
        catch      (Exception   e)
        {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void ver(final int ind, final String table)
    {
        try
        {
            runOnUiThread
                (
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                func.viewDetail(cntxt, table, String.valueOf(ind) );
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                );
        }
        catch      (Exception   e)
        {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void ver2(final int ind)
    {
        try
        {
            runOnUiThread
                (
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                func.showRpt(cntxt,func.getHTMLVALRPT(String.valueOf(ind)),String.valueOf(ind),true);
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                );
        }
        catch      (Exception   e)
        {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void ver_ubic(final int ind, final String table, final String tbl_id)
    {
        try
        {
            runOnUiThread
                (
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                func.viewDetail_ubic(cntxt,table,String.valueOf(ind),tbl_id );
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                );
        }
        catch      (Exception   e)
        {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void ver_mapa(final int      id     )
    {
        try
        {
            String qry =
                    " SELECT " +
                            "t.id,"+
                            "t."+Constants.nomLatitud+" as y,"+
                            "t."+Constants.nomLongitud+" as x "+
                            "FROM  registro_detalle as t "+
                            "WHERE    t.status = 1 "+
                            "AND t.registro_id = " + id;
            // The cursor is opened before posting and captured as final, so showMap receives it
            // already open on the UI thread.
            final Cursor c = dbH.getCursorFromQuery(qry);
            runOnUiThread
                (
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                func.showMap(cntxt, c);
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                );
        }
        catch      (Exception   e)
        {
            e.printStackTrace();
        }
    }

}
