package com.ralverio.companionutil;

/** Permissions. */
public final class Manifest {
    
    /** Permissions. */
    public static final class permission {
        /** Permission to receive gcm. */
        public static final String C2D_MESSAGE = "com.ralverio.U4.permission.C2D_MESSAGE";
    }
}
