package com.obvivo.app.data

// Preset call outcomes offered for a call.
val CALL_OUTCOMES = listOf(
    "Connected",
    "Not answered",
    "Busy",
    "Switched off",
    "Call back later",
    "Promised to pay",
    "Wrong number",
    "Other",
)
