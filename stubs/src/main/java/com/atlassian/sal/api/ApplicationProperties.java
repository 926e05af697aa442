// Stand-in for SAL's ApplicationProperties: what the host application says of itself.
package com.atlassian.sal.api;

public interface ApplicationProperties {

    /**
     * SAL's interface also has getBaseUrl, getVersion and more.
     */
    String getDisplayName();
}
