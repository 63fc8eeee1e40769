/*
 * Stores habits and their day marks in SQLite. The privychki table holds each habit's settings and
 * an archive flag. The otmetki table holds one row per habit and day, with the date kept as ISO
 * text. Inserts and updates both go through polya, which normalizes the shared fields. Reads
 * rebuild Privychka objects and skip archived rows. The companion's nayti picks a habit by how
 * many word stems its name shares with a query.
 */
package ru.valrevia.oazis

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.time.LocalDate

class PrivychkiBaza(c: Context, imya: String = "privychki.db") :
    SQLiteOpenHelper(c.applicationContext, imya, null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE privychki (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "nazvanie TEXT NOT NULL, raz_v_nedelyu INTEGER NOT NULL, " +
                "cvet INTEGER NOT NULL, sozdano TEXT NOT NULL, " +
                "zachem TEXT, minimum TEXT, napominaniya TEXT, " +
                "okno TEXT, dney_cel INTEGER, arkhiv INTEGER NOT NULL DEFAULT 0)"
        )
        // The composite key allows at most one mark per habit per day, and otmetit relies on it to
        // ignore repeats.
        db.execSQL(
            "CREATE TABLE otmetki (privychka_id INTEGER NOT NULL, " +
                "den TEXT NOT NULL, PRIMARY KEY (privychka_id, den))"
        )
    }

    fun vse(): List<Privychka> {
        readableDatabase.rawQuery(
            "SELECT id, nazvanie, raz_v_nedelyu, cvet, sozdano, zachem, minimum, napominaniya, okno, dney_cel " +
                "FROM privychki WHERE arkhiv = 0 ORDER BY id", null
        ).use { cursor ->
            return buildList {
                // Reminder entries are comma-split and trimmed; only those with two digits, a
                // colon and two digits, or accepted by Povtor.interval, are kept. A blank okno
                // becomes null, and so does a non-positive dney_cel.
                while (cursor.moveToNext()) add(
                    Privychka(
                        cursor.getLong(0),
                        cursor.getString(1),
                        cursor.getInt(2),
                        cursor.getLong(3),
                        LocalDate.parse(cursor.getString(4)),
                        cursor.getString(5) ?: "",
                        cursor.getString(6) ?: "",
                        (cursor.getString(7) ?: "").split(",")
                            .map { it.trim() }.filter { it.matches(Regex("\\d{2}:\\d{2}")) || Povtor.interval(it) != null },
                        cursor.getString(8)?.takeIf { it.isNotBlank() },
                        if (cursor.isNull(9)) null else cursor.getInt(9).takeIf { it > 0 },
                    )
                )
            }
        }
    }

    private fun polya(
        nazvanie: String, raz: Int, napominaniya: List<String>,
        zachem: String, minimum: String, okno: String?, dneyCel: Int?,
    ) = ContentValues().apply {
        put("nazvanie", nazvanie.trim())
        // The weekly count is clamped, e.g. 0 becomes 1 and 9 becomes 7.
        put("raz_v_nedelyu", raz.coerceIn(1, 7))
        // Duplicates are dropped and the rest sorted as strings, so 09:00, 08:00, 09:00 is stored
        // as 08:00,09:00.
        put("napominaniya", napominaniya.distinct().sorted().joinToString(","))
        put("zachem", zachem.trim())
        put("minimum", minimum.trim())
        put("okno", okno)
        put("dney_cel", dneyCel?.takeIf { it > 0 })
    }

    fun dobavit(
        nazvanie: String,
        raz: Int,
        napominaniya: List<String>,
        zachem: String = "",
        minimum: String = "",
        okno: String? = null,
        dneyCel: Int? = null,
        cvet: Long = 0xFF43A047L,
        sozdano: LocalDate = LocalDate.now(),
    ): Long = writableDatabase.insert("privychki", null,
        polya(nazvanie, raz, napominaniya, zachem, minimum, okno, dneyCel).apply {
            // Colour and creation date are set only on insert, so izmenit leaves them unchanged.
            put("cvet", cvet)
            put("sozdano", sozdano.toString())
        }
    )

    /**
     * Returns the number of rows changed, which is 0 when no habit has this id.
     */
    fun izmenit(
        id: Long, nazvanie: String, raz: Int, napominaniya: List<String>,
        zachem: String, minimum: String, okno: String?, dneyCel: Int?,
    ): Int = writableDatabase.update(
        "privychki", polya(nazvanie, raz, napominaniya, zachem, minimum, okno, dneyCel),
        "id = ?", arrayOf(id.toString())
    )

    /**
     * Archiving only sets the flag: the marks stay in otmetki, but vse no longer returns the
     * habit.
     */
    fun vArkhiv(id: Long): Int = writableDatabase.update(
        "privychki", ContentValues().apply { put("arkhiv", 1) }, "id = ?", arrayOf(id.toString())
    )

    fun otmetki(id: Long): Set<LocalDate> = readableDatabase.rawQuery(
        "SELECT den FROM otmetki WHERE privychka_id = ?", arrayOf(id.toString())
    ).use { cursor ->
        buildSet { while (cursor.moveToNext()) add(LocalDate.parse(cursor.getString(0))) }
    }

    fun otmetit(id: Long, den: LocalDate = LocalDate.now()) {
        // CONFLICT_IGNORE turns a second mark for the same day into a no-op instead of an error.
        writableDatabase.insertWithOnConflict(
            "otmetki", null,
            ContentValues().apply { put("privychka_id", id); put("den", den.toString()) },
            SQLiteDatabase.CONFLICT_IGNORE
        )
    }

    /** true — отметка поставлена, false — снята. */
    fun pereklyuchit(id: Long, den: LocalDate = LocalDate.now()): Boolean {
        // Checks whether a mark exists for that day, then deletes it or adds it, so two calls in a
        // row restore the original state.
        val stoyala = readableDatabase.rawQuery(
            "SELECT 1 FROM otmetki WHERE privychka_id = ? AND den = ?",
            arrayOf(id.toString(), den.toString())
        ).use { it.moveToFirst() }
        if (stoyala) writableDatabase.delete(
            "otmetki", "privychka_id = ? AND den = ?", arrayOf(id.toString(), den.toString())
        ) else otmetit(id, den)
        return !stoyala
    }

    fun nayti(chto: String): Privychka? = PrivychkiBaza.nayti(vse(), chto)

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        /**
         * Reduces text to rough stems. It lowercases the text, turns ё into е, splits on anything
         * that is not a letter or digit, drops words shorter than three characters and cuts the
         * rest to five. For example, Утренняя зарядка gives утрен and заряд.
         */
        private fun osnovy(s: String): Set<String> = s.lowercase()
            .replace('ё', 'е')
            .split(Regex("[^\\p{L}\\d]+"))
            .filter { it.length >= 3 }
            .map { it.take(5) }
            .toSet()

        /**
         * Scores each habit by how many stems its name shares with the query and returns the top
         * score. Habits with no shared stem are left out, and null comes back when none match. For
         * example, делать зарядку matches Утренняя зарядка with score 1.
         */
        fun nayti(spisok: List<Privychka>, chto: String): Privychka? {
            val zapros = osnovy(chto)
            return spisok
                .map { it to (osnovy(it.nazvanie) intersect zapros).size }
                .filter { it.second > 0 }
                // при равном числе совпадений берётся первая по списку
                .maxByOrNull { it.second }
                ?.first
        }
    }
}
