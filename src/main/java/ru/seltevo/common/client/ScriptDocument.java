package ru.seltevo.common.client;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/**
 * Styled document that recolours script text as it is edited and auto-indents on Enter. Token
 * state lives in the character attributes, so restyling reads the previous state back from the
 * text itself.
 */
public class ScriptDocument extends DefaultStyledDocument {
    
    /**
     * Each constant's attribute set carries its own name as NameAttribute. getTokenType relies on
     * that to map a character back to a constant.
     */
    enum TokenType {
        text(null),
        comment(new Color(0x666666), false, true),
        comment_block(new Color(0x666666), false, true),
        keyword(new Color(0x000080), true, false),
        number(Color.blue),
        string(new Color(0x008000)),
        customKeyword(null, false, true);
        
        private SimpleAttributeSet style;
        
        public static TokenType[] all() {
            return TokenType.class.getEnumConstants();
        }
        
        /**
         * Enum.valueOf throws IllegalArgumentException for a name that is not a constant.
         */
        public static TokenType byName(String name) {
            return Enum.valueOf(TokenType.class, name);
        }
        
        private TokenType(Color color) {
            this(color, false, false);
        }
        
        private TokenType(Color color, boolean bold, boolean italic) {
            this.style = new SimpleAttributeSet();
            if (color != null) {
                StyleConstants.setForeground(style, color);
            }
            if (bold) {
                StyleConstants.setBold(style, true);
            }
            if (italic) {
                StyleConstants.setItalic(style, true);
            }
            style.addAttribute(StyleConstants.NameAttribute, name());
        }
        
        public Style getStyle(StyleContext styleContext) {
            return styleContext.getStyle(name());
        }
    }
    
    /**
     * Keywords go into the regex unquoted, so they must be plain word characters. Set order does
     * not matter: the trailing \b makes "do" fail inside "double", and the alternation backtracks
     * to the longer word.
     */
    private static Set<CharSequence> keywords = new HashSet<>();
    static {
            keywords.add("abstract");
            keywords.add("boolean");
            keywords.add("break");
            keywords.add("byte");
            keywords.add("byvalue");
            keywords.add("case");
            keywords.add("cast");
            keywords.add("catch");
            keywords.add("char");
            keywords.add("class");
            keywords.add("const");
            keywords.add("continue");
            keywords.add("default");
            keywords.add("do");
            keywords.add("double");
            keywords.add("extends");
            keywords.add("else");
            keywords.add("false");
            keywords.add("final");
            keywords.add("finally");
            keywords.add("float");
            keywords.add("for");
            keywords.add("future");
            keywords.add("generic");
            keywords.add("if");
            keywords.add("implements");
            keywords.add("import");
            keywords.add("inner");
            keywords.add("instanceof");
            keywords.add("int");
            keywords.add("interface");
            keywords.add("long");
            keywords.add("native");
            keywords.add("new");
            keywords.add("null");
            keywords.add("operator");
            keywords.add("outer");
            keywords.add("package");
            keywords.add("private");
            keywords.add("protected");
            keywords.add("public");
            keywords.add("rest");
            keywords.add("return");
            keywords.add("short");
            keywords.add("static");
            keywords.add("super");
            keywords.add("switch");
            keywords.add("synchronized");
            keywords.add("this");
            keywords.add("throw");
            keywords.add("throws");
            keywords.add("transient");
            keywords.add("true");
            keywords.add("try");
            keywords.add("var");
            keywords.add("void");
            keywords.add("volatile");
            keywords.add("while");
    };
    private Pattern pattern;
    private final StyleContext styleContext;
    private final List<String> customKeywordGroups = new ArrayList<>();

