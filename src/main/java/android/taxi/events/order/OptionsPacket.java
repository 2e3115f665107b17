/*
 * Carries key/value options together with a version number as packet type 18. The body is an int
 * optionsVersion, a one-byte count, then each pair as two encoded strings with the key first. The
 * getters return the stored array and version unchanged.
 */
package android.taxi.events.order;

import android.taxi.data.KeyValue;
import android.taxi.util.EncodedDataOutputStream;
import android.taxi.util.PacketInput;

import java.io.IOException;

public class OptionsPacket extends Packet {
    protected KeyValue[] options;
    protected int optionsVersion;

    public OptionsPacket() {
        super((byte) 18);
    }

    @Override
    void readBody(PacketInput input) throws IOException {
        // The version is read first, before the count, to match writeBody, which writes it even
        // when options is null.
        optionsVersion = input.readInt();

        int n = input.readByte();
        // A negative count throws IOException; otherwise each KeyValue is created and filled, key
        // first, then value.
        if (n < 0)
            throw new IOException("Invalid option count: " + n);

        options = new KeyValue[n];

        for (int i = 0; i < n; i++) {
            KeyValue item = new KeyValue();
            item.key = input.readEncodedString();
            item.value = input.readEncodedString();

            options[i] = item;
        }
    }

    @Override
    void writeBody(EncodedDataOutputStream output) throws IOException {
        output.writeInt(optionsVersion);

        // Null options are written as count 0 and read back as an empty array, and optionsVersion
        // is still carried in that case.
        if (options == null)
            output.writeByte(0);
        else {
            output.writeByte(options.length);

            for (int i = 0; i < options.length; i++) {
                KeyValue item = options[i];

                output.writeEncodedString(item.key);
                output.writeEncodedString(item.value);
            }
        }
    }

    public KeyValue[] getOptions() {
        return options;
    }

    public int getOptionsVersion() {
        return optionsVersion;
    }

    @Override
    public String toString() {
        return "Options: count=" + String.valueOf(options != null ? options.length : 0);
    }
}
