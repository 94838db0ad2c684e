/*
 * Writes a flat byte buffer of back-to-back values to a Hive RCFile, grouping each run of
 * columnCount consecutive values into one row. colValMarker gives the byte length of each value in
 * order, and writetoRCFile walks it with a marker cursor and a byte offset that move together. The
 * static helpers set the row group buffer size, give the thread a context class loader and open
 * the writer. A caller builds this object around that writer, calls writetoRCFile once per filled
 * buffer, and ends with closeRCFile.
 */
package com.welmerix;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.io.RCFile;
import org.apache.hadoop.hive.serde2.columnar.BytesRefArrayWritable;
import org.apache.hadoop.hive.serde2.columnar.BytesRefWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.compress.CompressionCodec;

public class BufferedBytesRefWritable
{
    /**
     * elementCount is the number of values the current writetoRCFile call consumes, not a row
     * count; columnCount is the number of values per row.
     */
    private int elementCount, columnCount;
    private byte [] bytes;
    private int [] colValMarker;
    /**
     * Cursor into the buffer: the index of the next marker and the byte offset where its value
     * starts.
     */
    private int currElementToWrite, currStartOffset;
    private RCFile.Writer writer;
    /**
     * Option 1 builds each row but does not append it.
     */
    private int writeoption; 
    
    public BufferedBytesRefWritable (byte [] bytes, int colValMarker[], int colValCount, RCFile.Writer writer, int option)
    {
        this.bytes = bytes;
        this.colValMarker = colValMarker;
        this.columnCount = colValCount;
        this.elementCount = 0;
        this.currElementToWrite = 0;
        this.currStartOffset = 0;
        this.writer = writer;
        this.writeoption = option;
    }
    
    private boolean toWrite ()
    {
        if (currElementToWrite < elementCount)
            return true;
                
        return false;
    }
    
    /**
     * Each batch starts again at marker 0 and byte 0, so the caller refills the same arrays
     * between calls.
     */
    private void reset ()
    {
        currElementToWrite = 0;
        currStartOffset = 0;
    }
    
    public void closeRCFile () throws IOException
    {
        try
        {
          // Close errors are printed and rethrown, so callers know the file may be incomplete.
          this.writer.close();
        }
        catch (IOException e) {
            System.out.println("caught IO Exception\n");
            e.printStackTrace();
            System.out.println(e.getMessage());  
            throw(e);
        } catch (Exception e) {
            System.out.println("caught Exception\n");
            e.printStackTrace();
            System.out.println(e.getMessage());              
        }
    }
        
    /**
     * The assert is checked only when assertions are enabled; otherwise a value of zero or less
     * goes straight into the configuration.
     */
    public static void setRowGroupSize (Configuration conf, int columnBufferSz)
    {
        assert(columnBufferSz > 0);
        conf.setInt(RCFile.Writer.COLUMNS_BUFFER_SIZE_CONF_STR, columnBufferSz);        
    }
    
    /**
     * Leaves an existing context class loader untouched and otherwise installs the system class
     * loader, printing a message if the loader is still null. Exceptions are printed, not thrown.
     */
    public static void setContextClassLoader ()
    {
        try
        {
            Thread currThread = Thread.currentThread();
            ClassLoader ctxcl = Thread.currentThread().getContextClassLoader();
            if (ctxcl != null) return;
            currThread.setContextClassLoader(ClassLoader.getSystemClassLoader());
            ctxcl = Thread.currentThread().getContextClassLoader();
            if (ctxcl != null) return;
            System.out.printf("\nsetContext failed to set with [" + ClassLoader.getSystemClassLoader() + "]");            
        }
        catch (Exception e) {
            System.out.println("caught Exception\n");
            e.printStackTrace();
            System.out.println(e.getMessage());              
        }            
    }
    
    public static RCFile.Writer createRCFileWriter (FileSystem fs, Configuration conf, Path name, short replication, CompressionCodec codec) throws IOException
    {
        short rcReplication = fs.getDefaultReplication();
        
        // A replication of 0 keeps the file system default.
        if (replication != 0)
            rcReplication = replication;

        // Buffer size comes from io.file.buffer.size, 4096 if unset; block size is the file system
        // default, with no progress callback and empty metadata.
        return new RCFile.Writer(fs, conf, name, fs.getConf().getInt(
            "io.file.buffer.size", 4096), rcReplication,
            fs.getDefaultBlockSize(), null, new SequenceFile.Metadata(), codec);
            
    }
    
    /**
     * size counts values, not rows. With columnCount 2, markers [3,1,2,4] and size 4, the first
     * row holds bytes 0-2 and 3, and the second holds bytes 4-5 and 6-9. The inner loop does not
     * check size, so a size that is not a multiple of columnCount still consumes a whole last row.
     */
    public void writetoRCFile (int size) throws IOException
    {
        // One array is reused for every row and cleared after each append.
        BytesRefArrayWritable byteRefArray = new BytesRefArrayWritable(columnCount);
        this.elementCount = size;
        reset();
        while (toWrite())
        {
            try
            {
                for (int i = 0; i < columnCount; i++)
                {
                    BytesRefWritable cu = new BytesRefWritable();
                    cu.set(bytes, currStartOffset, colValMarker[currElementToWrite]);
                    byteRefArray.set(i, cu);
                    currStartOffset += colValMarker[currElementToWrite];
                    currElementToWrite++;
                }
                if (this.writeoption != 1)
                    writer.append(byteRefArray);
                byteRefArray.clear();
            }
            catch (IOException e) {
                System.out.println("caught IO Exception\n");
                e.printStackTrace();
                System.out.println(e.getMessage());  
                // IO errors are rethrown. Any other exception, such as a row cut short by the end
                // of the markers, is rethrown as an IO error.
                throw(e);
            } catch (Exception e) {
                System.out.println("caught Exception\n");
                e.printStackTrace();
                System.out.println(e.getMessage());              
                throw new IOException(e);
            }
        }
    }
}
