/*
 * Writes records held back to back in one byte buffer to a BufferedSequenceFile, one record per
 * append, each stored as an int length followed by its bytes. The object is itself the value
 * passed to append, and its write method consumes the next record on each call, so
 * writetoSequenceFile and write share the cursor state. Reading back is not supported here.
 */
package com.welmerix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Writable;

public class BufferedBytesWritable implements Writable {
	private int elementCount;
	private byte[] bytes;
	/**
	 * recordMarker[k] is the byte length of record k.
	 */
	private int[] recordMarker;
	private int currElementToWrite, currStartIndex;
	private BufferedSequenceFile.Writer writer;
	private int writeOption;

	public BufferedBytesWritable(byte[] bytes, int[] recordMarker,
			BufferedSequenceFile.Writer writer) {
		// Option 0 appends every record.
		this(bytes, recordMarker, writer, 0);
	}

	public BufferedBytesWritable(byte[] bytes, int[] recordMarker,
			BufferedSequenceFile.Writer writer, int option) {
		this.bytes = bytes;
		this.recordMarker = recordMarker;
		this.elementCount = 0;
		this.currElementToWrite = 0;
		this.currStartIndex = 0;
		this.writer = writer;
		this.writeOption = option;
	}

	/**
	 * Each call emits the current record and moves the cursor on. With markers [3,5], the first
	 * call writes 3 then bytes 0-2, and the second writes 5 then bytes 3-7.
	 */
	@Override
	public void write(DataOutput out) throws IOException {
		out.writeInt(recordMarker[currElementToWrite]);
		out.write(bytes, currStartIndex, recordMarker[currElementToWrite]);
		currStartIndex += recordMarker[currElementToWrite];
		currElementToWrite++;
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		throw new IOException("Use BufferedBytes class to read");
	}

	private boolean toWrite() {
		if (currElementToWrite < elementCount)
			return true;

		return false;
	}

	private void reset() {
		currElementToWrite = 0;
		currStartIndex = 0;
	}

	/**
	 * size is the number of records to write, counted from the start of the buffer.
	 */
	public void writetoSequenceFile(int size) throws IOException {
		this.elementCount = size;
		reset();
		NullWritable key = NullWritable.get();
		// The loop moves forward through write(), which the append calls once per record. Option 1
		// walks the records without appending anything.
		while (toWrite()) {
			try {
				if (writeOption != 1)
					writer.append(key, this);
				else
					currStartIndex += recordMarker[currElementToWrite++];
			} catch (IOException e) {
				System.out.println("caught IO Exception\n");
				e.printStackTrace();
				System.out.println(e.getMessage());
				throw (e);
			} catch (Exception e) {
				System.out.println("caught Exception\n");
				e.printStackTrace();
				System.out.println(e.getMessage());
				// A record past the end of the markers or of the bytes is rethrown as an IO error.
				throw new IOException(e);
			}
		}
	}
}
