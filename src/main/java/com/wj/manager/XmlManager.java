/*
 * Turns XML text into lists of string maps with a SAX handler. resolution stamps or falls back to
 * cached text in preferences, then parses with a per-thread parser into the static instance.
 * Elements named in the parent-node array open a new list; other elements become keys in the
 * current map, holding their text. A stack of list indexes restores the enclosing list when a
 * nested container closes. All parse state sits in instance fields reset by setContentNodes, so
 * two parses must not overlap on the shared instance.
 */
package com.wj.manager;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlManager extends DefaultHandler {
    private StringBuffer currStr;
    private Stack<Integer> stack;
    private Map<String, Object> map;
    private List<Map<String, Object>> list;
    private List<List<Map<String, Object>>> lists;
    private String[] _parentNodes;
    private static XmlManager xmlManager;
    /**
     * Each thread gets its own parser. It is namespace-aware so localName is filled in, and
     * external entities are turned off. If creation fails, null is returned.
     */
    private static ThreadLocal<SAXParser> parser = new ThreadLocal<SAXParser>() {  
        @Override  
        protected SAXParser initialValue() {  
            SAXParser parser = null;  
            SAXParserFactory factory = SAXParserFactory.newInstance();  
            factory.setNamespaceAware(true);
            // Do not resolve external entities; unsupported features are ignored
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }
            try {  
                parser = factory.newSAXParser();  
            } catch (ParserConfigurationException e) {  
                e.printStackTrace();  
            } catch (SAXException e) {  
                e.printStackTrace();
            }
            return parser;  
        }  
    };
    
    public static XmlManager getInstance(){
        if (xmlManager == null) {
            xmlManager = new XmlManager();
        }
        return xmlManager;
    }
    
    /**
     * Fresh text records its time under conditionCode + "-refresh". Empty text falls back to the
     * PREFERENCES_HTTP entry for conditionCode. Any text that gets parsed is first saved under
     * "-temp". Parse errors are only printed, so whatever lists were built before the error are
     * returned.
     */
    public List<List<Map<String, Object>>> resolution(String conditionCode, String result, String[] nodeName){
        setContentNodes(nodeName);
        if (CommonManager.isNotEmpty(result)) {
            CommonManager.setPreferences(CommonManager.PREFERENCES_TEMP, conditionCode + "-refresh", System.currentTimeMillis() + "");
        } else {
            result = CommonManager.getPreferences(CommonManager.PREFERENCES_HTTP, conditionCode, "");
        }
        if(CommonManager.isNotEmpty(result)){
            CommonManager.setPreferences(CommonManager.PREFERENCES_TEMP, conditionCode + "-temp", result);
            try {
                parser.get().parse(new InputSource(new StringReader(result)), xmlManager);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }
        }
        return xmlManager.getContentsList();
    }
    
    /**
     * Must run before each parse, since the handler's fields carry over from the previous
     * document.
     */
    public void setContentNodes(String[] parentNodes) {
        _parentNodes = parentNodes;
        stack = new Stack<Integer>();
        currStr = new StringBuffer();
        lists = new ArrayList<List<Map<String, Object>>>();
        list = null;
        map = null;
    }

    public List<List<Map<String, Object>>> getContentsList() {
        return lists;
    }
    
    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Clears the buffer so an element only collects its own text, not text left over from its
        // parent.
        currStr.setLength(0);
        // Example with container "rows": <rows><id>1</id><name>a</name><id>2</id></rows> yields
        // [{id:1, name:a}, {id:2}]. The repeated "id" finds a value already in the map and starts
        // a new one.
        if(CommonManager.isNotEmpty(_parentNodes)){
            boolean flag = true;
            for (int i = 0; i < _parentNodes.length; i++) {
                if (CommonManager.compare(_parentNodes[i], localName)) {
                    flag = false;
                    break;
                }
            }
            if (flag) {
                if (map != null && CommonManager.isNotEmpty(list)) {
                    if (CommonManager.isNotEmpty((String)map.get(localName))) {
                        map = new HashMap<String, Object>();
                        list.add(map);
                    }
                }
            } else {
                // A container opens a new list in lists, pushes its index and starts its first
                // map.
                list = new ArrayList<Map<String, Object>>();
                lists.add(list);
                stack.push(lists.size() - 1);
                map = new HashMap<String, Object>();
                list.add(map);
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may deliver an element's text in several chunks, so they are appended.
        currStr.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if(CommonManager.isNotEmpty(_parentNodes)){
            boolean flag = true;
            for (int i = 0; i < _parentNodes.length; i++) {
                if (CommonManager.compare(_parentNodes[i], localName)) {
                    flag = false;
                    break;
                }
            }
            if (flag) {
                // Elements with empty text are not stored, so they never trigger a new map in
                // startElement.
                if (map != null && CommonManager.isNotEmpty(currStr.toString())) {
                    map.put(localName, currStr.toString());
                }
            } else {
                int index = -1;
                // After the pop, list and map move to the enclosing container's last map. When the
                // outermost container closes, they keep pointing at the closed one.
                stack.pop();
                if (!stack.empty()) {
                    index = stack.peek();
                }
                if (index >= 0 && index < lists.size()) {
                    list = lists.get(index);
                    if (list.size() > 0) {
                        map = list.get(list.size() - 1);
                    }
                }
            }
        }
        // Clears the buffer so text after this element is not added to the next value.
        currStr.setLength(0);
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }
}
