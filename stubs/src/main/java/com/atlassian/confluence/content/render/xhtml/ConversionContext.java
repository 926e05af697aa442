// Stand-in for Confluence's ConversionContext, the page being rendered; the plug-in calls none of its members.
package com.atlassian.confluence.content.render.xhtml;

public interface ConversionContext {
}
