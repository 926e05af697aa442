/*
 * Confluence macro that wraps a rich-text table body in a div with a generated style block, so the
 * table's width, heights, padding, borders and row colours come from macro parameters. Each
 * parameter is read through getMapValue with a default, and most pass through cssValue. They are
 * then substituted into $-placeholders of the template, with the body substituted last. The
 * combined HTML goes to formatTable, which reformats numbers and dates in td and p text and
 * returns the style element followed by the div.
 */
package com.zennevex.plugins.confluence.macros.impl;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.util.Map;
import java.util.regex.Matcher;

public class AdvancedTableFormatMacro implements Macro {

    private PageBuilderService pageBuilderService;    
    private AdvancedTableFormatMacroUtilities utils = new AdvancedTableFormatMacroUtilities();    
    public AdvancedTableFormatMacro(PageBuilderService pageBuilderService) {
        this.pageBuilderService = pageBuilderService;
    }

    /**
     * CSS rules scoped to the element id $id, so tables given different IDs on one page carry
     * their own styles. Every $name placeholder here is replaced in execute.
     */
    private String styleTemplate = "\n" +
"#$id table { \n" +
"  border-collapse: collapse; \n" +
"  width: $tableWidth; \n" +
"}\n" +
"\n" +
"#$id th { \n" +
"  height: $headerHeight; \n" +
"  padding: $headerPadding; \n" +
"  border: $headerBorderThickness solid $headerBorderColor;\n" +
"}\n" +
"\n" +
"#$id td { \n" +
"  height: $cellHeight; \n" +
"  padding: $cellPadding; \n" +
"  vertical-align: bottom; \n" +
"  border: $cellBorderThickness solid $cellBorderColor;\n" +
"}\n" +
"\n" +
"#$id tr:nth-child(even){background-color: $rowBackgroundColorEven;}\n" +
"#$id tr:nth-child(odd){background-color: $rowBackgroundColorOdd;}\n" +
"#$id tr:hover {background-color: $rowBackgroundColorHover;}\n" +
"#$id div {width: 100%; height: 100%;}\n" +
"\n";
    
    @Override
    public String execute(Map<String, String> map, String body, ConversionContext conversionContext) throws MacroExecutionException {
        String resourceKey = "com.zennevex.plugins.confluence.macros:macros-resources";
        pageBuilderService.assembler().resources().requireWebResource(resourceKey);
        
        // Every table left on this default id matches the selectors of every style block that also
        // uses it.
        String id = cssValue(utils.getMapValue("ID", "advTblFmtID0001", map));
        String tableWidth = cssValue(utils.getMapValue("TableWidth", "100%", map));        
        // These two are not passed through cssValue because they never enter the CSS; they only
        // steer formatTable.
        String formatAsCurrency = utils.getMapValue("FormatAsCurrency", "false", map);
        String dateFormatStr = utils.getMapValue("DateFormatStr", "dd-MM-yyyy", map);        
        String headerHeight = cssValue(utils.getMapValue("HeaderHeight", "1px", map));
        String headerPadding = cssValue(utils.getMapValue("HeaderPadding", "1px", map));
        String headerBorderThickness = cssValue(utils.getMapValue("HeaderBorderThickness", "1px", map));
        String headerBorderColor = cssValue(utils.getMapValue("HeaderBorderColor", "Black", map));
        String cellHeight = cssValue(utils.getMapValue("CellHeight", "1px", map));
        String cellPadding = cssValue(utils.getMapValue("CellPadding", "1px", map));
        String cellBorderThickness = cssValue(utils.getMapValue("CellBorderThickness", "1px", map));
        String cellBorderColor = cssValue(utils.getMapValue("CellBorderColor", "Black", map));
        String rowBackgroundColorEven = cssValue(utils.getMapValue("RowBackgroundColorEven", "Khaki", map));
        String rowBackgroundColorOdd = cssValue(utils.getMapValue("RowBackgroundColorOdd", "SkyBlue", map));
        String rowBackgroundColorHover = cssValue(utils.getMapValue("RowBackgroundColorHover", "Grey", map));

       String template =
"<style>\n" +    
 styleTemplate +    
"</style>\n" +
"\n" +
"<div id=\"$id\">\n" +
"$body\n" +
"</div>";        
        
        // None of the placeholder names is a prefix of another, so the order of these replacements
        // does not matter among the style values.
        String result = template.replaceAll("\\$id", id);
        result = result.replaceAll("\\$tableWidth", tableWidth);        
        result = result.replaceAll("\\$headerHeight", headerHeight);
        result = result.replaceAll("\\$headerPadding", headerPadding);
        result = result.replaceAll("\\$headerBorderThickness", headerBorderThickness);
        result = result.replaceAll("\\$headerBorderColor", headerBorderColor);
        result = result.replaceAll("\\$cellHeight", cellHeight);
        result = result.replaceAll("\\$cellPadding", cellPadding);
        result = result.replaceAll("\\$cellBorderThickness", cellBorderThickness);
        result = result.replaceAll("\\$cellBorderColor", cellBorderColor);
        result = result.replaceAll("\\$rowBackgroundColorEven", rowBackgroundColorEven);
        result = result.replaceAll("\\$rowBackgroundColorOdd", rowBackgroundColorOdd);
        result = result.replaceAll("\\$rowBackgroundColorHover", rowBackgroundColorHover);
        
        // Dollar signs in the body would be taken as group references by replaceAll
        body = body.replaceAll("\\$", "__DOLLARSIGN__");
        // The body is inserted only after every style placeholder is filled, so a word like
        // "$tableWidth" inside the body is never taken for a placeholder. Matcher.quoteReplacement
        // keeps backslashes literal; for example, "$5" enters as "__DOLLARSIGN__5".
        result = result.replaceAll("\\$body", Matcher.quoteReplacement(body));
        // The replacement "\\$" is an escaped dollar, so each marker turns back into a single "$".
        result = result.replaceAll("__DOLLARSIGN__", "\\$");
        // A null background colour means formatTable adds no wrapping div. Currency and date
        // formatting then apply only to text inside td and p elements.
        result = utils.formatTable(result, null, formatAsCurrency, dateFormatStr);
        return result;
    }

    /**
     * Strips the characters that would end the declaration or rule, or close the style element.
     * For example, "red;}" becomes "red", and null stays null.
     */
    private String cssValue(String value) {
        return value == null ? null : value.replaceAll("[<>\"'{};]", "");
    }

    @Override
    public Macro.BodyType getBodyType() {
        return Macro.BodyType.RICH_TEXT;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.INLINE;
    }

}
