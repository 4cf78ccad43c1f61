/*
 * Expands macros in a text: '$name', '$name(args)' and brace-wrapped forms of both. Each macro is
 * evaluated by calling invoke, the result is written back, and the text is scanned again until a
 * pass finds no macro. The static regular expressions find the macros and split their arguments.
 * expandMacros drives the passes, evaluateMacro evaluates one macro together with the macros
 * nested in its arguments, and format(MessageFormat, String, Object) turns a result into text.
 * Subclasses supply macro values by overriding invoke and can read arguments with getString,
 * getInt and getDouble. setPattern must run before format(StringBuffer, Object...), which reuses
 * the matcher and MessageFormat that setPattern stores.
 */
package ru.seltevo.common.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.common.Utils;

public class MacrosFormat {
    /**
     * Macro name: '$' followed by one or more word characters, characters from the two added
     * letter ranges, or '-'. Group 1 holds the name without the '$'.
     */
    private static String macroNamePattern = "\\$([\\w\u0430-\u044F\u0410-\u042F\\-]+)";
	/**
	 * Characters allowed inside macro parentheses or after a macro inside braces. The intersection
	 * with [^()] excludes both parentheses, so a call whose argument text holds a parenthesis
	 * matches neither form that has arguments.
	 */
	private static String argsPattern = "[\\w^\\w\u0430-\u044F\u0410-\u042F ,\\$'\"-:;.#|><=+\\&@%\u2116!\\[\\]\\{\\}\\?&&[^\\(\\)]]*?";
	private static String argsGroupPattern = "\\(" + "(" + argsPattern + ")" + "\\)";
	// groups: 3/7/11/14 - macro name, followed by its arguments group
	private static Pattern macroPattern = Pattern.compile(
			  "(" + "\\{(" + macroNamePattern + argsGroupPattern + ")" + argsPattern + "\\}" + ")"
			+ "|" + "(" + "(" + macroNamePattern + argsGroupPattern + ")" + ")"
			+ "|" + "(?:" + "(" + "\\{(" + macroNamePattern + ")" + "\\b" + "()" + argsPattern + "\\}" + ")" + ")"
			+ "|" + "(?:" + "(" + macroNamePattern + ")" + "\\b()" + ")"
			);
	/**
	 * Splits an argument list at commas and trims the spaces around each argument. Groups 1-3 are
	 * a braced macro (whole text, name, arguments), groups 4-6 a bare macro with optional
	 * parenthesised arguments, and group 7 plain text. For ' $option , $optiona, 100 ' it yields
	 * two bare macros and the text '100'; an empty list matches nowhere.
	 */
	private static Pattern argPattern = Pattern.compile( 
			"(?:\\A|,)?+\\s*(?:(\\{" + "\\$(" + "[\\w\u0430-\u044F\u0410-\u042F\\-]+" + ')' + "(?:\\((.+?)\\))?" + ".*?" + "\\})|(\\$(" + "[\\w\u0430-\u044F\u0410-\u042F\\-]+" + ')' + "(?:\\((.+?)\\))?)"
			+ "|(.+?))\\s*(?:\\z|,)");

    /**
     * These fields are set by setPattern and reused by every later call of format(StringBuffer,
     * Object...).
     */
    private String pattern;
    private Matcher macrosMatcher;
    private MessageFormat messageFormat;

    /**
     * Goes through format(StringBuffer, String, Object...), so each call gets its own matcher and
     * MessageFormat and leaves the stored ones alone.
     */
    public String format(String pattern, Object ... args) {
        return format(new StringBuffer(pattern.length() + 10), pattern, args).toString();
    }

