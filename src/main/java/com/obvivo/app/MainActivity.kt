package com.obvivo.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.obvivo.app.ui.AppRoot
import com.obvivo.app.ui.theme.ObviVoTheme

/** The app's start: joins the graph, then shows [AppRoot] in the app's theme. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppGraph.init(application)
        setContent { ObviVoTheme { AppRoot() } }
    }
}
