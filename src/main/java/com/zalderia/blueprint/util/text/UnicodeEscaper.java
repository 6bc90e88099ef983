package com.zalderia.blueprint.util.text;

import java.io.IOException;
import java.io.Writer;

/**
 * Translates codepoints to their Unicode escaped value.
 *
 */
public class UnicodeEscaper extends CodePointTranslator {
    public final int below;
    public final int above;
    public final boolean between;

    /**
     * Constructs a <code>UnicodeEscaper</code> for all characters.
     */
    public UnicodeEscaper() {
        // The range 0 to Integer.MAX_VALUE covers every codepoint, so everything is escaped.
        this(0, Integer.MAX_VALUE, true);
    }

    /**
     * Constructs a <code>UnicodeEscaper</code> for the specified range. This is
     * the underlying method for the other constructor. The
     * <code>below</code> and <code>above</code> boundaries are inclusive when
     * <code>between</code> is <code>true</code> and exclusive when it is
     * <code>false</code>.
     *
     * @param below int value representing the lowest codepoint boundary
     * @param above int value representing the highest codepoint boundary
     * @param between whether to escape between the boundaries or outside them
     */
    public UnicodeEscaper(final int below, final int above, final boolean between) {
        this.below = below;
        this.above = above;
        this.between = between;
    }

    /**
     * @see CodePointTranslator#translate(int, java.io.Writer)
     */
    @Override
    public boolean translate(final int codepoint, final Writer out) throws IOException {
        // With between true only codepoints inside [below, above] are escaped. With false, only
        // those outside the range are escaped, so both bounds themselves are left alone in that
        // mode.
        if (between) {
            if (codepoint < below || codepoint > above) {
                return false;
            }
        } else {
            if (codepoint >= below && codepoint <= above) {
                return false;
            }
        }

        // Codepoints above 0xffff do not fit in four hex digits, so they go through hex() instead
        // of the fixed-width path below.
        if (codepoint > 0xffff) {
        	out.write(toUnicodeEscape(codepoint));
        } else {
        	out.write("\\u");
            out.write(HEX_DIGITS[codepoint >> 12 & 15]);
            out.write(HEX_DIGITS[codepoint >> 8 & 15]);
            out.write(HEX_DIGITS[codepoint >> 4 & 15]);
            out.write(HEX_DIGITS[codepoint & 15]);
        }
        return true;
    }

    /**
     * Converts the given codepoint to a hex string of the form {@code "\\u##########"}
     *
     * @param codepoint
     *            a Unicode code point
     * @return the hex string for the given codepoint
     */
    public String toUnicodeEscape(int codepoint) {
        return "\\u" + hex(codepoint);
    }
}
