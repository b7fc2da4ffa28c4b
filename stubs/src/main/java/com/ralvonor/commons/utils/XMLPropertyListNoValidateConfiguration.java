package com.ralvonor.commons.utils;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.plist.XMLPropertyListConfiguration;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.SAXParserFactory;

/**
 * Stand-in for the maker's library (com.ralvonor.commons): commons-configuration's XML plist
 * configuration, read without validating against the DTD (Android's parsers can't validate) and
 * without fetching it.
 */
public class XMLPropertyListNoValidateConfiguration extends XMLPropertyListConfiguration {

    public XMLPropertyListNoValidateConfiguration() {
        setRootNode(new PListNode());
    }

    @Override
    public void load(Reader in) throws ConfigurationException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setValidating(false);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            reader.setContentHandler(new Handler(getRoot()));
            reader.parse(new InputSource(in));
        } catch (Exception e) {
            throw new ConfigurationException("Unable to parse the configuration file", e);
        }
    }

    /** Keys become child nodes of their dict; an array's dicts become configurations in a list. */
    private static class Handler extends DefaultHandler {
        private final Deque<HierarchicalConfiguration.Node> stack = new ArrayDeque<>();
        private final StringBuilder text = new StringBuilder();

        Handler(HierarchicalConfiguration.Node root) {
            stack.push(root);
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            text.setLength(0);
            HierarchicalConfiguration.Node top = stack.peek();
            if ("array".equals(qName)) {
                stack.push(new ArrayNode());
            } else if ("dict".equals(qName) && top instanceof ArrayNode) {
                XMLPropertyListNoValidateConfiguration dict = new XMLPropertyListNoValidateConfiguration();
                ((ArrayNode) top).addValue(dict);
                stack.push(dict.getRoot());
            } else if ("dict".equals(qName) && stack.size() > 1) {
                stack.push(stack.peek());
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            String value = text.toString().trim();
            text.setLength(0);
            if ("key".equals(qName)) {
                PListNode node = new PListNode();
                node.setName(value);
                stack.peek().addChild(node);
                stack.push(node);
                return;
            }
            if ("plist".equals(qName)) {
                return;
            }
            if ("dict".equals(qName) && stack.size() == 1) {
                return;
            }
            if ("dict".equals(qName)) {
                stack.pop();
                if (!(stack.peek() instanceof ArrayNode)) {
                    stack.pop();
                }
                return;
            }
            if ("array".equals(qName)) {
                ArrayNode array = (ArrayNode) stack.pop();
                addValue(array.getValue());
                return;
            }
            // Only these five value types are stored: a date or data element gives no value here,
            // whereas commons-configuration's own plist handler stores a Date or the
            // base64-decoded bytes.
            if ("string".equals(qName)) {
                addValue(value);
            } else if ("integer".equals(qName)) {
                addValue(new BigInteger(value));
            } else if ("real".equals(qName)) {
                addValue(new BigDecimal(value));
            } else if ("true".equals(qName) || "false".equals(qName)) {
                addValue(Boolean.valueOf(qName));
            }
        }

        /** A value goes into the array it stands in, or onto its key, which is then done. */
        private void addValue(Object value) {
            HierarchicalConfiguration.Node top = stack.peek();
            if (top instanceof ArrayNode) {
                ((ArrayNode) top).addValue(value);
            } else {
                top.setValue(value);
                popKey();
            }
        }

        private void popKey() {
            if (stack.size() > 1) {
                stack.pop();
            }
        }
    }
}
