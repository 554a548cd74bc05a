/*
 * Creates an f_2 for a fixed library name whose version is worked out at creation time. It fetches
 * the Context from the container and passes it to the stored extractor, which returns the version.
 */
package com.google.firebase.p;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class g_2 implements ComponentFactory {
    private final String a;
    private final h_2.a b;

    private g_2(String libraryName, h_2.a versionProvider) {
        this.a = libraryName;
        this.b = versionProvider;
    }

    public static ComponentFactory b(String libraryName, h_2.a versionProvider) {
        return new g_2(libraryName, versionProvider);
    }

    @Override
    public Object create(ComponentContainer container) {
        return f_2.a(this.a, this.b.a((Context) container.get(Context.class)));
    }
}
