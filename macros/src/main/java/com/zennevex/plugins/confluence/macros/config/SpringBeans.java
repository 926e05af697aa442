/*
 * Spring Java configuration for the plugin. It imports the host's ApplicationProperties and
 * PageBuilderService from OSGi as beans and builds the component implementation from the imported
 * properties. It then exports that component back to OSGi under its interface. ModuleFactoryBean
 * and PluginAccessorBean are pulled in through @Import.
 */
package com.zennevex.plugins.confluence.macros.config;

import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.plugins.osgi.javaconfig.configs.beans.ModuleFactoryBean;
import com.atlassian.plugins.osgi.javaconfig.configs.beans.PluginAccessorBean;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.zennevex.plugins.confluence.macros.api.MyPluginComponent;
import com.zennevex.plugins.confluence.macros.impl.MyPluginComponentImpl;

import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({ModuleFactoryBean.class, PluginAccessorBean.class})
public class SpringBeans {

    @Bean
    public ApplicationProperties applicationProperties() {
        return OsgiServices.importOsgiService(ApplicationProperties.class);
    }

    @Bean
    public MyPluginComponent myPluginComponent(ApplicationProperties applicationProperties) {
        return new MyPluginComponentImpl(applicationProperties);
    }

    // Spring injects the component bean built above. The FactoryBean this returns produces the
    // ServiceRegistration that publishes it under the MyPluginComponent interface.
    @Bean
    public FactoryBean<ServiceRegistration> registerMyDelegatingService(final MyPluginComponent mypluginComponent)
    {
        return OsgiServices.exportOsgiService(mypluginComponent, null, MyPluginComponent.class);
    }
    

    // Both macros take a PageBuilderService in their constructors and use it to require the
    // plugin's web resource.
    @Bean
    public PageBuilderService pageBuilderService() {
        return OsgiServices.importOsgiService(PageBuilderService.class);
    }

}
