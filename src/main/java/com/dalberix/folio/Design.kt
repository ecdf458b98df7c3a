/*
 * Sets up the app's fixed light palette and theme, plus the small drawing and input pieces the
 * screens share. The colour constants feed FolioTheme's colour scheme, and the cover, progress
 * rule, search field and slider also use them directly. BookCover takes its background from the
 * book's hex colour string and picks one of four layouts from motif, sizing its type from the
 * cover's measured width. percentLabel and highlighted are pure functions that build display text.
 * The only state kept is the interaction source that ThinSlider remembers across recompositions.
 */
package com.dalberix.folio

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.round

/** 米白纸面，不是纯白。 */
val Paper = Color(0xFFF4F1EA)

/** 文字不用纯黑。 */
val Ink = Color(0xFF171D20)

/** 次要文字。 */
val Muted = Color(0xFF6B675F)

/** 提示文字和图标。 */
val Faint = Color(0xFF9C978C)

/** 分割线和进度轨底色。 */
val Rule = Color(0xFFDCD6CA)

/** 输入区底色。 */
val Field = Color(0xFFEAE6DC)

/** 强调色：进度轨、滑条和光标都用它。 */
val Accent = Color(0xFFAF3F2B)

// The screens name the same palette in lower case (JVM names apart from the getters above).
@get:JvmName("paperColour") val paper get() = Paper
@get:JvmName("inkColour") val ink get() = Ink
@get:JvmName("mutedColour") val muted get() = Muted
@get:JvmName("faintColour") val faint get() = Faint
@get:JvmName("ruleColour") val rule get() = Rule
@get:JvmName("fieldColour") val field get() = Field
@get:JvmName("accentColour") val accent get() = Accent

/**
 * book.color must be bare hex digits, because "#" is prepended here: "AF3F2B" becomes opaque
 * #AF3F2B, and eight digits are read as AARRGGBB. parseColor throws IllegalArgumentException on
 * any other form.
 */
fun bookColor(book: Book): Color = Color(android.graphics.Color.parseColor("#" + book.color))

/**
 * An empty source selects title, and any non-empty source selects chineseTitle.
 */
val Book.displayTitle: String
    get() = if (source.isEmpty()) title else chineseTitle

/**
 * Integer division truncates to whole ten-thousands: 25,999 gives "2 万词", while 9,999 stays "9999
 * 词" with no grouping.
 */
val Book.lengthLabel: String
    get() = if (wordCount >= 10_000) "${wordCount / 10_000} 万词" else "$wordCount 词"

/** 始终用浅色配色，不跟随系统深色。 */
@Composable
fun FolioTheme(content: @Composable () -> Unit) {
    // Every container surface is Paper except surfaceContainerHighest, which is Field, so Material
    // components keep the paper ground.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Ink,
            onPrimary = Paper,
            secondary = Accent,
            secondaryContainer = Field,
            onSecondaryContainer = Ink,
            background = Paper,
            onBackground = Ink,
            surface = Paper,
            onSurface = Ink,
            surfaceVariant = Field,
            onSurfaceVariant = Muted,
            outline = Rule,
            outlineVariant = Rule,
            surfaceContainer = Paper,
            surfaceContainerHigh = Paper,
            surfaceContainerHighest = Field,
            surfaceContainerLow = Paper,
            surfaceContainerLowest = Paper
        ),
        content = content
    )
}

/**
 * 封面生成器：底色取自书的颜色，按 motif 选四种版式之一。
 * 整张封面清空语义，读屏不朗读封面上的文字。
 */
