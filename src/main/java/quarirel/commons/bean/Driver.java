/*
 * Driver profile persisted through SugarRecord and passed between components as a Parcelable.
 * Parceling packs every field into one fixed 23-slot String array. The id becomes its decimal text
 * and the two flags become "true" or "false". writeToParcel and the Parcel constructor must use
 * the same index for each field. Adding a field means growing both arrays and adding the same new
 * index on both sides.
 */
package quarirel.commons.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.orm.SugarRecord;

public class Driver extends SugarRecord implements Parcelable {

    public long id;
    public String uuid;
    public String username;
    public String phone;
    public String photo;
    public String rg;
    public String rg_emissor;
    public String cnh;
    public String cnh_photo;
    public String email;
    public String cellphone;
    public String name;
    public String cpf;
    public boolean active;
    public boolean isDriver;
    public String address;
    public String zipcode;
    public String number;
    public String complement;
    public String district;
    public String city;
    public String state;
    public String grupo;

    public Driver(){}

    public Driver(Parcel in) {

        // readStringArray needs an array of exactly the length that was written, here 23.
        String[] dados = new String[23];
        in.readStringArray(dados);
        // A non-numeric or null entry at index 0 throws NumberFormatException.
        this.id = Long.parseLong(dados[0]);
        this.uuid = dados[1];
        this.username = dados[2];
        this.phone = dados[3];
        this.photo = dados[4];
        this.rg = dados[5];
        this.rg_emissor = dados[6];
        this.cnh = dados[7];
        this.cnh_photo = dados[8];
        this.email = dados[9];
        this.cellphone = dados[10];
        this.name = dados[11];
        this.cpf = dados[12];
        // Boolean.parseBoolean gives true only for "true", ignoring case. Null or any other text
        // gives false.
        this.active = Boolean.parseBoolean(dados[13]);
        this.isDriver = Boolean.parseBoolean(dados[14]);
        this.address = dados[15];
        this.zipcode = dados[16];
        this.number = dados[17];
        this.complement = dados[18];
        this.district = dados[19];
        this.city = dados[20];
        this.state = dados[21];
        this.grupo = dados[22];

    }

    public static final Creator CREATOR = new Creator() {

        @Override
        public Driver createFromParcel(Parcel in) {

            return new Driver(in);

        }

        @Override
        public Driver[] newArray(int size) {

            return new Driver[size];

        }

    };

    @Override
    public int describeContents() {

        return 0;

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The index order here is the contract that the Parcel constructor reads back.
        String[] dados = new String[23];
        dados[0] = String.valueOf(this.id);
        dados[1] = this.uuid;
        dados[2] = this.username;
        dados[3] = this.phone;
        dados[4] = this.photo;
        dados[5] = this.rg;
        dados[6] = this.rg_emissor;
        dados[7] = this.cnh;
        dados[8] = this.cnh_photo;
        dados[9] = this.email;
        dados[10] = this.cellphone;
        dados[11] = this.name;
        dados[12] = this.cpf;
        dados[13] = String.valueOf(this.active);
        dados[14] = String.valueOf(this.isDriver);
        dados[15] = this.address;
        dados[16] = this.zipcode;
        dados[17] = this.number;
        dados[18] = this.complement;
        dados[19] = this.district;
        dados[20] = this.city;
        dados[21] = this.state;
        dados[22] = this.grupo;
        dest.writeStringArray(dados);

    }

}
