/*
 * Holds shared helpers for both macros: reading parameters with defaults, optionally wrapping
 * markup in a background-coloured div, and rewriting text-only elements. In that rewrite, numeric
 * words become US currency and MM/dd/yyyy words become dates in a caller-given pattern.
 * formatTable and formatCell follow the same path: build the markup, parse it with Jsoup, rewrite
 * qualifying elements in place, then serialise only part of the parsed document. The word
 * converters keep any word they cannot convert and rejoin words with single spaces.
 */
package com.zennevex.plugins.confluence.macros.impl;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AdvancedTableFormatMacroUtilities
{
	/**
	 * Entity-encodes the colour so a quote or angle bracket in it cannot end the style attribute
	 * early.
	 */
	private String escapeHtml(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	/**
	 * Returns the default when the key is absent, null or only whitespace; otherwise it returns
	 * the raw value untrimmed, so " red " keeps its spaces.
	 */
	public String getMapValue(String key, String defaultValue, Map<String, String> map) {
	    String value = defaultValue;
	    if(map.get(key) != null && !map.get(key).trim().equals("")) {
	    	value = map.get(key);
	    }
		return value;
	}
	
	public String formatTable(String body, String backgroundColor, String formatAsCurrency, String dateFormatStr) {
		String result = "";
		boolean startsWithParagraph = body.startsWith("<p") || body.startsWith("<P");
		boolean styleIt = backgroundColor != null && (!"".equals(backgroundColor.trim()));
		if(styleIt) {
			if(startsWithParagraph) {
				result += "<div";
				String backgroundColorStyle = "";
				if(backgroundColor != null && !"".equals(backgroundColor)) {
					backgroundColorStyle = " background: "+escapeHtml(backgroundColor)+"; ";
					result += " style=\"" +backgroundColorStyle+"\" ";
				}
				result += ">" +body + "</div>";
			}
			else {
				result += "<div style=\"";
				if(backgroundColor != null && !"".equals(backgroundColor)) {
					result += " background: "+escapeHtml(backgroundColor)+"; ";
				}
				result += "\"";
				result += ">" +body + "</div>";
			}
		}
		else {
			result = body;
		}

		String html = result;
		// Jsoup puts a leading style element into the head and the rest into the body; the two
		// loops below pick each back out.
		Document doc = Jsoup.parse(html);
		Elements elems = doc.getAllElements();
		for(Element elem : elems) {
			String tagName = elem.tagName();
			// Unlike formatCell, body and div elements are not rewritten here and "none" is not
			// screened. With "none", the invalid pattern throws inside the try of
			// getFormattedAsDate, so each word is kept.
			if(("p".equalsIgnoreCase(tagName) || "td".equalsIgnoreCase(tagName))) {
				// Only an element that holds text alone, so that no markup is replaced
				if(elem.hasText() && elem.children().isEmpty()) {
					// Currency runs before dates, and the two passes do not interfere: an amount
					// such as "$12.00" no longer parses as a date, and a date word never parses as
					// a double.
					if("true".equalsIgnoreCase(formatAsCurrency)) {
						String elemText = elem.text();
						String formattedText = getFormattedAsCurrency(elemText);
						elem.text(formattedText);
					}
					
					if(!"".equalsIgnoreCase(dateFormatStr.trim())) {
						String elemText = elem.text();
						String formattedText = getFormattedAsDate(elemText, dateFormatStr);
						elem.text(formattedText);
					}
				}
			}
		}
		elems = doc.getAllElements();
        Element styleElement = null;

		// When there are several style elements, the last one in document order is kept.
		for(Element elem : elems) {
			String tagName = elem.tagName();
			if("style".equalsIgnoreCase(tagName)) {
				styleElement = elem;
			}
		}
		elems = doc.getAllElements();
        boolean foundBody = false;
        Element theNewElement = null;

		// The element right after <body> is the generated content
		for(Element elem : elems) {
			// getAllElements lists elements in document order, so this is body's first child, and
			// its later siblings are dropped. All of the table macro's content survives because it
			// sits inside one wrapping div.
			if(foundBody) {
				theNewElement = elem;
				break;
			}
			
			String tagName = elem.tagName();
			if("body".equalsIgnoreCase(tagName)) {
				foundBody = true;
			}
		}
		
		String styleGeneratedHtml = styleElement != null ? styleElement.toString() : "";
		// When body holds no element, as with text-only input, the markup from before parsing is
		// returned.
		String theNewElementGeneratedHtml = theNewElement != null ? theNewElement.toString() : html;
		result = styleGeneratedHtml + theNewElementGeneratedHtml;
		
		return result;
	}

	public String formatCell(String body, String backgroundColor, String formatAsCurrency, String dateFormatStr) {
		String result = "";
		boolean startsWithParagraph = body.startsWith("<p") || body.startsWith("<P");
		boolean styleIt = backgroundColor != null && (!"".equals(backgroundColor.trim()));
		if(styleIt) {
			if(startsWithParagraph) {
				result += "<div";
				String backgroundColorStyle = "";
				if(backgroundColor != null && !"".equals(backgroundColor)) {
					backgroundColorStyle = " background: "+escapeHtml(backgroundColor)+"; ";
					result += " style=\"" +backgroundColorStyle+"\" ";
				}
				result += ">" +body + "</div>";
			}
			else {
				result += "<div style=\"";
				if(backgroundColor != null && !"".equals(backgroundColor)) {
					result += " background: "+escapeHtml(backgroundColor)+"; ";
				}
				result += "\"";
				result += ">" +body + "</div>";
			}
		}
		else {
			result = body;
		}
		Document doc = Jsoup.parse(result);
		Elements elems = doc.getAllElements();
		for(Element elem : elems) {
			String tagName = elem.tagName();
			// The body element is included so that plain text with no wrapper, which Jsoup places
			// directly in body, is rewritten too.
			if(("body".equalsIgnoreCase(tagName) || "div".equalsIgnoreCase(tagName) || "p".equalsIgnoreCase(tagName) || "td".equalsIgnoreCase(tagName))) {
				// Only an element that holds text alone, so that no markup is replaced
				if(elem.hasText() && elem.children().isEmpty()) {
					if("true".equalsIgnoreCase(formatAsCurrency)) {
						String elemText = elem.text();
						String formattedText = getFormattedAsCurrency(elemText);
						elem.text(formattedText);
					}
					
					if(!"".equalsIgnoreCase(dateFormatStr.trim()) && !"none".equalsIgnoreCase(dateFormatStr.trim())) {
						String elemText = elem.text();
						String formattedText = getFormattedAsDate(elemText, dateFormatStr);
						elem.text(formattedText);
					}
				}
			}
		}
		elems = doc.getAllElements();
        boolean foundBody = false;
        String bodyHtml = null;

		// All of the body's markup, escaped, so that no paragraph or text beside a tag is dropped
		for(Element elem : elems) {
			// Stops on the element after body, by which point bodyHtml holds body's inner markup
			// with any wrapper div and rewritten text.
			if(foundBody) {
				break;
			}
			
			String tagName = elem.tagName();
			if("body".equalsIgnoreCase(tagName)) {
				foundBody = true;
				bodyHtml = elem.html();
			}
		}
		result = bodyHtml;
		if(result == null) {
			result = body;
		}

		return result;
	}

	/**
	 * For example, "Total 1234.5" gives "Total $1,234.50", and "1e3", which Double.parseDouble
	 * accepts, becomes "$1,000.00". Null or blank text gives "".
	 */
	public String getFormattedAsCurrency(String text) {
		String result = "";
		
		if(text != null && !"".equals(text.trim())) {
			String[] arr = text.split(" ");
			if(arr!=null && arr.length > 0) {
				for(int i=0; i<arr.length; i++) {
					try {
						double number = Double.parseDouble(arr[i]);
						NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US);
						
						String moneyString = formatter.format(number);
						
						// Any "USD " in the formatted string is turned into "$".
						moneyString = moneyString.replace("USD ","$");
						
						if(result.length()>0) result += " ";
						
						result += moneyString;
					}
					catch(Throwable t) {
						if(result.length()>0) result += " ";
						result += arr[i];
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * With the pattern "dd-MM-yyyy", "Due 01/02/2020" gives "Due 02-01-2020", read as month 01 and
	 * day 02.
	 */
	public String getFormattedAsDate(String text, String outgoingDateFormatStr) {
		String result = "";
		if(text != null && !"".equals(text.trim())) {
			String[] arr = text.split(" ");
			if(arr!=null && arr.length > 0) {
				for(int i=0; i<arr.length; i++) {
					try {
						String incomingDateStr = arr[i];
						String incomingDateFormatStr = "MM/dd/yyyy";
					    SimpleDateFormat incomingDateFormat = new SimpleDateFormat(incomingDateFormatStr);
					    // Non-lenient parsing rejects out-of-range fields, so "13/01/2020" is kept
					    // as written instead of rolling into the next year.
					    incomingDateFormat.setLenient(false);
					    ParsePosition position = new ParsePosition(0);
					    Date date = incomingDateFormat.parse(incomingDateStr, position);
					    // The parse must consume the whole word, so "01/02/2020x" stops before the
					    // x and is kept. An empty word passes this check with a null date, and the
					    // format call then fails into the same catch.
					    if(position.getIndex() != incomingDateStr.length()) throw new ParseException(incomingDateStr, position.getIndex());

					    SimpleDateFormat outgoingDateFormat = new SimpleDateFormat(outgoingDateFormatStr);
					    String outgoingDateStr = outgoingDateFormat.format(date);
						
						if(result.length()>0) result += " ";
						
						result += outgoingDateStr;
					}
					catch(Throwable t) {
						if(result.length()>0) result += " ";
						result += arr[i];
					}
				}
			}
		}
		
		return result;
	}
	
}
