package com.prinemex.floatingclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherOpensSettingsScreen() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.prinemex.floatingclock", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Switch clockSwitch = activity.findViewById(R.id.clock_switch);
        assertEquals("Show floating clock", clockSwitch.getText().toString());
        assertNotNull(activity.findViewById(R.id.custom_color));
        assertNotNull(activity.findViewById(R.id.invite));
    }
}
