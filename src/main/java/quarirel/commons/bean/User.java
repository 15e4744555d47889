/*
 * Stores a user's profile, contact and document data for Sugar ORM and Java serialization, with
 * two checks on whether the email and cellphone count as validated.
 */
package quarirel.commons.bean;

import com.orm.SugarRecord;

import java.io.Serializable;
import java.util.Date;

public class User extends SugarRecord implements Serializable {
    public long id;

    public String uuid;

    public String name;

    public String lastname;

    public String email;

    public boolean active;

    public String photo;

    public String cnh;

    public String cnh_photo;

    public String grupo;

    public boolean isDriver;

    public String phone;

    public String cellphone;

    public long cellphone_validated_at;

    public String username;

    public String password;

    public String address;

    public String number;

    public String complement;

    public String district;

    public String city;

    public String zipcode;

    public String state;

    public String rg;

    public String rg_emissor;

    public String cpf;

    public boolean validated;

    public Date dataCriacao, dataUltimoUso;

    public boolean isValidated() {
        // A null or empty email counts as validated; otherwise the validated flag decides, so a
        // non-empty email with validated false gives false.
        return email == null || email.isEmpty() || validated;
    }

    public boolean isCellphoneValidated() {
        // Likewise a missing or empty cellphone passes, while a present one passes only once
        // cellphone_validated_at is above 0, so 0 or less reads as not yet validated.
        return cellphone == null || cellphone.isEmpty() || cellphone_validated_at > 0;
    }
}
