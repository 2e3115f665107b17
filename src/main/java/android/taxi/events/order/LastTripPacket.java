package android.taxi.events.order;

import android.taxi.util.EncodedDataOutputStream;
import android.taxi.util.PacketInput;

import java.io.IOException;

/**
 * Snapshot of the running trip, type code 30, kept locally so the meter survives a restart.
 */
public class LastTripPacket extends Packet {
    public double cost;
    public double distanceKm;
    public int tripSeconds;
    public int tariffId;
    public double latitude;
    public double longitude;
    public String savedState;

    public int status;

    public LastTripPacket() {
        super((byte) 30);
    }

    public LastTripPacket(double cost, double distanceKm, int tripSeconds, int tariffId,
                          double latitude, double longitude, String savedState, int status) {
        super((byte) 30);
        this.cost = cost;
        this.distanceKm = distanceKm;
        this.tripSeconds = tripSeconds;
        this.tariffId = tariffId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.savedState = savedState;
        this.status = status;
    }

    /**
     * The order is cost, distanceKm, tripSeconds, tariffId, latitude, longitude, savedState,
     * status. writeBody must match it field for field.
     */
    @Override
    public void readBody(PacketInput input) throws IOException {
        this.cost = input.readDouble();
        this.distanceKm = input.readDouble();
        this.tripSeconds = input.readInt();
        this.tariffId = input.readInt();

        this.latitude = input.readDouble();
        this.longitude = input.readDouble();
        this.savedState = input.readEncodedString();
        this.status = input.readInt();
    }

    @Override
    public void writeBody(EncodedDataOutputStream output) throws IOException {
        output.writeDouble(this.cost);
        output.writeDouble(this.distanceKm);
        output.writeInt(this.tripSeconds);
        output.writeInt(this.tariffId);

        output.writeDouble(this.latitude);
        output.writeDouble(this.longitude);
        output.writeEncodedString(this.savedState);
        output.writeInt(this.status);
    }

    @Override
    public String toString() {
        // Only the order status is printed, and the coordinates are left out.
        return "LastTripPacket status=" + this.status;
    }
}
