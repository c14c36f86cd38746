/*
 * Posts one String to an RxBus with a String, an Integer and a main-thread String subscriber, then
 * checks that only the two String subscribers received it. The main looper is idled after posting,
 * because Robolectric runs work queued for the main thread only when told.
 */
package com.lormevio.accounting.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RxBusTest {

    @Test
    public void postedEventReachesOnlySubscribersOfItsType() {
        RxBus bus = new RxBus();
        final List<String> strings = new ArrayList<>();
        final List<Integer> numbers = new ArrayList<>();
        final List<String> onMain = new ArrayList<>();
        bus.ofType(String.class).subscribe(strings::add);
        bus.ofType(Integer.class).subscribe(numbers::add);
        bus.ofTypeOnMainThread(String.class).subscribe(onMain::add);

        bus.post("refresh");
        ShadowLooper.idleMainLooper();

        // The Integer subscriber staying empty shows that delivery is filtered by type.
        assertEquals(1, strings.size());
        assertEquals(0, numbers.size());
        assertEquals("refresh", onMain.get(0));
    }
}
