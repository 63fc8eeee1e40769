package ru.valrevia.oazis

import android.view.accessibility.AccessibilityNodeInfo

/**
 * Единый переключатель лент: правила для лент разных приложений.
 *
 * Лента узнаётся по дереву доступности: по признакам view-id, по выбранной вкладке или по
 * словам в тексте. Нижнее меню и шапка лентой не считаются. Если признаков нет — экран не
 * трогаем.
 */
object Lenty {

    // Нижнее меню / шапка — их id лентой не считаем, даже если в них есть признак ленты.
    private val MENYU = listOf("tab", "nav", "bottom", "menu", "toolbar", "action_bar")

    /**
     * The first rule whose package list holds the package and whose key is enabled wins, so a
     * package listed in two rules only ever gets the earlier one.
     */
    val PRAVILA = listOf(
        // YouTube Shorts (YouTube, ReVanced, Vanced) — только по явным признакам shorts/reel.
        Pravilo(
            klyuch = "youtube",
            naimenovanie = "YouTube — Shorts",
            pakety = setOf(
                "com.google.android.youtube",
                "app.revanced.android.youtube",
                "com.vanced.android.youtube"
            ),
            priznakiId = listOf("reel_", "shorts"),
        ),
        // ВКонтакте — лента и клипы. В сообщениях не закрываемся; переход — на вкладку сообщений.
        Pravilo(
            klyuch = "vk",
            naimenovanie = "ВКонтакте — лента и клипы",
            pakety = setOf("com.vkontakte.android"),
            priznakiId = listOf(
                // лента
                "post_header", "vk_feed_photo_view", "posting_button_container",
                // клипы
                "fullscreen_clip", "clip_feed", "clips_wrapper",
            ),
            perekhod = listOf("мессенджер", "сообщения", "messenger", "messages"),
            perekhodId = "tab_messages",
            // сообщения/диалоги — там не закрываемся вообще
            neLenta = listOf("msg_list", "writebar", "im_item_list", "dialog_item", "vkim_"),
        ),
        // Telegram — каналы, узнаются по словам о подписчиках в тексте.
        Pravilo(
            klyuch = "telegram",
            naimenovanie = "Telegram — каналы",
            pakety = setOf("org.telegram.messenger", "org.telegram.messenger.web", "org.thunderdog.challegram"),
            priznakiTeksta = listOf("подписчик", "subscribers"),
        ),
        // TikTok / Дзен — закрываются целиком.
        Pravilo("tiktok", "TikTok", setOf("com.zhiliaoapp.musically", "com.ss.android.ugc.trill"), celikom = true),
        Pravilo("dzen", "Дзен", setOf("ru.zen.android"), celikom = true),
    )

    /** Правило для пакета — только если его переключатель включён пользователем. */
    fun pravilo(paket: String, vklyucheny: Set<String>): Pravilo? =
        PRAVILA.find { paket in it.pakety && it.klyuch in vklyucheny }

