/*
 * Groups a list of Matrix rows under a uuid, is serializable, and prints as that uuid.
 */
package quarirel.commons.bean;

import java.io.Serializable;
import java.util.List;

public class MatrixCarriers implements Serializable{

    public String uuid;

    public List<Matrix> matrixes;

    public MatrixCarriers(){

    }

    public MatrixCarriers(String uuid, List<Matrix> matrixes){
        this.uuid = uuid;
        this.matrixes = matrixes;
    }

    @Override
    public String toString(){
        return this.uuid;
    }
}
