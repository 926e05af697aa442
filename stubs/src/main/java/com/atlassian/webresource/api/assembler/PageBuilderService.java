// Stand-in for the web-resource API's PageBuilderService: the page's resource assembler.
package com.atlassian.webresource.api.assembler;

public interface PageBuilderService {

    WebResourceAssembler assembler();
}
