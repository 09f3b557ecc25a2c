// Stand-in for Facebook login's result, which holds the new access token.
package h2;

import h1.a_2;

public class g0_2 {
    private final a_2 token;

    public g0_2(a_2 token) {
        this.token = token;
    }

    public a_2 a() {
        return token;
    }
}
