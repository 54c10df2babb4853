/*
 * Converts only String bodies for Retrofit: responses are read as text, and a String request body
 * is sent as UTF-8 text/plain. For any other type both methods return null, so Retrofit asks the
 * next factory. This factory must therefore be added ahead of a Gson factory, which would
 * otherwise take Strings as JSON.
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

/**
 * Reads a String answer as the plain text of the body, e.g. "true" or "12", and sends a String
 * part or body as plain text.
 */
public class ToStringConverterFactory extends Converter.Factory {

    public static ToStringConverterFactory create() {
        return new ToStringConverterFactory();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                            Retrofit retrofit) {
        if (String.class.equals(type)) {
            return new Converter<ResponseBody, String>() {
                @Override
                public String convert(ResponseBody value) throws IOException {
                    // string() reads the whole body into memory and closes it.
                    return value.string();
                }
            };
        }
        return null;
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] annotations,
                                                          Retrofit retrofit) {
        if (String.class.equals(type)) {
            return new Converter<String, RequestBody>() {
                @Override
                public RequestBody convert(String value) throws IOException {
                    // The charset is named in the media type, so the server decodes the text as
                    // UTF-8.
                    return RequestBody.create(MediaType.parse("text/plain; charset=UTF-8"), value);
                }
            };
        }
        return null;
    }
}
