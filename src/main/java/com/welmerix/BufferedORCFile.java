/*
 * Writes back-to-back values from a flat byte buffer into an ORC file, taking columnCount
 * consecutive values as one row. For options 5, 6 and 7 each row is a list of binary values built
 * here; other options hand the row to OrcWritable.writeAsciiBufferToObject, which fills a reused
 * struct. Callers get the inspector from getOrcFileInspector, open the writer with
 * createOrcWriter, call writetoORCFile once per filled buffer and then call closeORCFile. For
 * options 7 and 8, closeORCFile reopens the closed file and prints its contents.
 */
package com.welmerix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.io.orc.ColumnStatistics;
import org.apache.hadoop.hive.ql.io.orc.CompressionKind;
import org.apache.hadoop.hive.ql.io.orc.OrcFile;
import org.apache.hadoop.hive.ql.io.orc.Reader;
import org.apache.hadoop.hive.ql.io.orc.RecordReader;
import org.apache.hadoop.hive.ql.io.orc.Writer;
import org.apache.hadoop.hive.serde2.objectinspector.ListObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.BinaryObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.IntObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.LongObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.StringObjectInspector;
import org.apache.hadoop.io.BytesWritable;

public class BufferedORCFile {
	/**
	 * elementCount is the number of values the current writetoORCFile call consumes; columnCount
	 * is the number of values per row.
	 */
	private int elementCount, columnCount;
	private byte[] bytes;
	private int[] colValMarker;
	/**
	 * Marker index and byte offset of the next value; they move together.
	 */
	private int currElementToWrite, currStartOffset;
	private int writeoption;
	private Writer orcWriter;
	private Path path;
	private Configuration conf;
	private FileSystem fs;

	// reusable object
	private OrcWritable.OrcCustomStruct owObj;
	ObjectInspector inspector;
	private OrcByteArrWritable bwArr;
	/**
	 * The same objects as in bwArr.list, indexed by column.
	 */
	private BytesWritable[] bw;

	/**
	 * The reflection inspector sees this as a struct with one field, list, of binary values;
	 * fileLocalDump reads that field by the name list.
	 */
	public static class OrcByteArrWritable {
		List<BytesWritable> list;

		public OrcByteArrWritable() {
			list = new ArrayList<BytesWritable>();
		}
	}

	public BufferedORCFile(byte[] bytes, int colValMarker[], int colValCount,
			Writer orcWriter, ObjectInspector inspector, Path path,
			Configuration conf, FileSystem fs, int option) {
		this.bytes = bytes;
		this.colValMarker = colValMarker;
		this.columnCount = colValCount;
		this.elementCount = 0;
		this.currElementToWrite = 0;
		this.currStartOffset = 0;
		this.orcWriter = orcWriter;
		this.inspector = inspector;
		this.path = path;
		this.conf = conf;
		this.fs = fs;
		this.writeoption = option;

		// Options 5, 6 and 7 build one BytesWritable per column and reuse it for every row. Other
		// options reuse one OrcCustomStruct. The inspector passed in must come from
		// getOrcFileInspector with the same option.
		if (isBinaryLayout(option)) {
			bwArr = new OrcByteArrWritable();
			bw = new BytesWritable[columnCount];
			for (int i = 0; i < columnCount; i++) {
				bw[i] = new BytesWritable();
				bwArr.list.add(bw[i]);
			}
			owObj = null;
		} else {
			owObj = new OrcWritable.OrcCustomStruct();
			bwArr = null;
		}

	}

	// Options 5, 6 and 7 store each row as an OrcByteArrWritable, a list of binary values.
	private static boolean isBinaryLayout(int option) {
		return (option == 5) || (option == 6) || (option == 7);
	}

	public static ObjectInspector getOrcFileInspector(int option) {
		// Builds the inspector under the class lock, so concurrent callers never build reflection
		// inspectors at the same time.
		synchronized (BufferedORCFile.class) {
			return (isBinaryLayout(option) ? ObjectInspectorFactory
					.getReflectionObjectInspector(OrcByteArrWritable.class,
							ObjectInspectorFactory.ObjectInspectorOptions.JAVA)
					: ObjectInspectorFactory.getReflectionObjectInspector(
							OrcWritable.OrcCustomStruct.class,
							ObjectInspectorFactory.ObjectInspectorOptions.JAVA));
		}
	}

