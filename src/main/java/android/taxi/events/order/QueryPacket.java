/*
 * Sends a one-byte query code together with a one-byte place id as packet type 15.
 */
package android.taxi.events.order;

import android.taxi.util.EncodedDataOutputStream;
import android.taxi.util.PacketInput;

import java.io.IOException;

public class QueryPacket extends Packet {
    public byte query;
    public byte placeId;

    public QueryPacket() {
        super((byte) 15);
    }

    /**
     * Without a place, placeId is set to -1, so the body always carries both bytes.
     */
    public QueryPacket(byte queryCode) {
        super((byte) 15);

        this.query = queryCode;
        this.placeId = -1;
    }

    public QueryPacket(byte queryCode, byte placeId) {
        super((byte) 15);

        this.query = queryCode;
        this.placeId = placeId;
    }

    @Override
    void readBody(PacketInput input) throws IOException {
        // Both bytes are read in the order writeBody sends them: query first, then placeId.
        query = input.readByte();
        placeId = input.readByte();
    }

    @Override
    void writeBody(EncodedDataOutputStream output) throws IOException {
        output.writeByte(query);
        output.writeByte(placeId);
    }

    @Override
    public String toString() {
        return super.toString() + " query=" + query + " placeID = " + placeId;
    }
}
