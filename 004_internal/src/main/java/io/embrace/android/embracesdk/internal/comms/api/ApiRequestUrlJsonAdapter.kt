/*
 * Converts ApiRequestUrl to and from a JSON object holding a single "url" string, using a String
 * adapter from the supplied Moshi instance. Other names are skipped when reading, and a missing or
 * null url fails the read.
 */
package io.embrace.android.embracesdk.internal.comms.api

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ApiRequestUrlJsonAdapter(moshi: Moshi) : com.squareup.moshi.JsonAdapter<ApiRequestUrl>() {

    private val options: JsonReader.Options = JsonReader.Options.of("url")

    private val stringAdapter: com.squareup.moshi.JsonAdapter<kotlin.String> = moshi.adapter(String::class.java, emptySet(), "url")

    override fun toString(): kotlin.String {
        return ("GeneratedJsonAdapter("
            + "ApiRequestUrl"
            + ")")
    }

    override fun fromJson(reader: JsonReader): ApiRequestUrl {
        var url: kotlin.String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns 0 for "url" and -1 for any other name; a repeated "url"
            // overwrites the earlier value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> url =
                    stringAdapter.fromJson(
                        reader
                    ) ?: throw Util.unexpectedNull("url", "url", reader)
            }
        }
        reader.endObject()
        // url has no default, so if it is absent after the whole object is read, the read throws
        // instead of building an object.
        return ApiRequestUrl(
            url ?: throw Util.missingProperty("url", "url", reader)
        )
    }

    /**
     * Writes exactly one name, "url", and rejects a null value instead of writing a JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: ApiRequestUrl?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("url")
        stringAdapter.toJson(
            writer,
            value_.url
        )
        writer.endObject()
    }
}
