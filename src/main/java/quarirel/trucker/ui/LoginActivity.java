/*
 * Signs a user in by one of four routes: stored credentials at launch, a typed username and
 * password, Facebook, or Google. On any server success the returned JSON goes to Api.parseLogin
 * and LauncherActivity opens as a new task. onCreate looks up the views, wires the listeners,
 * registers the Facebook callback and builds the Google client, then tries loginAutomatico.
 * Results from the Facebook and Google screens come back through onActivityResult, which routes
 * them by request code. When the device is offline, manual and automatic login fall back to
 * checkUserOffline, which checks a locally kept user and picks the next screen by user group.
 */
package quarirel.trucker.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import quarirel.commons.App;
import quarirel.commons.model.UserModel;
import quarirel.commons.ui.BaseActivity;
import quarirel.commons.ui.dialogs.ConfirmDialog;
import quarirel.commons.ui.dialogs.ConfirmDialogCallback;
import quarirel.commons.ui.dialogs.OKDialog;
import quarirel.commons.ui.dialogs.OKDialogCallback;
import quarirel.commons.utils.Api;
import quarirel.commons.utils.ApiResponseHandler;
import quarirel.commons.utils.CustomEditText;
import quarirel.commons.utils.NetworkUtils;
import quarirel.trucker.R;
import quarirel.trucker.utils.MyFunctions;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Implements OnConnectionFailedListener so the activity itself can be passed to enableAutoManage
 * and addOnConnectionFailedListener when the Google client is built.
 */
public class LoginActivity extends BaseActivity implements GoogleApiClient.OnConnectionFailedListener  {
    private static final String TAG = LoginActivity.class.getSimpleName();
    private EditText editTextEmail;
    private CustomEditText editTextPassword;
    private Button btnEntrar;
    private TextView txtEsqueci,txtSignup;
    private LinearLayout btnEntrarFacebook,btnSignInGoogle;
    /**
     * Created in attachFB during onCreate; onActivityResult hands it every result whose request
     * code is not GOOGLE_SIGN_IN_RESULT_CODE, so it must exist before any such result arrives.
     */
    private CallbackManager fbCallbackManager;
    /**
     * Filled by the Facebook success callback in attachFB and read by loginComFacebook;
     * loginComFacebook does nothing while either is null.
     */
    private String access_token,facebookID;
    /**
     * Facebook token expiry as milliseconds since the epoch, taken from Date.getTime().
     */
    private long expires_in;
    private TextView tvVersao;
    private static LoginActivity thisInstance;
    private TextView txtTermos;
    private CheckBox checkPassword;

    private GoogleApiClient mGoogleApiClient;
    /**
     * Request code that marks the Google sign-in result in onActivityResult; every other code is
     * treated as a Facebook result.
     */
    private static final int GOOGLE_SIGN_IN_RESULT_CODE = 12345;
    /**
     * Constant true, so onCreate always builds mGoogleApiClient, which the Google button listener
     * uses without a null check.
     */
    private static final boolean googlePlayServices = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the BaseActivity field already holds false when the base
        // class setup runs.
        mustBeLogged = false;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // Keeps the soft keyboard closed when the screen first appears, even though the email
        // field can take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Must run before loadActions and mostrarAmbiente, because both use the view fields that
        // loadComponents looks up.
        loadComponents();
        loadActions();

        // Registers the Facebook callback before any Facebook login can be started from the
        // button.
        attachFB();

        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle;
        // the Google button only starts sign-in once the client reports isConnected.
        if(googlePlayServices)
        {
            // [START configure_signin]
            // Configure sign-in to request the user's ID, email address, and basic
            // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
                    .requestScopes(new Scope("https://www.googleapis.com/auth/plus.login"))
                    .requestScopes(new Scope("https://www.googleapis.com/auth/plus.me"))
                    .requestEmail()
                    .build();
            // [END configure_signin]

            // [START build_client]
            // Build a GoogleApiClient with access to the Google Sign-In API and the
            // options specified by gso.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this /* FragmentActivity */, this /* OnConnectionFailedListener */)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .addOnConnectionFailedListener(this)
                    .build();
            // [END build_client]
        }


        // Applies the base URL and shows the version before loginAutomatico, so any automatic
        // login call goes to the configured server.
        mostrarAmbiente();

