/*
 * Holds the one SLF4J logger, named "bralera", shared by every class.
 */
package dev.bralera;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BraleraLog {
    public static final Logger LOG = LoggerFactory.getLogger("bralera");

    private BraleraLog() {}
}
