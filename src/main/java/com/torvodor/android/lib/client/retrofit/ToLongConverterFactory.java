/*
 * Lets Retrofit send and receive a Long as a text/plain body. Both directions handle only types
 * equal to Long.class and return null for any other type, so Retrofit moves on to its next
 * factory.
 */
package com.torvodor.android.lib.client.retrofit;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class ToLongConverterFactory extends Converter.Factory {

    public static ToLongConverterFactory create() {
        return new ToLongConverterFactory();
    }

    static final MediaType MEDIA_TYPE = MediaType.parse("text/plain");

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                            Retrofit retrofit) {

        // The primitive long.class is not equal to Long.class, so service methods declared with a
        // primitive long are not handled here.
        if (Long.class.equals(type)) {
            return new Converter<ResponseBody, Long>() {
                @Override
                public Long convert(ResponseBody value) throws IOException {
                    // string() reads the whole body; a non-numeric body such as "12a" makes
                    // Long.valueOf throw NumberFormatException.
                    String strVal = value.string();
                    // A blank or whitespace-only body maps to null. A body with surrounding
                    // whitespace is trimmed before it is parsed.
                    return ( strVal == null || strVal.trim().equals("") ) ? null : Long.valueOf(strVal.trim());
                }
            };
        }
        return null;
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {

        if (Long.class.equals(type)) {
            return new Converter<Long, RequestBody>() {
                @Override
                public RequestBody convert(Long value) throws IOException {
                    // String.valueOf turns 42 into "42" and a null Long into the text "null".
                    return RequestBody.create(MEDIA_TYPE, String.valueOf(value));
                }
            };
        }
        return null;
    }
}
