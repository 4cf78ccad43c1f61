/*
 * Keeps a registry of look-and-feel and theme pairs, fills it once in the static initializer, and
 * applies a chosen entry to Swing through UIManager. Entries come from three sources, in this
 * order: fixed Metal, Windows and Motif entries, optional Pgs themes loaded by reflection, then
 * any installed look and feel whose class is not yet listed. setTheme, getTheme and getCurrent
 * convert between entries, names and the active look and feel, and a UIManager listener recomputes
 * button metrics after each look-and-feel change. The font helpers rewrite UIManager font and
 * margin defaults, so they affect components created or refreshed afterwards.
 */
package ru.seltevo.common.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.InsetsUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalTheme;
import javax.swing.plaf.metal.OceanTheme;

public class LookAndFeelUtils
{
    /**
     * One selectable entry, made of a look-and-feel class plus an optional theme class and display
     * names. A null themeClass means the look and feel is used with whatever theme it already has.
     */
    public static class LookAndFeelTheme
    {
        private Class<? extends LookAndFeel> lafClass;

        /**
         * Protected so that anonymous subclasses, such as the ElegantGrayTheme entry, can reach
         * the theme class when they build an instance.
         */
        protected Class<?> themeClass;

        private String lafName;

        private String themeName;

        public LookAndFeelTheme(Class<? extends LookAndFeel> lafClass, Class<?> themeClass, String lafName, String themeName)
        {
            this.lafClass = lafClass;
            this.themeClass = themeClass;
            this.lafName = lafName;
            this.themeName = themeName;
        }

        public Class<? extends LookAndFeel> getLafClass()
        {
            return lafClass;
        }

        public String getLafName()
        {
            return lafName;
        }

        public Class<?> getThemeClass()
        {
            return themeClass;
        }

        public String getThemeName()
        {
            return themeName;
        }

        /**
         * Mixes only the two classes, so entries that share classes but differ in themeName get
         * equal hashes and still stay separate in the set, because equals compares the names.
         */
        @Override
        public int hashCode()
        {
            if (lafClass != null)
            {
                if (themeClass != null)
                    return lafClass.hashCode() ^ themeClass.hashCode();
                else
                    return lafClass.hashCode();
            } else
            {
                return 0;
            }
        }

        /**
         * The theme names are compared only when both theme classes are set and equal; when both
         * theme classes are null, the look-and-feel classes alone decide.
         */
        @Override
        public boolean equals(Object o)
        {
            if (o instanceof LookAndFeelTheme)
            {
                LookAndFeelTheme theme = (LookAndFeelTheme) o;
                return theme.lafClass.equals(lafClass) && ((theme.themeClass == null && this.themeClass == null)
                        || (theme.themeClass != null && theme.themeClass.equals(this.themeClass)
                                && ((theme.themeName == null && this.themeName == null)
                                        || (theme.themeName != null && theme.themeName.equals(this.themeName)))));
            } else
            {
                return false;
            }
        }

        /**
         * Gives "Metal OceanTheme" for the Ocean entry and just "Metal" for an entry with no theme
         * name.
         */
        @Override
        public String toString()
        {
            return lafName + (themeName != null ? " " + themeName : "");
        }

        /**
         * Uses the public no-argument constructor of the theme class; entries whose theme is built
         * by a factory override this method.
         */
        protected Object getThemeInstance() throws Exception
        {
            if (this.themeClass != null)
            {
                return themeClass.newInstance();
            } else
            {
                return null;
            }
        }
    };

    /**
     * A HashSet, so iteration order is unspecified; the getLookAndFeelThemeList methods sort a
     * copy, while getTheme and getCurrent walk the set directly.
     */
    private static HashSet<LookAndFeelTheme> themes = new HashSet<LookAndFeelTheme>();

    private static Comparator<LookAndFeelTheme> themeComparator;

    public static final int DEFAULT_HEIGHT = 25;
    /**
     * Shared mutable holders read elsewhere; BUTTON_HEIGHT is rewritten by updateButtonHeight on
     * every look-and-feel change and by minFontSize.
     */
    public static AtomicInteger BUTTON_HEIGHT;
    public static AtomicInteger COMBO_HEIGHT;

