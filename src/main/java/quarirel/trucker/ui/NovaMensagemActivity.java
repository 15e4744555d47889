/*
 * Composes and sends a message to a contact passed in the "contato" Parcelable extra. loadData
 * fills the header with a short code and the contact's company name, and downloads the company
 * avatar off the main thread into a circular image. The send button posts the typed text with
 * api.enviaMensagem and closes the screen on success.
 */
package quarirel.trucker.ui;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import quarirel.commons.bean.Contact;
import quarirel.commons.ui.BaseActivity;
import quarirel.commons.ui.dialogs.OKDialog;
import quarirel.commons.utils.ApiResponseHandler;
import quarirel.commons.utils.ImageUtil;
import quarirel.trucker.R;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class NovaMensagemActivity extends BaseActivity {
	private Button btnMenu;
	private TextView codigoFrete;
	private ImageView logo;
	private TextView nomeContato;
	private EditText mensagem;
	private ImageButton botaoEnviar;
	
	private ProgressDialog progress;
	/**
	 * Set only by loadData from the "contato" extra; the send handler reads contato.uuid, so it
	 * needs this set.
	 */
	private Contact contato;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_nova_mensagem);
		
		loadComponents();
		loadActions();
		loadData();
	}
	
	private void loadComponents(){
		btnMenu = (Button) findViewById(R.id.btnMenu);
		codigoFrete = (TextView) findViewById(R.id.codigoFrete);
		logo = (ImageView) findViewById(R.id.logo);
		nomeContato = (TextView) findViewById(R.id.nomeContato);
		mensagem = (EditText) findViewById(R.id.mensagem);
		botaoEnviar = (ImageButton) findViewById(R.id.botaoEnviar);
	}
	
	private void loadActions(){
		btnMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		botaoEnviar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showProgress();
				
				// The text is sent as typed, empty or not. On error the screen stays open with its
				// text so the user can try again.
				api.enviaMensagem(contato.uuid, mensagem.getText().toString(), new ApiResponseHandler() {
					
					@Override
					public void onSuccess(JSONObject j) {
						dismissProgress();
						finish();
					}
					
					@Override
					public void onError(int errno, ArrayList<String> errmsg) {
						dismissProgress();
						new OKDialog(context).alert(errmsg.get(0));
					}
				});
				
			}
		});
	}
	
	private void loadData(){
		if(getIntent().hasExtra("contato")){
			this.contato = getIntent().getParcelableExtra("contato");
		
			if(this.contato != null){
				// The code shown is the uuid's part before its first "-": for "ab12-cd34" it is
				// "ab12", and a uuid without "-" is shown whole.
				String shortUuid[] = contato.uuid.split("-");
				codigoFrete.setText(shortUuid[0]);
				
				nomeContato.setText(this.contato.company_truck.company.name);
				
				// The download runs in doInBackground and the image is set in onPostExecute on the
				// main thread. A failed download or decode is logged and hands a null bitmap to
				// ImageUtil.
				AsyncTask<String, Void, Bitmap> tarefaAvatar = new AsyncTask<String, Void, Bitmap>(){

					@Override
					protected Bitmap doInBackground(String... params) {
						Bitmap imagem = null;
						
						try{
							 URL url = new URL(params[0]);
							 InputStream stream = (InputStream) url.getContent();
							 imagem = BitmapFactory.decodeStream(stream);
							 stream.close();
						}catch(Exception ex){
							Log.e("MessageChatAdapter", ex.getMessage() == null ? "" : ex.getMessage());
						}
						
						return imagem;
					}
					
					@Override
					protected void onPostExecute(Bitmap result) {
						super.onPostExecute(result);
						
						logo.setImageBitmap(ImageUtil.getCircularBitmapWithWhiteBorder(result, 2, R.color.purple));
					}
				};
				
				// From Honeycomb on, the thread pool executor is used so this download runs in
				// parallel with other AsyncTasks instead of waiting behind them.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					//Tarefas paralelas
					tarefaAvatar.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contato.company_truck.company.avatar);
				}else{
					tarefaAvatar.execute(contato.company_truck.company.avatar);	
				}
			}
		}
	}
}
