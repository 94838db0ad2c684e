package com.welmerix;

/**
 * Holds one value buffer read from a SeqFile.
 */
public class SeqFileRecordBuffer {
	/**
	 * May be longer than the record's valid bytes.
	 */
	public byte[] buffer;

}
