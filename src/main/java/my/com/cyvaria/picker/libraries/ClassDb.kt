/*
 * Creates one SQLite table per entry of DATABASES, each with an integer ID primary key, one
 * VARCHAR column per listed name and four audit columns, all defaulting to ''. onUpgrade drops
 * every listed table and rebuilds it, so any version change discards the stored rows. The helper
 * methods open the writable database and delete, insert, query or update rows in a table the
 * caller names. Table names and where clauses go into the SQL text as given, while deleteData and
 * the id form of updateData bind their values as arguments.
 */
package my.com.cyvaria.picker.libraries

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

//Constructor to create database
class ClassDb(context: Context, DATABASE_NAME : String, DATABASE_VERSION: Int) :

    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

        var context = context;

    /**
     * Built once from databaseList() and shared by every ClassDb; each key names a table and its
     * value lists that table's extra columns.
     */
    companion object {

        //Database list
        val DATABASES = databaseList()

    }

    override fun onCreate(db: SQLiteDatabase?) {

        //Loop all and create table if not exists
        DATABASES.forEach { key, value ->

            var dbStr = " CREATE TABLE IF NOT EXISTS $key ";
            dbStr += " ( ";
            // In SQLite an INTEGER PRIMARY KEY stands for the rowid, so an insert that leaves out
            // ID gets a fresh one.
            dbStr += " ID INTEGER  PRIMARY KEY ASC, ";

            //Loop sub table
            for (dbRow in value) {

                //Run
                dbStr += " ${dbRow} VARCHAR default '', ";

            }

            //Audit
            dbStr += " CREATED_BY VARCHAR default '', ";
            dbStr += " CREATED_DATE VARCHAR default '', ";
            dbStr += " MODIFIED_BY VARCHAR default '', ";
            // This column has no trailing comma because the closing parenthesis follows it.
            dbStr += " MODIFIED_DATE VARCHAR default '' ";

            //End string
            dbStr += " ); ";

            //Execute
            db!!.execSQL(dbStr);

        }

    }

    //Reset Schema
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

        //Loop all and drop table if exists
        DATABASES.forEach { key, value ->

            //Drop Table
            db!!.execSQL("DROP TABLE IF EXISTS $key");

        }

        //onCreate
        onCreate(db!!);

    }

    //Truncate data
    fun truncateData(tableName: String) {

        var db : SQLiteDatabase = this.getWritableDatabase();
        db.execSQL("DELETE FROM $tableName ");

    }

    //insert data
    fun insertData(tableName: String, dataValue: ContentValues) {

        var db : SQLiteDatabase = this.getWritableDatabase();
        db.insert(tableName, null, dataValue);

    }

    //delete data
    fun deleteData (tableName: String, whereCls: String, whereArgs: String) : Int{

        val db = this.writableDatabase;
        // The args are split on commas, so "5,7" fills two ? marks; a single value that holds a
        // comma becomes two args.
        val result = db.delete(tableName, whereCls, whereArgs.split(",").toTypedArray());
        return result;

    }

    //get all data
    fun getAllData(tableName: String): Cursor {

        var db : SQLiteDatabase = this.getWritableDatabase();
        // The cursor is returned open; the caller reads it and closes it.
        var res : Cursor = db.rawQuery("select * from $tableName ", null);
        return res;

    }

    //get data
    fun getData(tableName: String, whereCls: String): Cursor {

        var db : SQLiteDatabase = this.getWritableDatabase();
        var res : Cursor = db.rawQuery("select * from $tableName where $whereCls ", null);
        return res;

    }

    //update data
    fun updateData(tableName: String, dataValue: ContentValues): Boolean {

        var db : SQLiteDatabase = this.getWritableDatabase();
        // With no where clause every row of the table takes these values, and true comes back
        // whatever the count.
        db.update(tableName, dataValue, null, null);
        return true;

    }

    //update data
    fun updateData(tableName: String, dataValue: ContentValues, id: String): Boolean {

        var db : SQLiteDatabase = this.getWritableDatabase();
        // Only the row whose ID equals id changes; true is returned even when no row matched.
        db.update(tableName, dataValue, "ID = ?", arrayOf(id));
        return true;

    }

}
