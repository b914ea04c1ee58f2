package com.ixnoria.context.api;

import com.ixnoria.context.api.model.internal.AcxDomain;

/**
 * The SDK's configuration.
 */
public class AcxConfig {
    /** The default server domain. */
    public static final AcxDomain SERVICE_DOMAIN = AcxDomain.C;
}
