package com.welmerix;

import java.io.IOException;

import org.apache.hadoop.hive.ql.io.orc.Writer;

/**
 * Converts one record's fields, laid end to end in a byte buffer, into an OrcCustomStruct row and
 * hands it to an ORC Writer.
 */
public class OrcWritable {
	 //common to both Binary and Ascii files
	 static public class OrcCustomStruct {
	        //define the columns 
		Long st_time;
		Long et_time;
		Long rad_calling_sid;
		
		String server_dst_ip;
		
		Integer rat_type;
		
		String imei;
		String rad_called_sid;
		Integer duration;
    	String trafic_type;
		String url;
		String host;

		//ascii specific
		String content_type;
		String user_agent;
		Integer downlink_bytes;
		Integer uplink_bytes;
		Integer downlink_pack;
		Integer uplink_pack;
		String tcp_os_sign;
		String http_req_meth;
		String http_reply_code;
		String subs_ip;

		OrcCustomStruct() {}
	 }
	
	  /**
	   * Parses 21 decimal-text fields, starting at columnsLen[currentLen], and returns the offset
	   * just past the last field parsed. A parse or bounds error stops parsing there and no row is
	   * added. Fields already set keep their new values, and the offset returned is the end of the
	   * row's columnCnt values, as far as columnsLen goes.
	   */
	  public static int writeAsciiBufferToObject(byte[] thrift_buffer, int index, int[] columnsLen, int currentLen, int columnCnt, int option, Writer writer, OrcCustomStruct s) throws IOException {
			  int i = currentLen;
		   try {      
			    //columnsLen[i] is the length of the current column (or field). index is the start of the field. All fields of a record is contiguous in the thrift_buffer 
			    //For each column, make an object and populate its value from the buffer. Then proceed to the next field changing the byte[] to object
				s.st_time = Long.valueOf(new String(thrift_buffer, index, columnsLen[i]));
				index += columnsLen[i++];
				s.et_time = Long.valueOf(new String(thrift_buffer, index, columnsLen[i]));
				index += columnsLen[i++];
				s.rad_calling_sid = Long.valueOf(new String(thrift_buffer, index, columnsLen[i]));
				index += columnsLen[i++];
				s.server_dst_ip = new String(thrift_buffer, index, columnsLen[i]);
				index += columnsLen[i++];
				s.rat_type = Integer.valueOf(new String(thrift_buffer, index, columnsLen[i]));
				index += columnsLen[i++];
				s.imei = new String(thrift_buffer, index, columnsLen[i]); 
				index += columnsLen[i++];
				s.rad_called_sid = new String(thrift_buffer, index, columnsLen[i]); 
				index += columnsLen[i++];
				s.duration = Integer.valueOf(new String(thrift_buffer, index, columnsLen[i])); 
				index += columnsLen[i++];
				s.trafic_type = new String(thrift_buffer, index, columnsLen[i]); 
				index += columnsLen[i++];
				s.url = new String(thrift_buffer, index, columnsLen[i]); 
				index += columnsLen[i++];
				s.host= new String(thrift_buffer, index, columnsLen[i]); 
				index += columnsLen[i++];
				s.content_type = new String(thrift_buffer, index, columnsLen[i]); 
				index += columnsLen[i++];
				s.user_agent = new String(thrift_buffer, index, columnsLen[i]); 
				index += columnsLen[i++];
				s.downlink_bytes = Integer.valueOf(new String(thrift_buffer, index, columnsLen[i])); 
				index += columnsLen[i++];
				s.uplink_bytes = Integer.valueOf(new String(thrift_buffer, index, columnsLen[i])); 
				index += columnsLen[i++];
				s.downlink_pack = Integer.valueOf(new String(thrift_buffer, index, columnsLen[i])); 
				index += columnsLen[i++];
				s.uplink_pack = Integer.valueOf(new String(thrift_buffer, index, columnsLen[i])); 
				index += columnsLen[i++];
				s.tcp_os_sign = new String(thrift_buffer, index, columnsLen[i]); 
				index += columnsLen[i++];
				s.http_req_meth= new String(thrift_buffer, index, columnsLen[i]); 
				index += columnsLen[i++];
				s.http_reply_code = new String(thrift_buffer, index, columnsLen[i]); 
				index += columnsLen[i++];
				s.subs_ip = new String(thrift_buffer, index, columnsLen[i]); 
				index += columnsLen[i++];
								
				// Only a warning is printed. The method always reads exactly 21 lengths here and
				// 10 in the binary variant, whatever columnCnt says.
				if (columnCnt != (i-currentLen))
					System.out.printf("\nInconsistency: columnCnt[%d], i[%d]", columnCnt, i);
				
				//now add this row to writer
			    if (option != 1 ) writer.addRow(s);

				} catch (IOException e) { 
	    	        System.out.println("caught IO Exception\n");
	    	        e.printStackTrace();
		            System.out.println(e.getMessage());
	    	        // Rethrown so that writer failures reach the caller. Other exceptions below
	    	        // are printed and swallowed.
	    	        throw e;
				} catch (Exception e) { 
		    	        System.out.println("caught Exception\n");
		    	        e.printStackTrace();
			            System.out.println(e.getMessage());
			            // The row is dropped: skip the rest of its values so the next row starts at its own.
			            while (i < currentLen + columnCnt && i < columnsLen.length)
			                index += columnsLen[i++];
				}
	    
				return index;
			
	    }	
	
