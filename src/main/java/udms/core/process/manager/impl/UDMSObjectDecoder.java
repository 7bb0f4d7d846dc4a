package udms.core.process.manager.impl;

import org.jboss.netty.handler.codec.serialization.ObjectDecoder;

/**
 * The ObjectDecoder of the process servers' listening ports. Their messages hold only UDMS classes
 * and the java.lang and java.util classes inside them, so a stream that names any other class is
 * refused before an object of that class is made.
 */
public class UDMSObjectDecoder extends ObjectDecoder {
	// The frame limit of ObjectDecoder's no-argument constructor.
	private static final int MAX_OBJECT_SIZE = 1048576;

	public UDMSObjectDecoder() {
		super(MAX_OBJECT_SIZE, new ClassLoader(UDMSObjectDecoder.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (name.startsWith("udms.core.") || name.startsWith("java.lang.") || name.startsWith("java.util.")) {
					return super.loadClass(name, resolve);
				}
				if (name.startsWith("[") || name.indexOf('.') < 0) {
					// Arrays and primitives are looked up by the stream itself; each element's
					// class comes back here.
					throw new ClassNotFoundException(name);
				}
				// The stream retries a class that is not found with its own lookup, so a refused
				// class must end the read with another exception.
				throw new SecurityException("Class not allowed in a UDMS message: " + name);
			}
		});
	}
}
