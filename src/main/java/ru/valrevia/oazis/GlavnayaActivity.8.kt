package ru.valrevia.oazis

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class GlavnayaActivity : ComponentActivity() {

    // --- Окно изменений -------------------------------------------------------

    @Composable
    fun OknoIzmeneniy() {
        var oknoVkl by remember { mutableStateOf(Nastroyki.oknoVkl(this@GlavnayaActivity)) }
        var oknoNachalo by remember { mutableIntStateOf(Nastroyki.oknoNachalo(this@GlavnayaActivity)) }
        var oknoDlit by remember { mutableIntStateOf(Nastroyki.oknoDlit(this@GlavnayaActivity)) }

        // Сохраняет текущее состояние окна (вкл., начало, длительность).
        fun sokhranit() {
            // All three values are written on every change, so the stored window always matches
            // what is shown.
            Nastroyki.zapishiOknoVkl(this@GlavnayaActivity, oknoVkl)
            Nastroyki.zapishiOknoNachalo(this@GlavnayaActivity, oknoNachalo)
            Nastroyki.zapishiOknoDlit(this@GlavnayaActivity, oknoDlit)
        }

        Text("⏰ Окно изменений", fontWeight = FontWeight.Bold, fontSize = 18.sp)
        Text(
            "Ослаблять защиту можно только раз в сутки, в это время. В остальное время " + "настройки скрыты. Если стоит ключ доверия — решает его хранитель в любое время.",
            fontSize = 13.sp
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(checked = oknoVkl, onCheckedChange = { oknoVkl = it; sokhranit() })
            Spacer(Modifier.width(8.dp))
            Text(if (oknoVkl) "включено" else "выключено")
        }
        if (oknoVkl) {
            // oknoNachalo is minutes since midnight. Both buttons wrap it with % 1440, so it stays
            // within 0..1439 when it starts there.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Splits the minutes into hours and minutes, e.g. 570 → "09:30".
                Text("Начало: %02d:%02d".format(oknoNachalo / 60, oknoNachalo % 60), modifier = Modifier.width(120.dp))
                // Сдвиг кнопками: окно можно вывести на удобное время суток.
                OutlinedButton(onClick = { oknoNachalo = (oknoNachalo + 1410) % 1440; sokhranit() }) { Text("−30 мин") }
                // The −30 button adds 1410 rather than subtracting 30, which keeps the value
                // non-negative before the modulo: 0 (00:00) becomes 1410 (23:30).
                Spacer(Modifier.width(4.dp))
                OutlinedButton(onClick = { oknoNachalo = (oknoNachalo + 30) % 1440; sokhranit() }) { Text("+30 мин") }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Длится:", modifier = Modifier.width(120.dp))
                // If the stored length is anything other than 15, 30 or 60, no chip shows as
                // selected.
                for (m in listOf(15, 30, 60)) {
                    // A length of 60 shows as "1 ч".
                    FilterChip(selected = oknoDlit == m, onClick = { oknoDlit = m; sokhranit() }, label = { Text(if (m >= 60) "${m / 60} ч" else "$m мин") })
                    Spacer(Modifier.width(4.dp))
                }
            }
            Text("⚠️ Включив окно, ты не сможешь выключить его до следующего окна.", color = Color(0xFFB26A00), fontSize = 13.sp)
        }
    }

}
