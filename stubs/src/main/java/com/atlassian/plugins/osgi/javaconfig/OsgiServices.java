// Stand-in for atlassian-plugins-osgi-javaconfig's OsgiServices, and for the host's OSGi service
// registry behind it: one registry for the whole JVM, a service for each interface it is published under.
package com.atlassian.plugins.osgi.javaconfig;

import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.factory.FactoryBean;

import java.util.Dictionary;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class OsgiServices {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private OsgiServices() {
    }

    /** Returns the service published for this interface, or null while none is. */
    public static <T> T importOsgiService(Class<T> serviceInterface) {
        return serviceInterface.cast(SERVICES.get(serviceInterface));
    }

    /** Publishes the service under each interface at once; the bean is its registration. */
    public static FactoryBean<ServiceRegistration> exportOsgiService(Object service, Dictionary<String, ?> properties, Class<?>... interfaces) {
        for (Class<?> serviceInterface : interfaces) {
            SERVICES.put(serviceInterface, serviceInterface.cast(service));
        }
        // Unlike OSGi, getReference and setProperties throw.
        ServiceRegistration<Object> registration = new ServiceRegistration<Object>() {
            @Override
            public ServiceReference<Object> getReference() {
                throw new UnsupportedOperationException("This registry keeps no service references");
            }

            @Override
            public void setProperties(Dictionary<String, ?> newProperties) {
                throw new UnsupportedOperationException("This registry keeps no service properties");
            }

            @Override
            public void unregister() {
                for (Class<?> serviceInterface : interfaces) {
                    SERVICES.remove(serviceInterface, service);
                }
            }
        };
        return new FactoryBean<ServiceRegistration>() {
            @Override
            public ServiceRegistration getObject() {
                return registration;
            }

            @Override
            public Class<?> getObjectType() {
                return ServiceRegistration.class;
            }
        };
    }
}
