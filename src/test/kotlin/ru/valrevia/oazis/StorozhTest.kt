/*
 * Drives the Storozh accessibility service under Robolectric. Each test sets state through
 * Nastroyki, Zamok, Pokupki or raw prefs, then feeds the service a fake window. It then checks
 * what the service did through shadows (clicked nodes, global actions, toasts, started activities)
 * or through Nastroyki. okno installs a uzel tree as the active window and fires one
 * content-changed event. vkLenta wraps this into a feed screen and returns its messages tab, so a
 * test can see whether that tab was clicked.
 */
package ru.valrevia.oazis

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StorozhTest {

    private lateinit var storozh: Storozh

    @Before fun start() {
        sbrosit()
        storozh = Robolectric.setupService(Storozh::class.java)
    }

    /**
     * Each call obtains a fresh node, so performed actions never carry over between windows. For
     * example, uzel("x:id/a") is a visible leaf with that resource name and null text.
     */
    private fun uzel(id: String? = null, tekst: String? = null, vararg deti: AccessibilityNodeInfo) =
        AccessibilityNodeInfo.obtain().apply {
            viewIdResourceName = id
            text = tekst
            isVisibleToUser = true
            deti.forEach { shadowOf(this).addChild(it) }
        }

    private fun okno(paket: String, koren: AccessibilityNodeInfo) {
        shadowOf(storozh).setRootInActiveWindow(koren)
        storozh.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).apply { packageName = paket })
    }

    /**
     * nextStartedActivity removes the intent it returns and gives null when none is queued, so
     * each call sees only activities started since the previous call.
     */
    private fun otkrytTyaga(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    private fun vkLenta(vararg eshche: AccessibilityNodeInfo): AccessibilityNodeInfo {
        val vkladka = uzel("com.vkontakte.android:id/tab_messages", "Мессенджер").apply { isClickable = true }
        okno("com.vkontakte.android", uzel(null, null, uzel("com.vkontakte.android:id/post_header"), vkladka, *eshche))
        return vkladka
    }

    @Test fun lentaVkUkhoditVSoobshcheniya() {
        assertTrue(Storozh.ekzemplyar === storozh)
        val vkladka = vkLenta()
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(vkladka).performedActions)
    }

    /**
     * Three cases must leave the tab untouched: a msg_list node on the same screen, a closed set
     * naming only "youtube", and mode "vykl" even with "vk" closed.
     */
    @Test fun soobshcheniyaINeZakrytyeLentyNeTrogayutsya() {
        assertTrue(shadowOf(vkLenta(uzel("com.vkontakte.android:id/msg_list"))).performedActions.isEmpty())
        Nastroyki.setZakrytye(ctx, setOf("youtube"))
        assertTrue(shadowOf(vkLenta()).performedActions.isEmpty())
        Nastroyki.setZakrytye(ctx, setOf("vk"))
        Nastroyki.setRezhim(ctx, "vykl")
        assertTrue(shadowOf(vkLenta()).performedActions.isEmpty())
    }

    @Test fun shortsOtkryvayutEkranTyagi() {
        okno("com.google.android.youtube", uzel(null, null, uzel("com.google.android.youtube:id/reel_player")))
        val i = otkrytTyaga()!!
        assertEquals(TyagaActivity::class.java.name, i.component!!.className)
        assertEquals("com.google.android.youtube", i.getStringExtra("paket"))
        // The default here is true, so the assertion passes only if the service wrote
        // celikom=false explicitly, unlike the whole-app case below.
        assertFalse(i.getBooleanExtra("celikom", true))
    }

    @Test fun zakrytoeCelikomPuskaetTolkoPoRazresheniyu() {
        Nastroyki.setCelye(ctx, setOf("com.example.igra"))
        okno("com.example.igra", uzel())
        assertTrue(otkrytTyaga()!!.getBooleanExtra("celikom", false))
        Nastroyki.razreshit(ctx, 5)
        okno("com.example.igra", uzel())
        assertNull(otkrytTyaga())
        // Разрешение кончилось — снова экран тяги.
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.MINUTES)
        okno("com.example.igra", uzel())
        assertTrue(otkrytTyaga() != null)
    }

    /**
     * The package is both fully closed and granted 10 minutes, but the pause must win: one Home
     * and the pause toast are expected.
     */
    @Test fun pauzaPokupokSilneeZakrytogoCelikomSMinutami() {
        val ozon = "ru.ozon.app.android"
        Nastroyki.setCelye(ctx, setOf(ozon))
        Pokupki.setRazresheno(ctx, true)
        Pokupki.most(ctx, "pauza_magazinov", Bundle().apply { putLong("do", System.currentTimeMillis() + 3_600_000L) })
        Nastroyki.razreshit(ctx, 10)
        okno(ozon, uzel())
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(storozh).globalActionsPerformed)
        assertEquals("🛍 Пауза покупок: магазины закрыты", ShadowToast.getTextOfLatestToast())
    }

    @Test fun limitDaetSeansRazVIntervalINeChashche() {
        val p = "com.example.igra"
        Nastroyki.setCelye(ctx, setOf(p))
        Nastroyki.setLimit(ctx, p, 180, 10)
        okno(p, uzel())
        assertNull(otkrytTyaga())
        // nachalo is the start of the session just opened, about now, because that session ends 10
        // minutes after it starts.
        val nachalo = Nastroyki.seansKonec(ctx, p) - 10 * 60_000L
        // Сеанс кончился минуту назад: до следующего ещё далеко.
        prefs().edit().putLong("seans_$p", nachalo - 60_000L).commit()
        okno(p, uzel())
        assertTrue(otkrytTyaga() != null)
        // С начала прошлого сеанса прошло больше 3 часов: новый сеанс.
        prefs().edit().putLong("seans_$p", nachalo - 171 * 60_000L).commit()
        okno(p, uzel())
        assertNull(otkrytTyaga())
        assertTrue(Nastroyki.seansKonec(ctx, p) > nachalo)
    }

    @Test fun minutyVOtkrytoyLenteSchitayutsya() {
        Nastroyki.setRezhim(ctx, "svoboda")
        vkLenta()
        ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS)
        vkLenta()
        assertEquals(1, Nastroyki.minutSegodnya(ctx))
    }

    @Test fun smenaVremeniZakryvaetLentyNa12Chasov() {
        Nastroyki.setRezhim(ctx, "vykl")
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 3_600_000L)
        ctx.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        // Broadcasts are delivered through the main looper, so it is idled before the flags are
        // read.
        ShadowLooper.idleMainLooper()
        assertTrue(Nastroyki.shtrafZaVremya(ctx))
        assertTrue(Nastroyki.lentyZakryty(ctx))
        // Once the penalty has closed the feeds, the tab is clicked even in mode "vykl", which
        // left it alone in the earlier test.
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(vkLenta()).performedActions)
    }

    @Test fun svoiNastroykiSkryvayutsyaPokaKlyuchZakryt() {
        okno("com.android.settings", uzel(null, null, uzel(null, "Оазис")))
        assertTrue(shadowOf(storozh).globalActionsPerformed.isEmpty())
        Zamok.postavit(ctx, "4321", "мама", false)
        okno("com.android.settings", uzel(null, null, uzel(null, "Оазис")))
        assertEquals(listOf(android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(storozh).globalActionsPerformed)
    }

    /**
     * The log must name nodes by the part after ":id/" in tree order from the root and give the
     * selected node's text as a tab. The message text must not appear.
     */
    @Test fun razvedkaPishetImenaElementovBezTeksta() {
        Nastroyki.setRazvedka(ctx, true)
        okno("org.telegram.messenger", uzel("org.telegram.messenger:id/chat_list", null,
            uzel("org.telegram.messenger:id/message_text", "Привет, это личное"),
            uzel(null, "Чаты").apply { isSelected = true }))
        val zapis = Storozh.faylRazvedki(ctx).readText()
        assertTrue(zapis, "org.telegram.messenger: chat_list message_text [вкладка: Чаты]" in zapis)
        assertFalse("Привет" in zapis)
    }
}
