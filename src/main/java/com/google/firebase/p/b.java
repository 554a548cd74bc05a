/*
 * Provides one shared factory that builds a c from the container's set of f_2 instances plus the
 * registrar returned by d_2.a().
 */
package com.google.firebase.p;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class b implements ComponentFactory {
    private static final b a = new b();

    private b() {
    }

    public static ComponentFactory b() {
        return a;
    }

    @Override
    public Object create(ComponentContainer container) {
        return new c(container.setOf(f_2.class), d_2.a());
    }
}
