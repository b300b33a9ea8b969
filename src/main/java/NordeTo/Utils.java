package NordeTo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Utils {

    /**
     * Packs the ints into 4 bytes each, in array order and little-endian like the rest of the
     * drone protocol: {1, 0x100} gives 01 00 00 00 00 01 00 00.
     */
    public static byte[] int2byte(int[] a) {
        ByteBuffer buf = ByteBuffer.allocate(a.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : a) {
            buf.putInt(v);
        }
        return buf.array();
    }
}
