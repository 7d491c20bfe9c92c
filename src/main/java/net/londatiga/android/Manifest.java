/*
 * Declares the app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package net.londatiga.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "it.alvovan.attsa.travelpuz.permission.C2D_MESSAGE";
    }
}
