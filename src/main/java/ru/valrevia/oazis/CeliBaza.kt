package ru.valrevia.oazis

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.time.LocalDate

/** Цели — своя база, как у привычек. */
class CeliBaza(c: Context, imya: String = "celi.db") :
    SQLiteOpenHelper(c.applicationContext, imya, null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE celi (id INTEGER PRIMARY KEY AUTOINCREMENT, nazvanie TEXT NOT NULL, " +
                "cel REAL NOT NULL, shag REAL NOT NULL, edinica TEXT NOT NULL, povtor TEXT NOT NULL, " +
                "dni TEXT NOT NULL, sozdano TEXT NOT NULL, nakopleno REAL NOT NULL DEFAULT 0)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun vse(): List<Cel> = readableDatabase.rawQuery(
        "SELECT id, nazvanie, cel, shag, edinica, povtor, dni, sozdano, nakopleno FROM celi ORDER BY id", null
    ).use { k ->
        buildList {
            while (k.moveToNext()) add(
                Cel(k.getLong(0), k.getString(1), k.getDouble(2), k.getDouble(3), k.getString(4),
                    k.getString(5), k.getString(6), LocalDate.parse(k.getString(7)), k.getDouble(8))
            )
        }
    }

    fun dobavit(nazvanie: String, cel: Double, shag: Double, edinica: String, povtor: String, dni: String): Long =
        writableDatabase.insert("celi", null, ContentValues().apply {
            put("nazvanie", nazvanie.trim())
            put("cel", cel)
            put("shag", shag)
            put("edinica", edinica.trim())
            put("povtor", povtor)
            put("dni", dni)
            put("sozdano", LocalDate.now().toString())
        })

    /** Ещё один шаг: nakopleno += shag. */
    fun shag(id: Long) = writableDatabase.execSQL(
        "UPDATE celi SET nakopleno = nakopleno + shag WHERE id = ?", arrayOf<Any>(id)
    )

    fun udalit(id: Long): Int = writableDatabase.delete("celi", "id = ?", arrayOf(id.toString()))
}
