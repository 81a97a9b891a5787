package com.galvenia;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Lit une image écrite par « render » : les textes dessinés, et ceux d'une ligne du HUD. */
final class HudRows {

    private static final Pattern DRAW = Pattern.compile("drawString \"(.*)\" \\[\\d+,(\\d+) \\.\\. ");

    private HudRows() {}

    /** Les textes dessinés à la même hauteur que le texte donné, dans l'ordre du dessin (ex. ~, 24, /, 64, Oak Planks). */
    static List<String> row(String frame, String text) {
        String top = null;
        List<String[]> drawn = new ArrayList<>();
        for (String line : frame.split("\n")) {
            Matcher draw = DRAW.matcher(line);
            if (!draw.lookingAt()) continue;
            drawn.add(new String[] {draw.group(1), draw.group(2)});
            if (top == null && draw.group(1).equals(text)) top = draw.group(2);
        }
        List<String> row = new ArrayList<>();
        for (String[] item : drawn) if (item[1].equals(top)) row.add(item[0]);
        return row;
    }

    /** Vrai si l'image dessine exactement ce texte. */
    static boolean draws(String frame, String text) {
        return frame.contains("drawString \"" + text + "\" [");
    }
}
