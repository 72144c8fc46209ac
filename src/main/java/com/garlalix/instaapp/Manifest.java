package com.garlalix.instaapp;

public final class Manifest {
    public static final class permission {
        /**
         * TODO change package name as com.garlalix.<<App Name>>.permission.C2D_MESSAGE
         */
        public static final String C2D_MESSAGE = "com.garlalix.aatcc.permission.C2D_MESSAGE";
    }
}
