package com.cyrizo.commons.library.analytics;

import androidx.annotation.NonNull;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

/**
 * <p>
 * Light-weight data format converter. Transforms numbers, strings, booleans, null,
 * {@link Object[]} and {@link Map} values to a byte array.
 *
 */
public class SquishyFormat {
	
	public final static int DATATYPE_NUMBER = 0;
	public final static int DATATYPE_FLOATNUMBER = 1;
	public final static int DATATYPE_STRING = 2;
	public final static int DATATYPE_BOOLEAN_TRUE = 3;
	public final static int DATATYPE_BOOLEAN_FALSE = 4;
	public final static int DATATYPE_NULL = 5;
	public final static int DATATYPE_MAP = 6;
	public final static int DATATYPE_ARRAY = 7;
	
	public static final int FLAG_BYTE_STRIPPING = 0;
	
	private ByteArrayOutputStream mOutputByteArray;
	private boolean mIsByteStripping = false;
	
	private SquishyFormat() throws IOException {
		this(32);
	}
	
	private SquishyFormat(final int initialCapacity) throws IOException {
		final int headerSize = 16;
		mOutputByteArray = new ByteArrayOutputStream(initialCapacity + headerSize);
		mIsByteStripping = true;
		
		mOutputByteArray.write(ByteBuffer.allocate(4)
		   .order(ByteOrder.LITTLE_ENDIAN).putInt(1298950470).array(), 0, 4);
		mOutputByteArray.write(ByteBuffer.allocate(2)
		   .order(ByteOrder.LITTLE_ENDIAN).putShort((short) 1).array());
		short flags = 0;
		int flagIdx = FLAG_BYTE_STRIPPING;
		flags |= (mIsByteStripping ? 1 : 0) << flagIdx;
		
		byte[] flagBytes = ByteBuffer.allocate(2)
		   .order(ByteOrder.LITTLE_ENDIAN).putShort(flags).array();
		mOutputByteArray.write(flagBytes);
		// 8 reserved bytes
		for (int i = 0; i < 8; ++i) {
			mOutputByteArray.write(0);
		}
	}
	
	/**
	 * Call this method to begin writing to the byte array.
	 * @return the {@link SquishyFormat} instance.
	 * @throws IOException
	 */
	public static SquishyFormat begin() throws IOException {
		return new SquishyFormat();
	}
	
	/**
	 * Call this method to begin writing to the byte array
	 * by specifying the initial capacity of the {@link ByteArrayOutputStream}
	 * instance. Then the {@link ByteArrayOutputStream} internal writing buffer
	 * grows as needed.
	 * @param initialCapacity - the starting size of the internal buffer, not counting the header.
	 * @return the {@link SquishyFormat} instance.
	 * @throws IOException
	 */
	public static SquishyFormat begin(int initialCapacity) throws IOException {
		return new SquishyFormat(initialCapacity);
	}
	
	/**
	 * Call this method to return the supplied data
	 * as a byte array.
	 * @return {@link Byte} array.
	 */
	public byte[] end() {
		return mOutputByteArray.toByteArray();
	}
	
	public String endAsBase64() {
		byte[] result = Base64.encode(mOutputByteArray.toByteArray(), Base64.DEFAULT);
		return new String(result);
	}
	
	public void writeNumber(long value) throws IOException {
		byte[] valueBa = ByteBuffer.allocate(8)
		         .order(ByteOrder.LITTLE_ENDIAN).putLong(value).array();
		
		int fourBits = countNonZeroBytes(valueBa);
		
		mOutputByteArray.write(DATATYPE_NUMBER | fourBits << 4);
		
		if (mIsByteStripping) {
			mOutputByteArray.write(valueBa, 0, fourBits);
		} else {
			mOutputByteArray.write(valueBa);
		}
	}
	
	public void writeFNumber(double value) throws IOException {
		byte[] valueBa = ByteBuffer.allocate(8)
		         .order(ByteOrder.LITTLE_ENDIAN).putDouble(value).array();
		
		int fourBits = countNonZeroBytes(valueBa);
		
		mOutputByteArray.write(DATATYPE_FLOATNUMBER | fourBits << 4);
		
		if (mIsByteStripping) {
			mOutputByteArray.write(valueBa, 0, fourBits);
		} else {
			mOutputByteArray.write(valueBa);
		}
	}
	
	public void writeString(@NonNull String value) throws IOException {
		byte[] valueBa = value.getBytes();
		mOutputByteArray.write(DATATYPE_STRING);
		mOutputByteArray.write(valueBa);
		mOutputByteArray.write(0x00);
	}
	
	public void writeBoolean(boolean value) throws IOException {
		mOutputByteArray.write(value ? DATATYPE_BOOLEAN_TRUE : DATATYPE_BOOLEAN_FALSE);
	}
	
	public void writeNull() throws IOException {
		mOutputByteArray.write(DATATYPE_NULL);
	}
	
	public void writeArray(@NonNull Object[] value) throws IOException {
		mOutputByteArray.write(DATATYPE_ARRAY);
		byte[] numEntries = ByteBuffer.allocate(4)
				.order(ByteOrder.LITTLE_ENDIAN).putInt(value.length).array();
		mOutputByteArray.write(numEntries);

		for (int i = 0; i < value.length; ++i) {
			write(value[i]);
		}
	}
	
	public void writeMap(@NonNull Map value) throws IOException {
		mOutputByteArray.write(DATATYPE_MAP);
		byte[] numEntries = ByteBuffer.allocate(4)
		         .order(ByteOrder.LITTLE_ENDIAN).putInt(value.size()).array();
		mOutputByteArray.write(numEntries);

		for (Object key : value.keySet()) {
			Object val = value.get(key);
			write(key);
			write(val);
		}
	}

	private void write(Object value) throws IOException {
		if (value == null) {
			writeNull();
		} else if (value instanceof String) {
			writeString((String) value);
		} else if (value instanceof Integer) {
			writeNumber((Integer) value);
		} else if (value instanceof Long) {
			writeNumber((Long) value);
		} else if (value instanceof Boolean) {
			writeBoolean((Boolean) value);
		} else if (value instanceof Double || value instanceof Float) {
			writeFNumber(((Number) value).doubleValue());
		} else if (value instanceof Map) {
			writeMap((Map) value);
		} else if (value instanceof Object[]) {
			writeArray((Object[]) value);
		} else {
			writeString(value.toString());
		}
	}
	
	// Number of bytes left after dropping the trailing zero bytes.
	private int countNonZeroBytes(byte[] a) {
		int numZeros = 0;
		for (int i = 0; i < a.length; ++i) {
			if (a[i] == 0) {
				numZeros++;
			} else {
				numZeros = 0;
			}
		}
		return a.length - numZeros;
	}
}
