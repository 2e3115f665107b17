/*
 * Carries CodedText items as packet type 4. The body is an int count, then for each item a short
 * code, an encoded text and an enabled flag. readBody collects the items in a list before making
 * the array.
 */
package android.taxi.events.order;

import android.taxi.data.CodedText;
import android.taxi.util.EncodedDataOutputStream;
import android.taxi.util.PacketInput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StandardMessageListPacket extends Packet {
    private CodedText[] items;

    public StandardMessageListPacket() {
        super((byte) 4);
    }

    @Override
    void readBody(PacketInput input) throws IOException {
        // A negative int count throws IOException, and a zero count gives an empty array.
        int n = input.readInt();
        if (n < 0)
            throw new IOException("Invalid item count: " + n);

        List<CodedText> list = new ArrayList<CodedText>();

        for (int i = 0; i < n; i++) {
            CodedText item = new CodedText();

            item.code = input.readShort();
            item.text = input.readEncodedString();
            item.enabled = input.readBoolean();

            list.add(item);
        }

        items = list.toArray(new CodedText[list.size()]);
    }

    @Override
    void writeBody(EncodedDataOutputStream output) throws IOException {
        // items must be non-null when writing, since there is no null branch. Each item goes out
        // as code, text, enabled, the order readBody expects.
        output.writeInt(items.length);

        for (int i = 0; i < items.length; i++) {
            CodedText item = items[i];

            output.writeShort(item.code);
            output.writeEncodedString(item.text);
            output.writeBoolean(item.enabled);
        }
    }

    public CodedText[] getItems() {
        return items;
    }
}
