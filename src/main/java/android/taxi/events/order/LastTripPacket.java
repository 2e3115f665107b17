package android.taxi.events.order;

import android.taxi.util.EncodedDataOutputStream;
import android.taxi.util.PacketInput;

import java.io.IOException;

/**
 * Start and end of the last trip, type code 30. startStop has no end counterpart, so the end block
 * is one int shorter.
 */
public class LastTripPacket extends Packet {
    //Start
    public double startLatitude;
    public double startLongitude;
    public int startPlace;
    public int startStop;
    //End
    public double endLatitude;
    public double endLongitude;
    public int endPlace;

    public int orderId;

    public LastTripPacket() {
        super((byte) 30);
    }

    public LastTripPacket(double startLatitude, double startLongitude, int startPlace, int startStop,
                          double endLatitude, double endLongitude, int endPlace, int orderId) {
        super((byte) 30);
        this.startLatitude = startLatitude;
        this.startLongitude = startLongitude;
        this.startPlace = startPlace;
        this.startStop = startStop;
        this.endLatitude = endLatitude;
        this.endLongitude = endLongitude;
        this.endPlace = endPlace;
        this.orderId = orderId;
    }

    /**
     * The order is start lat, start lon, startPlace, startStop, end lat, end lon, endPlace,
     * orderId. writeBody must match it field for field.
     */
    @Override
    public void readBody(PacketInput input) throws IOException {
        this.startLatitude = input.readDouble();
        this.startLongitude = input.readDouble();
        this.startPlace = input.readInt();
        this.startStop = input.readInt();

        this.endLatitude = input.readDouble();
        this.endLongitude = input.readDouble();
        this.endPlace = input.readInt();
        this.orderId = input.readInt();
    }

    @Override
    public void writeBody(EncodedDataOutputStream output) throws IOException {
        output.writeDouble(this.startLatitude);
        output.writeDouble(this.startLongitude);
        output.writeInt(this.startPlace);
        output.writeInt(this.startStop);

        output.writeDouble(this.endLatitude);
        output.writeDouble(this.endLongitude);
        output.writeInt(this.endPlace);
        output.writeInt(this.orderId);
    }

    @Override
    public String toString() {
        // Only the order id is printed, and the coordinates are left out.
        return "LastTripPacket orderid=" + this.orderId;
    }
}
