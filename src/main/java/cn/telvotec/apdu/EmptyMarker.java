/*
 * Class with no fields; ChannelState creates one for its keyInfo field.
 */
package cn.telvotec.apdu;

public final class EmptyMarker {
    EmptyMarker() {
    }
}
