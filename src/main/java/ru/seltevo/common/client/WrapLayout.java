package ru.seltevo.common.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * FlowLayout subclass that fully supports wrapping of components.
 */

public class WrapLayout extends FlowLayout {
    /**
     * Constructs a new <code>WrapLayout</code> with a centered alignment and a
     * default 5-unit horizontal and vertical gap.
     */
    public WrapLayout() {
        super();
    }

    /**
     * Constructs a new <code>WrapLayout</code> with the specified alignment and a
     * default 5-unit horizontal and vertical gap. The value of the alignment
     * argument must be one of the <code>FlowLayout</code> alignment constants.
     * 
     * @param align the alignment value
     */
    public WrapLayout(int align) {
        super(align);
    }

    /**
     * Creates a new flow layout manager with the indicated alignment and the
     * indicated horizontal and vertical gaps.
     * <p>
     * The value of the alignment argument must be one of the
     * <code>FlowLayout</code> alignment constants.
     * 
     * @param align the alignment value
     * @param hgap  the horizontal gap between components
     * @param vgap  the vertical gap between components
     */
    public WrapLayout(int align, int hgap, int vgap) {
        super(align, hgap, vgap);
    }

    /**
     * Returns the preferred dimensions for this layout given the <i>visible</i>
     * components in the specified target container.
     * 
     * @param target the component which needs to be laid out
     * @return the preferred dimensions to lay out the subcomponents of the
     *         specified container
     */
    @Override
    public Dimension preferredLayoutSize(Container target) {
        return computeLayoutSize(target, true);
    }

    /**
     * Returns the minimum dimensions needed to layout the <i>visible</i> components
     * contained in the specified target container.
     * 
     * @param target the component which needs to be laid out
     * @return the minimum dimensions to lay out the subcomponents of the specified
     *         container
     */
    @Override
    public Dimension minimumLayoutSize(Container target) {
        Dimension minimum = computeLayoutSize(target, false);
        // The minimum is kept narrower than the computed row width by hgap + 1, e.g. 6 pixels for
        // the default gap of 5.
        minimum.width -= (getHgap() + 1);
        return minimum;
    }

    /**
     * Returns the minimum or preferred dimension needed to layout the <i>visible</i>
     * components contained in the specified target container.
     *
     * @param target    the component which needs to be laid out
     * @param preferred true if the preferred size should be calculated, false for
     *                  minimum
     * @return the dimension to layout the subcomponents of the specified container
     */
    private Dimension computeLayoutSize(Container target, boolean preferred) {
        // Hold the AWT tree lock so the component list and sizes cannot change while rows are
        // measured.
        synchronized (target.getTreeLock()) {
            // Each row must fit with the width allocated to the containter.
            // When the container width = 0, the nearest ancestor with a width is used;
            // if there is none, the maximum is used.

            int targetWidth = target.getSize().width;
            Container container = target;

            // A container not yet laid out has width 0, so borrow the width of the nearest
            // ancestor that has one; the walk stops at the root.
            while (container.getSize().width == 0 && container.getParent() != null) {
                container = container.getParent();
            }

            targetWidth = container.getSize().width;

            // No width anywhere means there is no limit, so every visible component goes into a
            // single row.
            if (targetWidth == 0)
                targetWidth = Integer.MAX_VALUE;

            int hgap = getHgap();
            int vgap = getVgap();
            Insets insets = target.getInsets();
            int horizontalInsetsAndGap = insets.left + insets.right + (hgap * 2);
            // Example: width 300, insets 0, hgap 5 gives 290 usable pixels per row.
            int maxWidth = targetWidth - horizontalInsetsAndGap;

            // Fit components into the allowed width

            Dimension dim = new Dimension(0, 0);
            int rowWidth = 0;
            int rowHeight = 0;

            int nmembers = target.getComponentCount();

            for (int i = 0; i < nmembers; i++) {
                Component m = target.getComponent(i);

                if (m.isVisible()) {
                    Dimension d = preferred ? m.getPreferredSize() : m.getMinimumSize();

                    // Can't add the component to current row. Start a new row.

                    if (rowWidth + d.width > maxWidth) {
                        addRowSize(dim, rowWidth, rowHeight);
                        rowWidth = 0;
                        rowHeight = 0;
                    }

                    // Add a horizontal gap for all components after the first

                    if (rowWidth != 0) {
                        rowWidth += hgap;
                    }

                    rowWidth += d.width;
                    rowHeight = Math.max(rowHeight, d.height);
                }
            }

            // The last row is always added. With no visible components dim stays 0 x 0, and only
            // insets and gaps remain.
            addRowSize(dim, rowWidth, rowHeight);

            dim.width += horizontalInsetsAndGap;
            dim.height += insets.top + insets.bottom + vgap * 2;

            // Inside a valid scroll pane the width is reduced slightly

            Container scrollPane = SwingUtilities.getAncestorOfClass(JScrollPane.class, target);

            // The same hgap + 1 reduction as in minimumLayoutSize, applied only while the target
            // is valid inside a scroll pane.
            if (scrollPane != null && target.isValid()) {
                dim.width -= (hgap + 1);
            }

            return dim;
        }
    }

    /*
     * A new row has been completed. Use the dimensions of this row to update the
     * preferred size for the container.
     *
     * @param dim      update the width and height when appropriate
     * @param rowWidth the width of the row to add
     * @param rowHeight   the height of the row to add
     */
    private void addRowSize(Dimension dim, int rowWidth, int rowHeight) {
        dim.width = Math.max(dim.width, rowWidth);

        // vgap goes only between rows, never before the first. Rows of 20 and 30 with vgap 5 give
        // 55.
        if (dim.height > 0) {
            dim.height += getVgap();
        }

        dim.height += rowHeight;
    }
}
