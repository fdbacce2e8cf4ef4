package at.solmelin.mft.libmft;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Helper class for parsing data from xml strings
 */
public class XMLSettings {
    /**
     * Tag for Android log output from this class.
     */
    private static final String TAG = "MFT.XMLSettings";

    /**
     * Shared by every instance and used for all evaluations.
     */
    private static final XPath _XPath = XPathFactory.newInstance().newXPath();

    private final Node mRoot;

    /**
     * Creates a XMLSetting instance from a xml string
     * @param xmlString xml creation string
     * @return XMLSettings instance or null, if parse error
     */

    public static XMLSettings createFromString(String xmlString) {
        // Any failure below, including a missing root, ends in the catch and makes this method
        // return null.
        Node root;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // External entity resolution is switched off where the parser supports it; otherwise
            // parsing goes on with the parser's defaults.
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException pce) {
                // parser does not support these features
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new ByteArrayInputStream(xmlString.getBytes()));
            // Takes the document's root element, skipping any comment or processing instruction
            // before it.
            root = doc.getDocumentElement();
            if (root == null || _XPath == null) {
                throw new SAXException("cannot find root tag");
            }
        } catch (Exception e) {
            Log.e(TAG, "XMLSettings.createFromString: failed to parse xmlString: " + e);
            return null;
        }
        return new XMLSettings(root);
    }

    private XMLSettings(Node root) {
        mRoot = root;
    }

    /**
     * Retrieves a sub-settings object from a given xpath
     * @param xPath xpath expression
     * @return new XMLSettings object or null if xpath does not exist
     */

    public XMLSettings getSettings(String xPath) {
        Node node = mRoot;
        try {
            // A null, empty or "/" path wraps the same root node again instead of evaluating.
            if (xPath != null && !xPath.isEmpty() && !xPath.equals("/")) {
                node = (Node) _XPath.evaluate(xPath, mRoot, XPathConstants.NODE);
            }
            if (node == null)
                return null;
        } catch (XPathExpressionException xe) {
            // An invalid expression is treated like a path that matches nothing.
            return null;
        }
        return new XMLSettings(node);
    }

    /**
     * Retrieves a next xml sibling with a given name
     * @param nameFilter xml node name for filter, null does not set any filter
     * @return XMLSettings object or null, if node was not found
     */

    public XMLSettings getNextSibling(String nameFilter) {
        if (mRoot == null) {
            return null;
        }
        // Siblings include text nodes, so without a filter the result may be the whitespace
        // between elements.
        Node node = mRoot.getNextSibling();
        if (nameFilter != null) {
            while (node != null && !nameFilter.equals(node.getNodeName())) {
                node = node.getNextSibling();
            }
        }
        if (node == null) {
            return null;
        }
        return new XMLSettings(node);
    }

    /**
     * Retrieves a bool value from a given xpath
     * @param xPath xpath expression
     * @return boolean value or false
     */

    public boolean getBool(String xPath) {
        return getBool(xPath, false);
    }

    /**
     * Retrieves a bool value from a given xpath
     * attribute values match a sequence of "1", "y", "Y", "true", "t", "yes",
     * every other string matches "false/no"
     * @param xPath xpath expression
     * @param def default value
     * @return boolean value
     */

    public boolean getBool(String xPath, boolean def) {
        // A null root or path gives the default, but a missing element or an invalid expression
        // below gives false.
        if (mRoot == null || xPath == null) {
            return def;
        }
        boolean res = false;

        try {
            Node node = (Node) _XPath.evaluate(xPath, mRoot, XPathConstants.NODE);
            if (node != null && node.getNodeType() == Node.ATTRIBUTE_NODE) {
                // Lower-casing with Locale.US keeps the comparison independent of the device
                // locale, so "TRUE" and "Yes" count as true.
                String value = node.getNodeValue().toLowerCase(Locale.US);
                res = value.equals("1") || value.equals("y") || value.equals("t") ||
                        value.equals("yes") || value.equals("true");
            } else {
                // A missing attribute gives the default; for element paths the result is whether a
                // node was found.
                if (xPath.contains("@")) {
                    return def;
                }
                res = node != null;
            }
        } catch (XPathExpressionException e) {
            // invalid xpath yields false
        }
        return res;
    }

    /**
     * Retrieves a String from a given xpath
     * @param xPath xpath expression
     * @return string or empty string
     */

    public String getString(String xPath) {
        return getString(xPath, "");
    }

    /**
     * Retrieves a String from a given xpath
     * @param xPath xpath expression
     * @param def default value
     * @return string or default
     */

    public String getString(String xPath, String def) {
        String res = def;
        if (mRoot != null && xPath != null) {
            try {
                // The XPath string value of an empty match is "", so a missing node returns ""
                // rather than def.
                res = _XPath.evaluate(xPath, mRoot);
            } catch (XPathExpressionException e) {
                // keep default
            }
        }
        return res;
    }

    /**
     * Retrieves a decimal value from a given xpath
     * @param xPath xpath expression
     * @return int or 0
     */

    public int getInt(String xPath) {
        return getInt(xPath, 0);
    }

    /**
     * Retrieves a decimal value from a given xpath
     * @param xPath xpath expression
     * @param def default value
     * @return int or default
     */

    public int getInt(String xPath, int def) {
        if (mRoot == null || xPath == null) {
            return def;
        }
        int res = def;
        try {
            // A missing node or invalid path reaches parseInt as "" and falls back to def.
            // Surrounding whitespace, a sign-less hex form or a value outside the int range does
            // too.
            res = Integer.parseInt(getString(xPath), 10);
        } catch (NumberFormatException nfe) {
            // keep default
        }
        return res;
    }

    /**
     * Retrieves a float value from a given xpath
     * @param xPath xpath expression
     * @return double or 0.0
     */

    public double getDouble(String xPath) {
        return getDouble(xPath, 0.0);
    }

    /**
     * Retrieves a float value from a given xpath
     * @param xPath xpath expression
     * @param def default value
     * @return double or default
     */

    public double getDouble(String xPath, double def) {
        if (mRoot == null || xPath == null) {
            return def;
        }
        double res = def;
        try {
            // Unlike parseInt, parseDouble trims whitespace and accepts forms like "1e3" or "NaN";
            // "" still falls back to def.
            res = Double.parseDouble(getString(xPath));
        } catch (NumberFormatException nfe) {
            // keep default
        }
        return res;
    }

    /**
     * Outputs xml tags as string
     * @return string from xml nodes
     */
    @Override
    public String toString() {
        if (mRoot == null) {
            return "";
        }
        String res = "";
        try {
            // Serializes this node and its subtree without an XML declaration; any failure yields
            // "".
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(mRoot), new StreamResult(writer));
            res = writer.toString();
        } catch (Exception e) {
            // ignore
        }
        return res;
    }
}
