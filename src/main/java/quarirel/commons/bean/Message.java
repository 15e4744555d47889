package quarirel.commons.bean;

import java.util.Date;

/**
 * Plain message with sender and receiver ids, a date and a read flag.
 */
public class Message {
    public long id;
    public String content;
    public long toId;
    public long fromId;
    public Date date;
    public boolean isRead;
}
