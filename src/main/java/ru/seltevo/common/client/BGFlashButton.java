/*
 * Animates a button by cycling its icon through a range of an icon list on a background thread,
 * pausing delay milliseconds between frames. By default index 0 is the still icon: startFlash()
 * cycles 1 to size - 1, and stopFlash() shows 0. Reads and writes of the list are synchronized on
 * the list itself.
 */
package ru.seltevo.common.client;

import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;

@SuppressWarnings("serial")
public class BGFlashButton extends JButton implements Runnable {

    private List<Icon> icons;
    private long delay;
    private Thread flashThread;
    private int startIndex;
    private int endIndex;

    public BGFlashButton(List<Icon> icons, long delay, boolean stop) {
        super();
        this.icons = icons;
        this.delay = delay;

        if (stop)
            stopFlash();
        else
            startFlash();
    }

    @Override
    public void run() {
        int i = startIndex;
        try {
            // An interrupt while sleeping ends the loop through InterruptedException instead.
            while (!Thread.interrupted()) {
                // While the list is too short for endIndex, frames are skipped but the sleep is
                // still taken.
                if (icons != null && icons.size() > endIndex)
                    synchronized (icons) {
                        setIcon(icons.get(i));
                        ++i;
                        if (i > endIndex)
                            i = startIndex;
                    }
                Thread.sleep(delay);
            }
        } catch (InterruptedException e) {
            // pass
        }
    }

    public void startFlash() {
        startFlash(1, icons.size() - 1);
    }

    public void startFlash(int start, int end) {
        this.startIndex = start;
        this.endIndex = end;
        // While a thread runs only the range changes; the loop picks up the new bounds on later
        // frames.
        if(flashThread == null) {
            flashThread = new Thread(this);
            flashThread.start();
        }
    }

    public void stopFlash() {
        stopFlash(0);
    }

    public void stopFlash(int index) {
        if(flashThread != null) {
            flashThread.interrupt();
            // Cleared so the next startFlash starts a new thread.
            flashThread = null;
        }
        if(icons != null && icons.size() > index)
            synchronized (icons) {
                setIcon(icons.get(index));
            }
    }

    public void setIconToIndex(int index, Icon value, boolean addToButton) {
        synchronized (icons) {
            icons.set(index, value);
            if(addToButton)
                setIcon(value);
        }
    }
}
