/*
 * Lists chat conversations: contact name, timestamp, last message, and a background colour for
 * unread ones. An avatar is loaded on a background task started on each bind. A view tag ties each
 * task to the row, so a reused row ignores the results of older tasks. The delete button asks for
 * confirmation, calls the API to delete the history by freight uuid, and on success removes the
 * entry from the shared list and refreshes.
 */
package quarirel.trucker.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import quarirel.commons.bean.Mensagem;
import quarirel.commons.utils.Api;
import quarirel.commons.utils.ApiResponseHandler;
import quarirel.commons.utils.DateUtils;
import quarirel.commons.utils.ImageUtil;
import quarirel.commons.utils.Progress;
import quarirel.trucker.R;
import quarirel.trucker.ui.dialogs.CancelarConfirmarDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class MessageChatAdapter extends BaseAdapter {
	private final Context context;
	/**
	 * Public, and mutated by the delete callback in getView; the reference is final but the
	 * contents change.
	 */
	public final List<Mensagem> mensagens;

	public MessageChatAdapter(Context context, List<Mensagem> mensagens) {
		this.context = context;
		this.mensagens = mensagens;
	}

	@Override
	public int getCount() {
		return mensagens.size();
	}

	@Override
	public Object getItem(int position) {
		return mensagens.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the message's Id, so every entry must be non-null.
		return mensagens.get(position).Id;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup group) {

		// inflate o view para cada linha (row)
		if (convertView == null) {
			// Inflated only when no recycled row is offered.
			convertView = View.inflate(context, R.layout.item_message_chat,
					null);
		}

		final ImageView foto = (ImageView) convertView.findViewById(R.id.foto);
		TextView company = (TextView) convertView.findViewById(R.id.company);
		TextView datahora = (TextView) convertView.findViewById(R.id.datahora);
		TextView ultimaMensagem = (TextView) convertView
				.findViewById(R.id.ultimaMensagem);
		ImageButton botaoExcluir = (ImageButton) convertView
				.findViewById(R.id.botaoExcluir);

		// Final so the click and API callbacks can capture it.
		final Mensagem mensagem = mensagens.get(position);
		
		// A new task is built on every bind. It downloads the avatar off the main thread, and
		// onPostExecute sets it on the ImageView on the UI thread, unless the reused row has been
		// bound to another conversation since (the tag holds the row's latest task).
		AsyncTask<String, Void, Bitmap> tarefaAvatar = new AsyncTask<String, Void, Bitmap>(){
			@Override
			protected Bitmap doInBackground(String... params) {
				Bitmap bitmap = null;
				try{
					// params[0] is mensagem.avatar, passed in when the task is executed.
					URL url = new URL(params[0]);
				    // Any failure, including this cast or a bad URL, leaves bitmap null and is
				    // only logged.
				    InputStream inputStream = (InputStream) url.getContent();
				    bitmap = BitmapFactory.decodeStream(inputStream);
				}
				catch(Exception ex){
					Log.e("MessageChatAdapter", ex.getMessage() == null ? "" : ex.getMessage());
				}
			    // A null result is still handed to onPostExecute.
			    return bitmap;			
			}
			
			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				// The tag is overwritten on each bind, so a task whose row has been rebound finds
				// a different tag and drops its bitmap.
				if (foto.getTag() == this)
					foto.setImageBitmap(ImageUtil.getCircularBitmapWithWhiteBorder(result, 2, R.color.purple));
				
			}					
		};
		
		/** Preenchendo o view com o conteudo **/
		company.setText(mensagem.to);
		
		if(mensagem.unread){
			// Unread conversations get a yellow background and the rest gray1. Both cases are set
			// because the row may be recycled.
			convertView.setBackgroundResource(R.color.yellow);
		}
		else{
			convertView.setBackgroundResource(R.color.gray1);
		}
		
		// A missing created_at is shown as the current time, not left blank.
		datahora.setText(DateUtils.getCompleteFormatted( mensagem.created_at == null ?  new Date() : mensagem.created_at));		
		ultimaMensagem.setText(mensagem.body);
		
		botaoExcluir.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				final CancelarConfirmarDialog dialog = new CancelarConfirmarDialog(context);
				// The dialog's single listener tells its two buttons apart by their view tags.
				dialog.carregarMensagemSimples("ATENÇÃO", "Tem certeza que deseja apagar o histórico desta conversa?",	"Cancelar", "Confirmar");
				dialog.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						//Cancelar dialog
						if (v.getTag().equals("negativo")) {
							// "negativo" only closes the dialog; "positivo" closes it and starts
							// the deletion.
							dialog.dismiss();
						} else if (v.getTag().equals("positivo")) {
							dialog.dismiss();															
							
							//Excluir chat history
							final Progress progress = new Progress(context);
							progress.show();
							
							// mensagem.freight must be non-null, since its uuid identifies the
							// history to delete.
							Api.getInstance(context).deleteChatHistory(mensagem.freight.uuid, new ApiResponseHandler() {
								
								@Override
								public void onSuccess(JSONObject j) {
									try{
										progress.dismiss();
										// Removes by the position captured when this row was
										// bound, then redraws. An exception here is logged after
										// the progress dialog is closed.
										mensagens.remove(position);
										MessageChatAdapter.this.notifyDataSetChanged();
									}
									catch(Exception ex){
										progress.dismiss();
										Log.e("MessageChatAdapter", ex.getMessage() == null ? "" : ex.getMessage());
									}									
								}
								
								@Override
								public void onError(int errno, ArrayList<String> errmsg) {
									progress.dismiss();
									// Only the first error message is logged, so errmsg must hold
									// at least one entry.
									Log.e("MessageChatAdapter", errmsg.get(0) == null ? "" : errmsg.get(0));
								}
							});
						}												
					}
				});
				
				dialog.show();
			}
		});
		
		// The tag must be set before the task starts so onPostExecute can compare against it.
		foto.setTag(tarefaAvatar);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			// From Honeycomb on, execute alone runs tasks one at a time. The thread pool lets
			// several avatar downloads run in parallel.
			tarefaAvatar.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mensagem.avatar);
		}
		else{
			tarefaAvatar.execute(mensagem.avatar);
		}
		
		return convertView;
	}
}
