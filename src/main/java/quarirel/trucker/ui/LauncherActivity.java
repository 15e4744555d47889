/*
 * Home screen of the app. On create it either sends a user whose cellphone is not validated to SMS
 * verification and closes, or it builds the menu and wires its buttons. It then opens the tutorial
 * for a first-time user, fills the warning ticker and starts the location service. A stored
 * "oferta_push" value makes it open the panel at once, and that click consumes the value. Each
 * resume fetches badge counts for the freights and messages buttons. All permission checks read
 * app.right, and all tickers read app.user and app.company.
 */
package quarirel.trucker.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import quarirel.commons.App;
import quarirel.commons.ui.BaseActivity;
import quarirel.commons.ui.dialogs.OKDialog;
import quarirel.commons.utils.ApiResponseHandler;
import quarirel.commons.utils.NetworkUtils;
import quarirel.commons.utils.Progress;
import quarirel.trucker.R;
import quarirel.trucker.services.LocationBroadcastReceiver;
import quarirel.trucker.ui.custom.BadgeView;

import java.util.ArrayList;

import org.json.JSONObject;

public class LauncherActivity extends BaseActivity{

	/**
	 * Attached to the messages button in carregaComponentes; its text and visibility are set only
	 * by parseSuccessResult.
	 */
	private BadgeView badgeMensagens;
	private BadgeView badgeMeusFretes;

	/**
	 * Single ticker shared by all checks in verificaTickers; hidden at start and shown only when a
	 * check applies.
	 */
	private TextView botaoMensagens;

	private LinearLayout btnPanel;

	/**
	 * Back does nothing here, so this screen cannot be left with the back button.
	 */
	@Override
	public void onBackPressed() {}

