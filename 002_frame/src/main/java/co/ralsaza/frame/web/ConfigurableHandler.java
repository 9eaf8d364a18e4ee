/*
 * Jetty handler that HandlerManager.register() configures with base, configuration, architecture
 * and environment before adding it.
 */
package co.ralsaza.frame.web;

import java.io.File;

import org.apache.commons.configuration.Configuration;
import org.eclipse.jetty.server.Handler;

public interface ConfigurableHandler extends Handler {
    public void configure(File base, Configuration config, String architecture, String environment);
}
