/*
 * Draws the screen shown when nazvanie is closed, as a scrolling column of texts, cards and
 * buttons built from the values passed in. The constructor fixes the per-screen inputs, while
 * delaState and shagState are MutableState objects shared with the caller, and reading their
 * values inside invoke makes the screen recompose whenever either changes. shagState holds a step
 * name that picks the lower part of the screen: the buttons move it from "vybor" to "zhdat",
 * "dyshat", "shagi" or "prosba", and "vopros" leads to "vybor". Strogo and prichina decide which
 * buttons "vybor" offers, and the steps end in calls such as activity.zarabotal(5), zarabotal(10),
 * zarabotal(15) or activity.ukhod.
 */
package ru.valrevia.oazis

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own beyond what is passed in, and popytok feeds both the counter text and
 * the wait length.
 */
internal class EkranTyagiContent(
    private val nazvanie: String,
    private val activity: TyagaActivity,
    private val zachem: String,
    private val popytok: Int,
    private val prichina: Dela.Prichina?,
    private val celikom: Boolean,
    private val strogo: Boolean,
    private val delaState: MutableState<Dela.Sostoyanie?>,
    private val korutina: CoroutineScope,
    private val shagState: MutableState<String>
) {

    /**
     * The invoke operator lets a caller render the screen by calling the instance itself, as in
     * EkranTyagiContent(...)(), inside a composable.
     */
    @Composable
    operator fun invoke() {
        // verticalScroll comes before padding, so the 24 dp padding sits inside the scrolling
        // content and scrolls with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Spacer(Modifier.height(24.dp))
            Text(
                "🌴 $nazvanie закрыта",
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(8.dp))
            // Фраза — из выбранного пользователем тона.
            Text(
                text = activity.fraza(Nastroyki.ton(activity)),
                fontSize = 16.sp,
                textAlign = TextAlign.Center
            )
            // Если пользователь сам написал, зачем пришёл — показываем его слова.
            if (zachem.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                Text(
                    "Ты сам(а) написал(а):",
                    fontSize = 13.sp,
                    color = Color.Gray
                )
                Text(
                    "«$zachem»",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
            }
            // Мотивация из анкеты — читается один раз.
            val motivaciya = remember {
                Anketa.motivaciya(activity)
            }
            // An empty string from Anketa.motivaciya hides both the spacer and the green text, so
            // no gap is left.
            if (motivaciya.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Text(
                    text = motivaciya,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                    color = Color(0xFF2E7D32)
                )
            }
            Spacer(Modifier.height(8.dp))
            // Показываем, сколько раз уже тянуло.
            Text(
                "Сегодня тянуло сюда: $popytok раз",
                fontSize = 13.sp,
                color = Color.Gray
            )
            // Если есть причина — карточка с ней.
            prichina?.let { p ->
                Spacer(Modifier.height(12.dp))
                // The card appears only for a non-null prichina, and the same prichina also
                // switches "vybor" to the restricted branch below.
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = Color(0xFFFFF3E0)
                    )
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(
                            p.tekst,
                            fontWeight = FontWeight.Bold,
                            fontSize = 16.sp,
                            color = Color(0xFF5D4037)
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "💧 Вода, крест 3–5 минут, можно прилечь минут на 20.",
                            fontSize = 13.sp,
                            color = Color(0xFF5D4037)
                        )
                    }
                }
            }
            // Если есть дело — карточка дела.
            delaState.value?.let { d ->
                activity.KartochkaDela(d, prichina) {
                    // This callback hands the coroutine scope and the shared delaState to
                    // TyagaActivity.perechitat, and any new value written to delaState.value
                    // recomposes this screen, including this card and the "vybor" buttons that
                    // read it.
                    TyagaActivity.perechitat(korutina, activity, delaState)
                }
            }
            Spacer(Modifier.height(24.dp))
            // Any step name not listed here, including an empty string, renders nothing below the
            // spacer.
            when (shagState.value) {
                "vybor" -> {
                    // Both conditions must hold for the open choice, so strogo alone or a prichina
                    // alone moves to the PIN and permission branch.
                    if (!strogo && prichina == null) {
                        // Без строгого режима и без причины — выбор, чем заработать минуты.
                        val nagrada = Dela.nagradaOstalos(activity, delaState.value)
                        if (nagrada > 0) {
                            // The remaining reward is capped at 30 per press: with nagrada 45 the
                            // button offers 30, and the same 30 goes to both potratitNagradu and
                            // zarabotal, while a nagrada of 0 or less hides the button.
                            val minut = minOf(nagrada, 30)
                            activity.Knopka("🏅 За сделанные дела → $minut минут ленты") {
                                Nastroyki.potratitNagradu(activity, minut)
                                activity.zarabotal(minut)
                            }
                        }
                        // Ожидание растёт на 15 с за каждую попытку, от 30 до 180 с.
                        activity.Knopka("Подождать ${((popytok - 1).coerceAtLeast(0) * 15 + 30).coerceAtMost(180)} с → 5 минут ленты") { shagState.value = "zhdat" }
                        activity.Knopka("Подышать минуту → 5 минут") { shagState.value = "dyshat" }
                        activity.Knopka("Пройти 300 шагов → 10 минут") { shagState.value = "shagi" }
                        Spacer(Modifier.height(8.dp))
                        activity.Knopka("Не надо, ухожу 💪") { activity.ukhod() }
                    } else {
                        // Строгий режим или причина: открыть может хранитель ключа либо участники дела.
                        if (Zamok.est(activity)) {
                            // VvodPina is offered only when Zamok.est returns true, and only its
                            // message differs between strogo and prichina, with the callback
                            // calling zarabotal(15) in both cases.
                            VvodPina(
                                activity,
                                if (strogo)
                                    "Строгий режим: открыть на 15 минут может только хранитель ключа"
                                else
                                    "Хранитель ключа может открыть на 15 минут"
                            ) {
                                activity.zarabotal(15)
                            }
                        }
                        val delo = delaState.value
                        if (delo != null) {
                            // The permission request needs a delo with at least one id in
                            // uchastnikiId, and without it this branch leaves only the leave
                            // button, plus the PIN entry when Zamok.est is true.
                            if (delo.uchastnikiId.isNotEmpty()) {
                                activity.Knopka("🙏 Попросить разрешение") { shagState.value = "prosba" }
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        activity.Knopka("Не надо, ухожу 💪") { activity.ukhod() }
                    }
                }
                "zhdat" -> {
                    // Recomputes the wait from popytok with the same formula as the "vybor" label,
                    // capped at 180 s.
                    val sekundy = ((popytok - 1).coerceAtLeast(0) * 15 + 30).coerceAtMost(180)
                    // The callback passed to Ozhidanie calls zarabotal(5), the amount named on the
                    // wait button.
                    activity.Ozhidanie(sekundy) {
                        activity.zarabotal(5)
                    }
                }
                "dyshat" -> {
                    activity.Dykhanie {
                        activity.zarabotal(5)
                    }
                }
                "shagi" -> {
                    // The 300 here and the 10 in zarabotal match the button label "Пройти 300
                    // шагов → 10 минут" and must be kept in line with it.
                    activity.Shagi(300) {
                        activity.zarabotal(10)
                    }
                }
                "prosba" -> {
                    // If delaState is null while on "prosba", this step renders nothing.
                    delaState.value?.let { d ->
                        activity.Prosba(d) {
                            // The Prosba callback first returns to "vybor" and then calls
                            // perechitat with delaState, so the choice screen is shown again with
                            // whatever delo that state then holds.
                            shagState.value = "vybor"
                            TyagaActivity.perechitat(korutina, activity, delaState)
                        }
                    }
                }
                "vopros" -> {
                    Text(
                        "Зачем пришёл(ла)?",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(12.dp))
                    // celikom is passed unchanged to poDelu and is used nowhere else on this
                    // screen.
                    activity.Knopka("По делу — ответить на сообщение") { activity.poDelu(celikom) }
                    // All three answers other than "По делу" lead to the same "vybor" step, and
                    // the chosen answer is not stored.
                    activity.Knopka("Скучно") { shagState.value = "vybor" }
                    activity.Knopka("Тревожно") { shagState.value = "vybor" }
                    activity.Knopka("Просто привычка") { shagState.value = "vybor" }
                }
                else -> {}
            }
        }
    }
}
