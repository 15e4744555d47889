/*
 * Shows the user's credit balance and lets them redeem a coupon code for more credit through the
 * api object of the base activity. The balance panel starts hidden and is fetched again on every
 * onResume; once a balance arrives it is written with a fixed ",00" suffix and the panel is
 * animated into view. Validating, by the button or by Enter in the code field, shows a progress
 * indicator, sends the code, and on success updates the balance, clears the field and shows a
 * dialog with the coupon value and new balance. API errors appear as an alert with the first error
 * message.
 */
package quarirel.trucker.ui;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import quarirel.commons.App;
import quarirel.commons.ui.BaseActivity;
import quarirel.commons.ui.dialogs.OKDialog;
import quarirel.commons.utils.ApiResponseHandler;
import quarirel.commons.utils.CustomEditText;
import quarirel.trucker.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class ValidarCreditosActivity extends BaseActivity {
	
	private Button btnMenu;
	private LinearLayout btnValidar;
	private TextView tvCredito;
	private CustomEditText etCupom;
	private LinearLayout llCreditos;
	ImageView splash;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_validar_creditos);
		loadComponents();
		loadActions();		
	}
	
	@Override
	public void onResume() {
		super.onResume();		
		// Runs on every return to the foreground, not only after creation, so the shown balance is
		// refreshed whenever the user comes back to this screen.
		loadCreditos();
	}
	
	private void animateVisible() 
	{
		// Only on API levels above Honeycomb; on older devices the panel simply appears without
		// animation.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) 
        {     
        	AnimationSet set = new AnimationSet(true);

			Animation animation1 = new AlphaAnimation(0.0f, 1.0f);
			animation1.setDuration(250);
			set.addAnimation(animation1);

			// Slides each child in from one own-width to the right to its resting place, with no
			// vertical movement.
			Animation animation2 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
			);
			animation2.setDuration(150);
			set.addAnimation(animation2);

			// Each child of llCreditos starts a quarter of the animation's duration after the
			// previous one.
			LayoutAnimationController controller = new LayoutAnimationController(set, 0.25f);
			llCreditos.setLayoutAnimation(controller);
		} 
	}
	
	private void loadCreditos()
	{		
		api.creditosBuscar(new ApiResponseHandler() {
			
			@Override
			public void onSuccess(JSONObject response) {
				try 
				{
					// The balance string is shown with a fixed ",00" suffix, so a balance of "50"
					// reads "R$ 50,00".
					tvCredito.setText("R$ " + response.getString("balance") + ",00");					
					// The layout animation is attached before the panel is made visible on the
					// next line, so that reveal plays it.
					animateVisible();
					llCreditos.setVisibility(View.VISIBLE);
				}
				catch(Exception e) 
				{
					// A missing or malformed "balance" field is only logged; the panel keeps its
					// current visibility and the hit below is still sent.
					Log.e("CreditosActivity", e.getMessage());
				}				
				App.EnviaHit(context,"ValidarCreditosScreen - Carregar creditos - Sucesso");
			}
			
			@Override
			public void onError(int errno, ArrayList<String> errmsg) {
				new OKDialog(context).alert(errmsg.get(0));				
			}
		});
	}
	
	private void validarCupom()
	{
		// The progress indicator opened here is dismissed on both the success and the error path
		// below.
		showProgress();
		api.validarCupom(etCupom.getText().toString() ,new ApiResponseHandler() {
			
			@Override
			public void onSuccess(JSONObject response) {
				try 
				{						
					tvCredito.setText("R$ " + response.getString("balance") + ",00");
					animateVisible();
					etCupom.setText("");
					// Reads the redeemed amount from the nested "coupon" object; if that lookup
					// fails the dialog is skipped, though the balance text and field have already
					// been updated.
					new OKDialog(context).carregarCreditosValidados(response.getJSONObject("coupon").getString("value"), response.getString("balance"));
				}
				catch(Exception e) 
				{
					Log.e("CreditosActivity", e.getMessage());
				}
				// Placed after the catch so the progress indicator closes even when parsing the
				// response throws.
				dismissProgress();
				App.EnviaHit(context,"ValidarCreditosScreen - Validar Cupom - Sucesso");
			}
			
			@Override
			public void onError(int errno, ArrayList<String> errmsg) {
				dismissProgress();
				new OKDialog(context).alert(errmsg.get(0));				
			}
		});
	}
	
	private void loadComponents()
	{
		btnMenu = (Button) findViewById(R.id.btnMenu);
		tvCredito = (TextView) findViewById(R.id.tvCredito);		
		TextView tvLabelCredito = (TextView) findViewById(R.id.tvLabelCredito);		
		etCupom = (CustomEditText) findViewById(R.id.etCupom);		
		btnValidar = (LinearLayout) findViewById(R.id.btnValidar);
		llCreditos = (LinearLayout) findViewById(R.id.llCreditos);
		// Kept hidden until the first balance response arrives in loadCreditos.
		llCreditos.setVisibility(View.GONE);
		tvCredito.setText("");		
		String subtitulo = "Digite o código do seu <b><font color=#44484C>Cupom Cargalis</font></b> e aperte <b><font color=#44484C>Validar</font></b> para ganhar créditos e realizar fretes.";
		// Html.fromHtml turns the bold, coloured tags into spans, and the SPANNABLE buffer type
		// keeps them as spans in the TextView.
		tvLabelCredito.setText(Html.fromHtml(subtitulo), TextView.BufferType.SPANNABLE);
	}
	
	private void loadActions()
	{		
		etCupom.setOnEnterListerner( new CustomEditText.OnEnterListener() {
			
			@Override
			public void onEnter() {				
				// Enter in the coupon field goes through the same click path as tapping the
				// Validar button.
				btnValidar.performClick();				
			}
		});
		btnMenu.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		btnValidar.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				validarCupom();								
			}
		});
	} 
}
