/*
 * Writes string values through BufferedORCFile under several option and codec numbers and reads
 * the files back with Hive's own ORC reader. add concatenates the values into one buffer and
 * records each value's length as a marker; write hands both the buffer and the markers to
 * BufferedORCFile. The reader's toString form of each row is what the tests compare.
 */
package com.welmerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.io.orc.OrcFile;
import org.apache.hadoop.hive.ql.io.orc.RecordReader;
import org.apache.hadoop.hive.ql.io.orc.Writer;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OrcFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String[] ROW_A = { "1000", "2000", "3000", "10.0.0.1", "4", "imei-a", "sid-a", "60",
			"web", "/a", "host-a", "text/html", "agent-a", "100", "200", "3", "4", "os-a", "GET", "200",
			"192.168.0.1" };
	private static final String[] ROW_C = { "1001", "2001", "3001", "10.0.0.3", "5", "imei-c", "sid-c", "61",
			"mail", "/c", "host-c", "image/png", "agent-c", "101", "201", "5", "6", "os-c", "POST", "404",
			"192.168.0.3" };

	private final Configuration conf = new Configuration();
	private final FileSystem fs;
	private final List<Integer> markers = new ArrayList<Integer>();
	private final StringBuilder bytes = new StringBuilder();

	public OrcFileTest() throws IOException {
		fs = FileSystem.getLocal(conf);
	}

	/**
	 * For add("ab", "c"), bytes becomes "abc" and markers becomes [2, 1]; lengths are counted in
	 * chars, which match byte counts only because every value here is ASCII.
	 */
	private void add(String... values) {
		for (String v : values) {
			bytes.append(v);
			markers.add(v.length());
		}
	}

	private Path path(String name) {
		return new Path(tmp.getRoot().getPath(), name);
	}

	/** Writes the values added so far through BufferedORCFile with the given option. */
	private BufferedORCFile write(Path path, int option, int columns, int codec) throws IOException {
		ObjectInspector inspector = BufferedORCFile.getOrcFileInspector(option);
		Writer writer = BufferedORCFile.createOrcWriter(fs, path, conf, inspector, codec);
		int[] m = new int[markers.size()];
		for (int i = 0; i < m.length; i++)
			m[i] = markers.get(i);
		BufferedORCFile orc = new BufferedORCFile(bytes.toString().getBytes(), m, columns, writer, inspector,
				path, conf, fs, option);
		// The count passed is the number of values, not rows: with 2 columns, four values make two
		// rows.
		orc.writetoORCFile(m.length);
		return orc;
	}

	private List<String> rows(Path path) throws IOException {
		List<String> got = new ArrayList<String>();
		RecordReader rows = OrcFile.createReader(fs, path).rows();
		while (rows.hasNext())
			got.add(rows.next(null).toString());
		rows.close();
		return got;
	}

	private static String typedRow(String[] values) {
		// Builds the expected toString form of a typed row, such as {1000, 2000, ...}, so each
		// field must read back as the same text it was written from.
		return "{" + String.join(", ", values) + "}";
	}

	@Test
	public void binaryColumnsReadBackWithHivesReader() throws IOException {
		// With option 5 and 2 columns, the four values form two rows of two binary columns, which
		// the reader prints as hex bytes, so "ab" appears as [61 62].
		add("ab", "c", "de", "f");
		write(path("bin.orc"), 5, 2, 1).closeORCFile();
		List<String> got = rows(path("bin.orc"));
		assertEquals(2, got.size());
		assertEquals("{[61 62, 63]}", got.get(0));
		assertEquals("{[64 65, 66]}", got.get(1));
	}

	@Test
	public void binaryRowCutShortByTheMarkersIsAnError() {
		add("ab", "c", "de");
		// The second row gets only one value before the markers run out, and the resulting array
		// overrun reaches the caller wrapped in an IOException.
		IOException e = assertThrows(IOException.class, () -> write(path("short.orc"), 5, 2, 0));
		assertTrue(e.getCause() instanceof ArrayIndexOutOfBoundsException);
	}

	@Test
	public void optionsAndCodecs() throws IOException {
		add("ab", "c");
		write(path("none.orc"), 6, 2, 0).closeORCFile();
		assertEquals(0, rows(path("none.orc")).size());
		// Codec number 3 makes createOrcWriter return null rather than throw.
		assertNull(BufferedORCFile.createOrcWriter(fs, path("bad.orc"), conf,
				BufferedORCFile.getOrcFileInspector(5), 3));
		write(path("snappy.orc"), 5, 2, 2).closeORCFile();
		assertEquals("{[61 62, 63]}", rows(path("snappy.orc")).get(0));
	}

	/**
	 * The timeout fails the test instead of letting it hang if writing past the bad or short rows
	 * never ends.
	 */
	@Test(timeout = 10000)
	public void typedRowWithBadValueIsDroppedAlone() throws IOException {
		add(ROW_A);
		// The copy whose first field is not a number must be dropped on its own, while the full
		// ROW_C after it is still written.
		String[] bad = ROW_C.clone();
		bad[0] = "17000x0000";
		add(bad);
		add(ROW_C);
		// a last row cut short by the end of the markers
		add(Arrays.copyOf(ROW_C, 5));
		write(path("typed.orc"), 0, 21, 0).closeORCFile();
		List<String> got = rows(path("typed.orc"));
		assertEquals(2, got.size());
		assertEquals(typedRow(ROW_A), got.get(0));
		assertEquals(typedRow(ROW_C), got.get(1));
	}

	@Test
	public void typedRowWithNoRowsOption() throws IOException {
		add(ROW_A);
		// Option 1 takes a full 21-value row yet writes no rows.
		write(path("walk.orc"), 1, 21, 0).closeORCFile();
		assertEquals(0, rows(path("walk.orc")).size());
	}

	@Test
	public void binaryRecordFromBigEndianFields() throws IOException {
		byte[] s = "10.0.0.9imei-9sid-9web/x".getBytes();
		// Fields go in big-endian order: three longs, an 8-byte string, an int, strings of 6 and 5
		// bytes, an int, then strings of 3 and 2 bytes, which is 24 + 8 + 24 = 56 bytes; lengths
		// lists the same ten widths in order.
		ByteBuffer buf = ByteBuffer.allocate(3 * 8 + 2 * 4 + s.length);
		buf.putLong(1L << 40).putLong(-2L).putLong(3L).put(s, 0, 8).putInt(258).put(s, 8, 6).put(s, 14, 5)
				.putInt(-7).put(s, 19, 3).put(s, 22, 2);
		int[] lengths = { 8, 8, 8, 8, 4, 6, 5, 4, 3, 2 };
		Path path = path("binary.orc");
		ObjectInspector inspector = BufferedORCFile.getOrcFileInspector(0);
		Writer writer = BufferedORCFile.createOrcWriter(fs, path, conf, inspector, 0);
		int end = OrcWritable.writeBinaryBuffToObject(buf.array(), 0, lengths, 0, 10, 0, writer,
				new OrcWritable.OrcCustomStruct());
		writer.close();
		// The returned offset must be 56, the end of the ten fields, and the 11 columns beyond
		// them read back as null.
		assertEquals(buf.capacity(), end);
		assertEquals("{1099511627776, -2, 3, 10.0.0.9, 258, imei-9, sid-9, -7, web, /x, null, null, null, null, "
				+ "null, null, null, null, null, null, null}", rows(path).get(0));
		// The converters read big-endian: {1, 2} is 1 * 256 + 2 = 258, {0, 65} is 'A', and toByte
		// uses only the first byte, giving -1.
		assertEquals(258, OrcWritable.toShort(new byte[] { 1, 2 }));
		assertEquals('A', OrcWritable.toChar(new byte[] { 0, 65 }));
		assertEquals(-1, OrcWritable.toByte(new byte[] { -1, 2 }));
	}

	@Test
	public void dumpPrintsStatisticsAndRows() throws IOException {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// All printed output is captured here, and the original stream is restored in finally so a
		// failure does not leave System.out redirected.
		System.setOut(new PrintStream(out, true));
		try {
			add("ab", "c");
			write(path("dump7.orc"), 5, 2, 1).closeORCFile();
			// Option 7 dumps an existing file and is built with null data, markers and writer,
			// since only the path, conf and fs serve it.
			new BufferedORCFile(null, null, 2, null, null, path("dump7.orc"), conf, fs, 7).fileLocalDump();
			// add accumulates, so the first file's values are cleared before the 21-value row is
			// written.
			markers.clear();
			bytes.setLength(0);
			add(ROW_A);
			// With option 8, writing and closing alone print the dump of the new file; no separate
			// dump call is made.
			write(path("dump8.orc"), 8, 21, 0).closeORCFile();
		} finally {
			System.setOut(stdout);
		}
		String dump = out.toString();
		assertTrue(dump, dump.contains("Rows: 1\nCompression: ZLIB"));
		assertTrue(dump, dump.contains("row[0], column[0] : [61 62]\n  row[0], column[1] : [63]"));
		assertTrue(dump, dump.contains("Rows: 1\nCompression: NONE"));
		// Statistics count the root struct as column 0, so the first field is Column 1 there,
		// while the row lines number fields from 0.
		assertTrue(dump, dump.contains("Column 1: count: 1 hasNull: false min: 1000 max: 1000 sum: 1000"));
		assertTrue(dump, dump.contains("row[0], column[0] : [1000]"));
		assertTrue(dump, dump.contains("row[0], column[4] : [4]"));
		assertTrue(dump, dump.contains("row[0], column[20] : [192.168.0.1]"));
	}
}
