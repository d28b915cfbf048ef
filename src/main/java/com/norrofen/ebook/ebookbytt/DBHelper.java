/*
 * Stores downloaded e-book records and a login marker in a local SQLite database through
 * SQLiteOpenHelper. EBOOKS holds one row per book identified by the WEBSITE and CODE pair, with
 * display data and a JSON text; LOGIN holds user ids whose non-zero presence counts as signed in.
 * Most entry points call the matching CreateTable method before using a table, and CREATE TABLE IF
 * NOT EXISTS makes those repeat calls harmless. Reads all go through getData, which returns a raw
 * cursor the caller must close, and insertData uses getId to refuse a WEBSITE/CODE pair already
 * stored.
 */
package com.norrofen.ebook.ebookbytt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    final static String DB_NAME = "EBOOKBYTT.db";
    final static String TABLE_NAME="EBOOKS";
    final static String TABLE_NAME_LOGIN="LOGIN";

    public DBHelper(Context context) {
        // Schema version 1; onUpgrade runs only when this number is raised.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        CreateTableEbooks();
        CreateTableLogin();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No data is carried over: both tables are dropped and rebuilt, so stored books and the
        // login marker are lost.
        db.execSQL("DROP TABLE IF EXISTS EBOOKS");
        db.execSQL("DROP TABLE IF EXISTS LOGIN");
        onCreate(db);
    }

    void CreateTableEbooks() {
        // Errors are swallowed, so callers get no signal when the table could not be made.
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("CREATE TABLE IF NOT EXISTS EBOOKS (ID INTEGER PRIMARY KEY AUTOINCREMENT,WEBSITE TEXT,CODE TEXT,PASS TEXT,TITLE TEXT,LOCATION TEXT,HEIGHT INT,WIDTH INT,IMAGES INT,JSON TEXT)");
        }catch (Exception ex) {

        }
    }

    void CreateTableLogin() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("CREATE TABLE IF NOT EXISTS LOGIN (ID INTEGER)");
        }catch (Exception ex) {

        }
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public int insertData(String WEBSITE,String CODE,String PASS,String TITLE,String LOCATION,int HEIGHT,int WIDTH,int IMAGES,String JSON){
        CreateTableEbooks();
        int opresult=0;
        // Builds the WHERE clause for getData; e.g. WEBSITE a.com and CODE O'B become
        // WEBSITE='a.com' AND CODE='O''B'.
        String searchText="WEBSITE='"+escapeSql(WEBSITE)+"' AND CODE='"+escapeSql(CODE)+"'";
        int ID=getId(searchText,1);
        // ID 0 means no row matched, since AUTOINCREMENT ids start at 1.
        if(ID==0) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("WEBSITE", WEBSITE);
            cv.put("CODE", CODE);
            cv.put("PASS", PASS);
            cv.put("TITLE", TITLE);
            cv.put("LOCATION", LOCATION);
            cv.put("HEIGHT", HEIGHT);
            cv.put("WIDTH", WIDTH);
            cv.put("WIDTH", WIDTH);
            cv.put("IMAGES", IMAGES);
            cv.put("JSON", JSON);
            // insert returns -1 on failure, giving 0; a new row gives 1, and a pair already
            // present gives 2 without touching the table.
            long result = db.insert(TABLE_NAME, null, cv);
            if (result == -1) {
                opresult = 0;
            } else {
                opresult = 1; // inserted not duplicate
            }
        }else opresult=2; // 2 means duplicate data
        return opresult;
    }

    public boolean deleteDataById(long ID) {
        SQLiteDatabase db = this.getWritableDatabase();
        // delete returns the number of rows removed, so zero means no row had that ID.
        long result = db.delete(TABLE_NAME,"ID='"+String.valueOf(ID)+"'",null);
        if(result == 0)
            return false;
        else
            return true;
    }

    public Cursor getData(String searchText, int SearchIndex) {
        CreateTableEbooks();
        SQLiteDatabase db = this.getWritableDatabase();
        // ID is aliased to _id, the column CursorAdapter needs, followed by every column;
        // searchText is appended as given only when SearchIndex is 1, otherwise all rows come
        // back.
        String strQuery="SELECT ID [_id],* FROM "+TABLE_NAME;
        if(SearchIndex==1)
            strQuery = strQuery + " WHERE "+searchText;
        Cursor cursor = db.rawQuery(strQuery, null);
        return cursor;
    }

    public int getId(String searchText, int SearchIndex) {
        Cursor cursor=getData(searchText,SearchIndex);
        int ID=0;
        // Only the first row is read; with no match ID stays 0.
        while (cursor.moveToNext()) {
            ID=Integer.parseInt(cursor.getString(0));
            break;
        }
        cursor.close();
        return ID;
    }

    public String getCode(String searchText, int SearchIndex) {
        Cursor cursor=getData(searchText,SearchIndex);
        String CODE="";
        // Gives the CODE of the first match, or an empty string when nothing matches.
        while (cursor.moveToNext()) {
            CODE=cursor.getString(cursor.getColumnIndexOrThrow("CODE"));
            break;
        }
        cursor.close();
        return CODE;
    }

    /**
     * Each call adds a row, so repeated sign-ins leave several; checkLogin needs just one non-zero
     * id.
     */
    public int insertLoginData(int ID){
        int opresult=0;
        try {
            CreateTableLogin();
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("ID", ID);
            long result = db.insert(TABLE_NAME_LOGIN, null, cv);
            if (result == -1) {
                opresult = 0;
            } else {
                opresult = 1; // inserted not duplicate
            }
        }catch (Exception ex) {

        }
        return opresult;
    }

    /**
     * True when any LOGIN row has a non-zero ID; an empty table, only zero ids, or any database
     * error yields false.
     */
    public boolean checkLogin(){
        boolean opresult=false;
        try {
            CreateTableLogin();
            SQLiteDatabase db = this.getWritableDatabase();
            String strQuery = "SELECT ID [_id] FROM " + TABLE_NAME_LOGIN;
            Cursor cursor = db.rawQuery(strQuery, null);
            while (cursor.moveToNext()) {
                int ID = cursor.getInt(0);
                if (ID!=0){
                    opresult=true;
                    break;
                }
            }
            cursor.close();
        }catch (Exception ex) {

        }
        return opresult;
    }


}
