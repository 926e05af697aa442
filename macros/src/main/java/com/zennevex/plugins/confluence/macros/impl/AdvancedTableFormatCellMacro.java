/*
 * Confluence macro that formats the rich-text body of a single table cell. It rejects any markup
 * that does not start as a paragraph and requires the plugin's web resource. It reads the
 * background colour, currency flag and output date format from the macro parameters, then returns
 * the shared utilities' formatCell result as inline output.
 */
package com.zennevex.plugins.confluence.macros.impl;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.util.Map;

public class AdvancedTableFormatCellMacro implements Macro {

    private PageBuilderService pageBuilderService;    
    private AdvancedTableFormatMacroUtilities utils = new AdvancedTableFormatMacroUtilities();    
    public AdvancedTableFormatCellMacro(PageBuilderService pageBuilderService) {
        this.pageBuilderService = pageBuilderService;
    }
    

    @Override
    public String execute(Map<String, String> map, String body, ConversionContext conversionContext) throws MacroExecutionException {
        
        // A null or empty body is returned as it is, before any web resource is required or any
        // parameter is read.
        if ( body == null || "".equals(body) ) {
            return body;
        }
        
        // Plain text, which has no leading "<", passes, as does a body that opens with a p tag in
        // either case; a body such as "<table>" is rejected.
        if ( body.startsWith("<") && !body.startsWith("<p") && !body.startsWith("<P") ) {
            System.err.println("Macro can only accept simple string or paragraph tag. Body: [" + body + "]");
            throw new MacroExecutionException("Macro can only accept simple string or paragraph tag.");
        }
        
        pageBuilderService.assembler().resources().requireWebResource( "com.zennevex.plugins.confluence.macros:macros-resources");
        
        // A missing or blank parameter gives an empty colour, which formatCell treats as no
        // background at all.
        String backgroundColor = utils.getMapValue("BackgroundColor", "", map);        
        String formatAsCurrency = utils.getMapValue("FormatAsCurrency", "false", map);
        // Dates written as MM/dd/yyyy are rewritten into this pattern unless a non-blank
        // DateFormatStr parameter is supplied.
        String dateFormatStr = utils.getMapValue("DateFormatStr", "dd-MM-yyyy", map);
        
        String result = utils.formatCell(body, backgroundColor, formatAsCurrency, dateFormatStr);
        return result;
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
