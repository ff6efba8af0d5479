package guide.puff.mobile.androidapp

import androidx.compose.ui.graphics.Color

/**
 * Colors are 0xAARRGGBB with alpha in the top byte, so 0x29 is 41/255, about 0.16.
 */
object PuffColors {
    // Neutral Olive
    val Olive950 = Color(0xFF12140F)
    val Olive900 = Color(0xFF1C1F18)
    val Olive800 = Color(0xFF252A1F)
    val Olive700 = Color(0xFF333A29)
    val Olive600 = Color(0xFF4A5A3A)
    val Olive500 = Color(0xFF5E7048)
    val Olive400 = Color(0xFF7C8F63)
    // Tan
    val Tan700 = Color(0xFF6B563A)
    val Tan600 = Color(0xFF8A7452)
    val Tan500 = Color(0xFFA68C63)
    val Tan400 = Color(0xFFC9A86A)
    // Paper
    val Paper100 = Color(0xFFF6F3EA)
    // Ink
    val Ink900 = Color(0xFF14160F)
    // Ember
    val Ember600 = Color(0xFFC94E12)
    val Ember500 = Color(0xFFE8621F)
    val Ember400 = Color(0xFFF27F3E)
    // Semantic
    val Success = Color(0xFF4F8759)
    val Danger = Color(0xFFC94433)
    val Warning = Color(0xFFD69324)
    val Info = Color(0xFF4C6B7E)

    /**
     * Roles alias palette values, so changing a palette entry restyles every role built on it.
     * TextSecondary and TextTertiary have no palette entry.
     */
    val SurfaceApp = Olive950
    val SurfaceRaised = Olive900
    val SurfaceCard = Olive800
    val TextPrimary = Paper100
    val TextSecondary = Color(0xFFC7C2AC)
    val TextTertiary = Color(0xFF8D8873)
    val BorderSubtle = Olive700
    val BorderDefault = Tan700
    val BorderStrong = Tan500
    val Accent = Ember500
    val AccentStrong = Ember600
    val AccentSoft = Color(0x29E8621F) // Ember500 @ 0.16
    val Overlay = Color(0xB812140F) // Olive950 @ 0.72
}
