// Stand-in for uni-app's runtime (io.dcloud.uts): only the members that the modules call.
package io.dcloud.uts

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser

object UTSAndroid {
    /** The running Application, as the host's runtime hands it to plug-ins. */
    fun getAppContext(): Context? =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
}

open class UTSArray<E> : ArrayList<E>() {
    companion object {
        fun isArray(value: Any?): Boolean = value is UTSArray<*>
    }

    fun <R> map(transform: (E) -> R): UTSArray<R> = mapTo(UTSArray(), transform)
}

fun <E> _uA(vararg elements: E): UTSArray<E> = elements.toCollection(UTSArray())

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))

    fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}

fun Number.toString(radix: Int): String {
    val value = toDouble()
    // A fractional value ignores the radix here and comes out in decimal, unlike JavaScript's
    // Number toString, which writes fractions in the given radix.
    return if (value % 1.0 == 0.0) value.toLong().toString(radix) else value.toString()
}

object JSON {
    private val gson = Gson()

    fun stringify(value: Any?): String = gson.toJson(value)

    /** Arrays come back as UTSArray, objects as maps. */
    fun parse(text: String): Any? = fromJson(JsonParser.parseString(text))

    private fun fromJson(element: JsonElement): Any? = when {
        element.isJsonNull -> null
        element.isJsonArray -> element.asJsonArray.mapTo(UTSArray()) { fromJson(it) }
        element.isJsonObject -> element.asJsonObject.entrySet().associate { it.key to fromJson(it.value) }
        element.asJsonPrimitive.isBoolean -> element.asBoolean
        element.asJsonPrimitive.isNumber -> element.asNumber
        else -> element.asString
    }
}

annotation class JsonNotNull

open class UTSObject

open class UTSJSONObject
