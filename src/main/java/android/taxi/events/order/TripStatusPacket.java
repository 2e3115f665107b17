/*
 * Carries a trip status with a GPS fix as packet type 17: a status byte, longitude and latitude as
 * doubles, speed and course as shorts, then an int time. readBody builds a new GpsFix from these
 * values, and writeBody reads them back from the stored fix.
 */
package android.taxi.events.order;

import android.taxi.util.EncodedDataOutputStream;
import android.taxi.util.PacketInput;
import app.directions.GpsFix;

import java.io.IOException;

public class TripStatusPacket extends Packet {
    public GpsFix trip;
    public byte status;

    public TripStatusPacket() {
        super((byte) 17);
    }

    public TripStatusPacket(GpsFix trip, byte tripStatus, int time) {
        super((byte) 17);

        this.trip = trip;
        this.status = tripStatus;
        // The time argument is written into the passed GpsFix object itself, so the caller's fix
        // changes too, and trip must be non-null.
        this.trip.time = time;
    }

    @Override
    void readBody(PacketInput input) throws IOException {
        status = input.readByte();
        // Longitude is read before latitude to match writeBody, but the GpsFix constructor takes
        // course first: (course, longitude, latitude, speed, time).
        double longitude = input.readDouble();
        double latitude = input.readDouble();
        short speed = input.readShort();
        short course = input.readShort();
        int time = input.readInt();

        this.trip = new GpsFix(course, longitude, latitude, speed, time);
    }

    @Override
    public void writeBody(EncodedDataOutputStream output) throws IOException {
        output.writeByte(status);
        output.writeDouble(trip.lon);
        output.writeDouble(trip.lat);
        // Speed and course are rounded to the nearest whole number and cast to short, so a speed
        // of 12.6 goes out as 13 and the fraction is lost on the round trip.
        output.writeShort((short) Math.round(trip.speed));
        output.writeShort((short) Math.round(trip.course));
        output.writeInt(trip.time);
    }

    @Override
    public String toString() {
        return super.toString() + " status = " + status + "\n" + trip;
    }
}
