// Stand-in for Confluence's com.atlassian.confluence.macro.Macro: the members the plug-in calls.
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.Map;

public interface Macro {

    /**
     * Only RICH_TEXT; Confluence also has NONE, PLAIN_TEXT.
     */
    enum BodyType { RICH_TEXT }

    enum OutputType { INLINE }

    String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException;

    BodyType getBodyType();

    OutputType getOutputType();
}
