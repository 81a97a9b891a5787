package com.galvenia;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Lit une image écrite par la commande render : chaînes dessinées et leurs boîtes. */
final class HudFrame {

    /**
     * Matches a line such as drawString "Torch" [678,42 .. 708,51]; any colour after the box is
     * ignored, and coordinates may be negative.
     */
    private static final Pattern DRAWN = Pattern.compile("(?m)^drawString \"(.*)\" \\[(-?\\d+),(-?\\d+) \\.\\. (-?\\d+),(-?\\d+)\\]");

    private HudFrame() {}

    /** Chaînes dessinées, dans l'ordre : texte, x1, y1, x2, y2. */
    private static List<Object[]> strings(String frame) {
        List<Object[]> drawn = new ArrayList<>();
        for (Matcher m = DRAWN.matcher(frame); m.find(); ) {
            drawn.add(new Object[] {m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
                    Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5))});
        }
        return drawn;
    }

    /** « x y » : le centre du dernier dessin de text (pour mouse et click). */
    static String centre(String frame, String text) {
        Object[] found = null;
        // Keeps overwriting, so the last drawing of text wins.
        for (Object[] drawn : strings(frame)) if (drawn[0].equals(text)) found = drawn;
        if (found == null) throw new AssertionError("« " + text + " » n'est pas dessiné :\n" + frame);
        // Integer division: [778,119 .. 822,128] gives "800 123".
        return ((int) found[1] + (int) found[3]) / 2 + " " + ((int) found[2] + (int) found[4]) / 2;
    }

    /** Vrai si l'image dessine exactement ce texte. */
    static boolean draws(String frame, String text) {
        // The quote and " [" close both ends, so only exactly this text matches.
        return frame.contains("drawString \"" + text + "\" [");
    }

    /** La ligne du HUD où est dessiné text : les chaînes dont le milieu tombe dans sa hauteur, dans l'ordre du dessin. */
    static String row(String frame, String text) {
        List<Object[]> drawn = strings(frame);
        // Anchors on the first drawing of text, unlike centre, which takes the last.
        Object[] anchor = drawn.stream().filter(d -> d[0].equals(text)).findFirst()
                .orElseThrow(() -> new AssertionError("« " + text + " » n'est pas dessiné :\n" + frame));
        List<String> row = new ArrayList<>();
        for (Object[] d : drawn) {
            // For example y 42..51 gives 46. The bounds are inclusive, and the anchor itself is
            // kept.
            int middle = ((int) d[2] + (int) d[4]) / 2;
            if (middle >= (int) anchor[2] && middle <= (int) anchor[4]) row.add((String) d[0]);
        }
        return String.join(" ", row);
    }
}
