/*
 * Builds the sign request the same way as RegisterRequest, but its client data adds a cid_pubkey
 * entry and its byte block appends a length-prefixed key handle after the two 32-byte digests.
 * toPackets sends the block as a type 1 command variant, type 2, split at the control-point
 * length.
 */
package com.zenlevex.ble2;

import android.util.Base64;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SignRequest {

    private static final String TAG = SignRequest.class.getSimpleName();

    private String clientData;
    private String appId;
    private String keyHandle;
    private int packetLength;

    public SignRequest() {
    }

    public SignRequest(String appId, String challenge, String origin, String keyHandle, int packetLength) {
        this.appId = appId;
        this.keyHandle = keyHandle;
        this.packetLength = packetLength;
        this.clientData = buildClientData(challenge, origin);
    }

    /**
     * The JSON carries typ, challenge, origin and a constant cid_pubkey entry; a JSONException is
     * printed and the partial object is still returned.
     */
    private String buildClientData(String challenge, String origin) {
        JSONObject json = new JSONObject();
        try {
            json.put("typ", "navigator.id.getAssertion");
            json.put("challenge", challenge);
            json.put("origin", origin);
            json.put("cid_pubkey", "unavailable");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Layout is 32 digest bytes, 32 more, one length byte and the key handle bytes; a handle
     * decoding to 64 bytes gives 129 bytes with byte 64 set to 64. The length byte keeps only the
     * low 8 bits, and the decode runs outside the try, so invalid Base64 input throws from here.
     */
    private byte[] buildRequestBytes() {
        byte[] keyHandleBytes = Base64.decode(keyHandle, Base64.URL_SAFE);
        byte[] result = new byte[(64 + 1) + keyHandleBytes.length];
        try {
            byte[] clientDataHash = org.selvarel.digest.DigestUtil.sha256OfString(clientData);
            byte[] appIdHash = org.selvarel.digest.DigestUtil.sha256OfString(appId);
            System.arraycopy(clientDataHash, 0, result, 0, 32);
            System.arraycopy(appIdHash, 0, result, 32, 32);
            result[64] = (byte) keyHandleBytes.length;
            System.arraycopy(keyHandleBytes, 0, result, 65, keyHandleBytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Type 2 sets header byte 2 to 3; a 129-byte block becomes a 138-byte command and a 141-byte
     * frame before splitting.
     */
    public List<byte[]> toPackets() {
        byte[] body = PacketUtil.buildCommand(2, buildRequestBytes());
        return PacketUtil.splitPackets((byte) -125, body, packetLength);
    }

    public String getClientData() {
        return clientData;
    }
}
