/*
 * Starts the in-process backend, opens LoginActivity and prints its screen name and every text it
 * shows. The test passes when "Entrar" is among those texts.
 */
package quarirel.trucker;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import quarirel.trucker.ui.LoginActivity;

/** The start: the launcher activity opens and, on a fresh install, leads to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallReachesLogin() throws Exception {
        // The BackendServer this returns is not kept, because this test reads nothing the server
        // stores.
        AppRun.start();
        LoginActivity login = AppRun.startApp(LoginActivity.class);
        List<String> texts = AppRun.texts(login);
        System.out.println("Screen: " + login.getClass().getSimpleName());
        for (String t : texts) {
            System.out.println("  " + t);
        }
        // The text list is also the failure message, so a failed run shows everything the screen
        // held.
        assertTrue(texts.toString(), texts.contains("Entrar"));
    }
}
