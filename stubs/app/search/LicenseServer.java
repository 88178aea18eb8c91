package app.search;

/**
 * Stand-in for the AnkaSearch licence server, which cannot be reached here.
 * Every key (an empty one too) is refused: the answer is always 0, "not licensed"
 * (LicensePanel: 2 licensed, 3 expired, any other value unlicensed).
 */
public class LicenseServer {

    public static int verify(String key) {
        return 0;
    }
}
