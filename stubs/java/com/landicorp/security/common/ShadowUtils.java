package com.landicorp.security.common;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the terminal's security library (lib_framework_security_ext): a Robolectric shadow
 * of Utils whose native answers the stand-in terminal's product state.
 */
@Implements(Utils.class)
public class ShadowUtils {
    private static int sProductState = Utils.PS_NORMAL;

    /** Sets the stand-in terminal's product state; a test's own call, PS_NORMAL until then. */
    public static void setProductState(int productState) {
        sProductState = productState;
    }

    @Implementation
    protected static int getProductState_native() {
        return sProductState;
    }
}
