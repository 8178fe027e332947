package com.obvivo.app.data

/** A student together with their calls. */
data class StudentWithCalls(
    val student: StudentDetail,
    val calls: List<CallItem>,
)
