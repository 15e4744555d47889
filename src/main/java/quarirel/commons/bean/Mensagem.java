/*
 * Carries one message between a sender and a receiver company, optionally tied to a freight or a
 * lot, as a Serializable value. The no-argument constructor sets isUsingLot to false, and toString
 * returns only the uuid.
 */
package quarirel.commons.bean;

import java.io.Serializable;
import java.util.Date;

public class Mensagem implements Serializable {

    public int Id;

    public String uuid;

    public String body;

    public Freight freight;

    public Date created_at;

    /**
     * Boxed, so it can be null when never set, unlike the int unread counters below.
     */
    public Boolean unread;

    public int from_id;

    public String avatar;

    public String to;

    public int offer_id;

    public Company receiver;

    public String subject;

    public int writer_id;

    public String answer;

    public String avatarFrom;

    public Company sender;

    public Date updated_at;

    public int to_id;

    public int visibleTo;

    public int visibleFrom;

    public int unreadTo;

    public int unreadFrom;

    public int me;

    public User writer;

    public int question_id;

    public int freight_id;

    public Lot lot;

    /**
     * Boxed flag that both constructors set to false; code that assigns lot afterwards has to
     * update this flag itself.
     */
    public Boolean isUsingLot;

    public Mensagem(){
        this.isUsingLot = false;
    }

    /**
     * lot is not among the parameters, so when the last line runs lot still holds null and
     * isUsingLot is always set to false here.
     */
    public Mensagem(int id, String uuid, String body, Freight freight, Date created_at, Boolean unread, int from_id, String avatar, String to, int offer_id, Company receiver, String subject, int writer_id, String answer, String avatarFrom, Company sender, Date updated_at, int to_id, int visibleTo, int visibleFrom, int unreadTo, int unreadFrom, int me, User writer, int question_id, int freight_id) {
        this.Id = id;
        this.uuid = uuid;
        this.body = body;
        this.freight = freight;
        this.created_at = created_at;
        this.unread = unread;
        this.from_id = from_id;
        this.avatar = avatar;
        this.to = to;
        this.offer_id = offer_id;
        this.receiver = receiver;
        this.subject = subject;
        this.writer_id = writer_id;
        this.answer = answer;
        this.avatarFrom = avatarFrom;
        this.sender = sender;
        this.updated_at = updated_at;
        this.to_id = to_id;
        this.visibleTo = visibleTo;
        this.visibleFrom = visibleFrom;
        this.unreadTo = unreadTo;
        this.unreadFrom = unreadFrom;
        this.me = me;
        this.writer = writer;
        this.question_id = question_id;
        this.freight_id = freight_id;
        this.isUsingLot = (this.lot != null);
    }

    @Override
    public String toString(){
        // Returns null when uuid was never set.
        return this.uuid;
    }
}
