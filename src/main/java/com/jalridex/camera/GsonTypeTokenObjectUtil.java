/*
 * Describes a generic type by hand as a raw class plus its type arguments and no owner, so a type
 * such as List of a class can be handed to Gson wherever a Type is asked for.
 */
package com.jalridex.camera;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A parameterized type, such as List of a class, for Gson.
 */
public class GsonTypeTokenObjectUtil implements ParameterizedType {
    private final Class<?> raw;
    private final Type[] args;

    public GsonTypeTokenObjectUtil(Class<?> raw, Type[] args) {
        this.raw = raw;
        // The array is kept as given, not copied, and getActualTypeArguments returns the same
        // array.
        this.args = args;
    }

    @Override
    public Type[] getActualTypeArguments() {
        return args;
    }

    @Override
    public Type getRawType() {
        return raw;
    }

    @Override
    public Type getOwnerType() {
        return null;
    }
}