    /**
     * The applyPattern override sets '.' as the decimal separator in every number sub-format and
     * keeps the other symbols of the locale. In a locale that writes 1,5, the pattern
     * '{0,number,#.#}' still gives 1.5 for 1.5.
     */
    private final static MessageFormat createMessageFormat() {
        return new MessageFormat("") {
            @Override
            public void applyPattern(String pattern) {
                // Sub-formats exist only after the superclass has parsed the pattern, so they are
                // adjusted afterwards.
                super.applyPattern(pattern);
                Format[] formats = getFormats();
                for(int i = 0, len = formats.length; i < len; i++) {
                    if (formats[i] instanceof DecimalFormat) {
                        DecimalFormatSymbols symbols = new DecimalFormatSymbols(getLocale());
                        symbols.setDecimalSeparator('.');
                        ((DecimalFormat)formats[i]).setDecimalFormatSymbols(symbols);
                    }
                }
            }
        };
    }
    
    public void setPattern(String pattern) {
        this.pattern = pattern;
        macrosMatcher = macroPattern.matcher(pattern);
        messageFormat = createMessageFormat();
    }

    public StringBuffer format(StringBuffer target, Object ... args) {
        // The stored matcher keeps its position from the previous call, so it is rewound before
        // each expansion.
        macrosMatcher.reset();
        return expandMacros(pattern, macrosMatcher, messageFormat, target, args);
    }

    public StringBuffer format(StringBuffer target, String pattern, Object ... args) {
        return expandMacros(pattern, macroPattern.matcher(pattern), createMessageFormat(), target, args);
    }

