package udms.core.plugins.impl;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class reloader is responsible to reload class from jar library located outside
 * of current class path.
 */
public class ClassReloader {

  /**
   * Loads a class from the given URLs, preferring them over the parent class loader.
   * Returns class specified in className parameter.
   * @param url URLs where the library is located
   * @param className name of the class to load e.g. package.class
   * @return Class<?> object of class represented by className.
   * @throws ClassNotFoundException
   */
  public static Class<?> fromURL( URL[] url, String className ) throws ClassNotFoundException {
    // Child-first loader: classes in the given jars win over same-named classes on the parent
    // class path. Each call makes a new loader, so each call defines the class afresh.
    URLClassLoader urlClassLoader = new URLClassLoader(url ){
        @Override
        public Class<?> loadClass( String name ) throws ClassNotFoundException {
          // Reuse a class this loader already defined, because defining the same name twice in one
          // loader throws LinkageError.
          Class<?> klass = findLoadedClass(name );
          if ( klass != null ) {
              return klass;
          }
          try {
              klass = findClass( name );
          } catch ( ClassNotFoundException ex ) {
              // Only names absent from the jars go to the parent, such as platform classes.
              klass = super.loadClass( name );
          }
          return klass;
      }
    };
    return urlClassLoader.loadClass( className);
  }

  /**
   * Loads a class from the given URL.
   * Returns class specified in className parameter.
   * @param urlString URL where the library is located
   * @param className name of the class to load e.g. package.class
   * @return Class<?> object of class represented by className.
   * @throws ClassNotFoundException
   */
  public static Class<?> fromURL( String urlString, String className ) throws ClassNotFoundException {
    URL url;
    try {
      url = new URL(urlString);
    } catch ( MalformedURLException e ) {
      // A bad URL is reported as ClassNotFoundException, so callers handle a single exception
      // type.
      throw new ClassNotFoundException( "Malformed URL: " + urlString);
    }
    URL[] urls = {url};
    return fromURL( urls, className);
  }
}
