/*
 * Holds one account's profile as a mutable bean whose fields are all nullable references, read and
 * written through a getter or setter per field, together with the UserDevice it signs in from.
 * Being Serializable, the device is written out along with the user whenever the object is
 * serialized.
 */
package com.torvodor.android.lib.auth;

import java.io.Serializable;

/**
 * A user account. Serializable: it is passed in intents.
 */
public class User implements Serializable {

    /**
     * Declared explicitly, so the serialized form's version does not follow the computed default,
     * which shifts whenever the class's members change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so it stays null until a backend answer supplies it; UserSessionManager copies it
     * from the social sign-in response.
     */
    private Long id;
    private String username;
    /**
     * For email sign-in this is the password exchanged for the token; for social sign-in the token
     * request uses the password from the backend's answer instead.
     */
    private String password;
    private String signUpType;
    private String fullName;
    private String nickname;
    private String email;
    private String profileImageUrl;
    private String gender;
    private String birthDate;
    private String ageRange;
    /**
     * UserSessionManager reads its device id on sign-in and sign-out, so a device must be attached
     * before either runs.
     */
    private UserDevice userDevice;

    public User() {
    }

    /**
     * Copies every field; the user device is shared with another.
     */
    public User(User another) {
        // Sharing String references is as good as copying them, since strings are immutable; only
        // the device is a mutable object held in common.
        this.id = another.id;
        this.username = another.username;
        this.password = another.password;
        this.signUpType = another.signUpType;
        this.fullName = another.fullName;
        this.nickname = another.nickname;
        this.email = another.email;
        this.profileImageUrl = another.profileImageUrl;
        this.gender = another.gender;
        this.birthDate = another.birthDate;
        this.ageRange = another.ageRange;
        this.userDevice = another.userDevice;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSignUpType() {
        return signUpType;
    }

    public void setSignUpType(String signUpType) {
        this.signUpType = signUpType;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public void setAgeRange(String ageRange) {
        this.ageRange = ageRange;
    }

    public UserDevice getUserDevice() {
        return userDevice;
    }

    public void setUserDevice(UserDevice userDevice) {
        this.userDevice = userDevice;
    }
}