    /**
     * Works in passes. Each pass replaces every macro it finds, and the next pass rescans the text
     * that pass produced, so nested and skipped calls are resolved from the inside out. The final
     * text goes to target, which is returned.
     */
    private StringBuffer expandMacros(String pattern, Matcher matcher, MessageFormat messageFormat, StringBuffer target, Object ... args) {

        // An empty target serves directly as the working buffer. A non-empty target would lose its
        // content when the buffer is cleared between passes, so it gets a separate buffer that is
        // appended to it at the end.
        StringBuffer buffer = (target.length() == 0) ? target : new StringBuffer(pattern.length() + 10);

        // results holds the previous pass's bare results, looked up by '$macros-N()'. newResults
        // collects the bare results of this pass.
        List<Object> results = new ArrayList(6);
        List<Object> newResults = new ArrayList(6);

        // At most 100 passes; text that still holds macros after that is written out as it stands.
        for(int i = 0; i < 100; i++) {
            boolean hasMacro = false;
            int macroGroup;
            int argGroup;
            String macrosName;

            // нужно ли возвращать результат в виде строки (.format) или можно оставить как есть и использовать в качестве аргумента макроса
            boolean toString = false;
            while(matcher.find()) {
                hasMacro = true;
                // Braced forms (groups 3 and 11) are formatted to text here. Bare forms (groups 7
                // and 14) keep their result as an object behind a placeholder.
                if ((macrosName = matcher.group(macroGroup = 3)) != null) {
                    toString = true;
                } else if ((macrosName = matcher.group(macroGroup = 7)) != null) {
                    toString = false;
                } else if ((macrosName = matcher.group(macroGroup = 11)) != null) {
                    // A name matched without arguments but followed by '(' is a call whose
                    // argument text holds a parenthesis. It is skipped; appendReplacement later
                    // copies it unchanged while hasMacro stays true, so inner macros are expanded
                    // first. In '$param( $option(5), speed, 100 )' the first pass replaces only
                    // '$option(5)', and $param is matched once its arguments contain no
                    // parenthesis.
                    int end = matcher.end(11);
                    if (end < (pattern.length() - 1) && pattern.charAt(end) == '(')
                        continue;
                    toString = true;
                } else if ((macrosName = matcher.group(macroGroup = 14)) != null) {
                    int end = matcher.end(14);
                    if (end < (pattern.length() - 1) && pattern.charAt(end) == '(')
                        continue;
                    toString = false;
                }
                
                
                if (macrosName.equals("dollar")) {
                    // Replacements are quoted because '$' and '\' are special in
                    // appendReplacement. Before a name character the '$' is written as "$$()",
                    // so the next pass does not read it as a macro.
                    int end = matcher.end();
                    boolean nameFollows = end < pattern.length() && Pattern.matches(macroNamePattern, "$" + pattern.charAt(end));
                    matcher.appendReplacement(buffer, Matcher.quoteReplacement(nameFollows ? "$$()" : "$"));
                } else if (macrosName.startsWith("macros-")) {
                    // "$macros-N()" is a placeholder left by the previous pass. N indexes results,
                    // which holds that pass's results, and here the object is written out with
                    // String.valueOf.
                    int tmpIndex = Utils.parseInt(macrosName.substring(7));
                    matcher.appendReplacement(buffer, Matcher.quoteReplacement(
                    		format(messageFormat, null, results.get(tmpIndex))));
                } else {
                    // For groups 11 and 14 the argument group is an empty capture, so the macro
                    // receives an empty argument array.
                    Object macrosResult = evaluateMacro(macrosName, matcher.group((argGroup = macroGroup + 1)), messageFormat, args, results);
                    if (toString) {
                        // The MessageFormat pattern is the whole braced text with the macro call
                        // replaced by '0'. '{$asd(1, 2, $aaa)}' gives '{0}', and
                        // '{$month,date,yyyy}' gives '{0,date,yyyy}', which formats the result as
                        // a date.
                        matcher.appendReplacement(buffer, Matcher.quoteReplacement(
                        		format(messageFormat, matcher.group(argGroup - 3).replaceAll(Pattern.quote( matcher.group(argGroup - 2)), "0"), macrosResult)));
                    } else {
                        // Bare results stay as objects. In the text they stand as "$macros-N()",
                        // where N is their index in newResults.
                        matcher.appendReplacement(buffer, Matcher.quoteReplacement("$macros-" + newResults.size() + "()"));
                        newResults.add(macrosResult);
                    }
                }
            }
            
            // Copies the text after the last match; without this the tail of the text would be
            // lost.
            matcher.appendTail(buffer);
            
            if (!hasMacro) {
                // '$$()' markers written for $dollar turn back into '$' only in the final text, so
                // no pass reads them as macros. 'asd$$()1234' ends as 'asd$1234'.
                for(int index = buffer.indexOf("$$()"); index >= 0; index = buffer.indexOf("$$()")) {
                    buffer.replace(index, index + 4, "$");
                }
                if (buffer != target) {
                    target.append(buffer);
                }
                return target;
            } else {
                // Swaps the lists: this pass's results become results for the next pass, and the
                // old list is cleared and reused for collecting.
                results.clear();
                List<Object> l = results;
                results = newResults;
                newResults = l;
                // The next pass rescans the produced text, so placeholders and skipped calls are
                // seen again. The buffer is emptied so it can collect that pass.
                pattern = buffer.toString();
                matcher = macroPattern.matcher(pattern);
                buffer.setLength(0);
            }
        }

        // Reached only when all 100 passes found macros; the text is finished the same way as
        // after a pass with none.
        for(int index = buffer.indexOf("$$()"); index >= 0; index = buffer.indexOf("$$()")) {
            buffer.replace(index, index + 4, "$");
        }
        if (buffer != target) {
            target.append(buffer);
        }
        return target;
    }

    /**
     * With no pattern the result is String.valueOf(arg), so null becomes 'null'. Otherwise a
     * Calendar is first turned into a Date, because MessageFormat's date sub-formats take a Date
     * but not a Calendar, and the value is formatted as argument {0}.
     */
    protected String format(MessageFormat messageFormat, String pattern, Object arg) {
        if (pattern == null) {
            return String.valueOf(arg);
        } else {
            if (arg instanceof Calendar) {
                arg = ((Calendar)arg).getTime();
            }
            messageFormat.applyPattern(pattern);
            return messageFormat.format(new Object[]{arg});
        }
    }

