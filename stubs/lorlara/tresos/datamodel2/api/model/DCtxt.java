/*
 * Stand-in for the host tool's API (not the host's code): one node of the ECU configuration,
 * backed by an element of the project's XML file, or a node that does not exist (kept by the
 * node it was asked from and the relative path). See README.md for the file format.
 */
package lorlara.tresos.datamodel2.api.model;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class DCtxt {

    private static final XPathFactory XPATH_FACTORY = XPathFactory.newInstance();

    /** Namespace of the asc: XPath functions, which the project file declares. */
    private static final String ASC_NAMESPACE = "urn:asc";

    private static final NamespaceContext ASC_CONTEXT = new NamespaceContext() {
        public String getNamespaceURI(String prefix) {
            return "asc".equals(prefix) ? ASC_NAMESPACE : XMLConstants.NULL_NS_URI;
        }
        public String getPrefix(String namespaceURI) {
            return null;
        }
        public Iterator<String> getPrefixes(String namespaceURI) {
            return null;
        }
    };

    /** The backing element; null while the node does not exist. */
    private Element element;
    private final DCtxt base;
    private final String rel;

    public final XPathAccess xpath = new XPathAccess();
    public final Var var = new Var();
    public final Ref ref = new Ref();
    public final Ctr ctr = new Ctr();
    public final Opt opt = new Opt();

    public DCtxt(Element element) {
        this(element, null, null);
    }

    private DCtxt(Element element, DCtxt base, String rel) {
        this.element = element;
        this.base = base;
        this.rel = rel;
    }

    public String getName() {
        return element != null ? element.getTagName() : rel.substring(rel.lastIndexOf('/') + 1);
    }

    /** "/" and the names from the module configuration down; the project itself is "". */
    public String getPath() {
        if (element == null) {
            return base.getPath() + "/" + rel;
        }
        DCtxt parent = getParent();
        return parent == null ? "" : parent.getPath() + "/" + getName();
    }

    public DCtxt getParent() {
        if (element == null) {
            int slash = rel.lastIndexOf('/');
            return slash < 0 ? base : base.get(rel.substring(0, slash));
        }
        Node parent = element.getParentNode();
        return parent instanceof Element ? new DCtxt((Element) parent) : null;
    }

    public List<DCtxt> getChildren() {
        return childElements(element).stream().map(DCtxt::new).collect(Collectors.toList());
    }

    /** The node at the relative XPath; a node that does not exist where nothing matches. */
    public DCtxt get(String relPath) {
        DCtxt found = xpath.get(relPath);
        return found != null ? found : new DCtxt(null, this, relPath);
    }

    /** In this stand-in a schema path is an absolute XPath. */
    public List<DCtxt> getFromSchema(String schemaPath) {
        return xpath.getAll(schemaPath);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof DCtxt)) {
            return false;
        }
        DCtxt that = (DCtxt) other;
        return element != null ? element == that.element
                : that.element == null && base.equals(that.base) && rel.equals(that.rel);
    }

    @Override
    public int hashCode() {
        return element != null ? element.hashCode() : Objects.hash(base, rel);
    }

    @Override
    public String toString() {
        return getPath();
    }

    private static List<Element> childElements(Node node) {
        List<Element> ret = new ArrayList<>();
        if (node != null) {
            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element) {
                    ret.add((Element) child);
                }
            }
        }
        return ret;
    }

    private Element projectElement() {
        return element.getOwnerDocument().getDocumentElement();
    }

    /** The text of the Function declaration with that name and those arguments, else "". */
    private String callDeclaredFunction(String name, List<?> args) {
        String joined = args.stream().map(DCtxt::argumentText).collect(Collectors.joining(","));
        for (Element function : childElements(projectElement())) {
            if ("Function".equals(function.getTagName()) && name.equals(function.getAttribute("name"))
                    && joined.equals(function.getAttribute("args"))) {
                return function.getTextContent().trim();
            }
        }
        return "";
    }

    private static String argumentText(Object arg) {
        if (arg instanceof NodeList) {
            NodeList nodes = (NodeList) arg;
            return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
        }
        if (arg instanceof Double && ((Double) arg) == Math.rint((Double) arg)) {
            return Long.toString(((Double) arg).longValue());
        }
        return String.valueOf(arg);
    }

    private Object evaluate(String expr, QName returnType) {
        XPath xp = XPATH_FACTORY.newXPath();
        xp.setNamespaceContext(ASC_CONTEXT);
        xp.setXPathFunctionResolver((name, arity) -> ASC_NAMESPACE.equals(name.getNamespaceURI())
                ? args -> callDeclaredFunction(name.getLocalPart(), args) : null);
        try {
            return xp.evaluate(expr, element, returnType);
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException("XPath " + expr + " at " + getPath(), e);
        }
    }

    public class XPathAccess {
        /** The first node that matches, or null. */
        public DCtxt get(String expr) {
            List<DCtxt> all = getAll(expr);
            return all.isEmpty() ? null : all.get(0);
        }

        public List<DCtxt> getAll(String expr) {
            List<DCtxt> ret = new ArrayList<>();
            if (element != null) {
                NodeList nodes = (NodeList) evaluate(expr, XPathConstants.NODESET);
                for (int i = 0; i < nodes.getLength(); i++) {
                    if (nodes.item(i) instanceof Element) {
                        ret.add(new DCtxt((Element) nodes.item(i)));
                    }
                }
            }
            return ret;
        }

        /** The string value, or null where it is empty. */
        public String getValue(String expr) {
            String value = element == null ? null : (String) evaluate(expr, XPathConstants.STRING);
            return value == null || value.isEmpty() ? null : value;
        }
    }

    public class Var {
        public boolean isExisting() {
            return element != null;
        }

        public boolean isEnabled() {
            return element != null && !"false".equals(element.getAttribute("enabled"));
        }

        public void setEnable(boolean enabled) {
            if (element != null) {
                if (enabled) {
                    element.removeAttribute("enabled");
                } else {
                    element.setAttribute("enabled", "false");
                }
            }
        }

        public boolean isValid() {
            String value = getString();
            return value != null && !value.isEmpty();
        }

        public boolean isInt() {
            return getInt() != null;
        }

        /** The value as an integer, or null where it is none. */
        public Long getInt() {
            try {
                return Long.valueOf(getString());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        public String getString() {
            return element == null ? null : element.getTextContent().trim();
        }

        public String getString(String relPath) {
            return DCtxt.this.get(relPath).var.getString();
        }

        public boolean getBool() {
            return "true".equals(getString());
        }

        /** Writes the value; a missing parameter is created under its existing parent. */
        public void setInt(long value) {
            if (element == null) {
                DCtxt parent = getParent();
                if (parent == null || parent.element == null) {
                    return;
                }
                element = parent.element.getOwnerDocument().createElement(getName());
                parent.element.appendChild(element);
            }
            element.setTextContent(Long.toString(value));
        }

        public void setInt(String relPath, long value) {
            DCtxt.this.get(relPath).var.setInt(value);
        }

        public DCtxt get(String relPath) {
            return DCtxt.this.get(relPath);
        }
    }

    public class Ref {
        public DCtxt get(String relPath) {
            return DCtxt.this.get(relPath);
        }

        /** The target's path, or null where the reference is missing or empty. */
        public String getValue() {
            return var.isValid() ? var.getString() : null;
        }

        public boolean isValid() {
            return isValidRef();
        }

        public boolean isValidRef() {
            return getRef() != null;
        }

        public boolean isValidRef(String relPath) {
            return DCtxt.this.get(relPath).ref.isValidRef();
        }

        /** The target, or null where the path does not resolve. */
        public DCtxt getRef() {
            String path = getValue();
            if (path == null || !path.startsWith("/")) {
                return null;
            }
            Element target = projectElement();
            for (String name : path.substring(1).split("/")) {
                target = childElements(target).stream().filter(e -> e.getTagName().equals(name))
                        .findFirst().orElse(null);
                if (target == null) {
                    return null;
                }
            }
            return new DCtxt(target);
        }

        public DCtxt getRef(String relPath) {
            return DCtxt.this.get(relPath).ref.getRef();
        }
    }

    public class Ctr {
        public boolean isEnabled() {
            return var.isEnabled();
        }

        public DCtxt get(String relPath) {
            return DCtxt.this.get(relPath);
        }

        /** The sub-container chosen at relPath (its def), else that node's name. */
        public String getName(String relPath) {
            DCtxt node = DCtxt.this.get(relPath);
            return node.element != null && node.element.hasAttribute("def")
                    ? node.element.getAttribute("def") : node.getName();
        }
    }

    public class Opt {
        /** Kept as an option only: this stand-in never hides disabled nodes. */
        private boolean existingNodesOnly = true;

        public void setExistingNodesOnly(boolean existingNodesOnly) {
            this.existingNodesOnly = existingNodesOnly;
        }
    }
}
