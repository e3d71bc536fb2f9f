package com.briberia.commons.keyboard;

/** A dead key, and the mapping of the characters after the dead key */
public class DeadkeyEntry {

    /**
     * input and output are parallel strings: the char at index i of output replaces the char at
     * index i of input.
     */
    char deadkey;
    String input;
    String output;

    /** Create the entry with no mappings. You
     * must call addChar() with at least one
     * mapping before use */
    public DeadkeyEntry(char d) {
        deadkey = d;
        input = "";
        output = "";
    }

    public void addChar(char in, char out) {
        input = (input + Character.toString(in));
        output = (output + Character.toString(out));
    }

    public char mapChar(char in) {
        // indexOf finds the first match, so a repeated input char keeps its first mapping; an
        // unmapped char gives char 0.
        int idx = input.indexOf(in);
        if (idx == -1) {
            return 0; // unrecognised char
        } else {
            return output.charAt(idx);
        }
    }

    public static void main(String[] _args) {
        DeadkeyEntry t = new DeadkeyEntry('`');
        t.addChar('e', '\ufffd');
    }

    public char getDeadkey() {
        return deadkey;
    }
}
