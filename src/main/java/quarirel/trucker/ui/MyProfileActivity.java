/*
 * Shows and edits the signed-in account's profile: personal or company identity, contacts,
 * address, and photos of the profile, the CNH and the RNTRC. onCreate binds the views, wires the
 * listeners, then requests the profile; when it arrives, loadData copies app.user and app.company
 * into the form and picks which sections show. Photos from the gallery or camera come back through
 * onActivityResult and are uploaded, and the returned uuids are kept in the idFoto fields.
 * enviarMeusDados validates the form, posts it, and on success writes the values back into
 * app.user and app.company. The PF/PJ toggles, the driver toggle and showDriver together decide
 * which fields are visible.
 */
package quarirel.trucker.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.loopj.android.http.RequestParams;

import quarirel.commons.App;
import quarirel.commons.bean.CidadeEstado;
import quarirel.commons.model.CompanyModel;
import quarirel.commons.model.UserModel;
import quarirel.commons.ui.BaseActivity;
import quarirel.commons.ui.dialogs.OKDialog;
import quarirel.commons.ui.dialogs.OKDialogCallback;
import quarirel.commons.utils.Api;
import quarirel.commons.utils.ApiResponseHandler;
import quarirel.commons.utils.ImageUtil;
import quarirel.commons.utils.Mask;
import quarirel.commons.utils.Verificador;
import quarirel.trucker.R;
import quarirel.trucker.ui.dialogs.AlterarSenhaDialog;
import quarirel.trucker.ui.dialogs.BuscarCidadeEstadoDialog;
import quarirel.trucker.ui.dialogs.CancelarConfirmarDialog;
import quarirel.trucker.ui.dialogs.OneChoiceDialog;
import quarirel.trucker.ui.dialogs.VerFotoDialog;

import java.io.FileDescriptor;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Screen state is split between the widgets and a few fields: the three photo uuids and the
 * showDriver flag. All of them are read again when the form is posted.
 */
public class MyProfileActivity extends TruckerBaseActivity {

	private Button btnMenu;
	private View view1;
	
	private RelativeLayout rlPessoa;
	private LinearLayout llCNH;
	private LinearLayout llVerCNH;
	private LinearLayout llVerRNTRC;
	private LinearLayout botaoSalvar;
	
	private ToggleButton tbPJ;
	private ToggleButton tbPF;
	private ToggleButton tbMotorista;

	private Button btnAddCNH;
	private Button btnRemoveCNH;
	private Button btnAddRNTRC;
	private Button btnRemoveRNTRC;
	
	private TextView tvDadosPerfil;
	private TextView tvNome;
	private TextView tvSobrenome;
	private TextView tvMotorista;
	private TextView tvCPF;
	private TextView tvCNPJ;
	private TextView tvRazaoSocial;
	private TextView tvCNH;
	private TextView tvVerCNH;
	private TextView tvRNTRC;
	private TextView tvVerRNTRC;
	private TextView tvRG;
	private TextView tvExpedidor;
	
	private ImageView ivPerfil;
	
	private EditText etNome;
	private EditText etSobrenome;
	private EditText etCPF;
	private EditText etSenha;
	private EditText etEmail;
	private EditText etCelular;
	private EditText etCNPJ;
	private EditText etRazaoSocial;
	private EditText etCNH;
	private EditText etRNTRC;
	private EditText etTelefone;
	private EditText etCEP;
	private EditText etEndereco;
	private EditText etNumero;
	private EditText etComplemento;
	private EditText etBairro;
	private EditText etAdicioneCidade;
	private EditText etRG;
	private EditText etExpedidor;
	
	/**
	 * Uuid of the uploaded profile photo. It starts empty, is filled by loadData from
	 * app.user.photo or by a finished upload, and is sent as "photo".
	 */
	private String idFotoPerfil = "";
	/**
	 * Uuid of the CNH photo. An empty value means no photo, and then the add button shows instead
	 * of the "see" link. It is cleared by the remove dialog.
	 */
	private String idFotoCNH = "";
	/**
	 * Uuid of the RNTRC photo, sent as rntrc_photo only for a person (PF). It follows the same
	 * empty-means-none rule as idFotoCNH.
	 */
	private String idFotoRNTRC = "";
	
