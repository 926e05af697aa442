/*
 * Declares a component whose one operation returns a name string.
 */
package com.zennevex.plugins.confluence.macros.api;

public interface MyPluginComponent
{
    String getName();
}
