/*
 * Keeps subscription and paid key-reset state in a private SharedPreferences file and talks to the
 * RuStore pay client. The public check, buy and reset entry points answer at once through their
 * callback with fixed messages. aktivna, oplachenoDo, tarif and status read whatever expiry, plan
 * and message were last stored. The private helpers turn RuStore results into that stored state: a
 * purchase list becomes the latest-expiring subscription plus a status line, and confirmed but
 * unacknowledged reset purchases are finished through vypolnitSbros. Results reach callers as
 * Russian text through gotovo callbacks, not as return values.
 */
package ru.valrevia.oazis

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import ru.rustore.sdk.pay.RuStorePayClient
import ru.rustore.sdk.pay.model.AcknowledgementState
import ru.rustore.sdk.pay.model.PreferredPurchaseType
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductPurchase
import ru.rustore.sdk.pay.model.ProductPurchaseParams
import ru.rustore.sdk.pay.model.ProductPurchaseResult
import ru.rustore.sdk.pay.model.ProductPurchaseStatus
import ru.rustore.sdk.pay.model.PurchaseAvailabilityResult
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.pay.model.SdkTheme
import ru.rustore.sdk.pay.model.SubscriptionPurchase
import ru.rustore.sdk.pay.model.SubscriptionPurchaseStatus

/**
 * Подписка через RuStore: пробный период, тарифы и платный сброс ключа.
 */
object Podpiska {
    const val ZAPAS_DNEY = 3
    const val PROBNYKH_DNEY = 5          // дней пробного периода
    const val CENA_MESYAC = 649
    const val CENA_GOD = 2990


    /**
     * Product ids: MESYAC and GOD are the only subscriptions obnovitSpisok keeps, and all three
     * are requested by ceny.
     */
    const val MESYAC = "oazis_mesyac"
    const val GOD = "oazis_god"
    const val SBROS = "oazis_sbros_klyucha"

    /**
     * With popytka counting from 0 up to this value, dozhdatsyaPodpiski makes up to 11 checks
     * separated by 10 pauses of PAUZA_MS, which is about 30 seconds in total.
     */
    private const val POPYTOK_POSLE_OPLATY = 10   // ≈30 сек ожидания RuStore после оплаты
    private const val PAUZA_MS = 3000L

    // Ссылки на соглашение и политику конфиденциальности.
    const val SOGLASHENIE = "https://policy.example/oazis/soglashenie.html"
    const val POLITIKA = "https://policy.example/oazis/privacy.html"

    /**
     * Main-thread handler, so polling callbacks and their gotovo calls run on the UI thread.
     */
    private val glav = Handler(Looper.getMainLooper())

    /**
     * Backing store for the keys "do" (expiry in ms), "tarif", "status" and "provereno" (time of
     * the last list check).
     */
    private fun sp(c: Context) = c.getSharedPreferences("oazis_podpiska", Context.MODE_PRIVATE)

    fun ostalosDney(c: Context): Int {
        // Whole days since first launch, truncated: 2.5 days gives 2, so 5 - 2 = 3 days remain.
        // After 7 days the result is -2, which the clamp turns into 0.
        val dnei = ((System.currentTimeMillis() - Nastroyki.pervyyZapusk(c)) / 86_400_000L).toInt()
        return (PROBNYKH_DNEY - dnei).coerceAtLeast(0)
    }

    /** До какого времени (мс) активна подписка; 0 — подписки нет. */
    fun oplachenoDo(c: Context): Long = sp(c).getLong("do", 0L)

    /** Последнее сохранённое сообщение о состоянии подписки. */
    fun status(c: Context): String = sp(c).getString("status", "") ?: ""

    /** Задан ли ID приложения в RuStore (не пустой и не «0»). */
    fun nastroeno(c: Context): Boolean {
        val kod = c.getString(R.string.CONSOLE_APPLICATION_ID)
        // A blank id or the literal "0" both count as not configured.
        return kod.isNotBlank() && kod != "0"
    }

    private fun zapomnit(c: Context, status: String) =
        sp(c).edit().putString("status", status).apply()

    /** Купленный тариф: MESYAC, GOD или пусто. */
    fun tarif(c: Context): String = sp(c).getString("tarif", "") ?: ""

    private fun pay(): RuStorePayClient = RuStorePayClient.getInstance()

    /** В проверочной версии подписку не проверяет — сразу сообщает, что всё бесплатно. */
    fun obnovit(c: Context, gotovo: (String) -> Unit = {}) {
        gotovo("Проверочная версия — бесплатно")
    }

