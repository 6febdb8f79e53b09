import java.io.File;

import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import oracle.ide.xml.SwitchableTransformerFactory;

/**
 * Transforms an XML file with a stylesheet twice through one factory: as it comes (the XDK
 * factory), then inside invokeWithJDKTransformer (the JDK's).
 * Usage: Example STYLESHEET XML
 */
public class Example {
    /**
     * transform returns Void rather than void so that the lambda below can hand back its result.
     */
    public static void main(String[] args) throws Exception {
        SwitchableTransformerFactory factory = new SwitchableTransformerFactory();
        transform(factory, args[0], args[1]);
        // The JDK transformer is in force only for this call on this thread, so the first
        // transform keeps the XDK one.
        factory.invokeWithJDKTransformer(() -> transform(factory, args[0], args[1]));
    }

    private static Void transform(SwitchableTransformerFactory factory, String xsl, String xml) throws Exception {
        Transformer transformer = factory.newTransformer(new StreamSource(new File(xsl)));
        System.out.println(transformer.getClass().getName() + ":");
        transformer.transform(new StreamSource(new File(xml)), new StreamResult(System.out));
        System.out.println();
        return null;
    }
}
