package com.dorsalin.sb2.service.positions;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An svg document as a DOM. It is read without namespace awareness, so element names and xmlns
 * attributes are written back as they came.
 */
public class SchemaXml {

    private final Document document;

    private SchemaXml(Document document) {
        this.document = document;
    }

    /**
     * The code names the content block in the error message.
     */
    public static SchemaXml parseSvg(String code, String body) {
        try {
            return new SchemaXml(newDocumentBuilder().parse(new InputSource(new StringReader(body))));
        } catch (SAXException | IOException e) {
            throw new IllegalStateException("Cannot parse svg '" + code + "': " + e.getMessage(), e);
        }
    }

    /**
     * An empty svg root to build a schema in.
     */
    public static SchemaXml createSvg() {
        Document document = newDocumentBuilder().newDocument();
        Element svg = document.createElement("svg");
        svg.setAttribute("xmlns", "http://www.w3.org/2000/svg");
        document.appendChild(svg);
        return new SchemaXml(document);
    }

    private static DocumentBuilder newDocumentBuilder() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Svg files often name the SVG 1.1 DTD by URL; it is not needed to read them.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Element getDocumentElement() {
        return document.getDocumentElement();
    }

    /**
     * A deep copy of an element of another document, owned by this one and not yet attached.
     */
    public Element importElement(Element element) {
        return (Element) document.importNode(element, true);
    }

    public Element createElement(String name) {
        return document.createElement(name);
    }

    /**
     * The document as text, without an XML declaration, so it can be put inline into a page.
     */
    public String asString() {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(out));
            return out.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
    }
}