    public ScriptDocument() {
        this(new StyleContext(), Collections.<String,Set<String>>emptyMap());
    }
    /**
     * A style already present in the context keeps its own attributes. The enum defaults only fill
     * in what it lacks, through the resolve parent.
     */
    public ScriptDocument(StyleContext sc, Map<String,Set<String>> customKeywords) {
        this.styleContext = sc;
        for (TokenType type : TokenType.all()) {
            Style s = sc.getStyle(type.name());
            if (s == null)
                s = sc.addStyle(type.name(), null);
            s.setResolveParent(type.style);
        }
        
        final StringBuilder regex = new StringBuilder();
        // pattern groups:
        // (1)newline (2)escape (3)LC (4)BC (5)BC-end (6)string 
        // (7)number (8)keyword (9...)custom keyword groups
        regex.append("(\\n)|(\\\\)|(//)|(/\\*)|(\\*/)|(\")|"
                + "(\\b\\d+\\b)");
        regex.append("|(?:\\b(");
        for (CharSequence kw : keywords)
            regex.append("(?:").append(kw).append(")|");
        // Drops the trailing '|' after the last alternative.
        regex.setLength(regex.length()-1);
        regex.append(")\\b)");
        // Each map entry adds exactly one capturing group, numbered from 9 in iteration order. The
        // key is stored at the same index, so group g maps to customKeywordGroups.get(g - 9). Only
        // groups 9 to 11 have a case in paragraphChanged.
        for (Map.Entry<String,Set<String>> e : customKeywords.entrySet()) {
            regex.append("|(?:\\b(");
            for (CharSequence kw : e.getValue())
                regex.append("(?:").append(kw).append(")|");
            // Each custom set must be non-empty. For an empty one this trim removes the group's
            // '(' instead, and Pattern.compile throws.
            regex.setLength(regex.length()-1);
            regex.append(")\\b)");
            customKeywordGroups.add(e.getKey());
        }
        this.pattern = Pattern.compile(regex.toString());
    }
    
    /**
     * Offset -1, the position before a paragraph starting at 0, always yields text, and so does
     * text still in the paragraph's default style, such as the document's closing newline.
     */
    private TokenType getTokenType(int offset) {
            AttributeSet a = getCharacterElement(offset).getAttributes();
            TokenType res = TokenType.text;
            if (offset >= 0) {
                    Object o = a.getAttribute(StyleConstants.NameAttribute);
                    if (o != null && customKeywordGroups.contains(o))
                            res = TokenType.customKeyword;
                    else if (o != null && !StyleContext.DEFAULT_STYLE.equals(o))
                            res = TokenType.byName((String) o);
            }
            return res;
    }
    
    public void onChange(int offs, int length) {
        TokenType end = null;
        TokenType start;
        Element E = this.getDefaultRootElement();
        // descend to a leaf element, then step back up to its paragraph
        int N = -1;
        while (!E.isLeaf()) {
                N = E.getElementIndex(offs);
                E = E.getElement(N);
        }
        if (E != null)
                E = E.getParentElement();
        // end is the stored state of the paragraph's last character, read before restyling
        // overwrites it. start is the state carried in from the previous paragraph.
        end = this.getTokenType(E.getEndOffset() - 1);
        start = this.getTokenType(E.getStartOffset() - 1);
        start = this.paragraphChanged(E, start);
        // we have to update subsequent paragraph attributes if:
        // * now we open a BC and this is contrary to the stored attribute (and we did not close it)
        // * now we end a BC and this is contrary to the stored attribute (and we did not open it)
        int M1 = E.getParentElement().getElementIndex(offs);
        int M2 = E.getParentElement().getElementIndex(offs + length);
        // Same as start or end being comment_block. If the paragraph now ends inside a block
        // comment, or used to, at least the next paragraph must be redone.
        if (start == TokenType.comment_block || (start != TokenType.comment_block && end == TokenType.comment_block)) {
                M2 = Math.max(M1 + 1, M2);
        }
        TokenType ts;
        for (int i = M1 + 1; i <= M2; i++) {
                E = E.getParentElement().getElement(i);
                if (E == null)
                        break;
                ts = this.getTokenType(E.getEndOffset() - 1);
                start = this.paragraphChanged(E, start);
                // Extending M2 by one each time the states disagree on comment_block lets the loop
                // walk as far as the change propagates, stopping at the end of the element list.
                if ((start == TokenType.comment_block && ts != TokenType.comment_block) || (start != TokenType.comment_block && ts == TokenType.comment_block)) {
                        M2 = Math.max(i + 1, M2);
                }
        }
    }
    /**
     * The attribute set argument is ignored: text goes in as plain text and onChange recolours it.
     * Auto-indent applies only when exactly "\n" is inserted. Any exception while computing it
     * falls back to inserting s0 as given.
     */
    public void insertString(int offset, String s0, AttributeSet a) throws BadLocationException {
            
            String s;
            try {
                    if (s0.equals("\n")) { //is it Enter key?
                        //Get all the text up to the insertion point
                        String beginning = super.getText(0, offset);

                        String toInsert = ""; //to contain "" or "\n<tabs>}"

                        //Compute the previous line's indentation level
                        int i2 = beginning.lastIndexOf("\n"); //find beginning of line
                        String line;
                        if (i2 > -1) //Begin line is found
                            line = beginning.substring(i2 + 1); //+1 so as not to include the "\n"
                        else //No "\n", so we're on first line
                            line = beginning;

                        //Strip spaces and tabs to find the first meaningful character of the line
                        String tabs = line.replaceAll(" ", "");
                        tabs = tabs.replaceAll("\t", "");

                        // A blank or whitespace-only line is copied whole as the new line's
                        // indent.
                        if (tabs.length() > 0) {
                            String firstTab = tabs.substring(0, 1);
                            // Everything before the first non-blank character is spaces or tabs,
                            // so its index is the indent length. Example: line "  {x" gives indent
                            // "  ".
                            i2 = line.indexOf(firstTab);
                            if (i2 > -1) {
                                tabs = line.substring(0, i2); //"tabs" contains the level of indentation from the line just ended.

                                // Only a line whose first non-blank character is '{' opens a
                                // level; a '{' at the end of a line does not. Example: "  {" gives
                                // "\n  \t", plus "\n  }" when shouldCloseBrace is false.
                                if (firstTab.equals("{")) { //check for shouldCloseBrace
                                    // Number of characters after the insertion point.
                                    int numChars = super.getLength() - beginning.length();

                                    //Is it beneficial to close the brace?
                                    if (shouldCloseBrace(offset, numChars, tabs)) toInsert = "";
                                    else toInsert = "\n" + tabs + "}";

                                    tabs = tabs + "\t";//add 1 tab
                                }
                            }
                        }
                        else tabs = line;

                        s = s0 + tabs + toInsert;
                    } else s = s0;
            } catch (Exception e) {
                    e.printStackTrace();
                    s = s0;
            }
            // onChange gets the full inserted length, indent and closing brace included.
            super.insertString(offset, s, TokenType.text.getStyle(styleContext));
            this.onChange(offset, s.length());
    }
    
