/*
 * Stand-in for the maker's application framework: a small working replacement written from this
 * project's callers.
 *
 * The bus's XML form of a DataObject, as written and read here (dom4j):
 *
 *   <?xml version="1.0" encoding="GBK"?><p> entries </p>
 *
 * with one element per entry, its single attribute naming the key (lower case, see DataObject):
 *   <s key="text"/>                 a String, number or other scalar (read back as String)
 *   <d key="yyyy-MM-dd HH:mm:ss.SSS"/>   a java.util.Date (read back as Date, to the millisecond)
 *   <n key=""/>                     a null value
 *   <ds key="ROWS"><p> entries </p>...</ds>   a DataStore, one <p> per row, ROWS = row count
 *   <o key=""> entries </o>          a nested DataObject
 * Attribute text is escaped, including line breaks and tabs (&#10; &#13; &#9;), so string values
 * that hold XML or several lines come back unchanged. On reading, every attribute of an <s>
 * element is an entry (so <s a="1" b="2"/> also reads) and unknown elements are skipped; a document
 * whose root is not <p> (e.g. a container's XHTML error page) is refused with AppException. The
 * declaration says GBK; the text itself is a Java String, encoded by whoever sends it.
 */
package com.solvovex.framework.util;

import com.solvovex.framework.exception.AppException;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class XMLUtil {
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	public static String DataObjectToXmlString(DataObject vdo) throws AppException {
		Document doc = DocumentHelper.createDocument();
		write(doc.addElement("p"), vdo);
		OutputFormat format = new OutputFormat();
		format.setEncoding("GBK");
		format.setNewLineAfterDeclaration(false);
		StringWriter out = new StringWriter();
		XMLWriter writer = new XMLWriter(out, format) {
			@Override
			protected String escapeAttributeEntities(String text) {
				return super.escapeAttributeEntities(text).replace("\r", "&#13;").replace("\n", "&#10;")
						.replace("\t", "&#9;");
			}
		};
		try {
			writer.write(doc);
			writer.close();
		} catch (IOException e) {
			throw new AppException("生成XML出错：" + e.getMessage(), e);
		}
		String xml = out.toString();
		// an empty root keeps its open and close tags, the form ServiceHttpServlet recognises
		return xml.endsWith("<p/>") ? xml.substring(0, xml.length() - 4) + "<p></p>" : xml;
	}

	@SuppressWarnings("unchecked")
	private static void write(Element parent, Map<String, Object> vdo) {
		for (Map.Entry<String, Object> e : vdo.entrySet()) {
			Object v = e.getValue();
			if (v == null) {
				parent.addElement("n").addAttribute(e.getKey(), "");
			} else if (v instanceof Date) {
				parent.addElement("d").addAttribute(e.getKey(), new SimpleDateFormat(DATE_FORMAT).format((Date) v));
			} else if (v instanceof DataStore) {
				DataStore ds = (DataStore) v;
				Element el = parent.addElement("ds").addAttribute(e.getKey(), String.valueOf(ds.size()));
				for (DataObject row : ds) {
					write(el.addElement("p"), row);
				}
			} else if (v instanceof Map) {
				write(parent.addElement("o").addAttribute(e.getKey(), ""), (Map<String, Object>) v);
			} else {
				parent.addElement("s").addAttribute(e.getKey(), DataObject.asString(v));
			}
		}
	}

	public static DataObject xmlStringToDataObject(String xml) throws AppException {
		if (xml == null || xml.trim().isEmpty()) {
			throw new AppException("解析XML出错：XML为空");
		}
		try {
			Element root = DocumentHelper.parseText(xml.trim()).getRootElement();
			if (!"p".equals(root.getName()))
				throw new AppException("解析XML出错：根元素不是<p>，XML为：" + xml);
			return read(root);
		} catch (DocumentException e) {
			throw new AppException("解析XML出错：" + e.getMessage() + "，XML为：" + xml, e);
		}
	}

	private static DataObject read(Element parent) throws AppException {
		DataObject vdo = new DataObject();
		for (Iterator<?> it = parent.elementIterator(); it.hasNext();) {
			Element el = (Element) it.next();
			String type = el.getName();
			if ("s".equals(type)) {
				for (Iterator<?> at = el.attributeIterator(); at.hasNext();) {
					Attribute a = (Attribute) at.next();
					vdo.put(a.getName(), a.getValue());
				}
				continue;
			}
			if (el.attributeCount() == 0) {
				continue;
			}
			Attribute a = el.attribute(0);
			if ("n".equals(type)) {
				vdo.put(a.getName(), null);
			} else if ("d".equals(type)) {
				try {
					vdo.put(a.getName(), new SimpleDateFormat(DATE_FORMAT).parse(a.getValue()));
				} catch (java.text.ParseException e) {
					throw new AppException("解析XML出错：[" + a.getName() + "]的日期[" + a.getValue() + "]格式不是" + DATE_FORMAT, e);
				}
			} else if ("ds".equals(type)) {
				DataStore ds = new DataStore();
				for (Iterator<?> rows = el.elementIterator("p"); rows.hasNext();) {
					ds.addRow(read((Element) rows.next()));
				}
				vdo.put(a.getName(), ds);
			} else if ("o".equals(type)) {
				vdo.put(a.getName(), read(el));
			}
		}
		return vdo;
	}
}
