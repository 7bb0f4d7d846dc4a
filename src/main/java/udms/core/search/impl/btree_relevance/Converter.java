/*
 * Encodes typed key values into a self-describing byte format and back. Each value is a frame made
 * of a 4-byte little-endian length, the UTF-8 name of its PrimitiveValueType class, another length
 * and the type's own bytes. Decoding reloads the named class, instantiates it and lets it parse
 * the data. Multi-key encoding concatenates frames, while single-key encoding writes one. Errors
 * are logged and reported as a null result.
 */
package udms.core.search.impl.btree_relevance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import udms.core.repository.api.PrimitiveValueType;

public class Converter {
	static Logger logger = Logger.getLogger(Converter.class);
	/**
	 * Pairs values with types by position. Only list's length drives the loop, so valueTypeList
	 * needs at least as many entries as list.
	 */
	public static byte[] convertToBytes(List<PrimitiveValueType> valueTypeList,
			List<Object> list) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Iterator<PrimitiveValueType> typeIter = valueTypeList.iterator();
		Iterator<Object> iter = list.iterator();
		while(iter.hasNext()) {
			PrimitiveValueType type = typeIter.next();
			Object obj = iter.next();
			try {
				byte[] className = type.getClass().getName().getBytes("UTF-8");
				out.write(writeInt(className.length));
				out.write(className);
				
				byte[] bytes = type.toBytes(obj);
				
				out.write(writeInt(bytes.length));
				out.write(bytes);
			} catch (UnsupportedEncodingException e) {
				logger.error("Can't find UTF-8 encoder.",e);
				return null;
			} catch (IOException e) {
				logger.error("Failed to covert object to bytes.", e);
				return null;
			}
		}
		
		return out.toByteArray();
	}
	/**
	 * Decodes frames until the input ends exactly at a frame boundary, adding each type to
	 * outTypeList in step with the values; a truncated frame or an unloadable class returns null.
	 */
	public static List<Object> convertToList(byte[] bytes,List<PrimitiveValueType> outTypeList) {
		List<Object> res = new LinkedList<Object>();
		ByteArrayInputStream inputStream =  new ByteArrayInputStream(bytes);
		
		byte[] len = new byte[4];
		while(true) {
			try {
				readFully(inputStream, len);
			} catch(EOFException e) {
				break;
			}
			
			int length = readInt(len);
			PrimitiveValueType type;
			try {
				byte[] className = readBytes(inputStream, length);
				type = newType(className);
				outTypeList.add(type);
				
				readFully(inputStream, len);
				length = readInt(len);
				byte[] data = readBytes(inputStream, length);
				Object object = type.fromBytes(data);
				res.add(object);
				
			
			} catch (IOException e) {
				logger.error(e);
				return null;
			} catch (InstantiationException e) {
				logger.error(e);
				return null;
			} catch (IllegalAccessException e) {
				logger.error(e);
				return null;
			} catch (ClassNotFoundException e) {
				logger.error(e);
				return null;
			} 
		}
		
		
		
		return res;
	}
	
	public static byte[] convertToBytes(PrimitiveValueType type,
			Object obj) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		try {
			byte[] className = type.getClass().getName().getBytes("UTF-8");
			out.write(writeInt(className.length));
			out.write(className);
			
			byte[] bytes = type.toBytes(obj);
			
			out.write(writeInt(bytes.length));
			out.write(bytes);
		} catch (UnsupportedEncodingException e) {
			logger.error("Can't find UTF-8 encoder.",e);
			return null;
		} catch (IOException e) {
			logger.error("Failed to covert object to bytes.", e);
			return null;
		}
		
		return out.toByteArray();
	}
	
	/**
	 * Decodes only the first frame and stores its type in type[0]; empty input returns null
	 * without setting it.
	 */
	public static Object convertToObject(byte[] bytes,PrimitiveValueType[] type) {
		
		ByteArrayInputStream inputStream =  new ByteArrayInputStream(bytes);
		
		byte[] len = new byte[4];
		
		try {
			readFully(inputStream, len);
		} catch(EOFException e) {
			return null;
		}
		
		int length = readInt(len);
		
		try {
			byte[] className = readBytes(inputStream, length);
			
			type[0] = newType(className);
			
			readFully(inputStream, len);
			length = readInt(len);
			byte[] data = readBytes(inputStream, length);
			
			Object res = type[0].fromBytes(data);
			
			return res;
		} catch (IOException e) {
			logger.error(e);
			return null;
		} catch (InstantiationException e) {
			logger.error(e);
			return null;
		} catch (IllegalAccessException e) {
			logger.error(e);
			return null;
		} catch (ClassNotFoundException e) {
			logger.error(e);
			return null;
		}
		
	}
	
	private static byte[] readBytes(ByteArrayInputStream in, int length) throws EOFException {
		// Rejects a negative length, or one beyond the bytes left, before allocating, so a corrupt
		// length cannot create an oversized array.
		if (length < 0 || length > in.available()) throw new EOFException();
		byte[] bytes = new byte[length];
		readFully(in, bytes);
		return bytes;
	}
	
	private static PrimitiveValueType newType(byte[] className) throws IOException,
			ClassNotFoundException, InstantiationException, IllegalAccessException {
		String name = new String(className, "UTF-8");
		// Loads the class without running static initializers and checks that it is a
		// PrimitiveValueType before newInstance, which needs an accessible no-argument
		// constructor.
		Class<?> cls = Class.forName(name, false, Converter.class.getClassLoader());
		if (!PrimitiveValueType.class.isAssignableFrom(cls)) {
			throw new ClassNotFoundException("Not a PrimitiveValueType: " + name);
		}
		return (PrimitiveValueType)cls.newInstance();
	}
	
	private static void readFully(ByteArrayInputStream in, byte[] bytes) throws EOFException {
		int len = bytes.length;
		int off = 0;
		while(off < len) {
			int count = in.read(bytes, off, len - off);
			if (count < 0) throw new EOFException();
			off += count;
		}
	}
	
	/**
	 * Little-endian: byte i fills bits 8i to 8i+7, and the mask undoes sign extension. For
	 * example, {2, 1, 0, 0} gives 258 and {-1, 0, 0, 0} gives 255.
	 */
	public static int readInt(byte[] bytes) {
		int r = 0;
		int mask = 0x00ff;
		for (int i = 0; i < 4; i++) {
			r |= (bytes[i] << (8 * i)) & (mask << (8 * i));
		}
		return r;
	}
	
	/**
	 * Inverse of readInt: 258 becomes {2, 1, 0, 0}.
	 */
	public static byte[] writeInt(int n) {
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			bytes[i] = (byte)((n >> (8 * i)) & 0xff);
		}
		return bytes;
	}
}
