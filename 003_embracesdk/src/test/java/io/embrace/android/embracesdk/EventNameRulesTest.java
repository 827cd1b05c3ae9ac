package io.embrace.android.embracesdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RobolectricTestRunner;
import org.junit.runner.RunWith;

/**
 * The name rules that moments rest on: the SDK's own "_startup" passes, other names with a
 * leading underscore or a '#', and blank names, do not; nor do such identifiers.
 */
@RunWith(RobolectricTestRunner.class)
public class EventNameRulesTest {

    @Test
    public void namesAndIdentifiersFollowTheRules() {
        assertTrue(EmbraceEvent.validateEventName("_startup", null));
        assertTrue(EmbraceEvent.validateEventName("checkout", "order-1"));
        assertFalse(EmbraceEvent.validateEventName("_checkout", null));
        assertFalse(EmbraceEvent.validateEventName("check#out", null));
        assertFalse(EmbraceEvent.validateEventName("", null));
        assertFalse(EmbraceEvent.validateEventName("checkout", "_order"));
        assertFalse(EmbraceEvent.validateEventName("checkout", "order#1"));
    }
}
