/*
 * Tests that SwitchableTransformerFactory hands out Xalan transformers (XDK) by default and JDK
 * XSLTC transformers when switched. The tests check the JAXP alias path, the per-thread set and
 * clear calls, and the scoped invokeWithJDKTransformer call, which must reset even on failure.
 * They also check invokeWithJDKTransformerNewInstances, which affects factories built during the
 * call, including nested calls. loadWith reloads the class to test how it falls back when the
 * configured factory classes are missing.
 */
package oracle.ide.xml.switchable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

public class SwitchableTransformerFactoryTest {
    /**
     * These hold fully qualified transformer and factory class names, compared against
     * getClass().getName() to tell which implementation served a call.
     */
    private static final String XDK = "org.apache.xalan.transformer.TransformerImpl";
    private static final String JDK = "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerImpl";
    private static final String JDK_FACTORY = "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl";
    /**
     * Text output of the root element a in brackets, so "<a>x</a>" transforms to "[x]".
     */
    private static final String XSL =
        "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>" +
        "<xsl:output method='text'/><xsl:template match='/a'>[<xsl:value-of select='.'/>]</xsl:template>" +
        "</xsl:stylesheet>";

    /**
     * Builds a new reader on each call, because a reader-backed source can be read only once.
     */
    private static Source source(String text) {
        return new StreamSource(new StringReader(text));
    }

    /** The class of the transformer that the factory hands out for the calling thread. */
    private static String transformerClass(TransformerFactory factory) throws Exception {
        return factory.newTransformer(source(XSL)).getClass().getName();
    }

    @Test
    public void defaultFactoryUnderAliasTransformsThroughXdk() throws Exception {
        // A null class loader makes JAXP load the named class through the thread's context class
        // loader.
        TransformerFactory factory = TransformerFactory.newInstance("oracle.ide.xml.SwitchableTransformerFactory", null);
        Transformer transformer = factory.newTransformer(source(XSL));
        assertEquals(XDK, transformer.getClass().getName());
        StringWriter out = new StringWriter();
        transformer.transform(source("<a>x</a>"), new StreamResult(out));
        assertEquals("[x]", out.toString());

        // The cast only holds if the switchable factory also implements the SAX factory interface.
        TransformerHandler handler = ((SAXTransformerFactory) factory).newTransformerHandler(source(XSL));
        StringWriter saxOut = new StringWriter();
        handler.setResult(new StreamResult(saxOut));
        // The no-argument transformer is an identity copy, so its SAX events drive the handler's
        // stylesheet into saxOut.
        factory.newTransformer().transform(source("<a>y</a>"), new SAXResult(handler));
        assertEquals("[y]", saxOut.toString());

        // A resolver set on the factory must come back as the very same instance.
        URIResolver resolver = (href, base) -> null;
        factory.setURIResolver(resolver);
        assertSame(resolver, factory.getURIResolver());
    }

    @Test
    public void factorySetForOneThreadOnly() throws Exception {
        SwitchableTransformerFactory factory = new SwitchableTransformerFactory();
        // Switches only the calling thread, which the task on the other thread checks.
        factory.setJDKTransformerFactory();
        FutureTask<String> other = new FutureTask<>(() -> transformerClass(factory));
        Thread thread = new Thread(other);
        // The other thread still gets XDK with no context class loader set.
        thread.setContextClassLoader(null);
        thread.start();
        // get() blocks until the task has run and wraps any failure in an ExecutionException.
        assertEquals(XDK, other.get());
        assertEquals(JDK, transformerClass(factory));

        factory.clearTransformerFactory();
        assertEquals(XDK, transformerClass(factory));
        // Null is rejected with an exception rather than treated as a clear.
        assertThrows(IllegalArgumentException.class, () -> factory.setTransformerFactory(null));
    }

    @Test
    public void invokeWithJDKTransformerClearsAfterTheCall() throws Exception {
        SwitchableTransformerFactory factory = new SwitchableTransformerFactory();
        // The callable's value is passed back as the result.
        assertEquals(JDK, factory.invokeWithJDKTransformer(() -> transformerClass(factory)));
        assertEquals(XDK, transformerClass(factory));

        IOException failure = new IOException();
        // The same exception instance escapes unwrapped, and the next assertion shows the switch
        // was still undone.
        assertSame(failure, assertThrows(IOException.class, () -> factory.invokeWithJDKTransformer(() -> {
            throw failure;
        })));
        assertEquals(XDK, transformerClass(factory));
    }

    @Test
    public void newInstancesUseJdkUntilOuterCallReturns() throws Exception {
        SwitchableTransformerFactory before = new SwitchableTransformerFactory();
        // Expected trace: before was built earlier, so it gives XDK. The nested call returns JDK.
        // A factory made after the nested call returned still gives JDK, so returning from an
        // inner call does not end the outer one.
        List<String> seen = SwitchableTransformerFactory.invokeWithJDKTransformerNewInstances(() -> {
            String inner = SwitchableTransformerFactory.invokeWithJDKTransformerNewInstances(
                () -> transformerClass(new SwitchableTransformerFactory()));
            return Arrays.asList(transformerClass(before), inner, transformerClass(new SwitchableTransformerFactory()));
        });
        assertEquals(Arrays.asList(XDK, JDK, JDK), seen);
        // Once the outer call has returned, new factories are back to XDK.
        assertEquals(XDK, transformerClass(new SwitchableTransformerFactory()));
    }

    /** Loads the class afresh, so that it reads the class-name properties given. */
    private static TransformerFactory loadWith(String xdk, String jdk) throws Exception {
        System.setProperty("oracle.ide.xml.SwitchableTransformer.xdk", xdk);
        System.setProperty("oracle.ide.xml.SwitchableTransformer.jdk", jdk);
        try {
            // A loader holding only the compiled classes, with the platform loader as parent,
            // defines the class a second time instead of reusing the already loaded one.
            URL classes = SwitchableTransformerFactory.class.getProtectionDomain().getCodeSource().getLocation();
            ClassLoader loader = new URLClassLoader(new URL[] { classes }, ClassLoader.getPlatformClassLoader());
            return (TransformerFactory)loader.loadClass(SwitchableTransformerFactory.class.getName()).getConstructor().newInstance();
        } finally {
            // The properties are cleared in finally, so later tests and loads don't see them.
            System.clearProperty("oracle.ide.xml.SwitchableTransformer.xdk");
            System.clearProperty("oracle.ide.xml.SwitchableTransformer.jdk");
        }
    }

    @Test
    public void missingXdkFallsBackToJdkAndMissingBothThrows() throws Exception {
        // An unknown XDK class name falls back to the JDK factory.
        assertEquals(JDK, transformerClass(loadWith("no.such.Factory", JDK_FACTORY)));
        TransformerFactory broken = loadWith("no.such.Factory", "no.such.JdkFactory");
        // Construction succeeded in loadWith, so the failure to find either factory class only
        // surfaces when a transformer is requested.
        assertThrows(TypeNotPresentException.class, () -> broken.newTransformer());
    }
}
