// Stand-in for Person of Google Play services (Google+), which no registry here serves.
// Only the getters the app reads; the stand-in sign-in never connects, so no Person is ever made.
package com.google.android.gms.plus.model.people;

public interface Person {

    String getId();

    String getDisplayName();

    String getNickname();

    Image getImage();

    String getUrl();

    int getGender();

    String getBirthday();

    interface Image {
        String getUrl();
    }
}
