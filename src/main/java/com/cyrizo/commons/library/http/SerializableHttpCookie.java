package com.cyrizo.commons.library.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.HttpCookie;

/**
 * Serializable and deserializable class of HTTPCookie objects. The serialized cookie is stored as
 * a hex string.
 */
public class SerializableHttpCookie implements Serializable {

    private static final String TAG = SerializableHttpCookie.class.getSimpleName();

    /**
     * Stored hex strings embed this value, so changing it makes earlier strings fail to decode,
     * and decode then returns null.
     */
    private static final long   serialVersionUID = 6374381323722046732L;

    /* the HTTPCookie that is being serialized and deserialized */
    private transient HttpCookie cookie;

    /* accessor to a hidden variable, in order to show if the cookie is HTTPOnly */
    private Field httpOnlyField;

    /**
     * Coverts a HTTPCookie object into a hex encoded, serialized HTTPCookie object.
     *
     * @param cookie    cookie
     * @return          hex encoded, serialized cookie, or null if the conversion was unsuccessful
     */
    public String encode(final HttpCookie cookie) {
        // writeObject reads this field, so it must be set before serializing; the instance keeps
        // holding the cookie afterwards.
        this.cookie = cookie;

        /* a normal serialization process */
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            final ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            // HttpCookie is not Serializable, so the field is transient and the custom writeObject
            // below writes its attributes one by one.
            objectOutputStream.writeObject(this);
        } catch (IOException e) {
            return null;
        }

        /* store the serialized cookie in hex */
        return toHex(byteArrayOutputStream.toByteArray());
    }

    /**
     * Converts a serialized, hex encoded, HTTPCookie object into a HTTPCookie instance.
     *
     * @param cookieStr serialized HTTPCookie object, encoded in hex characters
     * @return          HTTPCookie object, or null if the conversion was unsuccessful
     */
    public HttpCookie decode(final String cookieStr) {
        // Each pair of hex characters becomes one byte; e.g. "0aff" gives {0x0A, (byte) 0xFF}.
        final byte[] bytes = fromHex(cookieStr);
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);

        HttpCookie cookie = null;
        try {
            /* a normal deserialization process */
            final ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
            // The cast picks out the cookie rebuilt by readObject; an IOException or
            // ClassNotFoundException leaves cookie null.
            cookie = ((SerializableHttpCookie) objectInputStream.readObject()).cookie;
        } catch (IOException|ClassNotFoundException e) {
        }

        return cookie;
    }

    /**
     * Retrieves the HTTPOnly flag, to check if the cookie is HTTPOnly. The returned value is false
     * in case of failure, to prevent issuing errors.
     *
     * @return true if the cookie is HTTPOnly, false otherwise (including on failure)
     */
    private boolean isHttpOnly() {
        try {
            resolveHttpOnlyField();

            // Reads a private field by reflection; any failure, including a missing field or a
            // null cookie, falls through to false.
            return (Boolean) httpOnlyField.get(cookie);
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * Sets the hidden HTTPOnly flag in the cookie. In case of failure, this
     * function will terminate without issuing errors.
     *
     * @param httpOnly  true if the HTTPOnly flag is to be set, false if not
     */
    private void setHttpOnly(final boolean httpOnly) {
        try {
            // Same lookup as isHttpOnly; failures are swallowed, so the cookie keeps its default
            // flag.
            resolveHttpOnlyField();

            httpOnlyField.set(cookie, httpOnly);
        } catch (final Exception e) {
        }
    }

    /**
     * Resolves the accessibility to the hidden HTTPOnly field.
     *
     * @throws NoSuchFieldException
     */
    private void resolveHttpOnlyField() throws NoSuchFieldException {
        // Looked up by name on every call, so this depends on HttpCookie declaring a field named
        // "httpOnly".
        httpOnlyField = cookie.getClass().getDeclaredField("httpOnly");

        /* the field is not public, so make it accessible to get and set the value */
        httpOnlyField.setAccessible(true);
    }

    /**
     * This order and these types are the stream format: readObject must read them identically, and
     * changing either breaks strings already stored.
     */
    private void writeObject(final ObjectOutputStream objectOutputStream) throws IOException {
        objectOutputStream.writeObject(cookie.getName());
        objectOutputStream.writeObject(cookie.getValue());
        objectOutputStream.writeObject(cookie.getComment());
        objectOutputStream.writeObject(cookie.getCommentURL());
        objectOutputStream.writeObject(cookie.getDomain());
        objectOutputStream.writeLong(cookie.getMaxAge());
        objectOutputStream.writeObject(cookie.getPath());
        objectOutputStream.writeObject(cookie.getPortlist());
        objectOutputStream.writeInt(cookie.getVersion());
        objectOutputStream.writeBoolean(cookie.getSecure());
        objectOutputStream.writeBoolean(cookie.getDiscard());
        // Written last; a failed reflective lookup stores false.
        objectOutputStream.writeBoolean(isHttpOnly());
    }

    private void readObject(final ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        final String name = (String) objectInputStream.readObject();
        final String value = (String) objectInputStream.readObject();
        // Name and value can only be given through the constructor, so they are read first and the
        // setters follow.
        cookie = new HttpCookie(name, value);
        cookie.setComment((String) objectInputStream.readObject());
        cookie.setCommentURL((String) objectInputStream.readObject());
        cookie.setDomain((String) objectInputStream.readObject());
        cookie.setMaxAge(objectInputStream.readLong());
        cookie.setPath((String) objectInputStream.readObject());
        cookie.setPortlist((String) objectInputStream.readObject());
        cookie.setVersion(objectInputStream.readInt());
        cookie.setSecure(objectInputStream.readBoolean());
        cookie.setDiscard(objectInputStream.readBoolean());
        // Must run after cookie is assigned, since setHttpOnly writes into that instance.
        setHttpOnly(objectInputStream.readBoolean());
    }

    /**
     * Returns a hex string of the parameter bytes.
     *
     * @param bytes bytes
     * @return      hex string of the bytes
     */
    private String toHex(final byte[] bytes) {
        StringBuilder hex = new StringBuilder(2 * bytes.length);

        /* for each byte, add it's hex value to the hex string, if it has only 1 character, append '0' to the start */
        for (final byte b : bytes) {
            // Masking turns the signed byte into 0..255; e.g. (byte) -1 becomes 255, written "ff".
            final int unsignedByte = b & 0xFF;

            // toHexString drops leading zeros, so 0..15 get a '0' pad to keep two characters per
            // byte; e.g. 10 becomes "0a".
            if (unsignedByte < 16) {
                hex.append('0');
            }

            hex.append(Integer.toHexString(unsignedByte));
        }

        return hex.toString();
    }

    /**
     * Converts a hex string to bytes.
     *
     * @param hex   hex string
     * @return      representing bytes
     */
    private byte[] fromHex(final String hex) {
        // Expects an even-length string, two characters per byte.
        final byte[] bytes = new byte[hex.length() / 2];

        /* for each two characters, get the byte represented by their hex value and add it to the bytes */
        for (int i = 0; i < hex.length(); i += 2) {
            // High nibble; e.g. 'a' gives 10 << 4 = 160.
            final int firstPart     = Character.digit(hex.charAt(i), 16) << 4;
            final int secondPart    = Character.digit(hex.charAt(i + 1), 16);

            // The sum is 0..255 and the cast wraps values above 127; e.g. "ff" is 255, stored as
            // (byte) -1.
            final byte hexByte = (byte) (firstPart + secondPart);
            bytes[i / 2] = hexByte;
        }

        return bytes;
    }
}
