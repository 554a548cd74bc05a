/*
 * Offers two ways to register an f_2 component. a() wraps an already known version as a ready
 * value, while b() depends on Context and derives the version through g_2 when created.
 */
package com.google.firebase.p;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class h_2 {

    public interface a<T> {
        String a(T context);
    }

    public static Component<?> a(String libraryName, String version) {
        return Component.g(f_2.a(libraryName, version), f_2.class);
    }

    public static Component<?> b(String libraryName, a<Context> extractor) {
        return Component.h(f_2.class).add(Dependency.i(Context.class)).factory(g_2.b(libraryName, extractor)).build();
    }
}
