/*
 * Checks that WASClassLoader, given the test classes' own location, returns the identical Class
 * object when asked for the same name twice rather than defining it anew.
 */
package com.brivoza.mgmt.targets.was;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.net.URL;

import org.junit.jupiter.api.Test;

class WASClassLoaderTest {

    static class Probe {
    }

    @Test
    void classLoadedTwiceIsTheClassLoadedFirst() throws Exception {
        URL classes = Probe.class.getProtectionDomain().getCodeSource().getLocation();
        try (WASClassLoader loader = new WASClassLoader(new URL[] { classes })) {
            Class<?> first = loader.loadClass(Probe.class.getName());

            assertSame(first, loader.loadClass(Probe.class.getName()));
        }
    }
}
