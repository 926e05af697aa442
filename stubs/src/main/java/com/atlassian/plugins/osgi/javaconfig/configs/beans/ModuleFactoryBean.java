// Stand-in for atlassian-plugins-osgi-javaconfig's ModuleFactoryBean, which SpringBeans imports.
// In Confluence it brings the host's module factory into the plug-in's context; nothing in this
// plug-in uses it, and the Confluence stand-in creates the modules itself.
package com.atlassian.plugins.osgi.javaconfig.configs.beans;

import org.springframework.context.annotation.Configuration;

/**
 * Declares no beans, unlike the library's class, which imports ModuleFactory.
 */
@Configuration
public class ModuleFactoryBean {
}
