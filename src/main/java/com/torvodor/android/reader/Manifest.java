/*
 * Holds the string name of a permission declared under the app's package.
 */
package com.torvodor.android.reader;

public final class Manifest {
    public static final class permission {

        public static final String C2D_MESSAGE = "com.torvodor.android.reader.permission.C2D_MESSAGE";
    }
}
