/*
 * Draws each tree node as a panel with a check box followed by the standard label renderer. One
 * instance paints every row: getTreeCellRendererComponent loads the state for one node from the
 * model and returns itself, and paint then draws that state. The hasCheckedChild field carries
 * state between those two calls. For an unchecked node with a checked descendant, paint adds a
 * small filled square inside the box, in a colour chosen once for the current look and feel.
 */
package ru.seltevo.common.client.tree;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.TreeNode;

/**
 * Отображение узла дерева.
 *
 */
class CheckTreeCellRenderer<N extends Id & TreeNode<N>> extends JPanel implements TreeCellRenderer {
    /**
     * This renderer supplies the node text, the selection colours and the node and leaf icons.
     */
    private final DefaultTreeCellRenderer textRenderer;
    private final JCheckBox checkBox;
    private final BGCheckTreeModel<N> model;
    private boolean hasCheckedChild;

    public CheckTreeCellRenderer(BGCheckTreeModel<N> model) {
        // A left-aligned FlowLayout with zero gaps puts the box directly before the label.
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        this.model = model;

        textRenderer = new DefaultTreeCellRenderer();
        textRenderer.setOpenIcon(ClientUtils.getIcon("node"));
        textRenderer.setClosedIcon(ClientUtils.getIcon("node"));
        textRenderer.setLeafIcon(ClientUtils.getIcon("leaf"));

        checkBox = new JCheckBox();

        Color bg = UIManager.getColor("Tree.textBackground");
        this.setBackground(bg);
        checkBox.setBackground(bg);

        // The panel stays non-opaque, so only the box and label paint backgrounds.
        setOpaque(false);
        add(checkBox);
        add(textRenderer);
        // The 5-pixel right padding separates the box from the label text.
        checkBox.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 5));
    }

    /**
     * Цвет отметки в Windows LookAndFeel.
     */
    private static final Color windowsCheckColor = new Color(33, 161, 33);

    /**
     * Светлый цвет отметки в Windows LookAndFeel.
     */
    private static final Color windowsRolloverColor = new Color(116, 194, 116);

    /**
     * Цвет отметки в PgsLookAndFeel.
     */
    private static final Color pgsCheckColor = new Color(60, 127, 177);

    /**
     * This is computed on first use and then cached, so later look-and-feel or rollover changes do
     * not recompute it.
     */
    private Color markColor;

    private Color getMarkColor() {
        if (markColor == null) {
            markColor = computeMarkColor();
        }
        return markColor;
    }

    /**
     * Определяет цвет галочки "Узел содержит выбранные дочерние элементы".
     *
     */
    private Color computeMarkColor() {
        ButtonModel bm = checkBox.getModel();
        String lafClassName = UIManager.getLookAndFeel().getClass().getName();
        // The checks run in a fixed order. Motif uses the check box foreground. A disabled box
        // uses the shadow colour. Other non-Windows looks use darkShadow, except Pgs, which gets a
        // fixed blue. Windows chooses between the two greens.
        if (lafClassName.endsWith("MotifLookAndFeel")) //$NON-NLS-1$
            return UIManager.getColor("CheckBox.foreground"); // NOI18N

        if (!bm.isEnabled())
            return UIManager.getColor("CheckBox.shadow"); // NOI18N

        if (!lafClassName.endsWith("WindowsLookAndFeel")) { //$NON-NLS-1$
            if (lafClassName.endsWith("PgsLookAndFeel")) // NOI18N
                return pgsCheckColor;
            return UIManager.getColor("CheckBox.darkShadow");  // NOI18N
        }

        // lighter mark on Windows when rollover is enabled but the box is not under the cursor
        if (bm.isRollover() || !checkBox.isRolloverEnabled()) {
            return windowsCheckColor;
        }
        return windowsRolloverColor;
    }

    @Override
    public void paint(Graphics g) {
        // The square is drawn after the normal painting, so it appears on top of the unchecked
        // box.
        super.paint(g);
        if (hasCheckedChild) {
            g.setColor(getMarkColor());
            // небольшой квадрат внутри флажка
            final int N = 3;
            // This fills a 3×3 square offset 5 pixels right and down from the box's top-left
            // corner.
            g.fillRect(checkBox.getX() + 5, checkBox.getY() + 5, N, N);
        }
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        textRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

        // Values that are not TreeNode instances are shown unchecked and without a mark.
        if (value instanceof TreeNode) {
            N node = (N) value;
            // An icon from the model replaces the one textRenderer chose. A null icon keeps the
            // default.
            Icon icon = this.model.getIcon(node);
            if (icon!=null) {
                textRenderer.setIcon(icon);
            }

            boolean checked = this.model.isChecked(node);
            // The flag is reset on every call because the same instance renders every row. Without
            // the reset, the previous row's mark would carry over.
            this.hasCheckedChild = false;
            if (checked) {
                checkBox.setSelected(true);
            } else {
                checkBox.setSelected(false);
                // Only an unchecked node is searched for checked descendants. A checked node shows
                // a normal tick.
                this.hasCheckedChild = hasCheckedDescendant(node);
            }
        } else {
            checkBox.setSelected(false);
            this.hasCheckedChild = false;
        }
        invalidate();
        // The panel is laid out again so the box and label fit the new text before the component
        // is returned.
        validate();

        return this;
    }

    /**
     * The search is depth-first and stops at the first checked node. For example, with P
     * unchecked, child C unchecked and grandchild G checked, it returns true when it reaches G.
     */
    private boolean hasCheckedDescendant(N node) {
        if (node.getChildren() != null) {
            for (N child : (List<N>) node.getChildren()) {
                if (this.model.isChecked(child)) {
                    return true;
                }
                if (hasCheckedDescendant(child)) {
                    return true;
                }
            }
        }
        return false;
    }
}
