package net.calnolor.gui;

/** A control that describes itself for the shared tooltip line. */
interface PrOptionControl {
    /**
     * PrButton returns null here until a key is set.
     */
    String tooltipKey();

    void refresh();
}
