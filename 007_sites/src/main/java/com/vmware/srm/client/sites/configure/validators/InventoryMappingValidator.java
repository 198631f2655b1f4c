package com.vmware.srm.client.sites.configure.validators;

import com.vmware.dr.client.shared.data.mappings.InventoryMappingData;

import java.util.List;

/**
 * Decides whether a new mapping may be added next to the mappings that already exist.
 */
public interface InventoryMappingValidator {

	/**
	 * Validate the inventory mapping
	 *
	 * @param newMapping the new inventory mapping data to validate
	 * @param existingMappings the existing inventory mappings
	 * @return true if valid, false otherwise
	 */
	boolean validate(InventoryMappingData newMapping, List<InventoryMappingData> existingMappings);
}