    /**
     * Plain-text arguments are passed as strings. Macro arguments are passed as their result
     * objects, and "$macros-N" is passed as the stored object from results.
     */
    private Object evaluateMacro(String name, String argList, MessageFormat messageFormat, Object[] args, List<Object> results) {
        // A missing argument group counts as empty; argPattern finds no argument in it, so invoke
        // gets an empty array.
        if (argList == null) {
            argList = "";
        }
        List<Object> argList2 = new ArrayList();

        int argGroup;
        int braced;
        String argText;
        boolean isMacro;

        Matcher argMatcher = argPattern.matcher(argList);
        while(argMatcher.find()) {
            isMacro = false;
            braced = 0;
            argGroup = 2;
            if ((argText = argMatcher.group(2)) != null) {
                braced = 1;
                isMacro = true;
            } else if ((argText = argMatcher.group(argGroup = 5)) != null) {
                braced = 0;
                isMacro = true;
            } else if ((argText = argMatcher.group(argGroup = 7)) != null) {
                braced = 0;
                isMacro = false;
            }
            if (isMacro) {
                Object macrosArg;
                if (argText.startsWith("macros-")) {
                    int tmpIndex = Utils.parseInt(argText.substring(7));
                    macrosArg = results.get(tmpIndex);
                } else {
                    // A nested macro is evaluated recursively with its own argument group (group 3
                    // or 6) before the outer macro is invoked.
                    macrosArg = evaluateMacro(argText, argMatcher.group(argGroup + 1), messageFormat, args, null);
                }
                if (braced != 0) {
                    // As in expandMacros, the braced text with the call replaced by '0' is the
                    // pattern: '{$qwe(zxc),number}' becomes '{0,number}'.
                    argList2.add(format(messageFormat, argMatcher.group(argGroup - 1).replace("$" + argText + (argMatcher.group(argGroup + 1) != null ? "(" + argMatcher.group(argGroup + 1) + ")" : ""), "0"), macrosArg));
                } else {
                    argList2.add( macrosArg);
                }
            } else {
                // Plain text is passed as a trimmed string, so '100' reaches invoke as the string
                // '100', not as a number.
                argList2.add(argText);
            }
        }

        // The arguments given to format are passed along as fullArgs.
        return invoke(name, argList2.toArray(new Object[argList2.size()]), args);
    }

    /**
     * Default value of every macro is null; subclasses override this method or the three-argument
     * form.
     */
    protected Object invoke(String name, Object[] args) {
        return null;
    }

    /**
     * Called once per macro with its evaluated arguments and the arguments given to format. By
     * default it drops the latter.
     */
    protected Object invoke(String name, Object[] args, Object[] fullArgs) {
        return invoke(name, args);
    }

    /**
     * defaultValue is returned when index is past the end or the element is null; any other
     * element gives its toString.
     */
    protected String getString(Object[] args, int index, String defaultValue) {
        if (args.length <= index) {
            return defaultValue;
        }
        Object arg = args[index];
        if (arg == null) {
            return defaultValue;
        }
        return arg.toString();
    }

    /**
     * Strings are parsed by Utils.parseInt with the default, Numbers are truncated by intValue,
     * and any other type gives the default. For index 1 of {"5", 2.7} the result is 2.
     */
    protected int getInt(Object[] args, int index, int defaultValue) {
        if (args.length <= index) {
            return defaultValue;
        }
        Object arg = args[index];
        if (arg == null) {
            return defaultValue;
        }
        if (arg instanceof String) {
            return Utils.parseInt((String) arg, defaultValue);
        } else if (arg instanceof Number) {
            return ((Number) arg).intValue();
        }
        return defaultValue;
    }

    /**
     * Same rules as getInt, but a Number keeps its fraction through doubleValue.
     */
    protected double getDouble(Object[] args, int index, double defaultValue) {
        if (args.length <= index) {
            return defaultValue;
        }
        Object arg = args[index];
        if (arg == null) {
            return defaultValue;
        }
        if (arg instanceof String) {
            return Utils.parseDouble((String) arg, defaultValue);
        } else if (arg instanceof Number) {
            return ((Number) arg).doubleValue();
        }
        return defaultValue;
    }

