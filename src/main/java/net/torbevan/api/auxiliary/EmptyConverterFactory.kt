package net.torbevan.api.auxiliary

import java.lang.reflect.Type

import okhttp3.ResponseBody

import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Converter factory placed before Gson: an empty response body gives null instead of a parse error.
 */
class EmptyConverterFactory : Converter.Factory() {

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *> {
        val next = retrofit.nextResponseBodyConverter<Any>(this, type, annotations)
        return Converter<ResponseBody, Any?> { body ->
            if (body.contentLength() == 0L) null else next.convert(body)
        }
    }
}