	/**
	 * Opens the tutorial only when the device is online, a user is loaded and App.isFirstTimeUser
	 * reports true for that user's uuid; otherwise it does nothing.
	 */
	private void verificaFirstTime() {

		if (NetworkUtils.isOnline(context)) {
			if (app.user != null) {
				if (App.isFirstTimeUser(this, app.user.uuid)) {
					Intent intent = new Intent(context, TutorialActivity.class);
					startActivity(intent);
				}
			}
		}
	}

	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A null user skips this redirect and gets the normal screen; on the redirect path the
		// layout is never inflated.
		if(app.user != null && !app.user.isCellphoneValidated()){
			startActivity(new Intent(this, SMSActivity.class));
			finish();
		}else{
			setContentView(R.layout.activity_launcher);		

			carregaComponentes();

			verificaFirstTime();
			verificaTickers();
			LocationBroadcastReceiver.loadLocationService(context);			
			
			// Must run after carregaComponentes, which assigns btnPanel; the panel click reads
			// this value, passes it on and clears it, so the offer opens once.
			if(!App.getParam(context, "oferta_push").isEmpty()){				
				btnPanel.performClick();
			}
		}
	}

	/**
	 * The three checks share one TextView; each that applies sets its own text and listener.
	 * The last check that applies decides what the ticker shows; with none it stays hidden.
	 */
	private void verificaTickers() {

		try {
			//Caminhao
			if ((app.company != null)) {
				// A company with no trucks registered gets a ticker leading to vehicle
				// registration.
				if (app.company.truck_quantity == 0) {
					botaoMensagens.setText("Você precisa cadastrar pelo menos um caminhão para poder aceitar fretes. Complete seu cadastro.");
					botaoMensagens.setVisibility(View.VISIBLE);

					botaoMensagens.setOnClickListener(new OnClickListener() {						
						public void onClick(View v) {	
							App.EnviaHit(context, "LauncherScreen - Ticker Completar cadastro veiculo");
							startActivity(new Intent(context, TipoVeiculoActivity.class));
						}
					});
				}
			}

			//Cadastro
			if ((app.company != null)) {
				if (app.company.completed == false) {
					botaoMensagens.setText("Seu cadastro está incompleto. Complete para poder realizar realizar transações");
					botaoMensagens.setVisibility(View.VISIBLE);
					botaoMensagens.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							App.EnviaHit(context, "LauncherScreen - Ticker Completar cadastro");
							// Opening the profile needs the my_read right, a connection and a user
							// whose grupo is set; otherwise a forbidden or offline alert is shown.
							if (app.right.my_read == true) {

								if (NetworkUtils.isOnline(context) && app.user != null && app.user.grupo != null) {
									Intent intent = new Intent(context, MyProfileActivity.class);

									// Only users whose grupo is "2" or "3" get the "Driver" extra
									// carrying their own uuid.
									if ((app.user.grupo.equalsIgnoreCase("2")) || (app.user.grupo.equalsIgnoreCase("3"))) {
										intent.putExtra("Driver", app.user.uuid);
									}

									startActivity(intent);
								} else {
									new OKDialog(LauncherActivity.this);
									new OKDialog(context).alert("Desculpe, você não tem conexão a Internet.");
								}									

							} else {
								OKDialog dialog = new OKDialog(LauncherActivity.this);
								dialog.alertForbidden();
							}
						}
					});
				}
			}

			//Ativar E-mail
			if (app.user != null) {
				if (app.user.isValidated() == false) {
					botaoMensagens.setText("Você precisa confirmar seu email. Clique aqui para enviarmos novo email de confirmação.");
					botaoMensagens.setVisibility(View.VISIBLE);
					botaoMensagens.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							showProgress();

							api.reenvioEmail(new ApiResponseHandler() {

								@Override
								public void onSuccess(JSONObject j) {

									dismissProgress();

									new OKDialog(context).alert("E-mail enviado com sucesso. Verifique sua caixa de entrada.");

								}

								@Override
								public void onError(int errno, ArrayList<String> errmsg) {

									dismissProgress();

									// Only the first error message returned by the api is shown.
									new OKDialog(context).alert(errmsg.get(0));
								}
							});

						}
					});
				}
			}
		} catch (Exception ex) {
			// Any failure in the ticker checks is logged with an empty text when the exception has
			// no message; the ticker keeps whatever state it had reached.
			Log.e("Launcher", ex.getMessage() == null ? "" : ex.getMessage());
		}

		//Verifica Google Account
		try {
			// Kept in its own try so the Google account warning is still checked when the ticker
			// checks threw.
			if (!deviceHasGoogleAccount()) {
				new OKDialog(context).alert("Você precisa incluir uma conta Google antes de usar este aplicativo. Vá em Configurações > Contas e adicione uma.");
			}
		} catch (Exception ex) {
			Log.e("Launcher", ex.getMessage() == null ? "" : ex.getMessage());		
		}
	}	

	private boolean deviceHasGoogleAccount(){
		AccountManager accMan = AccountManager.get(this);
		Account [] accArray = accMan.getAccountsByType("com.google");
		// True when the AccountManager lists at least one account of type "com.google".
		return accArray.length>=1 ? true:false;
	}

	@Override
	public void onResume(){
		super.onResume();
		// Fetched on every resume so the badge counts refresh whenever the user comes back from
		// another screen.
		loadBullets();
	}

	private void carregaComponentes() {

		btnPanel = (LinearLayout) findViewById(R.id.btnPanel);
		btnPanel.setOnClickListener(new OnClickListener() {						
			@Override
			public void onClick(View view) {

				// Without panel_read a forbidden alert is shown; with it, the panel opens only
				// when online.
				if(!app.right.panel_read){
					OKDialog dialog = new OKDialog(LauncherActivity.this);
					dialog.alertForbidden();
				}else{
					if (NetworkUtils.isOnline(context)) {						
						Intent intent = new Intent(context, PanelActivity.class);
						if(!App.getParam(context, "oferta_push").isEmpty()){		
							intent.putExtra("offer", App.getParam(context, "oferta_push"));
							App.setParam(context, "oferta_push", "");
							App.EnviaHit(context, "LauncherScreen - Carregar badge minha ofertas - Sucesso");
						}
						// With FLAG_ACTIVITY_CLEAR_TOP, an existing PanelActivity in the task is
						// brought forward and the screens above it are closed, so no second copy
						// is stacked.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);						
					} else {							
						new OKDialog(LauncherActivity.this);
						new OKDialog(context).alert("Desculpe, você não tem conexão a Internet.");
					}
				}
			}
		});


		Button btnFreights = (Button) findViewById(R.id.btnFreights);
		btnFreights.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(!app.right.freights_read){
					OKDialog dialog = new OKDialog(LauncherActivity.this);
					dialog.alertForbidden();
				}else{
					startActivity(new Intent(LauncherActivity.this, FreightsActivity.class));
				}
			}
		});

		Button btnMy = (Button) findViewById(R.id.btnMy);
		btnMy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(context, MyActivity.class));
			}
		});

		Button btnMessages = (Button) findViewById(R.id.btnMessages);
		btnMessages.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(context, MessagesActivity.class));
			}
		});

		Button btnReport = (Button) findViewById(R.id.btnReport);
		btnReport.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (NetworkUtils.isOnline(context)) {
					startActivity(new Intent(context, ReportActivity.class));
				} else {
					new OKDialog(context).alert("Desculpe, você não tem conexão a Internet.");
				}
			}
		});

		botaoMensagens = (TextView) findViewById(R.id.botaoMensagens);
		botaoMensagens.setVisibility(View.GONE);

		// Each badge is bound to its button here; parseSuccessResult later sets the numbers.
		badgeMensagens = new BadgeView(this, btnMessages);
		badgeMeusFretes = new BadgeView(this, btnFreights);

	}

	private void loadBullets() {

		api.buscarBullets(new ApiResponseHandler() {

			@Override
			public void onSuccess(JSONObject j) {
				// Parse failures and api errors are ignored, so the badges keep their previous
				// numbers.
				try{
					parseSuccessResult(j);
				}catch(Exception e){}
			}

			@Override
			public void onError(int errno, ArrayList<String> errmsg) {

			}
		});
	}

	/**
	 * Reads bullets.freights and bullets.messages; e.g. freights 3 and messages 0 shows "3" on the
	 * freights badge and hides the messages badge. A missing key throws before any badge changes.
	 */
	private void parseSuccessResult(JSONObject j) {
		try {
			int bulletFrete = j.getJSONObject("bullets").getInt("freights");
			int bulletMensagem = j.getJSONObject("bullets").getInt("messages");

			badgeMensagens.setText(String.valueOf(bulletMensagem));
			badgeMeusFretes.setText(String.valueOf(bulletFrete));

			if (bulletFrete == 0) {
				badgeMeusFretes.hide();
			} else {
				badgeMeusFretes.show();
			}

			if (bulletMensagem == 0) {
				badgeMensagens.hide();
			} else {
				badgeMensagens.show();
			}

		} catch (Exception e) {
			Log.e("Bullets", e.getMessage());
		}
	}
}
