/*
 * Checks Verificador's CPF, e-mail and plate checks against fixed samples. The CPF samples are
 * masked and raw numbers, wrong check digits, a CPF of one repeated digit, and an e-mail that
 * starts with a valid CPF. The plates are given as the plate mask formats them.
 */
package quarirel.commons.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VerificadorTest {

    @Test
    public void cpf_validMaskedOrRaw() {
        assertTrue(Verificador.isValidCPF("123.456.789-09"));
        assertTrue(Verificador.isValidCPF("52998224725"));
    }

    @Test
    public void cpf_wrongCheckDigit() {
        assertFalse(Verificador.isValidCPF("123.456.789-08"));
        // 52998224725 is valid in raw form, so here only the last check digit differs.
        assertFalse(Verificador.isValidCPF("529.982.247-35"));
    }

    @Test
    public void cpf_repeatedDigits() {
        // The check digits of 111.111.111-11 do work out to 1 and 1, so it is refused for
        // repeating one digit, not for its check digits.
        assertFalse(Verificador.isValidCPF("111.111.111-11"));
    }

    @Test
    public void cpf_emailTypedAtLoginIsNotACpf() {
        // The first eleven characters form a valid CPF, and the trailing text must make the whole
        // string fail.
        assertFalse(Verificador.isValidCPF("52998224725@x.com"));
    }

    @Test
    public void email() {
        assertTrue(Verificador.isValidEmail("joao.silva@x.com.br"));
        assertFalse(Verificador.isValidEmail("joao.silva@"));
    }

    @Test
    public void plate_oldAndMercosulAsTheMaskShowsThem() {
        assertTrue(Verificador.isValidPlate("ABC-1234"));
        assertTrue(Verificador.isValidPlate("BRA-2E19"));
        assertFalse(Verificador.isValidPlate("AB1-2345"));
        assertFalse(Verificador.isValidPlate("ABC-12"));
    }
}
