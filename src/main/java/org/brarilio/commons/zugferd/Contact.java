/*
 * Contact details of a trade party: a person's name, email, phone and fax, kept as plain strings
 * that are null until set and returned unchanged.
 */
package org.brarilio.commons.zugferd;

public class Contact {
    protected String name;
    protected String email;
    protected String phone;
    protected String fax;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getFax() {
        return fax;
    }
}
