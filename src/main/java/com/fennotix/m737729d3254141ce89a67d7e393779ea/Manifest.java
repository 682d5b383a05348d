/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package com.fennotix.m737729d3254141ce89a67d7e393779ea;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.fennotix.m737729d3254141ce89a67d7e393779ea.permission.C2D_MESSAGE";
    }
}
