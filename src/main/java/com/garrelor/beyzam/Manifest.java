/*
 * Exposes the app's C2D_MESSAGE permission name as a constant string for code to reference.
 */
package com.garrelor.beyzam;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "net.garrelor.beyzam.permission.C2D_MESSAGE";
    }
}
