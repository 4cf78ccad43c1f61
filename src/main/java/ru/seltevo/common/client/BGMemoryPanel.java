/*
 * Draws a small status strip showing either heap usage as a filled bar with text or thread counts
 * per state, repainted once a second by a background thread after start is called. A middle click
 * switches the view; a left click either requests garbage collection or opens a modal HTML thread
 * dump. Both views paint the same background, set a tooltip and add a one-pixel dot at the
 * top-right corner on every other paint.
 */
package ru.seltevo.common.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JPanel;

import ru.seltevo.common.Utils;

public class BGMemoryPanel extends JPanel {
    private Thread refreshThread;
    private static final Color backgroundColor = new Color(192, 192, 192);
    /**
     * Shade for the bar up to the committed heap size; the used part is painted over it.
     */
    private static final Color totalMemoryColor = new Color(160, 160, 160);
    private static final Color usedMemoryColor = new Color(245, 245, 181);

    /**
     * Flipped on every paint of either view, so the corner dot appears on alternate repaints.
     */
    private boolean blinkToggle = false;

    enum DisplayMode {
        MEMORY,
        THREADS
    }

    /**
     * Switched by mouse clicks and read when the panel paints, both on the event thread; the
     * refresh thread only asks for a repaint.
     */
    private volatile DisplayMode mode = DisplayMode.MEMORY;

    public BGMemoryPanel() {
        refreshThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Thread.interrupted clears the flag as it reads it; the catch below restores the
                // flag that sleep cleared, so this check sees it and the loop ends.
                while (!Thread.interrupted()) {
                    try {
                        Thread.sleep(1000);
                        repaint();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }, "BGMemoryPanel");

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A left click in memory view requests garbage collection three times; the bar
                // shows the effect on the next repaint.
                if (e.getButton() == MouseEvent.BUTTON1 && mode == DisplayMode.MEMORY) {
                    // garbage collection
                    System.gc();
                    System.gc();
                    System.gc();
                } else if (e.getButton() == MouseEvent.BUTTON1 && mode == DisplayMode.THREADS) {
                    // A left click in thread view shows a snapshot dump in a modal 1024 by 768
                    // dialog centred on screen; setVisible blocks until it closes.
                    BGTextDialog dialog = new BGTextDialog();
                    dialog.setPreferredSize(new Dimension(1024, 768));
                    dialog.pack();
                    dialog.setLocationRelativeTo(null);
                    // The HTML content type is set before the text so the table from
                    // buildThreadDump renders instead of showing tags.
                    dialog.getTextArea().setContentType("text/html");
                    dialog.getTextArea().setText(buildThreadDump());
                    dialog.setModal(true);
                    dialog.setVisible(true);
                } else if (e.getButton() == MouseEvent.BUTTON2) {
                    // No repaint is requested here, so the new view appears at the next repaint,
                    // which the refresh thread requests each second.
                    mode = (mode == DisplayMode.MEMORY ? DisplayMode.THREADS : DisplayMode.MEMORY);
                }
            }
        });
    }

    public void paintComponent(Graphics g) {
        if (mode == DisplayMode.MEMORY)
            paintMemory(g);
        else
            paintThreads(g);
    }

    private void paintMemory(Graphics g) {
        String text = Utils.memoryStatusShort();

        // Used is committed heap minus its free part; when the runtime reports no limit as
        // Long.MAX_VALUE, the bar is scaled to the committed size instead.
        long used = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        long total = Runtime.getRuntime().totalMemory();
        long max = Runtime.getRuntime().maxMemory();
        if (max == Long.MAX_VALUE)
            max = total;

        setToolTipText("use / total / max");

        int width = getWidth();
        // With width 200, total 256 MB, max 1024 MB and used 128 MB, totalPixels is 50 and
        // usedPixels 25.
        int totalPixels = (int) (width * ((double) total / max));
        int usedPixels = (int) (width * ((double) used / max));

        g.setColor(backgroundColor);
        g.fillRect(0, 0, width, getHeight());

        g.setColor(totalMemoryColor);
        g.fillRect(0, 0, totalPixels, getHeight());

        g.setColor(usedMemoryColor);
        g.fillRect(0, 0, usedPixels, getHeight());

        g.setColor(Color.BLACK);

        int strWidth = g.getFontMetrics().stringWidth(text);
        // The width of the digit zero serves as the vertical offset: height 20 and offset 8 put
        // the baseline at y 14.
        int fontHeight = g.getFontMetrics().charWidth('0');
        g.drawString(text, (getWidth() - strWidth) / 2, (getHeight() + fontHeight) / 2);

        if (blinkToggle = !blinkToggle) {
            g.drawLine(getWidth() - 1, 0, getWidth() - 1, 0);
        }
    }

    private void paintThreads(Graphics g) {
        int runnable = 0;
        int n = 0, b = 0, w = 0, tw = 0, t = 0;

        // получим текущее состояние всех потоков
        Map<Thread,StackTraceElement[]> traces = Thread.getAllStackTraces();
        // The stack traces are unused here; each thread's state is read as it is counted.
        for (Thread thread : traces.keySet()) {
            switch (thread.getState()) {
                case RUNNABLE:
                    runnable++;
                    break;
                case NEW:
                    n++;
                    break;
                case BLOCKED:
                    b++;
                    break;
                case WAITING:
                    w++;
                    break;
                case TIMED_WAITING:
                    tw++;
                    break;
                case TERMINATED:
                    t++;
                    break;
            }
        }

        setToolTipText("NEW / RUNNABLE / BLOCKED / WAITING / TIMED_WAITING / TERMINATED");

        // Counts follow the tooltip's order, e.g. 0/5/0/3/4/0.
        String text = n + "/" + runnable + "/" + b + "/" + w + "/" + tw + "/" + t;

        int width = getWidth();
        g.setColor(backgroundColor);
        g.fillRect(0, 0, width, getHeight());

        g.setColor(Color.BLACK);

        int strWidth = g.getFontMetrics().stringWidth(text);
        int fontHeight = g.getFontMetrics().charWidth('0');
        g.drawString(text, (getWidth() - strWidth) / 2, (getHeight() + fontHeight) / 2);

        if (blinkToggle = !blinkToggle) {
            g.drawLine(getWidth() - 1, 0, getWidth() - 1, 0);
        }
    }

    /**
     * Builds an HTML table with, for each thread in one snapshot, a bold row of name (marked
     * daemon if so), priority and state, then a row spanning all three columns that lists its
     * stack frames one per line.
     */
    private static String buildThreadDump() {
        Map<Thread,StackTraceElement[]> map = Thread.getAllStackTraces();

        StringBuilder sb = new StringBuilder();
        sb.append("<html><table>");
        Iterator<Map.Entry<Thread,StackTraceElement[]>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Thread,StackTraceElement[]> next = iterator.next();
            Thread thread = next.getKey();
            StackTraceElement[] stackTrace = next.getValue();
            sb.append("<tr><td><b>").append(thread.getName());
            if (thread.isDaemon())
                sb.append(" (daemon)");
            sb.append("</b></td><td><b>").append(thread.getPriority()).append("</b></td><td><b>");
            sb.append(thread.getState()).append("</b></td></tr>");
            sb.append("<tr><td colspan='3'>");
            for (StackTraceElement traceElement : stackTrace) {
                sb.append(traceElement).append("<br>");
            }
            sb.append("</td></tr>");
        }
        sb.append("</table></html>");
        return sb.toString();
    }

    /**
     * Until this runs, the panel paints only when Swing asks it to.
     */
    public void start() {
        refreshThread.start();
    }

}
