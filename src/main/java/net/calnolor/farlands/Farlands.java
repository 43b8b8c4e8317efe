package net.calnolor.farlands;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared constants for the Farlands layer: the mod id and its logger.
 */
public final class Farlands {
    /**
     * The mod id is "calnolor"; only the logger carries the Farlands name.
     */
    public static final String MOD_ID = "calnolor";
    public static final Logger LOG = LoggerFactory.getLogger("Farlands");

    private Farlands() {}
}
