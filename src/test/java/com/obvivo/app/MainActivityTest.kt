package com.obvivo.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The start: MainActivity joins the graph and AppRoot opens on the sign-in screen. */
@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnSignIn() {
        rule.onNodeWithText("Staff sign in").assertExists()
        rule.onNodeWithText("Sign in").assertExists()
        rule.onNodeWithText("Username").assertExists()
    }
}
