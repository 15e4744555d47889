package quarirel.trucker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import quarirel.trucker.ui.LoginActivity;
import quarirel.trucker.ui.SplashActivity;

/** The start: the launcher activity opens and, on a fresh install, leads to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallReachesLogin() throws Exception {
        AppRun.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        LoginActivity login = AppRun.next(splash, LoginActivity.class);
        List<String> texts = AppRun.texts(login);
        System.out.println("Screen: " + login.getClass().getSimpleName());
        for (String t : texts) {
            System.out.println("  " + t);
        }
        assertTrue(texts.toString(), texts.contains("Entrar"));
    }
}