@Composable
fun BookCover(book: Book, modifier: Modifier = Modifier) {
    // The same shape is used for both shadow and clip, so the shadow outline matches the clipped
    // corners.
    val shape = RoundedCornerShape(2.5.dp)
    // 左侧书脊处的一道明暗渐变。
    val sheen = Brush.horizontalGradient(
        0f to Color.Black.copy(alpha = 0.18f),
        0.06f to Color.Transparent,
        0.09f to Color.White.copy(alpha = 0.04f),
        0.13f to Color.Transparent
    )
    // aspectRatio ties height to the incoming width. shadow runs before clip so it is drawn
    // outside the clipped area. The empty semantics block drops every child's text.
    BoxWithConstraints(
        modifier
            .aspectRatio(0.68f)
            .shadow(1.5.dp, shape)
            .clip(shape)
            .background(bookColor(book))
            .clearAndSetSemantics { }
    ) {
        // 字号按封面宽度和书名里最长的词算，再除掉系统字号缩放，版式不随无障碍字号变形。
        val w = maxWidth.value
        // sp sizes are multiplied by fontScale at render, so dividing by it here cancels that
        // scaling.
        val fontScale = LocalDensity.current.fontScale
        // split always returns at least one element, so maxOf never throws. An empty title gives
        // 0, which is raised to 1 on the next line.
        val longest = book.title.split(" ").maxOf { it.length }
        val pad = maxWidth * 0.12f
        // The second term reduces to w / longest. For w = 100 and a longest word of 10 characters,
        // min(15, 10) = 10, and with fontScale 1.3 that gives about 7.69 sp. Words of six
        // characters or fewer hit the 15%-of-width cap.
        val titlePx = minOf(w * 0.15f, w * 0.64f / (longest.coerceAtLeast(1) * 0.64f)) / fontScale

        @Composable
        fun Title(align: TextAlign) = Text(
            book.title, color = Color.White, fontSize = titlePx.sp,
            fontFamily = FontFamily.Serif, textAlign = align,
            lineHeight = (titlePx * 1.15f).sp
        )

        // The 6 sp floor is applied after dividing by fontScale, so on narrow covers the author
        // line still scales with the system setting. At w = 100, 5.8 is raised to 6.
        @Composable
        fun Author() = Text(
            book.author.uppercase(), color = Color.White.copy(alpha = 0.85f),
            fontSize = (w * 0.058f / fontScale).coerceAtLeast(6f).sp,
            fontWeight = FontWeight.Medium, letterSpacing = 1.2.sp, maxLines = 2
        )

        // The sheen is laid down first, so every layout draws over it.
        Box(Modifier.fillMaxSize().background(sheen))
        // Kotlin's % keeps the dividend's sign, so a negative motif gives 0 to -3, and -1 to -3
        // fall to the else layout. Motif 7 gives 3.
        when (book.motif % 4) {
            // 版式 1：细描边框内居中排书名、短线和作者。
            1 -> Box(
                Modifier.fillMaxSize().padding((w * 0.07f).dp)
                    .border(0.75.dp, Color.White.copy(alpha = 0.35f))
            ) {
                // m is used both as the inner padding and as the gap between title, rule and
                // author.
                val m = (w * 0.06f).dp
                // spacedBy with CenterVertically centres the whole group vertically instead of
                // pushing it to the top.
                Column(
                    Modifier.fillMaxSize().padding(m),
                    verticalArrangement = Arrangement.spacedBy(m, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Title(TextAlign.Center)
                    Box(Modifier.width((w * 0.16f).dp).height(1.dp).background(Color.White.copy(alpha = 0.6f)))
                    Author()
                }
            }
            // 版式 2：作者在顶，书名在底部一条细线之下。
            2 -> Column(Modifier.fillMaxSize().padding(pad), verticalArrangement = Arrangement.Top) {
                Author()
                // The weighted spacer takes all the free height, pushing the rule and title to the
                // bottom.
                Spacer(Modifier.weight(1f))
                Box(Modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.5f)))
                Box(Modifier.padding(vertical = (w * 0.08f).dp)) { Title(TextAlign.Start) }
            }
            // 版式 3：右上角一枚淡色的大首字母，书名和作者在左下。
            3 -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // A positive x offset and negative y offset push the glyph partly past the
                // top-right corner, where the outer clip cuts it off. take(1) on an empty title
                // yields "".
                Text(
                    book.title.take(1), Modifier.align(Alignment.TopEnd).offset((w * 0.08f).dp, -(w * 0.12f).dp),
                    color = Color.White.copy(alpha = 0.12f),
                    fontSize = (w * 0.9f / fontScale).sp, fontFamily = FontFamily.Serif
                )
                Column(
                    Modifier.align(Alignment.BottomStart).padding(pad),
                    verticalArrangement = Arrangement.spacedBy((w * 0.05f).dp)
                ) {
                    Title(TextAlign.Start)
                    Author()
                }
            }
            // 版式 0：书名在顶，下接一条短线，作者在底。
            else -> Column(
                Modifier.fillMaxSize().padding(pad),
                verticalArrangement = Arrangement.spacedBy((w * 0.06f).dp)
            ) {
                // Title sits at the top. The weighted spacer below the short rule sends Author to
                // the bottom edge.
                Title(TextAlign.Start)
                Box(Modifier.width((w * 0.22f).dp).height(1.dp).background(Color.White.copy(alpha = 0.6f)))
                Spacer(Modifier.weight(1f))
                Author()
            }
        }
    }
}

/**
 * 进度文字：大于 0 但不到 1% 时也写 1%，只有 0 及以下写 0%。
 */
fun percentLabel(progress: Float): String =
    if (progress <= 0f) "0%" else "${maxOf(1, round(progress * 100).toInt())}%"

/**
 * 进度轨：底色上走强调色。扁平矩形轨，没有圆头圆点。
 */
