/*
 * Exposes the switchable transformer factory, unchanged, from this package.
 */
package oracle.ide.xml;

public class SwitchableTransformerFactory extends oracle.ide.xml.switchable.SwitchableTransformerFactory {

}
