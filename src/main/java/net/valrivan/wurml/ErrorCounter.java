package net.valrivan.wurml;

/**
 * Interface to allow tools to increment error counters in their reporting
 * mechanism
 */
public interface ErrorCounter
{
    /**
     * One call per warning or error found; the counts live in the implementation.
     */
    void incrementWarnings();
    void incrementErrors();
}