    /** Показана ли сейчас именно лента (не меню/шапка). */
    fun etoLenta(pr: Pravilo, koren: AccessibilityNodeInfo?): Boolean {
        // Whole-app rules return before the null check, so they apply even when no window tree is
        // available.
        if (pr.celikom) return true            // приложение закрывается целиком
        if (koren == null) return false

        // Не-лента (например, сообщения) — на ней не закрываемся никогда.
        if (pr.neLenta.isNotEmpty() && estId(koren, pr.neLenta)) return false

        // Depth is capped at 25 and the shared counter at about 600 nodes. If the walk runs out
        // before any sign is found, the screen counts as not a feed and is left alone.
        var poseshcheno = 0
        fun obkhod(uzel: AccessibilityNodeInfo?, glub: Int): Boolean {
            // The counter only grows for non-null nodes within the depth limit, because the
            // earlier conditions short-circuit before the increment.
            if (uzel == null || glub > 25 || poseshcheno++ > 600) return false
            // Невидимую ветку не разбираем.
            if (!uzel.isVisibleToUser) return false

            // This is the full id including the package prefix, lowercased, so both lists match
            // anywhere in it.
            val sobstv = (uzel.viewIdResourceName ?: "").lowercase()
            // The navigation exclusion only blocks check 1. A selected tab is still tested by
            // check 2, because tabs themselves live in the menu.
            val navigatsiya = MENYU.any { sobstv.contains(it) }

            // 1) это поток контента? (и не часть навигации)
            if (!navigatsiya && pr.priznakiId.any { sobstv.contains(it) }) return true

            // 2) выбранная вкладка — лента? (по началу короткого лейбла)
            if (pr.vkladkiLenty.isNotEmpty() && uzel.isSelected) {
                // Text is preferred over the content description. Labels of 25 characters or more
                // are ignored.
                val lab = (uzel.text ?: uzel.contentDescription)?.toString().orEmpty()
                    .lowercase().trim()
                if (lab.isNotEmpty() && lab.length < 25 && pr.vkladkiLenty.any { lab.startsWith(it) }) return true
            }

            // 3) признаки в коротком тексте неглубоких узлов
            if (pr.priznakiTeksta.isNotEmpty() && glub <= 8) {
                // Only the text is checked, not the description, and only at depth 8 or less with
                // under 60 characters.
                val t = (uzel.text?.toString() ?: "").lowercase()
                if (t.length < 60 && pr.priznakiTeksta.any { t.contains(it) }) return true
            }

            // Depth-first search: the first matching node ends the whole walk.
            for (i in 0 until uzel.childCount) {
                if (obkhod(uzel.getChild(i), glub + 1)) return true
            }
            return false
        }
        return obkhod(koren, 0)
    }

    /** Есть ли в дереве видимый узел, чей id начинается с одного из этих кусков */
    private fun estId(koren: AccessibilityNodeInfo?, kuski: List<String>): Boolean {
        var poseshcheno = 0
        fun obkhod(uzel: AccessibilityNodeInfo?, glub: Int): Boolean {
            if (uzel == null || glub > 25 || poseshcheno++ > 800) return false
            if (!uzel.isVisibleToUser) return false
            // Matching uses a prefix of the part after ":id/", so "vkim_" covers every id starting
            // with it. A node without an id never matches.
            val id = uzel.viewIdResourceName?.substringAfter(":id/").orEmpty()
            if (id.isNotEmpty() && kuski.any { id.startsWith(it) }) return true
            for (i in 0 until uzel.childCount) {
                if (obkhod(uzel.getChild(i), glub + 1)) return true
            }
            return false
        }
        return obkhod(koren, 0)
    }

    /**
     * Перейти на вкладку перехода приложения. Ищем вкладку:
     *  — по точному id, если он задан,
     *  — иначе по началу короткого видимого лейбла (текст или описание).
     * Кликаем ближайшего кликабельного предка (не выше четырёх уровней). true — клик выполнен.
     */
    fun perejti(pr: Pravilo, koren: AccessibilityNodeInfo?): Boolean {
        val targetId = pr.perekhodId
        // Nothing to look for without either labels or an id.
        if ((pr.perekhod.isEmpty() && targetId.isEmpty()) || koren == null) return false
        var poseshcheno = 0
        fun naiti(uzel: AccessibilityNodeInfo?, glub: Int): AccessibilityNodeInfo? {
            if (uzel == null || glub > 25 || poseshcheno++ > 800) return null
            // Быстрый путь: точный id вкладки.
            val id = uzel.viewIdResourceName?.substringAfter(":id/").orEmpty()
            // An exact id match skips the visibility check. The label path below requires a
            // visible node.
            if (targetId.isNotEmpty() && id == targetId) return uzel
            val lab = (uzel.text ?: uzel.contentDescription)?.toString().orEmpty().lowercase().trim()
            // По лейблу — только когда id не задан.
            if (targetId.isEmpty() && uzel.isVisibleToUser && lab.length < 25 &&
                pr.perekhod.any { lab.startsWith(it) }) return uzel
            for (i in 0 until uzel.childCount) {
                val r = naiti(uzel.getChild(i), glub + 1)
                if (r != null) return r
            }
            return null
        }
        var cel = naiti(koren, 0) ?: return false
        // Кликаем ближайшего кликабельного предка вверх — это и есть контейнер вкладки.
        for (i in 0 until 4) {
            // The result of the click action itself is returned.
            if (cel.isClickable) return cel.performAction(AccessibilityNodeInfo.ACTION_CLICK)
            cel = cel.parent ?: return false
        }
        return false
    }
}