    /**
    * What we want to do is smart interpret when we want to close a brace,
    * in order to cut down on the amount of tedious, repetitive closing we have to do.
    * I.e. when we type "{" and hit Enter, the "}" should be automatically inserted.
    * But if we end up typing more stuff in there, we don't want to have 2 "}"s, so we must
    * have a very heuristic way of interpreting our intentions. */
    private boolean shouldCloseBrace(int offset, int numChars, String currentTabs) {
        // true means a closing brace already follows, so none is added. No '}' after the insertion
        // point, or any exception, gives false, and a brace is inserted.
        try {
            //start looking at the insertion point
            String numCharsAfter = super.getText(offset, numChars);

            int i2 = numCharsAfter.indexOf("}");
            if (i2 > -1) {
                if (i2 == 0) return true; //the "}" is right at the insertion point
                String stuffAfterwards = numCharsAfter.substring(0, i2 + 1);

                String after = ""; //stuff after character just typed (before the next "\n")

                int i5 = stuffAfterwards.lastIndexOf("\n");
                if (i5 > -1) after = stuffAfterwards.substring(i5 + 1);
                else after = stuffAfterwards;
                // after always ends with the '}' found above, so it is never empty here.
                String firstMeaningfulChar = after.substring(0, 1);

                if (!firstMeaningfulChar.equals("}")) {
                    // currentTabs is used as a regex; spaces and tabs in it match literally.
                    String afterWithoutTabs = after.replaceAll(currentTabs, "");
                    firstMeaningfulChar = afterWithoutTabs.substring(0, 1);
                    if (firstMeaningfulChar.equals("}")) return true; //the "}" is after N tabs
                }

                //Accept if the next line is indented deeper than the current level.
                String nextLine = "";
                int i4 = numCharsAfter.indexOf("\n");
                if (i4 > -1) {
                    nextLine = stuffAfterwards.substring(i4 + 1);
                }
                else nextLine = stuffAfterwards;

                String tabs = nextLine.replaceAll(currentTabs, "");
                String firstTab = tabs.substring(0, 1);
                if (firstTab.equals("\t") && nextLine.length() > currentTabs.length() + 1) return true;

                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
    
    /**
     * Passing length 0 restyles only the paragraph at offs, plus any paragraphs the block-comment
     * state spills into.
     */
    public void remove(int offs, int len) throws BadLocationException {
            super.remove(offs, len);
            this.onChange(offs, 0);
    }
    /**
     * Without a DocumentFilter, AbstractDocument.replace calls remove and insertString, so the
     * overrides here do the restyling and auto-indent.
     */
    public void replace(int offs, int len, String str, AttributeSet a) throws BadLocationException {
            super.replace(offs, len, str, a);
    }
    /**
     * Recolours one paragraph starting in state start and returns the state at its end. The
     * paragraph text includes its trailing newline, whose token ends a line comment or string, so
     * only comment_block can carry into the next paragraph.
     */
    protected TokenType paragraphChanged(Element E, TokenType start) {
        try {
            int OS = E.getStartOffset();
            int OE = E.getEndOffset();
            int Len = OE - OS;
            TokenType ts = this.getTokenType(OS);
            TokenType state = start;
            // reset paragraph to text
            setCharacterAttributes(OS, Len, TokenType.text.getStyle(styleContext), true);
            String st = getText(OS, Len);
            int last = 0;
            int lastescape = -1;
            Matcher m = pattern.matcher(st);
            while (m.find()) {
                int g, gs = -1, ge = -1;
                // Alternatives are separate groups, so the first group that took part identifies
                // the token kind, and g keeps its number.
                for (g = 1;g <= m.groupCount();g++) {
                    gs = m.start(g);
                    if (gs >= 0) {
                            ge = m.end(g);
                            break;
                    }
                }
                if (last >= 0) {
                    // Text between the previous token and this one takes the current state's
                    // colour.
                    setCharacterAttributes(OS + last, gs - last, state.getStyle(styleContext), true);
                }
                last = ge;
                switch (g) {
                    case 1: // newline
                        // if we had a LC, we are now free... if we were not a BC.
                        if (state != TokenType.comment_block) {
                            state = TokenType.text;
                        }
                        break;
                    case 2: // escape
                        // do nothing, just skip to next token
                        break;
                    case 3: // LC
                        // if we were no BC or string, we now are a LC
                        if (state != TokenType.comment_block && state != TokenType.string) {
                            state = TokenType.comment;
                        }
                        break;
                    case 4: // BC
                        // if we were no comment or string, we now are a BC
                        if (state != TokenType.comment && state != TokenType.string) {
                            state = TokenType.comment_block;
                        }
                        break;
                    case 5: // BC-end
                        // end BC comment, continue
                        if (state == TokenType.comment_block) {
                            setCharacterAttributes(OS+gs, ge-gs, state.getStyle(styleContext), true);
                            state = TokenType.text;
                            continue;
                        }
                        break;
                    case 6: // string
                        // if not leading backslash
                        if (lastescape != (gs-1)) {
                            // if we were a string, we now stop
                            if (state == TokenType.string) {
                                // continue keeps the closing quote in string colour instead of
                                // text.
                                setCharacterAttributes(OS+gs, ge-gs, state.getStyle(styleContext), true);
                                state = TokenType.text;
                                continue;
                            } else {
                                // if we were no comment, we now are a string
                                if ((state != TokenType.comment) && (state != TokenType.comment_block)) {
                                    state = TokenType.string;
                                }
                            }
                        }
                        break;
                    case 7: // number
                        if (state != TokenType.comment && state != TokenType.comment_block && state != TokenType.string) {
                            state = TokenType.number;
                        }
                        break;
                    case 8: // keyword
                        if (state != TokenType.comment && state != TokenType.comment_block && state != TokenType.string) {
                            state = TokenType.keyword;
                        }
                        break;
                    case 9: // custom keyword groups
                    case 10:
                    case 11:
                        if (state != TokenType.comment && state != TokenType.comment_block && state != TokenType.string) {
                            state = TokenType.customKeyword;
                        }
                        break;
                }
                // Any token other than a backslash clears lastescape, so only a backslash directly
                // before the quote escapes it.
                if (g == 2) {
                    // remember last backslash, as it could escape a quote
                    lastescape = (lastescape == gs - 1) ? -1 : gs;
                } else {
                    lastescape = -1;
                }
                // color token
                if (state == TokenType.customKeyword) {
                    // Custom keywords take the context style named by their map key rather than an
                    // enum style.
                    setCharacterAttributes(OS+gs, ge-gs, styleContext.getStyle(customKeywordGroups.get(g - 9)), true);
                } else {
                    setCharacterAttributes(OS+gs, ge-gs, state.getStyle(styleContext), true);
                }
                // not leaving a keyword, number
                if (state == TokenType.number || state == TokenType.keyword || state==TokenType.customKeyword) {
                    state = TokenType.text;
                }
            }
            // color rest
            setCharacterAttributes(OS+last, st.length()-last, state.getStyle(styleContext), true);
            return state;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return TokenType.text;
    }
}
