/*
 * Pins the exact version strings both SDK classes report; any change to either fails here.
 */
package com.veltefen.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SdkVersionTest {

    @Test
    public void reportsBothSdkVersions() {
        assertEquals("2.1.3", VelteFenSDK.getSDKVersion());
        assertEquals("1.0.4", VelteFenSESDK.getSDKVersion());
    }
}
