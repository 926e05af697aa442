/*
 * Implements MyPluginComponent by naming itself after the host application: getName reads the
 * display name from the injected ApplicationProperties on each call and prefixes it with
 * "myComponent:".
 */
package com.zennevex.plugins.confluence.macros.impl;

import com.atlassian.sal.api.ApplicationProperties;
import com.zennevex.plugins.confluence.macros.api.MyPluginComponent;

public class MyPluginComponentImpl implements MyPluginComponent {

    private final ApplicationProperties applicationProperties;

    public MyPluginComponentImpl(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    @Override
    public String getName() {
        return "myComponent:" + applicationProperties.getDisplayName();
    }
}
