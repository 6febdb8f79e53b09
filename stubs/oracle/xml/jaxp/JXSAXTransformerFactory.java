package oracle.xml.jaxp;

/**
 * Stand-in for the XDK transformer factory, which can't be had here: Apache Xalan's factory does
 * the work. On the test and example classpath only.
 */
public class JXSAXTransformerFactory extends org.apache.xalan.processor.TransformerFactoryImpl {

}
