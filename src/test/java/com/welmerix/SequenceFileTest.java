/*
 * Writes values cut from one buffer through BufferedBytesWritable and reads them back with
 * SeqFileBulkReader. The reader fills an array of record buffers and stops when the array is full,
 * at an end position, or at the end of the file. In BINARY mode each value carries a 4-byte length
 * before its bytes; in ASCII mode each value holds only the text of a Text value.
 */
package com.welmerix;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SequenceFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * These are set by write or by the ASCII test and used by read, so each test must set them
	 * before reading.
	 */
	private FileSystem fs;
	private Path path;

	private void write(int option, int n) throws IOException {
		fs = FileSystem.getLocal(new Configuration());
		path = new Path(tmp.getRoot().getPath(), "records.seq");
		BufferedSequenceFile.Writer writer = new BufferedSequenceFile.Writer(fs, fs.getConf(), path);
		// Markers 3 and 5 cut "abcdefgh" into abc and defgh; n is the number of values to write.
		new BufferedBytesWritable("abcdefgh".getBytes(), new int[] { 3, 5 }, writer, option)
				.writetoSequenceFile(n);
		writer.close();
	}

	/**
	 * An end of -1 reads to the end of the file, and the result is trimmed to the count returned.
	 */
	private SeqFileRecordBuffer[] read(int fileType, int slots, long end) throws IOException {
		SeqFileRecordBuffer[] sfr = new SeqFileRecordBuffer[slots];
		BufferedSequenceFile.Reader reader = new BufferedSequenceFile.Reader(fs, path, fs.getConf());
		int count = SeqFileBulkReader.readSeqFileBulk(fs, reader, fileType, sfr, end);
		reader.close();
		return Arrays.copyOf(sfr, count);
	}

	private static String record(SeqFileRecordBuffer r) {
		// For abc, the buffer holds the length 3 in four bytes followed by the bytes themselves,
		// so the text starts at offset 4.
		return new String(r.buffer, 4, OrcWritable.toInt(r.buffer, 0, 4));
	}

	@Test
	public void recordsWrittenFromOneBufferReadBackInBulk() throws IOException {
		write(0, 2);
		SeqFileRecordBuffer[] got = read(SeqFileBulkReader.BINARY, 5, -1);
		assertEquals(2, got.length);
		assertEquals("abc", record(got[0]));
		assertEquals("defgh", record(got[1]));
	}

	@Test
	public void bulkReadStopsWhenFullOrAtEndPosition() throws IOException {
		write(0, 2);
		assertEquals("abc", record(read(SeqFileBulkReader.BINARY, 1, -1)[0]));
		long firstRecord;
		try (BufferedSequenceFile.Reader reader = new BufferedSequenceFile.Reader(fs, path, fs.getConf())) {
			firstRecord = reader.getPosition();
		}
		// An end at the first record's start yields nothing, and one byte past it yields that
		// record only, so a record is read only when it starts before end.
		assertEquals(0, read(SeqFileBulkReader.BINARY, 5, firstRecord).length);
		assertEquals(1, read(SeqFileBulkReader.BINARY, 5, firstRecord + 1).length);
	}

	@Test(timeout = 10000)
	public void optionOneWalksTheRecordsAndAppendsNothing() throws IOException {
		write(1, 2);
		// Option 1 goes through the values but writes none; the timeout fails the test if it never
		// finishes.
		assertEquals(0, read(SeqFileBulkReader.BINARY, 5, -1).length);
	}

	@Test
	public void asciiFilesReadAsText() throws IOException {
		fs = FileSystem.getLocal(new Configuration());
		path = new Path(tmp.getRoot().getPath(), "lines.seq");
		try (SequenceFile.Writer writer = SequenceFile.createWriter(fs.getConf(), SequenceFile.Writer.file(path),
				SequenceFile.Writer.keyClass(NullWritable.class), SequenceFile.Writer.valueClass(Text.class))) {
			writer.append(NullWritable.get(), new Text("first line"));
			writer.append(NullWritable.get(), new Text("second"));
		}
		SeqFileRecordBuffer[] got = read(SeqFileBulkReader.ASCII, 5, -1);
		assertEquals(2, got.length);
		// The whole buffer is the line, with no length prefix.
		assertEquals("first line", new String(got[0].buffer));
		assertEquals("second", new String(got[1].buffer));
	}
}
