/*
 * Shows the messages of one conversation as chat bubbles. Each row is inflated fresh from one of
 * two layouts, chosen by whether the writer is the current user. Each sender gets its own bubble
 * background and corner image, and the caption is built from the sender's name and the raw
 * creation time.
 */
package quarirel.trucker.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import quarirel.commons.bean.Mensagem;
import quarirel.commons.model.UserModel;
import quarirel.trucker.R;

import java.util.List;

public class MessageChatDetailAdapter extends BaseAdapter {
	private final Context context;
	private final List<Mensagem> mensagens;
	
	public MessageChatDetailAdapter(Context context, List<Mensagem> mensagens){
		this.context  = context;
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
		// The message's Id; entries must be non-null.
		return mensagens.get(position).Id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The message is read first because it decides which layout to inflate.
		Mensagem msg = this.mensagens.get(position);
		
		View layout = null;
		
		// convertView is never reused; a new row is inflated on every call, since the two layouts
		// differ.
		if(UserModel.isMe(this.context, msg.writer)){
			layout = View.inflate(this.context, R.layout.item_message_detail_chat_me, null);
		}
		else{
			layout = View.inflate(this.context, R.layout.item_message_detail_chat, null);
		}
		
		ImageView cantoCinza = (ImageView) layout.findViewById(R.id.cantoCinza);
		ImageView cantoAmarelo = (ImageView) layout.findViewById(R.id.cantoAmarelo);
		TextView writer = (TextView) layout.findViewById(R.id.writer);
		TextView mensagem = (TextView) layout.findViewById(R.id.mensagem);
		RelativeLayout layoutMensagem = (RelativeLayout) layout.findViewById(R.id.layoutMensagem);
		
		if(UserModel.isMe(context, msg.writer)){
			// Only one corner image is visible. The other is INVISIBLE, so it still takes up its
			// space.
			cantoAmarelo.setVisibility(View.VISIBLE);
			cantoCinza.setVisibility(View.INVISIBLE);
			layoutMensagem.setBackgroundResource(R.drawable.chat_amarelo);
		}
		else{
			cantoAmarelo.setVisibility(View.INVISIBLE);
			cantoCinza.setVisibility(View.VISIBLE);
			layoutMensagem.setBackgroundResource(R.drawable.chat_cinza);
		}
		
		mensagem.setText(msg.body);
		if(UserModel.isMe(context, msg.writer)){
			// Own messages are captioned with msg.sender's name, and others with msg.writer's
			// name. created_at is printed with toString and must be non-null here.
			writer.setText(msg.sender.name + " - " + msg.created_at.toString());
		}
		else{
			writer.setText(msg.writer.name + " - " + msg.created_at.toString());
		}
		
		return layout;
	}
}
