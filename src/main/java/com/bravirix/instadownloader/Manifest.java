/*
 * Holds the app's custom permission name as a string constant.
 */
package com.bravirix.instadownloader;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.bravirix.instadownloader.permission.C2D_MESSAGE";
    }
}
