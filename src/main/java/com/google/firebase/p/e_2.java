package com.google.firebase.p;

public final class e_2 {
    public static String a() {
        // If the class is absent at runtime, this returns null instead of throwing, so callers
        // must handle null.
        try {
            return i.e_2.j.toString();
        } catch (NoClassDefFoundError e) {
            // the runtime class is not on the classpath
            return null;
        }
    }
}
