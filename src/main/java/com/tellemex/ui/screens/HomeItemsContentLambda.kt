/*
 * Draws one row of a lazy list of profiles. Given the row scope and index, it looks up the profile
 * in items and renders AnglerStoryItem with the online flag, the showOnlineStatus setting and a
 * click handler. Both State values are read during composition. The click handler is kept in the
 * composer's memory, keyed by viewModel and profile.
 */
package com.tellemex.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.tellemex.data.model.UserAppSettings
import com.tellemex.data.model.UserProfile
import com.tellemex.ui.viewmodel.FishTokViewModel

import kotlin.jvm.internal.Lambda

class HomeItemsContentLambda(
    private val items: List<UserProfile>,
    private val viewModel: FishTokViewModel,
    private val isOnlineDelegate: State<Boolean>,
    private val appSettingsDelegate: State<UserAppSettings>
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Compose change flags for scope and index; skip when neither changed
        var dirty = changed
        // When the caller gives no info on scope in bits 6, ask the composer: 4 means changed and
        // 2 means unchanged.
        if (changed and 6 == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        // Likewise for index in bits 48: 32 means changed and 16 means unchanged.
        if (changed and 48 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip only when the masked flags equal 146 and the composer permits skipping; the
        // previous output is then kept.
        if (dirty and 147 == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        // index must be within items.indices, or this throws.
        val profile = items[index]
        composer.startReplaceGroup(343371031)
        sourceInformation(composer, "C*158@6512L37,154@6270L309:HomeScreen.kt#z4ixm")
        val isOnline = isOnlineDelegate.value
        val showOnlineStatus = appSettingsDelegate.value.showOnlineStatus
        sourceInformationMarkerStart(composer, -820200036, "CC(remember):HomeScreen.kt#9igjgp")
        // Rebuild the handler only when viewModel is another instance, profile changed, or nothing
        // is stored yet.
        val changedInputs = composer.changedInstance(viewModel) or composer.changed(profile)
        var remembered = composer.rememberedValue()
        if (changedInputs || remembered === Composer.Empty) {
            remembered = AnglerStoryClick(viewModel, profile)
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val onClick = remembered as () -> Unit
        sourceInformationMarkerEnd(composer)
        AnglerStoryItem(profile, isOnline, showOnlineStatus, onClick, composer, 0, 0)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