	/**
	 * Codec 0 means no compression, 1 means ZLIB and 2 means SNAPPY. Any other code, or any
	 * failure while creating the writer, prints the error and returns null, so the caller must
	 * check for null.
	 */
	public static Writer createOrcWriter(FileSystem fs, Path path,
			Configuration conf, ObjectInspector inspector, int codec) {

		try {
			CompressionKind lcodec = CompressionKind.NONE;

			switch (codec) {
			case 0:
				lcodec = CompressionKind.NONE;
				break;
			case 1:
				lcodec = CompressionKind.ZLIB;
				break;
			case 2:
				lcodec = CompressionKind.SNAPPY;
				break;
			default:
				return null;
			}

			return OrcFile.createWriter(path, OrcFile.writerOptions(conf)
					.fileSystem(fs).inspector(inspector).compress(lcodec));
		} catch (IOException e) {
			System.out.println("caught IO Exception\n");
			e.printStackTrace();
			System.out.println(e.getMessage());
		} catch (Exception e) {
			System.out.println("caught Exception\n");
			e.printStackTrace();
			System.out.println(e.getMessage());
		}

		return null;
	}

	private boolean toWrite() {
		if (currElementToWrite < elementCount)
			return true;

		return false;
	}

	private void reset() {
		currElementToWrite = 0;
		currStartOffset = 0;
	}

