/*
 * Starts the server: loads the settings (conf/radius.properties, or the directory named by the
 * system property radius.conf.path), opens the RADIUS UDP socket, starts the listener and the
 * processor, and serves the web admin on the settings' web port.
 */
package com.branonor.radius.core;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = "com.branonor.radius.admin.web")
public class Application
{
	private static final Logger AUDIT = LoggerFactory.getLogger("audit");

	public static void auditLog(String message)
	{
		AUDIT.info(message);
	}

	public static void main(String[] args) throws Exception
	{
		ServerConfig serverConfig = ServerConfig.load(ServerConfig.defaultSettingsFile());
		serverConfig.refreshServerSocket();

		UDPListener listener = new UDPListener();
		listener.setConfiguration(serverConfig.getListenerConfiguration());
		UDPRadiusProcessor processor = new UDPRadiusProcessor();
		new Thread(listener, "radius-listener").start();
		new Thread(processor, "radius-processor").start();

		SpringApplication web = new SpringApplication(Application.class);
		web.setDefaultProperties(Collections.singletonMap("server.port", serverConfig.getWebPort()));
		web.run(args);
	}
}
