package com.brivoza.database.services.spec;

import com.brivoza.base.spec.SpecGenerator;
import com.brivoza.system.security.Session;

/**
 * Factory of the on-demand spec generator, found by name when the generator is installed.
 */
public interface IWebJITIFactory {

	/**
	 * Returns a spec generator working for the session.
	 */
	public SpecGenerator getWebJITIInstance(Session session);
}
