package unnamed;

/**
 * Mutable character buffer that holds every piece of UI text.
 *
 * setCharAt may write past the current length: the storage grows and the length stays, so a
 * caller writes first and then calls setLength to take the characters in. Storage past the
 * length holds '\0' except where setCharAt wrote, so setLength pads a grown buffer with '\0'.
 *
 * Templates mark their arguments with a backslash and a base-36 digit, as in
 * TextRenderer.formatTemplate: "\0" is the first argument, "\1" the second, and "\\" gives one
 * backslash. The with... methods and substitute fill the template in place and return this.
 */
public final class TextBuffer {
    private char[] chars;
    private int count;

    public TextBuffer() {
        // Starts with a capacity of 16 characters.
        this(16);
    }

    public TextBuffer(int capacity) {
        chars = new char[capacity];
    }

    public TextBuffer(String text) {
        this(text.length());
        text.getChars(0, text.length(), chars, 0);
        count = text.length();
    }

    public TextBuffer(char[] source, int offset, int length) {
        this(length);
        System.arraycopy(source, offset, chars, 0, length);
        count = length;
    }

    public int length() {
        return count;
    }

    /**
     * Shrinking clears the dropped characters to '\0'; growing keeps whatever setCharAt wrote
     * past the old length.
     */
    public void setLength(int length) {
        ensureCapacity(length);
        // Clearing here is what lets a later growing setLength pad with '\0'.
        for (int i = length; i < count; i++) {
            chars[i] = '\0';
        }
        count = length;
    }

    public char charAt(int index) {
        return chars[index];
    }

    public void setCharAt(int index, char c) {
        // The length does not change; call setLength to take the character in.
        ensureCapacity(index + 1);
        chars[index] = c;
    }

    /**
     * The argument may be this buffer itself.
     */
    public TextBuffer append(TextBuffer text) {
        // added is read before the buffer grows, so appending this buffer to itself copies it
        // exactly once.
        int added = text.count;
        ensureCapacity(count + added);
        System.arraycopy(text.chars, 0, chars, count, added);
        count += added;
        return this;
    }

    public TextBuffer append(String text) {
        int added = text.length();
        ensureCapacity(count + added);
        text.getChars(0, added, chars, count);
        count += added;
        return this;
    }

    public TextBuffer append(int value) {
        return append(String.valueOf(value));
    }

    /**
     * Fills placeholder \0 with the argument.
     */
    public TextBuffer withArgument(TextBuffer argument) {
        return withArguments(new TextBuffer[] {argument});
    }

    /**
     * Fills placeholder \n with arguments[n]. As in formatTemplate, a trailing lone backslash is
     * dropped. The arguments are read before this buffer is rewritten, so one of them may be this
     * buffer.
     */
    public TextBuffer withArguments(TextBuffer[] arguments) {
        // The template is copied because setLength(0) and the appends below overwrite chars.
        char[] template = new char[count];
        System.arraycopy(chars, 0, template, 0, count);
        String[] values = new String[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            // The arguments become Strings first, so an argument that is this buffer contributes
            // the template's text.
            values[i] = arguments[i].toString();
        }
        setLength(0);
        boolean escaped = false;
        for (int i = 0; i < template.length; i++) {
            char c = template[i];
            if (escaped) {
                // Base 36 maps '0'..'9' to 0..9 and 'a'..'z' to 10..35. A placeholder with no
                // matching argument, or a character that is not a base-36 digit, throws.
                append(c == '\\' ? "\\" : values[Character.digit(c, 36)]);
                escaped = false;
            } else if (c == '\\') {
                // A lone trailing backslash sets escaped and is then dropped when the loop ends.
                escaped = true;
            } else {
                // Writes past the length and then counts the character: an append of one char.
                setCharAt(count, c);
                count++;
            }
        }
        return this;
    }

    /**
     * Fills placeholder \0 with the decimal number.
     */
    public TextBuffer withNumber(int number) {
        return withArgument(new TextBuffer(String.valueOf(number)));
    }

    /**
     * Fills placeholder \0 with the text.
     */
    public TextBuffer substitute(String text) {
        return withArgument(new TextBuffer(text));
    }

    /**
     * Returns an independent copy.
     */
    public TextBuffer snapshot() {
        return new TextBuffer(chars, 0, count);
    }

    public String toString() {
        return new String(chars, 0, count);
    }

    private void ensureCapacity(int capacity) {
        if (capacity > chars.length) {
            // Growth at least doubles; for example, 16 needing 17 becomes 32.
            char[] grown = new char[Math.max(capacity, chars.length * 2)];
            // The whole array is kept: setCharAt may have written past the length.
            System.arraycopy(chars, 0, grown, 0, chars.length);
            chars = grown;
        }
    }
}
