package com.opsware.fido.vo;

/**
 * Value object for a user found in an external directory
 */
public class ExternalUserVO {

    private String userName;
    private String fullName;
    private String authId;
    private String phoneNumber;
    private String emailAddress;
    private String firstName;
    private String lastName;
    private String street;
    private String city;
    private String state;
    private String postalCode;
    private String country;

    /*
     * Get the user name
     */
    public String getUserName() {
        return userName;
    }

    /*
     * Set the user name
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /*
     * Get the full name
     */
    public String getFullName() {
        return fullName;
    }

    /*
     * Set the full name
     */
    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    /*
     * Get the auth id
     */
    public String getAuthId() {
        return authId;
    }

    /*
     * Set the auth id
     */
    public void setAuthId(String authId) {
        this.authId = authId;
    }

    /*
     * Get the phone number
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /*
     * Set the phone number
     */
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /*
     * Get the email address
     */
    public String getEmailAddress() {
        return emailAddress;
    }

    /*
     * Set the email address
     */
    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    /*
     * Get the first name
     */
    public String getFirstName() {
        return firstName;
    }

    /*
     * Set the first name
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /*
     * Get the last name
     */
    public String getLastName() {
        return lastName;
    }

    /*
     * Set the last name
     */
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /*
     * Get the street
     */
    public String getStreet() {
        return street;
    }

    /*
     * Set the street
     */
    public void setStreet(String street) {
        this.street = street;
    }

    /*
     * Get the city
     */
    public String getCity() {
        return city;
    }

    /*
     * Set the city
     */
    public void setCity(String city) {
        this.city = city;
    }

    /*
     * Get the state/province
     */
    public String getState() {
        return state;
    }

    /*
     * Set the state/province
     */
    public void setState(String state) {
        this.state = state;
    }

    /*
     * Get the ZIP code
     */
    public String getPostalCode() {
        return postalCode;
    }

    /*
     * Set the ZIP code
     */
    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    /*
     * Get the country
     */
    public String getCountry() {
        return country;
    }

    /*
     * Set the country
     */
    public void setCountry(String country) {
        this.country = country;
    }
}
