package ru.valrevia.oazis

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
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

    @Composable
    fun VyborPrilozheniy(nazad: () -> Unit) {
        val vsePril = remember { Prilozheniya.spisok(this) }
        // Loaded once and held across recompositions. Every later change is written back to
        // Nastroyki on each toggle.
        var zalocheno by remember { mutableStateOf(Nastroyki.celye(this)) }
        // An empty string means no rule editor is open. Holding a single package name keeps at
        // most one editor open at a time.
        var pravilo by remember { mutableStateOf("") }
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Button(onClick = nazad) {  }
                Spacer(Modifier.width(12.dp))
                Text("Закрыть целиком: ${zalocheno.size}", fontWeight = FontWeight.Bold)
            }
            Text(
                "Отмеченные приложения откроются только через экран тяги. " +
                        "Звонки, сообщения и сам Оазис закрыть нельзя.",
                fontSize = 13.sp,
                color = Color.Gray
            )
            Spacer(Modifier.height(8.dp))
            Column(Modifier.verticalScroll(rememberScrollState())) {
                for (pril in vsePril) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        val bylo = pril.paket in zalocheno
                        // Снять отметку можно, только если Zamok разрешает ослабление
                        val vklyuchen = !bylo || Zamok.mozhnoOslablyat(this@GlavnayaActivity)
                        // Checking a box is always allowed. Only unchecking depends on Zamok.
                        Checkbox(
                            checked = bylo,
                            onCheckedChange = { nazhato ->
                                zalocheno = if (nazhato) zalocheno + pril.paket else zalocheno - pril.paket
                                Nastroyki.sohranitCelye(this@GlavnayaActivity, zalocheno)
                            },
                            enabled = vklyuchen
                        )
                        Text(pril.imya + (if (pril.igra) "  🎮" else ""), Modifier.weight(1f))
                        // Rules apply only to fully closed apps, so the button appears only for
                        // checked packages.
                        if (pril.paket in zalocheno) {
                            TextButton(onClick = { pravilo = pril.paket }) {
                                val lim = Nastroyki.limit(this@GlavnayaActivity, pril.paket)
                                // Integer division truncates, so first = 90 and second = 15 shows
                                // "раз в 1 ч · 15 мин".
                                Text(if (lim == null) "⚙ правило" else "раз в ${lim.first / 60} ч · ${lim.second} мин")
                            }
                        }
                    }
                    if (pravilo == pril.paket) {
                        // The close callback clears the selection, which hides this editor.
                        PraviloPrilozheniya(pril.paket) { pravilo = "" }
                    }
                }
            }
        }
    }
}
