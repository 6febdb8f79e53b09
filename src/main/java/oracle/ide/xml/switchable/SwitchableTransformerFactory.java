/*
 * Provides a SAX transformer factory that forwards every JAXP call to a delegate chosen per
 * thread. That delegate is a factory set for the current thread if there is one, otherwise a
 * default that each instance loads lazily. Delegate class names come from system properties read
 * once at class load. A failed default load falls back to the JDK class, and an unchecked
 * exception follows if that also fails. A thread pins a factory with setTransformerFactory and
 * must undo it with clearTransformerFactory, while a static per-thread counter makes instances
 * constructed while it is positive use the JDK factory on the constructing thread.
 */
package oracle.ide.xml.switchable;

import java.awt.EventQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TemplatesHandler;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.XMLFilter;

/**
 * This class wraps either the JDK or the XDK transform factory.
 *
 * The factory used will normally be the XDK one unless a factory is set for the
 * current thread; the class names can be overridden using system properties.
 *
 */
@SuppressWarnings("unused")
public class SwitchableTransformerFactory extends SAXTransformerFactory {
    private static final Logger LOG = Logger.getLogger("oracle.ide.xml");
    /**
     * Read once when the class initializes, so changing the property later has no effect.
     */
    private static final String JDK_TRANSFORMER_FACTORY =
        System.getProperty("oracle.ide.xml.SwitchableTransformer.jdk", 
                           "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
    private static final String XDK_TRANSFORMER_FACTORY =
        System.getProperty("oracle.ide.xml.SwitchableTransformer.xdk", "oracle.xml.jaxp.JXSAXTransformerFactory");

    /**
     * Loads the named class through the thread's context class loader, or this class's own loader
     * when the thread has none, and creates an instance. If that fails for any name other than the
     * JDK one, it retries the JDK class through Class.forName, so a failed default still yields a
     * working JDK factory. If the JDK class cannot be created either, it logs and throws
     * TypeNotPresentException.
     */
    @SuppressWarnings("unchecked")
    private static SAXTransformerFactory getTransformerFactory(String name) {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            // Sometimes we wind up on a thread that has no class loader
            loader = null != loader ? loader : SwitchableTransformerFactory.class.getClassLoader();
            Class transformerClass = loader.loadClass(name);
            // Needs an accessible no-argument constructor and a SAXTransformerFactory subtype;
            // otherwise the exception is handled by the catch below.
            return (SAXTransformerFactory)transformerClass.newInstance();
        } catch (Exception ex) {
            if (!JDK_TRANSFORMER_FACTORY.equals(name)) {
                LOG.log(Level.INFO,
                        "Can't get hold of XML transfromer " + name + " falling back to JDK transformer");
                try {
                    @SuppressWarnings("unchecked")
                    Class jdkTransformerClass = Class.forName(JDK_TRANSFORMER_FACTORY);
                    return (SAXTransformerFactory)jdkTransformerClass.newInstance();
                } catch (Exception ex2) {
                    LOG.log(Level.SEVERE,
                            "Can't get hold of XML transfromer which appears to be the JDK transformer, can now only fail",
                            ex);
                }
            } else {
                LOG.log(Level.SEVERE,
                        "Can't get hold of XML transfromer which appears to be the JDK transformer, can now only fail",
                        ex);
            }
            // We appear to be in a fail-all state so throw a scary error
            // to get noticed 
            throw new TypeNotPresentException("Cannot find suitable transformer " + name, ex);
        }
    }

    /**
     * Calls a piece of code with JDK transformers forced on the current thread.
     *
     * This will force all new transform factories to be JDK type.
     *
     */
    public static <T> T invokeWithJDKTransformerNewInstances(Callable<T> call) throws Exception {
        // The increment happens before the call and the decrement in finally, so nested calls
        // stack (two levels leave the count at 2) and an exception still restores the count. Only
        // factories constructed on this thread during the call are affected; existing instances
        // keep their delegate.
        try {
            useJDKTransformerOnThisThread.get().incrementAndGet();
            return call.call();
        } finally {
            useJDKTransformerOnThisThread.get().decrementAndGet();
        }
    }

    /**
     * Calls a piece of code with a specific JDK transformer.
     */
    public <T> T invokeWithJDKTransformer(Callable<T> call) throws Exception {
        // clearTransformerFactory stores null instead of the previous value, so after this returns
        // the thread uses the default delegate even if another factory was set before the call.
        try {
            setJDKTransformerFactory();
            return call.call();
        } finally {
            clearTransformerFactory();
        }
    }

