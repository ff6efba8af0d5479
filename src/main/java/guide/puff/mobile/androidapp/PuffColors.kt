/*
 * Holds the app's Compose color constants as 32-bit ARGB literals, where the top byte is alpha and
 * 0xFF means fully opaque. Raw palette steps come first. Role names for surfaces, text, borders
 * and accent follow, and most of them point at those steps, so changing a palette value changes
 * every role that aliases it.
 */
package guide.puff.mobile.androidapp

import androidx.compose.ui.graphics.Color

object PuffColors {
    // Neutral Olive
    val olive950 = Color(0xFF12140F)
    val olive900 = Color(0xFF1C1F18)
    val olive800 = Color(0xFF252A1F)
    val olive700 = Color(0xFF333A29)
    val olive600 = Color(0xFF4A5A3A)
    val olive500 = Color(0xFF5E7048)
    val olive400 = Color(0xFF7C8F63)
    // Tan
    val tan700 = Color(0xFF6B563A)
    val tan600 = Color(0xFF8A7452)
    val tan500 = Color(0xFFA68C63)
    val tan400 = Color(0xFFC9A86A)
    // Paper
    val paper100 = Color(0xFFF6F3EA)
    // Ink
    val ink900 = Color(0xFF14160F)
    // Ember
    val ember600 = Color(0xFFC94E12)
    val ember500 = Color(0xFFE8621F)
    val ember400 = Color(0xFFF27F3E)
    // Semantic
    val success = Color(0xFF4F8759)
    val danger = Color(0xFFC94433)
    val warning = Color(0xFFD69324)
    val info = Color(0xFF4C6B7E)

    val surfaceApp = olive950
    val surfaceRaised = olive900
    val surfaceCard = olive800
    val textPrimary = paper100
    /**
     * These two text roles are literal colors, so they do not follow any palette change.
     */
    val textSecondary = Color(0xFFC7C2AC)
    val textTertiary = Color(0xFF8D8873)
    val borderSubtle = olive700
    val borderDefault = tan700
    val borderStrong = tan500
    val accent = ember500
    val accentStrong = ember600
    val accentSoft = Color(0x29E8621F) // ember500 @ 0.16
    val overlay = Color(0xB812140F) // olive950 @ 0.72
}
