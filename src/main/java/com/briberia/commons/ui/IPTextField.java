package com.briberia.commons.ui;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.apache.commons.lang.StringUtils;

public class IPTextField
        extends JTextField
{
    /**
     * The nested optional groups accept every prefix of a dotted quad, such as "", "19", "192."
     * and "192.168.1". Partial input therefore passes while it is typed left to right.
     */
    private static final String AS_YOU_TYPE_IP_VALIDATION_PATTERN = "(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?)?";
    /**
     * The full form needs exactly four groups of one to three digits. matches() must cover the
     * whole string.
     */
    private static final String IP_VALIDATION_PATTERN = "\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}";

    private static final int MAX_IP_NUMBER = 255;
    /**
     * 15 is four three-digit groups plus three dots, as in 255.255.255.255.
     */
    private static final int MAX_LENGTH = 15;

    /**
     * Time window in milliseconds after a translated character during which filterForRcp2 swallows
     * backspaces.
     */
    private static final int TIMEOUT = 750;

    private char lastChar;
    private long lastCharTimestamp;
    private boolean replaceNextCharacter;
    private boolean validateAsYouType = true;
    private boolean acceptBlankField = false;

    public IPTextField()
    {
        this(true);
    }

    public IPTextField(boolean validateAsYouType)
    {
        this(validateAsYouType, false);
    }

    /**
     * @param validateAsYouType true to validate the content on each change
     * @param acceptBlankField  true to accept empty IP (i.e. blank field), false otherwise
     */
    public IPTextField(boolean validateAsYouType, boolean acceptBlankField)
    {
        setDocument(new IpDocument());
        setColumns(MAX_LENGTH);
        this.validateAsYouType = validateAsYouType;
        this.acceptBlankField = acceptBlankField;
    }

    /**
     * This sizes a column by the width of a digit, so setColumns(MAX_LENGTH) fits 15 digits rather
     * than 15 of the wider default character.
     */
    protected int getColumnWidth()
    {
        // column width is based on the width of a digit
        return getFontMetrics(getFont()).charWidth('8');
    }

    private class IpDocument
            extends PlainDocument
    {
        public void insertString(int offset, String str, AttributeSet attr)
                throws BadLocationException
        {
            if (str == null)
            {
                return;
            }
            // Input is translated before validation, so the mapped letters are checked as the
            // digits they become.
            str = filterForRcp2(str);
            // The offset refers to the current text, so the preview shows exactly what the
            // document would hold after the insert.
            StringBuffer preview = new StringBuffer(IPTextField.this.getText());
            preview.insert(offset, str);
            if (!isPreviewValid(preview))
            {
                return;
            }

            super.insertString(offset, str, attr);
        }

        public void remove(int offs, int len)
                throws BadLocationException
        {
            // run the deletion through the backspace filter; backspaces it swallows
            // are deducted from the delete length
            String str = ""; //$NON-NLS-1$
            for (int i = 0; i < len; i++)
            {
                str += '\b';
            }
            str = filterForRcp2(str);
            // Backspaces swallowed by the filter shorten the deletion. Deleting 3 characters
            // within the window of a translated character removes none.
            len = str.length();

            StringBuffer preview = new StringBuffer(IPTextField.this.getText());
            preview.delete(offs, offs + len);
            if (!isPreviewValid(preview))
            {
                return;
            }

            super.remove(offs, len);
        }

        public void replace(int offset, int length, String text, AttributeSet attrs)
                throws BadLocationException
        {
            // A null replacement text becomes a plain deletion of length characters.
            text = text == null ? "" : filterForRcp2(text);
            StringBuffer preview = new StringBuffer(IPTextField.this.getText());
            preview.delete(offset, offset + length);
            preview.insert(offset, text);
            if (!isPreviewValid(preview))
            {
                return;
            }

            // Nothing changes until the combined result has been validated, so the removal is
            // never applied without the insert. The super calls bypass this document's filtering,
            // so the text is not translated twice.
            super.remove(offset, length);
            super.insertString(offset, text, attrs);
        }

        private boolean isPreviewValid(StringBuffer buffer)
        {
            // With as-you-type validation off, any text, letters included, is accepted, and
            // isDataValid is the only check.
            if (!validateAsYouType)
            {
                return true;
            }

            if (acceptBlankField && StringUtils.isBlank(buffer.toString()))
            {
                return true;
            }

            if (!buffer.toString().matches(AS_YOU_TYPE_IP_VALIDATION_PATTERN))
            {
                return false;
            }

            // An empty buffer matches the pattern, but splitting it would yield one empty string
            // that parseInt rejects.
            if (buffer.length() != 0)
            {
                // The pattern leaves only groups of 1 to 3 digits, and split drops a trailing
                // empty group, so parseInt cannot fail. For example, "192.168." gives 192 and 168.
                String[] numbers = buffer.toString().split("\\.");
                int intValue;
                for (String number : numbers)
                {
                    intValue = Integer.parseInt(number);
                    // Typing 6 after "25" gives a group of 256, which rejects the edit.
                    if (intValue > MAX_IP_NUMBER)
                    {
                        return false;
                    }
                }
            }

            return true;
        }
    }

    /**
     * Verify the IP: it must match IP_VALIDATION_PATTERN, have no number above 255,
     * not start with 0 and not be 127.0.0.1. A blank field is valid when blank fields are accepted.
     *
     * @return if the IP is ok return true;
     */
    public boolean isDataValid()
    {
        String ip = getText();

        if (acceptBlankField && StringUtils.isBlank(ip))
        {
            return true;
        }

        if (!ip.matches(IP_VALIDATION_PATTERN))
        {
            return false;
        }

        String[] numbers = ip.split("\\.");
        int intValue;
        for (String number : numbers)
        {
            intValue = Integer.parseInt(number);
            if (intValue > MAX_IP_NUMBER)
            {
                return false;
            }
        }

        if (ip.startsWith("0"))
        {
            return false;
        }

        if ("127.0.0.1".equals(ip))
        {
            return false;
        }

        return true;
    }

    /**
     * Special RCP2.0 processing logic :
     * <ul>
     * <li>Translate the characters '#', 'a', 'd', 'g', 'j', 'm', 'p', 's', 'v', 'y' into the digits 1 to 9 and 0.
     * <li>Translate ' ' into ".".
     * <li>Backspaces received within the timeout after a translated character are dropped, and the next
     * character is replaced by the last translated character.
     * </ul>
     *
     * @param data data to be filtered
     * @return filtered string
     */
    public String filterForRcp2(String data)
    {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < data.length(); i++)
        {
            char c = data.charAt(i);
            if (c == '\b')
            {
                // A backspace within TIMEOUT of the last translated character is dropped and marks
                // the next character for replacement. Later backspaces are kept.
                if (System.currentTimeMillis() < lastCharTimestamp + TIMEOUT)
                {
                    replaceNextCharacter = true;
                    continue;
                }
            }
            else if (replaceNextCharacter)  // we hit a character after one or multiple backspaces
            {
                // The character after swallowed backspaces becomes the last translated digit, and
                // the window restarts. After '#' has given '1', a backspace followed by any key
                // yields '1' again.
                c = lastChar;
                lastCharTimestamp = System.currentTimeMillis();
            }
            // This point is also reached by a backspace outside the window, which is then appended
            // unchanged.
            replaceNextCharacter = false;
            boolean match = false;
            // run through a quick set of rules to see if we just got translated input from the client.
            switch (c)
            {
                // Only '#' and these nine lowercase letters are translated; other letters pass
                // through and then fail the validation pattern.
                case '#':
                    c = '1';
                    match = true;
                    break;  //1 (#)
                case 'a':
                    c = '2';
                    match = true;
                    break;  //2 (a)
                case 'd':
                    c = '3';
                    match = true;
                    break;  //3 (d)
                case 'g':
                    c = '4';
                    match = true;
                    break;  //4 (g)
                case 'j':
                    c = '5';
                    match = true;
                    break;  //5 (j)
                case 'm':
                    c = '6';
                    match = true;
                    break;  //6 (m)
                case 'p':
                    c = '7';
                    match = true;
                    break;  //7 (p)
                case 's':
                    c = '8';
                    match = true;
                    break;  //8 (s)
                case 'v':
                    c = '9';
                    match = true;
                    break;  //9 (v)
                case 'y':
                    c = '0';
                    match = true;
                    break;  //0 (y)
                default:
                    break;
            }

            // translated character: append it and remember it with its timestamp
            if (match)
            {
                result.append(c);
                lastChar = c;
                lastCharTimestamp = System.currentTimeMillis();
            }
            else
            {
                // A space becomes a dot but, unlike a translated digit, does not update lastChar
                // or the timestamp.
                if (c == ' ')
                {
                    c = '.';
                }
                // it's a normal, unicode character so we leave it as is.
                result.append(c);
            }
        }

        return result.toString();
    }

    /**
     * Set <code>true</code> to validate data as you type in order to block invalid characters immediately, <code>false</code>
     * to validate as a whole at the end of typing.<br/>
     * The default is <code>true</code>.
     *
     * @param validateAsYouType value
     */
    public void setValidateAsYouType(boolean validateAsYouType)
    {
        // This takes effect on the next edit; text already in the field is not checked again.
        this.validateAsYouType = validateAsYouType;
    }

    /**
     * Set to <code>true</code> to allow blank content, <code>false</code> otherwise.<br/>
     * The default is <code>false</code>.
     *
     * @param acceptBlankField value
     */
    public void setAcceptBlankField(boolean acceptBlankField)
    {
        this.acceptBlankField = acceptBlankField;
    }
}
