/*
 * Holds ready-made composable lambdas that dialogs pass into Material 3 slot parameters, so each
 * label, icon and title is built once as an object field instead of being written inline in every
 * dialog. Fields typed @Composable () -> Unit fit plain slots such as icons, placeholders, labels
 * and titles, and must arrange their own children, which is why some wrap them in a Row or Box.
 * Fields typed @Composable RowScope.() -> Unit fit button content slots, where the button's Row
 * places icon, Spacer and Text side by side. No field holds or reads state, so they can be used in
 * any order.
 */
package com.tellemex.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.FlipCameraAndroid
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Waves
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellemex.ui.theme.*

// Shared, state-free composable slots used by the dialogs.
object DialogSlots {
    // The object creates each lambda once, so a caller gets the same instance on every
    // recomposition. The contentDescription lets screen readers announce this icon-only control.
    // The close icons here differ only in tint, and are kept as separate fields so that one can
    // change without affecting the others.
    internal val commentsCloseIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.Close, contentDescription = "Close", tint = fishTokTextSecondary)
    }
    
    // Drawn at 12sp in the secondary text color, so the hint reads smaller and fainter than typed
    // text.
    internal val commentPlaceholder: @Composable () -> Unit = @Composable {
        Text("Add an angler note...", color = fishTokTextSecondary, fontSize = 12.sp)
    }
    
    // The explicit 18dp size overrides the Material Icon default of 24dp, keeping the send glyph
    // compact beside the input.
    internal val sendCommentIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.Send, contentDescription = "Send", modifier = Modifier.size(18.dp), tint = fishTokPrimary)
    }
    
    // A title slot is a plain lambda with no row layout of its own, so it supplies a Row to keep
    // the icon and text on one line, centered vertically. The icon has a null description because
    // the text beside it already names the action, which avoids a duplicate announcement.
    internal val shareTitle: @Composable () -> Unit = @Composable {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Share, contentDescription = null, tint = fishTokSecondary)
            Spacer(modifier = Modifier.width(8.dp))
            Text("Share with Anglers", fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
    }
    
    // The RowScope receiver matches the content parameter of Material 3 Button and TextButton, so
    // this lambda can be passed directly as a button's content.
    internal val shareCloseLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Close", color = fishTokSecondary)
    }
    
    internal val productCloseIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.Close, contentDescription = "Close", tint = fishTokTextPrimary)
    }
    
    // Emits three children straight into the caller's RowScope with no Row of its own: a 15dp
    // icon, a 4dp gap, then the text. The icon has no tint, so it takes the button's content color
    // through LocalContentColor and stays matched to the text.
    internal val productMessageLabel: @Composable RowScope.() -> Unit = @Composable {
        Icon(Icons.Default.Chat, contentDescription = null, modifier = Modifier.size(15.dp))
        Spacer(modifier = Modifier.width(4.dp))
        Text("Message", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
    
    internal val productBuyNowLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Buy Now", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
    
    // At 17dp, this icon sits slightly smaller than the 18dp send icon and well under the 24dp
    // default.
    internal val productShareIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.Share, contentDescription = "Share", modifier = Modifier.size(17.dp), tint = fishTokSecondary)
    }
    
    // Shown as a field label, in the secondary color with the default text size.
    internal val inquiryMessageLabel: @Composable () -> Unit = @Composable {
        Text("Your Message", color = fishTokTextSecondary)
    }
    
    internal val sendInquiryLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Send Inquiry", fontWeight = FontWeight.Bold)
    }
    
    internal val inquiryCancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel", color = fishTokTextSecondary)
    }
    
    // No size is given, so the icon renders at the 24dp default.
    internal val flipCameraIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.FlipCameraAndroid, contentDescription = "Flip Camera", tint = fishTokSecondary)
    }
    
    // At 30dp, this is the largest icon here. The fixed white tint ignores both the theme colors
    // and the surrounding content color.
    internal val endCallIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.CallEnd, contentDescription = "End Call", modifier = Modifier.size(30.dp), tint = Color.White)
    }
    
    internal val markReadLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Mark Read", color = fishTokSecondary, fontSize = 12.sp)
    }
    
    internal val clearNotificationsLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Clear", color = fishTokTextSecondary, fontSize = 12.sp)
    }
    
    // The icon has no tint, so the icon and the text both follow the button's content color. A 6dp
    // spacer separates the 16dp icon from the label.
    internal val testCatchAlertLabel: @Composable RowScope.() -> Unit = @Composable {
        Icon(Icons.Default.NotificationsActive, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text("Send Test Catch Alert", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
    
    // The muted tint and 16dp size make this per-item control lighter than the dialog-level close
    // icon below it.
    internal val deleteNotificationIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.Close, contentDescription = "Delete notification", modifier = Modifier.size(16.dp), tint = fishTokTextMuted)
    }
    
    internal val notificationsCloseIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.Close, contentDescription = "Close", tint = fishTokTextSecondary)
    }
    
    // The 10dp horizontal and 5dp vertical padding lives inside this slot, so it adds to any
    // padding the caller applies. It also insets the content from any background drawn behind it.
    // CenterVertically lines the 14dp icon up with the 11sp text.
    internal val changeBannerLabel: @Composable () -> Unit = @Composable {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.PhotoCamera, contentDescription = null, modifier = Modifier.size(14.dp), tint = fishTokSecondary)
            Spacer(modifier = Modifier.width(4.dp))
            Text("Change Banner", color = fishTokSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
    
    // Uses the same layout as changeBannerLabel except for the glyph and a 13dp icon. If the two
    // should stay alike, edit them together.
    internal val uploadPhotoLabel: @Composable () -> Unit = @Composable {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.FileUpload, contentDescription = null, modifier = Modifier.size(13.dp), tint = fishTokSecondary)
            Spacer(modifier = Modifier.width(4.dp))
            Text("Upload Photo", color = fishTokSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
    
    // The Box has no modifier, so it wraps the 18dp icon. Alignment.Center matters only when the
    // incoming constraints force a larger minimum size. For example, with a 48dp minimum the icon
    // sits (48 - 18) / 2 = 15dp in from each edge.
    internal val pickAvatarIcon: @Composable () -> Unit = @Composable {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                Icons.Default.AddPhotoAlternate,
                contentDescription = "Pick from gallery",
                modifier = Modifier.size(18.dp),
                tint = fishTokSecondary
            )
        }
    }
    
    internal val pickBannerIcon: @Composable () -> Unit = @Composable {
        Box(contentAlignment = Alignment.Center) {
            Icon(Icons.Default.Image, contentDescription = "Pick banner", modifier = Modifier.size(18.dp), tint = fishTokSecondary)
        }
    }
    
    // 11sp text, smaller than the display-name and bio labels, which use the default size.
    internal val avatarUrlLabel: @Composable () -> Unit = @Composable {
        Text("Profile Photo URL / URI", color = fishTokTextSecondary, fontSize = 11.sp)
    }
    
    internal val bannerUrlLabel: @Composable () -> Unit = @Composable {
        Text("Profile Banner URL / URI", color = fishTokTextSecondary, fontSize = 11.sp)
    }
    
    internal val displayNameLabel: @Composable () -> Unit = @Composable {
        Text("Display Name", color = fishTokTextSecondary)
    }
    
    internal val bioLabel: @Composable () -> Unit = @Composable {
        Text("Angling Bio", color = fishTokTextSecondary)
    }
    
    internal val editProfileCancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel", color = fishTokTextSecondary)
    }
    
    // The icon has no tint, so it takes the button's content color. A 6dp gap separates it from
    // the bold label.
    internal val saveProfileLabel: @Composable RowScope.() -> Unit = @Composable {
        Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text("Save Profile & Banner", fontWeight = FontWeight.Bold)
    }
    
    // The 6dp by 2dp padding is applied inside the slot, so any background the caller draws around
    // this badge keeps that inset around the text.
    internal val ukBadge: @Composable () -> Unit = @Composable {
        Text(
            "UK",
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = fishTokSecondary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
    
    internal val usernameLabel: @Composable () -> Unit = @Composable {
        Text("Username (@handle)", color = fishTokTextSecondary)
    }
    
    // A decorative leading icon with a null description, because the field's label already names
    // the input.
    internal val usernameIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.Person, contentDescription = null, tint = fishTokSecondary)
    }
    
    internal val emailIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.Email, contentDescription = null, tint = fishTokSecondary)
    }
    
    // Same style as the username label, so the form fields look consistent.
    internal val passwordLabel: @Composable () -> Unit = @Composable {
        Text("Password", color = fishTokTextSecondary)
    }
    
    internal val passwordIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.Lock, contentDescription = null, tint = fishTokSecondary)
    }
    
    // The white tint is fixed rather than taken from the theme, unlike the other close icons.
    internal val anglerProfileCloseIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White)
    }
    
    internal val messageAnglerLabel: @Composable RowScope.() -> Unit = @Composable {
        Icon(Icons.Default.Send, contentDescription = null, modifier = Modifier.size(16.dp), tint = fishTokSecondary)
        Spacer(modifier = Modifier.width(6.dp))
        Text("Message", fontWeight = FontWeight.Bold)
    }
    
    // Icon and text both set fishTokSecondary explicitly, so this label ignores the button's
    // content color.
    internal val viewProfileOnWebLabel: @Composable RowScope.() -> Unit = @Composable {
        Icon(Icons.Default.OpenInBrowser, contentDescription = null, modifier = Modifier.size(16.dp), tint = fishTokSecondary)
        Spacer(modifier = Modifier.width(8.dp))
        Text("View Profile on anglerhub.example", color = fishTokSecondary, fontSize = 13.sp)
    }
    
    // fishTokLiveRed marks this as a destructive action, set apart from the neighboring labels.
    internal val blockUserLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Block user", color = fishTokLiveRed, fontSize = 12.sp)
    }
    
    internal val settingsCloseIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.Close, contentDescription = "Close", tint = fishTokTextSecondary)
    }
    
    // Bite Alarm and Reel Drag share the same layout (16dp icon, 4dp gap, 11sp bold text). They
    // differ only in glyph and color, fishTokSecondary here and fishTokAccentGold below.
    internal val biteAlarmLabel: @Composable RowScope.() -> Unit = @Composable {
        Icon(Icons.Default.GraphicEq, contentDescription = null, modifier = Modifier.size(16.dp), tint = fishTokSecondary)
        Spacer(modifier = Modifier.width(4.dp))
        Text("Bite Alarm", color = fishTokSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
    
    internal val reelDragLabel: @Composable RowScope.() -> Unit = @Composable {
        Icon(Icons.Default.Waves, contentDescription = null, modifier = Modifier.size(16.dp), tint = fishTokAccentGold)
        Spacer(modifier = Modifier.width(4.dp))
        Text("Reel Drag", color = fishTokAccentGold, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
    
    // No color is set, so the text follows the enclosing button's content color.
    internal val unblockLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Unblock / unmute", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
    
    // Child Safety, Privacy Policy and Delete Account share one pattern: an untinted 18dp icon, an
    // 8dp gap and SemiBold text. The button's content color therefore decides how they look.
    internal val childSafetyLabel: @Composable RowScope.() -> Unit = @Composable {
        Icon(Icons.Default.Flag, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Text("Child Safety & Report", fontWeight = FontWeight.SemiBold)
    }
    
    internal val privacyPolicyLabel: @Composable RowScope.() -> Unit = @Composable {
        Icon(Icons.Default.PrivacyTip, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Text("Privacy Policy", fontWeight = FontWeight.SemiBold)
    }
    
    // Plain text with default size and weight, lighter in emphasis than the icon rows above it.
    internal val termsLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Community rules & terms")
    }
    
    internal val feedbackLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Send tester feedback")
    }
    
    internal val deleteAccountLabel: @Composable RowScope.() -> Unit = @Composable {
        Icon(Icons.Default.DeleteForever, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Text("Delete Account", fontWeight = FontWeight.SemiBold)
    }
    
    // fishTokLike is applied to both icon and text, overriding the button's content color so the
    // two always match.
    internal val logOutLabel: @Composable RowScope.() -> Unit = @Composable {
        Icon(Icons.Default.Logout, contentDescription = null, modifier = Modifier.size(16.dp), tint = fishTokLike)
        Spacer(modifier = Modifier.width(6.dp))
        Text("Log Out", color = fishTokLike, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
    
    // The untinted 18dp icon and the 14sp bold text both take the button's content color.
    internal val saveSettingsLabel: @Composable RowScope.() -> Unit = @Composable {
        Icon(Icons.Default.Save, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text("Save", fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
    
}
