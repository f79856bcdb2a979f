/*
 * Checks what the launcher does on a fresh start. MainActivity is built directly rather than
 * through Host.launch, so Host.next finds no controller for it and leaves it resumed.
 */
package org.talrilio.rmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.talrilio.rmmobile.rmission1.LoginActivity;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.rmv1.R;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherOpensLoginWhichRefusesAnEmptyUnitCode() {
        Host.freshProcess();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginActivity login = Host.next(main, LoginActivity.class);

        Host.click(login, R.id.btnLoginOK);

        // An empty unit code is refused with a toast, and the login screen stays open.
        assertEquals("Please enter a unit code !", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }
}
