/*
 * An Android form screen for creating a new driver record or editing an existing one, sent to the
 * server with is_driver set to "1". onCreate finds the views, attaches the listeners and, when the
 * intent carries a "Driver" parcelable, fills the form from it; without one the screen is in
 * create mode. Photos taken with the camera or picked from the gallery come back through
 * onActivityResult under request codes 1 to 4. Each is uploaded, and its returned id is stored in
 * idFotoPerfil or idFotoCNH. enviarMeusDados later sends those ids with the validated fields, and
 * whether driver is null decides between the create call and the update call.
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
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.loopj.android.http.RequestParams;

import quarirel.commons.App;
import quarirel.commons.bean.CidadeEstado;
import quarirel.commons.bean.Driver;
import quarirel.commons.ui.BaseActivity;
import quarirel.commons.ui.dialogs.OKDialog;
import quarirel.commons.ui.dialogs.OKDialogCallback;
import quarirel.commons.utils.Api;
import quarirel.commons.utils.ApiResponseHandler;
import quarirel.commons.utils.ImageUtil;
import quarirel.commons.utils.Mask;
import quarirel.commons.utils.Verificador;
import quarirel.trucker.R;
import quarirel.trucker.ui.dialogs.BuscarCidadeEstadoDialog;
import quarirel.trucker.ui.dialogs.CancelarConfirmarDialog;
import quarirel.trucker.ui.dialogs.OneChoiceDialog;
import quarirel.trucker.ui.dialogs.VerFotoDialog;

import java.io.FileDescriptor;
import java.util.ArrayList;

import org.json.JSONObject;

public class DriverActivity extends BaseActivity {
    private Button btnMenu, btnOptions;
    private ImageView ivPerfil;
    private EditText etNome, etTelefone, etCelular, etCPF, etRG, etExpedidor, etCNH, etCEP, etEndereco, etNumero, etComplemento, etBairro, etAdicioneCidade, etEmail;
    private TextView tvEmailExistente, tvEmail;
    private ToggleButton tbPodeAceitar;
    private LinearLayout botaoSalvar, llVerCNH;
    /**
     * Null means create mode. It is set only in onCreate from the intent extra, and
     * enviarMeusDados reads it to decide whether e-mail is required, which active flag to send and
     * which endpoint to call.
     */
    private Driver driver;
    /**
     * Upload id of the profile photo, sent as "photo" on save. It starts empty and is filled from
     * driver.photo in loadData or from an upload response in onActivityResult.
     */
    private String  idFotoPerfil = "";
    /**
     * Upload id of the CNH photo, sent as "cnh_photo" on save. loadData and the upload response
     * fill it, and the remove button clears it back to empty.
     */
    private String  idFotoCNH = "";
    private Button btnRemoveCNH, btnAddCNH;
    private TextView tvVerCNH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_novo_motorista);

        // loadComponents must run first, because loadActions and loadData use the view fields it
        // assigns and would hit null references otherwise.
        loadComponents();
        loadActions();

        // Edit mode: the e-mail input and its label are hidden, and enviarMeusDados sends the
        // stored driver.email instead.
        if (getIntent().hasExtra("Driver")) {
            tvEmail.setVisibility(View.GONE);
            etEmail.setVisibility(View.GONE);
            getIntent().getExtras();
            this.driver = getIntent().getParcelableExtra("Driver");
            loadData();
        }
        else {
            // Create mode: the options menu only offers the password resend, which needs an
            // existing driver's uuid, so it is hidden. There is also no stored e-mail to show, and
            // the CNH area starts with just the add button.
            btnOptions.setVisibility(View.GONE);
            tvEmailExistente.setVisibility(View.GONE);
            mostrarVerImagemCNH(false);
        }

        // Without the my_drivers_write right the save button is hidden, so enviarMeusDados cannot
        // be triggered from this screen.
        if(!app.right.my_drivers_write){
            botaoSalvar.setVisibility(View.GONE);
        }
    }


    /**
     * Opens the options popup inflated from R.menu.novo_motorista. Only action_enviar_senha is
     * handled, returning true to consume the click, and every other item returns false. The
     * confirmation dialog's buttons are told apart by their "positivo" and "negativo" tags.
     */
    private void showMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_enviar_senha:
                        final CancelarConfirmarDialog dialog = new CancelarConfirmarDialog(context);
                        dialog.carregarEnviarEmailMotorista().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (v.getTag().equals("negativo"))
                                    dialog.cancel();
                                else if (v.getTag().equals("positivo")) {
                                    reenviarSenha();
                                    dialog.cancel();
                                }
                            }
                        });
                        dialog.show();
                        return true;
                    default:
                        return false;
                }
            }
        });

        popup.inflate(R.menu.novo_motorista);
        popup.show();
    }

    /**
     * Asks the server to resend the password for driver.uuid, so it is only reachable in edit
     * mode. Both callbacks dismiss the progress dialog; success shows a confirmation and records
     * an analytics hit, and an error shows the first server message.
     */
    private void reenviarSenha() {
        showProgress();
        api.password_recover_user(driver.uuid, new ApiResponseHandler() {
            @Override
            public void onSuccess(JSONObject j) {
                dismissProgress();
                new OKDialog(context).carregarRecuperarSenhaMotoristaSucesso();
                App.EnviaHit(context, "NovoMotoristaScreen - Reenviar senha - Sucesso");
            }
            @Override
            public void onError(int errno, ArrayList<String> errmsg) {
                dismissProgress();
                new OKDialog(context).alert(errmsg.get(0));
            }
        });
    }

    private void loadComponents() {
        btnMenu = (Button) findViewById(R.id.btnMenu);
        btnOptions = (Button) findViewById(R.id.btnOptions);
        ivPerfil = (ImageView) findViewById(R.id.ivPerfil);
        etNome =  (EditText) findViewById(R.id.etNome);
        tvEmailExistente = (TextView) findViewById(R.id.tvEmailExistente);
        tvEmail = (TextView) findViewById(R.id.tvEmail);
        etEmail = (EditText) findViewById(R.id.etEmail);
        etTelefone = (EditText) findViewById(R.id.etTelefone);
        etCelular = (EditText) findViewById(R.id.etCelular);
        etCPF = (EditText) findViewById(R.id.etCPF);
        etRG = (EditText) findViewById(R.id.etRG);
        etExpedidor = (EditText) findViewById(R.id.etExpedidor);
        etCNH = (EditText) findViewById(R.id.etCNH);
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
        botaoSalvar = (LinearLayout) findViewById(R.id.botaoSalvar);
        tbPodeAceitar = (ToggleButton) findViewById(R.id.tbPodeAceitar);

        //máscaras para campos específicos
        etCPF.addTextChangedListener(Mask.insert("###.###.###-##", etCPF));
        etCEP.addTextChangedListener(Mask.insert("#####-###", etCEP));
        // Two patterns are passed for phone fields: one with ten digit slots and one with eleven.
        etTelefone.addTextChangedListener(Mask.insert("(##) ####-####", "(##) #####-####", etTelefone));
        etCelular.addTextChangedListener(Mask.insert("(##) ####-####", "(##) #####-####", etCelular));
        // The CNH pattern has eleven digit slots and no separators.
        etCNH.addTextChangedListener(Mask.insert("###########",etCNH));
    }

    private void loadActions() {
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the screen without saving anything.
                finish();
            }
        });

        btnOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu(view);
            }
        });

        // Tapping the photo asks for camera or gallery. The profile photo uses request code 2 for
        // the camera and 1 for the gallery, while the CNH uses 4 and 3, so odd codes mean gallery
        // and even codes mean camera. onActivityResult relies on that parity.
        ivPerfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final OneChoiceDialog dialog = new OneChoiceDialog(context);
                    dialog.carregarEscolhaGaleria().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (view.getTag().equals("positivo")) {
                                // A null choice means no option was selected, so the dialog simply
                                // closes.
                                if (dialog.getCheked() != null) {
                                    if (dialog.getCheked().equalsIgnoreCase("Camera")) {
                                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        startActivityForResult(takePictureIntent, 2);
                                    } else {
                                        Intent intent = new Intent();
                                        intent.setType("image/*");
                                        intent.setAction(Intent.ACTION_GET_CONTENT);
                                        startActivityForResult(Intent.createChooser(intent, "Selecione uma imagem para o perfil"), 1);
                                    }
                                }
                            }
                            // Dismissed on every path, including cancel and no selection.
                            dialog.dismiss();
                        }
                    }).show();


            }
        });


        btnAddCNH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final OneChoiceDialog dialog = new OneChoiceDialog(context);
                dialog.carregarEscolhaGaleria().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view.getTag().equals("positivo")) {
                            if (dialog.getCheked() != null) {
                                if (dialog.getCheked().equalsIgnoreCase("Camera")) {
                                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    startActivityForResult(takePictureIntent, 4);
                                } else {
                                    Intent intent = new Intent();
                                    intent.setType("image/*");
                                    intent.setAction(Intent.ACTION_GET_CONTENT);
                                    startActivityForResult(Intent.createChooser(intent, "Selecione uma imagem para a CNH"), 3);
                                }
                            }
                        }
                        dialog.dismiss();
                    }
                }).show();
            }
        });

        // When the CEP field loses focus, the address is looked up. This runs on every focus loss,
        // whatever the field holds.
        etCEP.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                if (!hasFocus)
                {
                    showProgress();
                    api.enderecoByCEP(etCEP.getText().toString(), new ApiResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject j) {
                            try {
                                // The street comes from r.LOG_NOME, and city and state come from
                                // the top level. The city is written as "city - state", the same
                                // format enviarMeusDados splits on save. Any missing key throws
                                // into the catch block, which shows the zipcode-not-found alert.
                                String endereco = j.getJSONObject("r").getString("LOG_NOME");
                                etAdicioneCidade.setText(j.getString("city") + " - " + j.getString("state"));
                                etEndereco.setText(endereco);
                                dismissProgress();
                            } catch (Exception e) {
                                Log.e("MyProfileActivity", e.getMessage());
                                dismissProgress();
                                new OKDialog(context).alertZipcodeNotFound();
                            }
                        }

                        @Override
                        public void onError(int errno, ArrayList<String> errmsg) {
                            // A lookup error only hides the progress dialog and leaves the fields
                            // as they were.
                            dismissProgress();
                        }
                    });
                }
            }
        });

        // The city field is never typed into directly. On ACTION_UP the city dialog opens and
        // false is returned, while every other touch action returns true and is consumed by this
        // listener.
        etAdicioneCidade.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    final BuscarCidadeEstadoDialog dialog = new BuscarCidadeEstadoDialog(context);
                    dialog.carregarBuscarApenasCidades().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (view.getTag().equals("positivo")) {
                                // A chosen city is written as "name - state_id", the format parsed
                                // at save. No choice clears the field, so the Cidade check then
                                // fails at save.
                                CidadeEstado cidadeEstado = dialog.GetCidadeEstadoEscolhido();
                                if (cidadeEstado != null)
                                    etAdicioneCidade.setText(cidadeEstado.name + " - " + cidadeEstado.state_id);
                                else
                                    etAdicioneCidade.setText("");

                                dialog.dismiss();
                            } else
                                dialog.dismiss();

                            // The soft keyboard is hidden after either button closes the dialog.
                            hideSoftKeyboard(DriverActivity.this);
                        }
                    }).show();
                    return false;
                }
                return true;
            }
        });

        // Opens the same city dialog when the field gains focus by some other route than a tap,
        // with the same selection handling as the touch listener.
        etAdicioneCidade.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    final BuscarCidadeEstadoDialog dialog = new BuscarCidadeEstadoDialog(context);
                    dialog.carregarBuscarApenasCidades().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (view.getTag().equals("positivo")) {
                                CidadeEstado cidadeEstado = dialog.GetCidadeEstadoEscolhido();
                                if (cidadeEstado != null)
                                    etAdicioneCidade.setText(cidadeEstado.name + " - " + cidadeEstado.state_id);
                                else
                                    etAdicioneCidade.setText("");

                                dialog.dismiss();
                            } else
                                dialog.dismiss();

                            hideSoftKeyboard(DriverActivity.this);
                        }
                    }).show();
                }
            }
        });

        botaoSalvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enviarMeusDados();
            }
        });

        tvVerCNH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The photo URL is built from the current idFotoCNH, which is either the stored id
                // or the latest upload.
                mostrarFoto(Api.getPhotoUrl(idFotoCNH));
            }
        });

        // Removal only clears idFotoCNH on the device and swaps the view link for the add button.
        // The server sees the empty cnh_photo only when the form is saved.
        btnRemoveCNH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CancelarConfirmarDialog dialog = new CancelarConfirmarDialog(context);
                dialog.carregarRemoverImagem().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(v.getTag().equals("negativo"))
                            dialog.cancel();
                        else if (v.getTag().equals("positivo")) {
                            idFotoCNH = "";
                            mostrarVerImagemCNH(false);
                            dialog.cancel();
                        }
                    }
                });
                dialog.show();

            }
        });

    }

    /**
     * Shows the image at urlFoto in a dialog that closes when its view is clicked.
     */
    private void mostrarFoto(String urlFoto) {
        final VerFotoDialog dialog = new VerFotoDialog(context);
        dialog.carregarFotoURL(urlFoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Validates the fields in order and stops at the first failure, since each check returning
     * false ends the method. E-mail is required only when creating, and telefone, complemento and
     * bairro are optional. The CPF must pass Verificador.isValidCPF after it is non-empty, and on
     * failure focus goes back to the CPF field once the dialog is closed.
     */
    private void enviarMeusDados() {
        if ((driver == null && !check(etEmail, "E-mail")))
            return;

        if (!check(etNome, "Nome"))
            return;

        if (!check(etCelular, "Celular"))
            return;

        if (!check(etCPF, "CPF"))
            return;

        if (!Verificador.isValidCPF(etCPF.getText().toString())){
            new OKDialog(context).carregarFormFailCPF(new OKDialogCallback() {
                @Override
                public void done() {
                    etCPF.requestFocus();
                }
            });
            return;
        }

        if (!check(etRG, "RG"))
            return;

        if (!check(etExpedidor, "Órgão Expedidor"))
            return;

        if (!check(etCNH, "CNH"))
            return;

        if (!check(etCEP, "CEP"))
            return;

        if (!check(etEndereco, "Endereço"))
            return;

        if (!check(etNumero, "Número"))
            return;

        if (!check(etAdicioneCidade, "Cidade"))
            return;

        // The progress dialog is shown only after every check passes, and each server callback
        // dismisses it.
        showProgress();

        RequestParams params = new RequestParams();

        params.put("photo", idFotoPerfil);
        params.put("name", etNome.getText().toString());
        params.put("phone", etTelefone.getText().toString());
        params.put("cellphone", etCelular.getText().toString());
        params.put("cpf", etCPF.getText().toString());
        params.put("rg", etRG.getText().toString());
        params.put("rg_emissor", etExpedidor.getText().toString());
        params.put("cnh", etCNH.getText().toString());
        params.put("cnh_photo", idFotoCNH);
        params.put("zipcode",etCEP.getText().toString());
        params.put("address", etEndereco.getText().toString());
        params.put("number",etNumero.getText().toString());
        params.put("complement",etComplemento.getText().toString());
        params.put("district",etBairro.getText().toString());
        // The city text is split on " - ". For example, "Campinas - SP" gives city "Campinas" and
        // state "SP".
        params.put("city", etAdicioneCidade.getText().toString().split(" - ")[0]);
        // The limit -1 keeps an empty state after " - " as the second part.
        params.put("state",etAdicioneCidade.getText().toString().split(" - ", -1)[1]);
        // A checked toggle sends group "3", otherwise "2". loadData maps grupo "3" back to the
        // checked state.
        params.put("group",(tbPodeAceitar.isChecked() ? "3" : "2"));
        // A new driver is always sent as active ("1"), while an existing driver keeps its current
        // flag.
        params.put("active", (driver == null || driver.active ? "1" : "0"));
        params.put("is_driver", "1");


        // Create path: the e-mail typed in the form goes to the new-driver endpoint. The update
        // path instead sends the stored id, uuid and e-mail to the endpoint keyed by driver.uuid.
        if (driver == null){
            params.put("email", etEmail.getText().toString());
            api.enviarDadosNovoMotorista(params, new ApiResponseHandler() {
                @Override
                public void onSuccess(JSONObject j) {
                    try {
                        // The success dialog closes the screen once confirmed. Its creation is
                        // wrapped so that a failure is only logged, and the hit and progress
                        // dismissal below still run.
                        new OKDialog(context).carregarSalvarDadosMotoristaSucesso(new OKDialogCallback() {
                            @Override
                            public void done() {
                                DriverActivity.this.finish();
                            }
                        });

                    }catch(Exception e){
                        Log.e("DriverActivity", e.getMessage());
                    }

                    App.EnviaHit(context, "NovoMotoristaScreen - Salvar - Sucesso");
                    dismissProgress();



                }

                @Override
                public void onError(int errno, ArrayList<String> errmsg) {
                    dismissProgress();
                    new OKDialog(context).alert(errmsg.get(0));

                }
            });

        }
        else {
            // The stored e-mail is sent unchanged because the e-mail input is hidden in edit mode.
            params.put("id", driver.id);
            params.put("uuid",driver.uuid);
            params.put("email",driver.email);
            api.enviarDadosMotorista(driver.uuid, params, new ApiResponseHandler() {
                @Override
                public void onSuccess(JSONObject j) {
                    try {
                        new OKDialog(context).carregarSalvarDadosMotoristaSucesso(new OKDialogCallback() {
                            @Override
                            public void done() {
                                DriverActivity.this.finish();
                            }
                        });

                    }catch(Exception e){
                        Log.e("DriverActivity", e.getMessage());
                    }

                    App.EnviaHit(context, "NovoMotoristaScreen - Salvar - Sucesso", "NovoMotoristaScreen - Salvar - Sucesso");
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed pickers return a result other than RESULT_OK and are ignored.
        if (resultCode == RESULT_OK) {

            Bitmap imagem = null;

            // Odd request codes come from the gallery chooser, which returns a content URI in
            // data. Before KitKat it is resolved to a file path through getPath; from KitKat on it
            // is opened as a read-only file descriptor, decoded, and the descriptor is closed.
            if(requestCode % 2 == 1) {
                try {
                    Uri uriImagemGaleria = data.getData();

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
                        imagem = BitmapFactory.decodeFile(getPath(uriImagemGaleria));
                    }else{
                        ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uriImagemGaleria, "r");
                        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                        imagem = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                        parcelFileDescriptor.close();
                    }

                } catch (Exception e) {
                    // The failure alert is skipped while a progress dialog is already showing.
                    if(progress == null || !progress.isShowing())
                        new OKDialog(context).alert("Não foi possível capturar a imagem. Tente com outro aplicativo.");
                }
            } else if(requestCode % 2 == 0) {

                try {
                    // Even codes come from ACTION_IMAGE_CAPTURE started without an output URI,
                    // which returns a small bitmap under the "data" extra.
                    imagem = (Bitmap) data.getExtras().get("data");
                } catch (Exception e) {
                    if(progress == null || !progress.isShowing())
                        new OKDialog(context).alert("Não foi possível capturar a imagem. Tente com outro aplicativo.");
                }
            }

            // No image could be read: there is nothing to upload.
            if (imagem == null)
                return;

            showProgress();

            // Copied into final locals so the anonymous handler below can read them.
            final int request = requestCode;
            final Bitmap imagemFoto = imagem;
            // Both photo kinds are uploaded with the "avatar" label, and the new id is read from
            // up.uuid. Codes 1 and 2 set the profile id and picture, while codes 3 and 4 set the
            // CNH id and show the view/remove row. If up.uuid cannot be read, the error is logged
            // and the id keeps its previous value.
            api.enviarFoto(imagemFoto , "avatar", new ApiResponseHandler() {
                @Override
                public void onSuccess(JSONObject j) {
                    if(request == 1 || request == 2) {
                        try {
                            idFotoPerfil = j.getJSONObject("up").getString("uuid");
                        } catch (Exception e) {
                            Log.e("GetImage", e.getMessage());
                        }

                        // setBackground exists only from API 16 (JELLY_BEAN), so older devices use
                        // setBackgroundDrawable. Either call clears the background before the
                        // circular bitmap from ImageUtil is set.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            ivPerfil.setBackgroundDrawable(null);
                        }
                        else{
                            ivPerfil.setBackground(null);
                        }
                        ivPerfil.setImageBitmap(ImageUtil.getCircularBitmapWithWhiteBorder(imagemFoto, 1, getResources().getColor(R.color.purple)));
                    }
                    else if (request == 3 || request == 4){
                        try {
                            idFotoCNH = j.getJSONObject("up").getString("uuid");
                        } catch (Exception e) {
                            Log.e("GetImage", e.getMessage());
                        }
                        mostrarVerImagemCNH(true);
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
     * Maps a gallery URI to a file path by querying the MediaStore DATA column and reading the
     * first row. If the query returns no cursor, the URI's own path is used, and a null URI yields
     * null.
     */
    private String getPath(Uri uri) {
        String path = null;
        if(uri != null) {
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = managedQuery(uri, projection, null, null, null);
            if(cursor!=null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                path =  cursor.getString(column_index);
            } else
                path = uri.getPath();
        }

        return path;

    }

    /**
     * Shows either the view/remove row or the add button, never both at once.
     */
    private void mostrarVerImagemCNH(boolean mostrar){
        if (mostrar) {
            llVerCNH.setVisibility(View.VISIBLE);
            btnAddCNH.setVisibility(View.GONE);
        } else {
            llVerCNH.setVisibility(View.GONE);
            btnAddCNH.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the driver into the form. Text fields pass through Verificador.returnValidString, but
     * cnh_photo, photo and grupo are called on directly and must be non-null.
     */
    private void loadData() {
        if (driver != null) {
            etCPF.setText(Verificador.returnValidString(driver.cpf));
            etRG.setText(Verificador.returnValidString(driver.rg));
            etExpedidor.setText(Verificador.returnValidString(driver.rg_emissor));
            etCNH.setText(Verificador.returnValidString(driver.cnh));
            // A stored CNH photo id becomes the current idFotoCNH, so saving without changes sends
            // it back.
            if(!driver.cnh_photo.isEmpty()){
                idFotoCNH = driver.cnh_photo;
                mostrarVerImagemCNH(true);
            }
            else
                mostrarVerImagemCNH(false);

            // The placeholder is set first, so it stays visible when there is no photo;
            // getThumbnail is also given the placeholder for the image it loads.
            ivPerfil.setImageResource(R.drawable.meusdados_placeholderperfil);
            if(!driver.photo.isEmpty()){
                idFotoPerfil = driver.photo;
                api.getThumbnail(Api.getThumbPhotoUrl(driver.photo), ivPerfil, R.drawable.meusdados_placeholderperfil);
            }
            etNome.setText(Verificador.returnValidString(driver.name));
            tvEmailExistente.setText(Verificador.returnValidString(driver.email));
            etTelefone.setText(Verificador.returnValidString(driver.phone));
            etCelular.setText(Verificador.returnValidString(driver.cellphone));
            etEndereco.setText(Verificador.returnValidString(driver.address));
            etNumero.setText(Verificador.returnValidString(driver.number));
            etComplemento.setText(Verificador.returnValidString(driver.complement));
            etBairro.setText(Verificador.returnValidString(driver.district));
            etCEP.setText(Verificador.returnValidString(driver.zipcode));

            // City is filled as "city - state" only when a city exists. Otherwise the field stays
            // empty and the user must pick a city before saving.
            if(!Verificador.returnValidString(driver.city).isEmpty())
                etAdicioneCidade.setText(Verificador.returnValidString(driver.city) + " - " + Verificador.returnValidString(driver.state));

            // Mirrors the save mapping: grupo "3", in any letter case, checks the toggle and any
            // other value unchecks it.
            if(driver.grupo.equalsIgnoreCase("3")){
                tbPodeAceitar.setChecked(true);
            }
            else {
                tbPodeAceitar.setChecked(false);
            }
        }

    }
}
