/*
 * Wraps a table body in a div with a generated CSS block scoped to that div's ID, then sends the
 * markup to the shared utilities for currency and date rewriting of text-only cells. Each
 * parameter is read with a default and HTML-escaped where it lands in the style block. It is then
 * substituted into a $name placeholder in a template. The body goes in last, after every
 * placeholder is filled, so placeholder-like text inside it is never replaced. formatTable then
 * returns the style element followed by the wrapping div.
 */
package com.zennevex.plugins.confluence.macros.impl;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.util.Map;
import java.util.regex.Matcher;

import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class AdvancedTableFormatMacro implements Macro
{

    private PageBuilderService pageBuilderService;
    private AdvancedTableFormatMacroUtilities utils = new AdvancedTableFormatMacroUtilities();

    @Autowired
    public AdvancedTableFormatMacro(@ComponentImport PageBuilderService pageBuilderService)
    {
        this.pageBuilderService = pageBuilderService;
    }
    
    /**
     * Each $name here is filled in execute with replaceAll, and every selector starts with the
     * div's ID so the rules reach only tables inside that div.
     */
    private String styleTemplate = "\n"+
        "#$id table { \n" +
        "  border-collapse: collapse; \n" +
        "  width: $tableWidth; \n" +
        "}\n\n" +
            
        "#$id th { \n" +
      	"  height: $headerHeight; \n" +
      	"  padding: $headerPadding; \n" +
    	"  border: $headerBorderThickness solid $headerBorderColor;\n" +
        "}\n\n" +
    
        "#$id td { \n" +
      	"  height: $cellHeight; \n" +
      	"  padding: $cellPadding; \n" +
      	"  vertical-align: bottom; \n" +
    	"  border: $cellBorderThickness solid $cellBorderColor;\n" +
        "}\n\n" +
                
        "#$id tr:nth-child(even){background-color: $rowBackgroundColorEven;}\n" +
        "#$id tr:nth-child(odd){background-color: $rowBackgroundColorOdd;}\n" +
        "#$id tr:hover {background-color: $rowBackgroundColorHover;}\n" +
        "#$id div {width: 100%; height: 100%;}\n" +
        "\n";

    public String execute(Map<String, String> map, String body, ConversionContext conversionContext) throws MacroExecutionException
    {
        String resourceKey = "com.zennevex.plugins.confluence.macros:macros-resources";

        // Include the plugin's javascript and css only when this macro is rendered
        pageBuilderService.assembler().resources().requireWebResource(resourceKey);

        // The ID is both the div's id attribute and the prefix of every selector, so two tables on
        // one page left at this default share the same rules.
        String id = escapeHtml(utils.getMapValue("ID", "advTblFmtID0001", map));
        String tableWidth = escapeHtml(utils.getMapValue("TableWidth", "100%", map)); 
        	
        // These two are not escaped because they never reach the markup: one is compared with
        // "true" and the other is used as a date pattern.
        String formatAsCurrency = utils.getMapValue("FormatAsCurrency", "false", map);
        String dateFormatStr = utils.getMapValue("DateFormatStr", "dd-MM-yyyy", map);
        
        // Header Style Attributes
        String headerHeight = escapeHtml(utils.getMapValue("HeaderHeight", "1px", map));
        String headerPadding = escapeHtml(utils.getMapValue("HeaderPadding", "1px", map));
        String headerBorderThickness = escapeHtml(utils.getMapValue("HeaderBorderThickness", "1px", map));
        String headerBorderColor = escapeHtml(utils.getMapValue("HeaderBorderColor", "Black", map));

        // Cell Style Attributes
        String cellHeight = escapeHtml(utils.getMapValue("CellHeight", "1px", map));
        String cellPadding = escapeHtml(utils.getMapValue("CellPadding", "1px", map));
        String cellBorderThickness = escapeHtml(utils.getMapValue("CellBorderThickness", "1px", map));
        String cellBorderColor = escapeHtml(utils.getMapValue("CellBorderColor", "Black", map));
        
        // Row Color Attributes
        String rowBackgroundColorEven = escapeHtml(utils.getMapValue("RowBackgroundColorEven", "Khaki", map));
        String rowBackgroundColorOdd = escapeHtml(utils.getMapValue("RowBackgroundColorOdd", "SkyBlue", map));
        String rowBackgroundColorHover = escapeHtml(utils.getMapValue("RowBackgroundColorHover", "Grey", map));
        
        // The style block comes first, then the div holding the body; formatTable later relies on
        // that div being the first element of the parsed body.
        String template = "<style>\n"+styleTemplate+"</style>\n\n";
        template += "<div id=\"$id\">\n";
        template += "$body\n";
        template += "</div>";
        // No placeholder name is a prefix of another, so the order of these replacements does not
        // change the result.
        String result = template.replaceAll("\\$id", id);
        result = result.replaceAll("\\$tableWidth", tableWidth);
        
        // Header Style Attributes
        result = result.replaceAll("\\$headerHeight", headerHeight);
        result = result.replaceAll("\\$headerPadding", headerPadding);
        result = result.replaceAll("\\$headerBorderThickness", headerBorderThickness);
        result = result.replaceAll("\\$headerBorderColor", headerBorderColor);
        
        // Cell Style Attributes
        result = result.replaceAll("\\$cellHeight", cellHeight);
        result = result.replaceAll("\\$cellPadding", cellPadding);
        result = result.replaceAll("\\$cellBorderThickness", cellBorderThickness);
        result = result.replaceAll("\\$cellBorderColor", cellBorderColor);

        // Row Color Attributes
        result = result.replaceAll("\\$rowBackgroundColorEven", rowBackgroundColorEven);
        result = result.replaceAll("\\$rowBackgroundColorOdd", rowBackgroundColorOdd);
        result = result.replaceAll("\\$rowBackgroundColorHover", rowBackgroundColorHover);
        
        // Dollar signs in the body would be read as group references by replaceAll
        body = body.replaceAll("\\$", "__DOLLARSIGN__");
        result = result.replaceAll("\\$body", Matcher.quoteReplacement(body));
        // "\\$" is a quoted dollar in the replacement string, so every marker, including any
        // "__DOLLARSIGN__" text already in the body, comes out as a single "$".
        result = result.replaceAll("__DOLLARSIGN__", "\\$");
       
        // With a null background colour formatTable adds no wrapper of its own; it keeps the style
        // element and the first element of the parsed body, which is this div.
        result = utils.formatTable(result, null, formatAsCurrency, dateFormatStr);

        return result;
    }

    /**
     * Replaces the five characters that can end an attribute or open a tag with their entities and
     * copies every other character, "$" included. For example, Red"> becomes Red&quot;&gt;.
     */
    private String escapeHtml(String value)
    {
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

    @Override
    public BodyType getBodyType()
    {
        return BodyType.RICH_TEXT;
    }

    @Override
    public OutputType getOutputType()
    {
        return OutputType.INLINE;
    }

}
