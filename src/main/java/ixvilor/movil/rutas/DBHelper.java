/*
 * SQLite storage for the app: it creates the schema, seeds tables from text files in assets, and
 * offers insert, update, delete and lookup helpers over the registro table, its registro_detalle
 * children and the catalog and location tables. The constructor fills the static table list; the
 * framework later runs onCreate and onUpgrade, which walk that list to seed or drop tables.
 * Methods that write or return a single value close the database when they finish. Methods that
 * return a Cursor leave it open, and the caller must close the cursor. Query building is shared
 * between helpers: callers pass filter maps, and the getFiltrosFromMap pair turns them into AND
 * clauses.
 */
package ixvilor.movil.rutas;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateFormat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * Because this extends SQLiteOpenHelper, the framework calls onCreate when the database file does
 * not exist yet, and onUpgrade when the version passed to the constructor is higher than the
 * stored one.
 */
public class DBHelper extends SQLiteOpenHelper {
    /**
     * The constructor writes five table names into this shared static array. onCreate seeds the
     * tables in this order and onUpgrade drops them in this order.
     */
    static String DB_TABLES[] = new String[Constants.numeroDeTablasTotales];
    static String []DB_CATALOGOS = new String[Constants.numeroDeCatalogos];

    /**
     * onCreate, both selectDetalles overloads and two selectFromTable overloads write to the qry
     * field. Most other methods declare a local qry, which hides this field.
     */
    Context context; String qry = "";
    /**
     * Only the constructor uses i, as a slot counter. fldId names the column that getIDFechaCampo
     * compares with the caller's field id.
     */
    int i = 0; String fldId = Constants.nomIdentif;

