/*
 * Reads stretch records from an existing SQLite file, picking the table by device locale. Each
 * query method builds a new helper, opens a readable database and runs one parameterised raw
 * query. It copies the cursor columns into String arrays, then closes the cursor and the database
 * in nested finally blocks. The helper's onCreate makes no tables, so the data must already be in
 * the file. chkTable confirms that the locale's table exists and deletes the file when it does
 * not.
 */
package com.bribelix

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.util.Locale

class DataManager(private val mContext: Context) {
    /**
     * Holds the Locale.toString() form, such as "ja_JP"; only that exact string picks the Japanese
     * table, so plain "ja" or other variants read the English one.
     */
    private val myLocale: String

    companion object {
        private var DB_PATH = ""
        /**
         * Shared by every instance and by DBHelper; each new DataManager overwrites it from the
         * current default locale.
         */
        var DB_TABLE: String? = null
        var DB_NAME = "stretch.db"
        /**
         * Opening a file stored with an older version makes SQLiteOpenHelper call onUpgrade on it.
         */
        var DB_VERSION = 4
    }

    init {
        myLocale = Locale.getDefault().toString()
        DB_TABLE = if (myLocale != "ja_JP") "stretchtable_en" else "stretchtable"
        // SQLiteOpenHelper keeps its files under the app data dir's databases folder, so DB_PATH +
        // DB_NAME names the same file the helper opens, which chkTable relies on when deleting it.
        DB_PATH = mContext.applicationInfo.dataDir + "/databases/"
    }

