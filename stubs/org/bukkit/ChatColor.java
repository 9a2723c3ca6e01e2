// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit;

public enum ChatColor {
    RED('c'), GREEN('a'), YELLOW('e');

    private static final char COLOR_CHAR = '\u00A7';
    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    /** Turns altColorChar into the colour char wherever a colour or format code follows it. */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        char[] chars = textToTranslate.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && "0123456789abcdefklmnorx".indexOf(Character.toLowerCase(chars[i + 1])) >= 0) {
                // Bukkit also lowercases the code char; this keeps its case.
                chars[i] = COLOR_CHAR;
            }
        }
        return new String(chars);
    }

    @Override
    public String toString() {
        return "" + COLOR_CHAR + code;
    }
}
