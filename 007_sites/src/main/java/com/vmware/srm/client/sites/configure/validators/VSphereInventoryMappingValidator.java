/*
 * Rejects a new inventory mapping when any existing mapping already has an equal primary object,
 * compared with ManagedObjectUtil.areEqual. The secondary object is only logged, so two mappings
 * from different primaries to the same secondary both pass.
 */
package com.vmware.srm.client.sites.configure.validators;

import com.vmware.dr.client.shared.data.mappings.InventoryMappingData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.utils.ManagedObjectUtil;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VSphereInventoryMappingValidator implements InventoryMappingValidator {

	private static final Logger LOGGER = LoggerFactory.getLogger(VSphereInventoryMappingValidator.class);

	@Override
	public boolean validate(InventoryMappingData newMapping, List<InventoryMappingData> existingMappings) {

		MoRefData newMappingObj = newMapping.getPrimaryObject();

		// With an empty list of existing mappings no match can be found, so the new mapping counts
		// as valid.
		boolean valid = (findPrimaryObjectMatch(newMappingObj, existingMappings) == false);

		if (valid) {
			LOGGER.trace("Validating mapping {} -> {} passed OK", newMapping.getPrimaryObjectName(),
					newMapping.getSecondaryObjectName());
		} else {
			LOGGER.trace("Validating mapping {} -> {} failed. Mapping already exists.",
					newMapping.getPrimaryObjectName(), newMapping.getSecondaryObjectName());
		}

		return valid;
	}

	private static boolean findPrimaryObjectMatch(
			ManagedObjectReference newMapping,
			List<InventoryMappingData> existingMappings) {

		// Stops at the first existing mapping whose primary object matches; only whether such a
		// mapping exists matters, not how many there are.
		for (InventoryMappingData existing : existingMappings) {
			if (ManagedObjectUtil.areEqual(existing.getPrimaryObject(), newMapping)) {
				return true;
			}
		}

		return false;
	}
}
