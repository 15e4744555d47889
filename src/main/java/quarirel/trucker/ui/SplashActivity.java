/*
 * Shows the splash layout for 1.5 seconds, then tries to log in again with credentials saved in
 * the "quarirel" preferences. If username, password, uuid and grupo are all stored and the device
 * is online, it logs in, stores the response through parseLogin and opens LauncherActivity. A
 * missing key, no connection or a login error opens LoginActivity instead.
 */
package quarirel.trucker.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import quarirel.commons.App;
import quarirel.commons.utils.ApiResponseHandler;
import quarirel.commons.utils.NetworkUtils;
import quarirel.trucker.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class SplashActivity extends TruckerBaseActivity
{
  @Override
  protected void onCreate (Bundle savedInstanceState)
  {
    initializeFlags = true;
    mustBeLogged = false;

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash);

    // The 1500 ms delay keeps the splash visible before any check starts.
    new Handler().postDelayed(new Runnable()
    {
      @Override
      public void run ()
      {
        loginAutomatico();
      }
    }, 1500);
  }

  private void loginAutomatico ()
  {
    SharedPreferences preferences = getSharedPreferences("quarirel", MODE_PRIVATE);
    // uuid and grupo are only tested for presence, but all four keys must exist before a login is
    // tried.
    if (  preferences.contains("username") &&
          preferences.contains("password") &&
          preferences.contains("uuid") &&
          preferences.contains("grupo") &&
          NetworkUtils.isOnline(context)
       )
    {
      final String username = preferences.getString("username", "");
      final String password = preferences.getString("password", "");
      showProgress();
      api.login(username, password, new ApiResponseHandler()
      {
        @Override
        public void onSuccess (JSONObject j)
        {
          App.EnviaHit(context, "SplashScreen", "Login Automatico - Sucesso");

          api.parseLogin(username, password, j, true, true);

          Intent i = new Intent(context, LauncherActivity.class);
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
            Intent.FLAG_ACTIVITY_TASK_ON_HOME);
          context.startActivity(i);
        }

        @Override
        public void onError (int errno, ArrayList<String> errmsg)
        {
          dismissProgress();

          showLoginScreen();
        }
      });
    }
    else
    {
      showLoginScreen();
    }
  }

  private void showLoginScreen ()
  {
    // Vai para a LoginActivity
    Intent i = new Intent(context, LoginActivity.class);
    // CLEAR_TOP clears any activities above an existing LoginActivity in the task instead of
    // stacking another one.
    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(i);
  }

  @Override
  protected void onDestroy ()
  {
    super.onDestroy();
    // Dismisses the progress dialog shown during login, which may still be open if the activity is
    // destroyed while the request runs.
    dismissProgress();
  }
}
