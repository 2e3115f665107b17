/*
 * Carries a time change for one order as packet type 2, with an int changeTime, a long currentTime
 * and an int orderId in the body.
 */
package android.taxi.events.order;

import android.taxi.util.EncodedDataOutputStream;
import android.taxi.util.PacketInput;

import java.io.IOException;

public class ChangeTimePacket extends Packet {
    public int changeTime;
    public long currentTime;
    public int orderId;

    public ChangeTimePacket() {
        super((byte) 2);
    }

    @Override
    void readBody(PacketInput input) throws IOException {
        // The fields are read in the same order writeBody emits them, so swapping any two on one
        // side would misread every later field.
        changeTime = input.readInt();
        currentTime = input.readLong();
        orderId = input.readInt();
    }

    @Override
    void writeBody(EncodedDataOutputStream output) throws IOException {
        output.writeInt(changeTime);
        output.writeLong(currentTime);
        output.writeInt(orderId);
    }

    @Override
    public String toString() {
        return super.toString() + " changeTime=" + changeTime + " currentTime =" + currentTime + " orderId =" + orderId;
    }
}
