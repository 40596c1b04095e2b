package com.prilano.sport.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {
    @Test
    public void ordersByMajorMinorRevisionAsTheFormatCheckNeeds() {
        Version minimum = new Version(1, 7);
        assertTrue(Version.fromString("1.6.9").compareTo(minimum) < 0);
        assertTrue(Version.fromString("1.10").compareTo(minimum) > 0);
        assertTrue(Version.fromString("2.0").compareTo(minimum) > 0);
        assertEquals(0, Version.fromString("1.7.0").compareTo(minimum));
    }

    @Test
    public void unparseablePartsAndThoseAfterThemStayZero() {
        assertEquals(new Version(2, 0, 0), Version.fromString("2.x.5"));
    }
}
