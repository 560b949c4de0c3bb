/*
 * Hosts the Compose UI: onCreate turns on edge-to-edge drawing, registers notification channels
 * and applies the stored API address, then calls setContent. FishTokMainApp collects the view
 * model's state flows. It asks for notification permission on Android 13 and later, and for
 * microphone and, on video calls, camera permission when a call opens. Without a signed-in user
 * only AuthScreen is shown; otherwise a Scaffold shows the bars and the selected tab. Each dialog,
 * sheet or overlay is composed while its view-model state is non-null or true, and is closed by
 * clearing that state or calling a view-model method.
 */
package com.tellemex

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.notification.FishTokNotificationManager
import com.tellemex.notification.MessengerLink
import com.tellemex.ui.components.AddListingDialog
import com.tellemex.ui.components.AnglerProfileDialog
import com.tellemex.ui.components.AuthDialog
import com.tellemex.ui.components.CallOverlayDialog
import com.tellemex.ui.components.ContactSellerDialog
import com.tellemex.ui.components.EditProfileDialog
import com.tellemex.ui.components.FishTokBottomBar
import com.tellemex.ui.components.FishTokInAppBrowserDialog
import com.tellemex.ui.components.FishTokTopBar
import com.tellemex.ui.components.NotificationCenterSheet
import com.tellemex.ui.components.ProductDetailDialog
import com.tellemex.ui.components.ShareDialog
import com.tellemex.ui.components.UserSettingsDialog
import com.tellemex.ui.components.VideoCommentsSheet
import com.tellemex.ui.screens.AuthScreen
import com.tellemex.ui.screens.CreateScreen
import com.tellemex.ui.screens.DiscoverScreen
import com.tellemex.ui.screens.HomeScreen
import com.tellemex.ui.screens.LiveViewingStudio
import com.tellemex.ui.screens.MessagesScreen
import com.tellemex.ui.screens.ProfileScreen
import com.tellemex.ui.screens.RodLicenceView
import com.tellemex.ui.screens.ShopScreen
import com.tellemex.ui.theme.FishTokTheme
import com.tellemex.ui.theme.fishTokDarkBg
import com.tellemex.ui.theme.fishTokGold
import com.tellemex.ui.viewmodel.AppTab
import com.tellemex.ui.viewmodel.FishTokViewModel

class MainActivity : ComponentActivity() {

    /**
     * Created by viewModels() on first access, which happens inside setContent; it is scoped to
     * this activity and outlives configuration changes such as rotation, so collected state
     * survives them.
     */
    private val viewModel: FishTokViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Lets content draw behind the status and navigation bars; the Scaffold below passes
        // WindowInsets.safeDrawing as its content insets so screens are still padded clear of
        // those bars.
        enableEdgeToEdge()
        
        // Register the app's notification channels
        FishTokNotificationManager.initNotificationChannels(this)

        // The API address setting is read before the first screen asks for anything
        FishTokApiClient.useSettings(this)

        // setContent comes last so the Retrofit service, which reads BASE_URL only once when first
        // used, is built after useSettings has applied any stored address.
        setContent {
            FishTokTheme {
                FishTokMainApp(viewModel = viewModel)
            }
        }
    }
}

/**
 * Root composable; each collectAsState below subscribes to a view-model flow and recomposes this
 * function whenever that value changes.
 */
