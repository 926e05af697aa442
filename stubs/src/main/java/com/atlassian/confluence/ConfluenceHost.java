// Stand-in for Confluence itself, doing the host's part for the one plug-in on the class path:
// it publishes the host services the plug-in imports, starts the plug-in's Spring context, creates
// a macro named in atlassian-plugin.xml through that context and renders it. main() runs one macro
// from the command line: MACRO [Key=Value ...] < body.
package com.atlassian.confluence;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import javax.xml.parsers.DocumentBuilderFactory;

public class ConfluenceHost {

    public static final String DISPLAY_NAME = "Confluence";

    private final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    private final Set<String> requiredResources = new LinkedHashSet<>();
    private final Element descriptor;
    private final ConfigurableApplicationContext pluginContext;

    public ConfluenceHost() throws Exception {
        // Each assembler just adds required keys to requiredResources, unlike Confluence, whose
        // assembler puts those resources on the page being rendered.
        PageBuilderService pageBuilderService = () -> () -> requiredResources::add;
        ApplicationProperties applicationProperties = () -> DISPLAY_NAME;
        OsgiServices.exportOsgiService(pageBuilderService, null, PageBuilderService.class);
        OsgiServices.exportOsgiService(applicationProperties, null, ApplicationProperties.class);
        try (InputStream in = classLoader.getResourceAsStream("atlassian-plugin.xml")) {
            descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        pluginContext = new ClassPathXmlApplicationContext("classpath*:META-INF/spring/*.xml");
    }

    /** Renders the xhtml-macro of that name; the web resources it required are kept until the next render. */
    public String render(String macroName, Map<String, String> parameters, String body) throws Exception {
        String className = moduleAttribute("xhtml-macro", "name", macroName, "class");
        if (className == null) {
            throw new IllegalArgumentException("atlassian-plugin.xml declares no xhtml-macro named '" + macroName + "'");
        }
        requiredResources.clear();
        Macro macro = (Macro) pluginContext.getAutowireCapableBeanFactory()
                .createBean(classLoader.loadClass(className), AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
        // The ConversionContext is an empty object, unlike Confluence, which passes the context of
        // the page being rendered.
        return macro.execute(parameters, body, new ConversionContext() { });
    }

    public Set<String> getRequiredResources() {
        return requiredResources;
    }

    /** Whether atlassian-plugin.xml declares the web-resource with this complete key (plugin key:module key). */
    public boolean declaresWebResource(String completeKey) {
        String pluginKey = descriptor.getAttribute("key");
        return completeKey.startsWith(pluginKey + ":")
                && moduleAttribute("web-resource", "key", completeKey.substring(pluginKey.length() + 1), "key") != null;
    }

    private String moduleAttribute(String moduleType, String attribute, String value, String wanted) {
        NodeList modules = descriptor.getElementsByTagName(moduleType);
        for (int i = 0; i < modules.getLength(); i++) {
            Element module = (Element) modules.item(i);
            if (value.equals(module.getAttribute(attribute))) {
                return module.getAttribute(wanted);
            }
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: MACRO [Key=Value ...] < body.html");
            System.exit(2);
        }
        Map<String, String> parameters = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] keyValue = args[i].split("=", 2);
            parameters.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        String body = new String(System.in.readAllBytes(), StandardCharsets.UTF_8).strip();

        ConfluenceHost host = new ConfluenceHost();
        try {
            System.out.println(host.render(args[0], parameters, body));
        } catch (MacroExecutionException e) {
            System.err.println("Error rendering macro '" + args[0] + "': " + e.getMessage());
            System.exit(1);
        }
        for (String key : host.getRequiredResources()) {
            System.err.println("Web resource required: " + key
                    + (host.declaresWebResource(key) ? "" : " (atlassian-plugin.xml declares no web-resource with this key)"));
        }
    }
}
