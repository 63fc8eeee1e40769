package ru.valrevia.oazis

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Экран тяги: его открывает сторож вместо закрытой ленты или приложения (экстра «paket» и
 * «celikom» — закрыто ли приложение целиком).
 */
class TyagaActivity : ComponentActivity() {

    private var paket = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pokazat(intent)
    }

    /** Экран один (singleTask): новый интент сторожа строит его заново для своего приложения. */
    override fun onNewIntent(i: Intent) {
        super.onNewIntent(i)
        pokazat(i)
    }

    private fun pokazat(i: Intent) {
        paket = i.getStringExtra("paket") ?: ""
        val celikom = i.getBooleanExtra("celikom", false)
        Nastroyki.plyusPopytka(this)
        val kesh = Dela.kesh(this)
        val delaState = mutableStateOf(kesh)
        val shag = mutableStateOf("vopros")
        val ekran = EkranTyagiContent(
            Prilozheniya.imya(this, paket), this, Nastroyki.zachem(this),
            Nastroyki.popytokSegodnya(this), Dela.prichina(this, kesh), celikom,
            Zamok.est(this) && Nastroyki.zamokStrogo(this), delaState,
            lifecycleScope, shag,
        )
        setContent {
            key(i) {
                OazisTema {
                    LaunchedEffect(Unit) { perechitat(this, this@TyagaActivity, delaState) }
                    ekran()
                }
            }
        }
    }

    /** Фраза в выбранном тоне. */
    fun fraza(ton: String): String = when (ton) {
        "trener" -> "Стоп. Ты сам(а) решил(а) жить без ленты. Слово держат — соберись."
        "spokoyno" -> "Тихо. Сделай вдох. Это просто привычка, и она пройдёт."
        else -> "Эй, это снова лента зовёт. Давай лучше сделаем что-то для себя?"
    }

    @Composable
    fun Knopka(tekst: String, onClick: () -> Unit) {
        Button(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) { Text(tekst) }
    }

    /** Минуты заработаны: разрешение и назад, в приложение. */
    fun zarabotal(minut: Int) {
        Nastroyki.razreshit(this, minut)
        vernutsya()
    }

    private fun vernutsya() {
        packageManager.getLaunchIntentForPackage(paket)?.let { startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        finish()
    }

    /** Устоял: в счётчик и на домашний экран. */
    fun ukhod() {
        Nastroyki.plyusUstoyal(this)
        startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

    /** По делу: сообщения не закрываются, а закрытому целиком — самое малое разрешение. */
    fun poDelu(celikom: Boolean) {
        if (celikom) zarabotal(5) else vernutsya()
    }

    @Composable
    private fun Otschet(sekundy: Int, gotovo: () -> Unit, tekst: @Composable (Int) -> Unit) {
        var ostalos by remember { mutableIntStateOf(sekundy) }
        LaunchedEffect(Unit) {
            while (ostalos > 0) {
                delay(1000)
                ostalos--
            }
            gotovo()
        }
        tekst(ostalos)
    }

    @Composable
    fun Ozhidanie(sekundy: Int, gotovo: () -> Unit) = Otschet(sekundy, gotovo) {
        Text("⏳ Подожди: $it с", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("Если через минуту всё ещё нужно — лента подождёт тебя.", color = Color.Gray)
    }

    /** Минута дыхания: 4 секунды вдох, 4 — выдох. */
    @Composable
    fun Dykhanie(gotovo: () -> Unit) = Otschet(60, gotovo) {
        Text(if ((60 - it) % 8 < 4) "🌬 Вдох…" else "😮‍💨 Выдох…", fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text("Осталось $it с", color = Color.Gray)
    }

    /** Шаги по датчику шагов: счёт от первого показания. */
    @Composable
    fun Shagi(nuzhno: Int, gotovo: () -> Unit) {
        var proydeno by remember { mutableIntStateOf(0) }
        val sm = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val datchik = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        if (datchik == null) {
            Text("На телефоне нет датчика шагов — выбери другое задание.", color = Color.Gray)
            return
        }
        DisposableEffect(datchik) {
            var nachalo = -1f
            val slushatel = object : SensorEventListener {
                override fun onSensorChanged(e: SensorEvent) {
                    if (nachalo < 0) nachalo = e.values[0]
                    proydeno = (e.values[0] - nachalo).toInt()
                    if (proydeno >= nuzhno) {
                        sm.unregisterListener(this)
                        gotovo()
                    }
                }
                override fun onAccuracyChanged(s: Sensor?, a: Int) {}
            }
            sm.registerListener(slushatel, datchik, SensorManager.SENSOR_DELAY_NORMAL)
            onDispose { sm.unregisterListener(slushatel) }
        }
        Text("🚶 $proydeno из $nuzhno шагов", fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }

    /** Одно маленькое дело из «Дел»: сделать, сказать голосом, или минуты, что разрешил близкий. */
    @Composable
    fun KartochkaDela(d: Dela.Sostoyanie, prichina: Dela.Prichina?, perechitat: () -> Unit) {
        val otDrugih = prichina?.vid == "snachala" && d.otDrugihId != 0L
        val id = if (otDrugih) d.otDrugihId else d.deloId
        val tekst = if (otDrugih) d.otDrugihTekst else d.deloTekst
        Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFE8F5E9)),
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
            Column(Modifier.padding(16.dp)) {
                Text("📝 Вместо ленты — одно дело", fontWeight = FontWeight.Bold)
                if (tekst.isNotBlank()) {
                    Text(tekst, fontSize = 17.sp)
                    Row {
                        OutlinedButton(onClick = {
                            Thread { Dela.sdelano(this@TyagaActivity, id); runOnUiThread(perechitat) }.start()
                        }) { Text("✅ Сделано") }
                        TextButton(onClick = { Dela.skazat(this@TyagaActivity) }) { Text("🎤 Сказать «Делам»") }
                    }
                }
                Text("Сделано сегодня: ${d.sdelanoSegodnya} из ${d.vsegoSegodnya}", fontSize = 13.sp, color = Color.Gray)
                if (d.zhdemOtveta) Text("⏳ Ждём ответа: ${d.zhdemKogo}", fontSize = 13.sp)
                if (d.razreshenoMinut > 0) {
                    Knopka("🙏 Разрешили ${d.razreshenoMinut} мин — открыть") {
                        Thread {
                            val (minut, _) = Dela.zabrat(this@TyagaActivity)
                            runOnUiThread { if (minut > 0) zarabotal(minut) else perechitat() }
                        }.start()
                    }
                }
            }
        }
    }

    /** Просьба к близкому: кому и сколько минут; ответ «Дел» показывается. */
    @Composable
    fun Prosba(d: Dela.Sostoyanie, gotovo: () -> Unit) {
        var komu by remember { mutableIntStateOf(0) }
        var minut by remember { mutableIntStateOf(15) }
        var otvet by remember { mutableStateOf("") }
        Text("🙏 Кого попросить?", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        d.uchastnikiImya.forEachIndexed { i, imya ->
            TextButton(onClick = { komu = i }) { Text((if (komu == i) "● " else "○ ") + imya) }
        }
        Row {
            for (m in listOf(5, 15, 30)) {
                TextButton(onClick = { minut = m }) { Text((if (minut == m) "● " else "○ ") + "$m мин") }
            }
        }
        if (otvet.isEmpty()) {
            Knopka("Попросить") {
                val id = d.uchastnikiId.getOrNull(komu) ?: return@Knopka
                Thread {
                    val tekst = Dela.poprosit(this@TyagaActivity, id, minut)
                    runOnUiThread { otvet = tekst }
                }.start()
            }
        } else {
            Text(otvet)
            Knopka("Хорошо", gotovo)
        }
    }

    companion object {
        /** Перечитать состояние «Дел» в фоне и положить в state. */
        fun perechitat(scope: CoroutineScope, c: Context, state: MutableState<Dela.Sostoyanie?>) {
            scope.launch {
                state.value = withContext(Dispatchers.IO) { Dela.sostoyanie(c) }
            }
        }
    }
}
