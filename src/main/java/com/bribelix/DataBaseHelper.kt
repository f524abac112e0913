/*
 * Keeps a prebuilt SQLite database that ships as a zipped asset. createEmptyDataBase tries to open
 * the file read-only. If that fails, or if its stored version is lower than DB_VERSION, the file
 * is rebuilt by extracting the zip. CreateDBTask shows a progress dialog, unzips on one background
 * thread, and then posts the result back to the main thread, where it dismisses the dialog and
 * shows a toast on failure. DB_PATH is shared by all instances and is set when a helper is
 * constructed. onCreate and onUpgrade are empty, so this helper never builds a schema itself.
 */
package com.bribelix

import android.content.Context
import android.content.res.AssetManager
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlin.properties.Delegates

/**
 * Compared with the user_version stored inside the extracted file. If the zipped database carries
 * a lower version, every call to createEmptyDataBase extracts it again.
 */
private const val DB_VERSION = 4        //DB version  dbzip作成時にupgrade!　←これ忘れやすい
private const val DEFAULT_BUFFER_SIZE = 1024
private const val ZIP_NAME = "stretch.zip"
private const val DB_NAME = "stretch.db"

//DB内のAsset  Zip化したDBファイルを用い， 最初の起動時に解凍してDB create
class DataBaseHelper(private val mContext: Context) :
    SQLiteOpenHelper(mContext,DB_NAME, null, DB_VERSION){

    @Throws(IOException::class)
    fun createEmptyDataBase() {
        var db: SQLiteDatabase? = null
        try {
            db = SQLiteDatabase.openDatabase(DB_PATH+DB_NAME, null, SQLiteDatabase.OPEN_READONLY)
        } catch (e: SQLiteException) {
            // A missing or unreadable file lands here. Extraction runs asynchronously, so this
            // method returns before the file exists.
            CreateDBTask(mContext).execute(DB_PATH,ZIP_NAME)
        }
        if (db != null) {
            // For example, a stored version of 3 against 4 triggers deletion and extraction.
            if(db.version < DB_VERSION)  dbUpgrade() //zipdbのupgrade

            db.close()
        }
    }

    //Zip化されたdbをcreateする
    private fun dbUpgrade(){
        val delFile = File("$DB_PATH$DB_NAME")
        delFile.delete()

        CreateDBTask(mContext).execute(DB_PATH,ZIP_NAME)
    }

    class CreateDBTask(private var mContext: Context?){
        private val progressDialog :ProgressDialog = ProgressDialog.newInstance("Loading..")
        private lateinit var strParams:String

        fun execute(vararg params: String){
            // Only the second argument, the asset name, is used. The destination always comes from
            // DB_PATH.
            strParams=params[1]
            // mContext must be a FragmentActivity, or this cast throws before any work starts.
            progressDialog.show((mContext as FragmentActivity).supportFragmentManager, "TAG")
            val executor = Executors.newSingleThreadExecutor()
            executor.submit (AsyncRunnable())
            // shutdown lets the submitted task finish, and then the thread ends.
            executor.shutdown()
        }
        fun doInBackground(): Boolean{
            return try {
                val stream = mContext!!.assets.open(strParams,
                    AssetManager.ACCESS_STREAMING)
                val databasePath=File("$DB_PATH$DB_NAME")
                databasePath.parentFile?.mkdirs()

                val zipInputStream = ZipInputStream(stream)
                var zipEntry: ZipEntry? = zipInputStream.nextEntry
                while (zipEntry != null) {
                    val fileName = zipEntry.name
                    // Each entry is written to DB_PATH plus its entry name, so the names inside
                    // the zip decide which files are created.
                    val fileOutputStream = FileOutputStream(DB_PATH+fileName)
                    var len: Int
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    len = zipInputStream.read(buffer, 0, DEFAULT_BUFFER_SIZE)
                    // read returns -1 at the end of the current entry, and the data is copied in
                    // chunks of 1024 bytes.
                    while (len > -1) {
                        fileOutputStream.write(buffer, 0, len)
                        len = zipInputStream.read(buffer, 0, DEFAULT_BUFFER_SIZE)
                    }
                    fileOutputStream.close()
                    zipInputStream.closeEntry()
                    zipEntry = zipInputStream.nextEntry
                }
                zipInputStream.close()
                true
            } catch (e: Exception) {
                // Any failure during opening or extraction is logged and reported as false, which
                // leads to the toast.
                Log.e("Zip", e.toString())
                false
            }
        }

        /**
         * Runs on the main thread through the handler in AsyncRunnable, so touching the dialog and
         * showing a toast are allowed here.
         */
        fun onPostExecute(results:Boolean){
            try {
                progressDialog.dismiss()
                if (!results) {
                    Toast.makeText(mContext, "データ構成に失敗しました.", Toast.LENGTH_LONG).show()
                }
            }
            finally {
                progressDialog.dismiss()
            }

        }
    //Async code
        inner class AsyncRunnable : Runnable {
            /**
             * The notNull delegate throws if read before it is set; run sets it before posting the
             * read.
             */
            private var result by Delegates.notNull<Boolean>()
            private var handler = Handler(Looper.getMainLooper())

            override fun run() {
                result = doInBackground()
                handler.post {
                    this@CreateDBTask.onPostExecute(result)
                }
            }
        }
//outer class の終わり
    }


    @Synchronized
    override fun close() {
        if (mDataBase != null)
            mDataBase!!.close()
        super.close()
    }

    override fun onCreate(db: SQLiteDatabase) {}

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    private var mDataBase: SQLiteDatabase? = null

    companion object {
        private var DB_PATH=""
    }
    init{
        // Each new helper overwrites the shared DB_PATH with the app data directory plus
        // "/databases/".
        DB_PATH = mContext.applicationInfo.dataDir + "/databases/"
    }
}
