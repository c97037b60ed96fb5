/*
 * Pairs the component resource bundle with a map of component maps, keyed by a string at the outer
 * level, exposed as public mutable fields.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.util.Map;
import java.util.ResourceBundle;

import oracle.upgrade.commons.pojos.Component;

/**
 * List of all components the different versions
 */
public class ComponentsInfo {

    public ResourceBundle m_compResourceBundle;
    public Map<String, Map<String, Component>> m_compHashMap;

    ComponentsInfo(final ResourceBundle compResourceBundle,
                            final Map<String, Map<String, Component>> compHashMap) {
        m_compResourceBundle = compResourceBundle;
        m_compHashMap = compHashMap;
    }
}
