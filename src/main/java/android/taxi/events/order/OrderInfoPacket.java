/*
 * Carries one order with a position, a time to the order and an address as packet type 27. The
 * Order writes and reads its own fields first, through writeFields and readFields, and latitude,
 * longitude, timeToOrder and address follow in that order.
 */
package android.taxi.events.order;

import android.taxi.data.Order;
import android.taxi.util.EncodedDataOutputStream;
import android.taxi.util.PacketInput;

import java.io.IOException;

public class OrderInfoPacket extends Packet {
    public Order order;
    public double latitude;
    public double longitude;
    public int timeToOrder;
    public String address;

    public OrderInfoPacket() {
        super((byte) 27);
    }

    @Override
    public void readBody(PacketInput input) throws IOException {
        order = new Order();
        order.readFields(input);

        latitude = input.readDouble();
        longitude = input.readDouble();

        timeToOrder = input.readInt();
        address = input.readEncodedString();
    }

    @Override
    public void writeBody(EncodedDataOutputStream output) throws IOException {
        // order must be non-null before writing. toString also calls order.toString, so it needs
        // order to be set as well.
        order.writeFields(output);

        output.writeDouble(latitude);
        output.writeDouble(longitude);
        output.writeInt(timeToOrder);
        output.writeEncodedString(address);
    }

    @Override
    public String toString() {
        return super.toString() + " order=" + order.toString() + " timeToOrder=" + timeToOrder;
    }
}
