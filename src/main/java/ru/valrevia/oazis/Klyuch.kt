package ru.valrevia.oazis

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun PoleParolya(znachenie: String, podpis: String, izmenit: (String) -> Unit) {
    OutlinedTextField(
        znachenie, izmenit, modifier = Modifier.fillMaxWidth(), label = { Text(podpis) },
        singleLine = true, visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
    )
}

/**
 * Установка ключа доверия: пароль дважды, имя хранителя, строгий режим. Код восстановления
 * показывается один раз, затем gotovo.
 */
@Composable
fun UstanovkaKlyucha(c: Context, gotovo: () -> Unit) {
    var pin by remember { mutableStateOf("") }
    var pin2 by remember { mutableStateOf("") }
    var khranitel by remember { mutableStateOf("") }
    var strogo by remember { mutableStateOf(false) }
    var oshibka by remember { mutableStateOf("") }
    var kod by remember { mutableStateOf("") }
    Column {
        Text("🔐 Ключ доверия", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        if (kod.isNotEmpty()) {
            Text("Код восстановления (запишите, он показывается один раз):", fontWeight = FontWeight.SemiBold)
            Text(kod, fontSize = 28.sp, fontWeight = FontWeight.Bold, color = OazisCveta.ZelenyyTemnyy)
            Text("Им можно открыть настройки вместо пароля, если пароль забыт.", fontSize = 13.sp)
            Button(onClick = gotovo) { Text("Готово") }
            return@Column
        }
        Text("Пароль вводит хранитель — тот, кому ты доверяешь.", fontSize = 13.sp)
        PoleParolya(pin, "Пароль") { pin = it }
        PoleParolya(pin2, "Пароль ещё раз") { pin2 = it }
        OutlinedTextField(
            khranitel, { khranitel = it }, modifier = Modifier.fillMaxWidth(),
            label = { Text("Кто хранитель (мама, жена…)") }, singleLine = true,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(checked = strogo, onCheckedChange = { strogo = it })
            Spacer(Modifier.width(8.dp))
            Text("Строгий режим: заработать минуты на экране тяги нельзя", fontSize = 13.sp)
        }
        if (oshibka.isNotEmpty()) Text(oshibka, color = Color(0xFFC62828))
        Spacer(Modifier.height(8.dp))
        Button(onClick = {
            oshibka = when {
                pin.isBlank() -> "Введите пароль"
                pin != pin2 -> "Пароли не совпадают"
                else -> ""
            }
            if (oshibka.isEmpty()) kod = Zamok.postavit(c, pin, khranitel, strogo)
        }) { Text("Поставить ключ") }
    }
}

/** Ввод пароля хранителя или кода восстановления; верный — uspekh. */
@Composable
fun VvodPina(c: Context, podpis: String, uspekh: () -> Unit) {
    var vvod by remember { mutableStateOf("") }
    var neveren by remember { mutableStateOf(false) }
    Column {
        Text(podpis, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        PoleParolya(vvod, "Пароль или код восстановления") { vvod = it; neveren = false }
        if (neveren) Text("Неверный пароль", color = Color(0xFFC62828))
        Button(onClick = {
            if (Zamok.proverit(c, vvod)) {
                vvod = ""
                uspekh()
            } else neveren = true
        }) { Text("Открыть") }
    }
}
