// Stand-in for atlassian-plugins-osgi-javaconfig's PluginAccessorBean, which SpringBeans imports.
// In Confluence it brings the host's plugin accessor into the plug-in's context; nothing in this plug-in uses it.
package com.atlassian.plugins.osgi.javaconfig.configs.beans;

import org.springframework.context.annotation.Configuration;

/**
 * Declares no beans, unlike the library's class, which imports PluginAccessor.
 */
@Configuration
public class PluginAccessorBean {
}
