/*
 * Describes a place or a route, with city, origin and destination starting as new CidadeEstado
 * objects so they are never null until reassigned.
 */
package quarirel.commons.bean;

public class Local {
    public long id = 0;
    public boolean isRoute = true;

    public CidadeEstado
            city = new CidadeEstado(),
            destination = new CidadeEstado(),
            origin = new CidadeEstado();

    public boolean isDestiny = false;
    public boolean isOrigin = false;

    public boolean isBothDirection = false;
}
