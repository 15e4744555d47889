package quarirel.commons.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import quarirel.commons.App;
import quarirel.commons.bean.User;
import quarirel.commons.ui.dialogs.OKDialog;
import quarirel.commons.utils.Api;
import quarirel.commons.utils.FontsOverride;
import quarirel.commons.utils.NetworkUtils;
import quarirel.commons.utils.Progress;

import java.lang.reflect.Method;

public class BaseActivity extends FragmentActivity {

	public static void hideSoftKeyboard(Activity activity) {
		if (activity.getCurrentFocus() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		}
	}

	public App app;
	protected Context context;
	protected Progress progress;
	protected Api api;

	protected Boolean initializeFlags = false;
	protected Boolean mustBeLogged = true;
	protected String loginClassName = ".ui.LoginActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		app = (App) getApplicationContext();
		api = Api.getInstance(this);

		// No braces: only the login check below depends on being online, while the reflective
		// check after it always runs.
		if (NetworkUtils.isOnline(this))

			//Se o user não está logado... manda pra login
			if (app.user == null && mustBeLogged) {
				if (!loginClassName.isEmpty()) {
					try {
						// The name is appended to the package, so package "a.b" gives
						// "a.b.ui.LoginActivity"; a missing class is only logged and this activity
						// carries on.
						Intent intent = new Intent(this, Class.forName(getPackageName() + loginClassName));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
						startActivity(intent);
						finish();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
			}

		// verifica se os dados essenciais ESTÃO ATUALIZADOS para a entrada no APP.
		try {
			// This runs before super.onCreate; any failure, including a missing class or method,
			// is silently ignored.
			Method m = Class.forName(getPackageName() + ".utils.MyFunctions").getDeclaredMethod("verificarServicosFundamentais", Activity.class, Boolean.class);
			m.invoke(null, this, initializeFlags);
		} catch (Exception e1) {
		}
		super.onCreate(savedInstanceState);

		// Sobreescreve a fonte padrão para Titillium Web
		FontsOverride.setDefaultFont(this, "MONOSPACE", "TitilliumWeb-Regular.otf");

		// Every "Activity" in the name is replaced, so "LoginActivity" sends "LoginScreen -
		// Entrou".
		App.EnviaHit(this, this.getClass().getSimpleName().replace("Activity", "Screen") + " - Entrou");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		// Restores the user kept by onSaveInstanceState, which must be Serializable to be put in
		// the Bundle.
		app.user = (User) savedInstanceState.getSerializable("user");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("user", app.user);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (progress == null)
			progress = new Progress(this);

		// Rebound on every resume so the instance is tied to the activity now in front.
		api = Api.getInstance(this);

		// Runs on every resume so views added after creation also hide the keyboard; it replaces
		// any touch listener a view already had.
		setupUI(findViewById(android.R.id.content));
	}


	public void dismissKeyboard(Context context, EditText et) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	}

	/**
	 * Sempre que o usuário clicar na tela (em uma tela não editavel) o teclado deve ser escondido
	 *
	 * @param view
	 */
	public void setupUI(View view) {

		/**
		 * Listener para esconder o teclado, menos pra layout de EDIT TEXT, LISTVIEW E SPINNER
		 */
		if ((!(view instanceof EditText) && !(view instanceof ListView) && !(view instanceof Spinner))) {
			view.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					hideSoftKeyboard(BaseActivity.this);
					// Returning false leaves the touch unconsumed, so clicks still reach the view.
					return false;
				}
			});
		}

		//Aplica o listener recursivamente no resto da tela
		if (view instanceof ViewGroup) {
			// Children of excluded ViewGroups such as ListView and Spinner are still visited.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View innerView = ((ViewGroup) view).getChildAt(i);
				setupUI(innerView);
			}
		}
	}


	public void showProgress() {
		if (progress == null) {
			progress = new Progress(context);
		}
		progress.show();
	}


	public void dismissProgress() {
		if (progress != null) {
			progress.dismiss();
		}
	}

	/**
	 * Verifica se o campo não está vazio. Se estiver, dá erro e retorna falso
	 *
	 * @param et
	 * @param campo
	 * @return true se não tiver vazio
	 */
	public Boolean check(EditText et, String campo) {
		return check(et, campo, null);
	}

	/**
	 * Verifica se o campo não está vazio. Se estiver, dá erro e retorna falso
	 *
	 * @param et
	 * @param campo
	 * @param mensagem
	 * @return true se não tiver vazio
	 */
	public Boolean check(EditText et, String campo, String mensagem) {

		Boolean valid = true;

		// Text made only of spaces counts as empty.
		if (et.getText().toString().trim().isEmpty()) {
			new OKDialog(context).requiredValue(et, campo, mensagem);
			valid = false;
		}

		return valid;
	}
}
