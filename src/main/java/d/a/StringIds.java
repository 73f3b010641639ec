/*
 * Holds four fixed int constants, with no methods and no other state.
 */
package d.a;

/** String resource ids. */
public final class StringIds {

    public static final int stringIdFirst = 2131820549;

    public static final int stringIdSecond = 2131820974;

    public static final int stringIdThird = 2131820986;

    public static final int stringIdFourth = 2131820987;
}
