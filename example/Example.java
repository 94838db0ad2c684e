import java.nio.ByteBuffer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

import com.welmerix.BufferedBytesWritable;
import com.welmerix.BufferedSequenceFile;
import com.welmerix.SeqFileBulkReader;
import com.welmerix.SeqFileRecordBuffer;

/**
 * Writes three records from one buffer into a sequence file, reads them back in bulk and prints
 * them.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		FileSystem fs = FileSystem.getLocal(new Configuration());
		Path path = new Path(args.length > 0 ? args[0] : "example.seq");

		BufferedSequenceFile.Writer writer = new BufferedSequenceFile.Writer(fs, fs.getConf(), path);
		new BufferedBytesWritable("redgreenblue".getBytes(), new int[] { 3, 5, 4 }, writer).writetoSequenceFile(3);
		writer.close();

		SeqFileRecordBuffer[] records = new SeqFileRecordBuffer[10];
		BufferedSequenceFile.Reader reader = new BufferedSequenceFile.Reader(fs, path, fs.getConf());
		int count = SeqFileBulkReader.readSeqFileBulk(fs, reader, SeqFileBulkReader.BINARY, records, -1);
		reader.close();
		for (int k = 0; k < count; k++) {
			// each value is the record's 4-byte length, then its bytes
			byte[] b = records[k].buffer;
			System.out.println("record " + k + ": " + new String(b, 4, ByteBuffer.wrap(b).getInt()));
		}
	}
}