	/**
	 * The writer is closed before the dump, since fileLocalDump opens its own reader on the
	 * finished file. Non-IO exceptions are only printed.
	 */
	public void closeORCFile() throws IOException {
		try {
			orcWriter.close();
			if ((writeoption == 7) || (writeoption == 8)) {
				System.out.printf("\n*****%s DUMP START****", path.toString());
				fileLocalDump();
				System.out.printf("\n*****%s DUMP END****", path.toString());
			}
		} catch (IOException e) {
			System.out.println("caught IO Exception\n");
			e.printStackTrace();
			System.out.println(e.getMessage());
			throw (e);
		} catch (Exception e) {
			System.out.println("caught Exception\n");
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
	}

	/**
	 * size counts values, not rows. In the binary layouts the inner loop takes a full row of
	 * columnCount values each pass without checking size.
	 */
	public void writetoORCFile(int size) throws IOException {
		this.elementCount = size;
		reset();
		while (toWrite()) {
			try {
				if (isBinaryLayout(writeoption)) {
					for (int i = 0; i < columnCount; i++) {
						// BytesWritable.set copies the slice into the writable's own buffer, which
						// the next row overwrites.
						bw[i].set(bytes, currStartOffset,
								colValMarker[currElementToWrite]);
						bwArr.list.set(i, bw[i]);
						currStartOffset += colValMarker[currElementToWrite];
						currElementToWrite++;
					}

					// Option 6 builds each row without adding it; options 5 and 7 add it.
					if (writeoption != 6)
						orcWriter.addRow(bwArr);
				} else {
					// The helper returns the next start offset, the end of the row even when the
					// row is dropped. The element cursor moves by columnCount here.
					currStartOffset = OrcWritable.writeAsciiBufferToObject(
							bytes, currStartOffset, colValMarker,
							currElementToWrite, columnCount, writeoption,
							orcWriter, owObj);
					currElementToWrite += columnCount;
				}

			} catch (IOException e) {
				System.out.println("caught IO Exception\n");
				e.printStackTrace();
				System.out.println(e.getMessage());
				// IO errors are rethrown. Any other exception, such as a row cut short by the end
				// of the markers or of the bytes, is rethrown as an IO error.
				throw (e);
			} catch (Exception e) {
				System.out.println("caught Exception\n");
				e.printStackTrace();
				System.out.println(e.getMessage());
				throw new IOException(e);
			}
		}
	}

	/**
	 * Dumps the file's structure and statistics, and for options 7 and 8
	 * also its rows.
	 */
	public void fileLocalDump() {
		try {
			System.out.println("Structure for " + path.toString());
			// Opens a separate reader, so the file must already be closed. The row dump sleeps one
			// second per row, and every error is printed rather than thrown.
			Reader reader = OrcFile.createReader(fs, path);
			System.out.println("Rows: " + reader.getNumberOfRows());
			System.out
					.println("Compression: " + reader.getCompression());
			// Compression size is printed only when the file is compressed.
			if (reader.getCompression() != CompressionKind.NONE) {
				System.out.println("Compression size: "
						+ reader.getCompressionSize());
			}
			System.out.println("Type: "
					+ reader.getObjectInspector().getTypeName());
			System.out
					.println("Category: "
							+ reader.getObjectInspector().getCategory());

			// One statistics entry is printed per column of the file's type.
			ColumnStatistics[] stats = reader.getStatistics();
			System.out.println("\nStatistics:");
			for (int i = 0; i < stats.length; ++i) {
				System.out.println("  Column " + i + ": " + stats[i].toString());
			}

			// Option 7 files use the binary list layout, so each row is read through the list
			// field and its binary elements.
			if (writeoption == 7) {
				StructObjectInspector readerInspector = (StructObjectInspector) reader
						.getObjectInspector();
				List<? extends StructField> fields = readerInspector
						.getAllStructFieldRefs();
				ListObjectInspector li = (ListObjectInspector) readerInspector
						.getStructFieldRef("list").getFieldObjectInspector();
				BinaryObjectInspector bi = (BinaryObjectInspector) li
						.getListElementObjectInspector();

				RecordReader rows = reader.rows(null);
				Object row = null;
				int j = 0, r = 0;

				while (rows.hasNext()) {
					System.out.println("  Reading row number ["
							+ rows.getRowNumber() + "]");
					// The row number is read before next, so it is the index of the row about to
					// be returned.
					r = (int) rows.getRowNumber();
					row = rows.next(null);
					// Only field 0, the list, is read, and each element is printed through
					// BytesWritable.toString.
					List<?> list = li.getList(readerInspector.getStructFieldData(
							row, fields.get(0)));
					BytesWritable bw = null;
					System.out.println("  List size [" + list.size() + "]");
					for (j = 0; j < list.size(); j++) {
						bw = bi
								.getPrimitiveWritableObject(list.get(j));
						System.out.println("  row[" + r + "], column[" + j
								+ "] : [" + bw.toString() + "]");
					}
					// Pauses one second after each printed row.
					Thread.sleep(1000);
				}

				System.out.println("Rows ended");
				rows.close();
			} else if (writeoption == 8) {
				StructObjectInspector readerInspector = (StructObjectInspector) reader
						.getObjectInspector();
				List<? extends StructField> fields = readerInspector
						.getAllStructFieldRefs();
				IntObjectInspector in = (IntObjectInspector) readerInspector
						.getStructFieldRef("rat_type").getFieldObjectInspector();
				LongObjectInspector lo = (LongObjectInspector) readerInspector
						.getStructFieldRef("st_time").getFieldObjectInspector();
				StringObjectInspector st = (StringObjectInspector) readerInspector
						.getStructFieldRef("imei").getFieldObjectInspector();

				RecordReader rows = reader.rows(null);
				int j = 0, r = 0;
				Object row = null;

				while (rows.hasNext()) {
					System.out.println("  Reading row number ["
							+ rows.getRowNumber() + "]");
					r = (int) rows.getRowNumber();
					row = rows.next(null);

					// Field positions 4, 7 and 13 to 16 are read as int, 0 to 2 as long and all
					// others as string. columnCount must not exceed the struct's field count.
					for (j = 0; j < columnCount; j++) {
						if (((j == 4) || (j == 7) || (j == 13) || (j == 14)
								|| (j == 15) || (j == 16))) {
							System.out.println("  row[" + r + "], column[" + j
									+ "] : ["
									+ in.get(readerInspector.getStructFieldData(
											row, fields.get(j))) + "]");
						} else if ((j == 0) || (j == 1) || (j == 2)) {
							System.out.println("  row[" + r + "], column[" + j
									+ "] : ["
									+ lo.get(readerInspector.getStructFieldData(
											row, fields.get(j))) + "]");
						} else {
							System.out.println("  row[" + r + "], column[" + j
									+ "] : ["
									+ st.getPrimitiveJavaObject(readerInspector
											.getStructFieldData(row,
													fields.get(j))) + "]");
						}
					}

					Thread.sleep(1000);
				}

				System.out.println("Rows ended");
				rows.close();
			}
		} catch (IOException e) {
			System.out.println("caught IO Exception\n");
			e.printStackTrace();
			System.out.println(e.getMessage());
		} catch (Exception e) {
			System.out.println("caught Exception\n");
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
	}
}
