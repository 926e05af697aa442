/*
 * Shared helpers for the two table macros: parameter lookup with defaults, and HTML
 * post-processing. The post-processing optionally wraps content in a background-coloured div,
 * parses it with jsoup, and rewrites text nodes so plain numbers become US-dollar amounts and
 * MM/dd/yyyy dates take a chosen pattern. formatTable and formatCell each build the wrapped HTML,
 * call formatElementText on every element with their own allowed tag names, and then pick their
 * output out of the parsed document. Text is split on single spaces, and each token is converted
 * on its own; tokens that cannot be converted are kept as written.
 */
package com.zennevex.plugins.confluence.macros.impl;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public class AdvancedTableFormatMacroUtilities {
    
    /**
     * A missing key, or a value that is empty or only whitespace, yields the default. Otherwise
     * the value is returned untrimmed, so " 5px" stays " 5px".
     */
    public String getMapValue(String key, String defaultValue, Map<String, String> map) {
        String value = defaultValue;
        if ( map.get(key) != null && !map.get(key).trim().equals("") ) {
            value = map.get(key);
        }
        return value;
    }
    
    /**
     * Returns the last style element's HTML followed by the first element after body in the parsed
     * document, once text inside top-level td and p elements has been formatted.
     */
    public String formatTable(final String body, String backgroundColor, String formatAsCurrency, String dateFormatStr) {

        String result = "";
        
        boolean startsWithParagraph = body.startsWith("<p") || body.startsWith("<P");
        
        // The colour is cleaned before the blank check, so a value made only of stripped
        // characters, such as ";", counts as no colour.
        backgroundColor = cssValue(backgroundColor);
        boolean styleIt = ( backgroundColor != null && !"".equals(backgroundColor.trim()) );
        if (styleIt) {

            if (startsWithParagraph ) {
                result += "<div";
                if ( !"".equals(backgroundColor) ) {
                    String backgroundColorStyle = " background: " + backgroundColor + "; "; 
                    result += " style=\"" + backgroundColorStyle + "\" ";
                }

            } else {
                result += "<div style=\"";
                if ( !"".equals(backgroundColor) ) {
                    result += " background: " + backgroundColor + "; ";
                }
                result += "\"";
            } 

                result += ">" + body + "</div>";

        } else {
            result = body;
        }

        String html = result;
        // Jsoup.parse builds a full html/head/body document around the fragment, and a leading
        // style element can end up in head. That is why the style and the content are picked out
        // separately below.
        Document doc = Jsoup.parse(html);
        Elements elems = doc.getAllElements();
        // Every element is visited, but only td and p elements with no td or p ancestor do any
        // work, so each text node is formatted at most once.
        for (Element elem : elems) {
            formatElementText(elem, formatAsCurrency, dateFormatStr, "td", "p");
        }
        
        Elements allElements = doc.getAllElements();
        boolean foundBody = false;
        
        Element styleElement = null;
        // No break here: the last style element in document order wins.
        for (Element element : allElements) {
            String tagName = element.tagName();
            if ( "style".equalsIgnoreCase(tagName) ) {
                styleElement = element;
            }
        }

        // The first element after <body> is the macro's own content
        Element theNewElement = null;
        for (Element element : allElements) {
            if ( foundBody ) {
                theNewElement = element;
                break;
            }
            String tagName = element.tagName();
            if ( "body".equalsIgnoreCase(tagName) ) {
                foundBody = true;
            }
        }

        String styleGeneratedHtml = (styleElement != null) ? styleElement.toString() : "";
        // If no element follows body, the wrapped HTML as built is returned, without the text
        // formatting.
        String theNewElementGeneratedHtml = (theNewElement != null) ? theNewElement.toString() : html;
        
        result = styleGeneratedHtml + theNewElementGeneratedHtml;
        return result;
    }
    
    /**
     * Formats every text node under the parsed body and returns the body's inner HTML. For
     * example, with currency on and no colour, "1234.5" becomes "$1,234.50".
     */
    public String formatCell(String body, String backgroundColor, String formatAsCurrency, String dateFormatStr) {

        boolean startsWithParagraph = body.startsWith("<p") || body.startsWith("<P");
 
        String result = setBackgroundCell(backgroundColor, startsWithParagraph, body);
        Document doc = Jsoup.parse(result);
        // From the body down, so that a simple string, the div around it and a paragraph are formatted, each text once
        Elements elems = doc.getAllElements();
        for (Element elem : elems) {
            formatElementText(elem, formatAsCurrency, dateFormatStr, "body");
        }
        
        Elements allElements = doc.getAllElements();
        boolean foundBody = false;
        
        String bodyHtml = null;
        for (Element element : allElements) {
            if ( foundBody ) {
                break;
            }
            String tagName = element.tagName();
            if ( "body".equalsIgnoreCase(tagName) ) {
                foundBody = true;
                bodyHtml = element.html();
            }
        }

        // All of the body's markup, escaped, so that no paragraph or text beside a tag is dropped
        result = bodyHtml;
        // Null only when no body element was found; the original, unformatted body is then
        // returned.
        if ( result == null ) {
            result = body;
        }

        result = setBackgroundCell(backgroundColor, startsWithParagraph, result);
        return result;
    }
    
    /**
     * Returns the text unchanged when the cleaned colour is null or blank. Otherwise it wraps the
     * text in a div whose style sets only the background.
     */
    private String setBackgroundCell(String backgroundColor, boolean startsWithParagraph, String text) {
        String result = "";
        
        backgroundColor = cssValue(backgroundColor);
        boolean styleIt = ( backgroundColor != null && !"".equals(backgroundColor.trim()) );
        if ( !styleIt ) {
            result = text;
            return result;
        }

        if ( startsWithParagraph ) {
            result += "<div";
            if ( !"".equals(backgroundColor) ) {
                String backgroundColorStyle = " background: " + backgroundColor + "; "; 
                result += " style=\"" + backgroundColorStyle + "\" ";
            }

        } else {
            result += "<div style=\"";
            if ( !"".equals(backgroundColor) ) {
                result += " background: " + backgroundColor + "; ";
            }
            result += "\"";
        }

        result += ">" + text + "</div>";
        return result;        
    }
    
    private String cssValue(String value) {
        return value == null ? null : value.replaceAll("[<>\"'{};]", "");
    }
    
    /**
     * Does nothing unless the element's own tag is one of allowTagNames. It walks the whole
     * subtree with an explicit stack instead of recursion; non-text nodes only contribute their
     * children.
     */
    private void formatElementText(Element elem, String formatAsCurrency, String dateFormatStr, String... allowTagNames) {        

        String tagName = elem.tagName().toLowerCase();
        List<String> allowTags = Arrays.asList(allowTagNames);
        // Text inside an allowed ancestor, such as a paragraph in a cell, is formatted with that ancestor, once
        if ( !allowTags.contains(tagName) || elem.parents().is(String.join(",", allowTagNames)) ) {
            return;
        }
        // Siblings are popped last to first, which does not matter because each text node is
        // formatted independently.
        Stack<Node> stackChildNodes = new Stack<Node>();
        stackChildNodes.addAll( elem.childNodes() );
        while ( !stackChildNodes.isEmpty() ) {
            Node node = stackChildNodes.pop();
            String nodeName = node.nodeName();
            if ( !nodeName.equals("#text") ) {
                stackChildNodes.addAll( node.childNodes() );
            } else {
                TextNode textNode = (TextNode)node;
                // Non-breaking spaces become plain spaces so the formatters' split on " "
                // separates tokens that were joined by them.
                String text = textNode.getWholeText().replace('\u00a0', ' ');
                String textFormatted = getFormattedAll(text, formatAsCurrency, dateFormatStr);
                // text() stores the string literally, so the serializer escapes it and markup-like
                // output stays text.
                textNode.text(textFormatted);
            } 
        }
    }

    private String getFormattedAll(String text, String formatAsCurrency, String dateFormatStr) {
        String textFormatted = text;
        // Also turns a literal "&nbsp;" string in the text into a space.
        textFormatted = textFormatted.replaceAll("&nbsp;", " ");

        if ( "true".equalsIgnoreCase(formatAsCurrency) ) {
            textFormatted = getFormattedAsCurrency(textFormatted);
        }
        
        // Dates run on the currency output. A "$" amount never matches MM/dd/yyyy, and a date
        // fails Double.parseDouble, so the two passes do not interfere. A blank pattern skips
        // dates.
        if ( !"".equalsIgnoreCase(dateFormatStr.trim()) ) {
            textFormatted = getFormattedAsDate(textFormatted, dateFormatStr);
        }
        
        return textFormatted;
    }
    
    /**
     * Each space-separated token that Double.parseDouble accepts becomes a US currency string with
     * two decimals. For example, "1234.5 kg" becomes "$1,234.50 kg", and "1e3" becomes
     * "$1,000.00". Blank input is returned unchanged.
     */
    public String getFormattedAsCurrency(String s) {
        if (StringUtils.isBlank(s)) {
            return s;
        }
        // Limit -1 keeps empty tokens, so runs of spaces and leading or trailing spaces survive
        // the join.
        final String[] arr = s.split(" ", -1);
        if (arr.length == 0) {
            return s;
        }

        final List<String> results = Arrays.stream(arr)
            .map(item -> {
                try {
                    // A token that fails to parse throws, and the catch keeps it as written.
                    double number = Double.parseDouble(item);
                    NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US);
                    String moneyString = formatter.format(number);
                    // If the formatter writes the code "USD " instead of the symbol, that code is
                    // turned into "$".
                    moneyString = moneyString.replace("USD ", "$");
                    return moneyString;
                } catch (Throwable t) {
                    return item;
                }
            })
            .collect(Collectors.toList());
        return String.join(" ", results);
    }
    
    /**
     * A token that fully matches MM/dd/yyyy has its fields rewritten in outgoingDateFormatStr;
     * with dd-MM-yyyy, day and month swap places and the slashes become dashes. Other tokens stay
     * as written.
     */
    public String getFormattedAsDate(String s, String outgoingDateFormatStr) {
        if (StringUtils.isBlank(s)) {
            return s;
        }
        final String[] arr = s.split(" ", -1);
        if (arr.length == 0) {
            return s;
        }
        
        final List<String> results = Arrays.stream(arr)
            .map(item -> {
                try {
                    String incomingDateFormatStr = "MM/dd/yyyy";
                    SimpleDateFormat incomingDateFormat = new SimpleDateFormat(incomingDateFormatStr);
                    // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                    // rolling them over into the next year.
                    incomingDateFormat.setLenient(false);
                    ParsePosition position = new ParsePosition(0);
                    Date date = incomingDateFormat.parse(item, position);
                    // parse stops at the first character it cannot use without throwing, so this
                    // rejects tokens with trailing text, such as a date followed by a comma. An
                    // empty token yields a null date, which format rejects, and the catch keeps
                    // the token.
                    if ( position.getIndex() != item.length() ) {
                        return item;
                    }
                    // An invalid output pattern throws IllegalArgumentException for every token,
                    // which leaves all tokens unchanged.
                    SimpleDateFormat outgoingDateFormat = new SimpleDateFormat(outgoingDateFormatStr);
                    return outgoingDateFormat.format(date);
                    
                } catch (Throwable t) {
                    return item;
                }
            })
            .collect(Collectors.toList());
        return String.join(" ", results);
    }
}
