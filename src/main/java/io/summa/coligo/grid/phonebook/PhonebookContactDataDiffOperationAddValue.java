package io.summa.coligo.grid.phonebook;

/**
 * Gson model of the "data" object of an added phonebook contact; the JSON keys are the field
 * names (firstName, lastName, phoneNumber).
 */
public class PhonebookContactDataDiffOperationAddValue {

    private String firstName;
    private String lastName;
    private String phoneNumber;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