        // Login automatico se já logado
        loginAutomatico();
    }

    /**
     * Tries a silent login only when the "quarirel" preferences hold all four keys username,
     * password, uuid and grupo; if any key is missing it just calls api.pong(TAG). Online, it logs
     * in with the stored pair and forwards success with saveUser and isAutomatic both true.
     * Offline, it shows an alert and runs the offline check only after the user dismisses it.
     */
    private void loginAutomatico()
    {
        SharedPreferences preferences =  getSharedPreferences("quarirel", Activity.MODE_PRIVATE);
        // The empty-string defaults are never sent, because the branch below requires both keys to
        // be present.
        String username = preferences.getString("username", "");
        final String password = preferences.getString("password", "");

        if (preferences.contains("username") && preferences.contains("password") && preferences.contains("uuid") && preferences.contains("grupo")) {
            if(NetworkUtils.isOnline(context)) {
                showProgress();
                // Fills the email field so the stored username is visible while the request is in
                // flight.
                editTextEmail.setText(username);
                api.login(username, password, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject loginjson) {
                        App.EnviaHit(context, "LoginScreen - Login Automatico - Sucesso");
                        parseLoginSuccess(context, username, password, loginjson,true,true);
                    }

                    @Override
                    public void onError(int errno, ArrayList<String> errmsg) {
                        dismissProgress();

                        App.EnviaHit(context, "LoginScreen - Login Automatico - Erro");

                        // On a failed automatic login it calls api.logout and relaunches this
                        // screen with FLAG_ACTIVITY_CLEAR_TOP, so the stack unwinds to an existing
                        // LoginActivity instance if one is in the task.
                        api.logout();
                        Intent i = new Intent(context, LoginActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                });
            }
            else {
                // The offline check sits inside done(), so it runs only after the alert is
                // acknowledged.
                new OKDialog(context).alert("Você não tem conectividade no momento. Algumas funcionalidades podem não estar disponíveis.")
                        .then(new OKDialogCallback() {
                            public void done() {
                                checkUserOffline(username,password);
                            }
                        });
            }
        }
        else {
            api.pong(TAG);
        }
    }



    /**
     * Resets the server address with the no-argument api.setBaseUrl() and shows the version text.
     * It is called from onCreate, from onResume, and after an address is typed into the email
     * field.
     */
    private void mostrarAmbiente() {
        api.setBaseUrl();

        String version = App.getVersion(context,false);
        tvVersao.setText( version );
    }

    private void loadComponents() {
        editTextEmail = (EditText)findViewById(R.id.editTextEmail);
        editTextPassword = (CustomEditText)findViewById(R.id.editTextPassword);
        btnEntrar = (Button)findViewById(R.id.btnEntrar);
        txtEsqueci = (TextView)findViewById(R.id.txtEsqueci);
        txtSignup = (TextView)findViewById(R.id.txtSignup);
        btnEntrarFacebook = (LinearLayout)findViewById(R.id.btnEntrarFacebook);
        btnSignInGoogle = (LinearLayout)findViewById(R.id.btnSignInGoogle);
        tvVersao = (TextView)findViewById(R.id.tvVersao);
        txtTermos = (TextView)findViewById(R.id.txtTermos);
        checkPassword = (CheckBox)findViewById(R.id.checkPassword);
    }

    private void loadActions() {

        // Pressing enter in the password field goes through exactly the same path as tapping
        // btnEntrar.
        editTextPassword.setOnEnterListerner(new CustomEditText.OnEnterListener() {
            @Override
            public void onEnter() {
                btnEntrar.performClick();
            }
        });

        txtTermos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, TermosUsoActivity.class);
                App.EnviaHit(context, "TermosScreen - Chamar tela termos de uso");
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        // Treats the email field as one of three inputs depending on its prefix: a debug command,
        // a server address, or a real username for login.
        btnEntrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String username = editTextEmail.getText().toString().trim();
                final String password = editTextPassword.getText().toString().trim();

                // Must be tested before the single-character case below, since "@@..." also starts
                // with "@"; e.g. "@@x" goes to MyFunctions.debug_cmd and the field is cleared.
                if(username.length() >= 2 && username.substring(0,2).equals("@@")) {
                    MyFunctions.debug_cmd(context,username);
                    editTextEmail.setText("");
                }
                else if(username.length() > 0 && (username.substring(0,1).equals(":") || username.substring(0,1).equals("@"))) {
                    api.setBaseUrl(username);
                    mostrarAmbiente();
                    editTextEmail.setText("");
                }
                else {
                    progress.show();
                    // The offline branch dismisses the progress shown just above before its alert,
                    // so the spinner does not stay over the dialog.
                    if(NetworkUtils.isOnline(context)) {
                        showProgress();
                        api.login(username, password, new ApiResponseHandler() {
                            @Override
                            public void onSuccess(JSONObject json) {
                                App.EnviaHit(context, "LoginScreen - Login Manual - Sucesso","LoginScreen - Login Manual - Sucesso");
                                // Manual login forwards with saveUser true and isAutomatic false.
                                parseLoginSuccess(context, username, password, json,true,false);
                            }

                            @Override
                            public void onError(int errno, ArrayList<String> errmsg) {
                                dismissProgress();

                                // A second message equal to "update" marks an app-version error;
                                // the first message is the text shown, and the cancel button leads
                                // to the store.
                                if(errmsg.size()>1 && errmsg.get(1).equals("update")) {
                                    new ConfirmDialog(context).setAndShow("Atualização necessária", errmsg.get(0), "Ok", "Ir para Google Play")
                                            .then(new ConfirmDialogCallback() {
                                                @Override
                                                public void onOK() {
                                                    App.EnviaHit(context, "LoginScreen - Erro.Versao desatualizada");
                                                }

                                                @Override
                                                public void onCancel() {
                                                    // acesso na loja
                                                    App.EnviaHit(context, "LoginScreen - Redirect to Gplay.Versao desatualizada");
                                                    final String appPackageName = getPackageName();
                                                    try {
                                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                                    }catch (ActivityNotFoundException anfe){
                                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                                    }
                                                }
                                            });
                                }
                                else if(errno > 200) {
                                    new OKDialog(context)
                                            .alert(errmsg.get(0))
                                            .then(new OKDialogCallback() {
                                                @Override
                                                public void done() {
                                                    App.EnviaHit(context, "LoginScreen - Login Manual - Erro");
                                                }
                                            });
                                }
                                else
                                {
                                    new ConfirmDialog(context)
                                            .setAndShow(errmsg.get(0), "OK", "Cadastre-se")
                                            .then(new ConfirmDialogCallback() {
                                                @Override
                                                public void onOK() {
                                                    App.EnviaHit(context, "LoginScreen - Login Manual - Erro");
                                                }

                                                @Override
                                                public void onCancel(){
                                                    // The signup screen receives the fields as they are
                                                    // when the button is tapped, untrimmed, not the
                                                    // trimmed values that were sent to login.
                                                    Intent i = new Intent(LoginActivity.this, SignupActivity.class);
                                                    i.putExtra("username",editTextEmail.getText().toString());
                                                    i.putExtra("password",editTextPassword.getText().toString());
                                                    startActivity(i);
                                                }
                                            });

                                }
                            }
                        });
                    }
                    else {
                        dismissProgress();
                        new OKDialog(context).alert("Você não tem conectividade no momento. Algumas funcionalidades podem não estar disponíveis.")
                                .then(new OKDialogCallback() {
                                    public void done() {
                                        checkUserOffline(username,password);
                                    }
                                });
                    }

                }

            }
        });
        txtEsqueci.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // CLEAR_TOP reuses an existing PasswordRecoverActivity in the task, dropping
                // anything above it.
                Intent i = new Intent(LoginActivity.this, PasswordRecoverActivity.class);
                App.EnviaHit(context,"LoginScreen - Chamar tela de recuperação de senha","LoginScreen - Chamar tela de recuperação de senha");
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });
        txtSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(LoginActivity.this, SignupActivity.class);
                startActivity(i);
            }
        });

        // Asks Facebook only for public_profile and email. The answer comes back through
        // onActivityResult, then fbCallbackManager, then the callback in attachFB, which stores
        // the token and calls loginComFacebook.
        btnEntrarFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(NetworkUtils.isOnline(context)) {
                    showProgress();
                    App.EnviaHit(context, "LoginScreen - login com facebook");
                    LoginManager.getInstance().logInWithReadPermissions((Activity) context, Arrays.asList("public_profile", "email"));
                }
                else {
                    dismissProgress();
                    new OKDialog(context).alert("Você não tem conectividade no momento. Conecte-se via usuário e senha.");
                }
            }
        });

        btnSignInGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(NetworkUtils.isOnline(context)) {
                    showProgress();
                    App.EnviaHit(context,"LoginScreen - login com google+");
                    // The sign-in intent is started only when the client is connected; otherwise
                    // the tap only shows progress and logs the hit.
                    if(mGoogleApiClient.isConnected()) {
                        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                        startActivityForResult(signInIntent, GOOGLE_SIGN_IN_RESULT_CODE);
                    }
                }
                else {
                    dismissProgress();
                    new OKDialog(context).alert("Você não tem conectividade no momento. Conecte-se via usuário e senha.");
                }
            }
        });

        // Changing the input type moves the cursor and can change the font, so after each toggle
        // the cursor goes back to the end and the email field's typeface is copied over.
        checkPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                if(isChecked){
                    // show password
                    editTextPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                }else{
                    // hide password
                    editTextPassword.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                editTextPassword.setSelection(editTextPassword.getText().length());
                editTextPassword.setTypeface(editTextEmail.getTypeface());
            }
        });
    }

    /**
     * api.getOfflineUser decides whether the pair may log in offline. The group then picks the
     * screen: "1" opens LauncherActivity, and "2" or "3" opens FreightsActivity with extra
     * Motorista set to "1". For any other group i stays null and no screen starts, although the
     * offline hit is still sent.
     */
    private void checkUserOffline(String username, String password) {
        if(api.getOfflineUser(username,password))
        {
            App.EnviaHit(context, "LoginScreen - Login Offline");
            Intent i = null;
            if(UserModel.getUserGroup(username).equals("1")) {
                i = new Intent(LoginActivity.this, LauncherActivity.class);
                App.EnviaHit(context, TAG, "Login Caminhoneiro");
            }
            else if(UserModel.getUserGroup(username).equals("2") || UserModel.getUserGroup(username).equals("3")) {
                i = new Intent(context, FreightsActivity.class);
                i.putExtra("Motorista","1");
                App.EnviaHit(context, TAG, "Login Motorista");
            }

            if(i != null) {
                // NEW_TASK together with TASK_ON_HOME starts the next screen in a fresh task that
                // returns to the home screen when closed, rather than to this login screen.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                startActivity(i);
            }
        }
        else
            new OKDialog(context)
                    .alert("Você não fez nenhum login online ou sua sessão offline expirou. Acione a internet de seu aparelho e tente fazer login novamente");

    }

    /**
     * Runs only after the Facebook callback has set access_token and facebookID. The typed
     * username and password are passed on with saveUser false, so this route never stores them.
     */
    private void loginComFacebook() {

        final String username = editTextEmail.getText().toString().trim();
        final String password = editTextPassword.getText().toString().trim();

        if(access_token!=null && facebookID!=null) {
            api.login(access_token, facebookID, expires_in, new ApiResponseHandler() {
                @Override
                public void onSuccess(JSONObject loginjson) {
                    parseLoginSuccess(context, username, password, loginjson,false,false);
                }

                @Override
                public void onError(int errno, ArrayList<String> errmsg) {
                    dismissProgress();
                    // Only the first error message is shown, so errmsg is expected to hold at
                    // least one entry.
                    new OKDialog(context).alert(errmsg.get(0));
                }
            });
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Google results are decoded here; anything else must go to fbCallbackManager, or Facebook
        // login never completes.
        if(requestCode == GOOGLE_SIGN_IN_RESULT_CODE)
        {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleGoogleSignInResult(result);
        }
        else {
            fbCallbackManager.onActivityResult(requestCode, resultCode, data);
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the last email saved by onPause under "ultimoEmailLogin"; the password is
        // always blanked when the screen returns.
        editTextEmail.setText(App.getParam(this, "ultimoEmailLogin"));
        editTextPassword.setText("");
        // thisInstance refers to this activity only between onResume and onPause and is set back
        // to null on pause.
        thisInstance = this;
        mostrarAmbiente();
        dismissProgress();
    }

    @Override
    protected void onPause() {
        // Saves the trimmed email before the activity loses focus, so onResume can restore it
        // after navigation or a restart.
        App.setParam(this, "ultimoEmailLogin", editTextEmail.getText().toString().trim());
        super.onPause();
        thisInstance = null;
    }

    private void attachFB() {
        // FB SDK
        fbCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(fbCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                        // All three fields are set before loginComFacebook is called, since that
                        // method reads them and returns early if the token or the id is null.
                        access_token = loginResult.getAccessToken().getToken();
                        facebookID = loginResult.getAccessToken().getUserId();
                        expires_in = loginResult.getAccessToken().getExpires().getTime();
                        loginComFacebook();
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                    }
                });
    }


    /**
     * Static, so any Context can finish a login. Api.parseLogin runs before the launch, so
     * LauncherActivity starts after the login data has been handled; FLAG_ACTIVITY_NEW_TASK is
     * needed when the context is not an Activity.
     */
    public static void parseLoginSuccess(Context context, String username, String password, JSONObject json, Boolean saveUser,Boolean isAutomatic) {
        Api.getInstance(context).parseLogin(username, password, json,saveUser,isAutomatic);
        App.EnviaHit(context, "LoginScreen - Login - Sucesso");
        Intent i = new Intent(context, LauncherActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        context.startActivity(i);
    }

    /**
     * A successful Google result sends its ID token to api.googleSignIn, and success is forwarded
     * with null username and password and saveUser false. A failed result dismisses progress and
     * shows the status text.
     */
    private void handleGoogleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            api.googleSignIn(result.getSignInAccount().getIdToken(), new ApiResponseHandler() {
                @Override
                public void onSuccess(JSONObject json) {
                    parseLoginSuccess(context, null, null, json,false,false);
                }

                @Override
                public void onError(int errno, ArrayList<String> errmsg) {
                    dismissProgress();
                    new OKDialog(context).alert(errmsg.get(0));
                }
            });
        } else {
            dismissProgress();
            new OKDialog(context).alert(result.getStatus().toString());
        }
    }

}