    /**
     * Runs sample expansions with subclasses whose invoke prints each macro name and its
     * arguments; every expanded text is printed to standard error.
     */
    public static void main(String[] args) {
    	// Prints whether a macro name followed by the end of input or by a character other than
    	// '(' is found in '$asd() asd', and prints the match.
    	Matcher matcher = Pattern.compile(macroNamePattern + "\\b(?:(?:$)|(?:[^\\(]))").matcher("$asd() asd"); 
    	boolean result = matcher.find();
    	System.out.println(result);
    	if (result)
    		System.out.println(matcher.group());
    	
        MacrosFormat macroExpander = new MacrosFormat() {
            @Override
            protected Object invoke(String name, Object[] args, Object[] fullList) {
                System.out.println(name + " : " + Arrays.asList(args));
                return "asd";
            }
        };
        System.err.println(macroExpander.format(new StringBuffer(), "asd$$()1234"));
        System.err.println(macroExpander.format(new StringBuffer(), "set speed=$param( $option(5), speed, 100 ); echo IZMENENIE TARIFA \u041D\u0410 \u041D\u041E\u0412\u042B\u0419;"));
        System.err.println(macroExpander.format(new StringBuffer(), "$forEach( asd; asd; $aaa $bbb(ccc); $ddd($eee) )"));
        System.err.println(macroExpander.format(new StringBuffer(), "set speed=$param( $option, speed, 100 )"));
        System.err.println(macroExpander.format(new StringBuffer(), "{$asd(1, 2, $aaa)} $asds(4, _______)"));
        
        macroExpander = new MacrosFormat() {
            @Override
            protected Object invoke(String name, Object[] args) {
                System.out.println(name);
                System.out.println(Arrays.asList(args));
                return "1254132.05";
            }
        };
	System.err.println(macroExpander.format(new StringBuffer(), "kkk $PARAM(3,____________), $PARAM(4) \"$PARAM(4,____________)\""));
	// Reference line to compare with the output printed just above.
	System.err.println("kkk 1254132.05, 1254132.05 \"1254132.05\"");
	
        macroExpander = new MacrosFormat() {
            @Override
            protected Object invoke(String name, Object[] args) {
                System.out.println(name);
                System.out.println(Arrays.asList(args));
                return 2;
            }
        };
        System.err.println(macroExpander.format(new StringBuffer(), "{$asd( $qwe(zxc) ), choice, 1#asd|2#bbb}"));

        System.out.println();
        System.out.println();
        System.out.println();
        
        System.err.println(macroExpander.format(new StringBuffer(), "interface Fa 0/$iface; swi access vlan $vlan; speed $param( $option , $optiona, 100 ); exit"));
        System.err.println(macroExpander.format(new StringBuffer(), "interface Fa 0/$iface(); swi access vlan $vlan; speed $param( $option , $optiona, 100 ); exit"));
        System.err.println(macroExpander.format(new StringBuffer(), "interface Fa 0/$iface($iface()); swi access vlan $vlan; speed $param( $option , $optiona, 100 ); exit"));
        // Reference line to compare with the three expansions above, where invoke returns 2.
        System.err.println("interface Fa 0/2; swi access vlan 2; speed 2; exit");
        System.err.println(macroExpander.format(new StringBuffer(), "$PARAM(19, ) $PARAM(22, )"));
        System.err.println(macroExpander.format(new StringBuffer(), "Входящий ночной трафик за $month{$month,date,yyyy г.}"));
        
        System.err.println(macroExpander.format(new StringBuffer(), "$setEndSequence(])"));
        System.err.println(macroExpander.format(new StringBuffer(), "$setEndSequence(#)"));
        System.err.println(macroExpander.format(new StringBuffer(), "\\$setEndSequence"));
    }
}
