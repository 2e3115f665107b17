/*
 * Fills the Packet registry with one prototype per type byte, and Packet.createPacket uses each
 * prototype's class to make new instances. Packet.ensureRegistered calls registerAll only while
 * the registry is empty.
 */
package android.taxi.events.order;


public class PacketRegistry {
  public static void registerAll() {
    // All calls share one try, so a duplicate type stops registration at that point, prints the
    // stack trace and leaves every later type unregistered.
    try {
      // The registered key becomes the type of packets created for this entry, whatever type the
      // prototype's constructor set.
      Packet.register((byte) 32, new OrderReplyPacket());
      Packet.register((byte) 2,  new ChangeTimePacket());
      Packet.register((byte) 11, new ConfirmOrdersPacket());
      Packet.register((byte) 15, new QueryPacket());

      Packet.register((byte) 1,  new LoginPacket());
      Packet.register((byte) 4,  new StandardMessageListPacket());
      Packet.register((byte) 5,  new TextMessagePacket());
      Packet.register((byte) 10, new NewOrderListPacket());
      Packet.register((byte) 13, new FreeOrderListPacket());
      Packet.register((byte) 34, new PreOrderPosListPacket());
      Packet.register((byte) 9,  new OrderPosPacket());
      Packet.register((byte) 3,  new ItemListPacket());
      Packet.register((byte) 8,  new ParkStatusPacket());
      Packet.register((byte) 16, new CodeListPacket());
      Packet.register((byte) 17, new TripStatusPacket());
      Packet.register((byte) 18, new OptionsPacket());
      Packet.register((byte) 19, new TripInfoPacket());
      Packet.register((byte) 20, new TripEndPacket());
      Packet.register((byte) 21, new TypedIdPacket());
      Packet.register((byte) 22, new EmptyPacket());
      Packet.register((byte) 36, new RecordListPacket());
      Packet.register((byte) 23, new ItemArrayPacket());
      Packet.register((byte) 31, new EntryListPacket());
      Packet.register((byte) 27, new OrderInfoPacket());
      Packet.register((byte) 28, new MessageListPacket());
      Packet.register((byte) 26, new MultiPacket());
      Packet.register((byte) 30, new LastTripPacket());
      Packet.register((byte) 33, new FreeOrderPosListPacket());
      Packet.register((byte) 39, new StringPacket());
    } catch (PacketException e) {
      e.printStackTrace();
    }
  }
}
