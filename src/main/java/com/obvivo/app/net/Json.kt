package com.obvivo.app.net

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/** The app's one JSON instance: unknown keys are ignored and lenient input is accepted. */
val fqJson: Json = Json {
    ignoreUnknownKeys = true
    isLenient = true
}

/**
 * A primitive's text: a string's content, a number's digits, "true"/"false".
 * JSON null, an absent element, an object or an array give null.
 */
fun JsonElement?.text(): String? = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

/** This element as an object, or null for any other kind. */
fun JsonElement?.obj(): JsonObject? = this as? JsonObject

/** This element as an array, or null for any other kind. */
fun JsonElement?.arr(): JsonArray? = this as? JsonArray

fun JsonObject.text(key: String): String? = this[key].text()

/** A number, or a string holding one; anything else gives null. */
fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull

fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull

/** A JSON boolean, or the string "true"/"false"; anything else gives null. */
fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

fun JsonObject.obj(key: String): JsonObject? = this[key].obj()

fun JsonObject.arr(key: String): JsonArray? = this[key].arr()
