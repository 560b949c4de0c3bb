package com.tellemex.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.tellemex.data.model.UserProfile
import com.tellemex.ui.components.OnlineStatusDot
import com.tellemex.ui.theme.FishTokAccent
import com.tellemex.ui.theme.FishTokDarkBg
import com.tellemex.ui.theme.FishTokSecondary
import com.tellemex.ui.theme.FishTokTextPrimary
import com.tellemex.ui.viewmodel.FishTokViewModel

// One angler bubble of the home stories row, in the compiled form HomeItemsContentLambda calls.
fun AnglerStoryItem(
    profile: UserProfile,
    isOnline: Boolean,
    showOnlineStatus: Boolean,
    onClick: () -> Unit,
    composer: Composer,
    changed: Int,
    default: Int
) {
    composableLambdaInstance(-1_294_506_117, true, @Composable {
        Column(
            Modifier
                .width(66.dp)
                .clickable(onClick = onClick),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(Modifier.size(54.dp)) {
                Box(
                    Modifier
                        .size(52.dp)
                        .clip(CircleShape)
                        .background(FishTokAccent)
                        .border(2.dp, FishTokSecondary, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    if (profile.avatar.isNotEmpty()) {
                        AsyncImage(
                            model = profile.avatar,
                            contentDescription = profile.username,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        Text(profile.username.take(2).uppercase(), color = FishTokTextPrimary, fontWeight = FontWeight.Bold)
                    }
                }
                OnlineStatusDot(isOnline, showOnlineStatus, Modifier.align(Alignment.TopEnd), 12.dp, FishTokDarkBg)
            }
            Text(
                "@${profile.username}",
                color = FishTokTextPrimary,
                fontSize = 9.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    } as Any).invoke(composer, changed)
}

/**
 * Binds one story's angler so the click opens their profile.
 */
internal class AnglerStoryClick(
    private val viewModel: FishTokViewModel,
    private val profile: UserProfile,
) : () -> Unit {
    override fun invoke() = viewModel.viewUserProfile(profile)
}
