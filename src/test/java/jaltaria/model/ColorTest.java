/*
 * Pins the static helpers of Color on its named codes, whose two-part names such as ORANGE_RED
 * carry two levels. The tests cover how a code splits into levels, folds into one, merges,
 * overlays and maps to a name.
 */
package jaltaria.model;

import org.junit.jupiter.api.Test;

import static jaltaria.model.Color.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ColorTest {

    @Test
    void partialPrimarySecondaryAndSolidSplitACode() {
        assertTrue(partial(NONE_RED));
        assertFalse(partial(GREEN));
        assertEquals(ORANGE, primary(ORANGE_RED));
        assertEquals(NONE_RED, secondary(RED));
        assertEquals(NONE_ORANGE, secondary(ORANGE_GREEN));
        assertEquals(NONE, solid(GREEN_RED));
        assertEquals(ORANGE, solid(ORANGE));
    }

    @Test
    void combineFoldsBothLevelsIntoOneSolidColor() {
        assertEquals(ORANGE, combine(ORANGE_GREEN));
        assertEquals(RED, combine(GREEN_RED));
        assertEquals(GREEN, combine(GREEN));
    }

    /**
     * merge gives the same result in either argument order and keeps the higher of each level, so
     * NONE merged with GREEN leaves GREEN.
     */
    @Test
    void mergeAndFlattenTakeTheHigherLevelsInEitherOrder() {
        assertEquals(ORANGE_RED, merge(GREEN_RED, ORANGE));
        assertEquals(ORANGE_RED, merge(ORANGE, GREEN_RED));
        assertEquals(ORANGE_RED, flatten(GREEN_RED, ORANGE));
        assertEquals(RED_ORANGE, merge(GREEN_ORANGE, RED_GREEN));
        assertEquals(GREEN, merge(NONE, GREEN));
    }

    @Test
    void overlayLetsTheSecondLevelWinUnlessItIsZero() {
        assertEquals(GREEN, overlay(RED, GREEN));
        assertEquals(RED, overlay(RED, NONE));
        // With NONE as the second argument, the first comes back whole, both levels of GREEN_RED
        // included.
        assertEquals(GREEN_RED, overlay(GREEN_RED, NONE));
        assertEquals(ORANGE, overlay(GREEN_RED, ORANGE));
        assertEquals(ORANGE, overlay(RED, ORANGE_NONE));
        assertEquals(RED_GREEN, overlay(ORANGE_RED, RED_GREEN));
    }

    @Test
    void colorNamesDefinedCodesOnly() {
        assertEquals("red_orange", color(RED_ORANGE));
        assertEquals("none", color(NONE));
        // Codes without a defined name, such as 3 and 32, give null instead of a string.
        assertNull(color((short) 3));
        assertNull(color((short) 32));
    }

}
