/*
 * Declares a contract that returns license settings as a string-keyed map, plus a single-tenant
 * flag.
 */
package com.nornerex.components.license.service;

import java.util.Map;

public interface LicenseService {
	public Map<String,Object> getLicenseConfig();
	public boolean isSingleTenantModel();
}
