/*
 * Converts a ServiceWSDL to and from a small XML document: a wsdl root with url, ns and protocal
 * child elements. Parsing goes through a dom4j SAXReader whose entity resolver returns empty
 * input, then walks the root's direct children and copies recognised ones into a new ServiceWSDL.
 * Writing builds the same three elements in a fixed order, passing each value through
 * stripNonValidXMLCharacters, which drops code points not allowed in XML and escapes markup
 * characters.
 */
package com.solvovex.lesb;

import java.io.StringReader;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * ☆.......☆.......☆.......☆.......☆.......☆.......☆.......☆.......☆.......☆.......☆
 * 【程序功能】：服务WSDL的门面类，负责ServiceWSDL与XML文本之间的转换。
 * ☆.......☆.......☆.......☆.......☆.......☆.......☆.......☆.......☆.......☆.......☆
 **/
public class ServiceWSDLHandler {

	/**
	 * Returns null for null input or a parse error (after printing the trace). The root element's
	 * name is not checked, and unknown children are skipped.
	 */
	public static ServiceWSDL deSerialization(String wsdlStr) {
		if (wsdlStr == null) {
			return null;
		}

		Document doc = null;
		try {
			SAXReader reader = new SAXReader();
			// 不加载外部实体和外部DTD
			reader.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			doc = reader.read(new StringReader(wsdlStr));
		} catch (DocumentException e) {
			e.printStackTrace();
			return null;
		}

		ServiceWSDL serviceWSDL = new ServiceWSDL();
		Element root = doc.getRootElement();
		for (Iterator<?> it = root.elementIterator(); it.hasNext();) {
			Element element = (Element) it.next();
			String itemName = element.getQName().getName();
			String itemValue = element.getText();
			// Only "url" is matched ignoring case; "ns" and "protocal" must match exactly,
			// otherwise they are ignored.
			if ("url".equalsIgnoreCase(itemName)) {
				serviceWSDL.setUrl(itemValue);
			} else if ("ns".equals(itemName)) {
				serviceWSDL.setNameSpace(itemValue);
			} else if ("protocal".equals(itemName)) {
				serviceWSDL.setProtocal(itemValue);
			}
		}

		return serviceWSDL;
	}
	
	/**
	 * A null field comes back from stripNonValidXMLCharacters as "", giving an empty element,
	 * which parses back as "" rather than null.
	 */
	public static String doSerialization(ServiceWSDL wsdl) {
		if (wsdl == null) {
			return null;
		}
		
		StringBuffer msgBuffer = new StringBuffer();
		msgBuffer.append("<?xml version=\"1.0\" encoding=\"GBK\"?>");
		msgBuffer.append("<wsdl>");
		addAttribute(msgBuffer,"url",wsdl.getUrl());
		addAttribute(msgBuffer,"ns",wsdl.getNameSpace());
		addAttribute(msgBuffer,"protocal",wsdl.getProtocal());
		msgBuffer.append("</wsdl>");
		
		return msgBuffer.toString();
	}
	
	
	/**
	 * Escapes XML markup characters and tab, LF and CR as character references, so the text parses
	 * back unchanged. For example, a&b becomes a&amp;b.
	 */
	private static String filterSpecialChars(int in){
	    switch (in){
	    case 0x9:
	        return "&#x9;";
	    case 0xA:
	        return "&#xA;";
	    case 0xD:
	        return "&#xD;";
	    case 0x22:
	        return "&quot;";
	    case 0x26:
	        return "&amp;";
	    case 0x27:
	        return "&apos;";
	    case 0x3C:
	        return "&lt;";
	    case 0x3E:
	        return "&gt;";
	        default:
	            return new String(Character.toChars(in));
	    }
	}
	public static String stripNonValidXMLCharacters(String in) {
		StringBuffer out = new StringBuffer(); // Used to hold the output.
		if (in == null || ("".equals(in))) return ""; // vacancy test.
		for (int i = 0, current; i < in.length(); i += Character.charCount(current)) {
			current = in.codePointAt(i); // NOTE: No IndexOutOfBoundsException caught here; it should not happen.
			if ((current == 0x9) ||
	                (current == 0xA) ||
	                (current == 0xD) ||
	                ((current >= 0x20) && (current <= 0xD7FF)) ||
	                ((current >= 0xE000) && (current <= 0xFFFD)) ||
	                ((current >= 0x10000) && (current <= 0x10FFFF)))
	            out.append(filterSpecialChars(current));
	    }
		return out.toString();
	}
	public static void addAttribute(StringBuffer msgBuffer,String attr,String value){
		msgBuffer.append("<").append(attr).append(">").append(stripNonValidXMLCharacters(value)).append("</").append(attr).append(">");
	}
}
