// Stand-in for Facebook login's callback manager: it holds the callback that login answers reach.
package h1;

import h2.g0_2;

public class m_2 {
    public o_2<g0_2> callback;

    public static class a_2 {
        public static m_2 a() {
            return new m_2();
        }
    }
}
