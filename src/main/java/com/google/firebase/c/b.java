package com.google.firebase.c;

import com.google.android.gms.common.internal.Objects;

public class b {
    private String token;

    public b(String jsonWebToken) {
        this.token = jsonWebToken;
    }

    @Override
    public boolean equals(Object other) {
        if ( !(other instanceof b) )
            return false;

        b otherToken = (b) other;
        return Objects.equal(this.token, otherToken.token);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(new Object[]{this.token});
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("token", this.token).toString();
    }
}
