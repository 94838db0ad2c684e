/*
 * Stand-in for libthrift's in-memory transport, compiled into this library so that it comes
 * before libthrift's own TMemoryBuffer (and the copy inside hive-exec) on the class path.
 * MemSerializer empties its buffer after each call with resetBuffer(), which no served libthrift
 * has. Only the members MemSerializer and TTransport need are here; the protocols stay
 * libthrift's.
 */
package org.apache.thrift.transport;

import java.util.Arrays;

public class TMemoryBuffer extends TTransport {
	private byte[] buf;
	private int length;
	private int readPos;

	public TMemoryBuffer(int size) {
		buf = new byte[size];
	}

	@Override
	public boolean isOpen() {
		return true;
	}

	@Override
	public void open() {
	}

	@Override
	public void close() {
	}

	/**
	 * Reads on from the read position; returns the count read, 0 when nothing is left.
	 */
	@Override
	public int read(byte[] out, int off, int len) {
		int n = Math.min(len, length - readPos);
		System.arraycopy(buf, readPos, out, off, n);
		readPos += n;
		return n;
	}

	/**
	 * Appends, growing the buffer as needed.
	 */
	@Override
	public void write(byte[] in, int off, int len) {
		if (length + len > buf.length)
			buf = Arrays.copyOf(buf, Math.max(length + len, 2 * buf.length));
		System.arraycopy(in, off, buf, length, len);
		length += len;
	}

	/**
	 * The bytes held, read or not.
	 */
	public int length() {
		return length;
	}

	/**
	 * Empties the buffer and the read position.
	 */
	public void resetBuffer() {
		length = 0;
		readPos = 0;
	}
}