    /** Нашли покупки — выбираем подписку, которая кончается позже, и сохраняем. */
    private fun obnovitSpisok(c: Context, gotovo: (String) -> Unit, spisok: List<*>) {
        // The list is untyped, so entries that are not subscriptions, or belong to other products,
        // are dropped.
        val svoi = spisok.filterIsInstance<SubscriptionPurchase>()
            .filter { it.productId.value in setOf(MESYAC, GOD) }
        // The subscription with the latest expiry wins. With none left this is null, and the
        // stored expiry becomes 0 and the plan empty, so aktivna turns false.
        val aktiv = svoi.maxByOrNull { it.expirationDate.time }
        sp(c).edit()
            .putLong("do", aktiv?.expirationDate?.time ?: 0L)
            .putString("tarif", aktiv?.productId?.value ?: "")
            .putLong("provereno", System.currentTimeMillis())
            .apply()
        // Зависший платный сброс доводим до конца ТИХО.
        spisok.filterIsInstance<ProductPurchase>()
            .filter {
                // Only confirmed purchases still pending acknowledgement are picked up. Once
                // vypolnitSbros acknowledges one, later list checks skip it.
                it.productId.value == SBROS &&
                    it.status == ProductPurchaseStatus.CONFIRMED &&
                    it.acknowledgementState == AcknowledgementState.PENDING
            }
            .forEach { vypolnitSbros(c, it.purchaseId) }
        val st: String = if (aktiv != null) {
            val data = data(aktiv.expirationDate.time)
            // A paused subscription is still reported as active until its date, with a hint that
            // the charge failed.
            val senNeVyshlo = if (aktiv.status == SubscriptionPurchaseStatus.PAUSED)
                " (RuStore не смог списать оплату — проверьте карту)" else ""
            "Подписка активна до $data$senNeVyshlo"
        } else "Подписки нет"
        zapomnit(c, st)
        gotovo(st)
    }

    private fun obnovitOshibka(c: Context, gotovo: (String) -> Unit, e: Throwable) {
        // Falls back to the exception's class name when it carries no message.
        val st = "Не удалось проверить подписку: ${e.message ?: e.javaClass.simpleName}"
        zapomnit(c, st)
        gotovo(st)
    }

    /** Цены из RuStore: productId → подпись цены. При ошибке — пустая карта. */
    fun ceny(gotovo: (Map<String, String>) -> Unit): Any =
        try {
            // Returns the task from getProducts, or Unit if the call throws synchronously. The map
            // is keyed by product id with RuStore's price label as the value, and it is empty on
            // any failure.
            pay().productInteractor.getProducts(
                listOf(ProductId(MESYAC), ProductId(GOD), ProductId(SBROS))
            ).addOnSuccessListener { svsya ->
                gotovo(svsya.associate { it.productId.value to it.amountLabel.value })
            }.addOnFailureListener { gotovo(emptyMap()) }
        } catch (e: Throwable) { gotovo(emptyMap()) }

    /** В проверочной версии оплата не требуется. */
    fun kupit(a: Activity, kod: String, gotovo: (String) -> Unit) {
        gotovo("В проверочной версии оплата не нужна")
    }

    /** Оплата доступна — запускаем покупку и ждём подписку; иначе сообщаем причину. */
    private fun kupitPosleProverki(
        gotovo: (String) -> Unit,
        kod: String,
        a: Activity,
        dost: PurchaseAvailabilityResult,
    ) {
        // Stops before the purchase when RuStore reports payment unavailable, using the cause's
        // message or a hint to sign in and update RuStore.
        if (dost is PurchaseAvailabilityResult.Unavailable) {
            gotovo("Оплата сейчас недоступна: " +
                "${dost.cause.message ?: "войдите в RuStore и обновите его"}")
            return
        }
        pay().purchaseInteractor.purchase(
                ProductPurchaseParams(ProductId(kod)),
                PreferredPurchaseType.ONE_STEP,
                SdkTheme.LIGHT, null)
            .addOnSuccessListener {
                // Success only means the payment flow finished. Activation is confirmed separately
                // by polling the stored expiry.
                Toast.makeText(a, "Проверяю оплату…",
                    Toast.LENGTH_SHORT).show()
                dozhdatsyaPodpiski(a, gotovo)
            }
            .addOnFailureListener { e ->
                gotovo(
                    if (e is RuStorePaymentException.ProductPurchaseCancelled)
                        "Оплата отменена"
                    else
                        "Не получилось: ${e.message ?: e.javaClass.simpleName}")
            }
    }

    private fun kupitOshibka(gotovo: (String) -> Unit, e: Throwable) {
        gotovo("Не получилось связаться с RuStore: ${e.message ?: ""}")
    }

    /** Подписка активна — по сохранённому сроку оплаты. */
    fun aktivna(c: Context): Boolean = oplachenoDo(c) > System.currentTimeMillis()

