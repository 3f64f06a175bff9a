/*
 * Stand-in for the host tool's API (not the host's code): the loaded project, an XML file whose
 * root element is the project and whose children with a type attribute are the module
 * configurations. See README.md for the file format.
 */
package lorlara.tresos.guidedconfig.api.context;

import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.module.ModuleDescription;
import lorlara.tresos.launcher2.api.module.ModuleVersion;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ECUConfigContext {

    private final Document document;

    public ECUConfigContext(Document document) {
        this.document = document;
    }

    public static ECUConfigContext load(InputStream in) throws Exception {
        return new ECUConfigContext(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
    }

    public DCtxt getProjectContext() {
        return new DCtxt(document.getDocumentElement());
    }

    public List<ModuleDescription> getModuleDescriptions() {
        List<ModuleDescription> ret = new ArrayList<>();
        for (Node child = document.getDocumentElement().getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && ((Element) child).hasAttribute("type")) {
                Element module = (Element) child;
                ret.add(new ModuleDescription(module.getAttribute("id"), module.getAttribute("type"),
                        new ModuleVersion(module.getAttribute("release"))));
            }
        }
        return ret;
    }

    /** Writes the project, indented anew. */
    public void write(OutputStream out) throws Exception {
        NodeList blanks = (NodeList) XPathFactory.newInstance().newXPath()
                .evaluate("//text()[normalize-space()='']", document, XPathConstants.NODESET);
        for (int i = 0; i < blanks.getLength(); i++) {
            blanks.item(i).getParentNode().removeChild(blanks.item(i));
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        transformer.transform(new DOMSource(document), new StreamResult(out));
    }
}