    /**
     * Sets the specific transform factory for the current thread.
     *
     * The transform factory must **NOT** be null and *must* be cleared using
     * {@link #clearTransformerFactory}.
     */
    public void setTransformerFactory(SAXTransformerFactory tf) {
        if (null == tf) {
            throw new IllegalArgumentException("TransactionFactory argument should not be null" +
                                               ", did you mean to invoke clear instead?");
        }
        // Logged because an override on the shared event dispatch thread affects every later call
        // from that thread until it is cleared.
        if (EventQueue.isDispatchThread()) {
            LOG.info("Resetting the transformer factory on the event queue" +
                     ", should be followed by a clear " + tf.getClass().getName());
        }
        // Held for the current thread and this instance only; other threads keep their own value
        // or the default.
        alternativeTransformer.set(tf);
    }

    public void setJDKTransformerFactory() {
        setTransformerFactory(getTransformerFactory(JDK_TRANSFORMER_FACTORY));
    }

    public void clearTransformerFactory() {
        if (EventQueue.isDispatchThread()) {
            TransformerFactory tf = alternativeTransformer.get();
            LOG.info("Clearing the TransformerFactory on the event queue " + (null != tf ? tf.getClass().getName() : "[was null]"));
        }
        // Null is what get() treats as having no override.
        alternativeTransformer.set(null);
    }

   /**
    * Per-thread nesting count of {@link #invokeWithJDKTransformerNewInstances};
    * while positive, new instances use the JDK transformer.
    */
    private static final ThreadLocal<AtomicInteger> useJDKTransformerOnThisThread =
        new ThreadLocal<AtomicInteger>() {
            @Override
            protected AtomicInteger initialValue() {
                return new AtomicInteger();
            }
        };
    /**
     * Per-instance, per-thread override; null means the default delegate from getXDK is used.
     */
    private final ThreadLocal<SAXTransformerFactory> alternativeTransformer =
        new ThreadLocal<SAXTransformerFactory>();
    /**
     * Default delegate, created on first use and then shared by every thread using this instance;
     * it holds a JDK factory if the configured default failed to load.
     */
    private SAXTransformerFactory _xdk;

    public SwitchableTransformerFactory() {
        // Checked only at construction: a positive count pins the JDK factory for the constructing
        // thread, so other threads using this instance still get the default.
        if (useJDKTransformerOnThisThread.get().get() > 0) {
            setJDKTransformerFactory();
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one default delegate.
     */
    private synchronized SAXTransformerFactory getXDK() {
        if (_xdk == null) {
            _xdk = getTransformerFactory(XDK_TRANSFORMER_FACTORY);
        }
        return _xdk;
    }

    private SAXTransformerFactory get() {
        final SAXTransformerFactory factory = alternativeTransformer.get();
        return null != factory ? factory : getXDK();
    }

    @Override
    public Transformer newTransformer(Source source) throws TransformerConfigurationException {
        return get().newTransformer(source);
    }

    @Override
    public Transformer newTransformer() throws TransformerConfigurationException {
        return get().newTransformer();
    }

    @Override
    public Templates newTemplates(Source source) throws TransformerConfigurationException {
        return get().newTemplates(source);
    }

    @Override
    public Source getAssociatedStylesheet(Source source, String media, String title,
                                          String charset) throws TransformerConfigurationException {
        return get().getAssociatedStylesheet(source, media, title, charset);
    }

    /**
     * The resolver, features, attributes and error listener are set on whichever delegate is
     * current on the calling thread. Values set while an override is active are therefore not seen
     * by the default delegate, and the reverse also holds.
     */
    @Override
    public void setURIResolver(URIResolver resolver) {
        get().setURIResolver(resolver);
    }

    @Override
    public URIResolver getURIResolver() {
        return get().getURIResolver();
    }

    @Override
    public void setFeature(String name, boolean value) throws TransformerConfigurationException {
        get().setFeature(name, value);
    }

    /**
     * Reads from the calling thread's current delegate, so the result can differ from a value set
     * under another override.
     */
    @Override
    public boolean getFeature(String name) {
        return get().getFeature(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        get().setAttribute(name, value);
    }

    @Override
    public Object getAttribute(String name) {
        return get().getAttribute(name);
    }

    @Override
    public void setErrorListener(ErrorListener listener) {
        get().setErrorListener(listener);
    }

    @Override
    public ErrorListener getErrorListener() {
        return get().getErrorListener();
    }

    @Override
    public TransformerHandler newTransformerHandler(Source src) throws TransformerConfigurationException {
        return get().newTransformerHandler(src);
    }

    @Override
    public TransformerHandler newTransformerHandler(Templates templates) throws TransformerConfigurationException {
        return get().newTransformerHandler(templates);
    }

    @Override
    public TransformerHandler newTransformerHandler() throws TransformerConfigurationException {
        return get().newTransformerHandler();
    }

    @Override
    public TemplatesHandler newTemplatesHandler() throws TransformerConfigurationException {
        return get().newTemplatesHandler();
    }

    @Override
    public XMLFilter newXMLFilter(Source src) throws TransformerConfigurationException {
        return get().newXMLFilter(src);
    }

    @Override
    public XMLFilter newXMLFilter(Templates templates) throws TransformerConfigurationException {
        return get().newXMLFilter(templates);
    }
}
