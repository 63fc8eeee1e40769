package ru.valrevia.oazis

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class GlavnayaActivity : ComponentActivity() {

    // =========================================================
    //  ОКНО ИЗМЕНЕНИЯ
    // =========================================================
    private fun oknoIzmeneniyaGetFlag(flag: MutableState<Boolean>): Boolean = flag.value
    private fun oknoIzmeneniyaSetFlag(flag: MutableState<Boolean>, v: Boolean) { flag.value = v }

    private fun oknoIzmeneniyaGetInt1(state: MutableIntState): Int = state.intValue
    private fun oknoIzmeneniyaSetInt1(state: MutableIntState, v: Int) { state.intValue = v }

    private fun oknoIzmeneniyaGetInt2(state: MutableIntState): Int = state.intValue
    private fun oknoIzmeneniyaSetInt2(state: MutableIntState, v: Int) { state.intValue = v }

    // Сохраняет текущие значения окна в настройки.
    private fun oknoIzmeneniySokhranit(aktivnost: GlavnayaActivity, flag: MutableState<Boolean>, ch: MutableIntState, da: MutableIntState) {
        // The flag goes first, then the two ints in the order of the arguments.
        Nastroyki.setOkno(aktivnost, oknoIzmeneniyaGetFlag(flag), oknoIzmeneniyaGetInt1(ch), oknoIzmeneniyaGetInt2(da))

    }

    private fun oknoIzmeneniyaOnChange(chetveyrgu: MutableIntState, aktivnost: GlavnayaActivity, flag: MutableState<Boolean>, da: MutableIntState): (Int) -> Unit {
        return { newValue ->
            oknoIzmeneniyaSetInt2(chetveyrgu, newValue)
            // The new value is written before saving, so the stored settings already hold it.
            oknoIzmeneniySokhranit(aktivnost, flag, da, chetveyrgu)
        }
    }

    // =========================================================
    //  ПРАВИЛО
    // =========================================================
    private fun praviloGetInt1(state: MutableIntState): Int = state.intValue
    private fun praviloSetInt1(state: MutableIntState, v: Int) { state.intValue = v }
    private fun praviloGetInt2(state: MutableIntState): Int = state.intValue
    private fun praviloSetInt2(state: MutableIntState, v: Int) { state.intValue = v }

    @Composable
    fun PraviloPrilozheniya(paket: String, gotovo: () -> Unit) {
        val kontekst: Context = this
        val limit = Nastroyki.limit(kontekst, paket)
        // remember keeps the value from the first composition, so a later change to the stored
        // limit does not reset pl while this composable stays in composition.
        val pl = remember {
            // With no stored limit the first value defaults to 3 * 60 = 180.
            mutableIntStateOf(limit?.first ?: 3 * 60)
        }

        val ml = remember {
            // With no stored limit the second value defaults to 10.
            mutableIntStateOf(limit?.second ?: 10)
        }


        // Unlike pl and ml, this is queried again on every recomposition.
        val oslablyat = Zamok.mozhnoOslablyat(kontekst)
        Card(
            modifier = Modifier.fillMaxWidth()
                .padding(start = 40.dp, top = 0.dp, end = 0.dp, bottom = 8.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color(0xFFF1F8E9)
            )
        ) {
            praviloPrilozheniyaContent(oslablyat, this@GlavnayaActivity, pl, ml, paket, gotovo)
        }
    }

}
