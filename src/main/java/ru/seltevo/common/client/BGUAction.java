package ru.seltevo.common.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * <p>
 * Улучшенная версия {@link AbstractAction}, предоставляющая некоторые
 * дополнительные возможности:</p>
 * <ol>
 * <li>Предоставляет некоторые константы для использование в качестве
 * идентификатора действия</li>
 * <li>Добавляет возможность замены действия в пределах определенной {@link
 * JComponent}.</li>
 * <li>Для компоненты можно задать сочетание клавиш, по которому действие
 * вызывается в окне этой компоненты</li>
 * <li>Возможность получения действия, замененного текущим действием для заданной
 * компоненты.</li>
 * </ol>
 */
public abstract class BGUAction extends AbstractAction
{
    /**
     * Action command keys; with a parent component, init() also uses them as keys in the
     * component's ActionMap.
     */
    public static final String NEW = "new";
    public static final String EDIT = "edit";
    public static final String DELETE = "delete";
    public static final String REFRESH = "refresh";
    public static final String MOVE_UP = "move_up";
    public static final String MOVE_DOWN = "move_down";
    public static final String OK = "ok";
    public static final String CLOSE = "close";
    public static final String RESET = "reset";
    public static final String CANCEL = "cancel";
    public static final String IMPORT = "import";
    public static final String EXPORT = "export";

    /** Ключ для связи действия с соответствующим пунктом меню */
    public static final String MENU_ACTION = "Action.MenuAction";
    /** Property name для связи действия с редактором, вызываемым из действия */
    public static final String ACTION_EDITOR = "Action.Editor";
    /** Property name для связи действия с замещаемым действием */
    public static final String ACTION_OVERRIDEN = "Action.Overriden";
    /** Property name для связи действия с компонентой для работы */
    public static final String PARENT_COMPONENT = "Action.ParentComponent";

    /**
     * Конструктор для создания действия, не связанного с конкретной компонентой,
     * используемого как по умолчанию
     *
     * @param actionKey код действия
     * @param name отображаемое наименование действия
     */
    public BGUAction(String actionKey, String name)
    {
        // There is no parent, so init() registers nothing and the action is only stored.
        super(name);
        putValue(ACTION_COMMAND_KEY, actionKey);
        init(null, actionKey, null);
    }

    /**
     * Конструктор для создания действия, не связанного с конкретной компонентой,
     * используемого как по умолчанию
     *
     * @param actionKey код действия
     * @param name отображаемое наименование действия
     * @param keyStroke сочетание клавиш, связанное с действием (по умолчанию
     * действие запускается только при нажатии на компоненту, сочетание клавиш
     * используется только для отображения принадлежности действия к кнопке
     * на кнопке)
     */
    public BGUAction(String actionKey, String name, KeyStroke keyStroke)
    {
        super(name);
        putValue(ACTION_COMMAND_KEY, actionKey);
        // The accelerator is only stored as a property; with no parent, no input map binding is
        // made.
        putValue(ACCELERATOR_KEY, keyStroke);
        init(null, actionKey, keyStroke);
    }

    /**
     * Конструктор для создания действия, не связанного с конкретной компонентой,
     * используемого как по умолчанию
     *
     * @param actionKey код действия
     * @param shortTitle короткое наименование действия, используемое в toolbar
     * @param smallIcon иконка действия
     */
    public BGUAction(String actionKey, String shortTitle, Icon smallIcon)
    {
        super(shortTitle, smallIcon);
        putValue(ACTION_COMMAND_KEY, actionKey);
        init(null, actionKey, null);
    }

    public BGUAction(String actionKey, String shortTitle, KeyStroke keyStroke, Icon smallIcon)
    {
        super(shortTitle, smallIcon);
        putValue(ACTION_COMMAND_KEY, actionKey);
        putValue(ACCELERATOR_KEY, keyStroke);
        init(null, actionKey, keyStroke);
    }

    /**
     * <p>Конструктор для создания действия, используемого только в рамках
     * конкретной родительской компоненты.</p>
     * <p><b>Примечание.</b> Необходимо учитывать, что существует 0..1 действие
     * для одного actionKey в одной компоненте. Если в этой компоненте уже
     * существует действие с указанным actionKey, то оно будет запомнено как
     * overriden-действие.</p>
     *
     * @param parent компонента, в рамках которой можно перехватить поведение
     * действия
     * @param actionKey действие
     * @param name отображаемое наименование действия
     * @param properties список свойств, добавляемых к действию
     */
    public BGUAction(JComponent parent, String actionKey, String name, String ...properties)
    {
        super(name);
        putValue(ACTION_COMMAND_KEY, actionKey);
        for (String property: properties)
        {
            // Each extra property name is stored with the value Boolean.TRUE, so it acts as a flag
            // on the action.
            putValue(property, Boolean.TRUE);
        }
        init(parent, actionKey, null);
    }

