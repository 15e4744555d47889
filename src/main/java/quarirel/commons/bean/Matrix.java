/*
 * Plain row of values, percents, a date string, a period and a quantity text, with no logic.
 */
package quarirel.commons.bean;

public class Matrix {

    public Double age;

    public int age_percent;

    public Double apr;

    public int apr_percent;

    public String date;

    public int period;

    public String qty;

    public int trimmed_age_percent;

    public int trimmed_apr_percent;

}
