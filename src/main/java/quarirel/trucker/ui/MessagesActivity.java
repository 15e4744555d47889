/*
 * Shows conversations in three collapsible sections, each fed by one array of a message summary
 * response: freight, offer and lot messages. On each resume, loadData requests the summary and the
 * contact list, and setTimer starts a ten-second poll that fetches the summary again on a
 * background thread and applies it on the UI thread. Every load rebuilds the three message lists
 * and their adapters, which the row taps index, then opens or closes each section and applies
 * visibility rules from the company type. onPause cancels the poll, so it runs only while the
 * screen is resumed.
 */
package quarirel.trucker.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import quarirel.commons.bean.Contact;
import quarirel.commons.bean.Mensagem;
import quarirel.commons.model.ContactModel;
import quarirel.commons.model.MensagemModel;
import quarirel.commons.ui.BaseActivity;
import quarirel.commons.utils.ApiResponseHandler;
import quarirel.trucker.R;
import quarirel.trucker.ui.adapters.MessageChatAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Views are bound in loadComponents before any listener is set, while the message lists and
 * adapters stay null until the first summary arrives.
 */
public class MessagesActivity extends BaseActivity {
	private TextView tvTituloTransportadora, tvTituloCaminhoneiro,tvTituloDonoCarga;
	private View viewCaminhoneiro, viewDono;
	private RelativeLayout btnConversaTransportadora, btnConversaDonoCarga, btnConversaCaminhoneiros; 
    private ListView listaConversasTransportadoras, listaConversasDonoCarga, listaConversasCaminhoneiros;
    private Button btnMenu;
    private MessageChatAdapter adapterTransportadora, adapterCaminhoneiro, adapterDonoCarga;
    private ImageView ivArrowDonoCarga, ivArrowTransportadora, ivArrowCaminhoneiro;

    private List<Mensagem> mensagensTransportadoras,mensagensCaminhoneiros, mensagensDonoCarga;
    /**
     * Filled by the contacts request in loadData; the new-message dialog reads it both to build
     * its choices and to pick the contact it passes on.
     */
    private ArrayList<Contact> contatos;
    

