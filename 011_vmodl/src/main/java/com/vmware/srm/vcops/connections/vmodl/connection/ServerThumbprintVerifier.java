/*
 * Accepts a server certificate thumbprint only if it exactly equals one of the thumbprints given
 * at construction; onSuccess takes no action.
 */
package com.vmware.srm.vcops.connections.vmodl.connection;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;

import javax.net.ssl.SSLException;

import org.apache.commons.lang.Validate;

/**
 * Thumbprint verifier that accepts only thumbprints from a set of trusted thumbprints.
 */

public class ServerThumbprintVerifier implements ThumbprintVerifier {
    private final String[] _trustedThumbprints;

    public ServerThumbprintVerifier(Collection<String> trustedThumbprints) {
        Validate.notEmpty(trustedThumbprints);
        // Validate.notEmpty has already rejected a null or empty collection; the copy is sorted
        // because the binarySearch in verify only works on a sorted array.
        _trustedThumbprints = new String[trustedThumbprints.size()];
        trustedThumbprints.toArray(_trustedThumbprints);
        Arrays.sort(_trustedThumbprints);
    }

    @Override
    public Result verify(final String thumbprint) {
        // A non-negative index means an exact, case-sensitive string match was found.
        if (Arrays.binarySearch(_trustedThumbprints, thumbprint) >= 0) {
            return Result.MATCH;
        }
        return Result.MISMATCH;
    }

    @Override
    public void onSuccess(X509Certificate[] chain, String thumbprint, Result verifyResult, boolean trustedChain,
            boolean verifiedAssertions) throws SSLException {
    }
}
