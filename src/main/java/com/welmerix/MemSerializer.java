/*
 * Serializes Thrift objects to and from byte arrays through one in-memory transport and one
 * protocol bound to it. The binary protocol is the default and the compact one can be chosen. Each
 * completed serialize or deserialize leaves the buffer empty, so one instance serves repeated
 * calls.
 */
package com.welmerix;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TMemoryBuffer;

public class MemSerializer<T extends TBase> {
	private TMemoryBuffer membuf;
	private TProtocol proto;
	/**
	 * Initial capacity of the memory buffer when no size is given.
	 */
	private int defaultSize = 1024;

	public MemSerializer() {
		membuf = new TMemoryBuffer(defaultSize);
		proto = new TBinaryProtocol(membuf);
	}

	public MemSerializer(SerializeProtocol tproto) {
		membuf = new TMemoryBuffer(defaultSize);
		setSerializeProtocol(membuf, tproto);
	}

	public MemSerializer(int sz) {
		membuf = new TMemoryBuffer(sz);
		proto = new TBinaryProtocol(membuf);
	}

	public MemSerializer(int sz, SerializeProtocol tproto) {
		membuf = new TMemoryBuffer(sz);
		setSerializeProtocol(membuf, tproto);
	}

	/**
	 * T_BINARY and any other value select the binary protocol.
	 */
	void setSerializeProtocol(TMemoryBuffer membuf, SerializeProtocol tproto) {
		switch (tproto) {
		case T_COMPACT:
			proto = new TCompactProtocol(membuf);
			break;

		case T_BINARY:
		default:
			proto = new TBinaryProtocol(membuf);
			break;
		}
	}

	/**
	 * Returns the count of serialized bytes copied into buf from index 0; buf must hold the whole
	 * encoding for the copy to be complete.
	 */
	public int serialize(T obj, byte[] buf) throws TException {
		obj.write(proto);
		int len = membuf.length();
		int ret = membuf.read(buf, 0, len);
		membuf.resetBuffer();
		return ret;
	}

	/**
	 * Copies the first len bytes of buf into the memory buffer and reads obj from them.
	 */
	public void deserialize(T obj, byte[] buf, int len) throws TException {
		// The buffer is reset whether or not the read succeeds.
		membuf.write(buf, 0, len);
		try {
			obj.read(proto);
		} finally {
			membuf.resetBuffer();
		}
	}
}
