/*
 * Converts ApiRequest to and from a JSON object with ten named fields, handing each field's value
 * to an adapter taken from the supplied Moshi instance. fromJson accepts the fields in any order
 * and stores them in local variables. A bit mask records which fields that have defaults were
 * seen. The read then calls the primary constructor directly, or, when some defaults must apply, a
 * cached reflective constructor that takes the mask. toJson writes the same ten names in a fixed
 * order. userAgent and url have no defaults, so a read fails if either is missing.
 */
package io.embrace.android.embracesdk.internal.comms.api

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ApiRequestJsonAdapter(moshi: Moshi) : com.squareup.moshi.JsonAdapter<ApiRequest>() {

    /**
     * The index of each name here is the case number matched in fromJson's when, so reordering or
     * inserting names changes which branch handles which field.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "contentType",
            "userAgent",
            "contentEncoding",
            "accept",
            "acceptEncoding",
            "appId",
            "deviceId",
            "url",
            "httpMethod",
            "eTag",
        )

    /**
     * Used for the non-null String fields; a JSON null read through it gives null, which fromJson
     * turns into an error.
     */
    private val stringAdapter: com.squareup.moshi.JsonAdapter<kotlin.String> =
        moshi.adapter(
            kotlin.String::class.java,
            emptySet(),
            "contentType",
        )

    /**
     * Used for the optional String fields, where a JSON null is kept as null rather than rejected.
     */
    private val nullableStringAdapter: com.squareup.moshi.JsonAdapter<kotlin.String?> =
        moshi.adapter(
            kotlin.String::class.java,
            emptySet(),
            "contentEncoding",
        )

    private val apiRequestUrlAdapter: com.squareup.moshi.JsonAdapter<ApiRequestUrl> =
        moshi.adapter(
            ApiRequestUrl::class.java,
            emptySet(),
            "url",
        )

    private val httpMethodAdapter: com.squareup.moshi.JsonAdapter<HttpMethod> =
        moshi.adapter(
            HttpMethod::class.java,
            emptySet(),
            "httpMethod",
        )

    /**
     * The reflective constructor that takes the default mask. It is looked up on the first read
     * that lacks a field with a default and is reused afterwards. It is volatile so that a value
     * stored by one thread is seen by the others.
     */
    @Volatile
    private var constructorRef: Constructor<ApiRequest>? = null

    override fun toString(): kotlin.String {
        return (
            "GeneratedJsonAdapter("
                + "ApiRequest"
                + ")"
            )
    }

    /**
     * Unknown names are skipped, and a repeated name overwrites the earlier value, because each
     * case simply reassigns its local.
     */
    override fun fromJson(reader: JsonReader): ApiRequest {
        var contentType: kotlin.String? = null
        var userAgent: kotlin.String? = null
        var contentEncoding: kotlin.String? = null
        var accept: kotlin.String? = null
        var acceptEncoding: kotlin.String? = null
        var appId: kotlin.String? = null
        var deviceId: kotlin.String? = null
        var url: ApiRequestUrl? = null
        var httpMethod: HttpMethod? = null
        var eTag: kotlin.String? = null
        // Starts with all bits set, and each field with a default clears its own bit when read:
        // contentType 0x1, contentEncoding 0x4, accept 0x8, acceptEncoding 0x10, appId 0x20,
        // deviceId 0x40, httpMethod 0x100, eTag 0x200. A bit still set means that parameter takes
        // its default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (
                reader.selectName(
                    options,
                )
            ) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    contentType =
                        stringAdapter.fromJson(
                            reader,
                        )
                            ?: throw Util.unexpectedNull(
                                "contentType",
                                "contentType",
                                reader,
                            )
                    mask0 = mask0 and 0x1.inv()
                }

                // userAgent clears no mask bit because it has no default; if it is absent, the
                // check after the loop reports it as a missing property.
                1 -> {
                    userAgent =
                        stringAdapter.fromJson(
                            reader,
                        )
                            ?: throw Util.unexpectedNull(
                                "userAgent",
                                "userAgent",
                                reader,
                            )
                }

                2 -> {
                    // An explicit JSON null still clears the bit, so the field becomes null
                    // instead of keeping its default.
                    contentEncoding =
                        nullableStringAdapter.fromJson(
                            reader,
                        )
                    mask0 = mask0 and 0x4.inv()
                }

                3 -> {
                    accept =
                        stringAdapter.fromJson(
                            reader,
                        )
                            ?: throw Util.unexpectedNull("accept", "accept", reader)
                    mask0 = mask0 and 0x8.inv()
                }

                4 -> {
                    acceptEncoding =
                        nullableStringAdapter.fromJson(
                            reader,
                        )
                    mask0 = mask0 and 0x10.inv()
                }

                5 -> {
                    appId =
                        nullableStringAdapter.fromJson(
                            reader,
                        )
                    mask0 = mask0 and 0x20.inv()
                }

                6 -> {
                    deviceId =
                        nullableStringAdapter.fromJson(
                            reader,
                        )
                    mask0 = mask0 and 0x40.inv()
                }

                7 -> {
                    url =
                        apiRequestUrlAdapter.fromJson(
                            reader,
                        )
                            ?: throw Util.unexpectedNull("url", "url", reader)
                }

                8 -> {
                    httpMethod =
                        httpMethodAdapter.fromJson(
                            reader,
                        )
                            ?: throw Util.unexpectedNull(
                                "httpMethod",
                                "httpMethod",
                                reader,
                            )
                    mask0 = mask0 and 0x100.inv()
                }

                9 -> {
                    eTag =
                        nullableStringAdapter.fromJson(
                            reader,
                        )
                    mask0 = mask0 and 0x200.inv()
                }
            }
        }
        reader.endObject()
        // 0x37d is the union of all eight default bits, so this test passes only when every one of
        // those fields was read. For example, a payload lacking only eTag leaves 0x200 set, so
        // mask0 equals 0x17d.inv() and the else branch runs. The casts below cannot fail, because
        // those fields reject null when read.
        if (mask0 == 0x37d.inv()) { // = 11_0111_1101b inv()
            // All parameters with defaults are set, invoke the constructor directly
            return ApiRequest(
                contentType as kotlin.String,
                userAgent ?: throw Util.missingProperty("userAgent", "userAgent", reader),
                contentEncoding,
                accept as kotlin.String,
                acceptEncoding,
                appId,
                deviceId,
                url ?: throw Util.missingProperty("url", "url", reader),
                httpMethod as HttpMethod,
                eTag,
            )
        } else {
            // The parameter list is the ten properties followed by the Int mask and the marker,
            // which is the shape Kotlin gives a constructor with default arguments. Any change to
            // ApiRequest's parameters must be mirrored here, or the lookup throws.
            @Suppress("UNCHECKED_CAST")
            val localConstructor =
                this.constructorRef
                    ?: ApiRequest::class.java.getDeclaredConstructor(
                        kotlin.String::class.java,
                        kotlin.String::class.java,
                        kotlin.String::class.java,
                        kotlin.String::class.java,
                        kotlin.String::class.java,
                        kotlin.String::class.java,
                        kotlin.String::class.java,
                        ApiRequestUrl::class.java,
                        HttpMethod::class.java,
                        kotlin.String::class.java,
                        Integer.TYPE,
                        Util.DEFAULT_CONSTRUCTOR_MARKER,
                    ).also { this.constructorRef = it }
            // Fields still unset are passed as null, and the set bits in mask0 make the
            // constructor substitute their defaults. userAgent and url are checked first because
            // they have no default.
            return localConstructor.newInstance(
                contentType,
                userAgent
                    ?: throw Util.missingProperty("userAgent", "userAgent", reader),
                contentEncoding,
                accept,
                acceptEncoding,
                appId,
                deviceId,
                url ?: throw Util.missingProperty("url", "url", reader),
                httpMethod,
                eTag,
                mask0,
                /* DefaultConstructorMarker */ null,
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value_: ApiRequest?,
    ) {
        // Null is rejected here instead of being written as a JSON null.
        if (value_ == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values.",
            )
        }
        // Names are written in the options order, each through the same adapter used to read it,
        // so fromJson can read back what toJson writes.
        writer.beginObject()
        writer.name("contentType")
        stringAdapter.toJson(
            writer,
            value_.contentType,
        )
        writer.name("userAgent")
        stringAdapter.toJson(
            writer,
            value_.userAgent,
        )
        writer.name("contentEncoding")
        nullableStringAdapter.toJson(
            writer,
            value_.contentEncoding,
        )
        writer.name("accept")
        stringAdapter.toJson(
            writer,
            value_.accept,
        )
        writer.name("acceptEncoding")
        nullableStringAdapter.toJson(
            writer,
            value_.acceptEncoding,
        )
        writer.name("appId")
        nullableStringAdapter.toJson(
            writer,
            value_.appId,
        )
        writer.name("deviceId")
        nullableStringAdapter.toJson(
            writer,
            value_.deviceId,
        )
        writer.name("url")
        apiRequestUrlAdapter.toJson(
            writer,
            value_.url,
        )
        writer.name("httpMethod")
        httpMethodAdapter.toJson(
            writer,
            value_.httpMethod,
        )
        writer.name("eTag")
        nullableStringAdapter.toJson(
            writer,
            value_.eTag,
        )
        writer.endObject()
    }
}
