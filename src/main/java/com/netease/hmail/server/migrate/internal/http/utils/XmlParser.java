/*
 * Turns XML object-notation replies into nested Java maps and lists. parseParamsXML sets up a
 * dom4j SAXReader that ignores comments, skips validation and, where the parser supports it, turns
 * off external entities and external DTD loading. It reads the string with the encoding from its
 * declaration and passes the root element to parseParamsMapXML. That method and parseParamsListXML
 * call each other: object children become Maps, array children become Lists, and string, int,
 * long, boolean and date elements become typed values. Other element names are skipped.
 */
package com.netease.hmail.server.migrate.internal.http.utils;

import com.netease.hmail.web.common.utils.DateTimeUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML解析类
 */
public class XmlParser {
    /**
     * 解析请求参数返回的XML字符串
     *
     * @param param XML字符串
     * @return Map对象
     * @throws IOException
     * @throws DocumentException
     */
    public static Map<String, Object> parseParamsXML(String param) throws IOException, DocumentException {
        // A null input gives null, not an empty map.
        if (null == param) {
            return null;
        }
        // 初始化解析器
        SAXReader reader = new SAXReader();
        // 忽略注释
        reader.setIgnoreComments(true);
        // 不验证
        reader.setValidation(false);
        // 此组设置都防止xml xxe攻击
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // 解析器不支持该特性时继续使用默认设置
        }
        // Besides the feature flags, this keeps any DTD declarations out of the built document.
        reader.setIncludeExternalDTDDeclarations(false);
        reader.setIncludeInternalDTDDeclarations(false);

