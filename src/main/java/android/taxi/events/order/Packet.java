/*
 * Frames messages as a seven-byte header followed by a body. The header holds one type byte, a
 * four-byte id and a two-byte body length. read takes the header, creates a fresh packet for the
 * type from the registry, and lets its readBody parse only the body bytes. write sends the header
 * with a zero length, lets writeBody add the body, and then patches in the real length. The
 * registry maps each type byte to a prototype, and that prototype's class needs an accessible
 * no-argument constructor.
 */
package android.taxi.events.order;

import android.taxi.util.EncodedDataOutputStream;
import android.taxi.util.PacketInput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class Packet {
  public byte packetType;
  public short bodySize;
  public int packetId;

  private static int headerSize = 7;

  static Hashtable<Byte, Packet> registry = new Hashtable<Byte, Packet>();

  Packet() {
  }

  Packet(byte type) {
    packetType = type;
  }

  static Packet createPacket(byte type) throws PacketException, IllegalAccessException, InstantiationException {
    ensureRegistered();
    Class<? extends Packet> c = null;
    Packet p = null;
    try {
      // For an unknown type, p is null and getClass throws. The exception is swallowed and c stays
      // null.
      p = registry.get(new Byte(type));
      c = p.getClass();
    } catch (NullPointerException e) {
    }
    if (c == null) {
      throw new PacketException("Unknow packet type: " + type);
    }
    Packet result = c.newInstance();
    result.packetType = type;
    return result;
  }

  public static Packet read(DataInputStream stream) throws PacketException, IOException,
      IllegalAccessException, InstantiationException {
    byte type = stream.readByte();
    int id = stream.readInt();
    int size = stream.readUnsignedShort();
    byte[] body = new byte[size];
    stream.readFully(body);
    Packet result = createPacket(type);
    result.packetId = id;
    // Stored as a short, so a length above 32767 shows as negative here even though the body was
    // read in full.
    result.bodySize = (short) size;
    PacketInput input = new PacketInput(new ByteArrayInputStream(body));
    try {
      result.readBody(input);
    } finally {
      input.close();
    }
    return result;
  }

  static void register(byte type, Packet pkt) throws PacketException {
    Byte key = new Byte(type);
    if (registry.containsKey(key)) {
      throw new PacketException("Type already registered");
    }
    registry.put(key, pkt);
  }

  public static void ensureRegistered() {
    if (registry.isEmpty()) {
      PacketRegistry.registerAll();
    }
  }

  void readBody(PacketInput stream) throws IOException {
  }

  void writeBody(EncodedDataOutputStream stream) throws IOException {
  }

  public void write(DataOutputStream stream) throws IOException {
    ByteArrayOutputStream bas = new ByteArrayOutputStream();
    EncodedDataOutputStream dataStream = new EncodedDataOutputStream(bas);
    try {
      dataStream.writeByte(packetType);
      dataStream.writeInt(packetId);
      dataStream.writeShort(0);
      writeBody(dataStream);
      dataStream.flush();
      // patch the real body length into the header placeholder
      bodySize = (short) (bas.size() - headerSize);
      byte[] body = bas.toByteArray();
      body[headerSize - 1] = (byte) (bodySize & 0xFF);
      body[headerSize - 2] = (byte) (bodySize >> 8);
      stream.write(body);
      stream.flush();
    } finally {
      dataStream.close();
      bas.close();
    }
  }

  @Override
  public String toString() {
    return getClass().getName() + ": size=" + bodySize + " id=" + packetId;
  }
}
