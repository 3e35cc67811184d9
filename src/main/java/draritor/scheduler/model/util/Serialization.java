/*
 * Converts objects to Java serialization bytes and back, turning the checked IOException and
 * ClassNotFoundException into unchecked IllegalArgumentException.
 */
package draritor.scheduler.model.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Serialization {
   
    public static byte[] serializeObject(Object object) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oout = null;
        try {
            oout = new ObjectOutputStream(baos);
            oout.writeObject(object);
            // Closing before toByteArray flushes the stream's buffered data into baos; reading the
            // array first could return truncated bytes.
            oout.close();
        } catch (IOException e) {
            // A non-Serializable object arrives here as NotSerializableException, which is an
            // IOException.
            throw new IllegalArgumentException(e);
        }
         
        return baos.toByteArray();
    }
    
    
    public static Object deserializedObject(byte[] serializedObject) {
    	 
        Object deserializedObject = null;
        
        try {      
        	ObjectInputStream objectIn = new ObjectInputStream(new ByteArrayInputStream(serializedObject));
        	// Returns an Object the caller must cast; corrupt or truncated bytes raise
        	// IOException, and classes absent from the classpath raise ClassNotFoundException.
        	deserializedObject = objectIn.readObject();
        } catch (IOException ex) {
            throw new IllegalArgumentException(ex);
        } catch (ClassNotFoundException ex) {
            throw new IllegalArgumentException(ex);
        }
        return deserializedObject;
    }
    
}
