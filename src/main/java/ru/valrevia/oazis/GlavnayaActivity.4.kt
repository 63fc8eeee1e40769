package ru.valrevia.oazis

import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

class GlavnayaActivity : ComponentActivity() {

    private fun glavnyyLambda40(state: MutableState<String>): String {
        return state.value
    }

    private fun glavnyyLambda43(state: MutableState<Set<String>>): Set<String> {
        return state.value
    }

    private fun glavnyyLambda46(state: MutableState<Boolean>): Boolean {
        return state.value
    }

    private fun glavnyyLambda47(state: MutableState<Boolean>, z: Boolean) {
        state.value = z
    }

    private fun glavnyyLambda50(state: MutableState<Boolean>): Boolean {
        return state.value
    }

    private fun glavnyyLambda51(state: MutableState<Boolean>, z: Boolean) {
        state.value = z
    }

    private fun glavnyyLambda91Lambda59(state: MutableState<Boolean>): Boolean {
        return state.value
    }

    private fun glavnyyLambda91Lambda60(state: MutableState<Boolean>, z: Boolean) {
        state.value = z
    }

    private fun glavnyyLambda91Lambda75Lambda74Lambda73Lambda72(
        s: String,
        activity: GlavnayaActivity,
        state: MutableState<String>
    ): Unit {
        glavnyyLambda41(state, s)
        Nastroyki.setRezhim(activity, s)
        return Unit
    }

    private fun glavnyyLambda91Lambda79Lambda78Lambda77Lambda76(
        pravilo: Pravilo,
        activity: GlavnayaActivity,
        state: MutableState<Set<String>>,
        z: Boolean
    ): Unit {
        // Set plus and minus build a new set, so assigning it changes the state's value. Adding a
        // key already present, or removing one that is absent, leaves the contents as they were.
        glavnyyLambda44(
            state,
            if (z) glavnyyLambda43(state) + pravilo.klyuch
            else glavnyyLambda43(state) - pravilo.klyuch
        )
        // The updated set is read back from the state, so the stored value matches what the screen
        // shows.
        Nastroyki.setZakrytye(activity, glavnyyLambda43(state))
        return Unit
    }

    private fun sokhranitRazvedku(c: Context) {
        val file: File = Storozh.faylRazvedki(c)
        // A missing or zero-length file writes nothing to Downloads and shows only the "empty"
        // toast.
        if (file.exists() && file.length() != 0L) {
            // The timestamp is in whole seconds, so 1700000000123 ms gives
            // "oazis-razvedka-1700000000.txt". Two saves in the same second ask for the same name.
            val s = "oazis-razvedka-" + System.currentTimeMillis() / 1000 + ".txt"
            val values = ContentValues()
            values.put("_display_name", s)
            values.put("mime_type", "text/plain")
            val uri = c.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            if (uri == null) {
                Toast.makeText(c, "Не удалось сохранить", Toast.LENGTH_LONG).show()
                return
            }
            val stream = c.contentResolver.openOutputStream(uri)
            if (stream != null) {
                stream.use { it.write(file.readBytes()) }
            }
            Toast.makeText(
                c,
                "Сохранено в «Загрузки»: $s — закинь в дроп",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        Toast.makeText(c, "Разведка пуста: включи её и пооткрывай приложения", Toast.LENGTH_LONG)
            .show()
    }

    @Composable
    fun PauzaPokupok(c: Context, z: Boolean) {
        // The package check runs once per composition and is cached. The whole section, heading
        // included, is skipped when no fingerprints are found for "ru.valrevia.dengi".
        val booleanValue = remember {
            Podpis.otpechatki(c, "ru.valrevia.dengi").isNotEmpty()
        }
        if (!booleanValue) {
            return
        }
        // The stored permission is read only once, when this first composes. Later changes made
        // outside this switch show up only when the state is created again.
        val state = remember {
            mutableStateOf(Pokupki.razresheno(c))
        }
        Text(
            text = "🛍 Пауза покупок («Деньги»)",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Turning the permission on is always allowed; turning it off only when z is set.
            Switch(
                checked = pauzaPokupokLambda98(state),
                onCheckedChange = { z1 ->
                    if (z1 || z) {
                        pauzaPokupokLambda99(state, z1)
                        Pokupki.setRazresheno(c, z1)
                    }
                },
                enabled = !pauzaPokupokLambda98(state) || z
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = if (pauzaPokupokLambda98(state))
                    "«Деньги» могут ставить паузу"
                else
                    "Выключено",
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold
            )
        }
        // Unlike the permission, whether a pause is active is re-read from Pokupki on every
        // recomposition.
        val s = "Закончился лимит на маркетплейсы — Ozon, Wildberries, Маркет, AliExpress и Lamoda закроются до конца месяца. Ставят паузу «Деньги», закрывает Оазис." +
            if (Pokupki.aktivna(c)) " Сейчас пауза идёт." else ""
        Text(
            text = s,
            color = Color.Gray,
            fontSize = 13.sp
        )
        Spacer(Modifier.height(16.dp))
    }

    private fun pauzaPokupokLambda98(state: MutableState<Boolean>): Boolean {
        return state.value
    }

    private fun pauzaPokupokLambda99(state: MutableState<Boolean>, z: Boolean) {
        state.value = z
    }
}
