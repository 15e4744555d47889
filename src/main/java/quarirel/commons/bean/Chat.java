/*
 * Chat summary: the owner's name and picture, the last message date and the unread count.
 */
package quarirel.commons.bean;

import java.util.Date;

public class Chat {

    public long id;
    public Date dateLastMessage;
    public long idOwner;
    public int countunReadMessages;
    public String nameOwner;
    public String pictureUrlOwner;

}
