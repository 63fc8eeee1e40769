/*
 * Provides the app's shared Compose visuals: a colour palette, a Material 3 theme wrapper and
 * composables for a drawn island picture, a header, a titled card section and a welcome page.
 * Kartinka picks a sky gradient from NEBO by number. It then paints sun, sea, sand, trunk and
 * leaves on a Canvas in that order, so later shapes cover earlier ones, and centres an emoji over
 * the result. Shapka and StranicaPrivetstviya both reuse Kartinka at different heights. The
 * headings and captions take their colours from OazisCveta, which OazisTema also feeds into the
 * Material colour scheme.
 */
package ru.valrevia.oazis

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Пары цветов неба (верх → низ) для картинок; выбираются по номеру по кругу.
private val NEBO = listOf(
    Color(0xFFB3E5FC) to Color(0xFFFFF3E0),
    Color(0xFF81D4FA) to Color(0xFFE1F5FE),
    Color(0xFFFFAB91) to Color(0xFFFFE0B2),
    Color(0xFFCE93D8) to Color(0xFFFFCCBC),
    Color(0xFF5C6BC0) to Color(0xFFB39DDB),
    Color(0xFF80CBC4) to Color(0xFFE0F2F1),
)

/** Цвета Оазиса — одни на всё приложение. */
object OazisCveta {
    val Zelenyy = Color(0xFF43A047)
    val ZelenyyTemnyy = Color(0xFF2E7D32)
    val Fon = Color(0xFFF6FAF7)
    val Tekst = Color(0xFF1B1F1C)
    val Solnce = Color(0xFFFFD54F)
    val Seryy = Color(0xFF6B7280)
    val Myatnyy = Color(0xFFDFF3E4)   // дорожка полос прогресса
}

/** Общие подписи. */
object T {
    const val NAZAD = "← Назад"
}

/**
 * Wraps content in a light Material theme built from OazisCveta, with corner radii of 12, 16 and
 * 24 dp. The inner Surface paints the Fon background and makes Tekst the default content colour
 * for everything inside.
 */
@Composable
fun OazisTema(soderzhimoe: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = OazisCveta.Zelenyy,
            onPrimary = Color.White,
            secondary = OazisCveta.ZelenyyTemnyy,
            background = OazisCveta.Fon,
            onBackground = OazisCveta.Tekst,
            surface = Color.White,
            onSurface = OazisCveta.Tekst,
        ),
        shapes = Shapes(
            small = RoundedCornerShape(12.dp),
            medium = RoundedCornerShape(16.dp),
            large = RoundedCornerShape(24.dp),
        ),
    ) {
        Surface(color = OazisCveta.Fon, contentColor = OazisCveta.Tekst) {
            soderzhimoe()
        }
    }
}

