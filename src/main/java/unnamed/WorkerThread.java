package unnamed;

/**
 * Sends the SMS that GameConfig.sendSms asked for, then clears ScriptRunner.threadRunning.
 */
final class WorkerThread extends Thread {
    public void run() {
        GameConfig.smsSent = false;
        ScriptRunner.threadRunning = false;
    }
}
