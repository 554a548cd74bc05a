/*
 * Builds a space-separated name/version string from the f_2 set once, at construction. Each a()
 * call then appends the registrar's current entries. Instances come from the component built by
 * b(), which uses b's shared factory.
 */
package com.google.firebase.p;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class c implements i_2 {
    private final String a;
    private final d_2 b_3;

    c(Set<f_2> libraries, d_2 versionRegistrar) {
        this.a = d(libraries);
        this.b_3 = versionRegistrar;
    }

    public static Component<i_2> b() {
        Component.Builder<i_2> builderAdd = Component.a(i_2.class).add(Dependency.j(f_2.class));
        return builderAdd.factory(b.b()).build();
    }

    // Joins the versions as "name/version" entries separated by spaces.
    private static String d(Set<f_2> versions) {
        StringBuilder builder = new StringBuilder();
        Iterator<f_2> it = versions.iterator();
        while (it.hasNext()) {
            f_2 libraryVersion = it.next();
            builder.append(libraryVersion.b());
            builder.append('/');
            builder.append(libraryVersion.c());
            if (it.hasNext()) {
                builder.append(' ');
            }
        }
        return builder.toString();
    }

    @Override
    public String a() {
        // With no registrar entries, the cached string is returned as is, so no trailing space
        // appears.
        if (this.b_3.b().isEmpty()) {
            return this.a;
        }
        // For example, cached "x/1" plus a registrar entry z/2 gives "x/1 z/2".
        return this.a + ' ' + d(this.b_3.b());
    }
}
