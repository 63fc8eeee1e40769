/*
 * Compose screens for habits: a short strip for another screen, a full list screen, and a dialog
 * that creates, edits or archives a habit. Both list views read every habit with its marks from a
 * PrivychkiBaza, which each composable remembers for itself. The read result sits in a remembered
 * list keyed on an `obnovit` counter. Whenever data changes, the code writes through the base,
 * calls PrivychkiNapominaniya.postavitVse(ctx) to rebuild reminders, and then increments `obnovit`
 * so the list is read again. The dialog only writes to the base and calls `gotovo`; closing it,
 * rescheduling and refreshing are left to the caller.
 */
package ru.valrevia.oazis

import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

/**
 * Green used for the strength bar and for the filled day dots in the two-week row.
 */
private val CVET = Color(0xFF43A047)

/** Короткая полоса привычек со ссылкой на полный список. */
@Composable
fun PolosaPrivychek(version: Int, otkryt: () -> Unit) {
    val ctx = LocalContext.current
    // Remembered so recomposition does not create a new base object; all reads and the tap-to-mark
    // write go through this one.
    val baza = remember { PrivychkiBaza(ctx) }
    val obnovit = remember { mutableIntStateOf(0) }
    // The list is re-read from the base only when the caller passes a new `version` or a local tap
    // bumps `obnovit`. Each entry pairs the habit with its marks, which SilaPrivychki.procent uses
    // to compute the strength.
    val spisok = remember(version, obnovit.intValue) {
        baza.vse().map { it to baza.otmetki(it.id) }
    }
    // The date is taken during composition, and the click lambdas below capture it, so a tap marks
    // the date of the last recomposition.
    val segodnya = LocalDate.now()

    Text("🌱 Привычки", fontSize = 18.sp, fontWeight = FontWeight.Bold)
    // The migration hint needs three things: migration is finished, the saved "privychki_iz_del_n"
    // count in the "oazis" preferences is positive, and there is at least one habit. A missing key
    // reads as 0 and hides the hint.
    if (PrivychkiPereezd.gotovo(ctx)) {
        // Подсказка после переезда привычек из «Дел».
        val izDel = ctx.getSharedPreferences("oazis", Context.MODE_PRIVATE)
            .getInt("privychki_iz_del_n", 0)
        if (izDel > 0 && spisok.isNotEmpty()) {
            Text(
                "Привычки переехали сюда из «Дел» вместе с историей — отмечайте здесь или голосом в «Делах».",
                color = OazisCveta.Seryy, fontSize = 12.sp,
            )
        }
    }
    if (spisok.isEmpty()) {
        // Пусто — короткая подсказка, зачем это вообще.
        Text(
            "Не «серия», которая сгорает от одного пропуска, а сила привычки: растёт от каждого раза.",
            color = OazisCveta.Seryy, fontSize = 13.sp,
        )
    } else {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            spisok.forEach { (p, ist) ->
                Column(
                    Modifier.clickable {
                        // Order matters: store the mark, rebuild reminders from the new data, then
                        // bump `obnovit` so the strength shown under the name is recomputed.
                        baza.otmetit(p.id, segodnya)
                        PrivychkiNapominaniya.postavitVse(ctx)
                        obnovit.intValue++
                    }.padding(vertical = 2.dp),
                ) {
                    Text(p.nazvanie, fontSize = 12.sp)
                    // The subtitle is joined with " · " from the strength word, the frequency, the
                    // optional progress and the reminders. A null progress or an empty reminder
                    // list drops its segment, so a habit with neither shows only the strength and
                    // frequency.
                    Text(
                        "${SilaPrivychki.slovami(SilaPrivychki.procent(p, ist))} · " +
                            "${p.chastota()}" +
                            (p.progress()?.let { " · $it" } ?: "") +
                            (p.napominaniya.takeIf { it.isNotEmpty() }?.let {
                                " · ⏰ " + it.joinToString(", ") { n ->
                                    if (Povtor.interval(n) != null)
                                        // Entries that Povtor.interval recognises as a repeat are
                                        // shown through Povtor.opisanie with the "каждый день "
                                        // prefix removed, so only the time part stays. Plain times
                                        // are shown exactly as stored.
                                        Povtor.opisanie(n, Povtor.VSE_DNI)
                                            .removePrefix("каждый день ") else n
                                }
                            } ?: ""),
                        color = OazisCveta.Seryy, fontSize = 11.sp,
                    )
                }
            }
        }
    }
    TextButton(onClick = otkryt) {
        // The label depends on whether the list is empty, but both variants call `otkryt`.
        Text(if (spisok.isEmpty()) "＋ Завести привычку" else "Все привычки →")
    }
}

