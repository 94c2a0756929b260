/*
 * Single PIN role constant; only the user role is defined here.
 */
package cn.telvotec.apdu.types;

/** PIN码引用 */
public enum PinRef {
    TEID_ROLE_USER
}
