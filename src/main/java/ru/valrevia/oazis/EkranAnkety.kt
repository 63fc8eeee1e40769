package ru.valrevia.oazis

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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Пока вводная анкета не пройдена — она; потом анкета «О себе»: 12 вопросов, по одному на странице.
 */
@Composable
fun EkranAnkety(a: GlavnayaActivity, gotovo: () -> Unit) {
    if (!Nastroyki.anketaProydena(a)) {
        a.Anketa(gotovo)
        return
    }
    var nomer by remember { mutableIntStateOf(0) }
    val vopros = Anketa.VOPROSY[nomer]
    // Ответ текущей страницы; «mnogo» хранит варианты через «, ».
    var otvet by remember(nomer) { mutableStateOf(Nastroyki.otvet(a, vopros.kod)) }
    Column(Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState())) {
        Text("О себе · ${nomer + 1} из ${Anketa.VOPROSY.size}", color = OazisCveta.Seryy, fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))
        Text(vopros.tekst, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(vopros.podskazka, color = OazisCveta.Seryy, fontSize = 13.sp)
        Spacer(Modifier.height(12.dp))
        when (vopros.vid) {
            "vybor" -> vopros.varianty.forEach { v ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = otvet == v, onClick = { otvet = v })
                    Text(v)
                }
            }
            "mnogo" -> vopros.varianty.forEach { v ->
                val vybrany = otvet.split(", ").filter { it.isNotEmpty() }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = v in vybrany, onCheckedChange = { vkl ->
                        val novye = if (vkl) vybrany + v else vybrany - v
                        otvet = vopros.varianty.filter { it in novye }.joinToString(", ")
                    })
                    Text(v)
                }
            }
            else -> OutlinedTextField(
                otvet, { otvet = it }, modifier = Modifier.fillMaxWidth(),
                minLines = if (vopros.otkrytyy) 3 else 1,
            )
        }
        Spacer(Modifier.height(16.dp))
        Row {
            // На первой странице «Назад» закрывает анкету; уже данные ответы сохранены.
            TextButton(onClick = {
                Nastroyki.setOtvet(a, vopros.kod, otvet)
                if (nomer == 0) gotovo() else nomer--
            }) { Text(T.NAZAD) }
            Spacer(Modifier.weight(1f))
            val posledniy = nomer == Anketa.VOPROSY.lastIndex
            Button(onClick = {
                Nastroyki.setOtvet(a, vopros.kod, otvet)
                if (posledniy) {
                    Nastroyki.setAnketa2(a)
                    gotovo()
                } else nomer++
            }) { Text(if (posledniy) "Готово" else "Дальше") }
        }
    }
}