    /** После покупки повторяет проверку, пока подписка не станет активной
     *  или не кончатся попытки. */
    fun dozhdatsyaPodpiski(c: Context, gotovo: (String) -> Unit, popytka: Int = 0) {
        // Each round refreshes, then decides on the main thread. It succeeds once the stored
        // expiry is in the future, and otherwise schedules the next round after PAUZA_MS until the
        // attempts are used up.
        obnovit(c) { s ->
            glav.post {
                when {
                    aktivna(c) -> gotovo("Спасибо! $s")
                    popytka < POPYTOK_POSLE_OPLATY ->
                        glav.postDelayed({ dozhdatsyaPodpiski(c, gotovo, popytka + 1) }, PAUZA_MS)
                    else ->
                        gotovo("RuStore ещё проводит оплату. Через минуту нажмите " +
                            "«Я оплатил — проверить» или перезапустите Оазис.")
                }
            }
        }
    }

    /** Перезапуск приложения через его же стартовое намерение. */
    fun perezapustit(a: Activity) {
        // Does nothing if the package has no launch intent.
        val nam = a.packageManager.getLaunchIntentForPackage(a.packageName) ?: return
        a.startActivity(Intent.makeRestartActivityTask(nam.component))
        // Ends the current process after starting the fresh task, so the app starts in a new
        // process.
        Runtime.getRuntime().exit(0)
    }

    // ── ПЛАТНЫЙ СБРОС ──

    /** В проверочной версии платного сброса нет. */
    fun kupitSbros(a: Activity, gotovo: (String) -> Unit) {
        gotovo("В проверочной версии платного сброса нет — используйте код восстановления")
    }

    /** Оплата сброса прошла — проверяем покупку и выполняем сброс. */
    private fun kupitSbrosRezultat(a: Activity, gotovo: (String) -> Unit, r: ProductPurchaseResult) {
        // Passes the application context, which outlives the Activity, to the asynchronous check.
        vypolnitSbros(a.applicationContext, r.purchaseId, gotovo)
    }

    private fun kupitSbrosOshibka(gotovo: (String) -> Unit, e: Throwable) {
        gotovo(if (e is RuStorePaymentException.ProductPurchaseCancelled)
            "Оплата отменена — ключ на месте 💪"
        else "Не получилось: ${e.message ?: e.javaClass.simpleName}")
    }

    private fun vypolnitSbros(
        c: Context,
        id: PurchaseId,
        gotovo: (String) -> Unit = {},
    ) {
        // Fetches the purchase again so the reset depends on RuStore's current status, not on the
        // purchase result alone.
        pay().purchaseInteractor.getPurchase(id)
            .addOnSuccessListener { pk ->
                val potverzh = (pk as? ProductPurchase)?.status == ProductPurchaseStatus.CONFIRMED
                if (!potverzh) {
                    gotovo("RuStore ещё не подтвердил оплату — ключ снимем, как только подтвердит (откройте Оазис позже)")
                    return@addOnSuccessListener
                }
                val uzheZasyechatl = (pk as ProductPurchase).acknowledgementState ==
                    AcknowledgementState.ACKNOWLEDGED
                // Сброс применяем один раз — пока покупка не отмечена как полученная.
                if (!uzheZasyechatl) Zamok.platnyySbros(c)
                // The acknowledgement runs whether or not the reset ran just now. Its result is
                // not observed, so the success message follows immediately. If it does not go
                // through, the purchase stays pending and the sweep in obnovitSpisok picks it up
                // again.
                pay().purchaseInteractor.updateAcknowledgementState(
                    id, AcknowledgementState.ACKNOWLEDGED, null)
                gotovo("Ключ снят. Отметка о платном сбросе осталась на главном экране.")
            }
            .addOnFailureListener {
                // On failure nothing is changed, so a pending purchase stays eligible for a later
                // sweep.
                gotovo("Оплату не проверить сейчас — сброс доделается при следующем открытии Оазиса")
            }
    }

    /**
     * Day without a leading zero, two-digit month and four-digit year, formatted with the Russian
     * locale.
     */
    private fun data(ms: Long): String =
        java.text.SimpleDateFormat("d.MM.yyyy", java.util.Locale("ru")).format(java.util.Date(ms))

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context.
     */
    fun otkryt(c: Context, adres: String) =
        c.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(adres))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    /** Отменить подписку может только сам пользователь в RuStore:
     *  подсказываем путь и открываем RuStore. */
    fun otmenit(c: Context) {
        val rustore = c.packageManager.getLaunchIntentForPackage("ru.vk.store")
        // The instructions toast is shown even when RuStore is not installed. In that case only
        // the toast appears.
        android.widget.Toast.makeText(c,
            "RuStore → Профиль → Подписки → Оазис → Отменить подписку",
            android.widget.Toast.LENGTH_LONG).show()
        if (rustore != null) c.startActivity(rustore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Доступ открыт всегда. */
    fun dostup(c: Context): Boolean = true
}