@Composable
fun FishTokMainApp(viewModel: FishTokViewModel) {
    val context = LocalContext.current
    val currentTab by viewModel.currentTab.collectAsState()
    val unreadCount by viewModel.unreadNotificationCount.collectAsState()
    val notifications by viewModel.notifications.collectAsState()

    // Request notification permission for Android 13+ (POST_NOTIFICATIONS)
    val requestNotificationPermission = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { }

    // Runs once when this composable enters composition. POST_NOTIFICATIONS exists only from API
    // 33 (TIRAMISU), and the prompt is launched only when it is not yet granted; the launcher's
    // callback above ignores the result, so a denial is not reported anywhere in this UI.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // Dialog state collectors
    val activeInAppBrowser by viewModel.activeInAppBrowser.collectAsState()
    val commentsVideo by viewModel.activeCommentsVideo.collectAsState()
    val shareVideo by viewModel.activeShareVideo.collectAsState()
    val productDetail by viewModel.activeProductDetail.collectAsState()
    val contactSeller by viewModel.activeContactSeller.collectAsState()
    val callDialog by viewModel.activeCallDialog.collectAsState()
    val incomingCall by viewModel.activeIncomingCall.collectAsState()
    val callError by viewModel.callErrorMessage.collectAsState()
    val notificationCenter by viewModel.activeNotificationCenter.collectAsState()
    val addListingDialog by viewModel.activeAddListingDialog.collectAsState()
    val editProfileDialog by viewModel.activeEditProfileDialog.collectAsState()
    val authDialog by viewModel.activeAuthDialog.collectAsState()
    val settingsDialog by viewModel.activeSettingsDialog.collectAsState()
    val liveViewer by viewModel.activeLiveViewer.collectAsState()
    val appSettings by viewModel.appSettings.collectAsState()
    val isAuthLoading by viewModel.isAuthLoading.collectAsState()
    val authError by viewModel.authErrorMessage.collectAsState()
    val authSuccess by viewModel.authSuccessMessage.collectAsState()
    val selectedUserProfile by viewModel.selectedUserProfile.collectAsState()
    val currentUser by viewModel.currentUser.collectAsState()
    val isOnline by viewModel.isOnline.collectAsState()
    val onlineUsernames by viewModel.onlineUsernames.collectAsState()

    // Call Permissions Handling
    val callPermissionsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val audioGranted = permissions[Manifest.permission.RECORD_AUDIO] ?: false
        // A key missing from the result map counts as denied via ?: false. Audio is checked first,
        // so when both are denied only the microphone message is set. The camera check also needs
        // the current call to still be a video call. Either message appears in the snackbar at the
        // bottom of this function.
        if (!audioGranted) {
            viewModel.callErrorMessage.value = "Microphone permission is required for calls."
        } else if (callDialog?.isVideo == true && permissions[Manifest.permission.CAMERA] != true) {
            viewModel.callErrorMessage.value = "Camera permission is required for video calls."
        }
    }

    // Keyed on the call's video flag, so it reruns when a call appears (null to false or true),
    // when a voice call switches to video, and when the call ends. A call replaced directly by
    // another with the same flag does not rerun it. Example: a voice call requests only
    // RECORD_AUDIO; switching it to video reruns this with RECORD_AUDIO and CAMERA.
    LaunchedEffect(callDialog?.isVideo) {
        // Returns without asking when there is no call, which is also what happens on the rerun
        // after a call ends.
        val call = callDialog ?: return@LaunchedEffect
        val requested =
            buildList {
                add(Manifest.permission.RECORD_AUDIO)
                if (call.isVideo) add(Manifest.permission.CAMERA)
            }.toTypedArray()
        // If any single permission is missing, the whole array goes to the launcher, already
        // granted ones included.
        val missing = requested.any { permission ->
            ContextCompat.checkSelfPermission(
                context,
                permission,
            ) != PackageManager.PERMISSION_GRANTED
        }
        if (missing) {
            callPermissionsLauncher.launch(requested)
        }
    }

    // Gate on authentication
    if (currentUser == null) {
        // Until currentUser is set only AuthScreen is composed; nothing below, the dialogs
        // included, is composed before sign-in.
        AuthScreen(viewModel = viewModel)
    } else {
        // The top bar's online indicator looks up the signed-in username in lower case in
        // onlineUsernames, so only lower-case entries can match; e.g. user Pike_Hunter counts as
        // online only if the set holds pike_hunter.
        Scaffold(
            topBar = {
                val currentUsernameLower = currentUser?.username?.lowercase()
                val isAuthenticatedOnline = currentUsernameLower != null && onlineUsernames.contains(currentUsernameLower)

                FishTokTopBar(
                    selectedTab = currentTab,
                    unreadCount = unreadCount,
                    onNotificationClick = { viewModel.activeNotificationCenter.value = true },
                    onFeedAlertClick = { viewModel.triggerManualFeedAlert() },
                    onMessageClick = {
                        if (!MessengerLink.open(context)) {
                            // Reached only when MessengerLink.open(context) returns false; the
                            // in-app MESSAGES tab is then selected instead.
                            viewModel.selectTab(AppTab.MESSAGES)
                        }
                    },
                    currentUser = currentUser,
                    isOnline = isAuthenticatedOnline,
                    showOnlineStatus = appSettings.showOnlineStatus,
                    onProfileClick = { viewModel.selectTab(AppTab.PROFILE) }
                )
            },
            bottomBar = {
                FishTokBottomBar(
                    selectedTab = currentTab,
                    onTabSelect = { viewModel.selectTab(it) }
                )
            },
            containerColor = fishTokDarkBg,
            contentWindowInsets = WindowInsets.safeDrawing,
            content = { innerPadding ->
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding)
                        .background(fishTokDarkBg),
                    contentAlignment = Alignment.TopStart
                ) {
                // Exactly one tab body is composed at a time, so switching tabs disposes the
                // previous screen and any state it remembered.
                when (currentTab) {
                    AppTab.HOME -> HomeScreen(viewModel = viewModel)
                    AppTab.DISCOVER -> DiscoverScreen(viewModel = viewModel)
                    AppTab.CREATE -> CreateScreen(viewModel = viewModel)
                    // RodLicenceView gets no view model; its only link back is this callback,
                    // which opens the in-app browser through openBrowser.
                    AppTab.ROD_LICENCE -> RodLicenceView(
                        onOpenBrowser = { url, title -> viewModel.openBrowser(url, title) }
                    )
                    AppTab.SHOP -> ShopScreen(viewModel = viewModel)
                    AppTab.MESSAGES -> MessagesScreen(viewModel = viewModel)
                    AppTab.PROFILE -> ProfileScreen(viewModel = viewModel)
                }
                }

                // LIVE VIEWER DRAWER
                if (liveViewer != null) {
                    // liveViewer is a delegated State property, which Kotlin cannot smart-cast
                    // after the null check, hence the !!; the same pattern repeats for each
                    // overlay below.
                    LiveViewingStudio(
                        video = liveViewer!!,
                        viewModel = viewModel
                    )
                }

                // VIDEO COMMENTS MODAL DRAWER
                if (commentsVideo != null) {
                    // Collected only while the sheet is open; collectAsState starts from an empty
                    // list, so the sheet shows no comments until the flow from getCommentsForVideo
                    // first emits.
                    val videoComments by viewModel.getCommentsForVideo(commentsVideo!!.id).collectAsState(emptyList())
                    VideoCommentsSheet(
                        video = commentsVideo!!,
                        comments = videoComments,
                        onDismiss = { viewModel.closeComments() },
                        onPostComment = { content ->
                            viewModel.addComment(commentsVideo!!.id, content)
                        }
                    )
                }

                // SOCIAL SHARE DIALOG
                if (shareVideo != null) {
                    // The deeplink carries the video id as its v query parameter; closing only
                    // clears the share state through closeShare.
                    ShareDialog(
                        title = shareVideo!!.title,
                        deeplink = "https://clipshare.example/watch?v=${shareVideo!!.id}",
                        onDismiss = { viewModel.closeShare() }
                    )
                }

                // PRODUCT DETAILS DIALOG
                if (productDetail != null) {
                    // productDetail is the collected State: its collector may run as soon as
                    // activeProductDetail is cleared, so the product is read before that.
                    ProductDetailDialog(
                        product = productDetail!!,
                        onDismiss = { viewModel.activeProductDetail.value = null },
                        onContactSeller = {
                            val product = productDetail
                            viewModel.activeProductDetail.value = null
                            viewModel.activeContactSeller.value = product
                        },
                        onShare = { viewModel.openShareListing(productDetail!!) },
                        onWatchVideo = {
                            viewModel.activeProductDetail.value = null
                            viewModel.activeShareVideo.value = null
                        },
                        onOpenBrowser = { url, title ->
                            viewModel.openBrowser(url, title)
                        }
                    )
                }

                // CONTACT SELLER PRIVATE MESSAGE DIALOG
                if (contactSeller != null) {
                    // Sending passes the seller's user id and name plus the listing's id and
                    // title, so the message is tied to that listing; the dialog stays open after
                    // sending until onDismiss clears activeContactSeller.
                    ContactSellerDialog(
                        product = contactSeller!!,
                        onDismiss = { viewModel.activeContactSeller.value = null },
                        onSendMessage = { testMsg ->
                            viewModel.sendMessage(
                                toUserId = contactSeller!!.userId,
                                toUsername = contactSeller!!.seller,
                                text = testMsg,
                                listingId = contactSeller!!.id,
                                listingTitle = contactSeller!!.title
                            )
                        }
                    )
                }

                // ACTIVE CALL OVERLAY
                if (callDialog != null) {
                    // Shown as long as activeCallDialog is non-null; each button only forwards to
                    // the matching view-model method, and the overlay shows the outcome through
                    // the next callDialog value.
                    CallOverlayDialog(
                        call = callDialog!!,
                        onEndCall = { viewModel.endCall() },
                        onToggleMute = { viewModel.toggleCallMute() },
                        onToggleVideo = { viewModel.toggleCallVideo() },
                        onToggleSpeaker = { viewModel.toggleCallSpeaker() },
                        onToggleCameraFlip = { viewModel.toggleCallCameraFlip() }
                    )
                }

                // INCOMING CALL NOTIFICATION DIALOG
                if (incomingCall != null) {
                    // Copied into a plain local so the lambdas below read one fixed event without
                    // !!; dismissing the dialog by back press or outside tap declines the call,
                    // the same as the Decline button.
                    val incomingEvent = incomingCall!!
                    AlertDialog(
                        onDismissRequest = { viewModel.declineCall() },
                        confirmButton = {
                            TextButton(onClick = { viewModel.acceptCall() }) {
                                Text("Accept Call", color = Color(0xFF22C55E), fontWeight = FontWeight.Bold)
                            }
                        },
                        dismissButton = {
                            TextButton(onClick = { viewModel.declineCall() }) {
                                Text("Decline", color = Color(0xFFEF4444), fontWeight = FontWeight.Bold)
                            }
                        },
                        title = {
                            Text("Incoming ${if (incomingEvent.isVideo) "video" else "voice"} call")
                        },
                        text = {
                            Text("@${incomingEvent.otherUsername} is calling you.")
                        }
                    )
                }

                // NOTIFICATION CENTER BOTTOM SHEET
                if (notificationCenter == true) {
                    // onAction closes the sheet first, then routes by notif.type: CALL and MESSAGE
                    // try MessengerLink and fall back to the MESSAGES tab, and every other type
                    // goes to HOME.
                    NotificationCenterSheet(
                        notifications = notifications,
                        onDismiss = { viewModel.activeNotificationCenter.value = false },
                        onMarkAllRead = { viewModel.markNotificationsRead() },
                        onDeleteAll = { viewModel.clearAllNotifications() },
                        onDeleteNotification = { id -> viewModel.deleteNotification(id) },
                        onAction = { notif ->
                            viewModel.activeNotificationCenter.value = false
                            when (notif.type) {
                                "CALL", "MESSAGE" -> {
                                    if (!MessengerLink.open(context)) {
                                        viewModel.selectTab(AppTab.MESSAGES)
                                    }
                                }
                                else -> viewModel.selectTab(AppTab.HOME)
                            }
                        },
                        onOpenSettings = null
                    )
                }

                // SUBMIT NEW LISTING COMPOSE DIALOG
                if (addListingDialog == true) {
                    // The saving flag and error are collected only while the dialog is composed.
                    // Submit goes straight to addListing through listingSubmitter, and nothing in
                    // this block closes the dialog on submit.
                    val isSaving by viewModel.listingSaving.collectAsState()
                    val error by viewModel.listingError.collectAsState()
                    // Dismissing clears listingError along with the open flag, so reopening the
                    // dialog does not show the last failure.
                    AddListingDialog(
                        isSaving = isSaving,
                        listingError = error,
                        onDismiss = {
                            viewModel.activeAddListingDialog.value = false
                            viewModel.listingError.value = null
                        },
                        onSubmit = listingSubmitter(viewModel)
                    )
                }

                // EDIT USER COMPOSE PROFILE DIALOG
                if (editProfileDialog == true && currentUser != null) {
                    val isSaving by viewModel.profileSaving.collectAsState()
                    val error by viewModel.profileSaveError.collectAsState()
                    EditProfileDialog(
                        currentUser = currentUser!!,
                        isSaving = isSaving,
                        errorMessage = error,
                        onDismiss = {
                            if (!isSaving) {
                                // Reached only when no save is in progress, so the dialog cannot
                                // be dismissed mid-save; the old error is cleared so a reopened
                                // dialog starts without it.
                                viewModel.activeEditProfileDialog.value = false
                                viewModel.profileSaveError.value = null
                            }
                        },
                        onSave = { uName, uBio, uAvatar, uBanner ->
                            viewModel.updateProfile(uName, uBio, uAvatar, uBanner)
                        }
                    )
                }

                // AUTH SIGN-IN / SIGN-UP MODAL DIALOG
                if (authDialog == true) {
                    // Login and registration run through the view model, and isLoading,
                    // errorMessage and successMessage come from its auth flows; closing only
                    // clears the open flag and leaves those messages as they are.
                    AuthDialog(
                        onDismiss = { viewModel.activeAuthDialog.value = false },
                        onLogin = { identifier, pass -> viewModel.login(identifier, pass) },
                        onRegister = { user, email, pass -> viewModel.register(user, email, pass) },
                        isLoading = isAuthLoading,
                        errorMessage = authError,
                        successMessage = authSuccess
                    )
                }

                // SETTINGS & ACCOUNT MANAGEMENT DIALOG
                if (settingsDialog == true) {
                    // Settings changes go straight to updateAppSettings. On logout the dialog flag
                    // is cleared before logout() runs, so the dialog is already closed whatever
                    // logout then changes.
                    UserSettingsDialog(
                        settings = appSettings,
                        onDismiss = { viewModel.activeSettingsDialog.value = false },
                        onUpdate = { newSet -> viewModel.updateAppSettings(newSet) },
                        onUnmuteUser = { u -> viewModel.unmuteUser(u) },
                        onOpenBrowser = { url, title -> viewModel.openBrowser(url, title) },
                        onLogout = {
                            viewModel.activeSettingsDialog.value = false
                            viewModel.logout()
                        }
                    )
                }

                // USER PROFILE INSPECTOR DRAWER DIALOG
                if (selectedUserProfile != null) {
                    // Lower-cased before the set lookup, as in the top bar: a profile for
                    // Pike_Hunter counts as online only if onlineUsernames holds pike_hunter.
                    val userLowercase = selectedUserProfile!!.username.lowercase()
                    val userOnline = onlineUsernames.contains(userLowercase)
                    val showOnline = appSettings.showOnlineStatus

                    // Messaging sets activeChatUser before closing the profile and switching to
                    // MESSAGES, so that screen already has the chat partner when shown. Blocking
                    // uses the username, then closes the profile. isFollowing is a plain call made
                    // at each recomposition, not a collected flow.
                    AnglerProfileDialog(
                        user = selectedUserProfile!!,
                        onDismiss = { viewModel.closeUserProfile() },
                        onMessageUser = { u ->
                            viewModel.activeChatUser.value = u
                            viewModel.closeUserProfile()
                            viewModel.selectTab(AppTab.MESSAGES)
                        },
                        onWatchVideo = {
                            viewModel.selectTab(AppTab.HOME)
                        },
                        isFollowing = viewModel.isUserFollowed(selectedUserProfile!!.username),
                        onToggleFollow = { u -> viewModel.toggleFollowUser(u) },
                        onBlockUser = { u ->
                            viewModel.blockUser(u.username)
                            viewModel.closeUserProfile()
                        },
                        isOnline = userOnline,
                        showOnlineStatus = showOnline,
                        onOpenBrowser = { url, title -> viewModel.openBrowser(url, title) }
                    )
                }

                // IN-APP BROWSER MODAL DRAWER
                if (activeInAppBrowser != null) {
                    // While a call overlay is up, dismissing the browser ends the call instead of
                    // calling closeBrowser; with no call it closes the browser.
                    FishTokInAppBrowserDialog(
                        request = activeInAppBrowser!!,
                        onDismiss = {
                            if (callDialog != null) viewModel.endCall() else viewModel.closeBrowser()
                        }
                    )
                }

                // Call Error Alert Toast Snackbar
                if (callError != null) {
                    // The message is captured per composition, and the effect is keyed on its
                    // text. A new message therefore restarts the four-second timer in
                    // callErrorEffect, while setting the same text again does not. Clearing the
                    // error removes this block and cancels any pending timer.
                    val errMsg = callError!!
                    LaunchedEffect(errMsg) {
                        callErrorEffect(viewModel)
                    }
                    // Padded by the scaffold's insets plus 16 dp; Dismiss clears callErrorMessage
                    // at once instead of waiting for the timer.
                    Snackbar(
                        modifier = Modifier.padding(innerPadding).padding(16.dp),
                        action = {
                            TextButton(onClick = { viewModel.callErrorMessage.value = null }) {
                                Text("Dismiss", color = fishTokGold, fontWeight = FontWeight.Bold)
                            }
                        }
                    ) {
                        Text(errMsg)
                    }
                }
            }
        )
    }
}
