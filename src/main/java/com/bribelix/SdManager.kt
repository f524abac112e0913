/*
 * Stores one settings row with three text fields in its own SQLite database, seeded with default
 * values when the table is first created. loadStopSetting reads that row and saveStopSetting
 * overwrites it; both address it as sdid 1, which the seeding insert receives as the first
 * autoincrement row. Each call opens and closes its own connection.
 */
package com.bribelix

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

class SdManager(private val context: Context) {
    inner class DBHelper(context: Context?) :
        SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "create table if not exists " + DB_TABLE
                        + "(sdid integer primary key autoincrement,"
                        + "musicnum text not null,"
                        + "vibsetting text not null,"
                        + "timerspan text not null)"
            )
            // The seed row gives later updates a target; without it, saveStopSetting would match
            // no rows.
            db.execSQL("insert into $DB_TABLE(musicnum, vibsetting, timerspan) values ('1', '1', '20');")
        }

        override fun onUpgrade(
            db: SQLiteDatabase,
            oldVersion: Int,
            newVersion: Int
        ) {
            db.execSQL("drop table if exists $DB_TABLE")
            onCreate(db)
        }
    }

    fun loadStopSetting(): Array<String?>? {
        var cursor: Cursor? = null

        var retArray = arrayOfNulls<String>(0)

        //SQLite Open
        val db = DBHelper(this.context).readableDatabase

        try {
            cursor = db.rawQuery("select musicnum,vibsetting,timerspan from $DB_TABLE where sdid=? limit ?", arrayOf("1", "1"))

            // The array always has three slots, in the order musicnum, vibsetting, timerspan, and
            // they stay null if row 1 is missing.
            retArray = arrayOfNulls(3)

            if (cursor.moveToFirst()) {
                retArray[0] = cursor.getString(0)
                retArray[1] = cursor.getString(1)
                retArray[2] = cursor.getString(2)
            }
        } finally {
            if (cursor != null) {
                try {
                    cursor.close()
                } catch (e: SQLiteException) {
                    e.printStackTrace()
                }
            }
            db.close()
        }

        return retArray
    }

    fun saveStopSetting(musicnum: String?, vibsetting: String?, timerspan: String?) {
        val dbHelper = DBHelper(this.context)
        val db = dbHelper.writableDatabase

        // A null argument is bound as NULL, and the not null columns then make the update fail
        // with an exception.
        db.execSQL("update " + DB_TABLE + " set musicnum=?,vibsetting=?,timerspan=? where sdid=?",
            arrayOf(
                musicnum,
                vibsetting,
                timerspan,
                "1"
            )
        )

        db.close()
    }

    companion object {
        //DB遷移用
        var DB_VERSION = 1
        var DB_NAME = "soundsetting.db"
        var DB_TABLE = "soundtable"
    }
}