	/**
	 * True when the intent carries a "Driver" extra. It hides the person/company switch, the
	 * driver toggle and every RNTRC control, including those that mostrarVerImagemRNTRC would
	 * otherwise show.
	 */
	private boolean showDriver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// needGPS is set before super.onCreate runs.
		this.needGPS = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meus_dados);
		
		// Views must be bound before loadActions attaches listeners to them, and before
		// loadMeusDados, whose callback fills them.
		loadComponents();
		loadActions();
		// Starts the profile request. Its callback runs loadData, which reads showDriver, so that
		// flag is set below, on this same call path, before the form is filled.
		loadMeusDados();
		
		//check should show driver info or company info
		this.showDriver = false;
		// With the "Driver" extra, the person/company switch, the driver toggle and the RNTRC
		// entry are hidden, and the header text is changed.
		if (getIntent().hasExtra("Driver")) {
			this.showDriver = true;
			this.rlPessoa.setVisibility(View.GONE);
			this.view1.setVisibility(View.GONE);
			this.tvMotorista.setVisibility(View.GONE);
			this.tbMotorista.setVisibility(View.GONE);
			this.tvRNTRC.setVisibility(View.GONE);
			this.etRNTRC.setVisibility(View.GONE);
			this.btnAddRNTRC.setVisibility(View.GONE);
			this.tvDadosPerfil.setText("DADOS DO MOTORISTA");
		}
		
		// Errors from the company and rights checks are only logged, so the screen still opens.
		try {
			// An account whose company type is "T" loses the person/company switch and the driver
			// toggle, and its RNTRC label is set to "RNTRC:". enviarMeusDados also skips the RNTRC
			// requirement for this type.
			if (this.app.company != null && this.app.company.type.equals("T")) {
				this.rlPessoa.setVisibility(View.GONE);
				this.view1.setVisibility(View.GONE);
				this.tvMotorista.setVisibility(View.GONE);
				this.tbMotorista.setVisibility(View.GONE);
				this.tvRNTRC.setText("RNTRC:");
			}
			
			// Without write permission on the profile, the save button is hidden, so
			// enviarMeusDados can't be reached from this screen.
			if (this.app.right != null && this.app.right.my_profile_write == false) {
				this.botaoSalvar.setVisibility(View.GONE);	
			}	
		}
		catch(Exception ex) {
			Log.e("MeusDados", ex.getMessage() == null ? "" : ex.getMessage());
		}	
	}
	
	/**
	 * Looks up every view by id and attaches the input masks. The masks format the text as it is
	 * typed, so the values later sent to the server carry their punctuation.
	 */
	private void loadComponents() {
		btnMenu = (Button) findViewById(R.id.btnMenu);
		view1 = findViewById(R.id.view1);
		
		rlPessoa = (RelativeLayout) findViewById(R.id.rlPessoa);
		
		tvDadosPerfil = (TextView) findViewById(R.id.tvDadosPerfil);
		ivPerfil = (ImageView) findViewById(R.id.ivPerfil);
		tvNome = (TextView) findViewById(R.id.tvNome);
		etNome = (EditText) findViewById(R.id.etNome);
		tvSobrenome = (TextView) findViewById(R.id.tvSobrenome);
		etSobrenome = (EditText) findViewById(R.id.etSobrenome);
		etEmail = (EditText) findViewById(R.id.etEmail);
		etSenha = (EditText) findViewById(R.id.etSenha);
		etTelefone = (EditText) findViewById(R.id.etTelefone);
		etCelular = (EditText) findViewById(R.id.etCelular);
		tvCNPJ = (TextView) findViewById(R.id.tvMarcaModelo);
		etCNPJ = (EditText) findViewById(R.id.etCNPJ);
		tvCPF = (TextView) findViewById(R.id.tvCPF);
		etCPF = (EditText) findViewById(R.id.etCPF);
		
		tvRazaoSocial = (TextView) findViewById(R.id.tvRazaoSocial);
		etRazaoSocial = (EditText) findViewById(R.id.etRazaoSocial);
		
		tvRG = (TextView) findViewById(R.id.tvRG);
		etRG = (EditText) findViewById(R.id.etRG);
		tvExpedidor = (TextView) findViewById(R.id.tvExpedidor);
		etExpedidor = (EditText) findViewById(R.id.etExpedidor);
		
		tvCNH = (TextView) findViewById(R.id.tvCNH);
		etCNH = (EditText) findViewById(R.id.etCNH);
		llCNH = (LinearLayout) findViewById(R.id.llCNH);
		llVerCNH = (LinearLayout) findViewById(R.id.llVerCNH);
		tvVerCNH = (TextView) findViewById(R.id.tvVerCNH);
		btnRemoveCNH = (Button) findViewById(R.id.btnRemoveCNH); 
		btnAddCNH = (Button) findViewById(R.id.btnAddCNH);
		
		etCEP = (EditText) findViewById(R.id.etCEP);
		etEndereco = (EditText) findViewById(R.id.etEndereco);
		etNumero = (EditText) findViewById(R.id.etNumero);
		etComplemento = (EditText) findViewById(R.id.etComplemento);
		etBairro = (EditText) findViewById(R.id.etBairro);
		
		etAdicioneCidade = (EditText) findViewById(R.id.etAdicioneCidade);
		
		tvRNTRC = (TextView) findViewById(R.id.tvRNTRC);
		etRNTRC = (EditText) findViewById(R.id.etRNTRC);
		llVerRNTRC = (LinearLayout) findViewById(R.id.llVerRNTRC);
		tvVerRNTRC = (TextView) findViewById(R.id.tvVerRNTRC);
		btnRemoveRNTRC = (Button) findViewById(R.id.btnRemoveRNTRC);
		btnAddRNTRC = (Button) findViewById(R.id.btnAddRNTRC);
		
		botaoSalvar = (LinearLayout) findViewById(R.id.botaoSalvar);
		
		tbPF = (ToggleButton) findViewById(R.id.tbPF);
		tbPJ = (ToggleButton) findViewById(R.id.tbPJ);
		
		tvMotorista = (TextView) findViewById(R.id.tvMotorista);
		tbMotorista = (ToggleButton) findViewById(R.id.tbMotorista);
		
		// Each '#' in a mask stands for one typed character. The CPF "###.###.###-##" holds 11
		// digits, and the CNPJ "##.###.###/####-##" holds 14.
		etCPF.addTextChangedListener(Mask.insert("###.###.###-##", etCPF));
		etCNPJ.addTextChangedListener(Mask.insert("##.###.###/####-##", etCNPJ));
		etCEP.addTextChangedListener(Mask.insert("#####-###", etCEP));
		
		// Phones get two masks, a 10-digit form "(##) ####-####" and an 11-digit form "(##)
		// #####-####".
		etTelefone.addTextChangedListener(Mask.insert("(##) ####-####", "(##) #####-####", etTelefone));
		etCelular.addTextChangedListener(Mask.insert("(##) ####-####", "(##) #####-####", etCelular));
		etCNH.addTextChangedListener(Mask.insert("###########", etCNH));
		etRNTRC.addTextChangedListener(Mask.insert("#############", etRNTRC));
	}

	/**
	 * Wires every listener. Request codes used with startActivityForResult come in pairs per
	 * target: 1/2 profile, 3/4 CNH, 5/6 RNTRC. In each pair the odd code is the gallery and the
	 * even code is the camera, and onActivityResult relies on both rules.
	 */
	private void loadActions() {
		btnMenu.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { finish(); }});
		
		ivPerfil.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog's "positivo" button with "Camera" picked starts a capture with code
				// 2. Any other pick opens a gallery chooser with code 1. Dismissing with nothing
				// picked does nothing.
				final OneChoiceDialog dialog = new OneChoiceDialog(context);
				dialog.carregarEscolhaGaleria().setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {	
						if(view.getTag().equals("positivo") && dialog.getCheked() != null) {
							if(dialog.getCheked().equalsIgnoreCase("Camera")) {
								Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
								startActivityForResult(takePictureIntent, 2);
							}
							else {
				    			Intent intent = new Intent();
				    			intent.setType("image/*");
				    			intent.setAction(Intent.ACTION_GET_CONTENT);
				    			startActivityForResult(Intent.createChooser(intent, "Selecione uma imagem para o perfil"), 1);
							}
						}
					    dialog.dismiss();
					}
				}).show();
			}
		});
		
		btnAddCNH.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flow as the profile photo, with codes 4 (camera) and 3 (gallery) so that
				// the upload lands in idFotoCNH.
				final OneChoiceDialog dialog = new OneChoiceDialog(context);
				dialog.carregarEscolhaGaleria().setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {	
						if(view.getTag().equals("positivo") && dialog.getCheked() != null) {
							if(dialog.getCheked().equalsIgnoreCase("Camera")) {
								Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			                    startActivityForResult(takePictureIntent, 4);
							}
							else {
				    			Intent intent = new Intent();
				    			intent.setType("image/*");
				    			intent.setAction(Intent.ACTION_GET_CONTENT);
				    			startActivityForResult(Intent.createChooser(intent, "Selecione uma imagem para a CNH"), 3);
							}
						}
					    dialog.dismiss();
					}
				}).show();
			}
		});
		
		btnAddRNTRC.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flow with codes 6 (camera) and 5 (gallery); the upload fills idFotoRNTRC.
				final OneChoiceDialog dialog = new OneChoiceDialog(context);
				dialog.carregarEscolhaGaleria().setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {	
						if(view.getTag().equals("positivo") && dialog.getCheked() != null) {
							if(dialog.getCheked().equalsIgnoreCase("Camera")) {
								Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			                    startActivityForResult(takePictureIntent, 6);
							}
							else {
				    			Intent intent = new Intent();
				    			intent.setType("image/*");
				    			intent.setAction(Intent.ACTION_GET_CONTENT);
				    			startActivityForResult(Intent.createChooser(intent, "Selecione uma imagem para a RNTRC"), 5);
							}
						}
					    dialog.dismiss();
					}
				}).show();
			}
		});
		
		// When focus leaves the CEP field, the zip code is looked up and the street and "city -
		// state" fields are filled. That second field uses the " - " form that enviarMeusDados
		// splits.
		etCEP.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					showProgress();
					api.enderecoByCEP(etCEP.getText().toString(), new ApiResponseHandler() {
						@Override
						public void onSuccess(JSONObject j) {
							// A response without r.logr, city or state throws here, and the user
							// is told the zip code was not found. A request error only closes the
							// progress dialog.
							try {
								String endereco = j.getJSONObject("r").getString("logr");
								etAdicioneCidade.setText(j.getString("city") + " - " + j.getString("state"));
								etEndereco.setText(endereco);
								dismissProgress();
							}
							catch(Exception e) {
								Log.e("MyProfileActivity", e.getMessage());
								dismissProgress();
								new OKDialog(context).alertZipcodeNotFound();	
							}
						}
						@Override
						public void onError(int errno, ArrayList<String> errmsg) {
							dismissProgress();
						}
					});	
				}
			}
		});
		
		// Only ACTION_UP opens the city search. Other actions return true, which consumes them;
		// ACTION_UP returns false, so the field still handles it.
		etAdicioneCidade.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	        	if (event.getAction() == MotionEvent.ACTION_UP) {
	        		final BuscarCidadeEstadoDialog dialog = new BuscarCidadeEstadoDialog(context);
	            	dialog.carregarBuscarApenasCidades().setOnClickListener(new View.OnClickListener() {
				    	public void onClick(View v) {	
						    if (v.getTag().equals("positivo")) {
						    	// The chosen city is written as "name - state_id". Confirming with
						    	// no choice clears the field, which then fails the city check in
						    	// enviarMeusDados.
						    	CidadeEstado cidade = dialog.GetCidadeEstadoEscolhido();
						    	if (cidade !=null)
						    		etAdicioneCidade.setText(cidade.name + " - " + cidade.state_id);
						    	else 
						    		etAdicioneCidade.setText("");
						    	dialog.dismiss();	
						    }
						    else {
						    	dialog.dismiss();	
						    }
						    BaseActivity.hideSoftKeyboard(MyProfileActivity.this);
				    	}
					}).show();
	            return false;
	        }
	        return true;
	    }});
		
		// Focus reaching the field, for example by keyboard navigation, opens the same city search
		// as a touch.
		etAdicioneCidade.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					final BuscarCidadeEstadoDialog dialog = new BuscarCidadeEstadoDialog(context);
	            	dialog.carregarBuscarApenasCidades().setOnClickListener(new View.OnClickListener() {
				    	public void onClick(View v) {	
						    if (v.getTag().equals("positivo")) {
						    	CidadeEstado cidade = dialog.GetCidadeEstadoEscolhido();
						    	if (cidade !=null)
						    		etAdicioneCidade.setText(cidade.name + " - " + cidade.state_id);
						    	else 
						    		etAdicioneCidade.setText("");
						    	dialog.dismiss();	
						    }
						    else {
						    	dialog.dismiss();	
						    }
						    BaseActivity.hideSoftKeyboard(MyProfileActivity.this);
				    	}
					}).show();
				}
			}});
		
		botaoSalvar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enviarMeusDados();
			}
		});
		
		// PF and PJ act as a pair. While PJ is on, a change to PF sets PJ to the opposite state,
		// which also fires PJ's listener. Then the person fields (PF on) or the company fields (PF
		// off) are shown. While PJ is off, the listener writes back the opposite of the new state.
		tbPF.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	if (tbPJ.isChecked()) {
	            	tbPJ.setChecked(!isChecked);
	    			if (tbPF.isChecked())
	    				mostrarPessoaFisica(true);
	    			else
	    				mostrarPessoaFisica(false);
	            }
	            else
	            	tbPF.setChecked(!isChecked ? true : false);
	        }
	    });
		
		// Mirror of the PF listener. The field set is still chosen by PF's state, because
		// mostrarPessoaFisica takes "is a person".
		tbPJ.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            if (tbPF.isChecked()) {
	            	tbPF.setChecked(!isChecked);
	            	if (tbPF.isChecked())
	    				mostrarPessoaFisica(true);
	    			else
	    				mostrarPessoaFisica(false);
	            }
	            else
	            	tbPJ.setChecked(!isChecked ? true : false);
	        }
	    });
		
		// Turning the driver toggle on shows the CNH section. The "see" link or the add button
		// then shows depending on whether idFotoCNH holds a uuid.
		tbMotorista.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	if(isChecked) {
	        		mostrarCNH(true);
	        		if(!idFotoCNH.isEmpty())
	        			mostrarVerImagemCNH(true);
					else
						mostrarVerImagemCNH(false);
	        	}
	        	else
	        		mostrarCNH(false);
	        }
	    });
		
		// A tap on the password field opens the change-password dialog with empty inputs instead
		// of letting the user type into it. Down and move events are consumed.
		etSenha.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	        	if (event.getAction() == MotionEvent.ACTION_UP) {
	        		mostrarAlterarSenha("","","");
	        		return false;
	        	}
	        	return true;
	        }});
		
		etSenha.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        @Override
	        public void onFocusChange(View v, boolean hasFocus) {
	        	if(hasFocus) {
	        		mostrarAlterarSenha("","","");
	        	}
	        }});
		
		// Builds the photo URL from the stored uuid, so it shows the last uploaded or loaded CNH
		// image, even one not yet saved in the profile.
		tvVerCNH.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mostrarFoto(Api.getPhotoUrl(idFotoCNH));
			}
		});
		
		// On confirmation, only the local uuid is cleared and the add button comes back. The
		// server learns of the removal only when the form is saved, through an empty cnh_photo.
		btnRemoveCNH.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final CancelarConfirmarDialog dialog = new CancelarConfirmarDialog(context);
				dialog.carregarRemoverImagem().setOnClickListener(new View.OnClickListener() {
			    	public void onClick(View v) {	
					    if(v.getTag().equals("negativo"))
					    	dialog.cancel();
					    else if(v.getTag().equals("positivo")) {
					    	idFotoCNH = "";
			        		mostrarVerImagemCNH(false);
				    		dialog.cancel();	
						}
			    	}
				});
				dialog.show();
			}
		});
		
		tvVerRNTRC.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mostrarFoto(Api.getPhotoUrl(idFotoRNTRC));
			}
		});
		
		btnRemoveRNTRC.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final CancelarConfirmarDialog dialog = new CancelarConfirmarDialog(context);
				dialog.carregarRemoverImagem().setOnClickListener(new View.OnClickListener() {
			    	public void onClick(View v) {	
					    if(v.getTag().equals("negativo"))
					    	dialog.cancel();
					    else if(v.getTag().equals("positivo")) {
					    	// Clearing the id hides the "see" link. The next save sends an empty
					    	// rntrc_photo.
					    	idFotoRNTRC = "";
			        		mostrarVerImagemRNTRC(false);
				    		dialog.cancel();	
						}
			    	}
				});
				dialog.show();
			}
		});
	}
	
	/**
	 * Shows or hides the CNH label, its input row and its "see" row together. Callers that show
	 * the section then call mostrarVerImagemCNH to choose between the link and the add button.
	 */
	private void mostrarCNH(boolean mostrar) {
		if(mostrar) {
    		llVerCNH.setVisibility(View.VISIBLE);
    		llCNH.setVisibility(View.VISIBLE);
    		tvCNH.setVisibility(View.VISIBLE);
    	}
    	else {
    		llVerCNH.setVisibility(View.GONE);
        	llCNH.setVisibility(View.GONE);
        	tvCNH.setVisibility(View.GONE);
    	}
	}
	
	/**
	 * Takes prefilled values so that, after a server error or a mismatched repetition, the dialog
	 * reopens with what the user typed. Each call builds a new dialog.
	 */
	private void mostrarAlterarSenha(String antiga, String nova, String novaRepetida) {
		// The dialog is filled with the given values before it shows. The error paths below reopen
		// it through this same method, so the user's typing survives any number of retries.
		final AlterarSenhaDialog dialog = new AlterarSenhaDialog(context);
        dialog.etAtual.setText(antiga);
        dialog.etNova.setText(nova);
        dialog.etRepetir.setText(novaRepetida);
		dialog.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {	
			    if(v.getTag().equals("positivo")) {
			    	// The request is sent only when the new password equals its repetition.
			    	// Otherwise the inputs are captured, the dialog closes, and a notice reopens
			    	// it with them when acknowledged.
			    	if(dialog.etNova.getText().toString().equals(dialog.etRepetir.getText().toString())) {
			    		showProgress();
			    		api.trocarSenha(dialog.etAtual.getText().toString(), dialog.etNova.getText().toString(), new ApiResponseHandler() {
							@Override
							public void onSuccess(JSONObject j) {
								try {
									JSONObject detalhes = j.getJSONObject("details");									
									JSONObject params = j.getJSONObject("params");
									
									// A successful change returns the refreshed user, company and
									// params, and these replace the session copies. Parse errors
									// are logged, and the success notice still shows.
									app.user = UserModel.GetObjectJson(detalhes.getJSONObject("user"));
									app.company = CompanyModel.GetObjectJson(detalhes.getJSONObject("company"));
									
									api.readParams(params);	
								}
								catch(Exception e) {
									Log.e("MeusDados", e.getMessage());
								}
					        	dismissProgress();
					        	dialog.dismiss();
					        	App.EnviaHit(context, "MeusDadosScreen - Alterar senha - Sucesso", "MeusDadosScreen - Alterar senha - Sucesso");
					        	new OKDialog(context).carregarAlterarSenhaSucesso();
							}
							@Override
							public void onError(int errno, ArrayList<String> errmsg) {
								// The inputs are read before dismiss so they can be handed to the
								// reopened dialog. Only the first server message is shown.
								final String antiga = dialog.etAtual.getText().toString();
						    	final String nova = dialog.etNova.getText().toString();
						    	final String novaRepetida = dialog.etRepetir.getText().toString();
								dismissProgress();
								dialog.dismiss();
								final OKDialog dialogErro = new OKDialog(context);
								dialogErro.carregarMensagemSimples("Oops!", errmsg.get(0), "Ok").setOnClickListener(new View.OnClickListener() {
							    	public void onClick(View v) {	
							    		App.EnviaHit(context, "MeusDadosScreen - Alterar senha - Erro", "MeusDadosScreen - Alterar senha - Erro");
							    		dialogErro.dismiss();
							    		mostrarAlterarSenha(antiga,nova, novaRepetida);
							    	}
						    	}).show();
							}
						});
			    	}
			    	else {
			    		final String antiga = dialog.etAtual.getText().toString();
				    	final String nova = dialog.etNova.getText().toString();
				    	final String novaRepetida = dialog.etRepetir.getText().toString();
				    	
				    	dialog.dismiss();
				    	new OKDialog(context).carregarAlterarSenhaNaoRepete(new OKDialogCallback() {
							@Override
							public void done() {
								mostrarAlterarSenha(antiga, nova, novaRepetida);
							}
						});
			    	}
			    }
			    else
			    	dialog.dismiss();	
	    	}
		}).show();
	}
	
	/**
	 * Switches the form between a person (true) and a company (false). It sets the name label and
	 * the visibility of every identity field. The CNH and RNTRC sections are recomputed from
	 * tbMotorista, idFotoCNH, idFotoRNTRC and showDriver, so it must run after those are current.
	 */
	private void mostrarPessoaFisica(boolean mostrar) {
		if(mostrar) {
			this.tvNome.setText("Nome*:");
			
			this.tvCNPJ.setVisibility(View.GONE);
    		this.etCNPJ.setVisibility(View.GONE);
    		this.tvRazaoSocial.setVisibility(View.GONE);
    		this.etRazaoSocial.setVisibility(View.GONE);
    		
			this.tvSobrenome.setVisibility(View.VISIBLE);
    		this.etSobrenome.setVisibility(View.VISIBLE);
    		this.tvCPF.setVisibility(View.VISIBLE);
    		this.etCPF.setVisibility(View.VISIBLE);
    		this.tvCNH.setVisibility(View.VISIBLE);
    		this.etCNH.setVisibility(View.VISIBLE);
    		this.tvRG.setVisibility(View.VISIBLE);
    		this.etRG.setVisibility(View.VISIBLE);
    		this.tvExpedidor.setVisibility(View.VISIBLE);
    		this.etExpedidor.setVisibility(View.VISIBLE);
    		
    		// The CNH section shows only for a driver. Its link shows only when a CNH photo uuid
    		// is held.
    		if(this.tbMotorista.isChecked()) {
    			mostrarCNH(true);
    			
    			if(!idFotoCNH.isEmpty())
        			mostrarVerImagemCNH(true);
				else
					mostrarVerImagemCNH(false);
    		}
    		else
    			mostrarCNH(false);
    		
    		
			// Both null and empty mean "no photo".
			if(idFotoRNTRC == null || idFotoRNTRC.isEmpty())
    			mostrarVerImagemRNTRC(false);
			else
				mostrarVerImagemRNTRC(true);
			
			// In driver mode the driver toggle stays hidden even for a person.
			if (showDriver) {
				this.tvMotorista.setVisibility(View.GONE);
				this.tbMotorista.setVisibility(View.GONE);
			}
			else {
				this.tvMotorista.setVisibility(View.VISIBLE);
				this.tbMotorista.setVisibility(View.VISIBLE);
			}
		}	
		else {
			// For a company, all person fields and the whole CNH area, including the add button
			// and the driver toggle, are hidden.
			this.tvNome.setText("Nome Fantasia*:");
			
			this.tvCNPJ.setVisibility(View.VISIBLE);
    		this.etCNPJ.setVisibility(View.VISIBLE);
    		
    		this.tvRazaoSocial.setVisibility(View.VISIBLE);
    		this.etRazaoSocial.setVisibility(View.VISIBLE);
    		
    		this.tvSobrenome.setVisibility(View.GONE);
    		this.etSobrenome.setVisibility(View.GONE);
    		this.tvCPF.setVisibility(View.GONE);
    		this.etCPF.setVisibility(View.GONE);
    		
    		this.tvCNH.setVisibility(View.GONE);
    		this.etCNH.setVisibility(View.GONE);
    		this.tvRG.setVisibility(View.GONE);
    		this.etRG.setVisibility(View.GONE);
    		this.tvExpedidor.setVisibility(View.GONE);
    		this.etExpedidor.setVisibility(View.GONE);
    		
    		this.btnAddCNH.setVisibility(View.GONE);
    		this.llVerCNH.setVisibility(View.GONE);
    		this.tvMotorista.setVisibility(View.GONE);
    		this.tbMotorista.setVisibility(View.GONE);
    		mostrarCNH(false);
    		
    		// The RNTRC photo controls are still recomputed here, and mostrarVerImagemRNTRC hides
    		// them again when showDriver is set.
    		if(idFotoRNTRC != null && !idFotoRNTRC.isEmpty())
    			mostrarVerImagemRNTRC(true);
			else
				mostrarVerImagemRNTRC(false);
		}
	}
	
	/**
	 * Opens a dialog that loads the image from the URL; its button only closes it.
	 */
	private void mostrarFoto(String urlFoto) {
		final VerFotoDialog dialog = new VerFotoDialog(context);
		dialog.carregarFotoURL(urlFoto).setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		dialog.dismiss();
	    	}
		}).show();
	}
	
	/**
	 * Fetches the profile. On success the response goes to api.meusDadosBuscarCallback before
	 * loadData reads app.user and app.company. On failure a dialog offers to leave the screen
	 * ("negativo") or to retry by calling this method again, with no limit on retries.
	 */
	private void loadMeusDados() {
		showProgress();
		this.api.meusDadosBuscar(new ApiResponseHandler() {
			@Override
			public void onSuccess(JSONObject j) {
				api.meusDadosBuscarCallback(j);
				dismissProgress();	
				loadData();
				App.EnviaHit(context, "MeusDadosScreen - Carregar meus dados - Sucesso", "MeusDadosScreen - Carregar meus dados - Sucesso");
			}
			@Override
			public void onError(int errno, ArrayList<String> errmsg) {
				App.EnviaHit(context, "MeusDadosScreen - Carregar meus dados - Erro", "MeusDadosScreen - Carregar meus dados - Erro");
				dismissProgress();
				final CancelarConfirmarDialog dialog = new CancelarConfirmarDialog(context);
				dialog.carregarProblemasConexao().setOnClickListener(new View.OnClickListener() {
			    	public void onClick(View view) {	
					    if(view.getTag().equals("negativo")) {
					    	dialog.dismiss();
					    	finish();
					    }
					    else if(view.getTag().equals("positivo")) {
							dismissProgress();
					    	dialog.dismiss();
					    	loadMeusDados();
					    }
			    	}
				}).show();
			}
		});	
	}
	
	/**
	 * Checks run in a fixed order, and the first one that fails shows its message and returns, so
	 * nothing is sent. The email is checked only when filled in. CNPJ and company name are
	 * required only for a company (PJ). CPF (filled and valid), RG, issuer and RNTRC are required
	 * only for a person (PF). CNH is required only for a person who is a driver.
	 */
	private void enviarMeusDados() {
		String email = etEmail.getText().toString().trim();
		if(!email.isEmpty() && !Verificador.isValidEmail(email)) {
    		new OKDialog(context).carregarFormFailEmail();
    		return;
		}
		
		if(etNome.getText().toString().trim().isEmpty() || etNome.getText().toString().trim().isEmpty()){
            //Não preencheu o nome!
    		new OKDialog(context).carregarFormFailNome();
            return;
        }
		
	    // Celular must be filled whatever type the account is.
	    if(etCelular.getText().toString().isEmpty()) {
            //Não preencheu o celular!
    		new OKDialog(context).carregarFormFailCelular();
            return;
        }
	    
	    if(etCNPJ.getText().toString().isEmpty() && tbPJ.isChecked()) {
            //Não preencheu o CNPJ!
    		new OKDialog(context).carregarFormFailCNPJ();
            return;
        }
	    
	    if(etRazaoSocial.getText().toString().isEmpty() && tbPJ.isChecked()) {
            //Não preencheu a razão social!
    		new OKDialog(context).carregarFormFailRazaoSocial();
            return;
        }
	    
	    if(etCPF.getText().toString().isEmpty() && tbPF.isChecked()) {
            //Não preencheu o CPF!
    		new OKDialog(context).carregarFormFailCPF(null);
            return;
        }
	    
	    // CPF validity is checked on the masked text, because the mask adds its dots and dash as
	    // the user types.
	    if(!Verificador.isValidCPF(etCPF.getText().toString()) && tbPF.isChecked()) {
            //CPF não foi válido!
    		new OKDialog(context).carregarFormFailCPF(null);
            return;
        }
	    
	    if(etRG.getText().toString().isEmpty() && tbPF.isChecked()) {
            //Não preencheu o RG!
    		new OKDialog(context).carregarFormFailRG();
            return;
        }
	    
	    if(etExpedidor.getText().toString().isEmpty() && tbPF.isChecked()) {
            //Não preencheu o emissor do RG!
    		new OKDialog(context).carregarFormFailEmissorRG();
            return;
        }
	    
	    if(etCNH.getText().toString().isEmpty() && tbPF.isChecked() && tbMotorista.isChecked()) {
            //Não preencheu a CNH!
    		new OKDialog(context).carregarFormFailCNH();
            return;
        }
	    
	    if(etCEP.getText().toString().isEmpty()) {
            //Não preencheu o CEP!
    		new OKDialog(context).carregarFormFailCEP();
            return;
        }
	    
	    if(etEndereco.getText().toString().isEmpty()) {
            //Não preencheu o Endereco!
    		new OKDialog(context).carregarFormFailEndereço();
            return;
        }
	    
	    if(etNumero.getText().toString().isEmpty()) {
            //Não preencheu o Numero!
    		new OKDialog(context).carregarFormFailNumero();
            return;
        }
	    
	    if(etAdicioneCidade.getText().toString().isEmpty()) {
            //Não preencheu a Cidade!
    		new OKDialog(context).carregarFormFailCidade();
            return;
        }
	    
	    // RNTRC is required for a person unless the company type is "T"; that same type gets the
	    // RNTRC label in onCreate.
	    if((etRNTRC.getText().toString().isEmpty()) && tbPF.isChecked() && !this.app.company.type.equals("T")) {
            //Não preencheu o RNTRC!
    		new OKDialog(context).carregarFormFailRNTRC();
            return;
        }
		
		showProgress();
		
		// Fields common to both account types come first. The branch below adds the type-specific
		// ones, then the address is appended.
		RequestParams params = new RequestParams();
		params.put("id",app.user.id);
		params.put("uuid",app.user.uuid);
		params.put("email",etEmail.getText().toString().trim());
		params.put("pass","2");
		params.put("type","C");
		params.put("photo", idFotoPerfil);
		params.put("name", etNome.getText().toString().trim());
		params.put("lastname", etSobrenome.getText().toString().trim());
		params.put("phone", etTelefone.getText().toString().trim());
		params.put("cellphone", etCelular.getText().toString().trim());

		if(tbPF.isChecked()) {
			params.put("cpf", etCPF.getText().toString().trim());
			params.put("pfpj", "F");
			params.put("rg", etRG.getText().toString().trim());
			params.put("rg_emissor", etExpedidor.getText().toString().trim());
			params.put("rntrc", etRNTRC.getText().toString().trim());
			params.put("rntrc_photo", idFotoRNTRC);
			// For a person who is not a driver, cnh and cnh_photo are sent empty, so any number
			// typed in the hidden CNH field is discarded.
			if(tbMotorista.isChecked()) {
				params.put("is_driver", "1");
				params.put("cnh", etCNH.getText().toString().trim());
				params.put("cnh_photo", idFotoCNH);
			}
			else {
				params.put("is_driver", "0");
				params.put("cnh", "");
				params.put("cnh_photo", "");
			}
		}
		else {
			params.put("is_driver", "0");
			// A company's CNPJ is sent under the "cpf" key with pfpj "J"; loadData reads it back
			// from app.user.cpf into the CNPJ field.
			params.put("cpf", etCNPJ.getText().toString().trim());
			params.put("pfpj", "J");
			params.put("razaosocial", etRazaoSocial.getText().toString().trim());
		}
		
		params.put("zipcode", etCEP.getText().toString().trim());
		params.put("address", etEndereco.getText().toString().trim());
		params.put("number", etNumero.getText().toString().trim());
		params.put("complement", etComplemento.getText().toString().trim());
		params.put("district", etBairro.getText().toString().trim());
		// The city field is expected as "city - state", the form both the CEP lookup and the city
		// dialog write. For example, "Curitiba - PR" gives city "Curitiba" and state "PR". The
		// non-empty check above only ensures that the field has some text.
		params.put("city", etAdicioneCidade.getText().toString().split(" - ")[0]);
		params.put("state", etAdicioneCidade.getText().toString().split(" - ")[1]);
		
		// On success the local session copies are updated to match what was sent, so other screens
		// see the new data without another fetch. The screen closes when the success notice is
		// acknowledged.
		api.enviarMeusDados(params, new ApiResponseHandler() {
			@Override
			public void onSuccess(JSONObject j) {
				
				try {
					// Values copied here are untrimmed, while the posted values were trimmed.
					app.user.photo = idFotoPerfil;
					app.user.name = etNome.getText().toString();
					app.user.phone = etTelefone.getText().toString();
					app.user.cellphone = etCelular.getText().toString();
					app.user.zipcode = etCEP.getText().toString();
					app.user.address = etEndereco.getText().toString();
					app.user.number = etNumero.getText().toString();
					app.user.complement = etComplemento.getText().toString();
					app.user.district = etBairro.getText().toString();
					app.user.city = etAdicioneCidade.getText().toString().split(" - ")[0];
					app.user.state = etAdicioneCidade.getText().toString().split(" - ")[1];
					
					// RNTRC and its photo are copied for both account types, although only a
					// person sent them.
					app.company.rntrc = etRNTRC.getText().toString();
					app.company.rntrc_photo = idFotoRNTRC;
					
					if(tbPF.isChecked()) {
						app.user.cpf = etCPF.getText().toString();
						app.company.pfpj = "F";
						app.user.rg = etRG.getText().toString();
						app.user.rg_emissor = etExpedidor.getText().toString();
						app.company.razaosocial = "";
						
						if(tbMotorista.isChecked()) {
							app.user.isDriver = true;
							app.user.cnh = etCNH.getText().toString();
							app.user.cnh_photo = idFotoCNH;
						}
						else {
							app.user.isDriver = false;
							app.user.cnh = "";
							app.user.cnh_photo = "";
						}
					}
					else {
						app.user.isDriver = false;
						app.user.cnh = "";
						app.user.cnh_photo = "";
						app.user.rg = "";
						app.user.rg_emissor = "";
						app.user.cpf = "";
						app.company.pfpj = "J";
						app.company.razaosocial = etRazaoSocial.getText().toString();
					}
					
					new OKDialog(context).carregarSalvarDadosSucesso().then(new OKDialogCallback() {
						@Override
						public void done() {
							finish();
						}
					});
				}
				catch(Exception e) {
					Log.e("CreditosActivity", e.getMessage());
				}
				App.EnviaHit(context, "MeusDadosScreen - Salvar meus dados - Sucesso", "MeusDadosScreen - Salvar meus dados - Sucesso");
				dismissProgress();
			}
			@Override
			public void onError(int errno, ArrayList<String> errmsg) {
				dismissProgress();
				new OKDialog(context).alert(errmsg.get(0));
			}
		});
	}
	
	/**
	 * Turns a picked or captured image into a Bitmap, uploads it, and stores the returned uuid in
	 * the field that matches the request code. A cancelled result does nothing.
	 */
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {
    		Bitmap imagem = null;
    		// odd request codes come from the gallery, even ones from the camera
    		if(requestCode % 2 == 1) {
    			try {
    				Uri uriImagemGaleria = data.getData();
    				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
    					imagem = BitmapFactory.decodeFile(this.getPath(uriImagemGaleria));
    				else {
    					ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uriImagemGaleria, "r");
    					FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
    					imagem = BitmapFactory.decodeFileDescriptor(fileDescriptor);
    					parcelFileDescriptor.close();
    				}
    			}
    			catch(Exception e) {
    				// The alert is skipped while a progress dialog is showing, so it does not
    				// stack on top of one.
    				if(progress == null || !progress.isShowing()) {
    					new OKDialog(context).alert("Não foi possível capturar a imagem. Tente com outro aplicativo.");
    				}
    			}
    		}else if(requestCode % 2 == 0) {
    			try {
    				// Camera results are read from the "data" extra that ACTION_IMAGE_CAPTURE
    				// returns when no output file was requested.
    				imagem = (Bitmap)data.getExtras().get("data");
    			}
    			catch(Exception e) {
    				if(progress == null || !progress.isShowing()) {
    					new OKDialog(context).alert("Não foi possível capturar a imagem. Tente com outro aplicativo.");
    				}
    			}
    		}
    		
    		// No image could be read: there is nothing to upload.
    		if (imagem == null)
    			return;
    		
    		// Every upload uses the "avatar" kind, whatever the target. Only the request code
    		// decides which uuid field gets the result.
    		showProgress();
    		
    		final int request = requestCode;
    		final Bitmap imagemFoto = imagem;
    		api.enviarFoto(imagemFoto, "avatar", new ApiResponseHandler() {
    			@Override
    			public void onSuccess(JSONObject j) {
    				
    				// The pair checks map 1/2 to the profile, 3/4 to the CNH and 5/6 to the RNTRC.
    				// If the response has no up.uuid, the old uuid is kept, but the preview or
    				// link is still updated.
    				if (request==1 || request==2) {
    					try {
    						idFotoPerfil = j.getJSONObject("up").getString("uuid");
    					}
    					catch(Exception e) {
    						Log.e("GetImage", e.getMessage());
    					}
    					// The background is cleared so that only the circular, bordered bitmap
    					// shows. setBackground exists only from Jelly Bean on, so older versions
    					// use setBackgroundDrawable.
    					if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
    						ivPerfil.setBackgroundDrawable(null);
    					}else{
    						ivPerfil.setBackground(null);
    					}
    					ivPerfil.setImageBitmap(ImageUtil.getCircularBitmapWithWhiteBorder(imagemFoto, 1, getResources().getColor(R.color.purple)));
    				}else if (request==3 || request==4) {
    					try {
    						idFotoCNH = j.getJSONObject("up").getString("uuid");
    						
    					}
    					catch(Exception e) {
    						Log.e("GetImage", e.getMessage());
    					}
    					mostrarVerImagemCNH(true);
    				}else if (request==5 || request==6) {
    					try {
    						idFotoRNTRC = j.getJSONObject("up").getString("uuid");
    					}
    					catch(Exception e) {
    						Log.e("GetImage", e.getMessage());
    					}
    					mostrarVerImagemRNTRC(true);
    				}
    				
    				dismissProgress();
    			}
    			@Override
    			public void onError(int errno, ArrayList<String> errmsg) {
    				dismissProgress();
    				new OKDialog(context).alert(errmsg.get(0));
    			}
    		});
        }
    }

	/**
	 * Resolves a gallery Uri to a filesystem path for the pre-KitKat decode. It reads the
	 * MediaStore DATA column from the first row of a managed query. If no cursor comes back, it
	 * falls back to the Uri's own path, and a null Uri gives null.
	 */
	private String getPath(Uri uri) {
	   if(uri == null)
		   return null;
	   String[] projection = {MediaStore.Images.Media.DATA};
	   Cursor cursor = managedQuery(uri, projection, null, null, null);
	   if(cursor!=null)
	   {
	     int column_index = cursor
	     .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	     cursor.moveToFirst();
	     return cursor.getString(column_index);
	   }
	   else return uri.getPath();
	}
	
	/**
	 * Toggles between the "see/remove" row and the add button, so exactly one of them shows.
	 */
	private void mostrarVerImagemCNH(boolean mostrar) {
		if(mostrar) {
			llVerCNH.setVisibility(View.VISIBLE);
			btnAddCNH.setVisibility(View.GONE);
		}
		else {
			llVerCNH.setVisibility(View.GONE);
			btnAddCNH.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Same switch for RNTRC. showDriver then overrides it, hiding both controls whatever mostrar
	 * says.
	 */
	private void mostrarVerImagemRNTRC(boolean mostrar) {
		if(mostrar) {
			llVerRNTRC.setVisibility(View.VISIBLE);
			btnAddRNTRC.setVisibility(View.GONE);
		}
		else {
			llVerRNTRC.setVisibility(View.GONE);
			btnAddRNTRC.setVisibility(View.VISIBLE);
		}
		
		if (this.showDriver) {
			llVerRNTRC.setVisibility(View.GONE);
			btnAddRNTRC.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fills the form from app.user and app.company after the fetch. Any exception is only logged,
	 * which can leave the form half filled.
	 */
	private void loadData() {
		try {
			if(this.app.user != null) {
				// The driver toggle is set first because its listener and mostrarPessoaFisica both
				// read it.
				this.tbMotorista.setChecked(app.user.isDriver);
				if(app.company.pfpj.equals("F")) {
					// performClick toggles PF through its listener. The explicit
					// mostrarPessoaFisica(true) that follows forces the person layout whatever
					// state that click leaves.
					this.tbPF.performClick();
					this.mostrarPessoaFisica(true);
					this.etCPF.setText(Verificador.returnValidString(app.user.cpf));
					this.etRG.setText(Verificador.returnValidString(app.user.rg));
					this.etExpedidor.setText(Verificador.returnValidString(app.user.rg_emissor));
					this.etCNH.setText(Verificador.returnValidString(app.user.cnh));
					this.etRNTRC.setText(Verificador.returnValidString(app.company.rntrc));
					
					if(app.user.isDriver) {
						this.mostrarCNH(true);
						// The CNH photo uuid is adopted only when non-empty, so idFotoCNH stays
						// empty for an account without one.
						if(!app.user.cnh_photo.isEmpty()) {
							this.idFotoCNH = app.user.cnh_photo;
							this.mostrarVerImagemCNH(true);
						}
						else 
							this.mostrarVerImagemCNH(false);
					}
					else
						this.mostrarCNH(false);
		
					if(!app.company.rntrc_photo.isEmpty()){
						this.idFotoRNTRC = app.company.rntrc_photo;
						this.mostrarVerImagemRNTRC(true);
					}
					else  
						this.mostrarVerImagemRNTRC(false);
				}
				else {
					// For a company, the CNPJ comes from the same user.cpf field that
					// enviarMeusDados fills for "J".
					this.tbPJ.performClick();
					this.mostrarPessoaFisica(false);
					this.etCNPJ.setText(Verificador.returnValidString(app.user.cpf));
					this.etRazaoSocial.setText(Verificador.returnValidString(app.company.razaosocial));
					this.mostrarCNH(false);
				}
				
				// The profile thumbnail loads with a placeholder. idFotoPerfil takes the stored
				// uuid, so saving without a new upload resends the same photo.
				this.api.getThumbnail(Api.getThumbPhotoUrl(app.user.photo), ivPerfil, R.drawable.meusdados_placeholderperfil, true);
				this.idFotoPerfil = app.user.photo;
				this.etNome.setText(Verificador.returnValidString(app.user.name));
				this.etSobrenome.setText(Verificador.returnValidString(app.user.lastname));
				this.etEmail.setText(Verificador.returnValidString(app.user.email));
				this.etTelefone.setText(Verificador.returnValidString(app.user.phone));
				this.etCelular.setText(Verificador.returnValidString(app.user.cellphone));
				this.etEndereco.setText(Verificador.returnValidString(app.user.address));
				this.etNumero.setText(Verificador.returnValidString(app.user.number));
				this.etComplemento.setText(Verificador.returnValidString(app.user.complement));
				this.etBairro.setText(Verificador.returnValidString(app.user.district));
				this.etCEP.setText(Verificador.returnValidString(app.user.zipcode));
				this.etRNTRC.setText(Verificador.returnValidString(app.company.rntrc));
				// The city field is filled only when a city is stored, using the "city - state"
				// form that enviarMeusDados splits on " - ".
				if(!Verificador.returnValidString(app.user.city).isEmpty())
					this.etAdicioneCidade.setText(Verificador.returnValidString(app.user.city) +" - "+ Verificador.returnValidString(app.user.state));
			}
		}
		catch(Exception ex) {
			Log.e("MeuDados", ex.getMessage() == null ? "" : ex.getMessage());
		}
	}
}
