/*
 * Lets the driver pick a vehicle type and a body type before moving on to VehicleActivity. The two
 * spinners serve only as labels: each holds a one-item adapter with a prompt or the chosen
 * description. A tap opens a OneChoiceDialog that sets truckType or truckModel from the lists of
 * active entries. The advance button checks that both are chosen and passes their ids as extras.
 */
package quarirel.trucker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import quarirel.commons.bean.TruckModel;
import quarirel.commons.bean.TruckType;
import quarirel.commons.model.TruckModelModel;
import quarirel.commons.model.TruckTypeModel;
import quarirel.commons.ui.BaseActivity;
import quarirel.commons.ui.dialogs.OKDialog;
import quarirel.trucker.R;
import quarirel.trucker.ui.dialogs.OneChoiceDialog;

import java.util.ArrayList;

public class TipoVeiculoActivity extends BaseActivity
{
  private Button btnMenu;
  private Spinner caminhoes;
  private Spinner carrocerias;
  /**
   * Both are null until chosen in the dialogs. The caminhoes spinner sets truckType and the
   * carrocerias spinner sets truckModel, and confirming an empty selection sets them back to null.
   */
  private TruckType truckType;
  private TruckModel truckModel;
  private LinearLayout btnAvancar;

  @Override
  protected void onCreate (Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_tipo_veiculo);

    loadComponents();
    loadActions();

    loadTitleCaminhao("Escolha um tipo de veículo");
    loadTitleCarroceria("Escolha um tipo de carroceria");
  }

  /**
   * Replaces the spinner's adapter with one holding only the given text and selects it, so the
   * spinner shows that text. loadTitleCarroceria does the same for the body spinner.
   */
  private void loadTitleCaminhao (String title)
  {
    ArrayList<String> listSimples = new ArrayList<>();
    listSimples.add(title);
    ArrayAdapter<String> adapter = new ArrayAdapter<>(
      context, android.R.layout.simple_list_item_1, listSimples);
    caminhoes.setAdapter(adapter);
    caminhoes.setSelection(0);
  }

  private void loadTitleCarroceria (String title)
  {
    ArrayList<String> listSimples = new ArrayList<>();
    listSimples.add(title);
    ArrayAdapter<String> adapter = new ArrayAdapter<>(
      context, android.R.layout.simple_list_item_1, listSimples);
    carrocerias.setAdapter(adapter);
    carrocerias.setSelection(0);
  }

  private void loadComponents ()
  {
    btnMenu = findViewById(R.id.btnMenu);
    caminhoes = findViewById(R.id.caminhoes);
    carrocerias = findViewById(R.id.carrocerias);
    btnAvancar = findViewById(R.id.btnAvancar);
  }

  private void loadActions ()
  {
    btnMenu.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick (View view)
      {
        TipoVeiculoActivity.this.finish();
      }
    });

    btnAvancar.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick (View view)
      {
        // Vehicle type is checked before body type, so with neither chosen only the vehicle
        // message appears.
        if (truckType == null)
        {
          new OKDialog(context).carregarFormFailEscolherVeiculo();
        }
        else if (truckModel == null)
        {
          new OKDialog(context).carregarFormFailEscolherCarroceria();
        }
        else
        {
          //Tudo ok, avance
          Intent intent = new Intent(context, VehicleActivity.class);
          // The body choice travels under the key TruckModel and the vehicle choice under
          // TruckType.
          intent.putExtra("TruckModel", truckModel.id);
          intent.putExtra("TruckType", truckType.id);
          startActivity(intent);
        }
      }
    });

    caminhoes.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch (View v, MotionEvent event)
      {
        // Every touch event is consumed except ACTION_UP, which opens the choice dialog and then
        // returns false so the event passes on.
        boolean isConsumed = true;

        if (event.getAction() == MotionEvent.ACTION_UP)
        {
          final OneChoiceDialog dialog = new OneChoiceDialog(TipoVeiculoActivity.this.context);
          // The current choice, which may be null, is passed to the dialog when it is built.
          dialog.carregarEscolhaCaminhao(truckType).setOnClickListener(
            new View.OnClickListener()
            {
              @Override
              public void onClick (View view)
              {
                // Only the button tagged "positivo" applies the choice. Any other button just
                // closes the dialog, and the earlier choice stays.
                if (view.getTag().equals("positivo"))
                {
                  if (dialog.getChekedId() != null) //Há um veículo selecionado
                  {
                    // The checked id is passed to get on TruckTypeModel.GetActives(), and the
                    // resulting entry's description becomes the spinner label.
                    truckType = TruckTypeModel.GetActives().get(
                      dialog.getChekedId());
                    loadTitleCaminhao(truckType.description);
                  }
                  else //Seleção zerada
                  {
                    // With nothing checked, confirming clears the choice and restores the prompt.
                    truckType = null;
                    loadTitleCaminhao("Escolha um tipo de veículo");
                  }
                }

                dialog.dismiss();
              }
            }
          ).show();

          isConsumed = false;
        }

        return isConsumed;
      }
    });

    carrocerias.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch (View v, MotionEvent event)
      {
        boolean isConsumed = true;

        // Follows the same flow as the vehicle spinner, but for the body type, using
        // TruckModelModel and truckModel.
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
          final OneChoiceDialog dialog = new OneChoiceDialog(TipoVeiculoActivity.this.context);
          dialog.carregarEscolhaCarroceria(truckModel).setOnClickListener(
            new View.OnClickListener()
            {
              @Override
              public void onClick (View view)
              {
                if (view.getTag().equals("positivo"))
                {
                  if (dialog.getChekedId() != null) //Há uma carroceria selecionada
                  {
                    truckModel = TruckModelModel.GetActives().get(
                      dialog.getChekedId());
                    loadTitleCarroceria(truckModel.description);
                  }
                  else //Seleção zerada
                  {
                    truckModel = null;
                    loadTitleCarroceria("Escolha um tipo de carroceria");
                  }
                }

                dialog.dismiss();
              }
            }
          ).show();

          isConsumed = false;
        }

        return isConsumed;
      }
    });
  }
}
