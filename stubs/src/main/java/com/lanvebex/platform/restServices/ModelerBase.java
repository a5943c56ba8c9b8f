// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.platform.restServices;

import jakarta.ws.rs.core.Application;

/** A JAX-RS application whose services the host mounts directly under its application path. */
public abstract class ModelerBase extends Application {
	public abstract Class<?>[] getServices();
}
