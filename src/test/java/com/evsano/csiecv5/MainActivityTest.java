package com.evsano.csiecv5;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnTheLoginScreenUnderAnActionBar() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.getSupportActionBar());
        for (int id : new int[] {R.id.username, R.id.password, R.id.remember, R.id.main_button})
            assertNotNull(activity.findViewById(id));
    }
}
