// Stand-in for the in-app update library's manager factory.
package i4;

import android.content.Context;

public class c_2 {
    public static b_2 a(Context context) {
        return new b_2();
    }
}
