/*
 * Renders one table cell's body as inline output. An empty body passes through unchanged, and a
 * body opening with any tag other than a paragraph is rejected. The rest goes to the shared
 * utilities, which may wrap it in a coloured div and rewrite its numbers as US currency and its
 * MM/dd/yyyy dates into another pattern.
 */
package com.zennevex.plugins.confluence.macros.impl;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class AdvancedTableFormatCellMacro implements Macro
{

    private PageBuilderService pageBuilderService;
    private AdvancedTableFormatMacroUtilities utils = new AdvancedTableFormatMacroUtilities();

    @Autowired
    public AdvancedTableFormatCellMacro(@ComponentImport PageBuilderService pageBuilderService)
    {
        this.pageBuilderService = pageBuilderService;
    }

    public String execute(Map<String, String> map, String body, ConversionContext conversionContext) throws MacroExecutionException
    {
    	// A null or empty body returns before the page resources are requested, so an empty cell
    	// adds nothing to the page.
    	if(body == null || "".equals(body)) {
    		return body;
    	}
    	
    	// Plain text and anything opening with a p tag in either case passes, while a body such as
    	// "<div>x</div>" ends the render with an error.
    	if(body.startsWith("<") && (!body.startsWith("<p") && !body.startsWith("<P"))) {
    		System.err.println("Macro can only accept simple string or paragraph tag. Body: ["+body+"]");
    		throw new MacroExecutionException("Macro can only accept simple string or paragraph tag.");
    	}
    	
        String resourceKey = "com.zennevex.plugins.confluence.macros:macros-resources";

        // Include the plugin's javascript and css only when this macro is rendered
        pageBuilderService.assembler().resources().requireWebResource(resourceKey);

        String backgroundColor = utils.getMapValue("BackgroundColor", "", map);
    	String formatAsCurrency = utils.getMapValue("FormatAsCurrency", "false", map);
        // A blank DateFormatStr falls back to this default through getMapValue, so date rewriting
        // can only be switched off with "none", which formatCell skips.
        String dateFormatStr = utils.getMapValue("DateFormatStr", "dd-MM-yyyy", map);

        String result = utils.formatCell(body, backgroundColor, formatAsCurrency, dateFormatStr);

        return result;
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
