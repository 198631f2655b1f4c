/*
 * Finds the SSO registration in the lookup service at rc.pscUrl, checked against rc.pscThumbprint,
 * and resolves to the first one the query returns. The query is disposed on success or failure.
 */
package com.vmware.srm.client.h5config.commands.impl;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.h5config.commands.Command;
import com.vmware.srm.client.h5config.utils.RunContext;
import com.vmware.srm.client.infrastructure.websso.LsppQuery;
import com.vmware.srm.client.topology.impl.lspp.Types;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetSsoRegistrationCommand implements Command<LsppService> {

    private static final Logger LOGGER = LoggerFactory.getLogger(GetSsoRegistrationCommand.class);

    @Override
    public Promise<LsppService> execute(RunContext rc) {
        LsppQuery query = new LsppQuery(rc.pscUrl, rc.pscThumbprint);
        // When there are several SSO registrations, only the first in iteration order is used. An
        // empty result makes next() throw NoSuchElementException.
        return query.query(Types.LsppType.Sso).thenApply(ssos -> ssos.iterator().next())
            .onSuccess(ssoReg -> {
                LOGGER.info("Using SSO registration '{}'", ssoReg);
                query.dispose();
        })
        .onError(exc -> {
            LOGGER.warn("Failed to load SSO registrations from '{}'", rc.pscUrl, exc);
            query.dispose();
        });
    }
}
