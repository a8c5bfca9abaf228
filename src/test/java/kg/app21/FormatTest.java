/*
 * Checks that prices put a space between each group of three digits, and that values under 1 000
 * stay unchanged.
 */
package kg.app21;

import org.junit.Test;

import common.AppUtils;

import static org.junit.Assert.assertEquals;

public class FormatTest extends AppTestBase {

    @Test
    public void pricesGroupThousandsWithASpace() {
        assertEquals("0", AppUtils.formatPrice(0));
        assertEquals("999", AppUtils.formatPrice(999));
        assertEquals("1 500", AppUtils.formatPrice(1500));
        assertEquals("1 234 567", AppUtils.formatPrice(1234567));
    }
}
