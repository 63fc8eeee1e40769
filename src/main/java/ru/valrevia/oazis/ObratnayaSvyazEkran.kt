package ru.valrevia.oazis

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun Vybor(podpis: String, varianty: List<String>, vybrano: String, vybrat: (String) -> Unit) {
    Text(podpis, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    @OptIn(ExperimentalLayoutApi::class)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        varianty.forEach { v ->
            TextButton(onClick = { vybrat(v) }) { Text((if (v == vybrano) "● " else "○ ") + v, fontSize = 13.sp) }
        }
    }
}

/** Кнопка «Написать разработчикам» и форма обратной связи: сообщение уходит на сервер. */
@Composable
fun KnopkaObratnoySvyazi() {
    val c = LocalContext.current
    var otkryta by remember { mutableStateOf(false) }
    var otvet by remember { mutableStateOf("") }
    if (!otkryta) {
        OutlinedButton(onClick = { otkryta = true; otvet = "" }) { Text("✉️ Написать разработчикам") }
        if (otvet.isNotEmpty()) Text(otvet, fontSize = 13.sp)
        return
    }
    var vid by remember { mutableStateOf(ObratnayaSvyaz.VIDY[0]) }
    var razdel by remember { mutableStateOf(ObratnayaSvyaz.RAZDELY[0]) }
    var vazhnost by remember { mutableStateOf(ObratnayaSvyaz.VAZHNOST[0]) }
    var tekst by remember { mutableStateOf("") }
    var kontakt by remember { mutableStateOf("") }
    var tehinfo by remember { mutableStateOf(true) }
    Razdel("✉️", "Обратная связь") {
        Vybor("Что это", ObratnayaSvyaz.VIDY, vid) { vid = it }
        Vybor("Раздел", ObratnayaSvyaz.RAZDELY, razdel) { razdel = it }
        Vybor("Насколько важно", ObratnayaSvyaz.VAZHNOST, vazhnost) { vazhnost = it }
        OutlinedTextField(tekst, { tekst = it }, label = { Text("Текст") }, minLines = 3, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(kontakt, { kontakt = it }, label = { Text("Как с вами связаться (необязательно)") },
            singleLine = true, modifier = Modifier.fillMaxWidth())
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = tehinfo, onCheckedChange = { tehinfo = it })
            Text("Приложить версию и модель телефона", fontSize = 13.sp)
        }
        if (otvet.isNotEmpty()) Text(otvet, fontSize = 13.sp)
        Row {
            Button(onClick = {
                if (tekst.isBlank()) {
                    otvet = "Напишите текст сообщения"
                    return@Button
                }
                otvet = "Отправляю…"
                val soobshchenie = ObratnayaSvyaz.soobshchenie(c, vid, razdel, vazhnost, tekst, kontakt, tehinfo)
                Thread {
                    val itog = try {
                        Svyaz.post(c, "obratnaya-svyaz", soobshchenie)
                        "Спасибо! Сообщение отправлено."
                    } catch (e: Exception) {
                        "Не удалось отправить: ${e.message ?: e.javaClass.simpleName}"
                    }
                    Handler(Looper.getMainLooper()).post {
                        otvet = itog
                        if (itog.startsWith("Спасибо")) otkryta = false
                    }
                }.start()
            }) { Text("Отправить") }
            TextButton(onClick = { otkryta = false }) { Text("Отмена") }
        }
    }
}
