package com.torvodor.android.lib.client.retrofit;

import ch.halarious.core.HalResource;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

/**
 * Reads a response body as a HAL resource with the Gson of HalConverterFactory, whose
 * deserializer for HalResource builds the configured resource type.
 */
final class HalResponseBodyConverter<T> implements Converter<ResponseBody, T> {

    private final Gson mGson;

    HalResponseBodyConverter(Gson gson) {
        mGson = gson;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T convert(ResponseBody value) throws IOException {
        // The body is closed in every case, also when Gson throws on bad JSON.
        try {
            // Unchecked cast: a T that the HalResource deserializer does not produce fails with
            // ClassCastException where the result is used.
            return (T) mGson.fromJson(value.charStream(), HalResource.class);
        } finally {
            value.close();
        }
    }
}
