/*
 * Registers a new user from a form of first name, last name, CPF, phone and password, which a
 * Facebook or Google sign-in can also fill in. Both social flows come back through
 * onActivityResult. Google results are read there directly, and every other request code goes to
 * the Facebook callback manager set up in attachFB, whose callback fetches the profile. After
 * either social sign-in, the ids, tokens and email kept in fields are sent with the form by
 * enviarRegistro. That method validates the form, calls signup, then logs in with the same CPF and
 * password and opens LauncherActivity.
 */
package quarirel.trucker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import quarirel.commons.App;
import quarirel.commons.ui.dialogs.OKDialog;
import quarirel.commons.utils.ApiResponseHandler;
import quarirel.commons.utils.Mask;
import quarirel.commons.utils.NetworkUtils;
import quarirel.commons.utils.Verificador;
import quarirel.trucker.R;
import quarirel.trucker.ui.dialogs.NotConnectedDialog;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends TruckerBaseActivity
        implements GoogleApiClient.OnConnectionFailedListener
{
  private static final String TAG = SignupActivity.class.getSimpleName();
  private FrameLayout btnMenu;
  private Button btnRegistrar;
  private EditText etNome;
  private EditText etSobrenome;
  private EditText etCPF;
  private EditText etCelular;
  private EditText etSenha;
  private LinearLayout btnFacebookLogin;
  private LinearLayout btnSignInGoogle;
  private CheckBox checkPassword;

  /**
   * These social sign-in results stay null until a Facebook or Google sign-in fills them. They are
   * sent with every registration attempt, so a plain form signup passes nulls.
   */
  private CallbackManager faceBookCallbackManager;
  private String facebookId;
  private String fbAccessToken;
  private String googleplusId;
  private String googleplusIdToken;
  private String email;

  /**
   * Request code that lets onActivityResult pick out the Google sign-in result; any other code
   * goes to the Facebook callback manager.
   */
  private static final int GOOGLE_SIGN_IN_RESULT_CODE = 1234;
  private GoogleApiClient mGoogleApiClient;

  @Override
  protected void onCreate (Bundle savedInstanceState)
  {
    // needGPS false makes TruckerBaseActivity.onResume skip the GPS check on this screen.
    mustBeLogged = false;
    needGPS = false;
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_signup);
    loadComponents();
    loadActions();

    // Creates the callback manager that onActivityResult hands Facebook results to, so it must
    // exist before any Facebook login can start.
    attachFB();

    // Configure sign-in to request the user's ID, email address, and basic
    // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
            .requestEmail()
            .requestProfile()
            .build();
    // Build a GoogleApiClient with access to the Google Sign-In API and the
    // options specified by gso.
    mGoogleApiClient = new GoogleApiClient.Builder(this)
            .enableAutoManage(this, this)
            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
            .build();

    // Prefills from the launching screen. The username goes into the CPF field only if it is a
    // valid CPF, while the password extra is copied whenever a username extra is present.
    if (getIntent().hasExtra("username"))
    {
      if (Verificador.isValidCPF(getIntent().getStringExtra("username")))
      {
        //É CPF
        etCPF.setText(getIntent().getStringExtra("username")); //CPF
      }

      etSenha.setText(getIntent().getStringExtra("password")); //PW
    }
  }

  private void loadComponents ()
  {
    btnMenu = findViewById(R.id.btnMenu);
    etNome = findViewById(R.id.etNome);
    etSobrenome = findViewById(R.id.etSobrenome);
    etCPF = findViewById(R.id.etCPF);
    // Formats the CPF as it is typed. The phone field gets two patterns, one with 10 and one with
    // 11 digit places.
    etCPF.addTextChangedListener(Mask.insert("###.###.###-##", etCPF));
    etCelular = findViewById(R.id.etCelular);
    etCelular.addTextChangedListener(
      Mask.insert("(##) ####-####", "(##) #####-####", etCelular));
    etSenha = findViewById(R.id.etSenha);
    btnRegistrar = findViewById(R.id.btnRegistrar);
    btnFacebookLogin = findViewById(R.id.btnEntrarFacebook);
    btnSignInGoogle = findViewById(R.id.btnSignInGoogle);
    checkPassword = findViewById(R.id.checkPassword);

    TextView tvVersao = findViewById(R.id.tvVersao);
    tvVersao.setText(App.getVersion(context, false));
  }

  private void loadActions ()
  {
    btnMenu.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick (View view)
      {
        SignupActivity.this.finish();
      }
    });

    btnRegistrar.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick (View v)
      {
        enviarRegistro();
      }
    });

    btnFacebookLogin.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick (View view)
      {
        // When offline, the login is not started and a no-connection dialog is shown instead. The
        // login result comes back through onActivityResult to the callback registered in attachFB.
        if (NetworkUtils.isOnline(context))
        {
          LoginManager
            .getInstance().
              logInWithReadPermissions((Activity)context, Arrays.asList("public_profile", "email"));
        }
        else
        {
          new NotConnectedDialog(context).show();
        }
      }
    });

    btnSignInGoogle.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick (View view)
      {
        if (NetworkUtils.isOnline(context))
        {
          // If the auto-managed client has not connected yet, the tap does nothing.
          if (mGoogleApiClient.isConnected())
          {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            startActivityForResult(signInIntent, GOOGLE_SIGN_IN_RESULT_CODE);
          }
        }
        else
        {
          new NotConnectedDialog(context).show();
        }
      }
    });

    checkPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged (CompoundButton buttonView, boolean isChecked)
      {
        // Checked shows the password as plain text; unchecked restores the password variation.
        if(isChecked)
        {
          etSenha.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        else
        {
          etSenha.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        // The cursor is put back at the end of the text after the input type changes. The typeface
        // is copied from etNome because the password variation switches the field to a monospace
        // font.
        etSenha.setSelection(etSenha.getText().length());
        etSenha.setTypeface(etNome.getTypeface());
      }
    });
  }

  /**
   * Reads every form field, trimmed, and adds whichever social sign-in fields are currently set.
   */
  private void enviarRegistro ()
  {
    enviarRegistro(
      etNome.getText().toString().trim(), etSobrenome.getText().toString().trim(),
      etCPF.getText().toString().trim(), etCelular.getText().toString().trim(),
      etSenha.getText().toString().trim(),
      facebookId, googleplusId, fbAccessToken, googleplusIdToken, email);
  }

  /**
   * Checks run in this order: name and last name together, then CPF, then password. Each failing
   * case shows its own dialog and sends nothing, and the phone number is never checked, so it may
   * be empty. On success two requests are chained, signup and then login, with the same CPF as
   * username and the same password, so the new account is logged in without retyping.
   */
  private void enviarRegistro (final String name, final String lastname, final String cpf,
                               String celular, final String password, String facebookId,
                               String googleplusId, String access_token,
                               String google_idToken, String email)
  {
    if ( ! name.isEmpty() && ! lastname.isEmpty())
    {
      if (cpf.isEmpty())
      {
        new OKDialog(context).signUpFailCPF();
      }
      else if (password.isEmpty())
      {
        new OKDialog(context).signUpFailPassword();
      }
      else
      {
        showProgress();
        api.signup(name, lastname, cpf, celular, password, facebookId, googleplusId, access_token, google_idToken, email, new ApiResponseHandler()
        {
          @Override
          public void onSuccess (JSONObject j)
          {
            api.login(cpf, password, new ApiResponseHandler()
            {
              @Override
              public void onSuccess (JSONObject j)
              {
                // parseLogin receives the same CPF and password used for login. LauncherActivity
                // then starts as a new task placed over the home screen.
                api.parseLogin(cpf, password, j, true, false);

                Intent i = new Intent(context, LauncherActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                          Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                startActivity(i);
              }

              @Override
              public void onError (int errno, ArrayList<String> errmsg)
              {
                dismissProgress();
                // Only the first message in the error list is shown.
                new OKDialog(context).alert(errmsg.get(0));
              }
            });
          }

          @Override
          public void onError (int errno, ArrayList<String> errmsg)
          {
            dismissProgress();
            new OKDialog(context).alert(errmsg.get(0));
          }
        });
      }
    }
    else
    {
      new OKDialog(context).signUpFailName();
    }
  }

  private void attachFB()
  {
    // The callback is registered on the LoginManager singleton, so it receives the result of the
    // login that btnFacebookLogin starts.
    faceBookCallbackManager = CallbackManager.Factory.create();

    LoginManager.getInstance().registerCallback(faceBookCallbackManager,
      new FacebookCallback<LoginResult>()
      {
        @Override
        public void onSuccess (LoginResult loginResult)
        {
          // Token and user id are kept in fields so the automatic enviarRegistro call below sends
          // them.
          fbAccessToken = loginResult.getAccessToken().getToken();
          facebookId = loginResult.getAccessToken().getUserId();

          // A Graph "me" request fetches the profile asynchronously. The form is filled and
          // submitted only from its completion callback.
          GraphRequest.newMeRequest(loginResult.getAccessToken(),
            new GraphRequest.GraphJSONObjectCallback()
          {
            @Override
            public void onCompleted (JSONObject json, GraphResponse response)
            {
              if (response.getError() != null)
              {
                // handle error
                System.out.println("ERROR");
              }
              else
              {
                System.out.println("Success");
                try
                {
                  // email is reset first, so a Facebook account with no email sends an empty
                  // string rather than a value left over from an earlier sign-in.
                  email = "";

                  etNome.setText(json.getString("first_name"));
                  etSobrenome.setText(json.getString("last_name"));

                  String jsonresult = String.valueOf(json);
                  System.out.println("JSON Result" + jsonresult);

                  if ( ! json.isNull("email"))
                  {
                    email = json.getString("email");
                  }

                  // Submits at once. If CPF or password is still empty, enviarRegistro only shows
                  // its failure dialog, and the user can complete the form and press register.
                  enviarRegistro();

                  App.EnviaHit(context,
                    "SignupScreen - Registrar usuario com facebook - Sucesso");
                }
                catch (JSONException e)
                {
                  e.printStackTrace();
                }
              }
            }
          }).executeAsync();
        }

        @Override
        public void onCancel ()
        {
          // A cancelled Facebook login shows the same dialog used for being offline.
          Log.e("Signup", "FB user canceled");
          new NotConnectedDialog(context).show();
        }

        @Override
        public void onError (FacebookException exception)
        {
          Log.e("Signup", exception.getMessage());
        }
      });
  }

  @Override
  public void onConnectionFailed (@NonNull ConnectionResult connectionResult)
  {

  }

  @Override
  protected void onActivityResult (int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    // Result returned from launching the Google sign-in intent
    if (requestCode == GOOGLE_SIGN_IN_RESULT_CODE)
    {
      GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

      if (result != null)
      {
        GoogleSignInAccount account = result.getSignInAccount();

        if (account != null)
        {
          // The last space-separated word becomes the last name and the rest becomes the first
          // name: "A B C" gives "A B" and "C".
          String fullName = account.getDisplayName();
          String[] parts = fullName.split(" ");
          String lastWord = parts[parts.length - 1];
          etNome.setText(fullName.replace(" " + lastWord, ""));
          etSobrenome.setText(lastWord);

          email = account.getEmail();
          googleplusId = account.getId();
          googleplusIdToken = account.getIdToken();
        }
      }

      enviarRegistro();
    }
    else
    {
      // Every other request code is treated as Facebook's and handed to its callback manager,
      // which calls the callback registered in attachFB.
      faceBookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
  }
}
