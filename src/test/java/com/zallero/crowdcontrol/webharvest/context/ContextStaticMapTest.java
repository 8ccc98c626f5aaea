/*
 * Checks that there is one shared context per run id until it is released, and that the context
 * accepts a given detail only once.
 */
package com.zallero.crowdcontrol.webharvest.context;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ContextStaticMapTest {

    @Test
    void oneSharedContextPerRunIdUntilReleased() {
        ThreadSharedContext context = ContextStaticMap.getContext(7L);
        assertSame(context, ContextStaticMap.getContext(7L));
        assertNotSame(context, ContextStaticMap.getContext(8L));
        assertTrue(context.tryToPutDetails("http://a"));
        // Fetching again returns the same context, so the URL already put there is refused.
        assertFalse(ContextStaticMap.getContext(7L).tryToPutDetails("http://a"));
        ContextStaticMap.releaseContext(7L);
        // After release a fresh context is made, and it accepts the URL again.
        assertTrue(ContextStaticMap.getContext(7L).tryToPutDetails("http://a"));
    }
}
