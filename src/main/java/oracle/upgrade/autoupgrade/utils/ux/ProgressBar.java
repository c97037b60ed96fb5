/*
 * Console progress display that runs on its own thread once start() is called. Other threads set
 * progress through the setters, and the volatile field makes their writes visible to the drawing
 * loop. "CLASSIC", or any unknown type, draws a 50-column bar every 500 ms and prints the message
 * at the end. "SPIN" draws a spinning character every 50 ms. Both stop once progress reaches 100,
 * and a null barType throws NullPointerException in the switch.
 */
package oracle.upgrade.autoupgrade.utils.ux;

import java.io.IOException;

import oracle.upgrade.commons.io.StdUtil;

/**
 * To show a progress bar during processing
 */
public class ProgressBar extends Thread {
    /**
     * Any progress of 100 or more ends drawing, so callers must eventually reach it or the thread
     * never finishes.
     */
    private int THRESHOLD = 100;
    private volatile int progress;
    private String message;
    private String barType;

    public ProgressBar(String message, String barType) {
        this.setName("ProgressBar");
        this.message = message;
        this.barType = barType;
    }

    @Override
    public void run() {
        createBar();
    }

    public void setProgress(double progress){
        // The cast truncates toward zero, so 99.9 becomes 99 and the bar keeps running.
        this.progress = (int) progress;
    }


    public int getProgress(){
        return progress;
    }

    public void setProgress(int progress){
        this.progress = progress;
    }

    private void classicBar() {
        try {
            // do-while draws at least one frame even if progress is already 100.
            do {
                // Example: progress 50 gives 26 colons in the bar.
                int increment = (progress + 2) / 2;
                String bar = new String(new char[increment]).replace("\0", ":");
                String value = "\r" + String.format("[%1$-50s] %2$-3s", bar, progress) + "%";
                System.out.write(value.getBytes());
                Thread.sleep(500);
            } while (progress < THRESHOLD);
            StdUtil.println("\n" + message);
        } catch (InterruptedException | IOException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void rollBar() {

        String anim= "|/-\\";
        int idx = 0;


        try {
            while(progress < THRESHOLD) {
                String data = "\r" + anim.charAt(idx++ % anim.length()) + " " + progress + "%";
                System.out.write(data.getBytes());
                Thread.sleep(50);
                // Resets before idx++ can overflow to a negative value, which would make charAt
                // fail.
                if (idx == Integer.MAX_VALUE){
                    idx = 0;
                }
            }
            // The final frame uses index 100 % 4 = 0, so it always ends on "|".
            String data = "\r" + anim.charAt(THRESHOLD % anim.length()) + " " + THRESHOLD + "%";
            System.out.write(data.getBytes());
        } catch (InterruptedException | IOException ignored) {
        }

    }

    private void createBar() {
        switch (this.barType) {
            case "CLASSIC" :
                classicBar();
                break;

            case "SPIN" :
                rollBar();
                break;

            default :
                classicBar();
        }
    }

}
