/*
 * Declares the package's JPUSH_MESSAGE permission name as a string constant.
 */
package com.elratia.android.taxi.driver;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.elratia.android.taxi.driver.permission.JPUSH_MESSAGE";
    }
}
