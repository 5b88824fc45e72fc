/*
 * Unit names mapped to their code, read through getCode; PIECE gives "H87".
 */
package org.brarilio.commons.zugferd;

/**
 * UN/ECE recommendation 20 unit codes.
 */
public enum UnitCode {
    PIECE("H87");

    private final String code;

    UnitCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
