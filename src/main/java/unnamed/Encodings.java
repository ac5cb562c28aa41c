/*
 * The character set used for every request and reply body: UTF-8.
 */
package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Encodings {

    public static final Charset CHARSET = StandardCharsets.UTF_8;

    private Encodings() {
    }
}