// Картинка-остров: небо, солнце, море, песок и пальма, поверх — крупный эмодзи.
@Composable
fun Kartinka(nomer: Int, emoji: String, vysota: Int = 200) {
    // The number wraps around the six sky pairs. For example, nomer 7 gives 7 % 6 = 1, the second
    // pair.
    val (verh, niz) = NEBO[nomer % NEBO.size]
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(vysota.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(Brush.verticalGradient(listOf(verh, niz))),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height

            // The sun sits near the top right. Its radius is 16% of the height, so a 200-tall
            // picture gets a radius of 32.
            drawCircle(OazisCveta.Solnce, radius = h * 0.16f, center = Offset(w * 0.78f, h * 0.28f))

            // The sea's top edge runs from 72% height at the left to 70% at the right, bowed by
            // the cubic control points. The path is then filled down to the bottom edge.
            val more = Path().apply {
                moveTo(0f, h * 0.72f)
                cubicTo(w * 0.25f, h * 0.66f, w * 0.5f, h * 0.78f, w, h * 0.7f)
                lineTo(w, h)
                lineTo(0f, h)
                close()
            }
            // At 55% opacity, the sky gradient still shows through the sea.
            drawPath(more, Color(0xFF4FC3F7).copy(alpha = 0.55f))

            // The sand mound is a curve from 5% to 40% of the width that rises toward 74% height.
            // close() joins its ends with a straight base at 86% height, inside the sea drawn just
            // before.
            val ostrov = Path().apply {
                moveTo(w * 0.05f, h * 0.86f)
                quadraticBezierTo(w * 0.22f, h * 0.74f, w * 0.4f, h * 0.86f)
                close()
            }
            drawPath(ostrov, Color(0xFFFFE0A3))

            // The trunk has two curved sides that run from the island (80% height) up to 48%
            // height. Its top is only 1.5% of the width across, so it narrows upward.
            val stvol = Path().apply {
                moveTo(w * 0.21f, h * 0.8f)
                quadraticBezierTo(w * 0.24f, h * 0.62f, w * 0.2f, h * 0.48f)
                lineTo(w * 0.215f, h * 0.48f)
                quadraticBezierTo(w * 0.255f, h * 0.62f, w * 0.23f, h * 0.8f)
                close()
            }
            drawPath(stvol, Color(0xFF8D6E63))

            // Листья расходятся от макушки ствола.
            val makushka = Offset(w * 0.207f, h * 0.48f)
            // Each d is a leaf tip's offset from the crown, as fractions of width and height. For
            // w=400 and h=200, the crown is at (82.8, 96) and d=(0.12, 0.07) puts that tip at
            // (130.8, 110).
            for (d in listOf(Offset(-0.12f, 0.06f), Offset(-0.08f, -0.08f), Offset(0.09f, -0.07f), Offset(0.12f, 0.07f))) {
                val list = Path().apply {
                    moveTo(makushka.x, makushka.y)
                    // The upper edge's control point sits halfway in x and an extra 8% of the
                    // height higher, so the leaf arches upward.
                    quadraticBezierTo(
                        makushka.x + d.x * w * 0.5f, makushka.y + d.y * h - h * 0.08f,
                        makushka.x + d.x * w, makushka.y + d.y * h,
                    )
                    // The lower edge returns at 30% of the tip's vertical offset and ends 1% of
                    // the height below the crown. This gives the leaf its thickness.
                    quadraticBezierTo(
                        makushka.x + d.x * w * 0.5f, makushka.y + d.y * h * 0.3f,
                        makushka.x, makushka.y + h * 0.01f,
                    )
                    close()
                }
                drawPath(list, Color(0xFF2E7D32))
            }
        }
        // The emoji is placed after the Canvas in the Box, so it draws on top and is centred by
        // contentAlignment.
        Text(emoji, fontSize = 72.sp)
    }
}

/**
 * Emits its pieces with no container of its own, so the caller's layout stacks them. The picture
 * always uses sky pair 1.
 */
@Composable
fun Shapka(zachem: String, segodnyaRaz: Int) {
    Box(Modifier.fillMaxWidth()) {
        Kartinka(1, "🌴", 170)
    }
    Spacer(Modifier.height(12.dp))
    Text(
        "Оазис",
        color = OazisCveta.ZelenyyTemnyy,
        fontSize = 28.sp,
        fontWeight = FontWeight.Bold,
    )
    // The quoted line is shown only when zachem contains a non-whitespace character.
    if (zachem.isNotBlank()) {
        Text("«$zachem»", color = OazisCveta.Seryy, fontSize = 16.sp)
    }
    // A count of zero or below hides the praise line.
    if (segodnyaRaz > 0) {
        Text(
            "Сегодня тянуло в ленту $segodnyaRaz раз — и ты здесь, а не там 💪",
            color = OazisCveta.Zelenyy,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * The caller's content runs in ColumnScope inside the padded Column, so its children stack below
 * the title after an 8 dp gap.
 */
@Composable
fun Razdel(emoji: String, zagolovok: String, soderzhimoe: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(
                "$emoji  $zagolovok",
                color = OazisCveta.ZelenyyTemnyy,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            soderzhimoe()
        }
    }
}

/**
 * Like Shapka, this emits several children straight into the caller's layout. It uses a taller
 * 260-high picture with centred title and text.
 */
@Composable
fun StranicaPrivetstviya(nomer: Int, emoji: String, zagolovok: String, tekst: String) {
    Kartinka(nomer, emoji, 260)
    Spacer(Modifier.height(24.dp))
    Text(
        zagolovok,
        modifier = Modifier.fillMaxWidth(),
        color = OazisCveta.ZelenyyTemnyy,
        fontSize = 26.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(12.dp))
    Text(
        tekst,
        modifier = Modifier.fillMaxWidth(),
        color = OazisCveta.Seryy,
        fontSize = 17.sp,
        textAlign = TextAlign.Center,
    )
}
