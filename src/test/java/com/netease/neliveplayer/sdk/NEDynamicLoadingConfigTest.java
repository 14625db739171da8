/*
 * Checks that ArchitectureType.typeOfValue maps the known value 2 to the ARMEABIV8A constant and
 * the unknown value 7 to the INVALID constant.
 */
package com.netease.neliveplayer.sdk;

import static org.junit.Assert.assertEquals;

import com.netease.neliveplayer.sdk.NEDynamicLoadingConfig.ArchitectureType;

import org.junit.Test;

public class NEDynamicLoadingConfigTest {

    @Test
    public void typeOfValueMapsKnownValuesAndFallsBackToInvalid() {
        assertEquals(ArchitectureType.NELP_ARCHITECTURE_ARMEABIV8A, ArchitectureType.typeOfValue(2));
        assertEquals(ArchitectureType.NELP_ARCHITECTURE_INVALID, ArchitectureType.typeOfValue(7));
    }
}
