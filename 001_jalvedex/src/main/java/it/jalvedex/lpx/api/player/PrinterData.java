package it.jalvedex.lpx.api.player;

/**
 * The printer state and block placement counters of a player.
 */
public interface PrinterData {
    PrinterStatus getPrinterStatus();

    boolean isUsingPrinter();

    void setPrinterMode(boolean plugin);

    void setPrinterMode(PrinterStatus mode);

    void updateLastPlace();

    long getLastPlace();

    int increaseBlocksPlaced();

    int getBlocksPlaced();
}
