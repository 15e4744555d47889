/*
 * Bundles a lot with its matrix rows and a list of dates.
 */
package quarirel.commons.bean;

import java.util.Date;
import java.util.List;

public class Schedule {

    public List<Matrix> matrix;

    public Lot lot;

    public List<Date> dates;
}
