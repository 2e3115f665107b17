/*
 * Carries trip data as packet type 19: time, landing place, stop place and distance as ints,
 * tariffId as a short, orderId as an int, then latitude and longitude as doubles. readBody and
 * writeBody keep this order field for field.
 */
package android.taxi.events.order;

import android.taxi.util.EncodedDataOutputStream;
import android.taxi.util.PacketInput;

import java.io.IOException;
import java.util.Date;

public class TripInfoPacket extends Packet {
    public int time;
    public int landingPlace;
    public int stopPlace;
    public int distanceKm;
    public short tariffId;
    public int orderId;
    public double latitude;
    public double longitude;

    public TripInfoPacket() {
        super((byte) 19);
    }

    /**
     * Latitude and longitude come before orderId in the argument list but after it in the body.
     */
    public TripInfoPacket(int time, int landingPlace, int stopPlace, int distanceKm, short tariffId, double latitude, double longitude, int orderId) {
        super((byte) 19);

        this.time = time;
        this.landingPlace = landingPlace;
        this.stopPlace = stopPlace;
        this.distanceKm = distanceKm;
        this.tariffId = tariffId;
        this.orderId = orderId;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public void readBody(PacketInput input) throws IOException {
        time = input.readInt();
        landingPlace = input.readInt();
        stopPlace = input.readInt();
        distanceKm = input.readInt();
        // tariffId is the only short in the body; changing its width on one side only would shift
        // orderId and both coordinates.
        tariffId = input.readShort();

        orderId = input.readInt();

        latitude = input.readDouble();
        longitude = input.readDouble();
    }

    @Override
    public void writeBody(EncodedDataOutputStream output) throws IOException {
        output.writeInt(time);
        output.writeInt(landingPlace);
        output.writeInt(stopPlace);
        output.writeInt(distanceKm);
        output.writeShort(tariffId);

        output.writeInt(orderId);

        output.writeDouble(latitude);
        output.writeDouble(longitude);
    }

    @Override
    public String toString() {
        // time is treated as seconds and multiplied by 1000L to get milliseconds for Date, so 60
        // prints one minute after the epoch. The long literal makes the product a long, so it does
        // not overflow int.
        return super.toString() + " time=" + new Date(time * 1000L).toString() + " posadka=" + landingPlace + " stoyanka=" + stopPlace + " km=" + distanceKm + " id=" + tariffId + " orderId=" + orderId + " Latitude=" + latitude + " Longitude=" + longitude;
    }
}
