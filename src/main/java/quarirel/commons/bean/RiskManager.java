/*
 * Serializable filter entry holding a risk manager's id, name and offer count as public fields.
 */
package quarirel.commons.bean;

import java.io.Serializable;

/**
 * A risk manager offered as a filter. quantity is the number of offers that name it.
 */
public class RiskManager implements Serializable {

    public long id;

    public String name;

    public int quantity;
}
