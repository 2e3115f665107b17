/*
 * Reports the end of a trip as packet type 20: an int time, amount and length, a one-byte
 * endStatus, then an int orderId.
 */
package android.taxi.events.order;

import android.taxi.util.EncodedDataOutputStream;
import android.taxi.util.PacketInput;

import java.io.IOException;

public class TripEndPacket extends Packet {
    public int time;
    public int amount;
    public int length;
    /**
     * Stays 1 for a packet built with the no-argument constructor until readBody replaces it.
     */
    public byte endStatus = 1;
    public int orderId;

    public TripEndPacket() {
        super((byte) 20);
    }

    /**
     * The arguments follow the body order exactly: time, amount, length, endStatus, orderId.
     */
    public TripEndPacket(int time, int amount, int length, byte endStatus, int orderId) {
        super((byte) 20);

        this.time = time;
        this.amount = amount;
        this.length = length;
        this.orderId = orderId;
        this.endStatus = endStatus;
    }

    @Override
    public void readBody(PacketInput input) throws IOException {
        // Must match writeBody field for field. endStatus is the only byte and sits between length
        // and orderId, so moving it on one side only would misread orderId.
        time = input.readInt();
        amount = input.readInt();
        length = input.readInt();
        endStatus = input.readByte();
        orderId = input.readInt();
    }

    @Override
    public void writeBody(EncodedDataOutputStream output) throws IOException {
        output.writeInt(time);
        output.writeInt(amount);
        output.writeInt(length);
        output.writeByte(endStatus);
        output.writeInt(orderId);
    }

    @Override
    public String toString() {
        return super.toString() + " time=" + time + " amount=" + amount + " length=" + length + " endstatus=" + endStatus + " orderId=" + orderId;
    }
}
