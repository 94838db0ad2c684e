/*
 * Writes four values cut from one byte buffer into a two-column RCFile through
 * BufferedBytesRefWritable. It then reads every column of every row back with Hive's
 * RCFile.Reader, in order, and compares the texts.
 */
package com.welmerix;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.io.RCFile;
import org.apache.hadoop.hive.ql.io.RCFileOutputFormat;
import org.apache.hadoop.hive.serde2.columnar.BytesRefArrayWritable;
import org.apache.hadoop.hive.serde2.columnar.BytesRefWritable;
import org.apache.hadoop.io.LongWritable;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RCFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private List<String> writeAndRead(int option) throws IOException {
		Configuration conf = new Configuration();
		// The column count goes into conf before the writer is made from it; with 2 columns, the
		// four values form two rows.
		RCFileOutputFormat.setColumnNumber(conf, 2);
		BufferedBytesRefWritable.setContextClassLoader();
		BufferedBytesRefWritable.setRowGroupSize(conf, 1024);
		FileSystem fs = FileSystem.getLocal(conf);
		Path path = new Path(tmp.getRoot().getPath(), "rows" + option + ".rc");
		RCFile.Writer writer = BufferedBytesRefWritable.createRCFileWriter(fs, conf, path, (short) 0, null);
		// Markers 3, 5, 2 and 4 cut the 14 bytes into abc, defgh, ij and klmn; the 4 passed to
		// writetoRCFile is the number of values.
		BufferedBytesRefWritable rows = new BufferedBytesRefWritable("abcdefghijklmn".getBytes(),
				new int[] { 3, 5, 2, 4 }, 2, writer, option);
		rows.writetoRCFile(4);
		rows.closeRCFile();

		List<String> got = new ArrayList<String>();
		RCFile.Reader reader = new RCFile.Reader(fs, path, conf);
		LongWritable rowId = new LongWritable();
		BytesRefArrayWritable row = new BytesRefArrayWritable();
		while (reader.next(rowId)) {
			reader.getCurrentRow(row);
			for (int i = 0; i < row.size(); i++) {
				BytesRefWritable v = row.get(i);
				// A BytesRefWritable can point into a larger array, so the text is taken from its
				// start and length, not from the whole array.
				got.add(new String(v.getData(), v.getStart(), v.getLength()));
			}
		}
		reader.close();
		return got;
	}

	@Test
	public void rowsFromOneBufferReadBackWithHivesReader() throws IOException {
		assertEquals(Arrays.asList("abc", "defgh", "ij", "klmn"), writeAndRead(0));
	}

	@Test
	public void optionOneAppendsNothing() throws IOException {
		// Option 1 leaves the file without any rows.
		assertEquals(0, writeAndRead(1).size());
	}
}
