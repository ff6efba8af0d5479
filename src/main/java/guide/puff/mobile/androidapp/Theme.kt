/*
 * Builds the app's Material 3 theme from fixed values: a dark color scheme drawn from PuffColors,
 * the Oswald, PT Sans and JetBrains Mono families, a type scale, corner shapes and a standalone
 * monospace style. The display and body helpers turn a point size into a TextStyle and multiply
 * that size to get the line height. variableFont registers each weight of a variable font file.
 * PuffTheme hands the scheme, shapes and typography to MaterialTheme for its content.
 */
package guide.puff.mobile.androidapp

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * tertiaryContainer and onTertiaryContainer are not given here, so they keep darkColorScheme's
 * defaults; several container slots share one olive shade.
 */
val PuffColorScheme: ColorScheme = darkColorScheme(
    primary = PuffColors.accent,
    onPrimary = PuffColors.paper100,
    primaryContainer = PuffColors.accentStrong,
    onPrimaryContainer = PuffColors.paper100,
    inversePrimary = PuffColors.accentStrong,
    secondary = PuffColors.tan400,
    onSecondary = PuffColors.ink900,
    secondaryContainer = PuffColors.olive700,
    onSecondaryContainer = PuffColors.textPrimary,
    tertiary = PuffColors.info,
    onTertiary = PuffColors.paper100,
    background = PuffColors.surfaceApp,
    onBackground = PuffColors.textPrimary,
    surface = PuffColors.surfaceRaised,
    onSurface = PuffColors.textPrimary,
    surfaceVariant = PuffColors.surfaceCard,
    onSurfaceVariant = PuffColors.textSecondary,
    surfaceTint = PuffColors.olive600,
    inverseSurface = PuffColors.paper100,
    inverseOnSurface = PuffColors.ink900,
    error = PuffColors.danger,
    onError = PuffColors.paper100,
    errorContainer = Color(0x2EC94433),
    onErrorContainer = PuffColors.danger,
    outline = PuffColors.borderDefault,
    outlineVariant = PuffColors.borderSubtle,
    scrim = PuffColors.overlay,
    surfaceBright = PuffColors.olive700,
    surfaceContainer = PuffColors.olive800,
    surfaceContainerHigh = PuffColors.olive800,
    surfaceContainerHighest = PuffColors.olive700,
    surfaceContainerLow = PuffColors.olive900,
    surfaceContainerLowest = PuffColors.olive950,
    surfaceDim = PuffColors.olive950,
)

/**
 * One variable font file is registered four times, once per weight, and variableFont pins the
 * file's weight axis for each entry.
 */
val OswaldFamily = FontFamily(
    variableFont(R.font.oswald_variable, FontWeight.Normal),
    variableFont(R.font.oswald_variable, FontWeight.Medium),
    variableFont(R.font.oswald_variable, FontWeight.SemiBold),
    variableFont(R.font.oswald_variable, FontWeight.Bold),
)

val PtSansFamily = FontFamily(
    Font(R.font.pt_sans_regular, FontWeight.Normal),
    Font(R.font.pt_sans_bold, FontWeight.Bold),
)

val JetBrainsMonoFamily = FontFamily(
    variableFont(R.font.jetbrains_mono_variable, FontWeight.Normal),
    variableFont(R.font.jetbrains_mono_variable, FontWeight.Medium),
)

// Letter spacing 0.04em for the display styles and labelMedium.
private val TrackingWide = 0.04.em

/**
 * Top-level vals initialise in textual order, so OswaldFamily, PtSansFamily and TrackingWide must
 * stay above this or they would be read before being set. For example, displayLarge is 48sp on a
 * 52.8sp line height. headlineSmall takes the defaults, Medium weight and 18 × 1.3 = 23.4sp.
 * bodyLarge is 16sp on 24sp.
 */
val PuffTypography = Typography(
    displayLarge = display(48, FontWeight.SemiBold, 1.1),
    displayMedium = display(36, FontWeight.SemiBold, 1.1),
    displaySmall = display(28, FontWeight.SemiBold, 1.1),
    headlineLarge = display(28, FontWeight.SemiBold),
    headlineMedium = display(22, FontWeight.SemiBold),
    headlineSmall = display(18),
    titleLarge = display(22),
    titleMedium = display(18),
    titleSmall = display(14),
    bodyLarge = body(16),
    bodyMedium = body(14),
    bodySmall = body(12),
    labelLarge = display(16, lineHeight = 1.2),
    labelMedium = body(12, FontWeight.Bold).copy(letterSpacing = TrackingWide),
    labelSmall = body(11),
)

/** Monospace style for use outside the M3 typography slots. */
val monoTextStyle: TextStyle = TextStyle(
    fontFamily = JetBrainsMonoFamily,
    fontSize = 13.sp,
    lineHeight = 18.sp,
)

/** Corner radii for the M3 shape slots. */
val PuffShapes = Shapes(
    extraSmall = RoundedCornerShape(3.dp),
    small = RoundedCornerShape(6.dp),
    medium = RoundedCornerShape(8.dp),
    large = RoundedCornerShape(12.dp),
    extraLarge = RoundedCornerShape(12.dp),
)

/**
 * Sets the wght variation axis to the numeric weight (SemiBold gives 600), so the variable file
 * draws at the weight it is registered under.
 */
private fun variableFont(resId: Int, weight: FontWeight): Font =
    Font(
        resId = resId,
        weight = weight,
        variationSettings = FontVariation.Settings(FontVariation.weight(weight.weight)),
    )

/**
 * Oswald with wide tracking; the line height is size times the multiplier, so display(22) gives
 * 22sp on 28.6sp.
 */
private fun display(size: Int, weight: FontWeight = FontWeight.Medium, lineHeight: Double = 1.3): TextStyle =
    TextStyle(
        fontFamily = OswaldFamily,
        fontWeight = weight,
        fontSize = size.sp,
        lineHeight = (size * lineHeight).sp,
        letterSpacing = TrackingWide,
    )

/**
 * PT Sans with no extra tracking and a line height of 1.5 times the size, so body(12) gives 18sp
 * on 18sp.
 */
private fun body(size: Int, weight: FontWeight = FontWeight.Normal): TextStyle =
    TextStyle(
        fontFamily = PtSansFamily,
        fontWeight = weight,
        fontSize = size.sp,
        lineHeight = (size * 1.5).sp,
    )

/**
 * Applies the Puff color scheme, shapes and typography to [content].
 */
@Composable
fun PuffTheme(content: @Composable () -> Unit) {
    // Installs the three values for everything inside content, which reads them back through
    // MaterialTheme.colorScheme, shapes and typography.
    MaterialTheme(
        colorScheme = PuffColorScheme,
        shapes = PuffShapes,
        typography = PuffTypography,
        content = content,
    )
}
