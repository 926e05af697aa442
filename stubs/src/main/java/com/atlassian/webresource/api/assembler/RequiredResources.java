// Stand-in for the web-resource API's RequiredResources: the resources a page asks for.
package com.atlassian.webresource.api.assembler;

/**
 * The real interface also has requireContext and more.
 */
public interface RequiredResources {

    /** Asks for the web-resource module with this complete key (plugin key:module key) on the page. */
    void requireWebResource(String moduleCompleteKey);
}
