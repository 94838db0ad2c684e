/*
 * Round-trips Hive's IntString test struct through MemSerializer, using both the default instance
 * and one built with 64 and the compact protocol. It also checks that an instance which threw
 * while deserializing still decodes later input.
 */
package com.welmerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.apache.hadoop.hive.serde2.thrift.test.IntString;
import org.apache.thrift.TException;
import org.junit.Test;

public class MemSerializerTest {

	/**
	 * Serializes into a fixed 256-byte array and treats the returned count as the byte length, so
	 * deserialize reads only that prefix into a new IntString.
	 */
	private static IntString roundTrip(MemSerializer<IntString> ser, IntString in) throws TException {
		byte[] buf = new byte[256];
		int len = ser.serialize(in, buf);
		IntString out = new IntString();
		ser.deserialize(out, buf, len);
		return out;
	}

	@Test
	public void serializesAndDeserializesCallAfterCall() throws TException {
		// Each instance is used twice in a row, so state left over from the first call would show
		// up as a mismatch on the second.
		for (MemSerializer<IntString> ser : Arrays.asList(new MemSerializer<IntString>(),
				new MemSerializer<IntString>(64, SerializeProtocol.T_COMPACT))) {
			assertEquals(new IntString(1, "one", 11), roundTrip(ser, new IntString(1, "one", 11)));
			assertEquals(new IntString(2, "two", 22), roundTrip(ser, new IntString(2, "two", 22)));
		}
	}

	@Test
	public void failedDeserializeLeavesNothingBehind() throws TException {
		MemSerializer<IntString> ser = new MemSerializer<IntString>();
		byte[] bad = { 0x0B, 0x00, 0x02, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x08, 0x00,
				0x01, 0x00, 0x00, 0x00, 0x09, 0x00 };
		try {
			ser.deserialize(new IntString(), bad, bad.length);
			fail("negative length accepted");
		} catch (TException expected) {
		}
		// The good bytes come from a separate instance, so only ser's decoding is exercised after
		// its failure.
		byte[] buf = new byte[256];
		int len = new MemSerializer<IntString>().serialize(new IntString(7, "seven", 1), buf);
		IntString out = new IntString();
		ser.deserialize(out, buf, len);
		assertEquals(new IntString(7, "seven", 1), out);
	}
}
