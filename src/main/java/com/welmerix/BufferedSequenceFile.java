package com.welmerix;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Writable;

/**
 * Sequence files of NullWritable keys whose values are the records of a BufferedBytesWritable.
 */
public class BufferedSequenceFile {

	/**
	 * Writes NullWritable keys and BytesWritable values.
	 */
	public static class Writer extends SequenceFile.Writer {
		// reused for every record
		private final DataOutputBuffer recordOut = new DataOutputBuffer();
		private final BytesWritable record = new BytesWritable();

		public Writer(FileSystem fs, Configuration conf, Path name) throws IOException {
			super(fs, conf, name, NullWritable.class, BytesWritable.class);
		}

		/**
		 * Calls value.write() once, which for a BufferedBytesWritable emits its next record (a
		 * 4-byte length, then the bytes), and stores what it wrote as one BytesWritable value.
		 */
		@Override
		public void append(Writable key, Writable value) throws IOException {
			recordOut.reset();
			value.write(recordOut);
			record.set(recordOut.getData(), 0, recordOut.getLength());
			super.append(key, record);
		}
	}

	/**
	 * Reads files of NullWritable keys and BytesWritable or Text values.
	 */
	public static class Reader extends SequenceFile.Reader {
		public Reader(FileSystem fs, Path file, Configuration conf) throws IOException {
			super(fs, file, conf);
		}
	}
}