/** Полный список привычек: сила, отметки за две недели, добавление и правка. */
@Composable
fun EkranPrivychek(nazad: () -> Unit) {
    val ctx = LocalContext.current
    val baza = remember { PrivychkiBaza(ctx) }
    val obnovit = remember { mutableIntStateOf(0) }
    // Keyed only on `obnovit`, which each dialog's `gotovo` increments after it writes.
    val spisok = remember(obnovit.intValue) {
        baza.vse().map { it to baza.otmetki(it.id) }
    }
    // `novaya` opens the dialog for a new habit, and a non-null `pravka` opens it for that habit.
    // The two are set by different taps.
    var novaya by remember { mutableStateOf(false) }
    val pravka = remember { mutableStateOf<Privychka?>(null) }
    val segodnya = LocalDate.now()
    Column(
        Modifier
            .fillMaxSize()
            .padding(20.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        TextButton(onClick = nazad) { Text("← Назад") }
        Text("🌱 Привычки", color = OazisCveta.ZelenyyTemnyy, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(
            "Не «серия», которая сгорает от одного пропуска, а сила привычки: растёт от каждого " +
                "раза, от пропуска лишь чуть снижается.",
            color = OazisCveta.Seryy, fontSize = 13.sp,
        )
        for ((p, ist) in spisok) {
            // The percentage drives both the text and the bar (`pr / 100f`), so the bar reads
            // right for values from 0 to 100.
            val pr = SilaPrivychki.procent(p, ist)
            Column(
                Modifier.fillMaxWidth()
                    .clickable { pravka.value = p }
                    .padding(vertical = 6.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The pencil only marks that tapping the whole column opens the edit dialog.
                    Text(p.nazvanie + "  ✏️", modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    Text("$pr % · ${SilaPrivychki.slovami(pr)}", color = OazisCveta.Seryy, fontSize = 12.sp)
                }
                Text(
                    "${p.chastota()}" +
                        (p.progress()?.let { " · $it" } ?: "") +
                        (p.napominaniya.takeIf { it.isNotEmpty() }?.let {
                            " · ⏰ " + it.joinToString(", ") { n ->
                                if (Povtor.interval(n) != null)
                                    Povtor.opisanie(n, Povtor.VSE_DNI)
                                        .removePrefix("каждый день ") else n
                            }
                        } ?: ""),
                    color = OazisCveta.Seryy, fontSize = 12.sp,
                )
                // The reason line is shown only when `zachem` has some non-blank text.
                if (p.zachem.isNotBlank()) {
                    Text("Зачем: ${p.zachem}", color = OazisCveta.ZelenyyTemnyy, fontSize = 12.sp)
                }
                // Полоса силы привычки.
                LinearProgressIndicator(
                    progress = { pr / 100f }, modifier = Modifier.fillMaxWidth()
                        .padding(vertical = 3.dp).height(6.dp).clip(RoundedCornerShape(3.dp)),
                    color = CVET, trackColor = OazisCveta.Myatnyy,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Draws fourteen dots with the oldest on the left: i = 13 is today minus 13
                    // days and i = 0 is today. A dot is filled when that date is among the habit's
                    // marks.
                    for (i in 13 downTo 0) {
                        val d = segodnya.minusDays(i.toLong())
                        Box(
                            Modifier.size(14.dp).clip(CircleShape).background(
                                if (d in ist) CVET else Color(0xFFE6ECE8),
                            ),
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Button(onClick = { novaya = true }) { Text("＋ Новая привычка") }
        Text(
            "Напоминания приходят уведомлением с кнопкой «✓ Сделано»; вечером, если день пропущен, — " +
                "бережная подсказка, без стыда.",
            modifier = Modifier.padding(top = 6.dp), color = OazisCveta.Seryy, fontSize = 12.sp,
        )
    }
    // The create dialog gets a null source habit. On finishing it closes, rebuilds reminders and
    // refreshes the list; on dismissing it only closes.
    if (novaya) NovayaPrivychkaDialog(ishodnaya = null, zakryt = {
        novaya = false
    }, gotovo = {
        novaya = false
        PrivychkiNapominaniya.postavitVse(ctx)
        obnovit.intValue++
    })
    // The edit dialog stays open while `pravka` holds a habit. Save, delete and cancel all clear
    // it, so the dialog leaves composition.
    pravka.value?.let { p ->
        NovayaPrivychkaDialog(ishodnaya = p, zakryt = { pravka.value = null }, gotovo = {
            pravka.value = null
            PrivychkiNapominaniya.postavitVse(ctx)
            obnovit.intValue++
        })
    }
}

/**
 * Edit form for one habit. Every field is seeded once from `ishodnaya`, or from defaults for a new
 * habit: 7 days a week, a 30-day term, any time of day, and no reminders, reason or minimum.
 * Confirm calls dobavit or izmenit, then `gotovo`. Delete is offered only for an existing habit.
 * Cancel and dismiss write nothing.
 */
@Composable
fun NovayaPrivychkaDialog(
    ishodnaya: Privychka?,
    zakryt: () -> Unit,
    gotovo: () -> Unit,
) {
    val ctx = LocalContext.current
    val baza = remember { PrivychkiBaza(ctx) }
    var nazvanie by remember { mutableStateOf(ishodnaya?.nazvanie ?: "") }
    // Only the number of days is kept: a chip sets raz to its mask length, so chips of equal
    // length show the same mark.
    var raz by remember { mutableIntStateOf(ishodnaya?.razVNedelyu ?: 7) }
    var napominaniya by remember { mutableStateOf(ishodnaya?.napominaniya ?: emptyList<String>()) }
    // A null window means "any time". Otherwise it holds one of the "HH:MM-HH:MM" strings offered
    // below.
    var okno by remember { mutableStateOf(ishodnaya?.okno) }
    // The term is in days, and 0 stands for the "без срока" chip.
    var srok by remember { mutableIntStateOf(ishodnaya?.dneyCel ?: 30) }
    var zachem by remember { mutableStateOf(ishodnaya?.zachem ?: "") }
    var minimum by remember { mutableStateOf(ishodnaya?.minimum ?: "") }
    AlertDialog(
        onDismissRequest = zakryt,
        title = { Text(if (ishodnaya == null) "Новая привычка" else "Привычка") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                OutlinedTextField(
                    nazvanie, { nazvanie = it }, modifier = Modifier.fillMaxWidth(),
                    label = { Text("Название") },
                )
                // Подсказки названий для новой привычки
                if (ishodnaya == null) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Tapping a suggestion replaces the whole title with that text.
                        // Suggestions appear only while creating a habit.
                        for (podskazka in listOf("Пить воду", "Хочу начать бегать", "Не кричать", "Спать до 22:30", "Вечерняя чистка зубов")) {
                            TextButton(onClick = {
                                nazvanie = podskazka
                            }) {
                                Text(podskazka, fontSize = 12.sp)
                            }
                        }
                    }
                }
                Text("Как часто", fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 4.dp),
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The chips differ only by mask length: "1234567" gives 7, "135" and "246"
                    // both give 3, and "12345" gives 5.
                    listOf("1234567", "135", "246", "12345").forEach { maska ->
                        TextButton(onClick = { raz = maska.length }) {
                            Text(
                                (if (raz == maska.length) "● " else "○ ") + Privychka(0, "", maska.length, 0, LocalDate.now()).chastota(),
                                fontSize = 13.sp,
                            )
                        }
                    }
                }
                Text("Срок", fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 4.dp),
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each chip stores its day count in `srok`. A term that is not one of these
                    // five values leaves every chip unmarked.
                    listOf(
                        0 to "без срока", 7 to "7 дней",
                        30 to "30 дней", 90 to "90 дней", 365 to "такой год",
                    ).forEach { (dn, podpis) ->
                        TextButton(onClick = { srok = dn }) {
                            Text(
                                (if (srok == dn) "● " else "○ ") + podpis, fontSize = 13.sp,
                            )
                        }
                    }
                }
                Text("Удобное время", fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 4.dp),
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Going back to "any time" only clears the window and leaves the existing
                    // reminders as they are.
                    TextButton(onClick = { okno = null }) {
                        Text((if (okno == null) "● " else "○ ") + "любое время", fontSize = 13.sp)
                    }
                    // The seeded reminder is the text before the dash, so "17:00-21:00" gives
                    // "17:00". If reminders already exist, nothing is added, and picking another
                    // window later does not move the seeded time.
                    for (interval in listOf("07:00-12:00", "12:00-17:00", "17:00-21:00")) {
                        TextButton(onClick = {
                            okno = interval
                            // Без напоминаний — ставим начало окна
                            if (napominaniya.isEmpty()) napominaniya = listOf(interval.substringBefore("-"))
                        }) {
                            Text(
                                (if (okno == interval) "● " else "○ ") + interval,
                                fontSize = 13.sp,
                            )
                        }
                    }
                }
                Text("Напоминания", fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 4.dp),
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Tapping a chip removes one occurrence of that string. Duplicates are
                    // possible, because the adders below do not check for them.
                    napominaniya.forEach { t ->
                        TextButton(onClick = {
                            napominaniya = napominaniya - t
                        }) { Text("$t ✕", fontSize = 13.sp) }
                    }
                    // The picker starts at 09:00, and the chosen "HH:MM" is added to the end of
                    // the list.
                    TextButton(onClick = {
                        vremyaPicker(ctx, "09:00") { napominaniya = napominaniya + it }
                    }) { Text("＋ время", fontSize = 13.sp) }
                    // Повтор каждые N минут в пределах удобного окна
                    okno?.let { o ->
                        val start = o.substringBefore("-")
                        // The start and end are split on the dash. Povtor.intervalV then builds a
                        // repeat entry every 60 or 120 minutes within those bounds. These buttons
                        // appear only while a window is chosen.
                        val konec = o.substringAfter("-")
                        TextButton(onClick = {
                            napominaniya = napominaniya + Povtor.intervalV(60, start, konec)
                        }) { Text("＋ каждый час", fontSize = 13.sp) }
                        TextButton(onClick = {
                            napominaniya = napominaniya + Povtor.intervalV(120, start, konec)
                        }) { Text("＋ каждые 2 ч", fontSize = 13.sp) }
                    }
                }
                // Only the first entry that parses as a repeat gets this editor. `pt.first` is
                // used as the step in minutes, `second` and `third` as the start and end times.
                // The `!!` relies on the predicate having just parsed the same string.
                napominaniya.firstOrNull { Povtor.interval(it) != null }?.let { t ->
                    val pt = Povtor.interval(t)!!
                    // Zero-padded, so 7:05 becomes "07:05". This matters because these strings
                    // label the buttons, seed vremyaPicker, and go back into Povtor.intervalV.
                    val ot = String.format("%02d:%02d", pt.second.hour, pt.second.minute)
                    val doo = String.format("%02d:%02d", pt.third.hour, pt.third.minute)
                    // Старая запись повтора уходит, новая добавляется в конец
                    fun zamenit(novoe: String) {
                        // `t` is the entry found above, so the removed item is the one being
                        // edited.
                        napominaniya = napominaniya - t + novoe
                    }
                    Text(
                        "🔁 " + Povtor.opisanie(t, Povtor.VSE_DNI)
                            .removePrefix("каждый день ") +
                            " — пока не отметите «✓ Сделано»",
                        fontSize = 12.sp,
                    )
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Changing the start keeps the step and end, and changing the end keeps
                        // the step and start. Each change rebuilds the whole entry through
                        // zamenit.
                        TextButton(onClick = {
                            vremyaPicker(ctx, ot) { zamenit(Povtor.intervalV(pt.first, it, doo)) }
                        }) { Text("от $ot", fontSize = 13.sp) }
                        TextButton(onClick = {
                            vremyaPicker(ctx, doo) { zamenit(Povtor.intervalV(pt.first, ot, it)) }
                        }) { Text("до $doo", fontSize = 13.sp) }
                        // The mark is filled only when the current step equals 60 or 120, so a
                        // repeat with any other step shows both chips empty.
                        for (m in listOf(60, 120)) {
                            TextButton(onClick = {
                                zamenit(Povtor.intervalV(m, ot, doo))
                            }) { Text((if (pt.first == m) "● " else "○ ") + "раз в $m мин", fontSize = 13.sp) }
                        }
                    }
                }
                Text("Зачем мне это", fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 4.dp),
                )
                OutlinedTextField(
                    zachem, { zachem = it }, modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Например: чтобы было больше сил") }, minLines = 2,
                )
                Text(
                    "Минимум, если совсем нет сил",
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 4.dp),
                )
                OutlinedTextField(
                    minimum, { minimum = it }, modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Например: 5 минут") },
                )
            }
        },
        confirmButton = {
            Button(onClick = {
                if (ishodnaya == null) {
                    // The new habit is stored with every field as it stands in the form.
                    // Rescheduling and refresh happen in the caller's `gotovo`.
                    baza.dobavit(nazvanie, raz, napominaniya, zachem, minimum, okno, srok)
                } else {
                    // The habit keeps its id; every field takes the dialog's current values.
                    baza.izmenit(ishodnaya.id, nazvanie, raz, napominaniya, zachem, minimum, okno, srok)
                }
                gotovo()
            }) { Text("Готово") }
        },
        dismissButton = {
            Row {
                // Delete sends the habit to the archive through vArkhiv and rebuilds reminders
                // before `gotovo`. EkranPrivychek's `gotovo` rebuilds them once more and re-reads
                // the list.
                if (ishodnaya != null) {
                    TextButton(onClick = {
                        baza.vArkhiv(ishodnaya.id)
                        PrivychkiNapominaniya.postavitVse(ctx)
                        gotovo()
                    }) { Text("Удалить", color = OazisCveta.ZelenyyTemnyy) }
                }
                // Cancel calls only `zakryt`. The unsaved form state is lost once the dialog
                // leaves composition.
                TextButton(onClick = zakryt) { Text("Отмена") }
            }
        },
    )
}

/**
 * Opens the platform time picker in 24-hour mode, starting from a "HH:MM" string, and passes the
 * choice back zero-padded, so 9:05 arrives as "09:05". A starting value without a colon, or with
 * non-numeric parts, throws before the picker is shown.
 */
private fun vremyaPicker(ctx: Context, stoit: String, v: (String) -> Unit) {
    val (ch, mi) = stoit.split(":").map { it.toInt() }
    TimePickerDialog(ctx, { _, chas, minuta -> v("%02d:%02d".format(chas, minuta)) }, ch, mi, true).show()
}
