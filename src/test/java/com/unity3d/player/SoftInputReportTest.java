/*
 * Checks how the runnable UnityPlayer$11 turns a soft-keyboard outcome into events recorded on the
 * player's softInputEvents list. Each case builds a fresh player, runs the runnable directly with
 * a cancel flag, a text and a closed flag, then compares the recorded events in order.
 */
package com.unity3d.player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import ecom.connect.start.UnityHost;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SoftInputReportTest {
    /**
     * Runs the runnable on the calling thread, so the events are recorded before the method
     * returns.
     */
    private UnityPlayer report(boolean canceled, String text, int closed) {
        UnityPlayer player = new UnityPlayer(UnityHost.launch());
        new UnityPlayer$11(player, canceled, text, closed).run();
        return player;
    }

    @Test
    public void theInputStringIsSetAndClosedReportedForOne() {
        assertEquals(Arrays.asList("setInputString:hello", "softInputClosed"), report(false, "hello", 1).softInputEvents);
        // Only a closed flag of 1 adds softInputClosed; 0 leaves it out.
        assertEquals(Arrays.asList("setInputString:hello"), report(false, "hello", 0).softInputEvents);
        // A null text records no setInputString event at all.
        assertEquals(Arrays.asList(), report(false, null, 0).softInputEvents);
    }

    @Test
    public void aCancelNeverSetsTheString() {
        // The text is ignored on cancel: softInputCanceled comes first, then softInputClosed.
        assertEquals(Arrays.asList("softInputCanceled", "softInputClosed"), report(true, "hello", 1).softInputEvents);
    }
}
