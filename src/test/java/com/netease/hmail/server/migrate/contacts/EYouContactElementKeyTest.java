package com.netease.hmail.server.migrate.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EYouContactElementKeyTest {
    /** Every code maps to its key (ao, s?, d?, n?, p? and tb included). */
    @Test
    public void valueofMapsEachCodeToItsKey() {
        for (EYouContactElementKey key : EYouContactElementKey.values()) {
            assertEquals(key.getValue(), key, EYouContactElementKey.valueof(key.getValue()));
        }
        assertEquals(EYouContactElementKey.ADDR_OTHER, EYouContactElementKey.valueof(" AO "));
        assertEquals(EYouContactElementKey.UNDEFINE, EYouContactElementKey.valueof("xq"));
        assertNull(EYouContactElementKey.valueof("eix"));
    }
}
