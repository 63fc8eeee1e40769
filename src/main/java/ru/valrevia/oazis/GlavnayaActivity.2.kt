package ru.valrevia.oazis

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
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

    // Intro questionnaire: stores the user's reason and the coach tone, then calls gotovo.
    @Composable
    fun Anketa(gotovo: () -> Unit) {
        // remember keeps the text across recompositions but not when the activity is recreated, so
        // typed input is lost then.
        var zachem by remember { mutableStateOf("") }
        // Starts on "drug", one of the codes in tony, so a tone is always selected and the button
        // never has to check it.
        var ton by remember { mutableStateOf("drug") }

        // Scrolling keeps the button reachable on short screens or when the keyboard covers the
        // lower part.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "🌴 Оазис",
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            )

            Text(
                "Ленты закрыты — сообщения работают.",
                color = Color.Gray
            )

            Spacer(Modifier.height(24.dp))

            Text("Зачем тебе это? Своими словами:", fontWeight = FontWeight.SemiBold)
            OutlinedTextField(
                value = zachem,
                onValueChange = { zachem = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Зачем тебе это?") }
            )

            Spacer(Modifier.height(8.dp))
            Text(
                "Эта фраза будет перед тобой каждый раз, когда потянет в ленту.",
                color = Color.Gray,
                fontSize = 13.sp
            )

            Spacer(Modifier.height(24.dp))

            Text("Какой тренер тебе нужен?", fontWeight = FontWeight.SemiBold)
            // Only the first value of each pair (the code) reaches setTon; the second is display
            // text.
            val tony = listOf(
                "drug" to "Дружеский",
                "trener" to "Строгий тренер",
                "spokoyno" to "Спокойный"
            )
            tony.forEach { (kod, podpis) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(
                        selected = ton == kod,
                        onClick = { ton = kod }
                    )
                    Text(podpis)
                }
            }

            Spacer(Modifier.height(24.dp))

            // The button stays disabled while the reason is empty or whitespace only, so a blank
            // reason is never saved. Both values are written before the completion flag, and
            // gotovo runs last.
            Button(
                onClick = {
                    Nastroyki.setZachem(this@GlavnayaActivity, zachem)
                    Nastroyki.setTon(this@GlavnayaActivity, ton)
                    Nastroyki.setAnketaProydena(this@GlavnayaActivity)
                    gotovo()
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = zachem.isNotBlank()
            ) {
                Text("Погнали")
            }
        }
    }
}