    static
    {
        // DefaultMetalTheme is listed with no theme name, so getTheme("Metal", null) resolves to
        // it in the exact-match pass.
        themes.add(new LookAndFeelTheme(MetalLookAndFeel.class, DefaultMetalTheme.class, "Metal", null));
        addLookAndFeelTheme(new LookAndFeelTheme(MetalLookAndFeel.class, OceanTheme.class, "Metal", "OceanTheme"));

        try
        {
            String propName = System.getProperty("os.name");
            // The Windows look and feel is offered only when os.name starts with "Windows", and
            // loading it by name keeps the class free of a compile-time dependency; a missing
            // class is ignored.
            if (propName.startsWith("Windows"))
            {
                Class<? extends LookAndFeel> laf = Class.forName("com.sun.java.swing.plaf.windows.WindowsLookAndFeel")
                        .asSubclass(LookAndFeel.class);
                addLookAndFeelTheme(new LookAndFeelTheme(laf, null, "Windows", null));
            }
        } catch (ClassNotFoundException e)
        {
        }

        try
        {
            // Motif is tried on every platform and skipped silently when the class is absent.
            Class<? extends LookAndFeel> laf = Class.forName("com.sun.java.swing.plaf.motif.MotifLookAndFeel")
                    .asSubclass(LookAndFeel.class);
            addLookAndFeelTheme(new LookAndFeelTheme(laf, null, "Motif", null));
        } catch (ClassNotFoundException e)
        {
        }

        addPgsLookAndFeelThemes();

        // Must run after the explicit entries: it skips any installed class already listed, so the
        // hand-written names and themes win over the installed display names.
        addInstalledLookAndFeels();

        // Sorts by look-and-feel name first; the factor of 100000 makes the theme-name difference
        // matter only when the look-and-feel names are equal. Example: "Metal"/null against
        // "Metal"/"OceanTheme" gives 0 * 100000 + "".compareTo("OceanTheme") = -10, so the plain
        // Metal entry sorts first.
        themeComparator = new Comparator()
        {
            public int compareThemes(LookAndFeelTheme theme1, LookAndFeelTheme theme2)
            {
                String s1 = theme1.themeName != null ? theme1.themeName : "";
                String s2 = theme2.themeName != null ? theme2.themeName : "";
                return theme1.lafName.compareTo(theme2.lafName) * 100000 + s1.compareTo(s2);
            }

            public int compare(Object o1, Object o2)
            {
                return compareThemes((LookAndFeelTheme) o1, (LookAndFeelTheme) o2);
            }
        };

        // The counters are created before the listener is registered, because the listener writes
        // into BUTTON_HEIGHT.
        BUTTON_HEIGHT = new AtomicInteger(DEFAULT_HEIGHT);
        COMBO_HEIGHT = new AtomicInteger(DEFAULT_HEIGHT);
        // Each time UIManager reports a new look and feel, the button and text-field margins and
        // the button height are recomputed from the new Button.font.
        UIManager.addPropertyChangeListener(new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                if ("lookAndFeel".equals(evt.getPropertyName()))
                {
                    Font font = UIManager.getFont("Button.font");
                    updateButtonHeight(font, BUTTON_HEIGHT);
                }
            }
        });
    }

    /**
     * New entries are collected in a separate set and merged only at the end, so the registry is
     * not changed while it is being searched for existing classes.
     */
    private static void addInstalledLookAndFeels()
    {
        UIManager.LookAndFeelInfo installedLookAndFeels[] = UIManager.getInstalledLookAndFeels();
        HashSet<LookAndFeelTheme> set = new HashSet<LookAndFeelTheme>();
        for (int i = 0; i < installedLookAndFeels.length; i++)
        {
            String name = installedLookAndFeels[i].getClassName();
            boolean contains = false;
            for (LookAndFeelTheme theme : themes)
            {
                if (theme.getLafClass().getName().equals(name))
                {
                    contains = true;
                    break;
                }
            }
            // A class that cannot be loaded or is not a LookAndFeel throws, and that installed
            // look and feel is left out.
            if (!contains)
            {
                try
                {
                    Class<?> cls;
                    cls = Class.forName(name);
                    set.add(new LookAndFeelTheme(cls.asSubclass(LookAndFeel.class), null, installedLookAndFeels[i].getName(),
                            null));
                } catch (Exception e)
                {
                }
            }
        }
        themes.addAll(set);
    }

    /**
     * If the PgsLookAndFeel class is absent, the outer catch ends the method with nothing added;
     * each theme has its own try, so one missing theme does not stop the others.
     */
    @SuppressWarnings("unchecked")
    private static void addPgsLookAndFeelThemes()
    {
        try
        {
            final Class pgsLafClass = Class.forName("com.pagosoft.plaf.PgsLookAndFeel").asSubclass(LookAndFeel.class);
            final Class[] argsSignature = new Class[0];
            final Object[] argsValuesEmpty = new Object[0];
            try
            {
                addLookAndFeelTheme(new LookAndFeelTheme(pgsLafClass, Class.forName("com.pagosoft.plaf.themes.VistaTheme"),
                        "PgsLookAndFeel", "VistaTheme"));
            } catch (Exception e)
            {
            }
            try
            {
                addLookAndFeelTheme(new LookAndFeelTheme(pgsLafClass, Class.forName("com.pagosoft.plaf.themes.SilverTheme"),
                        "PgsLookAndFeel", "SilverTheme"));
            } catch (Exception e)
            {
            }
            try
            {
                // The JGoodies themes come from static factory methods, so the entry's theme class
                // is taken from a factory result, and getThemeInstance is overridden to call the
                // factory again rather than the constructor.
                addLookAndFeelTheme(new LookAndFeelTheme(pgsLafClass,
                        Class.forName("com.pagosoft.plaf.themes.JGoodiesThemes").getMethod("getBrownSugar", argsSignature)
                                .invoke(null, argsValuesEmpty).getClass(),
                        "PgsLookAndFeel", "JGoodiesTheme (BrownSugar)")
                {
                    @Override
                    protected Object getThemeInstance() throws Exception
                    {
                        return Class.forName("com.pagosoft.plaf.themes.JGoodiesThemes").getMethod("getBrownSugar", argsSignature)
                                .invoke(null, argsValuesEmpty);
                    }
                });
            } catch (Exception e)
            {
            }
            try
            {
                addLookAndFeelTheme(new LookAndFeelTheme(pgsLafClass,
                        Class.forName("com.pagosoft.plaf.themes.JGoodiesThemes").getMethod("getDesertBlue", argsSignature)
                                .invoke(null, argsValuesEmpty).getClass(),
                        "PgsLookAndFeel", "JGoodiesTheme (DesertBlue)")
                {
                    @Override
                    protected Object getThemeInstance() throws Exception
                    {
                        return Class.forName("com.pagosoft.plaf.themes.JGoodiesThemes").getMethod("getDesertBlue", argsSignature)
                                .invoke(null, argsValuesEmpty);
                    }
                });
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            try
            {
                // ElegantGrayTheme is obtained through its static getInstance method instead of a
                // constructor.
                addLookAndFeelTheme(new LookAndFeelTheme(pgsLafClass, Class.forName("com.pagosoft.plaf.themes.ElegantGrayTheme"),
                        "PgsLookAndFeel", "ElegantGrayTheme")
                {
                    @Override
                    protected Object getThemeInstance() throws Exception
                    {
                        return themeClass.getMethod("getInstance", argsSignature).invoke(null, argsValuesEmpty);
                    }
                });
            } catch (Exception e)
            {
            }
        } catch (Exception e)
        {
        }
    }

    public static void addLookAndFeelTheme(LookAndFeelTheme laf)
    {
        themes.add(laf);
    }

    /**
     * Returns a sorted copy, so callers may change the list without touching the registry.
     */
    public static List<LookAndFeelTheme> getLookAndFeelThemeList()
    {
        return getLookAndFeelThemeList(themeComparator);
    }

    /**
     * The comparator must not be null when the registry holds more than one entry, because
     * LookAndFeelTheme does not implement Comparable.
     */
    public static List<LookAndFeelTheme> getLookAndFeelThemeList(Comparator<LookAndFeelTheme> comparator)
    {
        ArrayList<LookAndFeelTheme> l = new ArrayList<LookAndFeelTheme>(themes);
        Collections.sort(l, comparator);
        return l;
    }

    public static void setTheme(LookAndFeelTheme theme) throws Exception
    {
        setTheme(theme, null);
    }

    /**
     * When the class of the current look and feel already matches, the current instance is reused
     * rather than a new one being created.
     */
    public static void setTheme(LookAndFeelTheme theme, Component componentThatChanged) throws Exception
    {
        if (theme == null) throw new NullPointerException();

        LookAndFeel laf;
        if (!UIManager.getLookAndFeel().getClass().equals(theme.getLafClass()))
        {
            laf = theme.getLafClass().newInstance();
        } else
        {
            laf = UIManager.getLookAndFeel();
        }

        // The theme has to be installed before UIManager.setLookAndFeel, because Metal-based look
        // and feels read the current theme while they are installed. The Pgs look and feel is
        // recognised by class name so that its classes are needed only at run time.
        if (theme.getThemeClass() != null)
            if ("com.pagosoft.plaf.PgsLookAndFeel".equals(laf.getClass().getName()))
            {
                Class[] argsSignature = { MetalTheme.class };
                Class.forName("com.pagosoft.plaf.PlafOptions").getMethod("setCurrentTheme", argsSignature).invoke(null,
                        theme.getThemeInstance());

                // After a Pgs theme is set, the inactive text foregrounds are set to gray (153,
                // 153, 153).
                UIManager.put("TextArea.inactiveForeground", new Color(153, 153, 153));
                UIManager.put("TextPane.inactiveForeground", new Color(153, 153, 153));
                UIManager.put("TextField.inactiveForeground", new Color(153, 153, 153));
            } else if (laf instanceof MetalLookAndFeel && MetalTheme.class.isAssignableFrom(theme.getThemeClass()))
            {
                // The Metal theme is replaced only when its class differs from the one requested,
                // which keeps an already-active theme instance.
                if (!MetalLookAndFeel.getCurrentTheme().getClass().equals(theme.getThemeClass()))
                {
                    MetalLookAndFeel.setCurrentTheme((MetalTheme) theme.getThemeInstance());
                }
            }

        // When the look-and-feel object changes, UIManager reports a lookAndFeel property change,
        // which reaches the static listener and any listener added by updateOnChangeLookAndFeel.
        UIManager.setLookAndFeel(laf);
        if (componentThatChanged != null)
        {
            // The root of the given component is refreshed, so the whole window tree picks up the
            // new look and feel, not just the component passed in; a component not yet inside a
            // window is refreshed on its own.
            Component component = SwingUtilities.getRoot(componentThatChanged);
            if (component == null)
                component = componentThatChanged;
            SwingUtilities.updateComponentTreeUI(component);
            component.repaint();
        }
    }

    /**
     * The lookup runs in three passes: an exact look-and-feel and theme match, then any entry for
     * that look and feel, then loading lookAndFeelName as a class name. A null or empty themeName
     * matches an entry with a null or empty theme name.
     */
    public static LookAndFeelTheme getTheme(String lookAndFeelName, String themeName)
    {
        // точное совпадение
        for (LookAndFeelTheme theme : themes)
        {
            if (theme.getLafName().equals(lookAndFeelName) || theme.getLafClass().getName().equals(lookAndFeelName))
            {
                if ((theme.getThemeName() == null || theme.getThemeName().length() == 0)
                        && (themeName == null || themeName.length() == 0)
                        || (theme.getThemeName() != null && theme.getThemeName().equals(themeName)))
                {
                    return theme;
                }
            }
        }

        // совпдение без темы
        for (LookAndFeelTheme theme : themes)
        {
            // A theme name that matches no entry ends up here and gets the first entry for that
            // look and feel in HashSet order, so which of several themes is returned is not fixed.
            if (theme.getLafName().equals(lookAndFeelName) || theme.getLafClass().getName().equals(lookAndFeelName))
                return theme;
        }

        try
        {
            // The fallback entry is built without being added to the registry and is named after
            // the class's simple name; on failure the method returns null, which setTheme rejects
            // with a NullPointerException.
            Class<? extends LookAndFeel> laf = Class.forName(lookAndFeelName).asSubclass(LookAndFeel.class);
            return new LookAndFeelTheme(laf, null, laf.getSimpleName(), null);
        } catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        } catch (ClassCastException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public static void setTheme(String lookAndFeelName, String themeName, Component componentThatChanged) throws Exception
    {
        setTheme(getTheme(lookAndFeelName, themeName), componentThatChanged);
    }

    public static void setTheme(String lookAndFeelName, String themeName) throws Exception
    {
        setTheme(getTheme(lookAndFeelName, themeName), null);
    }

    /**
     * Only Metal and Pgs expose a theme through MetalLookAndFeel.getCurrentTheme; for other look
     * and feels the first entry with the same class is returned.
     */
    public static LookAndFeelTheme getCurrent()
    {
        LookAndFeel laf = UIManager.getLookAndFeel();
        MetalTheme theme = null;
        if ("com.pagosoft.plaf.PgsLookAndFeel".equals(laf.getClass().getName()))
            theme = MetalLookAndFeel.getCurrentTheme();
        else if (laf instanceof MetalLookAndFeel)
            theme = MetalLookAndFeel.getCurrentTheme();

        if (theme == null)
        {
            for (LookAndFeelTheme t : themes)
            {
                if (t.getLafClass().equals(laf.getClass()))
                    return t;
            }
        } else
        {
            for (LookAndFeelTheme t : themes)
            {
                if (t.getLafClass().equals(laf.getClass()) && theme.getClass().equals(t.getThemeClass()))
                    try
                    {
                        // Entries whose theme class is PgsTheme must also have an instance equal
                        // to the active theme; if creating that instance fails, the entry is
                        // skipped.
                        if (!("com.pagosoft.plaf.PgsTheme".equals(t.themeClass.getName()) && !t.getThemeInstance().equals(theme)))
                            return t;
                    } catch (Exception exception)
                    {
                    }
            }

        }
        // An active look and feel that is not in the registry is described by a fresh entry that
        // has no theme.
        return new LookAndFeelUtils.LookAndFeelTheme(laf.getClass(), null, laf.getName(), null);
    }

    /**
     * Applies every registered entry in sorted order; a failure is printed and the loop continues
     * with the next entry.
     */
    public static void main(String args[])
    {
        for (LookAndFeelTheme theme : getLookAndFeelThemeList())
        {
            try
            {
                setTheme(theme.getLafName(), theme.getThemeName());
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        try
        {
            setTheme("Metal", "Ocean");
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Compares a sample button with a sample text field, both holding "Aaa", and writes margin
     * defaults so that text fields grow toward the button height.
     */
    private static void updateButtonHeight(Font font, AtomicInteger integer)
    {
        JButton tmpButton = new JButton();
        tmpButton.setText("Aaa");
        JTextField tf = new JTextField();
        tf.setText("Aaa");

        int extraButtonHeight = tmpButton.getPreferredSize().height - tf.getPreferredSize().height;
        int topButtonMargin = tmpButton.getMargin().top;
        int topTfMargin = tf.getMargin().top;
        int leftButtonMargin = tmpButton.getMargin().left;

        // Half of the height difference is added to the top and bottom of the field margins using
        // integer division: a button 26 high and a field 20 high give 6 / 2 = 3, while a
        // difference of 5 gives 2.
        int tb = extraButtonHeight / 2;

        UIManager.put("Button.margin", new InsetsUIResource(topButtonMargin, leftButtonMargin, topButtonMargin, leftButtonMargin));
        UIManager.put("ToggleButton.margin", new InsetsUIResource(2, leftButtonMargin, 2, leftButtonMargin));
        UIManager.put("TextField.margin", new InsetsUIResource(topTfMargin + tb, 1, topTfMargin + tb, 1));
        UIManager.put("PasswordField.margin", new InsetsUIResource(topTfMargin + tb, 1, topTfMargin + tb, 1));

        // Font sizes map to tiers: 10 or less gives 20, 11 gives 23 and anything larger gives 25;
        // a missing font gives DEFAULT_HEIGHT.
        if (font != null)
        {
            if (font.getSize() <= 10)
            {
                integer.set(20);
            } else if (font.getSize() <= 11)
            {
                integer.set(23);
            } else
            {
                integer.set(25);
            }
        } else
        {
            integer.set(LookAndFeelUtils.DEFAULT_HEIGHT);
        }

        JButton button = new JButton();
        button.setText("Aaa");

        JTextField t = new JTextField();
        t.setText("Aaa");

        // A new button picks up the Button.margin written above; its preferred height is raised to
        // at least DEFAULT_HEIGHT - 3 = 22, so a preferred height of 20 is stored as 22.
        BUTTON_HEIGHT.set(Math.max(DEFAULT_HEIGHT - 3, button.getPreferredSize().height));
    }

    /**
     * The component font keys that setFont and both setFontSize methods rewrite; the set is filled
     * by the second static block, which runs after the first.
     */
    private static Set<String> fontKeys;
    static
    {
        fontKeys = new HashSet<String>();
        fontKeys.add("MenuBar.font");
        fontKeys.add("MenuItem.font");
        fontKeys.add("Menu.font");
        fontKeys.add("Menu.acceleratorFont");
        fontKeys.add("PopupMenu.font");
        fontKeys.add("MenuItem.acceleratorFont");
        fontKeys.add("OptionPane.messageFont");
        fontKeys.add("OptionPane.font");
        fontKeys.add("OptionPane.buttonFont");
        fontKeys.add("TextPane.font");
        fontKeys.add("TextField.font");
        fontKeys.add("FormattedTextField.font");
        fontKeys.add("PasswordField.font");
        fontKeys.add("TextArea.font");
        fontKeys.add("RadioButton.font");
        fontKeys.add("EditorPane.font");
        fontKeys.add("CheckBox.font");
        fontKeys.add("ComboBox.font");
        fontKeys.add("CheckBoxMenuItem.acceleratorFont");
        fontKeys.add("CheckBoxMenuItem.font");
        fontKeys.add("RadioButtonMenuItem.acceleratorFont");
        fontKeys.add("RadioButtonMenuItem.font");
        fontKeys.add("Tree.font");
        fontKeys.add("Panel.font");
        fontKeys.add("Label.font");
        fontKeys.add("ScrollPane.font");
        fontKeys.add("Viewport.font");
        fontKeys.add("TableHeader.font");
        fontKeys.add("Table.font");
        fontKeys.add("TabbedPane.font");
        fontKeys.add("List.font");
        fontKeys.add("ToolBar.font");
        fontKeys.add("ToggleButton.font");
        fontKeys.add("Button.font");
        fontKeys.add("InternalFrame.titleFont");
        fontKeys.add("ToolTip.font");
        fontKeys.add("TitledBorder.font");
    }

    public static void setFont(Font font)
    {
        for (String key : fontKeys)
        {
            UIManager.put(key, font);
        }
    }

    /**
     * Only the keys listed in fontKeys are resized; defaultFont is written only for keys that
     * currently have no font.
     */
    public static void setFontSize(float fontSize, FontUIResource defaultFont)
    {
        for (String key : fontKeys)
            setFontSize(key, fontSize, defaultFont);
    }

    /**
     * deriveFont keeps the family and style of the existing font and changes only its size, and
     * the result is wrapped as a FontUIResource.
     */
    public static void setFontSize(String key, float fontSize, FontUIResource defaultFont)
    {
        Font f = UIManager.getFont(key);
        if (f != null)
        {
            UIManager.put(key, new FontUIResource(f.deriveFont(fontSize)));
        } else
        {
            if (defaultFont != null)
            {
                UIManager.put(key, defaultFont);
            }
        }
    }

    /**
     * deriveFont(int) changes only the style, and a key that has no font is left unchanged.
     */
    public static void setStyle(String key, int style)
    {
        Font f = UIManager.getFont(key);
        if (f != null)
        {
            UIManager.put(key, new FontUIResource(f.deriveFont(style)));
        }
    }

    /**
     * n selects a preset: -1 for size 11 with bold buttons, lists, menus and combo boxes; below -1
     * for size 10; 1 to scale every .font default by 1.5; 0 or above 1 to change only the margins.
     * Button height is recomputed at the end in every case.
     */
    public static void minFontSize(int n)
    {
        JButton tmpButton = new JButton();
        tmpButton.setText("Aaa");
        int leftButtonMargin = tmpButton.getMargin().left;
        if (n == -1) // меньше на 1
        {
            float fontSize = 11;

            setFontSize(fontSize, null);
            setStyle("Button.font", Font.BOLD);
            setStyle("ToggleButton.font", Font.BOLD);
            setStyle("List.font", Font.BOLD);
            setStyle("Menu.font", Font.BOLD);
            setStyle("ComboBox.font", Font.BOLD);

            // The horizontal margin is capped: a current left margin of 14 becomes 12 here, while
            // a margin of 8 stays 8.
            int h = Math.min(leftButtonMargin, 12);
            UIManager.put("Button.margin", new InsetsUIResource(2, h, 2, h));
        } else if (n < -1) // меньше на 2 и больше
        {
            float fontSize = 10;

            setFontSize(fontSize, null);

            int h = Math.min(leftButtonMargin, 4);
            UIManager.put("Button.margin", new InsetsUIResource(1, h, 1, h));
        } else if (n == 1) // шрифты в 1.5 раза больше
        {
            int h = Math.min(leftButtonMargin, 14);
            // The key names come from the look-and-feel defaults, but UIManager.getFont also sees
            // values set by the application; a size of 12 becomes 18.
            Set keySet = UIManager.getLookAndFeelDefaults().keySet();
            Iterator iterator = keySet.iterator();
            while (iterator.hasNext())
            {
                String key = String.valueOf(iterator.next());
                if (key.endsWith(".font"))
                {
                    Font f = UIManager.getFont(key);
                    UIManager.put(key, f.deriveFont(1.5f * f.getSize2D()));
                }
            }
            UIManager.put("Button.margin", new InsetsUIResource(2, h, 2, h));
        } else if (n >= 0)
        {
            // For 0 and values above 1 the fonts stay as they are, and only the horizontal button
            // margin is capped at 14.
            int h = Math.min(leftButtonMargin, 14);
            UIManager.put("Button.margin", new InsetsUIResource(2, h, 2, h));
        }

        // поддержка размера кнопки по размеру текста
        Font font = UIManager.getFont("Button.font");
        updateButtonHeight(font, BUTTON_HEIGHT);
    }

    /**
     * автоматически вызывает updateComponentTreeUI(container) на смене look and feel Используется WeakReference, поэтому
     * можно не следить, когда отсиисывать обращение
     */
    public static void updateOnChangeLookAndFeel(Container container)
    {
        // The listener holds the container only weakly, so registering it does not keep the
        // container alive.
        final WeakReference<Container> ref = new WeakReference<Container>(container);
        UIManager.addPropertyChangeListener(new PropertyChangeListener()
            {
                @Override
                public void propertyChange(PropertyChangeEvent evt)
                {
                    if ("lookAndFeel".equals(evt.getPropertyName()))
                    {
                        // The first lookAndFeel event after the container has been collected
                        // removes the listener from UIManager.
                        Container container = ref.get();
                        if (container != null)
                            SwingUtilities.updateComponentTreeUI(container);
                        else
                            UIManager.removePropertyChangeListener(this);
                    }
                }
            });
    }
}
