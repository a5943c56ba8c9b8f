// Stand-in for the PLM platform's web server (the host): not part of the product.
package standin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.model.Resource;
import org.glassfish.jersey.servlet.ServletContainer;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

/**
 * Does the host's part: loads the stand-in database, then serves the services of a
 * {@link ModelerBase} application on 127.0.0.1, their method paths directly under its
 * {@link ApplicationPath}, and the file-transfer URL at /fcs ({@link FileTransfer}).
 *
 * Settings (system properties): port (default 8080) and application (default the connector's
 * ReqtifyRESTModeler). Arguments: data files read after the shipped one.
 */
public final class Start {
	private Start() {
	}

	public static void main(String[] args) throws Exception {
		List<InputStream> data = new ArrayList<>();
		for (String file : args)
			data.add(new FileInputStream(file));
		Server server = start(Integer.getInteger("port", 8080),
				System.getProperty("application", "com.lanvebex.reqtify.restconnector.ReqtifyRESTModeler"), data);
		System.out.println("Serving on " + server.getURI());
		server.join();
	}

	/** Loads the shipped data file then the given ones, and starts serving; port 0 takes a free port. */
	public static Server start(int port, String application, List<InputStream> data) throws Exception {
		List<InputStream> files = new ArrayList<>();
		files.add(Start.class.getResourceAsStream("data.json"));
		files.addAll(data);
		Db.load(files);

		Class<?> appClass = Class.forName(application);
		ModelerBase app = (ModelerBase) appClass.getDeclaredConstructor().newInstance();
		ResourceConfig config = new ResourceConfig();
		for (Class<?> service : app.getServices())
			config.registerResources(Resource.builder(service).path("/").build());
		config.register(JacksonFeature.class);

		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler("/");
		context.addServlet(new ServletHolder(new ServletContainer(config)), appClass.getAnnotation(ApplicationPath.class).value() + "/*");
		context.addServlet(new ServletHolder(new FileTransfer()), "/fcs/*");
		server.setHandler(context);
		server.start();
		FileTransfer.url = "http://127.0.0.1:" + connector.getLocalPort() + "/fcs";
		return server;
	}
}
