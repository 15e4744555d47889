/*
 * Builds Mensagem beans from server JSON, either from a response object holding a "messages" array
 * or from a bare array. getMensagem copies each key only when it is present and hands nested
 * freight, lot, company and user data to their own models. When no lot key was given, it then
 * takes the lot from the freight's offer. Errors are logged and give shorter lists or partly
 * filled messages rather than exceptions.
 */
package quarirel.commons.model;

import android.util.Log;

import quarirel.commons.bean.Mensagem;
import quarirel.commons.utils.MyFunctions;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class MensagemModel {
    public static ArrayList<Mensagem> getMensagens(JSONObject json){
        ArrayList<Mensagem> listaRetorno = new ArrayList();

        try {
            // A response without a "messages" array throws here and yields an empty list.
            JSONArray arrayMensagens = json.getJSONArray("messages");
            if(arrayMensagens.length() > 0){
                // getMensagem catches its own errors, so the loop ends early only when an element
                // is not a JSON object.
                for(int i = 0; i < arrayMensagens.length(); i++){
                    Mensagem msg = new Mensagem();

                    JSONObject jsonMensagem = arrayMensagens.getJSONObject(i);

                    msg = getMensagem(jsonMensagem);
                    listaRetorno.add(msg);
                }
            }
        } catch (Exception ex) {
            Log.e("MensagemModel", ex.getMessage() == null ? "" : ex.getMessage());
        }

        return listaRetorno;
    }

    public static ArrayList<Mensagem> getMensagens(JSONArray arrayMensagens){
        ArrayList<Mensagem> listaRetorno = new ArrayList();

        try {
            // Works like the overload above but without the wrapper object; a non-object element
            // also stops the loop here, keeping the messages read before it.
            for(int i = 0; i < arrayMensagens.length(); i++){
                JSONObject jsonMensagem = arrayMensagens.getJSONObject(i);
                Mensagem msg = getMensagem(jsonMensagem);
                listaRetorno.add(msg);
            }
        } catch(Exception ex){
            Log.e("MensagemModel", ex.getMessage() == null ? "" : ex.getMessage());
        }
        return listaRetorno;
    }

    public static Mensagem getMensagem(JSONObject jsonMensagem){
        Mensagem msg = new Mensagem();

        try{
            // Each key is copied only when present, so absent keys keep the Mensagem defaults; an
            // exception on one key skips all keys after it.
            if(jsonMensagem.has("body")){msg.body = MyFunctions.parseStringJsonObject(jsonMensagem, "body", "");}
            if(jsonMensagem.has("from_id")){msg.from_id = MyFunctions.parseIntegerJsonObject(jsonMensagem, "from_id", 0);}
            if(jsonMensagem.has("uuid")){msg.uuid = MyFunctions.parseStringJsonObject(jsonMensagem, "uuid", "");}
            if(jsonMensagem.has("avatar")){msg.avatar = MyFunctions.parseStringJsonObject(jsonMensagem, "avatar", "");}
            if(jsonMensagem.has("created_at")){msg.created_at = MyFunctions.parseDateJsonObject(jsonMensagem,"created_at",new Date());}
            // Freight is read before most other keys, so it is still set for the lot fallback
            // below if a later key fails.
            if(jsonMensagem.has("freight")){msg.freight = FreightModel.GetObjectJson(jsonMensagem.getJSONObject("freight"));}
            if(jsonMensagem.has("id")){msg.Id = MyFunctions.parseIntegerJsonObject(jsonMensagem, "id", 0);}
            if(jsonMensagem.has("to")){msg.to = MyFunctions.parseStringJsonObject(jsonMensagem, "to", "");}
            if(jsonMensagem.has("unread")){msg.unread = MyFunctions.parseIsTrueJsonObject(jsonMensagem, "unread", false);}
            if(jsonMensagem.has("freight")){msg.freight = FreightModel.GetObjectJson(jsonMensagem.getJSONObject("freight"));}
            if(jsonMensagem.has("offer_id")){msg.offer_id = MyFunctions.parseIntegerJsonObject(jsonMensagem, "offer_id", 0);}
            if(jsonMensagem.has("receiver")){msg.receiver = CompanyModel.GetObjectJson(jsonMensagem.getJSONObject("receiver"));}
            if(jsonMensagem.has("subject")){msg.subject = MyFunctions.parseStringJsonObject(jsonMensagem, "subject", "");}
            if(jsonMensagem.has("writer_id")){msg.writer_id = MyFunctions.parseIntegerJsonObject(jsonMensagem, "writer_id", 0);}
            if(jsonMensagem.has("answer")){msg.answer = MyFunctions.parseStringJsonObject(jsonMensagem, "answer", "");}
            if(jsonMensagem.has("avatarFrom")){msg.avatarFrom = MyFunctions.parseStringJsonObject(jsonMensagem, "avatarFrom", "");}
            if(jsonMensagem.has("sender")){msg.sender = CompanyModel.GetObjectJson(jsonMensagem.getJSONObject("sender"));}
            if(jsonMensagem.has("updated_at")){msg.updated_at = MyFunctions.parseDateJsonObject(jsonMensagem,"updated_at",new Date());}
            if(jsonMensagem.has("to_id")){msg.to_id = MyFunctions.parseIntegerJsonObject(jsonMensagem, "to_id", 0);}
            if(jsonMensagem.has("visibleTo")){msg.visibleTo = MyFunctions.parseIntegerJsonObject(jsonMensagem, "visibleTo", 0);}
            if(jsonMensagem.has("visibleFrom")){msg.visibleFrom = MyFunctions.parseIntegerJsonObject(jsonMensagem, "visibleFrom", 0);}
            if(jsonMensagem.has("unreadTo")){msg.unreadTo = MyFunctions.parseIntegerJsonObject(jsonMensagem, "unreadTo", 0);}
            if(jsonMensagem.has("unreadFrom")){msg.unreadFrom = MyFunctions.parseIntegerJsonObject(jsonMensagem, "unreadFrom", 0);}
            if(jsonMensagem.has("me")){msg.me = MyFunctions.parseIntegerJsonObject(jsonMensagem, "me", 0);}
            // "writer" is read as a user, while "sender" and "receiver" are read as companies.
            if(jsonMensagem.has("writer")){msg.writer = UserModel.GetObjectJson(jsonMensagem.getJSONObject("writer"));}
            if(jsonMensagem.has("question_id")){msg.question_id = MyFunctions.parseIntegerJsonObject(jsonMensagem, "question_id", 0);}
            if(jsonMensagem.has("freight_id")){msg.freight_id = MyFunctions.parseIntegerJsonObject(jsonMensagem, "freight_id", 0);}
            if(jsonMensagem.has("lot")){msg.lot = LotModel.GetObjectJson(jsonMensagem.getJSONObject("lot"));}
        } catch(Exception ex){
            Log.e("MensagemModel", ex.getMessage() == null ? "" : ex.getMessage());
        }

        // This step is outside the try, so even when parsing stopped early, a message with a
        // freight but no lot takes the lot reached through the freight's offer and ordem.
        if(msg.lot == null && msg.freight != null){
            msg.lot = msg.freight.offer.ordem.lot;
        }

        return msg;
    }
}
