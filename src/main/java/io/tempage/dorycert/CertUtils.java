/*
 * Finds every PEM block in pasted text, so that several keys or certificates can be imported from
 * one paste.
 */
package io.tempage.dorycert;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CertUtils {
    /**
     * The back-reference requires the END label to match the BEGIN label, and DOTALL lets the body
     * span lines.
     */
    private static final Pattern PEM_BLOCK =
            Pattern.compile("-----BEGIN ([A-Z0-9 ]+)-----.*?-----END \\1-----", Pattern.DOTALL);

    /**
     * Returns each -----BEGIN …----- … -----END …----- block of the text; throws when there is none.
     */
    public static ArrayList<String> splitPems(String text) {
        ArrayList<String> pems = new ArrayList<>();
        Matcher matcher = PEM_BLOCK.matcher(text);
        while (matcher.find()) {
            // A newline is appended to each block, because the match stops right after the final
            // dashes.
            pems.add(matcher.group() + "\n");
        }
        if (pems.isEmpty()) {
            throw new IllegalArgumentException("no PEM block found.");
        }
        return pems;
    }
}
