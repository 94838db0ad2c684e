package com.welmerix;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;

public class SeqFileBulkReader {
	//file types - we would be able to take both ascii files and binary files
		public static final int BINARY = 0;
		public static final int ASCII = 1;

		/**
		 * Fills sfr from slot 0, one sequence-file value per slot. It stops when the array is
		 * full, at end of file, or once the position reaches endPositionInSeqFile. Returns the
		 * number of slots filled, and later slots are left unchanged.
		 */
		public static int readSeqFileBulk(FileSystem fs, BufferedSequenceFile.Reader bsr, int fileType, SeqFileRecordBuffer[] sfr, long endPositionInSeqFile) throws IOException {

			//read and process a block at a time - read from seq file, extract thrift buff and columns for each row
			fs.getConf();
			//assume for now we know the value classes
			//key classes should  be same (NullWritable)
			Writable key = NullWritable.get();

			int currentBlock= 0;
			while (currentBlock < sfr.length) {
				BytesWritable bytesWritableBinaryValue = null;
				Text textWritableValue = null;
				byte[] thrift_buffer = null;
				//stop once the requested end position has been reached (-1 means read to the end)
				if ( endPositionInSeqFile !=  -1 && bsr.getPosition() >=endPositionInSeqFile) {
					break;
				}

				if (fileType == BINARY) {
					//read from the seq file - key is null writable, val is bytes writable 
					bytesWritableBinaryValue =  new BytesWritable();
					if (!bsr.next(key, bytesWritableBinaryValue)) {
		                break;
					}
					// BytesWritable's backing array can be longer than its valid length, so
					// trailing bytes may be padding.
					thrift_buffer  = bytesWritableBinaryValue.getBytes();
	
				} else {
				//read from the seq file - key is null writable, val is Text 
					textWritableValue =  new Text();
					if (!bsr.next(key, textWritableValue)) {
  		                break;
					}
					String line = textWritableValue.toString();
					// Encoded with the platform default charset.
					thrift_buffer = line.getBytes();
				}
			
				//value contains thrift buffer containing a block of records
				sfr[currentBlock] = new SeqFileRecordBuffer();
				sfr[currentBlock].buffer = thrift_buffer;
				currentBlock++;
			}
		return currentBlock;
		}
}
