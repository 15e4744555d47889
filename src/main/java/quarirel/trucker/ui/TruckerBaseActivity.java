/*
 * Adds an optional GPS check to BaseActivity. When a subclass sets needGPS, every onResume with an
 * empty "latitude" parameter shows a dialog whose OK button opens the system location settings.
 */
package quarirel.trucker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import quarirel.commons.App;
import quarirel.commons.ui.BaseActivity;
import quarirel.trucker.ui.dialogs.CancelarConfirmarDialog;

public class TruckerBaseActivity extends BaseActivity
{
  Boolean needGPS;

  public TruckerBaseActivity ()
  {
    // Defaults to false, so screens that never set it skip the check.
    this.needGPS = false;
  }

  @Override
  protected void onCreate (Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume ()
  {
    super.onResume();

    if (needGPS)
    {
      checkGPS();
    }
  }

  private void checkGPS()
  {
    if (App.getParam(context, "latitude").isEmpty())
    {
      new CancelarConfirmarDialog(context)
      {
        @Override
        public void onClickOK (View v)
        {
          Intent gpsOptionsIntent = new Intent(
            android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
          TruckerBaseActivity.this.startActivity(gpsOptionsIntent);
        }
      }.carregarSemGPS();
    }
  }

}