    /**
     * <p>Конструктор для создания действия, используемого только в рамках
     * конкретной родительской компоненты.</p>
     * <p><b>Примечание.</b> Необходимо учитывать, что существует 0..1 действие
     * для одного actionKey в одной компоненте. Если в этой компоненте уже
     * существует действие с указанным actionKey, то оно будет запомнено как
     * overriden-действие.</p>
     *
     * @param parent компонента, в рамках которой можно перехватить поведение
     * действия
     * @param actionKey действие
     * @param name отображаемое наименование действия
     * @param keyStroke сочетание клавиш, связанное с действием
     * @param properties список свойств, добавляемых к действию
     */
    public BGUAction(JComponent parent, String actionKey, String name,
        KeyStroke keyStroke, String ...properties)
    {
        super(name);
        putValue(ACTION_COMMAND_KEY, actionKey);
        putValue(ACCELERATOR_KEY, keyStroke);
        for (String property: properties)
        {
            putValue(property, Boolean.TRUE);
        }
        init(parent, actionKey, keyStroke);
    }

    /**
     * <p>Конструктор для создания действия, используемого только в рамках
     * конкретной родительской компоненты.</p>
     * <p><b>Примечание.</b> Необходимо учитывать, что существует 0..1 действие
     * для одного actionKey в одной компоненте. Если в этой компоненте уже
     * существует действие с указанным actionKey, то оно будет запомнено как
     * overriden-действие.</p>
     *
     * @param parent компонента, в рамках которой можно перехватить поведение
     * действия
     * @param actionKey действие
     * @param name отображаемое наименование действия
     * @param smallIcon иконка для использования на кнопке
     * @param properties список свойств, добавляемых к действию
     */
    public BGUAction(JComponent parent, String actionKey, String name,
        Icon smallIcon, String ...properties)
    {
        super(name, smallIcon);
        putValue(ACTION_COMMAND_KEY, actionKey);
        for (String property: properties)
        {
            putValue(property, Boolean.TRUE);
        }
        init(parent, actionKey, null);
    }

    /**
     * <p>Конструктор для создания действия, используемого только в рамках
     * конкретной родительской компоненты.</p>
     * <p><b>Примечание.</b> Необходимо учитывать, что существует 0..1 действие
     * для одного actionKey в одной компоненте. Если в этой компоненте уже
     * существует действие с указанным actionKey, то оно будет запомнено как
     * overriden-действие.</p>
     *
     * @param parent компонента, в рамках которой можно перехватить поведение
     * действия
     * @param actionKey действие
     * @param name отображаемое наименование действия
     * @param keyStroke сочетание клавиш, связанное с действием
     * @param smallIcon иконка для использования на кнопке
     * @param properties список свойств, добавляемых к действию
     */
    public BGUAction(JComponent parent, String actionKey, String name,
        KeyStroke keyStroke, Icon smallIcon, String ...properties)
    {
        super(name, smallIcon);
        putValue(ACTION_COMMAND_KEY, actionKey);
        putValue(ACCELERATOR_KEY, keyStroke);
        for (String property: properties)
        {
            putValue(property, Boolean.TRUE);
        }
        init(parent, actionKey, keyStroke);
    }

    /**
     * Инициализация действия
     *
     * @param parent родительская компонента
     * @param actionKey ключ действия
     * @param keyStroke сочетание клавиш
     */
    protected void init(JComponent parent, String actionKey, KeyStroke keyStroke)
    {
        // Without a parent, nothing is registered in any action or input map.
        if (parent != null)
        {
            // старое действие
            Action overridenAction = parent.getActionMap().get(actionKey);
            // ACTION_OVERRIDEN is set only when an action already existed, so
            // getValue(ACTION_OVERRIDEN) returns null for a first registration.
            if (overridenAction != null)
            {
                putValue(ACTION_OVERRIDEN, overridenAction);
            }

            // устанавливаем новое действие
            parent.getActionMap().put(actionKey, this);
            if (keyStroke != null)
            {
                // The keystroke maps to the action key and not to this object, so a later action
                // registered under the same key takes over the shortcut. WHEN_IN_FOCUSED_WINDOW
                // fires it whenever any component in the window has focus.
                parent.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, actionKey);
            }
        }
    }

    /**
     * Позволяет получить действие, использовавшееся для данной компоненты до
     * того, как оно было замещено данным действием
     *
     * @param parent компонента, относительно которой рассматривается действие
     */
    protected Action getParentAction(JComponent parent)
    {
        // Reads from the parent ActionMap and not from ACTION_OVERRIDEN, so an action replaced in
        // the component's own map is not returned. The component's ActionMap must have a parent
        // map.
        return parent.getActionMap().getParent().get(getValue(ACTION_COMMAND_KEY));
    }

    @Override
    public abstract void actionPerformed(ActionEvent event);

    /**
     * Static-макет действия, позволяющий задать сразу все необходимые свойства
     *
     * @param actionKey ключ действия
     * @param description имя действия
     * @param actionListener вызываемое действие
     * @param properties дополнительные свойства действия
     */
    public static BGUAction newAction(JComponent parent, String actionKey, String description,
        final ActionListener actionListener, String ...properties)
    {
        // Creates an action with no keystroke and no icon. The listener is called for every event,
        // so it must not be null.
        return new BGUAction(parent, actionKey, description, properties)
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                actionListener.actionPerformed(event);
            }
        };
    }

    @Override
    public boolean equals(Object o) {
        // A DelegatingAction equals this action when it wraps it. Otherwise equality is the
        // inherited identity comparison.
        if (o instanceof DelegatingAction) {
            return super.equals(((DelegatingAction) o).getDelegate());
        } else {
            return super.equals(o);
        }
    }
}
