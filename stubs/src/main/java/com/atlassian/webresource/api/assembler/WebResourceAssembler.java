// Stand-in for the web-resource API's WebResourceAssembler.
package com.atlassian.webresource.api.assembler;

public interface WebResourceAssembler {

    RequiredResources resources();
}
