package quarirel.commons.bean;

/**
 * Pairs an id with a description; it holds no logic.
 */
public class MessageType
{
    public long id;
    public String description;
}
