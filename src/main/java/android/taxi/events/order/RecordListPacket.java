/*
 * Carries RouteSegment records as packet type 36. The body is a one-byte count, then each record's
 * fields, written and read by the record itself through writeFields and readFields.
 */
package android.taxi.events.order;

import android.taxi.data.RouteSegment;
import android.taxi.util.EncodedDataOutputStream;
import android.taxi.util.PacketInput;

import java.io.IOException;

public class RecordListPacket extends Packet {
    protected RouteSegment[] records;

    public RecordListPacket() {
        super((byte) 36);
    }

    @Override
    void readBody(PacketInput input) throws IOException {
        // A negative count throws IOException, and each slot is filled from the stream by a fresh
        // RouteSegment.
        int n = input.readByte();
        if (n < 0)
            throw new IOException("Invalid record count: " + n);

        records = new RouteSegment[n];

        for (int i = 0; i < n; i++) {
            RouteSegment item = new RouteSegment();
            item.readFields(input);

            records[i] = item;
        }
    }

    @Override
    void writeBody(EncodedDataOutputStream output) throws IOException {
        // A null array goes out as count 0 and reads back as an empty array, not as null.
        if (records == null)
            output.writeByte(0);
        else {
            output.writeByte(records.length);

            for (int i = 0; i < records.length; i++)
                records[i].writeFields(output);
        }
    }

    public RouteSegment[] getRecords() {
        return records;
    }

    @Override
    public String toString() {
        return super.toString() + " count=" + String.valueOf(records != null ? records.length : 0);
    }
}