    /**
     * Each construction rewrites the static arrays below. Any number of helper instances therefore
     * share the same table list.
     */
    public DBHelper(Context context, String nombre, SQLiteDatabase.CursorFactory factory, int version){
        super(context,nombre,factory,version);
        this.context = context;
        // catalogos
        i = 0;
        // This writes into the array held by Constants, not into DB_CATALOGOS, so every
        // construction overwrites slot 0 with the same name.
        Constants.catalogos[i++] = "cat_productos";

        // tablas de la base
        i=0;
        // Order matters: fillTable reads assets/db/<name>.txt for each entry in this sequence
        // during onCreate.
        DB_TABLES[i++] = "registro";
        DB_TABLES[i++] = "registro_detalle";
        DB_TABLES[i++] = "cat_ubicaciones";
        DB_TABLES[i++] = "cat_productos";
        DB_TABLES[i++] = "settings";

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        {
            try {
                // registro is the main row table. Its status column drives the labels and filters
                // used elsewhere: 1 shows as 'Enviado', 2 as 'Por Enviar' and 3 as 'Pendiente' in
                // selectDetalles.
                qry = "CREATE TABLE IF NOT EXISTS registro(" +
                        "id integer primary key autoincrement," +
                        "imei text," +
                        "fecha text," +
                        "fechaHora text," +
                        "longitud real," +
                        "latitud real," +
                        "hora_sat text," +
                        "accuracy real," +
                        "distancia_qr real," +
                        "updated text," +
                        "status int," +
                        "ubicacion_id int," +
                        "producto_id int," +
                        "total_puntos int," +
                        "dist_recorrido real," +
                        "observacion text" +
                        ")";
                db.execSQL(qry);

                // Detail rows point to their parent through registro_id. distancia_anterior holds
                // the distance from the previous point, which getDistanciaRecorrida sums.
                qry = "CREATE TABLE IF NOT EXISTS registro_detalle(" +
                        "id integer primary key autoincrement," +
                        "registro_id int," +
                        "fecha text," +
                        "fechaHora text," +
                        "longitud real," +
                        "latitud real," +
                        "hora_sat text," +
                        "imei text," +
                        "accuracy real," +
                        "distancia_qr real," +
                        "distancia_anterior real," +
                        "segundos_transcurridos real," +
                        "status int" +
                        ");";
                db.execSQL(qry);

                // Constants supplies the location table's DDL, so its columns are defined there.
                qry = Constants.CreateQryCatUbicaciones;
                db.execSQL(qry);

                qry  = "CREATE TABLE IF NOT EXISTS cat_productos (id integer primary key ,name text ,status int)";
                db.execSQL(qry);
                // llena las tablas con los datos de assets/db
                for (String tbl :
                        DB_TABLES) {
                    // The boolean from fillTable is ignored, so a table whose asset file is
                    // missing or fails to load stays empty and the loop moves on.
                    fillTable(db,tbl);
                }
            } catch (Exception e) {
                // One catch covers every statement above it, so a failing CREATE skips the
                // remaining creates and all seeding, and onCreate still returns normally.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int versionAnte, int versionNue) {
        // The version numbers are not consulted: any upgrade discards every row in the listed
        // tables and rebuilds them from the asset files.
        try{
            for (String tbl :
                    DB_TABLES) {
                // IF EXISTS lets the drop succeed even when an earlier onCreate never created the
                // table.
                db.execSQL("drop table if exists "+tbl+";");
            }
            // This rebuilds the schema on the same database handle that the framework passed in.
            onCreate(db); //obliga a volverse a crear
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each pair's name must be a registro column, and each value is stored through its toString.
     * The method returns the new row id, or -1 when the insert fails or an exception is caught.
     */
    public long insertar(List<NameValuePair> params){
        long insert= -1;
        try{
            SQLiteDatabase bd = this.getWritableDatabase();
            ContentValues rec = new ContentValues();
            for (int i = 0; i < params.size(); i++) {
                // Values go in as text, and SQLite type affinity converts numeric text in columns
                // declared real or int.
                rec.put(params.get(i).getName().toString(),params.get(i).getValue().toString());
            }
            // insert reports failure by returning -1, not by throwing, so -1 can come from here or
            // from the catch.
            insert = bd.insert("registro",null,rec);
            // The next getWritableDatabase call on this helper opens the database again.
            bd.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return insert;
    }

    /**
     * The target table is chosen by the caller. The method returns the new row id, or -1 on any
     * failure.
     */
    public long insertar(String tbl,Map<String,String> params){
        long insert= -1;
        try{
            SQLiteDatabase bd = this.getWritableDatabase();
            ContentValues rec = new ContentValues();
            for (String key : params.keySet()) {
                // The key "id" is dropped, so the autoincrement or integer primary key assigns the
                // id instead of a caller-supplied value.
                if(key.compareTo("id") != 0)
                    rec.put(key,params.get(key));
            }
            // insertOrThrow turns constraint errors into exceptions, which the catch below turns
            // into -1.
            insert = bd.insertOrThrow(tbl,null,rec);
            bd.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return insert;
    }

    /**
     * Updates the registro row whose id matches, setting each pair as text. It returns true only
     * when exactly one row changed, so a missing id gives false.
     */
    public boolean modificar(int id,List<NameValuePair> params){
        SQLiteDatabase bd;
        try{
            bd = this.getWritableDatabase();
            ContentValues rec = new ContentValues();
            for (int i = 0; i < params.size(); i++) {
                rec.put(params.get(i).getName().toString(),params.get(i).getValue().toString());
            }
            // The id is an int, so it is inlined into the WHERE clause with no binding.
            int success = bd.update("registro",rec,(" id="+id),null);
            bd.close();
            return success == 1;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same as the list overload, but an "id" key is not skipped and would also be written into the
     * SET clause.
     */
    public boolean modificar(int id,Map<String,String> params){
        SQLiteDatabase bd;
        try{
            bd = this.getWritableDatabase();
            ContentValues rec = new ContentValues();
            for (String key : params.keySet()) {
                rec.put(key,params.get(key));
            }
            int success = bd.update("registro",rec,(" id="+id),null);
            bd.close();
            return success == 1;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }



    /**
     * Sets status to 2 on every registro row, which selectDetalles labels 'Por Enviar'. It returns
     * false only when an exception is caught.
     */
    public boolean regresarTodos(){
        try{
            SQLiteDatabase bd = this.getWritableDatabase();
            bd.execSQL("UPDATE registro SET status = 2 ");
            bd.close();
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Loads assets/db/<t>.txt into table t on the given open database, usually from onCreate.
     * Lines are split on '|'. The first line lists column names and each later line is one row. It
     * returns false when the asset cannot be read or a statement fails.
     */
    public boolean fillTable(SQLiteDatabase db,String t) {
        boolean inserted;
        try {
            String query = "";
            boolean isFirstLine = true;
            String firstLine = "";
            Map<Integer,String> querys = new HashMap<Integer,String>();
            int counter = 0;
            // Rows are grouped into one multi-row INSERT per 200 lines. For example, 450 data
            // lines give statements of 200, 200 and 50 rows.
            int chunks = 200;
            StringBuilder strBLoader = new StringBuilder();

            // read everything from a file
            try (InputStream qry  = context
                        .getAssets().open("db/" + t + ".txt")) {
                // When the stream reports no available bytes, no statements are built and the
                // method still returns true.
                if(qry.available() > 0){
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(qry, "UTF-8"));
                    String buf;
                    while ((buf=in.readLine()) != null) {
                        // split takes a regex, so the pipe is escaped. Trailing empty fields are
                        // dropped by split, which shortens that row's value list.
                        String []split = buf.split("\\|");
                        // The header line becomes the reusable prefix "INSERT INTO t ( a,b,c)
                        // VALUES ", and each chunk starts again from this prefix.
                        if(isFirstLine){
                            firstLine = "INSERT INTO " + t + " ( ";
                            for (int i = 0; i < split.length; i++) {
                                firstLine += split[i]+",";
                            }
                            // Removes the trailing comma left by the loop above.
                            firstLine = firstLine.substring(0,firstLine.length()-1);
                            firstLine += ")  VALUES ";
                            query = firstLine;
                            isFirstLine = false;
                            continue;
                        }
                        String queryLine = "(";
                        for (int i = 0; i < split.length; i++) {
                            // Every value is quoted as text. The literal three-character sequence
                            // backslash, asterisk, n becomes a real newline, so a file line can
                            // carry multi-line values.
                            queryLine += "\'"+split[i].replace("\\*n","\n")+"\',";
                        }
                        queryLine = queryLine.substring(0,queryLine.length() - 1);
                        queryLine += "),";
                        query += queryLine;
                        // When a chunk reaches 200 rows, its trailing comma is swapped for ';' and
                        // the statement is stored under the next key, 1, 2, 3 and so on.
                        if( (++counter) == chunks ){
                            query = query.substring(0,query.length() - 1);
                            query += ";";
                            querys.put(querys.size()+1,query);
                            query = firstLine;
                            counter = 0;
                        }
                    }/*End While*/
                    // Stores the last partial chunk. With a header and no data rows, counter stays
                    // 0 and nothing is stored.
                    if(counter > 0 ){
                        query = query.substring(0,query.length() - 1);
                        query += ";";
                        querys.put(querys.size()+1,query);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Also taken when the asset file does not exist, because open throws an
                // IOException subclass.
                return false;
            }

            // Each stored statement runs on the caller's handle. A failure stops the remaining
            // chunks and falls into the SQLiteException catch.
            for (int i : querys.keySet()) {
                db.execSQL(querys.get(i));
            }
            inserted = true;
        } catch (SQLiteException e) {
            e.printStackTrace();
            inserted = false;
        }
        return inserted;
    }
    /**
     * Deletes the registro row with this id and returns true only when exactly one row was
     * removed.
     */
    public boolean eliminar(int id){
        SQLiteDatabase bd;
        try{
            bd = this.getWritableDatabase();
            int success = bd.delete("registro",(" id="+id),null);
            bd.close();
            return success == 1;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Returns an id/name cursor sorted by the second column (name), or null on a SQLiteException.
     * The caller owns the cursor.
     */
    public Cursor selectFromTabla(String t){
        Cursor crs = null;
        try{
            SQLiteDatabase bd = this.getWritableDatabase();
            String qry = "SELECT id, name from "+t+" order by 2";
            crs = bd.rawQuery(qry,null);
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return crs;
    }

    /**
     * Location rows are identified by the pair id plus table_id, so both must match.
     */
    public Cursor selectRecordFromUbicaciones(String id, String tbl_id){
        Cursor crs = null;
        try{
            SQLiteDatabase bd = this.getReadableDatabase();
            String qry = "SELECT * FROM " + Constants.cat_ubicaciones_name + " WHERE id = " + id + " AND table_id = " + tbl_id;
            crs = bd.rawQuery(qry,null);
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return crs;
    }



    /**
     * Matches on id alone, so it may return several rows when the same id exists under different
     * table_id values.
     */
    public Cursor selectRecordFromUbicaciones(String id){
        Cursor crs = null;
        try{
            SQLiteDatabase bd = this.getWritableDatabase();
            String qry = "SELECT id, name, longitud, latitud FROM " + Constants.cat_ubicaciones_name + " WHERE id = " + id;
            crs = bd.rawQuery(qry,null);
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return crs;
    }

    /**
     * The key is bound as a parameter, so it is compared as a value and not spliced into the SQL.
     */
    public Cursor selectRecordFromClave(String key){
        Cursor crs = null;
        String t = "registro";
        try{
            SQLiteDatabase bd = this.getWritableDatabase();
            String qry = "SELECT * FROM "+ t +" WHERE clave = ?";
            crs = bd.rawQuery(qry,new String[]{String.valueOf(key)});
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return crs;
    }

    /**
     * Returns the whole registro row for the id. The id is concatenated, so it must be numeric
     * text.
     */
    public Cursor selectRecordFromID(String key){
        Cursor crs = null;
        String t = "registro";
        try{
            SQLiteDatabase bd = this.getWritableDatabase();
            String qry = "SELECT * FROM "+ t +" WHERE id = "+key+"";
            crs = bd.rawQuery(qry,null);
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return crs;
    }

    /**
     * Generic form of the lookup above for any table that has an id column.
     */
    public Cursor selectRecordFromID(String table, String id){
        Cursor crs = null;
        try{
            SQLiteDatabase bd = this.getWritableDatabase();
            String qry = "SELECT * FROM "+ table +" WHERE id = "+id;
            crs = bd.rawQuery(qry,null);
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return crs;
    }

    /**
     * The table name is matched without regard to case. For example, "records" becomes "RECORDS"
     * and picks the joined display query. Column aliases become the labels a caller can show. Any
     * other name falls back to SELECT * by id.
     */
    public Cursor selectDetalles(String tbl, String id){
        Cursor crs = null;
        try{
            SQLiteDatabase bd = this.getWritableDatabase();

            switch (tbl.toUpperCase()){
                case "RECORDS": {
                    // The LEFT JOIN keeps the row when no location matches, and shows "(id) " plus
                    // the raw location id instead. The INNER JOINs drop the row when its action or
                    // phenology id has no catalog entry.
                    qry = "SELECT " +
                            "t.datetime_cel as Fecha_Hora, " +
                            "t.datetime_satellite as Hora_Sat, " +
                            "CASE WHEN u. name IS NOT NULL THEN u. name ELSE '(id) ' || t." + Constants.fld_ubicacion_id + "  END as Ubicacion, " +
                            " t.longitude as Longitud, " +
                            "t.latitude as Latitud, " +
                            "t.accuracy as Precisión, " +
                            "t.distance_location as Distancia_a_Trampa, " +
                            "CASE WHEN t.status = 1 THEN 'Enviado' WHEN t.status = 2 THEN 'Por Enviar' WHEN t.status = 3 THEN 'Pendiente' ELSE 'Otro' END as Status, " +
                            "act.description as Actividad, " +
                            "fen.description as Fenologia, " +
                            "t.table_id, " +
                            "t.capture as Captura " +
                            "FROM registro as t " +
                            "LEFT JOIN " + Constants.cat_ubicaciones_name + " as u ON t." + Constants.fld_ubicacion_id + " = u.id AND t.table_id = u.table_id " +
                            "INNER JOIN actions as act on act.action_id = t.action_id " +
                            "INNER JOIN phenology as fen on fen.phenology_id = t.phenology_id " +
                            "WHERE t.id = " + id;
                }break;
                // Aliases give display labels in Spanish. The match is on id alone.
                case "LOCATIONS":{
                    qry = "SELECT " +
                            " id, " +
                            " name as 'Código', " +
                            " program_id as 'Programa ID', " +
                            " program_name as 'Programa', " +
                            " fld_city_name as 'Campo/Comunidad', " +
                            " trap_type_id as 'Tipo Trampa ID', " +
                            " trap_type_name as 'Tipo Trampa', " +
                            " lure_id as 'Atrayente ID', " +
                            " lure_name as 'Atrayente', " +
                            " problem_id as 'Problema ID', " +
                            " problem_name as 'Problema', " +
                            " latitude as 'Latitud', " +
                            " longitude as 'Longitud', " +
                            " table_id as 'Tabla ID', " +
                            " status " +
                            " FROM locations " +
                            " WHERE id = " + id;
                }
                break;
                // The default branch ignores any display mapping and returns raw columns.
                default:{
                    qry = " SELECT * FROM " + tbl + " as t WHERE id = " + id + " ";
                }break;
            }
            crs = bd.rawQuery(qry,null);
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return crs;
    }

    /**
     * Differs from the two-argument version in two ways: the RECORDS query omits the t.table_id
     * column, and the LOCATIONS query also requires table_id = tbl_id. The default branch ignores
     * tbl_id.
     */
    public Cursor selectDetalles(String tbl, String id, String tbl_id){
        Cursor crs = null;
        try{
            SQLiteDatabase bd = this.getWritableDatabase();

            switch (tbl.toUpperCase()){
                case "RECORDS": {
                    qry = "SELECT " +
                            "t.datetime_cel as Fecha_Hora, " +
                            "t.datetime_satellite as Hora_Sat, " +
                            "CASE WHEN u. name IS NOT NULL THEN u. name ELSE '(id) ' || t." + Constants.fld_ubicacion_id + "  END as Ubicacion, " +
                            " t.longitude as Longitud, " +
                            "t.latitude as Latitud, " +
                            "t.accuracy as Precisión, " +
                            "t.distance_location as Distancia_a_Trampa, " +
                            "CASE WHEN t.status = 1 THEN 'Enviado' WHEN t.status = 2 THEN 'Por Enviar' WHEN t.status = 3 THEN 'Pendiente' ELSE 'Otro' END as Status, " +
                            "act.description as Actividad, " +
                            "fen.description as Fenologia, " +
                            "t.capture as Captura " +
                            "FROM registro as t " +
                            "LEFT JOIN " + Constants.cat_ubicaciones_name + " as u ON t." + Constants.fld_ubicacion_id + " = u.id AND t.table_id = u.table_id " +
                            "INNER JOIN actions as act on act.action_id = t.action_id " +
                            "INNER JOIN phenology as fen on fen.phenology_id = t.phenology_id " +
                            "WHERE t.id = " + id;
                }break;
                case "LOCATIONS":{
                    qry = "SELECT " +
                            " id, " +
                            " name as 'Código', " +
                            " program_id as 'Programa ID', " +
                            " program_name as 'Programa', " +
                            " fld_city_name as 'Campo/Comunidad', " +
                            " trap_type_id as 'Tipo Trampa ID', " +
                            " trap_type_name as 'Tipo Trampa', " +
                            " lure_id as 'Atrayente ID', " +
                            " lure_name as 'Atrayente', " +
                            " problem_id as 'Problema ID', " +
                            " problem_name as 'Problema', " +
                            " latitude as 'Latitud', " +
                            " longitude as 'Longitud', " +
                            " table_id as 'Tabla ID', " +
                            " status " +
                            " FROM locations " +
                            " WHERE id = " + id + " AND table_id = " + tbl_id;
                }
                break;
                default:{
                    qry = " SELECT * FROM " + tbl + " as t WHERE id = " + id + " ";
                }break;
            }
            crs = bd.rawQuery(qry,null);
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return crs;
    }

    /**
     * Builds the column list from the set, so column order follows HashSet iteration order.
     * Callers should read columns by name with getColumnIndex, not by position.
     */
    public Cursor selectRecordFromID(HashSet<String> fields,String table, String id){
        Cursor crs = null;
        try{
            SQLiteDatabase bd = this.getWritableDatabase();
            String select = " SELECT ";
            for (String s :
                    fields) {
                select += s+",";
            }
            // Removes the trailing comma. With an empty set it removes the space after SELECT
            // instead, and the statement fails and returns null.
            select = select.substring(0,select.length() - 1);
            select += " FROM " + table + " WHERE id = " + id;
            crs = bd.rawQuery(select,null);
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return crs;
    }

    /**
     * Returns every registro row with the given status. Each early return in the catch block
     * yields null.
     */
    public Cursor selectClavesPorStatus(int status){
        Cursor crs = null;
        String t = "registro";
        try{
            SQLiteDatabase bd = this.getWritableDatabase();
            String qry = "SELECT * FROM "+ t +" WHERE status = " + status;
            crs = bd.rawQuery(qry,null);
        }catch (SQLiteException e){
            e.printStackTrace();
            return crs;
        }
        return crs;
    }

    /**
     * The date is bound as a parameter. The field id is concatenated, and the column name comes
     * from fldId.
     */
    public Cursor getIDFechaCampo(String Fecha, String IDCampo){
        Cursor crs = null;
        String t = "registro";
        try{
            SQLiteDatabase bd = this.getWritableDatabase();
            String qry = "SELECT id from "+ t +" WHERE fecha = ? AND "+fldId+" = "+IDCampo;
            crs = bd.rawQuery(qry,new String[]{String.valueOf(Fecha)});
        }catch (SQLiteException e){
            e.printStackTrace();
            return crs;
        }
        return crs;
    }

    /**
     * Restricting by status and ordering by id descending with LIMIT 1 picks the newest matching
     * row.
     */
    public Cursor getIDFechaCampo(String Fecha, String IDCampo, String Status){
        Cursor crs = null;
        String t = "registro";
        try{
            SQLiteDatabase bd = this.getWritableDatabase();
            // Status is concatenated as given, so it must be numeric text.
            String qry = "SELECT id from "+ t +" WHERE fecha = ? AND "+fldId+" = "+IDCampo+" AND status = " + Status + " ORDER BY 1 DESC LIMIT 1 ";
            crs = bd.rawQuery(qry,new String[]{String.valueOf(Fecha)});
        }catch (SQLiteException e){
            e.printStackTrace();
            return crs;
        }
        return crs;
    }

    /**
     * Returns ids of detail rows for one registro plus optional equality filters, all bound as
     * parameters.
     */
    public Cursor getIDDetalleVerif(String id_reg, Map<String, String> filtros){
        String t = "registro_detalle";
        String qry = " SELECT id from "+ t +" WHERE registro_id = ? ";
        Cursor crs = null;
        try{
            SQLiteDatabase bd = this.getWritableDatabase();
            List<String> args = new ArrayList<String>();
            args.add(String.valueOf(id_reg));
            // registro_id's value is added to args first, and the helper appends each filter's
            // value in the same loop that writes its '?'. Placeholder order and argument order
            // therefore line up. For example, {status:"1"} binds [id_reg, "1"].
            qry += getFiltrosFromMap(filtros, args);
            crs = bd.rawQuery(qry,args.toArray(new String[0]));
        }catch (SQLiteException e){
            e.printStackTrace();
            return crs;
        }
        return crs;
    }

    /**
     * Looks up a catalog row by its name and returns its id as text. It returns "" when nothing
     * matches and "-1" on a SQLiteException.
     */
    public String getIDPorValor(String Tabla,String Valor){
        try {
            String ret = "";
            SQLiteDatabase bd = this.getWritableDatabase();
            String id_fld = "id";
            try{
                // Some catalogs key on a column other than id. The map supplies that column, and a
                // missing entry gives null.
                id_fld = Constants.mapCatalogosID.get(Tabla);
            }catch (Exception e){}
            // Falls back to "id" when the map has no entry for this table.
            if(id_fld == null)
                id_fld = "id";
            Cursor crs = bd.rawQuery("SELECT " + id_fld + " FROM " + Tabla + " WHERE name = ? LIMIT 1 ", new String[]{String.valueOf(Valor)});
            // LIMIT 1 means the loop runs at most once, and ret keeps that single value.
            if (crs.moveToFirst()) {
                do {
                    ret = crs.getString(0);
                } while (crs.moveToNext());
            }
            crs.close();
            bd.close();
            return ret;
        }catch (SQLiteException e){
            e.printStackTrace();
            return "-1";
        }
    }

    /**
     * Same lookup as above, but it matches the value in the caller's column fld and always returns
     * the id column.
     */
    public String getIDPorValor(String Tabla,String Valor,String fld){
        String ret = "";
        try{
            SQLiteDatabase bd = this.getWritableDatabase();
            Cursor crs = bd.rawQuery("SELECT id from "+Tabla+" WHERE "+fld+" = ? LIMIT 1 ",new String[]{String.valueOf(Valor)});
            if(crs.moveToFirst()){
                do {
                    ret = crs.getString(0);
                }while (crs.moveToNext());
            }
            crs.close();
            bd.close();
        }catch (SQLiteException e){
            e.printStackTrace();
            ret = "-1";
        }
        return ret;
    }

    /**
     * Returns the requested columns of the first row whose name equals Valor, or null on error.
     */
    public Cursor getCursorByName(String Tabla,String Valor,String flds){
        Cursor crs = null;
        String fld = "name";
        try{
            SQLiteDatabase bd = this.getWritableDatabase();
            crs = bd.rawQuery("SELECT "+flds+" from "+Tabla+" WHERE "+fld+" = ? LIMIT 1 ",new String[]{String.valueOf(Valor)});
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return crs;
    }

    /**
     * Reverse lookup of getIDPorValor: it returns the name for an id, "" when not found and "-1"
     * on error.
     */
    public String getValorPorID(String Tabla,String Valor){
        String ret = "";
        try{
            SQLiteDatabase bd = this.getWritableDatabase();
            Cursor crs = bd.rawQuery("SELECT name from "+Tabla+" WHERE id = "+Valor+" LIMIT 1 ",null);
            if(crs.moveToFirst()){
                do {
                    ret = crs.getString(0);
                }while (crs.moveToNext());
            }
            crs.close();
            bd.close();
        }catch (SQLiteException e){
            e.printStackTrace();
            ret = "-1";
        }
        return ret;
    }

    /**
     * Follows cat_unidad_produccion.empresa_id to cat_empresas and returns that company's name, ""
     * when not found and "-1" on error.
     */
    public String getEmpresaFromUP(String Valor){
        try{
            SQLiteDatabase bd = this.getWritableDatabase();
            Cursor crs = bd.rawQuery("SELECT cat_empresas.name FROM cat_empresas INNER JOIN cat_unidad_produccion ON cat_unidad_produccion.empresa_id = cat_empresas.id WHERE cat_unidad_produccion.id = "+Valor+" LIMIT 1 ",null);
            String ret = "";
            if(crs.moveToFirst()){
                do {
                    ret = crs.getString(0);
                }while (crs.moveToNext());
            }
            crs.close();
            bd.close();
            return ret;
        }catch (SQLiteException e){
            e.printStackTrace();
            return "-1";
        }
    }

    /**
     * Runs any single statement. It returns false only for SQLiteException, and other exception
     * types propagate.
     */
    public boolean execute(String qry){
        try{
            SQLiteDatabase bd = this.getWritableDatabase();
            bd.execSQL(qry);
            bd.close();
            return true;
        }catch (SQLiteException e){
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Same query as selectFromTabla. Both return id and name ordered by name.
     */
    public Cursor selectFromTable(String t){
        Cursor crs = null;
        try{
            SQLiteDatabase bd = this.getWritableDatabase();
            crs = bd.rawQuery("SELECT id, name from "+t+" order by 2",null);
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return crs;
    }

    /**
     * The boolean only selects this overload and is not read.
     */
    public Cursor selectFromTable(String t,boolean tr){
        {
            Cursor crs = null;
            try{
                SQLiteDatabase bd = this.getWritableDatabase();
                switch (t.toUpperCase()){
                    // For this table, the label is built as "punto - name" and rows are ordered by
                    // punto and then by that label.
                    case "CAT_MODULOS_NUEVA":{
                        qry = "SELECT id, punto || ' - ' || name as name, status FROM "+t+" ORDER BY punto,2 ";
                    }break;
                    default:{
                        qry = "SELECT id, name from "+t+" order by 2";
                    }break;
                }
                crs = bd.rawQuery(qry,null);
            }catch (SQLiteException e){
                e.printStackTrace();
            }
            return crs;
        }
    }

    /**
     * Returns id plus the caller's column list. Catalog tables whose key is not named id get it
     * aliased to id, so callers always read an "id" column.
     */
    public Cursor selectFromTable(String t,String fields){
        Cursor crs = null;
        try{
            SQLiteDatabase bd = this.getReadableDatabase();
            switch (t.toUpperCase()){
                // phenology and actions use phenology_id and action_id as keys, matching
                // getCreateQryCatalogos.
                case "PHENOLOGY": {
                    qry = "SELECT phenology_id as id, " + fields + " FROM " + t;
                }break;
                case "ACTIONS": {
                    qry = "SELECT action_id as id, " + fields + " FROM " + t;
                }break;
                default:{
                    qry = "SELECT id, " + fields + " FROM " + t;
                }
            }
            crs = bd.rawQuery(qry,null);
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return crs;
    }

    /**
     * Returns a one-row cursor whose Cuenta column holds the count. When status is true, only rows
     * with status = 1 are counted.
     */
    public Cursor getCountFromTable(String t,boolean status){
        Cursor crs = null;
        String filter = "";
        if(status){
            filter = " AND status = 1 ";
        }
        try{
            SQLiteDatabase bd = this.getReadableDatabase();
            // "WHERE 1 = 1" lets the optional filter start with AND whether or not it is present.
            crs = bd.rawQuery("SELECT COUNT(1) AS Cuenta FROM " + t + " WHERE 1 = 1 " + filter ,null);
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return crs;
    }

    /**
     * Returns locations inside a rectangle around the given point. Half-widths come from
     * Constants.distLat and distLon in metres.
     */
    public Cursor getNearlyPoints(Double Lat,Double Lon){
        Cursor crs = null;
        Double grado = 111000.0; //metros
        Double distLat = Constants.distLat;
        Double distLon = Constants.distLon;
        // Metres become degrees using 111000 m per degree. For example, 50 m gives 50 / 111000 ≈
        // 0.00045 degrees on each side of the point.
        distLat = (distLat/grado);
        distLon = (distLon/grado);

        String table_ubic = Constants.cat_ubicaciones_name;

        try{
            SQLiteDatabase bd = this.getWritableDatabase();
            // BETWEEN on both axes makes a box, not a circle, so corner points can be farther away
            // than the configured distance.
            String qry = "SELECT id, name, longitud, latitud FROM " + table_ubic + " WHERE " +
                    " longitud BETWEEN (" +Lon+ " - " +distLon+ " ) AND (" +Lon + " + " +distLon+ " ) " +
                    " AND " +
                    " latitud BETWEEN (" +Lat+ " - " +distLat+ " ) AND (" +Lat + " + " +distLat+ " ) " ;
            crs = bd.rawQuery(qry,null);
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return crs;
    }

    /**
     * Same box search, but it also returns table_id and leaves out locations already recorded
     * today. The boolean only selects this overload and is not read.
     */
    public Cursor getNearlyPoints(Double Lat,Double Lon,boolean notInclude){
        Cursor crs = null;
        Double grado = 111000.0; //metros
        Double distLat = Constants.distLat;
        Double distLon = Constants.distLon;
        distLat = (distLat/grado);
        distLon = (distLon/grado);

        String table_ubic = Constants.cat_ubicaciones_name;

        try{
            SQLiteDatabase bd = this.getWritableDatabase();
            // The exclusion compares "id-table_id" keys with registro rows whose fecha equals
            // today's device date as yyyy-MM-dd and whose status is 1 or 2. Rows stored with any
            // other date format never match.
            String qry = "SELECT id, name, longitud, latitud, table_id FROM " + table_ubic + " WHERE " +
                    " longitud BETWEEN (" +Lon+ " - " +distLon+ " ) AND (" +Lon + " + " +distLon+ " ) " +
                    " AND " +
                    " latitud BETWEEN (" +Lat+ " - " +distLat+ " ) AND (" +Lat + " + " +distLat+ " ) " ;
            // excluye las ubicaciones ya registradas hoy
            qry +=  " AND id || '-' || table_id NOT IN ( SELECT DISTINCT location_id || '-' || table_id FROM  registro WHERE  fecha = '" + DateFormat.format("yyyy-MM-dd",new Date()).toString() + "'  AND status BETWEEN 1 AND 2) ";
            crs = bd.rawQuery(qry,null);
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return crs;
    }


    /**
     * campos null or empty selects every column. filtro is appended after "WHERE 1 = 1" unchanged,
     * so it must be empty or start with AND, as the strings from the public getFiltrosFromMap do.
     */
    public Cursor SelectFromTabla(String tabla,String campos,String filtro) {
        Cursor c = null;

        String qry = "SELECT " + (campos == null || campos.compareTo("") == 0 ? "*" : campos) + " FROM " + tabla + " WHERE 1 = 1 " + filtro;
        try {
            c = this.getWritableDatabase().rawQuery(qry,null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    public Cursor getColumns(){
        Cursor c = null;
        String qry = " PRAGMA table_info('registro')";
        try {
            c = this.getWritableDatabase().rawQuery(qry,null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * The registro id is concatenated, and the filter values are bound through args in placeholder
     * order.
     */
    public Cursor getCountDetalle(String id,Map<String,String> filtros){
        Cursor c = null;
        String qry = " SELECT count(1) FROM registro_detalle WHERE registro_id = "+id;
        List<String> args = new ArrayList<String>();
        qry += getFiltrosFromMap(filtros, args);
        try {
            c = this.getWritableDatabase().rawQuery(qry,args.toArray(new String[0]));
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Same as getColumns() for any table name.
     */
    public Cursor getColumns(String tbl){
        Cursor c = null;
        String qry = " PRAGMA table_info('"+tbl+"')";
        try {
            c = this.getWritableDatabase().rawQuery(qry,null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    public String getColumns(String tbl,boolean s){
        String r = "";
        String qry = " PRAGMA table_info('"+tbl+"')";
        try {
            Cursor c = this.getReadableDatabase().rawQuery(qry,null);
            if(c.moveToFirst()){
                do {
                    r += " " + c.getString(c.getColumnIndex("name")) + ",";
                }while (c.moveToNext());
                // Strips the final comma, and runs only when at least one column was read.
                r = r.substring(0,r.length() - 1);
            }
            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return r;
    }

    /**
     * Runs any SELECT the caller builds and returns its cursor, or null on error.
     */
    public Cursor getCursorFromQuery(String qry){
        Cursor c = null;
        try {
            c = this.getWritableDatabase().rawQuery(qry,null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    private Cursor getTablesFromDatabase(){
        Cursor c = null;
        try {
            SQLiteDatabase bd = this.getWritableDatabase();
            String qry = "SELECT name FROM my_db.sqlite_master WHERE type='table'";
            c = bd.rawQuery(qry,null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }


    public Cursor getPuntosVerificacion(String tipo_up_id){
        Cursor c = null;
        String qry = "SELECT id, name as Nombre FROM cat_puntos_verif WHERE tipo_up_id = " + tipo_up_id + " ORDER BY name ";
        try {
            c = this.getWritableDatabase().rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    public Cursor getVerificaciones(String punto_verif_id){
        Cursor c = null;
        String qry = "SELECT id, name FROM cat_verificaciones WHERE punto_verif_id = " + punto_verif_id + " ORDER BY name ";
        try {
            c = this.getWritableDatabase().rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Labels each verification "punto - name" and sorts by punto, then by that label.
     */
    public Cursor getVerificacionesPorModuloYTipo(String modulo_id, String tipo_id){
        Cursor c = null;
        String qry = "SELECT id, punto || ' - ' || name  as name FROM cat_verificaciones_nueva WHERE modulo_id = "+modulo_id+" AND tipo_cuestion_id = " + tipo_id + " ORDER BY punto ASC, 2";
        try {
            c = this.getWritableDatabase().rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    public Cursor getObservaciones(String verificacion_id){
        Cursor c = null;
        String qry = "SELECT id, observacion as Nombre FROM cat_observaciones WHERE verificacion_id = " + verificacion_id + " ORDER BY name ";
        try {
            c = this.getWritableDatabase().rawQuery(qry,null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    public Cursor getCursorCatalogo(String tbl){
        Cursor c = null;
        String qry = "SELECT id, name as Nombre FROM "+ tbl;
        try {
            c = this.getWritableDatabase().rawQuery(qry,null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * maxmin is spliced in as the aggregate name, for example "MAX" or "MIN", giving the latest or
     * earliest registro fecha. An aggregate without GROUP BY returns one row even for an empty
     * table, and then the value read is null.
     */
    public String getDateLimit(String maxmin){
        String s = null;
        String qry = "SELECT " + maxmin + "(fecha) as Fecha FROM registro";

        try {
            Cursor c = this.getWritableDatabase().rawQuery(qry, null);
            if(c.moveToFirst()){
                s = c.getString(0);
            }else{
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String mydate = java.text.DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
                s = sdf.format(mydate);
            }
            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }


        return s;
    }


    /**
     * Builds " AND col = 'value' " for each entry. sqlEscapeString wraps the value in single
     * quotes and doubles any quote inside it. For example, {status:"1"} gives " AND status = '1'
     * ". An empty map gives "".
     */
    public String getFiltrosFromMap(Map<String,String> filtros){
        String fil = "";
        if (filtros.size() > 0) {
            for (String col :
                    filtros.keySet()) {
                fil += " AND " + col + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(filtros.get(col))) + " ";
            }
        }
        return fil;
    }

    /**
     * Writes a '?' for each key and appends that key's value to args in the same iteration. The
     * text and the bind list therefore stay in matching order after any arguments the caller
     * already added.
     */
    private String getFiltrosFromMap(Map<String,String> filtros, List<String> args){
        String fil = "";
        for (String col : filtros.keySet()) {
            fil += " AND " + col + " = ? ";
            args.add(String.valueOf(filtros.get(col)));
        }
        return fil;
    }

    /**
     * Lists one visit's detail rows with tipo_observacion_id = 2, with module and verification
     * names. The INNER JOINs drop detail rows whose verification, module or production unit has no
     * catalog row.
     */
    public Cursor getDetallesFromVisita(String visita_id){
        Cursor c = null;
        String qry = "SELECT VD.fechaHora as Fecha," +
                "CM.name as 'Módulo'," +
                "CV.name as 'Verificación'," +
                "CASE WHEN VD.tipo_observacion_id = 1 THEN 'OK' ELSE VD.observacion END as 'Observación', " +
                "CASE WHEN VD.tipo_observacion_id = 1 THEN 'N/A' ELSE VD.recomendacion END as 'Recomendación'  FROM registro AS V" +
                " INNER JOIN registro_detalle AS VD ON VD.registro_id = V.id" +
                " INNER JOIN cat_verificaciones_nueva AS CV ON VD.verificacion_id = CV.id" +
                " INNER JOIN cat_unidad_produccion AS CUP ON V.unidad_produccion_id = CUP.id" +
                " INNER JOIN cat_modulos_nueva AS CM ON VD.modulo_id = CM.id" +
                " WHERE V.id = " + visita_id + " AND VD.tipo_observacion_id = 2 ";
        try {
            c = this.getReadableDatabase().rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * There is no catch here, so a bad table name throws to the caller. It returns 0 when the
     * count row cannot be read.
     */
    public int getNumRegistrosPorStatus(String tbl,int status){
        String qry = "SELECT COUNT(id) from " + tbl + " Where Status = " + String.valueOf(status);
        int num = 0;
        SQLiteDatabase bd = this.getReadableDatabase();
        Cursor c = bd.rawQuery(qry,null);
        if(c.moveToFirst()){
            num = c.getInt(0);
        }
        c.close();
        bd.close();
        return num;
    }

    /**
     * Builds, but does not run, a CREATE TABLE statement for a catalog. phenology and actions get
     * their own key column names. Every other catalog gets id, name, order_by and status.
     */
    public String getCreateQryCatalogos(String tbl){
        String qry = " CREATE TABLE IF NOT EXISTS "+tbl+" ( ";
        switch (tbl.toUpperCase()){
            case "PHENOLOGY":{
                qry += "phenology_id integer primary key, description text,order_by int,status int";
            }break;
            case "ACTIONS":{
                qry += "action_id integer primary key, description text,order_by int,status int";
            }break;
            default:{
                qry += "id integer primary key, name text,order_by int,status int";
            }break;

        }
        qry += ")";
        return qry;
    }

    public boolean updateMainWithDetail(String main_id){
        return true;
    }

    /**
     * Returns every detail row of one registro. The id is concatenated.
     */
    public Cursor getAllDetallesWithMainId(String main_id){
        Cursor c = null;
        String qry = "SELECT * FROM registro_detalle WHERE registro_id = " + main_id;

        try{
            c = this.getReadableDatabase().rawQuery(qry,null);
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return c;
    }

    public Cursor getWithId(String tbl,String id){
        Cursor c = null;
        String qry = " SELECT * FROM "+tbl+" WHERE id = " + id;
        try{
            c = this.getWritableDatabase().rawQuery(qry,null);
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Returns the number of detail rows for the registro, or 0 on error.
     */
    public int getCuentaDetallesFromMain(String main_id){
        int i = 0;
        String qry = "SELECT count(1) as cuenta FROM registro_detalle WHERE registro_id = " + main_id;
        try{
            Cursor c = this.getReadableDatabase().rawQuery(qry,null);
            if(c.moveToFirst()){
                i = c.getInt(c.getColumnIndex("cuenta"));
            }
            c.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return i;
    }

    /**
     * Builds "UPDATE tbl SET a = ?, b = ? WHERE 1 = 1 AND f = ?". It returns false on any
     * exception and true otherwise, even when no row matched.
     */
    public boolean updateFromMap(String tbl,Map<String,String> datos,Map<String,String> filters){
        try{
            SQLiteDatabase bd = this.getWritableDatabase();
            String qry = "UPDATE "+tbl+" SET ";
            List<String> args = new ArrayList<String>();
            for (String i :
                    datos.keySet()) {
                qry += " " + i + " = ?," ;
                // Data values are added to args before filter values, matching the order of their
                // placeholders. For example, datos {status:"1"} and filters {id:"7"} bind
                // ["1","7"].
                args.add(String.valueOf(datos.get(i)));
            }
            // Removes the trailing comma. With an empty datos map it removes the space after SET
            // instead, so the statement fails and returns false.
            qry = qry.substring(0,qry.length() - 1);
            qry += " WHERE 1 = 1 ";
            // An empty filters map leaves only "1 = 1", so every row in the table is updated.
            qry += getFiltrosFromMap(filters, args);
            bd.execSQL(qry, args.toArray());
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public Cursor getAllWithId(String tbl,String id){
        Cursor c = null;
        String qry = "SELECT * FROM "+tbl+" WHERE id = " + id;
        try{
            c = this.getReadableDatabase().rawQuery(qry,null);
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Reads the column fld from the first matching row, or "" when none matches. fld must be the
     * name the result column carries, because the value is found through getColumnIndex(fld).
     */
    public String getColumnValueFromTable(String tbl, String fld,Map<String,String> fltr){
        String valor = "";
        String qry = " SELECT " + fld + " FROM " + tbl + " WHERE 1 = 1 ";
        List<String> args = new ArrayList<String>();
        qry += getFiltrosFromMap(fltr, args);
        Cursor c = this.getReadableDatabase().rawQuery(qry,args.toArray(new String[0]));
        if(c.moveToFirst()){
            valor = c.getString(c.getColumnIndex(fld));
        }
        c.close();
        return valor;
    }

    /**
     * Sums distancia_anterior over the filtered rows, usually detail rows of one registro. The
     * aggregate always returns one row.
     */
    public double getDistanciaRecorrida(String tbl, Map<String,String> fltr){
        double valor = 0;
        String qry = " SELECT SUM(distancia_anterior) as distancia FROM " + tbl + " WHERE 1 = 1 ";
        List<String> args = new ArrayList<String>();
        qry += getFiltrosFromMap(fltr, args);
        Cursor c = this.getReadableDatabase().rawQuery(qry,args.toArray(new String[0]));
        if(c.moveToFirst()){
            valor = c.getDouble(c.getColumnIndex("distancia"));
        }
        c.close();
        return valor;
    }

    /**
     * Lists open follow-ups for a production unit, meaning rows whose fecha_final is NULL or
     * empty. It returns the cursor already on its first row, or null when there are none or on
     * error, so the caller reads the current row before calling moveToNext.
     */
    public Cursor checkSeguimiento(String up_id){

        try{

            String qry = " SELECT vdh.id, vdh.fecha_inicio as 'Fecha Inicio', cm.name as 'Módulo', cv.punto as 'Punto', vdh.observacion as 'Observación', vdh.recomendacion as 'Recomendación' FROM visitas_detalle_historial vdh INNER JOIN cat_verificaciones_nueva cv ON vdh.verificacion_id = cv.id INNER JOIN cat_modulos_nueva cm ON cv.modulo_id = cm.id WHERE vdh.up_id = " + up_id
                    + " AND (vdh.fecha_final IS NULL OR vdh.fecha_final = '' OR vdh.fecha_final = null) ";
            Cursor c = this.getReadableDatabase().rawQuery(qry, null);

            // Replacing an empty result with null lets callers test for any open follow-ups with a
            // single null check.
            if(!c.moveToFirst())
                c = null;

            return c;

        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same open follow-up filter as checkSeguimiento, returning raw verification ids, observations
     * and recommendations. The cursor is already on its first row, or the method returns null.
     */
    public Cursor getSeguimiento(String up_id){
        try{

            String qry = " SELECT vdh.verificacion_id, vdh.observacion, vdh.recomendacion FROM visitas_detalle_historial vdh WHERE vdh.up_id = " + up_id
                    + " AND (vdh.fecha_final IS NULL OR vdh.fecha_final = '' OR vdh.fecha_final = null) ";
            Cursor c = this.getReadableDatabase().rawQuery(qry, null);

            if(!c.moveToFirst())
                c = null;

            return c;

        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

}
