/*
 * Carries OrderDetails items as packet type 23. The body is a one-byte count, then each item's
 * fields written and read by the item itself through writeFields and readFields, so the item
 * layout is defined in OrderDetails.
 */
package android.taxi.events.order;

import android.taxi.data.OrderDetails;
import android.taxi.util.EncodedDataOutputStream;
import android.taxi.util.PacketInput;

import java.io.IOException;

public class ItemArrayPacket extends Packet {
    protected OrderDetails[] items;

    public ItemArrayPacket() {
        super((byte) 23);
    }

    @Override
    void readBody(PacketInput input) throws IOException {
        // A negative count throws IOException, and each slot gets a fresh OrderDetails filled from
        // the stream in order.
        int n = input.readByte();
        if (n < 0)
            throw new IOException("Invalid item count: " + n);

        items = new OrderDetails[n];

        for (int i = 0; i < n; i++) {
            OrderDetails item = new OrderDetails();
            item.readFields(input);

            items[i] = item;
        }
    }

    @Override
    void writeBody(EncodedDataOutputStream output) throws IOException {
        // A null array goes out as count 0 and reads back as an empty array.
        if (items == null)
            output.writeByte(0);
        else {
            output.writeByte(items.length);

            for (int i = 0; i < items.length; i++)
                items[i].writeFields(output);
        }
    }

    public OrderDetails[] getItems() {
        return items;
    }

    @Override
    public String toString() {
        return super.toString() + " count=" + String.valueOf(items != null ? items.length : 0);
    }
}
