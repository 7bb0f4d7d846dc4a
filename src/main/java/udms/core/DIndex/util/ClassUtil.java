package udms.core.DIndex.util;

import java.lang.reflect.Field;

/**
 * Reflection helpers that turn checked reflection failures into unchecked ones.
 */
public class ClassUtil {

	/**
	 * Loads the named class, which must be mustExtend or a subtype of it.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Class<T> forName(String className, Class<T> mustExtend) {
		Class<?> clazz;
		try {
			clazz = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("could not load class " + className, e);
		}
		if (!mustExtend.isAssignableFrom(clazz)) {
			throw new IllegalStateException("class " + className + " is not a " + mustExtend.getName());
		}
		return (Class<T>) clazz;
	}

	public static Object getPrivateFieldValue(Object object, String fieldName) {
		try {
			Field field = object.getClass().getDeclaredField(fieldName);
			field.setAccessible(true);
			return field.get(object);
		} catch (Exception e) {
			throw new RuntimeException("could not read field " + fieldName + " of " + object, e);
		}
	}

	public static <T> T newInstance(Class<T> clazz) {
		try {
			return clazz.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("could not create an instance of " + clazz, e);
		}
	}
}
