package com.google.firebase.c;

import com.google.android.gms.common.internal.Objects;

public class b {
    private String a;

    public b(String jsonWebToken) {
        this.a = jsonWebToken;
    }

    @Override
    public boolean equals(Object other) {
        if ( !(other instanceof b) )
            return false;

        b otherToken = (b) other;
        return Objects.equal(this.a, otherToken.a);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(new Object[]{this.a});
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("token", this.a).toString();
    }
}
