/*
 * Carries ScoreEntry records as packet type 31. The body is an int count, then a score byte and an
 * encoded group string for each entry; readBody gathers them in a list and turns it into an array,
 * and writeBody walks that array in the same order.
 */
package android.taxi.events.order;

import android.taxi.data.ScoreEntry;
import android.taxi.util.EncodedDataOutputStream;
import android.taxi.util.PacketInput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EntryListPacket extends Packet {
    private ScoreEntry[] entries;

    public EntryListPacket() {
        super((byte) 31);
    }

    @Override
    void readBody(PacketInput input) throws IOException {
        // The count here is a full int rather than a single byte, and a negative value throws
        // before any entry is read.
        int n = input.readInt();
        if (n < 0)
            throw new IOException("Invalid entry count: " + n);

        List<ScoreEntry> list = new ArrayList<ScoreEntry>();

        for (int i = 0; i < n; i++) {
            ScoreEntry entry = new ScoreEntry();

            entry.score = input.readByte();
            entry.group = input.readEncodedString();

            list.add(entry);
        }

        entries = list.toArray(new ScoreEntry[list.size()]);
    }

    @Override
    void writeBody(EncodedDataOutputStream output) throws IOException {
        // There is no null branch here, so entries must be set before writing, which for this
        // class happens only in readBody.
        output.writeInt(entries.length);

        for (int i = 0; i < entries.length; i++) {
            ScoreEntry entry = entries[i];

            output.writeByte(entry.score);
            output.writeEncodedString(entry.group);
        }
    }

    public ScoreEntry[] getEntries() {
        return entries;
    }
}
