/*
 * Serializable pair of an id and a description, embedded in Ordem.
 */
package quarirel.commons.bean;

import java.io.Serializable;

public class Period implements Serializable {
    public long id;

    public String description;
}
