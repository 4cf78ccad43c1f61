/*
 * Base Swing panel that builds its content lazily and routes named actions. Subclasses supply
 * jbInit for components and initActions for actions; the hierarchy listener triggers a one-time
 * build when the panel is attached to a parent, and build runs init before jbInit. Actions are
 * inner classes whose actionPerformed goes through the panel's actionPerformed, so their
 * exceptions reach processException. getContext resolves a context from the constructor or the
 * parent chain and caches it, and performAction finds an action by name in this panel's ActionMap
 * or in nested panels.
 */
package ru.seltevo.common.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Базовый вариант панели. Создание элементов и подключение к слушателям.
 */
public abstract class AbstractBGUPanel<C, P extends AbstractBGUPanel<C, P>>
        extends JPanel {

    /**
     * Keys for actions in the ActionMap; performActionClose looks up CLOSE.
     */
    public static final String NEW = "new";
    public static final String EDIT = "edit";
    public static final String DELETE = "delete";
    public static final String REFRESH = "refresh";
    public static final String MOVE_UP = "move_up";
    public static final String MOVE_DOWN = "move_down";
    public static final String OK = "ok";
    public static final String CLOSE = "close";
    public static final String CANCEL = "cancel";
    public static final String RESET = "reset";
    public static final String IMPORT = "import";
    public static final String EXPORT = "export";

    public static final Icon ICON_NEW = ClientUtils.getIcon("item_add");
    public static final Icon ICON_EDIT = ClientUtils.getIcon("item_edit");
    public static final Icon ICON_DELETE = ClientUtils.getIcon("item_delete");
    public static final Icon ICON_REFRESH = ClientUtils.getIcon("refresh");

    /**
     * Set by a constructor or filled in by getContext; a null value makes getContext search again
     * on the next call.
     */
    private C context;

    /**
     * Context captured on the calling thread before a background build; volatile so the worker
     * thread sees it in beforeAsyncJbInit.
     */
    private volatile C asyncContext;

    /**
     * Обработчик действий.
     */
    public abstract class DefaultAction
            extends BGUAction {

        /**
         * Every constructor passes the enclosing panel to BGUAction, tying the action to this
         * panel instance.
         */
        public DefaultAction(String name, String description) {
            super(AbstractBGUPanel.this, name, description);
        }

        public DefaultAction(String name, String description, KeyStroke accelerator) {
            super(AbstractBGUPanel.this, name, description, accelerator);
        }

        public DefaultAction(String name, String description, Icon largeIcon) {
            super(AbstractBGUPanel.this, name, description, largeIcon);
        }

        public DefaultAction(String name, String description, KeyStroke accelerator, Icon largeIcon) {
            super(AbstractBGUPanel.this, name, description, accelerator, largeIcon);
        }

        public Action getParentAction() {
            return getParentAction(AbstractBGUPanel.this);
        }

        @Override
        protected void init(JComponent component, String description, KeyStroke accelerator) {
            // super.init runs first, then the panel's initAction hook, so one override can adjust
            // all of a panel's actions.
            super.init(component, description, accelerator);
            AbstractBGUPanel.this.initAction(this, description, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Delegating to the panel lets a subclass wrap every action, and its try/catch turns
            // exceptions from actionPerformedImpl into processException calls.
            AbstractBGUPanel.this.actionPerformed(this, e);
        }

        public abstract void actionPerformedImpl(ActionEvent e)
                throws Exception;

        public void perform() {
            perform(null, null);
        }

        public void perform(Object src) {
            perform(src, null);
        }

        /**
         * A null source becomes this action and the command may stay null; perform() thus sends an
         * ACTION_PERFORMED event whose source is the action and whose command is null.
         */
        public void perform(Object src, String command) {
            if (src == null) {
                src = this;
            }

            actionPerformed(new ActionEvent(src, ActionEvent.ACTION_PERFORMED, command));
        }

    }


    /**
     * Действие, помечаемое как пункт меню.
     */
    public abstract class MenuAction
            extends DefaultAction {

        public MenuAction(String name, String description) {
            super(name, description);
        }

        public MenuAction(String name, String description, KeyStroke accelerator) {
            super(name, description, accelerator);
        }

        public MenuAction(String name, String description, Icon largeIcon) {
            super(name, description, largeIcon);
        }

        public MenuAction(String name, String description, KeyStroke accelerator, Icon largeIcon) {
            super(name, description, accelerator, largeIcon);
        }

        @Override
        protected void init(JComponent component, String description, KeyStroke accelerator) {
            // Set before super.init so the flag is already present when initAction sees the
            // action.
            putValue("Action.MenuAction", true);

            super.init(component, description, accelerator);
        }
    }

    /**
     * Splits work into doInBackground on a SwingWorker thread and done(result) on the event
     * dispatch thread.
     */
    public abstract class AsyncAction<B> extends DefaultAction {
        public AsyncAction(String name, String description) {
            super(name, description);
        }

        public AsyncAction(String name, String description, KeyStroke accelerator) {
            super(name, description, accelerator);
        }

        public AsyncAction(String name, String description, Icon largeIcon) {
            super(name, description, largeIcon);
        }

        public AsyncAction(String name, String description, KeyStroke accelerator, Icon largeIcon) {
            super(name, description, accelerator, largeIcon);
        }

        @Override
        protected void init(JComponent component, String description, KeyStroke accelerator) {
            putValue("Action.MenuAction", true);
            super.init(component, description, accelerator);
        }

        protected abstract B doInBackground() throws Exception;

        protected abstract void done(B result) throws Exception;


        @Override
        public void actionPerformedImpl(ActionEvent e) throws Exception {
            // A new worker per invocation, so repeated triggers can run in parallel.
            new SwingWorker<B, Void>() {
                @Override
                protected B doInBackground() throws Exception {
                    return AsyncAction.this.doInBackground();
                }

                @Override
                protected void done() {
                    try {
                        // get() does not block here because the task has finished; an
                        // ExecutionException is unwrapped so processException gets the exception
                        // thrown by doInBackground, while exceptions from done(result) or a
                        // cancelled task reach the last catch.
                        AsyncAction.this.done(get());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        AbstractBGUPanel.this.processException(e.getCause());
                    } catch (Exception e) {
                        AbstractBGUPanel.this.processException(e);
                    }
                }
            }.execute();
        }
    }

    /**
     * Вызывается при инициализации действия
     *
     * @param description
     * @param accelerator
     */
    protected void initAction(DefaultAction action, String description, KeyStroke accelerator) {

    }

    protected void actionPerformed(DefaultAction action, ActionEvent e) {
        try {
            // Only Exception is caught; Errors still propagate to the Swing caller.
            action.actionPerformedImpl(e);
        } catch (Exception ex) {
            processException(ex);
        }
    }

    protected void processException(Throwable e) {
        // Override to report errors differently; AsyncAction failures also arrive here.
        e.printStackTrace();
    }

    /**
     * Флаг завершения построения компонента
     */
    private volatile boolean built = false;
    /**
     * Признак вызова init()
     */
    private volatile boolean actionsInitialized = false;

    /**
     * Runs on the worker thread before jbInit, receiving the context captured before the worker
     * started.
     */
    protected void beforeAsyncJbInit(C ctx) {

    }

    /**
     * Runs on the worker thread only if jbInit returned without throwing.
     */
    protected void afterAsyncJbInit() {

    }

    class AsyncInit extends SwingWorker<P, Object> {

        /**
         * Exceptions from the hooks or jbInit are printed and swallowed, so the future still
         * yields the panel and done marks it built.
         */
        protected P runInit() throws Exception {
            try {
                beforeAsyncJbInit(asyncContext);
                jbInit();
                afterAsyncJbInit();

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Unchecked cast that relies on P being the concrete subclass type.
            return (P) AbstractBGUPanel.this;
        }

        @Override
        protected void done() {
            // done runs on the event dispatch thread; after it, build and buildAsync treat the
            // panel as finished, and validate lays out the components jbInit added.
            built = true;
            asyncBuild = null;
            validate();
        }

        @Override
        protected P doInBackground() throws Exception {
            return runInit();
        }

    }

    /**
     * Holds the pending background build, cleared by AsyncInit.done; buildAsync on an already
     * built panel stores an already completed future here instead.
     */
    private Future<P> asyncBuild = null;

    /**
     * Конструктор
     */
    public AbstractBGUPanel() {
        setupPanel();
    }

    /**
     * Конструктор
     *
     * @param layout
     */
    public AbstractBGUPanel(LayoutManager layout) {
        super(layout);
        setupPanel();
    }

    /**
     * A context given here is returned by getContext without searching the parents.
     */
    public AbstractBGUPanel(C context) {
        this.context = context;
        setupPanel();
    }

    /**
     * Конструктор
     *
     * @param layout
     */
    public AbstractBGUPanel(LayoutManager layout, C context) {
        super(layout);
        this.context = context;
        setupPanel();
    }

    /**
     * Настройка панели.
     */
    private void setupPanel() {
        // The component name is the simple class name with a lowercase first letter, e.g.
        // UserListPanel becomes userListPanel; an anonymous subclass has an empty simple name and
        // keeps it empty.
        String newName = getClass().getSimpleName();
        if (newName != null && newName.length() != 0) {
            newName = new StringBuilder().append(newName.substring(0, 1).toLowerCase()).append(newName.substring(1)).toString();
        }

        setName(newName);

        addHierarchyListener(new HierarchyListener() {
            @Override
            public void hierarchyChanged(HierarchyEvent e) {
                if (e.getID() == HierarchyEvent.HIERARCHY_CHANGED) {
                    // Flags are compared with ==, so only an event carrying exactly PARENT_CHANGED
                    // takes this branch.
                    if (e.getChangeFlags() == HierarchyEvent.PARENT_CHANGED) {
                        // A client property keyed by BGEditor.class and set to TRUE stops the
                        // automatic build.
                        if (!built && !Boolean.TRUE.equals(getClientProperty(BGEditor.class))) {
                            // buildAsync calls build first, which builds synchronously on this
                            // thread when no background build is pending.
                            buildAsync();
                        }
                    } else if (e.getChangeFlags() == HierarchyEvent.SHOWING_CHANGED) {
                        if (e.getChanged().isVisible()) {
                            if (!built) {
                                removeHierarchyListener(this);
                            }

                            // Called for every SHOWING_CHANGED event with a visible changed
                            // component while this listener is still registered.
                            shownNotify();
                        }
                    }
                }
            }
        });
    }

    /**
     * Событие при открытии окна/вкладки.
     */
    protected void shownNotify() {

    }

    protected void init() {
        // The guard makes initActions run at most once, even though both build and buildAsync call
        // init.
        if (!actionsInitialized) {
            actionsInitialized = true;
            initActions();
        }
    }

    /**
     * Создание действий на кнопках и меню
     */
    protected void initActions() {
    }

    /**
     * Order: own context, then the nearest AbstractBGUPanel ancestor, then innerGetContext on each
     * other ancestor, and finally innerGetContext(null). For example, inside a JScrollPane within
     * a panel holding X, the viewport and scroll pane give null through innerGetContext and the
     * panel gives X.
     */
    @SuppressWarnings("unchecked")
    public C getContext() {
        if (context != null) {
            return context;
        }

        Container container = this;
        while ((container = container.getParent()) != null) {
            if (container instanceof AbstractBGUPanel) {
                // The first ancestor panel ends the search even when its answer is null, so
                // innerGetContext(null) is not reached then.
                context = ((AbstractBGUPanel<C, P>) container).getContext();
                return context;
            } else {
                context = innerGetContext(container);
                if (context != null) {
                    return context;
                }
            }
        }

        context = innerGetContext(null);
        return context;
    }

    /**
     * Обработчик для предустановки контекста.
     *
     * @param container
     * @return null по стандарту
     */
    protected C innerGetContext(Container container) {
        return null;
    }

    protected void build() {

        // init runs before jbInit so actions exist when components are created; built is set even
        // after a failure, so a failing jbInit is not retried.
        if (!built) {
            if (asyncBuild == null) {
                try {
                    init();
                    jbInit();
                    validate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                built = true;
            } else {
                try {
                    // Blocks until the background build finishes; built itself is set later by
                    // AsyncInit.done.
                    asyncBuild.get();
                }  catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    protected Future<P> buildAsync() {
        build();

        if (!built) {
            if (asyncBuild == null) {
                init();

                // The context is resolved on this thread before the worker starts and is passed to
                // beforeAsyncJbInit through asyncContext.
                asyncContext = getContext();
                AsyncInit asyncInit = new AsyncInit();
                asyncInit.execute();
                asyncBuild = asyncInit;
                return asyncInit;
            } else {
                return asyncBuild;
            }
        } else {
            // Панель уже построена - возвращаем готовый результат
            asyncBuild = new Future<P>() {

                @Override
                public boolean cancel(boolean mayInterruptIfRunning) {
                    return false;
                }

                public P getResult() throws InterruptedException, ExecutionException {
                    return (P) AbstractBGUPanel.this;
                }

                public P getResult(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
                    return (P) AbstractBGUPanel.this;
                }

                @Override
                public boolean isCancelled() {
                    return false;
                }

                @Override
                public boolean isDone() {
                    return true;
                }

                @Override
                public P get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
                    return getResult(timeout, unit);
                }

                @Override
                public P get() throws InterruptedException, ExecutionException {
                    return getResult();
                }
            };
        }

        return asyncBuild;
    }

    /**
     * Creates the components; called from build on the calling thread or from AsyncInit on a
     * worker thread.
     */
    protected abstract void jbInit()
            throws Exception;

    /**
     * Выполнить действие закрытия на кнопке CLOSE.
     */
    public void performActionClose() {
        // Needs an action registered under CLOSE; ActionMap.get returns null otherwise.
        getActionMap().get(CLOSE).actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "close"));
    }

    public void performActionOpen() {
        getActionMap().get("open").actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "open"));
    }

    /**
     * Метод для вызова действия по указанному имени.
     *
     * Действие должно быть добавлено для компонента.
     *
     * @param name
     * @return true - действие было выполнено, false - не обработано, действие не было выполнено
     */
    public boolean performAction(String name) {
        return performAction(name, name);
    }

    /**
     * Метод для вызова действия по указанному имени.
     *
     * Действие должно быть добавлено для компонента.
     *
     * @param name
     * @return true - действие было выполнено, false - не обработано, действие не было выполнено
     */
    protected boolean performAction(String name, String actionCommand) {
        // With a null source, whichever panel owns the action becomes the event source; the dialog
        // shows only when no panel in the tree has the action.
        if (!performAction(null, name, actionCommand)) {
            JOptionPane.showMessageDialog(this, "Операция недоступна", "Сообщение", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        return true;
    }

    /**
     * Метод для вызова действия по указанному имени.
     *
     * Действие ищется у компонента и у вложенных компонентов.
     *
     * @param name
     * @return true - действие было выполнено, false - не обработано, действие не было выполнено
     */
    public boolean performAction(Object source, String actionName, String actionCommand) {
        Action action = getActionMap().get(actionName);
        if (action != null) {
            if (source == null) {
                source = this;
            }
            action.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, actionCommand));
            return true;
        } else if (performActionInChildren(this, actionName, actionCommand)) {
            return true;
        }

        return false;
    }

    /**
     * Searches depth-first in component order. GroupParent children are skipped with their whole
     * subtree, nested panels search themselves through performAction, other JComponents are
     * descended into, and non-Swing components are ignored. The first panel that has the action
     * wins.
     */
    private boolean performActionInChildren(JComponent parent, String name, String actionCommand) {
        for (Component child : parent.getComponents()) {
            if (child instanceof GroupParent) {
                continue;
            }

            if (child instanceof AbstractBGUPanel) {
                if (((AbstractBGUPanel) child).performAction(null, name, actionCommand)) {
                    return true;
                }
            } else if (child instanceof JComponent) {
                if (performActionInChildren((JComponent) child, name, actionCommand)) {
                    return true;
                }
            }
        }

        return false;
    }

}