    /**
     * A new Timer is built by setTimer on every resume, because a cancelled Timer cannot schedule
     * again.
     */
    private 	Timer timer;
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messages);
		loadComponents();
		loadActions();
		// All three sections start collapsed; the show-false branch touches no adapter, so these
		// calls work before any data exists.
		showMensagensTransportadora(false);
		showMensagensDonoCarga(false);
		showMensagensCaminhoneiro(false);
	}
	
	private void loadComponents() {
		btnMenu					    = (Button) findViewById(R.id.btnMenu);  
		ImageView btnNovaMensagem	= (ImageView) findViewById(R.id.btnNovaMensagem);
		btnNovaMensagem.setOnClickListener(v -> {
			// Dialog items are the contact descriptions in list order, so the chosen index i
			// selects the same Contact that goes out as the "contato" extra.
			String[] nomes = new String[contatos.size()];
			for (int i = 0; i < nomes.length; i++) nomes[i] = contatos.get(i).description;
			new AlertDialog.Builder(context).setItems(nomes, (d, i) -> startActivity(new Intent(context, NovaMensagemActivity.class).putExtra("contato", contatos.get(i)))).show();
		});
		listaConversasTransportadoras 	= (ListView)findViewById(R.id.listaConversasTransportadoras);
		listaConversasCaminhoneiros 	= (ListView)findViewById(R.id.listaConversasCaminhoneiros);
		listaConversasDonoCarga 		= (ListView)findViewById(R.id.listaConversasDonoCarga);
		btnConversaTransportadora       = (RelativeLayout) findViewById(R.id.btnConversaTransportadora);
		btnConversaCaminhoneiros        = (RelativeLayout) findViewById(R.id.btnConversaCaminhoneiros);
		btnConversaDonoCarga      		= (RelativeLayout) findViewById(R.id.btnConversaDonoCarga);
		tvTituloTransportadora = (TextView) findViewById(R.id.tvTituloTransportadora);
		tvTituloCaminhoneiro = (TextView) findViewById(R.id.tvTituloCaminhoneiro);
		tvTituloDonoCarga	  = (TextView) findViewById(R.id.tvTituloDonoCarga);
		ivArrowTransportadora = (ImageView) findViewById(R.id.ivArrowTransportadora);
		ivArrowCaminhoneiro = (ImageView) findViewById(R.id.ivArrowCaminhoneiro);
		ivArrowDonoCarga 	= (ImageView) findViewById(R.id.ivArrowDonoCarga);
		viewCaminhoneiro = findViewById(R.id.viewCaminhoneiro);
		viewDono = findViewById(R.id.viewDono);
	}
	
	private void loadActions() {
		
		// The menu button only finishes this activity.
		btnMenu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		
		listaConversasTransportadoras.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int i, long id) {
	            Intent it = new Intent(context, MessagesDetailActivity.class);
	            // The position indexes mensagensTransportadoras. It and the adapter are built from
	            // the same parsed array on every load.
	            it.putExtra("freight_uuid", mensagensTransportadoras.get(i).freight.uuid);
	            it.putExtra("message_uuid", mensagensTransportadoras.get(i).uuid);
	            startActivity(it);
			}
		});

		// Each offer row here must carry a freight, since its uuid is read without a null check,
		// unlike the lot list below.
		listaConversasCaminhoneiros.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int i, long id) {
	            Intent it = new Intent(context, MessagesDetailActivity.class);
	            it.putExtra("freight_uuid", mensagensCaminhoneiros.get(i).freight.uuid);
	            it.putExtra("message_uuid", mensagensCaminhoneiros.get(i).uuid);
	            startActivity(it);
			}
		});
		
		listaConversasDonoCarga.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int i, long id) {
	            Intent it = new Intent(context, MessagesDetailActivity.class);
	            // A lot row may refer to a freight, an offer or a lot, so only the parts present
	            // are passed: offer_id counts as present when above zero, and message_uuid is
	            // always sent.
	            if(mensagensDonoCarga.get(i).freight != null)
	            	it.putExtra("freight_uuid", mensagensDonoCarga.get(i).freight.uuid);
	            if(mensagensDonoCarga.get(i).offer_id > 0)
	            	it.putExtra("offer_id",     mensagensDonoCarga.get(i).offer_id);
	            if(mensagensDonoCarga.get(i).lot != null)
	            	it.putExtra("lot_uuid", mensagensDonoCarga.get(i).lot.uuid);
	            it.putExtra("message_uuid", mensagensDonoCarga.get(i).uuid);
	            startActivity(it);
			}
		});
		
		// Each header toggles its section by its list's current visibility; tapping to open an
		// empty section keeps it closed and shows a toast instead.
		btnConversaTransportadora.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listaConversasTransportadoras.getVisibility() == View.VISIBLE) {
					showMensagensTransportadora(false);
				}else {
					showMensagensTransportadora(true);
				}
				
			}
		});
		
		btnConversaCaminhoneiros.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listaConversasCaminhoneiros.getVisibility() == View.VISIBLE) {
					showMensagensCaminhoneiro(false);
				}else {
					showMensagensCaminhoneiro(true);
				}
				
			}
		});
		
		btnConversaDonoCarga.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listaConversasDonoCarga.getVisibility() == View.VISIBLE) {
					showMensagensDonoCarga(false);
				}else {
					showMensagensDonoCarga(true);
				}
				
			}
		});
		
	}

	/**
	 * Starts two separate requests: the summary, which fills titles, lists and visibility, and the
	 * contacts, whose callbacks alone dismiss the progress indicator.
	 */
	private void loadData() {
		
    	api.getSumarioMensagens(new ApiResponseHandler() {

			@Override
			public void onSuccess(JSONObject j) {
				try {
				
					// Titles come from the "titles" object under the same keys as the three
					// message arrays.
					tvTituloTransportadora.setText(j.getJSONObject("titles").getString("freight_messages"));
					tvTituloCaminhoneiro.setText(j.getJSONObject("titles").getString("offer_messages"));
					tvTituloDonoCarga.setText(j.getJSONObject("titles").getString("lot_messages"));

					// A missing key or parse error here jumps to the catch below and skips every
					// later section in this block; the company-type block still runs because it
					// has its own try.
					mensagensTransportadoras = MensagemModel.getMensagens(j.getJSONArray("freight_messages"));
				
			        // Each array replaces its adapter, so the rows shown are the ones a tap indexes.
			        // A non-empty array expands the section and an empty one collapses it.
			        adapterTransportadora = new MessageChatAdapter(context, mensagensTransportadoras);
			        listaConversasTransportadoras.setAdapter(adapterTransportadora);
			        // show(true) is only reached here with a non-empty list, so the empty-section
			        // toast never appears on load, only when a header is tapped.
			        if (mensagensTransportadoras.size() > 0) {
			        	showMensagensTransportadora(true);
			        }else{
			        	showMensagensTransportadora(false);
			        }		

			        mensagensCaminhoneiros = MensagemModel.getMensagens(j.getJSONArray("offer_messages"));
					
			        adapterCaminhoneiro = new MessageChatAdapter(context, mensagensCaminhoneiros);
			        listaConversasCaminhoneiros.setAdapter(adapterCaminhoneiro);
			        if (mensagensCaminhoneiros.size() > 0) {
			        	showMensagensCaminhoneiro(true);
			        }else{
			        	showMensagensCaminhoneiro(false);
			        }
			        
			        mensagensDonoCarga = MensagemModel.getMensagens(j.getJSONArray("lot_messages"));
					
			        adapterDonoCarga = new MessageChatAdapter(context, mensagensDonoCarga);
			        listaConversasDonoCarga.setAdapter(adapterDonoCarga);
			        if (mensagensDonoCarga.size() > 0) { 
			        	showMensagensDonoCarga(true);
			        }else{
			        	showMensagensDonoCarga(false);
			        }

				}catch(Exception ex){
					Log.e("MessagesActivity", ((ex.getMessage() == null ? "" : ex.getMessage())) );
				}

				try {
					// Type "T" forces the lot section and its list visible whatever its message
					// count, while "C" hides the lot and offer sections, leaving only freight. A
					// null company or type is caught by the empty catch and changes nothing.
					if (app.company.type.equals("T")) {
						btnConversaDonoCarga.setVisibility(View.VISIBLE);
						viewDono.setVisibility(View.VISIBLE);
						listaConversasDonoCarga.setVisibility(View.VISIBLE);
					}else if(app.company.type.equals("C")) {
						btnConversaDonoCarga.setVisibility(View.GONE);
						viewDono.setVisibility(View.GONE);
						listaConversasDonoCarga.setVisibility(View.GONE);
						btnConversaCaminhoneiros.setVisibility(View.GONE);
						viewCaminhoneiro.setVisibility(View.GONE);
						listaConversasCaminhoneiros.setVisibility(View.GONE);
					}
				} catch(Exception ex) {

				}

			}

			@Override
			public void onError(int errno, ArrayList<String> errmsg) {
				Log.e("MessagesActivity", errmsg.get(0));
			}});
    	
    	// Shown after the summary request is issued; it is dismissed on either outcome of the
    	// contacts request, not the summary.
    	showProgress();
    	
    	api.getContatos(new ApiResponseHandler() {
			@Override
			public void onSuccess(JSONObject j) {
				j.toString();
				// Replaces the whole contact list, so the dialog always offers the latest
				// response.
				contatos = ContactModel.getContacts(j);
				dismissProgress();
			}

			@Override
			public void onError(int errno, ArrayList<String> errmsg) {
				dismissProgress();
				Log.e("MessagesActivity", errmsg.get(0));
				
			}
		});
	}
   
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every return to the screen, then starts a fresh poll whose first refresh
		// comes ten seconds later.
		loadData();
		setTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancelling stops future runs only; a refresh already started in an AsyncTask still
		// finishes and updates the views.
		timer.cancel();
	}

	@Override
	protected void onDestroy() {
		// A second cancel after onPause has no further effect on the Timer.
		timer.cancel();
		super.onDestroy();
	}
	
	private void setTimer()  {
		timer = new Timer();
		MensagemTimerTask timerTask = new MensagemTimerTask(); 
		// First run after 10000 ms, then repeated with a 10000 ms delay between runs, on the
		// Timer's own thread.
		timer.schedule(timerTask,10000,10000);	
	}
	
	/**
	 * Expanding needs a non-empty adapter. Before the first response the adapter is null, so the
	 * exception is caught and logged, and the section stays as it was.
	 */
	private void showMensagensTransportadora(boolean show) {
		try {
		// show true is only a request: the section opens with an up arrow when the adapter holds
		// messages, otherwise it closes with a down arrow and a toast. show false closes it
		// without reading the adapter.
		if(show) {
			if(adapterTransportadora.mensagens.size()> 0) {
				listaConversasTransportadoras.setVisibility(View.VISIBLE);
				ivArrowTransportadora.setImageResource(R.drawable.meusfretes_arrowup);
			}else {
				listaConversasTransportadoras.setVisibility(View.GONE);
				ivArrowTransportadora.setImageResource(R.drawable.meusfretes_arrowdown);
				Toast.makeText(this.getApplicationContext(), "Você não possui mensagens de transportadoras!", Toast.LENGTH_SHORT).show();
			}
		}else {
			listaConversasTransportadoras.setVisibility(View.GONE);
			ivArrowTransportadora.setImageResource(R.drawable.meusfretes_arrowdown);
		}
		}catch(Exception ex) {
			Log.e("MessagesActivity", ((ex.getMessage() == null ? "" : ex.getMessage())) );			
		}
	}

	
	/**
	 * Mirrors the freight section for offer messages, using the same open and close rules and
	 * arrow images.
	 */
	private void showMensagensCaminhoneiro(boolean show) {
		try {
		if(show) {
			if(adapterCaminhoneiro.mensagens.size()> 0) {
				listaConversasCaminhoneiros.setVisibility(View.VISIBLE);
				ivArrowCaminhoneiro.setImageResource(R.drawable.meusfretes_arrowup);
			}else {
				listaConversasCaminhoneiros.setVisibility(View.GONE);
				ivArrowCaminhoneiro.setImageResource(R.drawable.meusfretes_arrowdown);
				Toast.makeText(this.getApplicationContext(), "Você não possui mensagens de caminhoneiros!", Toast.LENGTH_SHORT).show();
			}
		}else {
			listaConversasCaminhoneiros.setVisibility(View.GONE);
			ivArrowCaminhoneiro.setImageResource(R.drawable.meusfretes_arrowdown);
		}
		}catch(Exception ex) {
			Log.e("MessagesActivity", ((ex.getMessage() == null ? "" : ex.getMessage())) );			
		}
	}
	
	/**
	 * Mirrors the other sections for lot messages; in loadData and in the timed refresh the
	 * company-type rules run afterwards and may still override what this sets.
	 */
	private void showMensagensDonoCarga(boolean show) {
		try {
		
		if(show) {
			if(adapterDonoCarga.mensagens.size()> 0) {
				listaConversasDonoCarga.setVisibility(View.VISIBLE);
				ivArrowDonoCarga.setImageResource(R.drawable.meusfretes_arrowup);
			}else {
				listaConversasDonoCarga.setVisibility(View.GONE);
				ivArrowDonoCarga.setImageResource(R.drawable.meusfretes_arrowdown);
				Toast.makeText(this.getApplicationContext(), "Você não possui mensagens de Originadores de Carga!", Toast.LENGTH_SHORT).show();
			}
		}else {
			listaConversasDonoCarga.setVisibility(View.GONE);
			ivArrowDonoCarga.setImageResource(R.drawable.meusfretes_arrowdown);
		}
		}catch(Exception ex) {
			Log.e("MessagesActivity", ((ex.getMessage() == null ? "" : ex.getMessage())) );			
		}

	}
    /* Timer task para atualização de mensagens */
    private class MensagemTimerTask extends TimerTask {

		@Override
		public void run() {

			AsyncTask<Void, Void, Void> tarefa = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						// doInBackground runs off the UI thread, so every view change from this
						// response is posted with runOnUiThread.
						api.getSumarioMensagensSync(new ApiResponseHandler() {

							@Override
							public void onSuccess(JSONObject j) {
								runOnUiThread(() -> {
								try {

									tvTituloTransportadora.setText(j.getJSONObject("titles").getString("freight_messages"));
									tvTituloCaminhoneiro.setText(j.getJSONObject("titles").getString("offer_messages"));
									tvTituloDonoCarga.setText(j.getJSONObject("titles").getString("lot_messages"));

									// Same rebuild as loadData: each poll replaces lists and
									// adapters, so a section the user closed opens again on the
									// next poll whenever its array has messages, and closes when
									// the array is empty.
									mensagensTransportadoras = MensagemModel.getMensagens(j.getJSONArray("freight_messages"));

									adapterTransportadora = new MessageChatAdapter(context, mensagensTransportadoras);
									listaConversasTransportadoras.setAdapter(adapterTransportadora);
									if (mensagensTransportadoras.size() > 0) {
										showMensagensTransportadora(true);
									}else{
										showMensagensTransportadora(false);
									}

									mensagensCaminhoneiros = MensagemModel.getMensagens(j.getJSONArray("offer_messages"));

									adapterCaminhoneiro = new MessageChatAdapter(context, mensagensCaminhoneiros);
									listaConversasCaminhoneiros.setAdapter(adapterCaminhoneiro);
									if (mensagensCaminhoneiros.size() > 0) {
										showMensagensCaminhoneiro(true);
									}else{
										showMensagensCaminhoneiro(false);
									}

									mensagensDonoCarga = MensagemModel.getMensagens(j.getJSONArray("lot_messages"));

									adapterDonoCarga = new MessageChatAdapter(context, mensagensDonoCarga);
									listaConversasDonoCarga.setAdapter(adapterDonoCarga);
									if (mensagensDonoCarga.size() > 0) {
										showMensagensDonoCarga(true);
									}else{
										showMensagensDonoCarga(false);
									}

									// As in the first load, "T" forces the lot section visible
									// and "C" hides both the lot and offer sections. Other types
									// leave visibility as the show calls set it.
									if (app.company.type.equals("T")) {
										btnConversaDonoCarga.setVisibility(View.VISIBLE);
										viewDono.setVisibility(View.VISIBLE);
										listaConversasDonoCarga.setVisibility(View.VISIBLE);
									}else if(app.company.type.equals("C")){
										btnConversaDonoCarga.setVisibility(View.GONE);
										viewDono.setVisibility(View.GONE);
										listaConversasDonoCarga.setVisibility(View.GONE);
										btnConversaCaminhoneiros.setVisibility(View.GONE);
										viewCaminhoneiro.setVisibility(View.GONE);
										listaConversasCaminhoneiros.setVisibility(View.GONE);
									}

								}catch(Exception ex){
									// Any failure while applying this response is logged, and
									// sections after the failing one keep their previous lists and
									// adapters.
									Log.e("MessagesActivity", ((ex.getMessage() == null ? "" : ex.getMessage())) );
								}
								});
							}

							@Override
							public void onError(int errno, ArrayList<String> errmsg) {
								Log.e("MessagesActivity", errmsg.get(0));
							}
						});
					}catch(Exception ex) {
						// Exceptions thrown by the sync call itself are logged here and the task
						// ends; the timer still schedules the next run.
						Log.e("MessagesActivity", ((ex.getMessage() == null ? "" : ex.getMessage())) );
					}

					return null;
				}
			};
			
			// From API 11 execute runs tasks one at a time on a serial executor, so the pool
			// executor is chosen to run this refresh alongside other AsyncTasks; older versions
			// use plain execute.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				tarefa.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else {
				tarefa.execute();
			}
	    	

        }
    }
}
