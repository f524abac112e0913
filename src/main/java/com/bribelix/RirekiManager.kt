/*
 * Keeps a viewing history of item ids (tid), each with a formatted timestamp (dtime), in a SQLite
 * table capped at the ten most recent entries. saveRireki first asks juhukuCheck whether the id is
 * already stored, then either inserts a row and trims the oldest or only refreshes the timestamp.
 * loadRirekiList returns ids newest first, and rirekiDelete empties the table. Every public method
 * opens its own DBHelper and closes the database before returning, so no connection is held
 * between calls.
 */
package com.bribelix

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import java.text.SimpleDateFormat
import java.util.Calendar

class RirekiManager {
    inner class DBHelper(context: Context?) :
        SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "create table if not exists " + DB_TABLE
                        + "(_id integer primary key autoincrement,"
                        + "tid text not null,"
                        + "dtime text not null)"
            )
        }

        /**
         * The table is dropped and recreated, so raising DB_VERSION discards all stored history.
         */
        override fun onUpgrade(
            db: SQLiteDatabase,
            oldVersion: Int,
            newVersion: Int
        ) {
            db.execSQL("drop table if exists $DB_TABLE")
            onCreate(db)
        }
    }

    fun saveRireki(context: Context?, rirekiId: String?) {
        // juhukuCheck opens and closes its own connection, and it returns true when no row has
        // this tid yet.
        val juhukuJudge = juhukuCheck(context, rirekiId) //重複判定
        val dbHelper = DBHelper(context)
        val db = dbHelper.writableDatabase

        // 現在の日付取得
        val cal = Calendar.getInstance()
        // Zero-padded fields from year down to second make text order match time order, and the
        // order by dtime queries depend on this.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val nowDate = sdf.format(cal.time)

        //sql文作成
        val sql: String?
        val sqlValue: Array<String?>

        //重複なしなら新規追加
        if (juhukuJudge) {
            sql = "insert into " + DB_TABLE + "(tid,dtime) values(?,?)"
            // toString turns a null id into the text null, so the not null tid column always
            // receives a value.
            sqlValue = arrayOf(rirekiId.toString(), nowDate)

            db.execSQL(sql, sqlValue)

            var _id: String? = null
            var cr: Cursor? = null
            // Offset 10 with limit 1 selects the eleventh newest row. With eleven rows it returns
            // the oldest, which is deleted to leave ten; with ten or fewer it returns nothing and
            // no row is removed. Each save removes at most one row, which keeps the cap because
            // each save inserts at most one.
            try {
                // 新しい順で11件目のidを取得
                cr = db.rawQuery(
                    "select _id from " + DB_TABLE + " where 1 order by dtime desc limit ?,?",
                    arrayOf("10", "1")
                )

                if (cr.moveToFirst()) {
                    _id = cr.getString(0)
                }
                //10件を超えている場合は削除
                if (_id != null) {
                    db.execSQL("delete from " + DB_TABLE + " where _id=?", arrayOf(_id))
                }
            } finally {
                if (cr != null) {
                    try {
                        cr.close()
                    } catch (e: SQLiteException) {
                        e.printStackTrace()
                    }
                }
            }
        }
        //重複ある場合、情報だけ更新
        else {
            // An existing id only gets its dtime refreshed, which moves it to the top of the
            // newest-first list without adding a row.
            sql = "update " + DB_TABLE + " set dtime=? where tid=?"
            sqlValue = arrayOf(nowDate, rirekiId.toString())

            db.execSQL(sql, sqlValue)
        }
        db.close()
    }


    //重複があるかチェック
    private fun juhukuCheck(context: Context?, tid: String?): Boolean {
        var judge = false

        var cr: Cursor? = null
        val dbHelper = DBHelper(context)
        val db = dbHelper.writableDatabase
        try {
            //SQL文作成
            val sql = "select count(_id) from $DB_TABLE where tid=?"

            //Cursor取得
            cr = db.rawQuery(sql, arrayOf(tid.toString()))

            var tCount = 0

            // count(_id) always returns exactly one row, so the loop reads one value; a count of 1
            // gives tCount 1, and the method returns false.
            if (cr.moveToFirst()) {
                do {
                    val getStr = cr.getString(0)
                    tCount = getStr.toInt()
                } while (cr.moveToNext())
            }

            if (tCount > 0) {
                judge = false
            } else {
                judge = true
            }
        } finally {
            if (cr != null) {
                try {
                    cr.close()
                } catch (e: SQLiteException) {
                    e.printStackTrace()
                }
            }
            db.close()
        }

        return judge
    }

    fun loadRirekiList(context: Context?): Array<String?>? {
        var retArray = arrayOfNulls<String>(0)

        val dbHelper = DBHelper(context)
        //SQLite Open
        val db = dbHelper.readableDatabase

        var cr: Cursor? = null
        try {
            // Cursor取得
            cr = db.rawQuery("select tid from " + DB_TABLE + " where 1 order by dtime desc", arrayOf<String>())
            // The array is sized by the cursor's row count, so an empty table gives an empty array
            // rather than null.
            retArray = arrayOfNulls(cr.count)

            var i = 0

            if (cr.moveToFirst()) {
                do {
                    retArray[i] = cr.getString(0)
                    i++
                } while (cr.moveToNext())
            }
        } finally {
            if (cr != null) {
                try {
                    cr.close()
                } catch (e: SQLiteException) {
                    e.printStackTrace()
                }
            }
            db.close()
        }

        return retArray
    }

    /**
     * Every row is deleted but the table is kept, so later saves can insert directly.
     */
    fun rirekiDelete(context: Context?) {
        val dbHelper = DBHelper(context)
        val db = dbHelper.writableDatabase

        //テーブルから削除
        db.execSQL("delete from $DB_TABLE")
        db.close()
    }


    /**
     * These are mutable vars that are read each time a DBHelper is built, so changing them at
     * runtime points later helpers at another file or table.
     */
    companion object {
        //DB遷移用
        var DB_VERSION = 1
        var DB_NAME = "rireki.db"
        var DB_TABLE = "rirekitable"
    }
}
