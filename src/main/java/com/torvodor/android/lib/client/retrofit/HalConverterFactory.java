/*
 * Builds a Retrofit converter factory that reads HAL response bodies through one Gson instance,
 * whose HalResource adapters are tied to the class passed to create. The constructor rejects a
 * class that is not a HalResource subtype and builds Gson once. responseBodyConverter then shares
 * that Gson with a new HalResponseBodyConverter for each requested type that resolves to a
 * HalResource subtype.
 */
package com.torvodor.android.lib.client.retrofit;

import android.util.Log;

import ch.halarious.core.HalDeserializer;
import ch.halarious.core.HalExclusionStrategy;
import ch.halarious.core.HalResource;
import ch.halarious.core.HalSerializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public final class HalConverterFactory extends Converter.Factory {

    public static HalConverterFactory create(Class<?> type) {
        return new HalConverterFactory(type);
    }

    private final Gson gson;

    private HalConverterFactory(Class<?> type) {

        // The check runs before any Gson setup, so a factory never exists whose deserializer
        // targets a non-HAL class.
        if (!HalResource.class.isAssignableFrom(type)) {
            throw new NullPointerException("Type should be a subclass of HalResource");
        }

        GsonBuilder builder = new GsonBuilder();

        builder.registerTypeAdapter(HalResource.class, new HalSerializer());
        builder.registerTypeAdapter(HalResource.class, new HalDeserializer( type ));
        builder.setExclusionStrategies( new HalExclusionStrategy() );
        gson = builder.create();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {

        HalResponseBodyConverter converter = null;
        try {
            Log.d(HalConverterFactory.class.getSimpleName(), "*** type(original) = " + String.valueOf(type.getClass()));
            Class<HalResource> c = HalResource.class;
            // Class.toString gives "class com.x.Foo", so stripping the prefix leaves a name
            // Class.forName accepts; interfaces ("interface ...") and parameterized types such as
            // List<Foo> fail to load and end in the null below.
            Class clazz = Class.forName( type.toString().replaceAll("^class ", "") );
            if (!c.isAssignableFrom(clazz) ) {
                // Returning null tells Retrofit to try the next registered factory for this type.
                return null;
            }
            Log.d(HalConverterFactory.class.getSimpleName(), "*** type(parsed) = " + clazz);
        } catch (ClassNotFoundException e) {
            return null;
        }
        converter = new HalResponseBodyConverter(gson);

        return converter;
    }
}
