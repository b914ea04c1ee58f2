/*
 * Checks that ApiLogger keeps pending events as rows joined by semicolons, each holding the
 * endpoint, the time and an optional detail. hasEvent matches the endpoint plus detail, and
 * getCurrentEvent hands the text out once and then returns null.
 */
package com.ixnoria.context.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ApiLoggerTest {
    @Test
    public void pendingEventGoesToExactlyOneRow() {
        // This first read discards anything left pending by other tests.
        ApiLogger.getCurrentEvent();
        ApiLogger.logEvent(1000L, ApiLogger.ApiEndpoints.BNP);
        ApiLogger.logEvent(2000L, ApiLogger.ApiEndpoints.E, "WARNING:APS null");
        assertTrue(ApiLogger.hasEvent("BNP"));
        assertTrue(ApiLogger.hasEvent("E,WARNING:APS null"));
        assertFalse(ApiLogger.hasEvent("WIG"));

        assertEquals("BNP,1000;E,2000,WARNING:APS null", ApiLogger.getCurrentEvent());
        assertFalse(ApiLogger.hasEvent("BNP"));
        assertNull(ApiLogger.getCurrentEvent());
    }
}
