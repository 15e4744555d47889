/*
 * Company profile persisted through SugarRecord and Serializable. It holds identity documents such
 * as CPF, RG and RNTRC with its photo, the postal address split into fields, the truck count, the
 * avatar and a list of Matrix entries. The no-argument constructor lets Sugar and deserializers
 * create empty instances. The full constructor takes most fields in declaration order. username
 * and notifiable are not among its parameters, so they keep their defaults, null and false, unless
 * set afterwards.
 */
package quarirel.commons.bean;

import com.orm.SugarRecord;

import java.io.Serializable;
import java.util.List;

public class Company extends SugarRecord implements Serializable {

    public long id;
    public boolean completed;
    public String uuid;
    public String username;
    public String name;
    public String nickname;
    public String razaosocial;
    public String type;
    public String pfpj;
    public String cpf;
    public String rg;
    public String rgEmissor;
    public String rntrc;
    public String rntrc_photo;
    public String zipcode;
    public String address;
    public String number;
    public String complement;
    public String district;
    public String city;
    public String state;
    public int truck_quantity;
    public String avatar;
    public boolean notifiable;

    public List<Matrix> matrixes;

    public Company() {
        super();
    }

    public Company(long id, boolean completed,
                                    String uuid, String name, String nickname, String razaosocial, String type,
                                    String pfpj, String cpf, String rg, String rgEmissor, String rntrc, String rntrc_photo,
                                    String zipcode, String address, String number, String complement, String district,
                                    String city, String state, int truck_quantity, String avatar, List<Matrix> matrixes) {

        super();
        this.id = id;
        this.completed = completed;
        this.uuid = uuid;
        this.name = name;
        this.nickname = nickname;
        this.razaosocial = razaosocial;
        this.type = type;
        this.pfpj = pfpj;
        this.cpf = cpf;
        this.rg = rg;
        this.rgEmissor = rgEmissor;
        this.rntrc = rntrc;
        this.rntrc_photo = rntrc_photo;
        this.zipcode = zipcode;
        this.address = address;
        this.number = number;
        this.complement = complement;
        this.district = district;
        this.city = city;
        this.state = state;
        this.truck_quantity = truck_quantity;
        this.avatar = avatar;
        // Stores the caller's list reference as is, so later changes to that list show through
        // this field.
        this.matrixes = matrixes;

    }

}
