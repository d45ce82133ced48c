// Stand-in for Nearby Connections' Payload (play-services-nearby is not served): the data sent
// between two connected devices. Only the byte-array kind NearField sends and reads.
package com.google.android.gms.nearby.connection;

public final class Payload {
    public static final class Type {
        public static final int BYTES = 1;

        private Type() {
        }
    }

    private final int type;
    private final byte[] bytes;

    private Payload(int type, byte[] bytes) {
        this.type = type;
        this.bytes = bytes;
    }

    public static Payload fromBytes(byte[] bytes) {
        return new Payload(Type.BYTES, bytes);
    }

    public int getType() {
        return type;
    }

    public byte[] asBytes() {
        return bytes;
    }
}
