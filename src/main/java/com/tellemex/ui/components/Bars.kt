package com.tellemex.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phishing
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.tellemex.data.model.UserProfile
import com.tellemex.ui.theme.fishTokAccent
import com.tellemex.ui.theme.fishTokBorder
import com.tellemex.ui.theme.fishTokCardBg
import com.tellemex.ui.theme.fishTokDarkBg
import com.tellemex.ui.theme.fishTokLiveRed
import com.tellemex.ui.theme.fishTokPrimaryContainer
import com.tellemex.ui.theme.fishTokSecondary
import com.tellemex.ui.theme.fishTokTextPrimary
import com.tellemex.ui.theme.fishTokTextSecondary
import com.tellemex.ui.viewmodel.AppTab

// Green when online, grey otherwise; nothing when the user hides online status.
@Composable
fun OnlineStatusDot(
    isOnline: Boolean,
    showOnlineStatus: Boolean,
    modifier: Modifier = Modifier,
    size: Dp = 10.dp,
    borderColor: Color = fishTokDarkBg
) {
    if (!showOnlineStatus) return
    Box(
        modifier
            .size(size)
            .clip(CircleShape)
            .background(if (isOnline) Color(0xFF22C55E) else Color(0xFF6B7280))
            .border(1.5.dp, borderColor, CircleShape)
    )
}

@Composable
private fun TopBarAction(label: String, icon: ImageVector, tint: Color, badge: Int = 0, onClick: () -> Unit) {
    Column(
        Modifier.clickable(onClick = onClick).padding(horizontal = 4.dp, vertical = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        BadgedBox(badge = { if (badge > 0) Badge(containerColor = fishTokLiveRed) { Text(if (badge > 99) "99+" else "$badge") } }) {
            Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
        }
        Text(label, color = tint, fontSize = 9.sp)
    }
}

@Composable
fun FishTokTopBar(
    selectedTab: AppTab,
    unreadCount: Int,
    onNotificationClick: () -> Unit,
    onFeedAlertClick: () -> Unit,
    onMessageClick: () -> Unit,
    currentUser: UserProfile?,
    isOnline: Boolean,
    showOnlineStatus: Boolean,
    onProfileClick: () -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(fishTokDarkBg)
            .statusBarsPadding()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Icon(Icons.Default.Phishing, contentDescription = null, tint = fishTokSecondary)
        Text("FishTok UK", color = fishTokTextPrimary, fontSize = 16.sp, maxLines = 1, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        TopBarAction("Catch Alert", Icons.Default.Campaign, fishTokTextSecondary, onClick = onFeedAlertClick)
        TopBarAction("Alerts", Icons.Default.Notifications, fishTokTextSecondary, unreadCount, onNotificationClick)
        TopBarAction(
            "Chat", Icons.Default.Chat,
            if (selectedTab == AppTab.MESSAGES) fishTokSecondary else fishTokTextSecondary, onClick = onMessageClick
        )
        Column(
            Modifier.clickable(onClick = onProfileClick).padding(horizontal = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(Modifier.size(30.dp)) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .clip(CircleShape)
                        .background(fishTokAccent)
                        .border(1.5.dp, if (selectedTab == AppTab.PROFILE) fishTokSecondary else fishTokBorder, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    if (!currentUser?.avatar.isNullOrEmpty()) {
                        AsyncImage(
                            model = currentUser?.avatar,
                            contentDescription = currentUser?.username,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        Text(currentUser?.username.orEmpty().take(2).uppercase(), color = fishTokTextPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
                OnlineStatusDot(isOnline, showOnlineStatus, Modifier.align(Alignment.BottomEnd), 9.dp, fishTokDarkBg)
            }
            Text("Me", color = fishTokTextSecondary, fontSize = 9.sp)
        }
    }
}

@Composable
fun FishTokBottomBar(selectedTab: AppTab, onTabSelect: (AppTab) -> Unit) {
    NavigationBar(containerColor = fishTokCardBg) {
        AppTab.entries.forEach { tab ->
            val icon = when (tab) {
                AppTab.HOME -> Icons.Default.Home
                AppTab.DISCOVER -> Icons.Default.Explore
                AppTab.CREATE -> Icons.Default.AddCircle
                AppTab.ROD_LICENCE -> Icons.Default.Phishing
                AppTab.SHOP -> Icons.Default.ShoppingBag
                AppTab.MESSAGES -> Icons.Default.Chat
                AppTab.PROFILE -> Icons.Default.Person
            }
            NavigationBarItem(
                selected = tab == selectedTab,
                onClick = { onTabSelect(tab) },
                icon = { Icon(icon, contentDescription = null) },
                label = { Text(tab.label, fontSize = 9.sp, softWrap = false, modifier = Modifier.wrapContentWidth(unbounded = true)) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = fishTokSecondary,
                    selectedTextColor = fishTokSecondary,
                    indicatorColor = fishTokPrimaryContainer,
                    unselectedIconColor = fishTokTextSecondary,
                    unselectedTextColor = fishTokTextSecondary
                )
            )
        }
    }
}
