// Stand-in for Plus (Google+ sign-in) of Google Play services, which no registry here serves.
// The account and people calls need a connected client; the stand-in client never connects, so they
// fail as the real ones do on a client that is not connected.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

    public static final Api<PlusOptions> API = new Api<PlusOptions>("Plus.API");

    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    public static final Account AccountApi = new Account();

    public static final People PeopleApi = new People();

    private Plus() {
    }

    public static final class PlusOptions {

        private PlusOptions() {
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {

            public PlusOptions build() {
                return new PlusOptions();
            }
        }
    }

    public static final class Account {

        private Account() {
        }

        public void clearDefaultAccount(GoogleApiClient client) {
            throw notConnected();
        }

        public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
            throw notConnected();
        }

        public String getAccountName(GoogleApiClient client) {
            throw notConnected();
        }
    }

    public static final class People {

        private People() {
        }

        public Person getCurrentPerson(GoogleApiClient client) {
            throw notConnected();
        }
    }

    private static IllegalStateException notConnected() {
        return new IllegalStateException("GoogleApiClient must be connected.");
    }
}
