package com.netease.hmail.server.migrate.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.EnumSet;

import org.junit.Test;

public class EYouContactElementKeyTest {
    /** Every code maps to its key (ao, s? and d? included), but for the keys the migration drops anyway. */
    @Test
    public void valueofMapsEachCodeToItsKey() {
        EnumSet<EYouContactElementKey> undefined = EnumSet.of(EYouContactElementKey.TEL_BB,
                EYouContactElementKey.NICK_NAME, EYouContactElementKey.TITLE, EYouContactElementKey.USER_DEF);
        for (EYouContactElementKey key : EYouContactElementKey.values()) {
            boolean dropped = undefined.contains(key) || key.name().startsWith("PERSON_");
            assertEquals(key.getValue(), dropped ? EYouContactElementKey.UNDEFINE : key,
                    EYouContactElementKey.valueof(key.getValue()));
        }
        assertEquals(EYouContactElementKey.ADDR_OTHER, EYouContactElementKey.valueof(" AO "));
        assertEquals(EYouContactElementKey.UNDEFINE, EYouContactElementKey.valueof("xq"));
        assertNull(EYouContactElementKey.valueof("eix"));
    }
}
