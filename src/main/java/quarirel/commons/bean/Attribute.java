/*
 * Plain serializable record of one requirement filter: public fields are set directly, with no
 * behaviour or validation.
 */
package quarirel.commons.bean;

import java.io.Serializable;

/**
 * A load requirement offered as a filter. quantity is the number of offers that have it.
 */
public class Attribute implements Serializable {

    public long id;

    public String description;

    public boolean isDefault;

    public int quantity;
}
