/*
 * Inflates a whole gzip byte array into memory, copying 1024-byte chunks until read reports end of
 * stream.
 */
package org.cocos2dx.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;

public class GunZip
{
	public static byte[] gunzip(byte [] gzipByte){
		byte [] result = null;
		
		try
        {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(gzipByte);
            GZIPInputStream zip = new GZIPInputStream(inputStream);

            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];
            while(true) {
                int size = zip.read(buff);
                if(size == -1) {
                    break;
                }
                byteOutputStream.write(buff, 0, size);
            }
            zip.close();
            return byteOutputStream.toByteArray();
        }
		catch (Exception e)
        {
		}
		
		// Reached only when an exception was swallowed, such as a bad header, truncated data or
		// null input, so callers get null rather than an error.
		return result;
		
	}

    
}
