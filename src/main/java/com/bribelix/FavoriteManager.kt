/*
 * Keeps a list of favourite stretch ids in its own favorite.db, apart from the stretch data. Each
 * method opens a fresh helper, runs one statement and closes the database. Inserts do no duplicate
 * check, so callers use loadCheck to keep ids unique.
 */
package com.bribelix

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

class FavoriteManager {
    /**
     * Appends a row without checking for an existing tid; a null id is stored as the text "null",
     * because Kotlin's toString on null gives that string.
     */
    fun saveFavorite(context: Context?, favoriteId: String?) {
        val dbHelper = DBHelper(context)
        val db = dbHelper.writableDatabase
        db.execSQL("insert into $DB_TABLE(tid) values(?)",
                arrayOf(favoriteId.toString()))
        db.close()
    }

    // returns true when the tid is not yet stored
    fun loadCheck(context: Context?, tid: String?): Boolean {
        var existTid: String? = null
        var exist: Boolean
        val dbHelper = DBHelper(context)
        val db = dbHelper.readableDatabase
        var cursor: Cursor? = null
        try {
            val sql = "select tid from $DB_TABLE where tid=?"
            cursor = db.rawQuery(sql, arrayOf(tid))
            if (cursor.moveToFirst()) {
                existTid = cursor.getString(0)
            }
            // A hit sets existTid, so exist becomes false; with no row existTid stays null and
            // exist is true.
            exist = existTid == null
        } finally {
            try {
                cursor?.close()
            } catch (e: SQLiteException) {
                e.printStackTrace()
            } finally {
                db.close()
            }
        }
        return exist
    }


    companion object {
        var DB_NAME = "favorite.db"
        var DB_TABLE = "favoritetable"
        var DB_VERSION = 1
    }

    /**
     * Unlike the stretch helper, onCreate builds the table, so a new favorite.db is usable at
     * once, and onUpgrade rebuilds it empty.
     */
    inner class DBHelper(context: Context?) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            val faTb = "create table if not exists " + DB_TABLE +
                    "(_id integer primary key autoincrement," +
                    "tid text not null)"
            db.execSQL(faTb)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.execSQL("drop table if exists $DB_TABLE")
            onCreate(db)
        }
    }

    fun loadList(context: Context?): Array<String?> {
        val retArray: Array<String?>
        //SQLite & cursor
        val dbHelper = DBHelper(context)
        val db = dbHelper.readableDatabase
        var cursor: Cursor? = null
        try {
            // "where 1" keeps every row, and ordering by the autoincrement _id returns ids in the
            // order they were saved.
            val sql = "select tid from $DB_TABLE where 1 order by _id"
            cursor = db.rawQuery(sql, arrayOf())
            retArray = arrayOfNulls(cursor.count)
            if (cursor.moveToFirst()) {
                var count = 0
                do {
                    retArray[count] = cursor.getString(0)
                    count++
                } while (cursor.moveToNext())
            }
        } finally {
            try {
                cursor?.close()
            } catch (e: SQLiteException) {
                e.printStackTrace()
            } finally {
                db.close()
            }
        }
        return retArray
    }

    fun faDelete(context: Context?, tid: String?) {
        val dbHelper = DBHelper(context)
        val db = dbHelper.writableDatabase
        // Removes every row with that tid, duplicates included.
        db.execSQL("delete from $DB_TABLE where tid=?",
                arrayOf(tid))
        db.close()
    }

    fun favoriteDelete(context: Context?) {
        val dbHelper = DBHelper(context)
        val db = dbHelper.writableDatabase
        // Empties the table but keeps it, so later inserts work without recreating it.
        db.execSQL("delete from $DB_TABLE")
        db.close()
    }
}
