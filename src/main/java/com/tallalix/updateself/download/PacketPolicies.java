/*
 * Turns a request into wire bytes and back. pack wraps a body in a JSON object with a head field,
 * built from a Header whose transaction ID is a fresh random UUID split into two longs, and a body
 * field. encrypt then passes the JSON text's bytes to DESUtils with the key. RequestBuilder posts
 * encrypt(pack(...)) as the request body; unpack returns a packet's body field, and dencrypt calls
 * DESUtils.decrypt with the same key.
 */
package com.tallalix.updateself.download;

import com.tallalix.updateself.helper.predefined.DESUtils;
import com.tallalix.updateself.helper.predefined.Header;

import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class PacketPolicies {
    public static final int MSG_CODE_QUERY = 103001;
    public static final String SECRET_KEY = "KEY_HERE";

    public static byte[] encrypt(String data, String key) throws Exception {
        // The data is encoded as UTF-8, while key.getBytes() uses the platform default charset.
        return DESUtils.encrypt(data.getBytes("utf-8"), key.getBytes());
    }

    public static byte[] encrypt(String data) throws Exception {
        return encrypt(data, SECRET_KEY);
    }

    public static byte[] dencrypt(byte[] data, String key) throws Exception {
        return DESUtils.decrypt(data, key.getBytes());
    }

    public static byte[] dencrypt(byte[] data) throws Exception {
        return dencrypt(data, SECRET_KEY);
    }

    public static String getProtocolHeader(int messageCode) {
        UUID uuid = UUID.randomUUID();
        Header header = new Header();
        header.setBasicVer((byte) 1);
        header.setLength(84);
        header.setType((byte) 1);
        header.setReserved((short) 0);
        header.setFirstTransaction(uuid.getMostSignificantBits());
        header.setSecondTransaction(uuid.getLeastSignificantBits());
        header.setMessageCode(messageCode);
        return header.toString();
    }

    public static String pack(int messageCode, String codedBody) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("head", getProtocolHeader(messageCode));
            jsonObject.put("body", codedBody);
            return jsonObject.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String pack(int messageCode, Map<String, String> body) {
        // The map is serialized first, so body holds JSON as an escaped string: a map with a=b
        // yields "body":"{\"a\":\"b\"}".
        return pack(messageCode, new JSONObject(body).toString());
    }

    public static String unpack(int messageCode, String packet) {
        try {
            // A packet that is not JSON or has no body field throws JSONException, which is
            // rethrown unchecked as IllegalArgumentException.
            return new JSONObject(packet).getString("body");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private PacketPolicies() {
    }
}
