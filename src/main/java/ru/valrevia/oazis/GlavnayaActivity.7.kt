package ru.valrevia.oazis

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState

class GlavnayaActivity : ComponentActivity() {

    private fun VyborPrilozheniyLambda144(state: MutableState<Set<String>>) = state.value
    private fun VyborPrilozheniyLambda147(state: MutableState<String>) = state.value

    // Adds or removes the app's package from the chosen set and saves the set
    private fun  VyborPrilozheniyLambda159Lambda158Lambda157Lambda154Lambda151Lambda150

    (
        pril: Pril,
        activity: GlavnayaActivity,
        state: MutableState<Set<String>>,
        z: Boolean
    ){
    // Set plus and minus build a new set, so adding a package already present or removing one that
    // is absent leaves the contents unchanged.
    this@GlavnayaActivity.VyborPrilozheniyLambda145(state, if (z) this@GlavnayaActivity.VyborPrilozheniyLambda144(state) + pril.paket else this@GlavnayaActivity.VyborPrilozheniyLambda144(state) - pril.paket)
    // Reads the state again after the update above, so the order of these two calls matters.
    Nastroyki.setCelye(activity, this@GlavnayaActivity.VyborPrilozheniyLambda144(state))
}

    // Selects the app's package, or clears the selection if it is already selected
    private fun  VyborPrilozheniyLambda159Lambda158Lambda157Lambda154Lambda153Lambda152

    (
        pril: Pril,
        state: MutableState<String>
    ) {
    // An empty string here stands for no package selected.
    this@GlavnayaActivity.VyborPrilozheniyLambda148(state, if (this@GlavnayaActivity.VyborPrilozheniyLambda147(state) == pril.paket) "" else pril.paket)
}
}
