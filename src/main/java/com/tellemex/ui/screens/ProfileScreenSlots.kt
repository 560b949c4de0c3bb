/*
 * Each val holds one fixed composable lambda that the profile screen passes into slot parameters.
 * Because the lambdas live in an object, reading a val gives back the same instance every time.
 * The ones typed with a RowScope receiver fit slots that lay out their content in a row. The
 * others take no receiver and suit plain content slots such as titles.
 */
package com.tellemex.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tellemex.ui.theme.FishTokLike
import com.tellemex.ui.theme.FishTokSecondary

// Shared, non-capturing composable content blocks used by the profile screen.
internal object ProfileScreenSlots {
    /**
     * The only text here in the FishTokLike tint, which sets the destructive choice apart from the
     * plain Cancel label.
     */
    val deleteLabel: @Composable RowScope.() -> Unit = {
        Text("Delete", color = FishTokLike)
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val deleteVideoTitle: @Composable () -> Unit = {
        Text("Delete video?")
    }

    /**
     * Padding sits on the inner Row, so the icon and text keep a 10 by 4 dp inset inside whatever
     * container holds this label.
     */
    val editBannerLabel: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon and the text both use FishTokSecondary.
            Icon(
                Icons.Default.CameraAlt,
                contentDescription = "Edit Banner",
                modifier = Modifier.size(13.dp),
                tint = FishTokSecondary
            )
            Spacer(Modifier.width(4.dp))
            Text(
                "Edit Banner",
                color = FishTokSecondary,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    /**
     * Shows no text of its own, so its content description is what names it for screen readers.
     */
    val settingsIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Settings,
            contentDescription = "Settings",
            modifier = Modifier.size(17.dp),
            tint = FishTokSecondary
        )
    }

    /**
     * The icon's content description is null because the Log Out text right beside it already
     * names the action.
     */
    val logOutLabel: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Logout,
            contentDescription = null,
            modifier = Modifier.size(13.dp),
            tint = FishTokLike
        )
        Spacer(Modifier.width(3.dp))
        Text(
            "Log Out",
            color = FishTokLike,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Same 13 dp icon, 3 dp gap and 11 sp bold text as the Log Out label, with no tint set.
     */
    val editProfileLabel: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Edit,
            contentDescription = null,
            modifier = Modifier.size(13.dp)
        )
        Spacer(Modifier.width(3.dp))
        Text(
            "Edit Profile",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Plain text with no icon, styled the same as the Cancel label.
     */
    val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Close")
    }
}