    inner class DBHelper(context: Context?) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
        /**
         * Drops the table, and onCreate puts nothing back, so after a version bump the table is
         * missing and chkTable returns false and deletes the file.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.execSQL("drop table if exists $DB_TABLE")
            onCreate(db)
        }

        /**
         * Creates nothing, so on a brand-new file every query on DB_TABLE fails until the
         * populated table is present.
         */
        override fun onCreate(db: SQLiteDatabase) {
        }
    }

    fun loadSymptom(menuid: String?): Array<Array<String?>> {
        //SQLite & cursor
        val rs: Array<Array<String?>>
        val dbHelper = DBHelper(mContext)
        val db = dbHelper.readableDatabase
        var cursor: Cursor? = null
        var symptomQry: String? = null
        // Maps a menu number to the flag column it filters on, in a non-sequential order: "17"
        // gives s38=?, "24" gives s36=?. "all" gives a bare placeholder.
        when (menuid) {
            "all" -> symptomQry = "?"
            "1" -> symptomQry = "s6=?"
            "2" -> symptomQry = "s7=?"
            "3" -> symptomQry = "s8=?"
            "4" -> symptomQry = "s9=?"
            "5" -> symptomQry = "s10=?"
            "6" -> symptomQry = "s11=?"
            "7" -> symptomQry = "s12=?"
            "8" -> symptomQry = "s13=?"
            "9" -> symptomQry = "s14=?"
            "10" -> symptomQry = "s15=?"
            "11" -> symptomQry = "s16=?"
            "12" -> symptomQry = "s17=?"
            "13" -> symptomQry = "s18=?"
            "14" -> symptomQry = "s19=?"
            "15" -> symptomQry = "s20=?"
            "16" -> symptomQry = "s21=?"
            "17" -> symptomQry = "s38=?"
            "18" -> symptomQry = "s39=?"
            "19" -> symptomQry = "s37=?"
            "20" -> symptomQry = "s40=?"
            "21" -> symptomQry = "s41=?"
            "22" -> symptomQry = "s42=?"
            "23" -> symptomQry = "s43=?"
            "24" -> symptomQry = "s36=?"
            "25" -> symptomQry = "s44=?"
            "26" -> symptomQry = "s22=?"
            "27" -> symptomQry = "s23=?"
            "28" -> symptomQry = "s24=?"
            "29" -> symptomQry = "s25=?"
            "30" -> symptomQry = "s26=?"
            "31" -> symptomQry = "s27=?"
            "32" -> symptomQry = "s28=?"
            "33" -> symptomQry = "s29=?"
            "34" -> symptomQry = "s30=?"
            "35" -> symptomQry = "s31=?"
            "36" -> symptomQry = "s32=?"
            "37" -> symptomQry = "s33=?"
            "38" -> symptomQry = "s34=?"
            "39" -> symptomQry = "s35=?"
        }
        try {
            // The single argument "1" fills the placeholder, so "17" keeps rows whose s38 is '1',
            // while "all" becomes "where '1'", which is true for every row; casting s45 sorts
            // numerically, putting 10 after 9.
            val sql = "select s1,s2,s5 from $DB_TABLE where $symptomQry order by cast(s45 as integer)"
            cursor = db.rawQuery(sql, arrayOf("1"))
            // One row slot per result row, each then given three cells for s1, s2 and s5; no
            // matches gives an empty outer array.
            rs = Array(cursor.count) { arrayOfNulls(0) }
            for (i in 0 until cursor.count) {
                rs[i] = arrayOfNulls(3)
            }
            if (cursor.moveToFirst()) {
                var count = 0
                do {
                    rs[count][0] = cursor.getString(0)
                    rs[count][1] = cursor.getString(1)
                    rs[count][2] = cursor.getString(2)
                    count++
                } while (cursor.moveToNext())
            }
        } finally {
            // The inner finally closes the database even when closing the cursor throws, and the
            // same cleanup shape repeats in each query method.
            try {
                cursor?.close()
            } catch (e: SQLiteException) {
                e.printStackTrace()
            } finally {
                db.close()
            }
        }
        return rs
    }

    /**
     * Returns one row keyed by s1 as 45 strings: index 0 is tid and index n holds column sn, so
     * rs[5] is s5.
     */
    fun loadStretchDetail(stretchid: String?): Array<String?> {
        val rs: Array<String?>
        val dbHelper = DBHelper(mContext)
        val db = dbHelper.readableDatabase
        var cursor: Cursor? = null
        try {
            val stretchDetailQry = "select tid,s1,s2,s3,s4,s5,s6,s7,s8,s9,s10,s11,s12,s13,s14,s15,s16,s17,s18,s19,s20,s21,s22,s23,s24,s25,s26,s27,s28,s29,s30,s31,s32,s33,s34,s35,s36,s37,s38,s39,s40,s41,s42,s43,s44 from $DB_TABLE where s1=? limit ?"
            cursor = db.rawQuery(stretchDetailQry, arrayOf(stretchid, "1"))
            rs = arrayOfNulls(45)
            // With no matching row every element stays null, which callers must expect.
            if (cursor.moveToFirst()) {
                rs[0] = cursor.getString(0)
                rs[1] = cursor.getString(1)
                rs[2] = cursor.getString(2)
                rs[3] = cursor.getString(3)
                rs[4] = cursor.getString(4)
                rs[5] = cursor.getString(5)
                rs[6] = cursor.getString(6)
                rs[7] = cursor.getString(7)
                rs[8] = cursor.getString(8)
                rs[9] = cursor.getString(9)
                rs[10] = cursor.getString(10)
                rs[11] = cursor.getString(11)
                rs[12] = cursor.getString(12)
                rs[13] = cursor.getString(13)
                rs[14] = cursor.getString(14)
                rs[15] = cursor.getString(15)
                rs[16] = cursor.getString(16)
                rs[17] = cursor.getString(17)
                rs[18] = cursor.getString(18)
                rs[19] = cursor.getString(19)
                rs[20] = cursor.getString(20)
                rs[21] = cursor.getString(21)
                rs[22] = cursor.getString(22)
                rs[23] = cursor.getString(23)
                rs[24] = cursor.getString(24)
                rs[25] = cursor.getString(25)
                rs[26] = cursor.getString(26)
                rs[27] = cursor.getString(27)
                rs[28] = cursor.getString(28)
                rs[29] = cursor.getString(29)
                rs[30] = cursor.getString(30)
                rs[31] = cursor.getString(31)
                rs[32] = cursor.getString(32)
                rs[33] = cursor.getString(33)
                rs[34] = cursor.getString(34)
                rs[35] = cursor.getString(35)
                rs[36] = cursor.getString(36)
                rs[37] = cursor.getString(37)
                rs[38] = cursor.getString(38)
                rs[39] = cursor.getString(39)
                rs[40] = cursor.getString(40)
                rs[41] = cursor.getString(41)
                rs[42] = cursor.getString(42)
                rs[43] = cursor.getString(43)
                rs[44] = cursor.getString(44)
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
        return rs
    }

    /**
     * Looks up s1 by the s2 name; limit 1 makes the loop run at most once.
     */
    fun getStretchId(stretchName: String): String? {
        var stretchId: String?
        val dbHelper = DBHelper(mContext)
        val db = dbHelper.readableDatabase
        var cursor: Cursor? = null
        try {
            cursor = db.rawQuery("select s1 from $DB_TABLE where s2=? limit ?", arrayOf(stretchName, "1"))
            // Stays an empty string, not null, when no row has that name.
            stretchId = ""
            if (cursor.moveToFirst()) {
                do {
                    stretchId = cursor.getString(0)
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
        return stretchId
    }

    /**
     * Same row shape as loadSymptom but selected by s1, so it returns an outer array of length 0
     * or 1.
     */
    fun loadFaList(stretchid: String?): Array<Array<String?>> {
        //SQLite & cursor
        val rs: Array<Array<String?>>
        val dbHelper = DBHelper(mContext)
        val db = dbHelper.readableDatabase
        var cursor: Cursor? = null
        try {
            val sql = "select s1,s2,s5 from $DB_TABLE where s1=? limit ?"
            cursor = db.rawQuery(sql, arrayOf(stretchid, "1"))
            rs = Array(cursor.count) { arrayOfNulls(0) }
            for (i in 0 until cursor.count) {
                rs[i] = arrayOfNulls(3)
            }
            if (cursor.moveToFirst()) {
                var count = 0
                do {
                    rs[count][0] = cursor.getString(0)
                    rs[count][1] = cursor.getString(1)
                    rs[count][2] = cursor.getString(2)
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
        return rs
    }

    /**
     * Returns true only when exactly one table named DB_TABLE exists; otherwise it also deletes
     * the database file.
     */
    fun chkTable(): Boolean {
        var tableExist = 0
        val dbHelper = DBHelper(mContext)
        val db = dbHelper.readableDatabase
        var cursor: Cursor? = null
        try {
            // count(*) always yields one row, so the loop reads it once, and the name is bound
            // rather than interpolated.
            cursor = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?",
                    arrayOf(DB_TABLE))
            if (cursor.moveToFirst()) {
                do {
                    tableExist = Integer.parseInt(cursor.getString(0))
                } while (cursor.moveToNext())
            }
            if (tableExist != 1) {
                // the table is missing, so the database file is discarded
                val dbFile = File(DB_PATH + DB_NAME)
                // Removes the whole file, not just the table, so a missing table on one locale
                // discards data stored for the other.
                dbFile.delete()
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
        return tableExist == 1
    }
}
