/*
 * Shows the user's credit balance and gives buttons to buy credits and to validate a coupon. The
 * credit block starts hidden with empty text and is only made visible, with a layout animation,
 * after creditosBuscar succeeds. Users without the cc_write right never see the buy or coupon
 * buttons.
 */
package quarirel.trucker.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import quarirel.commons.App;
import quarirel.commons.ui.BaseActivity;
import quarirel.commons.ui.dialogs.OKDialog;
import quarirel.commons.utils.ApiResponseHandler;
import quarirel.trucker.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class CreditosActivity extends BaseActivity {

	private TextView tvCredito;
	private Button btnMenu;
	private Button btnComprar;
	private Button btnCupom;
	private LinearLayout llCreditos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_creditos);
		
		loadComponents();
		animateButtons();
		loadActions();
		loadCreditos();
		
		// The buttons are hidden after their listeners are set, so the listeners stay attached but
		// cannot be reached.
		if(!app.right.cc_write){
			btnComprar.setVisibility(View.GONE);
			btnCupom.setVisibility(View.GONE);
		}
	}
	
	@SuppressWarnings("deprecation")
	private void animateVisible() {

		// Layout animation is only set above Honeycomb; on older versions the block simply appears
		// when made visible.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			AnimationSet set = new AnimationSet(true);

			// Each child fades in over 250 ms while sliding in from one width to its right over
			// 150 ms, and the controller starts each child a quarter of the animation's duration
			// after the previous one.
			Animation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(250);
			set.addAnimation(animation);

			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

			animation.setDuration(150);
			set.addAnimation(animation);

			LayoutAnimationController controller = new LayoutAnimationController(
					set, 0.25f);
			// The layout animation is set before llCreditos is made visible, so it runs when the
			// block is first shown.
			llCreditos.setLayoutAnimation(controller);
		}
	}
	
	private void animateButtons() {
		View parent = ((View)btnComprar.getParent());
		if(parent.getHeight() != 0){
		} 
	}
	
	private void loadCreditos() {
		api.creditosBuscar(new ApiResponseHandler() {
			
			@Override
			public void onSuccess(JSONObject response) {
				try {
					// The balance string is put between a currency prefix and a fixed ",00", so a
					// balance of "50" shows as "R$ 50,00". If "balance" is missing, getString
					// throws and the block stays hidden.
					tvCredito.setText("R$ " + response.getString("balance") + ",00");
					
					animateVisible();
					animateButtons();
					
					llCreditos.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					Log.e("CreditosActivity", e.getMessage());
				}
			}
			
			@Override
			public void onError(int errno, ArrayList<String> errmsg) {
				new OKDialog(context).alert(errmsg.get(0));
			}
		});
	}

	private void loadComponents() {
		btnMenu = (Button) findViewById(R.id.btnMenu);
		tvCredito = (TextView) findViewById(R.id.tvCredito);
		btnComprar = (Button) findViewById(R.id.btnComprar);
		btnCupom = (Button) findViewById(R.id.btnCupom);
		llCreditos = (LinearLayout) findViewById(R.id.llCreditos);
		
		llCreditos.setVisibility(View.GONE);
		tvCredito.setText("");
	}

	private void loadActions() {
		btnMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btnComprar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Buying only shows a notice; no purchase request is made here.
				new OKDialog(context).alert("Você poderá comprar créditos em breve!");
			}
		});

		btnCupom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				App.EnviaHit(context, "CreditosScreen - Validação de cupom", "CreditosScreeen - Validação de cupom");
				
				// Coupon validation is handled by ValidarCreditosActivity, which is opened on top
				// of this screen.
				Intent intent = new Intent(context, ValidarCreditosActivity.class);
				startActivity(intent);
				
			}
		});

	}

}
