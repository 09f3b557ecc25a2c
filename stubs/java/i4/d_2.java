// Stand-in for the in-app update library's update options, which are their own builder. The
// stand-in's update screen needs none of them.
package i4;

public class d_2 {
    public static d_2 d(int updateType) {
        return new d_2();
    }

    public d_2 b(boolean allowAssetPackDeletion) {
        return this;
    }

    public d_2 a() {
        return this;
    }
}
