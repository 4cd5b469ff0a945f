/*
 * Holds banner settings parsed from a JSON array. parse reads each object's pname, unionId,
 * optional color and position index, and builds each entry through the Builder, since the
 * constructor is private. Any exception is reported and makes the whole result null, never a
 * partial list.
 */
package com.f.a

import app.core.ErrorReporter
import app.core.JsonUtils
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

class Foocats_BannerOptions private constructor(
    val pname: String,
    val unionId: String,
    val color: Int?,
    val position: Position
) {

    companion object {
        @JvmStatic
        fun parse(jsonArray: String) : List<Foocats_BannerOptions>? {
            return try {
                val array = Json.decodeFromString<JsonArray>(jsonArray)
                val list = mutableListOf<Foocats_BannerOptions>()
                for (ele in array) {
                    // Elements that aren't JSON objects are skipped without error.
                    if (ele is JsonObject) {
                        val builder =
                            Foocats_BannerOptions.Builder(JsonUtils.getStringOr(ele, "pname", ""),
                                JsonUtils.getStringOr(ele, "unionId", "")
                            )
                        // The -1 default marks a missing color and leaves it null, and an explicit
                        // -1 in the JSON is treated the same way.
                        val color = JsonUtils.getLongOr(ele, "color", -1)
                        if (color != -1L) {
                            builder.setColor(color.toInt())
                        }
                        // Position is read as an enum ordinal: 0 gives BottomCenter and 1 gives
                        // TopCenter. A missing, negative or out-of-range value drops the whole
                        // entry instead of falling back to the Builder default.
                        val position = JsonUtils.getLongOr(ele, "position", -1)
                        if (position >= 0 && position < Position.values().size) {
                            builder.setPosition(Position.values()[position.toInt()])
                        } else {
                            continue
                        }
                        list.add(builder.build())
                    }
                }
                list
            } catch (t: Throwable) {
                ErrorReporter.reportException(t)
                null
            }
        }
    }

    /**
     * Compares only unionId, color and position, so two options that differ only in pname count as
     * equal.
     */
    fun eq(options: Foocats_BannerOptions) : Boolean {
        if (unionId != options.unionId) {
            return false
        }
        if (color != options.color) {
            return false
        }
        return position == options.position
    }

    enum class Position {
        BottomCenter,
        TopCenter,
    }

    class Builder(val pname: String, val unionId: String) {
        constructor(pname: String) : this(pname, "")

        private var color: Int? = null
        private var position: Position = Position.BottomCenter

        fun setColor(color: Int?) : Builder {
            this.color = color
            return this
        }
        fun setPosition(position: Position) : Builder {
            this.position = position
            return this
        }
        
        fun build() : Foocats_BannerOptions {
            return Foocats_BannerOptions(pname, unionId, color, position)
        }
    }

}
