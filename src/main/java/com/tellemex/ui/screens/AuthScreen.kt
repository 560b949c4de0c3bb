package com.tellemex.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellemex.ui.theme.FishTokDarkBg
import com.tellemex.ui.theme.FishTokSecondary
import com.tellemex.ui.theme.FishTokTextSecondary
import com.tellemex.ui.viewmodel.FishTokViewModel

// Signed-out screen: sign in with username or e-mail, or create an account.
@Composable
fun AuthScreen(viewModel: FishTokViewModel) {
    val isLoading by viewModel.isAuthLoading.collectAsState()
    val error by viewModel.authErrorMessage.collectAsState()
    val success by viewModel.authSuccessMessage.collectAsState()
    var isSignUp by remember { mutableStateOf(false) }
    var identifier by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    Column(
        Modifier
            .fillMaxSize()
            .background(FishTokDarkBg)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("FishTok UK", color = FishTokSecondary, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text(
            if (isSignUp) "Create your angler account" else "Sign in to your angler account",
            color = FishTokTextSecondary
        )
        OutlinedTextField(
            value = identifier,
            onValueChange = { identifier = it },
            label = { Text(if (isSignUp) "Username" else "Username or e-mail") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        if (isSignUp) {
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                label = { Text("E-mail") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth()
            )
        }
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth()
        )
        if (isLoading) Text("Please wait…", color = FishTokTextSecondary)
        error?.let { Text(it, color = Color(0xFFEF4444)) }
        success?.let { Text(it, color = Color(0xFF22C55E)) }
        Button(
            onClick = {
                if (isSignUp) viewModel.register(identifier.trim(), email.trim(), password)
                else viewModel.login(identifier.trim(), password)
            },
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (isSignUp) "Create Account" else "Sign In") }
        TextButton(onClick = {
            isSignUp = !isSignUp
            viewModel.authErrorMessage.value = null
        }) { Text(if (isSignUp) "Have an account? Sign in" else "New angler? Create an account") }
    }
}
