/*
 * Enum of the call types the UI can filter on.
 */
package com.obvivo.app.ui

enum class CallFilter { ALL, INCOMING, OUTGOING, MISSED, MATCHED }
