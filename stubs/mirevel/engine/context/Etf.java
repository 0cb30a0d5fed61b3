/*
 * 替身：交易引擎的交易上下文（Etf）。真实引擎不可得，这里把上下文存为一棵 dom4j 元素树，
 * 字段是根元素的子元素。
 */
package mirevel.engine.context;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Etf {

    private static final Element root = DocumentHelper.createElement("ROOT");

    /** 根元素下该名子元素的文本，没有则为 null */
    public static String getChildValue(String name) {
        Element child = root.element(name);
        return child == null ? null : child.getText();
    }

    /** 设置根元素下该名子元素的文本，没有则添加 */
    public static void setChildValue(String name, String value) {
        Element child = root.element(name);
        if (child == null) {
            child = root.addElement(name);
        }
        child.setText(value);
    }

    @SuppressWarnings("unchecked")
    public static List<Element> childs(String name) {
        return root.elements(name);
    }

    public static Element peek() {
        return root;
    }
}
