/*
 * Carries parking status as packet type 8. The body has four header bytes (status, parkNo, zone,
 * assignedParkNo), an int entry count, then three bytes for each ParkingInfo entry. readBody
 * gathers the entries in a list before turning it into an array, and writeBody writes them back in
 * array order.
 */
package android.taxi.events.order;

import android.taxi.data.ParkingInfo;
import android.taxi.util.EncodedDataOutputStream;
import android.taxi.util.PacketInput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ParkStatusPacket extends Packet {
    private ParkingInfo[] entries;
    public byte status = 0;
    /**
     * parkNo and assignedParkNo start at -1, and status and zone at 0, until readBody overwrites
     * them.
     */
    public byte parkNo = -1;
    public byte zone = 0;
    public byte assignedParkNo = -1;

    public ParkStatusPacket() {
        super((byte) 8);
    }

    @Override
    void readBody(PacketInput input) throws IOException {
        status = input.readByte();
        parkNo = input.readByte();
        zone = input.readByte();
        assignedParkNo = input.readByte();

        // The count is an int, and a negative count throws IOException before any entry is read.
        // For example, n = 2 means six more byte reads follow.
        int n = input.readInt();
        if (n < 0)
            throw new IOException("Invalid entry count: " + n);
        List<ParkingInfo> list = new ArrayList<ParkingInfo>();
        for (int i = 0; i < n; i++) {
            ParkingInfo entry = new ParkingInfo();

            // Each entry is exactly three bytes: id, orderCount, details.
            entry.id = input.readByte();
            entry.orderCount = input.readByte();
            entry.details = input.readByte();

            list.add(entry);
        }
        entries = list.toArray(new ParkingInfo[list.size()]);
    }

    @Override
    void writeBody(EncodedDataOutputStream output) throws IOException {
        output.writeByte(status);
        output.writeByte(parkNo);
        output.writeByte(zone);
        output.writeByte(assignedParkNo);

        // There is no null branch here, so entries must be set before writing; for this class only
        // readBody fills it.
        output.writeInt(entries.length);
        for (int i = 0; i < entries.length; i++) {
            ParkingInfo entry = entries[i];

            output.writeByte(entry.id);
            output.writeByte(entry.orderCount);
            output.writeByte(entry.details);
        }
    }

    public ParkingInfo[] getEntries() {
        return entries;
    }

    @Override
    public String toString() {
        return super.toString() + " status=" + status + " parkNo=" + parkNo + " assignedParkNo=" + assignedParkNo + " count=" + String.valueOf(entries != null ? entries.length : 0);
    }
}
