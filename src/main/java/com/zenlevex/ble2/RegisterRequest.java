/*
 * Builds the register request: the client-data JSON is formed from the challenge and origin, its
 * digest and the appId digest fill a 64-byte block, and toPackets wraps that block as a type 1
 * command and splits it at the control-point length. The clientData string is kept so BleManager
 * can encode it into the response.
 */
package com.zenlevex.ble2;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterRequest {

    private static final String TAG = RegisterRequest.class.getSimpleName();

    /**
     * Set once in the constructor; the same string is hashed for the device and returned by
     * getClientData, so the two always match.
     */
    private String clientData;
    private String appId;
    private int packetLength;

    public RegisterRequest() {
    }

    /**
     * packetLength becomes the per-packet size that splitPackets uses.
     */
    public RegisterRequest(String appId, String challenge, String origin, int packetLength) {
        this.appId = appId;
        this.clientData = buildClientData(challenge, origin);
        this.packetLength = packetLength;
    }

    /**
     * A JSONException is printed and the partly built object is still returned as a string.
     */
    private String buildClientData(String challenge, String origin) {
        JSONObject json = new JSONObject();
        try {
            json.put("typ", "navigator.id.finishEnrollment");
            json.put("challenge", challenge);
            json.put("origin", origin);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Bytes 0 to 31 come from the clientData digest and 32 to 63 from the appId digest; any
     * exception is printed and the partly filled array is still returned.
     */
    private byte[] buildRequestBytes() {
        byte[] result = new byte[64];
        try {
            byte[] clientDataHash = org.selvarel.digest.DigestUtil.sha256OfString(clientData);
            byte[] appIdHash = org.selvarel.digest.DigestUtil.sha256OfString(appId);
            System.arraycopy(clientDataHash, 0, result, 0, 32);
            System.arraycopy(appIdHash, 0, result, 32, 32);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Example with packetLength 20: the 64-byte block becomes a 73-byte command and a 76-byte
     * frame, sent as a 20-byte first packet and continuations of 19, 19 and 18 bytes.
     */
    public List<byte[]> toPackets() {
        byte[] body = PacketUtil.buildCommand(1, buildRequestBytes());
        return PacketUtil.splitPackets((byte) -125, body, packetLength);
    }

    public String getClientData() {
        return clientData;
    }
}