	/**
	 * Reads only the first 10 fields. Numbers are fixed-width big-endian, and strings use the
	 * platform charset. When s is reused, fields from content_type onward keep whatever values
	 * they held before.
	 */
	public static int writeBinaryBuffToObject(byte[] thrift_buffer, int index, int[] columnsLen, int currentLen, int columnCnt,  int option, Writer writer, OrcCustomStruct s) throws IOException {
		   try {      
			  int i = currentLen;
	     		    //columnsLen[i] is the length of the current column (or field). index is the start of the field. All fields of a record is contiguous in the thrift_buffer 
	    		    //For each column, make an object and populate its value from the buffer. Then proceed to the next field changing the byte[] to object
					s.st_time = toLong(thrift_buffer,index, columnsLen[i]);
					index += columnsLen[i++];
					s.et_time = toLong(thrift_buffer,index, columnsLen[i]);
					index += columnsLen[i++];
					s.rad_calling_sid = toLong(thrift_buffer,index, columnsLen[i]);
					index += columnsLen[i++];
					s.server_dst_ip = new String(thrift_buffer, index, columnsLen[i]);
					index += columnsLen[i++];
					s.rat_type = toInt(thrift_buffer,index, columnsLen[i]);
					index += columnsLen[i++];
					s.imei = new String(thrift_buffer, index, columnsLen[i]); 
					index += columnsLen[i++];
					s.rad_called_sid = new String(thrift_buffer, index, columnsLen[i]); 
					index += columnsLen[i++];
					s.duration = toInt(thrift_buffer,index, columnsLen[i]);
					index += columnsLen[i++];
					s.trafic_type = new String(thrift_buffer, index, columnsLen[i]); 
					index += columnsLen[i++];
					s.url = new String(thrift_buffer, index, columnsLen[i]); 
					index += columnsLen[i++];
					
					if (columnCnt != (i-currentLen))
						System.out.printf("\nInconsistency: columnCnt[%d], i[%d]", columnCnt, i);
					
					//now add this row to writer
				    if (option != 1 ) writer.addRow(s);
	
					} catch (IOException e) { 
		    	        System.out.println("caught IO Exception\n");
		    	        e.printStackTrace();
			            System.out.println(e.getMessage());
		    	        throw e;
					} catch (Exception e) { 
			    	        System.out.println("caught Exception\n");
			    	        e.printStackTrace();
				            System.out.println(e.getMessage());
					}
		    
					return index;

	 }
		
	 public static byte toByte(byte[] b) {
	        return b == null || b.length == 0 ? 0
	                : b[0];
	    }
	 /**
	  * Exactly 2 bytes are needed, otherwise the result is 0.
	  */
	 public static short toShort(byte[] b) {
	        return b == null || b.length != 2 ? 0
	                : (short) (((b[0] & 0xFF) << 8) | ((b[1] & 0xFF) << 0));
	    }
	 public static char toChar(byte[] b) {
	        return b == null || b.length != 2 ? 0
	                : (char) (((b[0] & 0xFF) << 8) | ((b[1] & 0xFF) << 0));
	    }
	 /**
	  * Big-endian. For example, bytes 00 00 01 02 give 258. Any length other than 4 returns 0
	  * without reading.
	  */
	 public static int toInt(byte[] b, int offset, int length) {
	        return b == null || length != 4 ? 0 : 
	               ((b[offset+0] & 0xFF) << 24) | ((b[offset+1] & 0xFF) << 16)
	                | ((b[offset+2] & 0xFF) << 8) | ((b[offset+3] & 0xFF) << 0);
	    }
	 
	 /**
	  * Each byte is widened to long before shifting. An int shift by 56 would use only 56 & 31 =
	  * 24 and put the byte in the wrong place.
	  */
	 public static long toLong(byte[] b, int offset, int length) {
	        return b == null || length != 8 ? 0 : 
	               ((long) (b[offset+0] & 0xFF) << 56) 
	                | ((long) (b[offset+1] & 0xFF) << 48)
	                | ((long) (b[offset+2] & 0xFF) << 40) 
	                | ((long) (b[offset+3] & 0xFF) << 32)
	                | ((long) (b[offset+4] & 0xFF) << 24) 
	                | ((long) (b[offset+5] & 0xFF) << 16) 
	                | ((long) (b[offset+6] & 0xFF) << 8) 
	                | ((long) (b[offset+7] & 0xFF) << 0);
	    }
	    
}