        // 获取XML编码
        String encoding = getXmlEncoding(param);
        // 读入XML字符串
        InputSource source = new InputSource(new StringReader(param));
        // 编码
        source.setEncoding(encoding);
        Document result = reader.read(source);
        // The encoding from the declaration is stored only when the document did not record one
        // itself; it may still be null if the string declares none.
        if (result.getXMLEncoding() == null) {
            result.setXMLEncoding(encoding);
        }
        // 获取根节点
        Element root = result.getRootElement();
        // The root element's own name and attributes are dropped; only its children become
        // entries, so the sample in main gives {password=123456}.
        return parseParamsMapXML(root);
    }

    /**
     * 读取XML字符串中的编码
     *
     * @param xmlStr XML字符串
     * @return 声明的编码, 未声明时为null
     */
    private static String getXmlEncoding(String xmlStr) {
        String encoding = null;
        // Returns null when the trimmed string does not start with "<?xml" or when the declaration
        // has no encoding token.
        String xmlString = xmlStr.trim();
        if (xmlString.startsWith("<?xml")) {
            int end = xmlString.indexOf("?>");
            // If "?>" is absent, end is -1 and substring throws StringIndexOutOfBoundsException.
            String sub = xmlString.substring(0, end);
            // Splitting on space, '=', and both quote kinds turns <?xml version="1.0"
            // encoding="GBK"?> into "<?xml", "version", "1.0", "encoding", "GBK", so the token
            // after "encoding" is the value.
            StringTokenizer tokens = new StringTokenizer(sub, " =\"'");
            String token;
            while (tokens.hasMoreTokens()) {
                token = tokens.nextToken();
                if ("encoding".equals(token) && tokens.hasMoreTokens()) {
                    encoding = tokens.nextToken();
                    break;
                }
            }
        }
        return encoding;
    }

    /**
     * object节点数据转为Map对象
     *
     * @param dp 节点对象
     * @return Map对象
     */
    private static Map<String, Object> parseParamsMapXML(Element dp) {
        // 初始化Map对象
        Map<String, Object> map = new HashMap<>();
        // 获取子节点列表
        List<Element> elems = dp.elements();
        // These temporaries are shared across iterations and overwritten for each child.
        String elemName = null;
        String elemAttrName = null;
        String elemText = null;
        int intTemp = 0;
        long longTemp = 0;
        boolean boolTemp = false;
        Date date = null;
        if (null != elems && elems.size() > 0) {
            for (Element elem : elems) {
                // 节点名称
                elemName = elem.getName();
                // Children are keyed by their name attribute. A missing attribute gives a null
                // key, which HashMap accepts, and a later child with the same name replaces an
                // earlier one.
                elemAttrName = elem.attributeValue("name");
                if (elemName.equals("object")) {
                    // 添加子Map
                    map.put(elemAttrName, parseParamsMapXML(elem));
                } else if (elemName.equals("string")) {
                    // 添加字符串值
                    elemText = elem.getText();
                    map.put(elemAttrName, elemText);
                } else if (elemName.equals("code")) {
                    elemText = elem.getText();
                    // A code element is always stored under the fixed key "code", whatever its
                    // name attribute says.
                    map.put("code", elemText);
                } else if (elemName.equals("array")) {
                    // 添加子List值
                    map.put(elemAttrName, parseParamsListXML(elem));
                } else if (elemName.equals("int")) {
                    elemText = elem.getTextTrim();
                    // Non-numeric or out-of-range text such as "2147483648" throws
                    // NumberFormatException, which escapes parseParamsXML.
                    intTemp = Integer.parseInt(elemText);
                    map.put(elemAttrName, intTemp);
                } else if (elemName.equals("long")) {
                    elemText = elem.getTextTrim();
                    longTemp = Long.parseLong(elemText);
                    map.put(elemAttrName, longTemp);
                } else if (elemName.equals("boolean")) {
                    elemText = elem.getTextTrim();
                    // Any text other than "true", in any letter case, becomes false rather than an
                    // error.
                    boolTemp = Boolean.parseBoolean(elemText);
                    map.put(elemAttrName, boolTemp);
                } else if (elemName.equals("date")) {
                    elemText = elem.getTextTrim();
                    date = DateTimeUtils.smartParseString(elemText);
                    map.put(elemAttrName, date);
                }
            }
        }
        return map;
    }

    /**
     * array节点数据转为List数据
     *
     * @param array 节点对象
     * @return List对象
     */
    private static List parseParamsListXML(Element array) {
        // 初始化List对象
        List<Object> list = new ArrayList<>();
        // 获取子节点列表
        List<Element> elems = array.elements();
        String elemName = null;
        String elemText = null;
        int intTemp = 0;
        boolean boolTemp = false;
        long longTemp = 0;
        Date date = null;
        if (null != elems && elems.size() > 0) {
            for (Element elem : elems) {
                // 节点名称
                elemName = elem.getName();
                // Array items are stored by position, and their name attributes are ignored. There
                // is no "code" branch here, so code elements inside arrays are skipped.
                if (elemName.equals("object")) {
                    // 添加子Map
                    list.add(parseParamsMapXML(elem));
                } else if (elemName.equals("array")) {
                    // 添加子List
                    list.add(parseParamsListXML(elem));
                } else if (elemName.equals("string")) {
                    // 添加字符串值
                    elemText = elem.getText();
                    list.add(elemText);
                } else if (elemName.equals("int")) {
                    elemText = elem.getTextTrim();
                    intTemp = Integer.parseInt(elemText);
                    list.add(intTemp);
                } else if (elemName.equals("long")) {
                    elemText = elem.getTextTrim();
                    longTemp = Long.parseLong(elemText);
                    list.add(longTemp);
                } else if (elemName.equals("boolean")) {
                    elemText = elem.getTextTrim();
                    boolTemp = Boolean.parseBoolean(elemText);
                    list.add(boolTemp);
                } else if (elemName.equals("date")) {
                    elemText = elem.getTextTrim();
                    date = DateTimeUtils.smartParseString(elemText);
                    list.add(date);
                }
            }
        }
        return list;
    }

	/**
	 * Parses a one-field sample and prints the resulting map.
	 */
	public static void main(String[] args) throws IOException, DocumentException{
		Map<String,Object> map = parseParamsXML("<?xml version=\"1.0\" ?>"
			+"  <object>"
			+"    <string name=\"password\">123456</string>"
			+"  </object>");
		System.out.println(map);
	}
}