@Composable
fun ProgressRule(progress: Float, modifier: Modifier = Modifier, thickness: Float = 2f) {
    // The caller's modifier comes first, so fillMaxWidth and the height in dp are applied after
    // whatever the caller set.
    Canvas(modifier.fillMaxWidth().height(thickness.dp)) {
        // The full track is painted first and the accent drawn over it. coerceIn makes values
        // below 0 draw nothing and values above 1 draw a full bar.
        drawRect(Rule)
        drawRect(Accent, size = Size(size.width * progress.coerceIn(0f, 1f), size.height))
    }
}

/** 空状态：一句话和一行说明，不用插画。 */
@Composable
fun EmptyNote(title: String, detail: String) {
    // Title and detail are stacked 6 dp apart, with 32 dp of vertical padding around the pair.
    Column(
        Modifier.fillMaxWidth().padding(vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(title, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Text(detail, color = Muted, fontSize = 13.sp, lineHeight = 20.sp)
    }
}

/** 把查询词在原文里加深并加下划线，其余文字用次要色。 */
fun highlighted(context: String, word: String): AnnotatedString = buildAnnotatedString {
    // Only the first case-insensitive match is styled. For "Hello world" and "WORLD", index is 6:
    // "Hello " stays muted and "world" is underlined in its original case. An empty word gives
    // index 0, so nothing is underlined.
    val index = context.indexOf(word, ignoreCase = true)
    withStyle(SpanStyle(color = Muted)) {
        if (index < 0) append(context)
        else {
            // The split uses word.length, so the underlined span is exactly as long as the query.
            append(context.substring(0, index))
            withStyle(SpanStyle(color = Ink, textDecoration = TextDecoration.Underline)) {
                append(context.substring(index, index + word.length))
            }
            append(context.substring(index + word.length))
        }
    }
}

/**
 * 搜索框：灰底、左侧放大镜、可清除。
 * 有内容时显示清除按钮，为空时只留一小段空白。
 */
@Composable
fun SearchField(
    value: String,
    change: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier,
    textModifier: Modifier = Modifier,
    clearLabel: String = "清除搜索"
) {
    // The row pads only its start. The 40 dp clear button fills the full height at the end.
    Row(
        modifier.fillMaxWidth().height(40.dp).background(Field, RoundedCornerShape(9.dp)).padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The null description marks the magnifier as decorative for screen readers.
        Icon(Icons.Outlined.Search, null, Modifier.size(18.dp), tint = Faint)
        // The field is controlled: typed text shows only after the caller passes the new value
        // back through value.
        BasicTextField(
            value, change, Modifier.weight(1f).then(textModifier),
            textStyle = TextStyle(color = Ink, fontSize = 15.sp),
            singleLine = true,
            cursorBrush = SolidColor(Accent),
            decorationBox = { box ->
                Box {
                    // The hint sits under the inner text field in the same Box and is composed
                    // only while value is empty.
                    if (value.isEmpty()) Text(hint, color = Faint, fontSize = 15.sp)
                    box()
                }
            }
        )
        // The clear button just calls change(""). The field empties only when the caller updates
        // value.
        if (value.isNotEmpty()) {
            IconButton({ change("") }, Modifier.size(40.dp)) {
                Icon(Icons.Outlined.Cancel, clearLabel, Modifier.size(18.dp), tint = Faint)
            }
        } else {
            // This 4 dp plus the 8 dp row spacing gives 12 dp at the end, matching the 12 dp start
            // padding.
            Spacer(Modifier.width(4.dp))
        }
    }
}

/**
 * 细轨滑条：2dp 轨，拇指是一个纯白小圆点。
 */
@Composable
fun ThinSlider(
    value: Float,
    change: (Float) -> Unit,
    modifier: Modifier = Modifier,
    range: ClosedFloatingPointRange<Float> = 0f..1f,
    steps: Int = 0,
    onChangeFinished: (() -> Unit)? = null,
    activeColor: Color = Accent,
    inactiveColor: Color = Rule
) {
    // remember keeps one interaction source across recompositions, shared by the slider and its
    // custom thumb.
    val interaction = remember { MutableInteractionSource() }
    // Transparent tick colours hide the step marks even when steps > 0.
    val colors = SliderDefaults.colors(
        thumbColor = Color.White, activeTrackColor = activeColor,
        activeTickColor = Color.Transparent, inactiveTrackColor = inactiveColor,
        inactiveTickColor = Color.Transparent
    )
    // The custom thumb and track replace the defaults: an 8 dp white dot on a 2 dp track, with no
    // stop indicator and no gap around the thumb.
    Slider(
        value, change, modifier,
        valueRange = range, steps = steps, onValueChangeFinished = onChangeFinished,
        colors = colors, interactionSource = interaction,
        thumb = {
            Box(Modifier.size(8.dp).background(Color.White, CircleShape))
        },
        track = { s ->
            SliderDefaults.Track(
                s, Modifier.height(2.dp), colors = colors,
                drawStopIndicator = null, thumbTrackGapSize = 0.dp
            )
        }
    )
}
