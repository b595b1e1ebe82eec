/*
 * Holds a KeyGenParameterSpec.Builder as a plain Object and drives it through reflection. builder
 * must be called first. The setters then act on that same instance and return this for chaining,
 * and build answers the finished spec. Each call looks its method up by name and parameter types
 * when it runs, so a missing class or method reaches the caller as a checked reflection exception.
 */
package com.tencent.turingfd.sdk.ams.ad;

import java.lang.reflect.InvocationTargetException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Builds a KeyGenParameterSpec through reflection, so the SDK loads on releases without it.
 */
public class Orion {
    private final Object builder;

    private Orion(Object builder) {
        this.builder = builder;
    }

    public static Orion builder(String alias, int purposes) throws ClassNotFoundException, NoSuchMethodException,
            IllegalAccessException, InvocationTargetException, InstantiationException {
        Class<?> klass = Class.forName("android.security.keystore.KeyGenParameterSpec$Builder");
        // Uses the Builder's (String, int) constructor with the key alias and the purposes bit
        // mask.
        return new Orion(klass.getConstructor(String.class, int.class).newInstance(alias, purposes));
    }

    public Orion setDigests(String... digests)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The cast to Object passes the whole array as the one String[] argument, so invoke does
        // not spread it into separate arguments.
        builder.getClass().getMethod("setDigests", String[].class).invoke(builder, (Object) digests);
        return this;
    }

    public Orion setSignaturePaddings(String... paddings)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        builder.getClass().getMethod("setSignaturePaddings", String[].class).invoke(builder, (Object) paddings);
        return this;
    }

    public AlgorithmParameterSpec build()
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // build's result is cast to the AlgorithmParameterSpec interface, so callers need no
        // keystore class at compile time.
        return (AlgorithmParameterSpec) builder.getClass().getMethod("build").invoke(builder);
    }
}
