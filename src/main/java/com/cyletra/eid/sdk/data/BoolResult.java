/*
 * Mutable box that hands back a boolean through a parameter; it starts false.
 */
package com.cyletra.eid.sdk.data;

/** 布尔型结果 */
public class BoolResult {
    public boolean data;
}
