package ru.valrevia.oazis

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** Блок подписки: состояние, пробные дни, цены, оплата, проверка, отмена и ссылки. */
@Composable
fun EkranPodpiski(c: Activity) {
    var ceny by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    LaunchedEffect(Unit) { Podpiska.ceny { ceny = it } }
    val skazat = { tekst: String -> Toast.makeText(c, tekst, Toast.LENGTH_LONG).show() }
    Razdel("💳", "Подписка") {
        Text(
            if (Podpiska.aktivna(c)) "Подписка (${Podpiska.tarif(c)}) оплачена до " +
                java.text.SimpleDateFormat("d.MM.yyyy", java.util.Locale("ru")).format(java.util.Date(Podpiska.oplachenoDo(c)))
            else "Пробный период: осталось дней — ${Podpiska.ostalosDney(c)} из ${Podpiska.PROBNYKH_DNEY}"
        )
        if (Podpiska.status(c).isNotEmpty()) Text(Podpiska.status(c), color = OazisCveta.Seryy, fontSize = 13.sp)
        if (!Podpiska.nastroeno(c)) Text("Проверочная версия: оплата в RuStore не подключена.", color = OazisCveta.Seryy, fontSize = 13.sp)
        Row {
            Button(onClick = { Podpiska.kupit(c, Podpiska.MESYAC, skazat) }) {
                Text("Месяц — ${ceny[Podpiska.MESYAC] ?: "${Podpiska.CENA_MESYAC} ₽"}")
            }
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = { Podpiska.kupit(c, Podpiska.GOD, skazat) }) {
                Text("Год — ${ceny[Podpiska.GOD] ?: "${Podpiska.CENA_GOD} ₽"}")
            }
        }
        TextButton(onClick = {
            skazat("Проверяю оплату…")
            Podpiska.dozhdatsyaPodpiski(c, skazat)
        }) { Text("Я оплатил — проверить") }
        TextButton(onClick = { Podpiska.otmenit(c) }) { Text("Отменить подписку") }
        Row {
            TextButton(onClick = { Podpiska.otkryt(c, Podpiska.SOGLASHENIE) }) { Text("Соглашение", fontSize = 12.sp) }
            TextButton(onClick = { Podpiska.otkryt(c, Podpiska.POLITIKA) }) { Text("Конфиденциальность", fontSize = 12.sp) }
        }
    }
}

/** Код доступа: уходит на проверку серверу, его ответ показывается. Сам код ничего не открывает. */
@Composable
fun BlokKodaDostupa() {
    val c = LocalContext.current
    var kod by remember { mutableStateOf("") }
    var otvet by remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        OutlinedTextField(kod, { kod = it }, label = { Text("Код доступа") }, singleLine = true,
            modifier = Modifier.fillMaxWidth())
        Button(onClick = {
            otvet = "Проверяю…"
            val zapros = JSONObject().put("id", Svyaz.idUstanovki(c)).put("kod", kod.trim())
            Thread {
                val tekst = try {
                    Svyaz.post(c, "kod", zapros).optString("tekst", "Код не подошёл")
                } catch (e: Exception) {
                    "Не удалось проверить код: ${e.message ?: e.javaClass.simpleName}"
                }
                Handler(Looper.getMainLooper()).post { otvet = tekst }
            }.start()
        }, enabled = kod.isNotBlank()) { Text("Проверить код") }
        if (otvet.isNotEmpty()) Text(otvet, fontSize = 13.sp)
    }
}
