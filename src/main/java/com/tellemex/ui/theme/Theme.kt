/*
 * Defines the app's dark palette once, gives each colour a second capitalised name that points at
 * the same Color, and maps part of the palette onto Material 3 colour roles. FishTokTheme installs
 * that scheme around the content it is given. Composables that read MaterialTheme.colorScheme
 * inside it get these roles.
 */
package com.tellemex.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Palette: each colour is declared once; the FishTok… spelling is the same value.
val fishTokDarkBg = Color(0xFF07111F)
/**
 * Each hex literal is ARGB. The leading FF makes the colour fully opaque.
 */
val fishTokCardBg = Color(0xFF13233A)
val fishTokBorder = Color(0xFF2B3F5C)
// Selected chip fills, under fishTokSecondary text.
val fishTokPrimary = Color(0xFF0E6E66)
// Selected chips and rows: set apart from the card background, under light text.
val fishTokPrimaryContainer = Color(0xFF0F4C5C)
val fishTokSecondary = Color(0xFF7BF7BA)
val fishTokTextPrimary = Color(0xFFF1F5F9)
val fishTokTextSecondary = Color(0xFF9FB3C8)
val fishTokTextMuted = Color(0xFF7C8DA3)
val fishTokLiveRed = Color(0xFFEF4444)
val fishTokGold = Color(0xFFFBBF24)
val fishTokAccentGold = Color(0xFFF59E0B)
val fishTokLike = Color(0xFFFF4D6D)
// Avatar circles: both light and dark initials stay readable on it.
val fishTokAccent = Color(0xFF3B82A0)

/**
 * Without the rename, this getter and the one for fishTokDarkBg would both compile to
 * getFishTokDarkBg and clash on the JVM. Every alias below is renamed the same way.
 */
@get:JvmName("getFishTokDarkBgColor")
val FishTokDarkBg = fishTokDarkBg
@get:JvmName("getFishTokCardBgColor")
val FishTokCardBg = fishTokCardBg
@get:JvmName("getFishTokBorderColor")
val FishTokBorder = fishTokBorder
@get:JvmName("getFishTokPrimaryColor")
val FishTokPrimary = fishTokPrimary
@get:JvmName("getFishTokPrimaryContainerColor")
val FishTokPrimaryContainer = fishTokPrimaryContainer
@get:JvmName("getFishTokSecondaryColor")
val FishTokSecondary = fishTokSecondary
@get:JvmName("getFishTokTextPrimaryColor")
val FishTokTextPrimary = fishTokTextPrimary
@get:JvmName("getFishTokTextSecondaryColor")
val FishTokTextSecondary = fishTokTextSecondary
@get:JvmName("getFishTokTextMutedColor")
val FishTokTextMuted = fishTokTextMuted
@get:JvmName("getFishTokLiveRedColor")
val FishTokLiveRed = fishTokLiveRed
@get:JvmName("getFishTokGoldColor")
val FishTokGold = fishTokGold
@get:JvmName("getFishTokAccentGoldColor")
val FishTokAccentGold = fishTokAccentGold
@get:JvmName("getFishTokLikeColor")
val FishTokLike = fishTokLike
@get:JvmName("getFishTokAccentColor")
val FishTokAccent = fishTokAccent

/**
 * Built once and kept private, so callers reach these roles only through FishTokTheme. Roles not
 * named here keep darkColorScheme's defaults. All three surfaceContainer levels use the card
 * background, so raised Material surfaces look the same as cards instead of getting lighter with
 * elevation.
 */
private val FishTokColors = darkColorScheme(
    // Material's accent (buttons, outlined and text buttons, switches) on the dark surfaces.
    primary = fishTokSecondary,
    onPrimary = fishTokDarkBg,
    primaryContainer = fishTokPrimaryContainer,
    onPrimaryContainer = fishTokTextPrimary,
    secondary = fishTokSecondary,
    onSecondary = fishTokDarkBg,
    tertiary = fishTokGold,
    background = fishTokDarkBg,
    onBackground = fishTokTextPrimary,
    surface = fishTokCardBg,
    onSurface = fishTokTextPrimary,
    surfaceVariant = fishTokCardBg,
    onSurfaceVariant = fishTokTextSecondary,
    surfaceContainer = fishTokCardBg,
    surfaceContainerHigh = fishTokCardBg,
    surfaceContainerHighest = fishTokCardBg,
    outline = fishTokBorder,
    error = fishTokLiveRed,
)

/**
 * Only the colour scheme is replaced. Typography and shapes stay at MaterialTheme's defaults.
 */
@Composable
fun FishTokTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = FishTokColors, content = content)
}
