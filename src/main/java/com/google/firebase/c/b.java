package com.google.firebase.c;

import com.google.android.gms.common.internal.p;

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
        return p.a(this.a, otherToken.a);
    }

    @Override
    public int hashCode() {
        return p.a(new Object[]{this.a});
    }

    @Override
    public String toString() {
        return p.a(this).a("token", this.a).toString();
    }
}
