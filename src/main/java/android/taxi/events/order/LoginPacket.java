/*
 * Carries login data as packet type 1: caller id, password, phone, a frozen flag, changeTime, app
 * version and device id. The full constructor fills the device id itself from Utils.getDeviceId2,
 * while readBody takes it from the stream. readBody and writeBody must stay in the same order,
 * with four strings around a boolean and an int and the last two strings at the end.
 */
package android.taxi.events.order;

import android.taxi.util.EncodedDataOutputStream;
import android.taxi.util.PacketInput;
import android.taxi.util.Utils;

import java.io.IOException;

/**
 * Пакет входа
 */
public class LoginPacket extends Packet {
    public String callId;
    public String password;
    public String phone;
    public String appVersion;
    public String deviceId;
    public boolean frozen;
    public int changeTime;

    public LoginPacket() {
        super((byte) 1);
    }

    /**
     * The parameter order differs from the wire order: appVersion is the third argument but is
     * written after changeTime, so callers must pass arguments by this signature and not by the
     * body layout.
     */
    public LoginPacket(String callId, String password, String appVersion, String phone, boolean frozen, int changeTime) {
        super((byte) 1);

        this.callId = callId;
        this.password = password;
        this.phone = phone;
        this.frozen = frozen;
        this.changeTime = changeTime;
        this.appVersion = appVersion;
        this.deviceId = Utils.getDeviceId2();
    }

    @Override
    void readBody(PacketInput input) throws IOException {
        // Reads the strings and values in exactly the order writeBody writes them, with appVersion
        // and deviceId read last.
        callId = input.readEncodedString();
        password = input.readEncodedString();
        phone = input.readEncodedString();
        frozen = input.readBoolean();
        changeTime = input.readInt();
        appVersion = input.readEncodedString();
        deviceId = input.readEncodedString();
    }

    @Override
    void writeBody(EncodedDataOutputStream output) throws IOException {
        output.writeEncodedString(callId);
        output.writeEncodedString(password);
        output.writeEncodedString(phone);
        output.writeBoolean(frozen);
        output.writeInt(changeTime);
        output.writeEncodedString(appVersion);
        output.writeEncodedString(deviceId);
    }

    @Override
    public String toString() {
        // the password is masked so it never ends up in logs
        return String.format("Login: deviceID=%s passwd=%s phone=%s freeze=%b changeTime=%d deviceId=%s", callId, "***", phone, frozen, changeTime, deviceId);
    }
}
