/*
 * Reads bytes produced by SquishyFormat back into Java objects. The constructor checks the 4-byte
 * little-endian marker, reads the version and flags shorts, then skips the 8 reserved bytes,
 * leaving the buffer at the first value. Each getNext call consumes one tagged value from the
 * shared buffer position, and maps and arrays recurse through it, so values come back in the order
 * they were written.
 */
package com.cyrizo.commons.library.analytics;

import androidx.annotation.NonNull;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.Map;

public class SquishyFormatReader {
	private ByteBuffer mInputBuffer;
	private int version;
	private int flags;

	public SquishyFormatReader(final @NonNull String base64Input) throws IOException {
		this(Base64.decode(base64Input.getBytes(), Base64.DEFAULT));
	}
	
	public SquishyFormatReader(final @NonNull byte[] input) throws IOException {
		mInputBuffer = ByteBuffer.wrap(input);
		mInputBuffer.order(ByteOrder.LITTLE_ENDIAN);
		// Input shorter than the header throws BufferUnderflowException here, before the marker
		// check.
		if (mInputBuffer.getInt() != 1298950470) {
			throw new IOException("Not Squishy format");
		}
		version = mInputBuffer.getShort();
		flags = mInputBuffer.getShort();
		mInputBuffer.position(mInputBuffer.position() + 8);
	}
	
	public Object getNext() throws BufferUnderflowException {
		// The low four bits hold the type tag and the high four bits the count of kept bytes; e.g.
		// 300 written with stripping gives tag byte 0x20 followed by 2C 01.
		int val = mInputBuffer.get();
		
		int idCode = (val >> 0) & 0x0f;
		int numBytes = (val >> 4) & 0x0f;
		
		switch (idCode) {
			case SquishyFormat.DATATYPE_NUMBER:
				// The zero-filled 8-byte array restores the stripped trailing bytes, so 2C 01
				// reads back as 300; every integer comes back as a Long.
				byte[] data = new byte[8];
				mInputBuffer.get(data, 0, numBytes);
				return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getLong();
			case SquishyFormat.DATATYPE_FLOATNUMBER:
				data = new byte[8];
				mInputBuffer.get(data, 0, numBytes);
				return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getDouble();
			case SquishyFormat.DATATYPE_STRING:
				return readNullTermedString();
			case SquishyFormat.DATATYPE_BOOLEAN_FALSE: return false;
			case SquishyFormat.DATATYPE_BOOLEAN_TRUE: return true;
			case SquishyFormat.DATATYPE_NULL: return null;
			case SquishyFormat.DATATYPE_MAP: return readMap();
			case SquishyFormat.DATATYPE_ARRAY: return readArray();
			default: return null;
		}
	}
	
	private Object[] readArray() {
		int numEntries = mInputBuffer.getInt();
		Object [] array = new Object[numEntries];
		for (int i = 0; i < numEntries; ++i) {
			array[i] = getNext();
		}
		return array;
	}

	private Map<Object, Object> readMap() {
		Map<Object, Object> map = new LinkedHashMap<>();
		int numEntries = mInputBuffer.getInt();
		for (int i = 0; i < numEntries; ++i) {
			Object key = getNext();
			Object value = getNext();
			map.put(key, value);
		}
		return map;
	}
	
	/**
	 * Collects bytes up to the 0 terminator and decodes them with the platform default charset, as
	 * the writer's getBytes does.
	 */
	private String readNullTermedString() {
		ByteArrayOutputStream stringBytes = new ByteArrayOutputStream();
		byte b;
		while (true) { 
			b = mInputBuffer.get();
			if (b == 0) {
				break;
			} else {
				stringBytes.write(b);
			}
		}
		return new String(stringBytes.toByteArray());
	}

	public int getVersion() {
		return version;
	}

	public int flags() {
		return flags;
	}
}
